// 替身（stand-in）：金蝶 HR 平台评价基础应用（kd.hrmp.bes）的替代实现——单个指标的评价结果。
package kd.hrmp.bes.common.dto;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 评价结果：对应评价子任务分录（bes_evalsubtask.entryentity）的一行，可 Java 序列化、可转 JSON。
 */
public class ResultObjectDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 指标分录id（evalindicatorentryid） */
    private long indicatorId;
    /** 指标类型：A 单选 B 多选 C 打分 D 简答 */
    private String indicatorType;
    /** 指标分类："2" 总分 */
    private String indicatorClassify;
    /** 单选：从 1 开始的选项序号 */
    private String singleChoice;
    /** 多选：逗号分隔的选项序号 */
    private String multipleChoice;
    /** 分值 */
    private BigDecimal numerical;
    /** 简答内容（shortanswer） */
    private String evaluate;
    /** 说明 */
    private String reason;

    public long getIndicatorId() {
        return indicatorId;
    }

    public void setIndicatorId(long indicatorId) {
        this.indicatorId = indicatorId;
    }

    public String getIndicatorType() {
        return indicatorType;
    }

    public void setIndicatorType(String indicatorType) {
        this.indicatorType = indicatorType;
    }

    public String getIndicatorClassify() {
        return indicatorClassify;
    }

    public void setIndicatorClassify(String indicatorClassify) {
        this.indicatorClassify = indicatorClassify;
    }

    public String getSingleChoice() {
        return singleChoice;
    }

    public void setSingleChoice(String singleChoice) {
        this.singleChoice = singleChoice;
    }

    public String getMultipleChoice() {
        return multipleChoice;
    }

    public void setMultipleChoice(String multipleChoice) {
        this.multipleChoice = multipleChoice;
    }

    public BigDecimal getNumerical() {
        return numerical;
    }

    public void setNumerical(BigDecimal numerical) {
        this.numerical = numerical;
    }

    public String getEvaluate() {
        return evaluate;
    }

    public void setEvaluate(String evaluate) {
        this.evaluate = evaluate;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}
