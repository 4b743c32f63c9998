// 替身（stand-in）：金蝶 HR 平台评价基础应用（kd.hrmp.bes）的替代实现——评价任务实体服务。
package kd.hrmp.bes.business.domain.entityservice.evalsubtask;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 评价任务（bes_evaltask）实体服务。
 */
public class EvalTaskEntityService {
    private final HRBaseServiceHelper taskHelper = new HRBaseServiceHelper("bes_evaltask");

    /**
     * 按id读取评价任务（含评价内容分录）
     *
     * @param taskId 评价任务id
     * @return 评价任务，不存在时为 null
     */
    public DynamicObject queryOneById(Long taskId) {
        return taskHelper.queryOne(taskId);
    }

    /**
     * 取评价任务某评价内容的被评对象类型，每行含 id（任务id）、contentid 与 evaledobjtype（"10" 人员 "20" 组织）
     *
     * @param evalTaskId    评价任务id
     * @param evalContentId 评价内容id
     * @return 平铺行，找不到时为空
     */
    public List<DynamicObject> queryOriginEvalTaskTypeByContentId(Long evalTaskId, Long evalContentId) {
        List<DynamicObject> rows = new ArrayList<>(1);
        QFilter filter = new QFilter("id", "=", evalTaskId).and(new QFilter("contententryentity.id", "=", evalContentId));
        for (DynamicObject task : taskHelper.query("id,contententryentity.evaledobjtype", filter.toArray())) {
            for (DynamicObject content : task.getDynamicObjectCollection("contententryentity")) {
                if (content.getLong("id") == evalContentId) {
                    DynamicObject row = new DynamicObject();
                    row.set("id", task.getLong("id"));
                    row.set("contentid", content.getLong("id"));
                    row.set("evaledobjtype", content.getString("evaledobjtype"));
                    rows.add(row);
                }
            }
        }
        return rows;
    }
}
