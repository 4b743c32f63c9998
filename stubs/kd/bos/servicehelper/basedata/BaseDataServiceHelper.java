/*
 * Filters only on createorg equal to orgId, and entity is ignored.
 */
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

/**
 * 平台替身（stand-in）：基础资料服务，组织的基础资料即该组织创建的行（字段 createorg）。
 */
public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return new QFilter("createorg", "=", orgId);
    }
}
