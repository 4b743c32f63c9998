// 替身（stand-in）：金蝶 HR 平台评价基础应用（kd.hrmp.bes）的替代实现——在线评价的登录参数。
package kd.hrmp.bes.common.dto;

import java.io.Serializable;

/**
 * 登录参数：评价任务、评价内容、评价人类型（"1" 内部 "2" 外部）、评价人id、评价主体id（"0" 无）。
 */
public class LoginParamDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    private long evalTaskId;
    private long evalContentId;
    private String evaluatorType;
    private long evaluatorId;
    private String evalBody;

    public long getEvalTaskId() {
        return evalTaskId;
    }

    public void setEvalTaskId(long evalTaskId) {
        this.evalTaskId = evalTaskId;
    }

    public long getEvalContentId() {
        return evalContentId;
    }

    public void setEvalContentId(long evalContentId) {
        this.evalContentId = evalContentId;
    }

    public String getEvaluatorType() {
        return evaluatorType;
    }

    public void setEvaluatorType(String evaluatorType) {
        this.evaluatorType = evaluatorType;
    }

    public long getEvaluatorId() {
        return evaluatorId;
    }

    public void setEvaluatorId(long evaluatorId) {
        this.evaluatorId = evaluatorId;
    }

    public String getEvalBody() {
        return evalBody;
    }

    public void setEvalBody(String evalBody) {
        this.evalBody = evalBody;
    }

    @Override
    public String toString() {
        return "LoginParamDTO{evalTaskId=" + evalTaskId + ", evalContentId=" + evalContentId + ", evaluatorType="
                + evaluatorType + ", evaluatorId=" + evaluatorId + ", evalBody=" + evalBody + "}";
    }
}
