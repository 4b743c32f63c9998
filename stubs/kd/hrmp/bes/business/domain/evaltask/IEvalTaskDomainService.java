// 替身（stand-in）：金蝶 HR 平台评价基础应用（kd.hrmp.bes）的替代实现——评价任务领域服务接口。
package kd.hrmp.bes.business.domain.evaltask;

import java.util.List;

/**
 * 评价任务领域服务。
 */
public interface IEvalTaskDomainService {

    /**
     * 调度：开始日期已到的待开始任务转为进行中
     *
     * @return 本次开始的任务id
     */
    List<Long> scheduleStartUp();

    /**
     * 调度：计划结束日期已过的进行中任务转为已完成
     */
    void scheduleComplete();
}
