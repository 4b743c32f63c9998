/*
 * Shared test data for the template and task indicator setting tests: forms linked to a parent,
 * indicator and option rows appended to a given collection, lookup by id, and popup return events
 * for batch settings.
 */
package kd.sihc.soeem.business.domain.setindicator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.events.ClosedCallBackEvent;

/**
 * 模板与任务指标设置测试共用的数据：视图、指标行、选项行与批量设置弹窗的返回
 */
final class IndicatorSettingFixture {

    private IndicatorSettingFixture() {
    }

    /**
     * The parent link is what lets the helpers climb from the settings form to the template or
     * task.
     */
    static FormView view(String formId, FormView parentView) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        FormView v = new FormView(p);
        v.setParentView(parentView);
        return v;
    }

    /** 指标行：必填、原因不必填、布局 10、权重 30 */
    static DynamicObject ind(DynamicObjectCollection rows, long id, String name) {
        // Defaults are required true, reason-required false, layout "10" and weight 30; callers
        // add bounds afterwards.
        DynamicObject r = rows.addNew();
        r.set("id", id);
        r.set("indicatorname", name);
        r.set("isrequired", Boolean.TRUE);
        r.set("isresrequired", Boolean.FALSE);
        r.set("pclayout", "10");
        r.set("weight", 30);
        return r;
    }

    static void opt(DynamicObjectCollection rows, long indicator, String name, boolean needRes, String score) {
        DynamicObject r = rows.addNew();
        r.set("indicator", indicator);
        r.set("optname", name);
        r.set("isneedresopt", needRes);
        // A null score string leaves the option score null, as for 甲.
        r.set("optscore", score == null ? null : new BigDecimal(score));
    }

    /** 按主键依次取出的行 */
    static List<DynamicObject> inds(List<DynamicObject> rows, long... ids) {
        List<DynamicObject> list = new ArrayList<>();
        for (long id : ids) {
            list.add(byId(rows, id));
        }
        return list;
    }

    static DynamicObject byId(List<DynamicObject> rows, long id) {
        // Optional.get throws NoSuchElementException when no row has the id, so a wrong id fails
        // the test at once.
        return rows.stream().filter(r -> r.getLong("id") == id).findFirst().get();
    }

    /** 批量设置弹窗的返回：字段与值交替给出 */
    static ClosedCallBackEvent back(Object... kv) {
        // LinkedHashMap keeps the pairs in argument order; a repeated key keeps its first position
        // but takes the last value.
        Map<String, Object> data = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            // Keys must be Strings and the array must have an even length, or the cast or kv[i +
            // 1] throws.
            data.put((String) kv[i], kv[i + 1]);
        }
        return new ClosedCallBackEvent(data);
    }
}
