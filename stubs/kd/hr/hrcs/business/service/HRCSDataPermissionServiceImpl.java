// 替身（stand-in）：金蝶 HR 平台 hrcs 应用的数据权限服务（IHRCSDataPermissionService）的替代实现。
package kd.hr.hrcs.business.service;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 数据权限服务：读取为用户与实体保存的数据规则（hrcs_datarule：user、entityname、rule）。
 */
public class HRCSDataPermissionServiceImpl {
    private final HRBaseServiceHelper ruleHelper = new HRBaseServiceHelper("hrcs_datarule");

    /**
     * 用户在实体上的数据规则
     *
     * @param userId       用户id
     * @param appId        应用
     * @param entityName   实体
     * @param permItemId   权限项
     * @param params       其他参数
     * @return 规则，没有时为 null
     */
    public QFilter getDataRule(Long userId, String appId, String entityName, String permItemId, Map<String, Object> params) {
        QFilter filter = new QFilter("user", "=", userId).and(new QFilter("entityname", "=", entityName));
        DynamicObject rule = ruleHelper.queryOne("rule", filter.toArray());
        return rule == null ? null : (QFilter) rule.get("rule");
    }
}
