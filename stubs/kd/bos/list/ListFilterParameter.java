package kd.bos.list;

import kd.bos.orm.query.QFilter;

/**
 * 平台替身（stand-in）：列表过滤参数。
 */
public class ListFilterParameter {
    private QFilter filter;

    public QFilter getFilter() {
        return filter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }
}
