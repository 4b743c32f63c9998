/*
 * Lists the three areas of an evaluation template, each carrying a fixed string code that getCode
 * returns.
 */
package kd.sihc.soeem.common.constants.tpl;

/**
 * @Description 评价模板区域枚举
 */
public enum EvaluationTplAreaEnum {
    /**
     * 评分区
     */
    SCORE("0"),
    /**
     * 开放设计区
     */
    OPEN_DESIGN("1"),
    /**
     * 总体评价区
     */
    TOTAL_EVAL("2");

    private final String code;

    EvaluationTplAreaEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
