// 替身（stand-in）：金蝶 HR 平台评价基础应用（kd.hrmp.bes）的替代实现——评价人类型。
package kd.hrmp.bes.common.enums;

/**
 * 评价人类型，由任务的实名/匿名（realorcryptonym）与内容的评价人设置决定；匿名类型以匿名账号（evaluatoranonentryid）评价。
 */
public enum EvaluatorTypeEnum {
    /** 实名，不指定评价人 */
    REAL_NOT_SPECIFIC("1", false),
    /** 实名，指定评价人，按评价主体 */
    REAL_SPECIFIC_BODY("2", false),
    /** 实名，指定评价人，不分评价主体 */
    REAL_SPECIFIC("3", false),
    /** 实名，外部评价人 */
    REAL_OUTER("4", false),
    /** 匿名，不指定评价人 */
    ANON_NOT_SPECIFIC("5", true),
    /** 匿名，外部评价人 */
    ANON_OUTER("6", true),
    /** 匿名，每行一个账号（anonmode "10"） */
    ANON_ACCOUNT_ROW("7", true),
    /** 匿名，按评价主体 × 参与人数生成账号（anonmode "20"） */
    ANON_ACCOUNT_BODY("8", true);

    private final String code;
    private final boolean anonymous;

    EvaluatorTypeEnum(String code, boolean anonymous) {
        this.code = code;
        this.anonymous = anonymous;
    }

    public String getCode() {
        return code;
    }

    public boolean isAnonymous() {
        return anonymous;
    }
}
