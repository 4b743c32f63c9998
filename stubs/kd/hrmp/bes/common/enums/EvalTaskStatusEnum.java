// 替身（stand-in）：金蝶 HR 平台评价基础应用（kd.hrmp.bes）的替代实现——评价任务状态（evaltaskstatus）。
package kd.hrmp.bes.common.enums;

/**
 * 评价任务状态。
 */
public enum EvalTaskStatusEnum {
    /** 系统生成（跟踪菜单不展示） */
    SYS_GEN("A"),
    /** 待开始 */
    WAIT_START("B"),
    /** 进行中 */
    IN_PROGRESS("C"),
    /** 已完成 */
    COMPLETED("D"),
    /** 已终止 */
    TERMINATED("E");

    private final String code;

    EvalTaskStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
