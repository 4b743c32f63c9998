// 替身（stand-in）：金蝶 HR 平台评价基础应用（kd.hrmp.bes）的替代实现——消息业务动作。
package kd.hrmp.bes.common.enums;

/**
 * 消息业务动作，各带 soebs 消息模板的应用场景id（usescene.id）。
 */
public enum EvalMsgOpEnum {
    /** 评价任务开始 */
    BEGIN(100001L);

    private final Long useSceneId;

    EvalMsgOpEnum(Long useSceneId) {
        this.useSceneId = useSceneId;
    }

    public Long getUseSceneId() {
        return useSceneId;
    }
}
