/*
 * Static builders shared by the template and task indicator-design tests. They create form views
 * with a given parent, indicator and option rows with fixed defaults, the filtering and grouping a
 * design page uses when loading one area, library picks, saved option groups and rename-dialog
 * data. column() flattens rows into one list so tests can compare several fields with one
 * assertion. The private constructor keeps the class from being instantiated.
 */
package kd.sihc.soeem.business.domain.evalindicator;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 模板与任务指标设计测试共用的数据：视图、指标行、选项行与对话框返回的数据
 */
final class IndicatorDesignFixture {

    private IndicatorDesignFixture() {
    }

    /**
     * A null parent makes a top-level form, such as a template or task. Design pages and dialogs
     * pass the form they hang under.
     */
    static FormView view(String formId, FormView parent) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        FormView view = new FormView(parameter);
        view.setParentView(parent);
        return view;
    }

    /** 指标行：分区主键为 firstArea 加分区编码，指标基因为主键加 800；分组为 null 时不设 */
    static DynamicObject indicator(DynamicObjectCollection rows, long id, String name, String area, long firstArea,
            Long group) {
        // Every row gets type "A", classify "0", weight 40 and not temporary. Example: id 201,
        // area "0", firstArea 20 gives area 20 and base 1001.
        DynamicObject row = rows.addNew();
        row.set("id", id);
        row.set("indicatorname", name);
        row.set("indicatortype", "A");
        row.set("areacode", area);
        row.set("area", firstArea + Long.parseLong(area));
        row.set("istemporary", false);
        row.set("indicatorclassify", "0");
        row.set("indicatorbase", id + 800);
        if (group != null) {
            row.set("group", group);
        }
        row.set("weight", 40);
        return row;
    }

    static void option(DynamicObjectCollection rows, long indicator, String name, Integer score,
            boolean needReason) {
        DynamicObject row = rows.addNew();
        row.set("indicator", indicator);
        row.set("optname", name);
        // A null score stays null rather than becoming zero, as for options on unscored
        // indicators.
        row.set("optscore", score == null ? null : new BigDecimal(score));
        // Stored as a Boolean, unlike the text "true" or "false" the save tests expect on
        // rewritten rows.
        row.set("isneedresopt", needReason);
        row.set("optindicatortype", "A");
        row.set("groupoptentryentityid", 0L);
    }

    /** 该分区的指标行 */
    static List<DynamicObject> inArea(List<DynamicObject> indicators, String area) {
        // Compares with area.equals, so a row whose areacode is missing is dropped instead of
        // throwing.
        return indicators.stream().filter(row -> area.equals(row.get("areacode"))).collect(Collectors.toList());
    }

    /** 按指标主键分组的选项行 */
    static Map<Long, List<DynamicObject>> byIndicator(List<DynamicObject> options) {
        // groupingBy keeps the rows' encounter order inside each indicator's list.
        return options.stream().collect(Collectors.groupingBy(row -> row.getLong("indicator")));
    }

    /** 指标库 F7 选中的指标：有选项组时引用之，否则带手工选项 */
    static DynamicObject pick(long id, String name, DynamicObject group, String... manual) {
        // Only the manual options given are added. A pick with a null group and no manual options
        // has no options at all.
        DynamicObject ind = new DynamicObject(DynamicObjectType.of("soeem_evalindicator"));
        ind.set("id", id);
        ind.set("name", name);
        ind.set("indicatortype", "A");
        ind.set("quotegroupid", group);
        for (String option : manual) {
            ind.getDynamicObjectCollection("manuallyentity").addNew().set("entityname", option);
        }
        return ind;
    }

    /** 存入的选项组 */
    static DynamicObject optGroup(String... names) {
        DynamicObject group = new DynamicObject(DynamicObjectType.of("soeem_evaloptgroup"));
        for (String name : names) {
            group.getDynamicObjectCollection("optiongroup").addNew().set("evaname", name);
        }
        // Saved through the helper store, which setUp clears, and returned for use as a pick's
        // quotegroupid.
        HRBaseServiceHelper.create("soeem_evaloptgroup").saveOne(group);
        return group;
    }

    /** 改名对话框的数据：dyid 非 0 表示改已有行 */
    static DynamicObject[] edited(long dyid, String name) {
        // dyid 0 stands for a new row. Any other value is the id of the row being renamed.
        DynamicObject row = new DynamicObject(DynamicObjectType.of("soeem_indicatoredit"));
        row.set("dyid", dyid);
        row.set("indicatorname", name);
        return new DynamicObject[] {row};
    }

    static List<Object> column(List<DynamicObject> rows, String... fields) {
        // Flattens row by row, with fields in the given order. Two rows read for (area, group)
        // give [area1, group1, area2, group2], so expected lists are interleaved.
        return rows.stream().flatMap(row -> Arrays.stream(fields).map(row::get)).collect(Collectors.toList());
    }
}
