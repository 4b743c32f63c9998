/*
 * Tests TaskAddevalIndicatorHelper, which designs indicators inside one content of an evaluation
 * task. task() builds a task form with two contents. The second content, id 2, has area ids 20, 21
 * and 22, a group 40 in area 0, three indicators and their options. contentPage() opens a content
 * design page for id 2 under the task, and design() opens an area page under that, loading the
 * content's rows for one area. Each test picks, validates, saves, copies a template or looks up
 * content, then asserts that content 2 changed as expected. assertOtherContentUntouched shows that
 * content 1 did not change.
 */
package kd.sihc.soeem.business.domain.evalindicator;

import static kd.sihc.soeem.business.domain.evalindicator.IndicatorDesignFixture.byIndicator;
import static kd.sihc.soeem.business.domain.evalindicator.IndicatorDesignFixture.column;
import static kd.sihc.soeem.business.domain.evalindicator.IndicatorDesignFixture.edited;
import static kd.sihc.soeem.business.domain.evalindicator.IndicatorDesignFixture.inArea;
import static kd.sihc.soeem.business.domain.evalindicator.IndicatorDesignFixture.optGroup;
import static kd.sihc.soeem.business.domain.evalindicator.IndicatorDesignFixture.option;
import static kd.sihc.soeem.business.domain.evalindicator.IndicatorDesignFixture.pick;
import static kd.sihc.soeem.business.domain.evalindicator.IndicatorDesignFixture.view;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.FormView;
import kd.bos.form.control.EntryGrid;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 评估任务内容的指标设计（任务 8）
 */
public class TaskAddevalIndicatorHelperTest {

    /**
     * Both stores are reset through static calls, so option groups saved by optGroup and views
     * from earlier tests do not carry over.
     */
    @BeforeEach
    public void setUp() {
        HRBaseServiceHelper.clearAll();
        FormView.clearViews();
    }

    /** 记分区选入的指标追加在已载入行之后，选项以名称/分值/需填原因的 JSON 列出 */
    @Test
    public void pickedIndicatorsLandInContentAreaWithOptions() {
        // Area "0" of content 2 loads only 业绩, with 优 (90) and 差 (60, needs a reason).
        FormView design = design(contentPage(task()), "0");
        TaskAddevalIndicatorHelper.appendEntity(design,
                new DynamicObject[] {pick(501L, "创新", optGroup("优秀")), pick(502L, "协作", null, "是")});
        DynamicObjectCollection rows = design.getModel().getEntryEntity("recordentry");
        assertEquals(Arrays.asList("业绩", "创新", "协作"), column(rows, "numindicatorname"));
        // A loaded row lists its options as a JSON array built like opt(): name, score and
        // need-reason, in option order.
        assertEquals("[" + opt("优", "90", false) + "," + opt("差", "60", true) + "]", rows.get(0).get("optnamerecord"));
        // Picked options have no score, so null is written, and they do not need a reason.
        assertEquals("[" + opt("优秀", null, false) + "]", rows.get(1).get("optnamerecord"));
        assertEquals("[" + opt("是", null, false) + "]", rows.get(2).get("optnamerecord"));
        // The loaded row's base is 201 + 800. Picked rows carry their library ids.
        assertEquals(Arrays.asList(1001L, 501L, 502L), column(rows, "scoreindicatorbase"));
        assertTrue(design.getErrors().isEmpty());
    }

    /** 重名只在本内容内比较并指明分区：内容 2 已有的名称被拒，只在内容 1 出现的可以选入；改名时本行原名不算重复 */
    @Test
    public void repeatedNameInContentIsRefusedNamingItsArea() {
        FormView design = design(contentPage(task()), "2");
        // 沟通 is in content 2's area "1", so this pick is refused.
        TaskAddevalIndicatorHelper.appendEntity(design, new DynamicObject[] {pick(503L, "沟通", null)});
        // 纪律 exists only in content 1, and names are compared within one content, so this pick is
        // accepted.
        TaskAddevalIndicatorHelper.appendEntity(design, new DynamicObject[] {pick(504L, "纪律", null, "是")});
        DynamicObjectCollection rows = design.getModel().getEntryEntity("allevalentry");
        assertEquals(Arrays.asList("总体评价", "纪律"), column(rows, "allindicatorname"));
        EntryGrid grid = design.getControl("allevalentry");
        grid.setSelectRows(0);
        // Selected row 0 is 总体评价 (id 301), so keeping its own name is not a repeat. A new row
        // named 业绩 collides with area "0".
        assertFalse(TaskAddevalIndicatorHelper.indNameRepeatValidate(design, edited(301L, "总体评价"), "2"));
        assertTrue(TaskAddevalIndicatorHelper.indNameRepeatValidate(design, edited(0L, "业绩"), "2"));
        assertEquals(Arrays.asList("指标名称“沟通”在”开放设计区“中已存在。", "指标名称“业绩”在”记分区“中已存在。"),
                design.getErrors());
    }

    /** 保存开放区：内容 2 的该区指标与选项按页面重写，记分区保留；指标基因写入第 2 个内容行；内容 1 不变 */
    @Test
    public void savingAreaRewritesOnlyThatAreaOfTheContent() {
        FormView task = task();
        FormView design = design(contentPage(task), "1");
        // 创新 comes with a one-option group, so the saved area gains an option row pointing at it.
        TaskAddevalIndicatorHelper.appendEntity(design, new DynamicObject[] {pick(501L, "创新", optGroup("优秀"))});
        TaskAddevalIndicatorHelper.saveDataToEvalTmp(design, "1");
        DynamicObjectCollection contents = task.getModel().getEntryEntity("contententryentity");
        DynamicObjectCollection inds = contents.get(1).getDynamicObjectCollection("indicatorsubentry");
        assertEquals(Arrays.asList("业绩", "总体评价", "沟通", "创新"), column(inds, "indicatorname"));
        // Indicators from other areas keep their order and ids (201, 301). The saved area's rows
        // follow with new ids.
        assertEquals(Arrays.asList(201L, 301L), column(inds.subList(0, 2), "id"));
        assertNotEquals(101L, inds.get(2).getLong("id"));
        // Both rewritten rows take area "1" and content 2's area id for that code, 21.
        assertEquals(Arrays.asList("1", 21L, "1", 21L), column(inds.subList(2, 4), "areacode", "area"));
        // Bases are id + 800 for loaded rows (1001, 1101, 901) and the library id for the pick
        // (501).
        assertEquals(Arrays.asList(1001L, 1101L, 901L, 501L), column(inds, "indicatorbase"));
        DynamicObjectCollection opts = contents.get(1).getDynamicObjectCollection("optsubentry");
        assertEquals(Arrays.asList("优", "差", "好", "优秀"), column(opts, "optname"));
        // 好 and 优秀 point at the new ids of 沟通 and 创新. The kept 优 and 差 still point at 201.
        assertEquals(Arrays.asList(201L, 201L, inds.get(2).get("id"), inds.get(3).get("id")),
                column(opts, "indicator"));
        assertOtherContentUntouched(contents);
        // The task reports the indicator entry and then the option entry as updated, in that
        // order.
        assertEquals(Arrays.asList("indicatorsubentry", "optsubentry"), task.getUpdatedViews());
        assertEquals(Collections.singletonList(task), design.getFormActionTargets());
        // 各分区选入无选项的指标后保存：该指标在列、没有选项行，其他分区的指标与选项保留
        for (String[] names : new String[][] {{"0", "沟通", "总体评价", "业绩"}, {"1", "业绩", "总体评价", "沟通"},
                {"2", "沟通", "业绩", "总体评价"}}) {
            task = task();
            design = design(contentPage(task), names[0]);
            TaskAddevalIndicatorHelper.appendEntity(design, new DynamicObject[] {pick(505L, "建议", null)});
            TaskAddevalIndicatorHelper.saveDataToEvalTmp(design, names[0]);
            contents = task.getModel().getEntryEntity("contententryentity");
            inds = contents.get(1).getDynamicObjectCollection("indicatorsubentry");
            assertEquals(Arrays.asList(names[1], names[2], names[3], "建议"), column(inds, "indicatorname"));
            // The new row takes the saved area's code and group 0L, although loaded rows carry
            // group 40.
            assertEquals(Arrays.asList(names[0], 0L), column(inds.subList(3, 4), "areacode", "group"));
            opts = contents.get(1).getDynamicObjectCollection("optsubentry");
            // Only saving area "0" moves its options, 优 and 差, after 好. Saving the other areas
            // leaves the option order as built.
            assertEquals(names[0].equals("0") ? Arrays.asList("好", "优", "差") : Arrays.asList("优", "差", "好"),
                    column(opts, "optname"));
            assertFalse(column(opts, "indicator").contains(inds.get(3).get("id")));
            assertOtherContentUntouched(contents);
        }
        // 选项名称含“-”、引号或反斜杠：载入的与选入的选项保存后原样成行
        task = task();
        // Adds to content 2 a loaded option whose name contains "-" and a quote. With the picked
        // "是-否\", both names must come back as whole rows.
        option(task.getModel().getEntryEntity("contententryentity").get(1).getDynamicObjectCollection("optsubentry"),
                101L, "较好-\"稳\"", null, false);
        design = design(contentPage(task), "1");
        TaskAddevalIndicatorHelper.appendEntity(design, new DynamicObject[] {pick(506L, "建议", null, "是-否\\")});
        TaskAddevalIndicatorHelper.saveDataToEvalTmp(design, "1");
        assertEquals(Arrays.asList("优", "差", "好", "较好-\"稳\"", "是-否\\"), column(task.getModel()
                .getEntryEntity("contententryentity").get(1).getDynamicObjectCollection("optsubentry"), "optname"));
    }

    /** 模板复制进内容：指标取新主键并对上内容的分区与分组（未分组的为 0），选项跟随新指标，总分指标最大值取模板总分，其他内容不变 */
    @Test
    public void templateCopiedIntoContentBringsIndicatorsAndOptions() {
        // A template built and saved through the store, then reloaded. The copy works from what
        // loadSingle returns, not from this object.
        DynamicObject temp = new DynamicObject(DynamicObjectType.of("soeem_evaltemp"));
        temp.set("score", new BigDecimal(100));
        DynamicObject group = temp.getDynamicObjectCollection("groupentryentity").addNew();
        group.set("id", 77L);
        group.set("groupareacode", "0");
        group.set("groupareaseq", 1);
        // Built by the local helper (area 20, base 7801), then its group is changed from 40 to the
        // template's group 77.
        indicator(temp.getDynamicObjectCollection("indicatorentryentity"), 7001L, "满意度", "0").set("group", 77L);
        DynamicObject total = IndicatorDesignFixture.indicator(temp.getDynamicObjectCollection("indicatorentryentity"),
                7002L, "总分", "2", 20L, null);
        total.set("indicatortype", "C");
        total.set("indicatorclassify", "2");
        total.set("maximum", BigDecimal.TEN);
        option(temp.getDynamicObjectCollection("optentryentity"), 7001L, "满意", 5, false);
        Object id = HRBaseServiceHelper.create("soeem_evaltemp").saveOne(temp);
        FormView task = task();
        FormView page = contentPage(task);
        TaskAddevalIndicatorHelper.setEvalDataToTask(HRBaseServiceHelper.create("soeem_evaltemp").loadSingle(id), page);
        DynamicObjectCollection contents = task.getModel().getEntryEntity("contententryentity");
        DynamicObjectCollection inds = contents.get(1).getDynamicObjectCollection("indicatorsubentry");
        assertEquals(Arrays.asList("满意度", "总分"), column(inds, "indicatorname"));
        assertNotEquals(7001L, inds.get(0).getLong("id"));
        // Read as (area, group, base) per row. 满意度 lands in area 20 and group 40, the content
        // group that, like 77, has area code 0 and sequence 1. 总分 lands in area 22 with group 0.
        assertEquals(Arrays.asList(20L, 40L, 7801L, 22L, 0L, 7802L), column(inds, "area", "group", "indicatorbase"));
        // The total indicator's maximum becomes the template's score of 100, not its own value of
        // 10.
        assertEquals(0, new BigDecimal(100).compareTo(inds.get(1).getBigDecimal("maximum")));
        DynamicObjectCollection opts = contents.get(1).getDynamicObjectCollection("optsubentry");
        assertEquals(Arrays.asList("满意", inds.get(0).get("id")), column(opts, "optname", "indicator"));
        assertOtherContentUntouched(contents);
        assertEquals(Collections.singletonList(task), page.getFormActionTargets());
    }

    /** 跟踪页按内容主键找到行号；内容主键不存在时得到空内容，而不是异常 */
    @Test
    public void contentLookupsFindTheRowOrGiveEmptyContent() {
        FormView task = task();
        DynamicObjectCollection contents = task.getModel().getEntryEntity("contententryentity");
        // The content with id 2 sits at row index 1 of the task's content entry.
        assertEquals(1, TaskAddevalIndicatorHelper.getTrackContentIndex(contents.get(1), task));
        // No content has id 9. The lookup yields an empty content whose indicator entry is empty,
        // and the test expects no exception.
        assertTrue(TaskAddevalIndicatorHelper.getContentDy(contents, 9L)
                .getDynamicObjectCollection("indicatorsubentry").isEmpty());
    }

    private static void assertOtherContentUntouched(DynamicObjectCollection contents) {
        // Content 1 must still hold only 纪律 (id 901, base 1701) and its one option 遵守 after any
        // change to content 2.
        DynamicObject other = contents.get(0);
        assertEquals(Arrays.asList(901L, "纪律", 1701L),
                column(other.getDynamicObjectCollection("indicatorsubentry"), "id", "indicatorname", "indicatorbase"));
        assertEquals(Arrays.asList("遵守"), column(other.getDynamicObjectCollection("optsubentry"), "optname"));
    }

    /** 任务：内容 1 有“纪律”；内容 2（第 2 行）有分区、分组，记分区“业绩”两个带分选项，开放区“沟通”一个选项，总评区“总体评价” */
    private static FormView task() {
        FormView task = view("soeem_evaltask", null);
        DynamicObjectCollection contents = task.getModel().getEntryEntity("contententryentity");
        DynamicObject other = contents.addNew();
        other.set("id", 1L);
        // Content 1 shares the indicator helper, so 纪律 gets area 20 and group 40 too. Only its
        // content separates it from content 2's rows.
        indicator(other.getDynamicObjectCollection("indicatorsubentry"), 901L, "纪律", "0");
        option(other.getDynamicObjectCollection("optsubentry"), 901L, "遵守", 5, false);
        DynamicObject content = contents.addNew();
        content.set("id", 2L);
        for (String code : new String[] {"0", "1", "2"}) {
            DynamicObject area = content.getDynamicObjectCollection("areasubentry").addNew();
            // Area ids are 20 plus the code. The local indicator() uses firstArea 20, so loaded
            // rows point at these ids.
            area.set("id", 20L + Long.parseLong(code));
            area.set("acode", code);
        }
        // Group 40 with area code "0" and sequence 1 is the group the template copy maps template
        // group 77 onto.
        DynamicObject group = content.getDynamicObjectCollection("groupsubentry").addNew();
        group.set("id", 40L);
        group.set("groupareacode", "0");
        group.set("groupareaseq", 1);
        DynamicObjectCollection inds = content.getDynamicObjectCollection("indicatorsubentry");
        indicator(inds, 201L, "业绩", "0");
        indicator(inds, 301L, "总体评价", "2");
        indicator(inds, 101L, "沟通", "1");
        DynamicObjectCollection opts = content.getDynamicObjectCollection("optsubentry");
        option(opts, 201L, "优", 90, false);
        option(opts, 201L, "差", 60, true);
        option(opts, 101L, "好", null, false);
        return task;
    }

    /**
     * Fixes firstArea at 20 and group at 40. For example, 101 in area "1" gives area 21, base 901
     * and group 40.
     */
    private static DynamicObject indicator(DynamicObjectCollection rows, long id, String name, String area) {
        return IndicatorDesignFixture.indicator(rows, id, name, area, 20L, 40L);
    }

    /** 内容设计页：带内容主键，父视图为任务 */
    private static FormView contentPage(FormView task) {
        FormView page = view("soeem_contentdesign", task);
        // Selects content 2 by id. The helper finds the content through this parameter on the area
        // page's parent.
        page.getFormShowParameter().setCustomParam("contententryentityid", 2L);
        return page;
    }

    /** 分区设计页：父视图为内容设计页，像插件那样载入该内容该分区的指标与选项 */
    private static FormView design(FormView page, String area) {
        FormView view = view("soeem_areadesign", page);
        view.getFormShowParameter().setCustomParam("areacode", area);
        // Uses the helper's own lookup, so the rows loaded come from the same content that later
        // saves write to.
        DynamicObject content = TaskAddevalIndicatorHelper.getContent(view);
        List<DynamicObject> list = inArea(content.getDynamicObjectCollection("indicatorsubentry"), area);
        Map<Long, List<DynamicObject>> options = byIndicator(content.getDynamicObjectCollection("optsubentry"));
        if ("1".equals(area)) {
            TaskAddevalIndicatorHelper.createOpenDesignEntity(view, list, options);
        } else if ("0".equals(area)) {
            TaskAddevalIndicatorHelper.createRecordEntity(view, list, options);
        } else {
            TaskAddevalIndicatorHelper.createAllEvalEntity(view, list, options);
        }
        return view;
    }

    /**
     * Expected text of one record-area option. For example, opt("优", "90", false) gives
     * {"name":"优","score":90,"needResopt":"false"}. The score is unquoted, so a null score appears
     * as null.
     */
    private static String opt(String name, String score, boolean needReason) {
        return "{\"name\":\"" + name + "\",\"score\":" + score + ",\"needResopt\":\"" + needReason + "\"}";
    }
}
