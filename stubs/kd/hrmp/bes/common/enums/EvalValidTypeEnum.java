// 替身（stand-in）：金蝶 HR 平台评价基础应用（kd.hrmp.bes）的替代实现——在线评价校验提示类型。
package kd.hrmp.bes.common.enums;

/**
 * 在线评价校验提示类型，编码用作确认框回调id。
 */
public enum EvalValidTypeEnum {
    /** 评价任务不可评价 */
    TASK_INVALID_ENUM("taskinvalid"),
    /** 评价人已被移除 */
    EVALUATOR_DEL_ENUM("evaluatordel"),
    /** 评价对象已被移除 */
    EVAL_OBJ_DEL_ENUM("evalobjdel"),
    /** 评价对象已完成评价 */
    FINISHED_ENUM("evalfinished"),
    /** 超出评价人数上限 */
    OVER_EVALUATOR_LIMIT_ENUM("overevaluatorlimit");

    private final String code;

    EvalValidTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
