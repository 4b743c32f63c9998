/*
 * Tests the task-level indicator settings helper against an in-memory evaluation task whose
 * content row 12 holds a template, five indicators and four options. Setup builds a chain of three
 * forms: the task, an add-indicator form, and the settings form. It then points the innermost form
 * at content 12 through a custom parameter, so every helper call reads and writes that row's
 * indicator and option sub-entries. Each test fills the tabs, edits rows or runs batch settings,
 * and checks both the tab rows and the task content. Setup reassigns all four static fields before
 * every test, so no test sees another's rows through them.
 */
package kd.sihc.soeem.business.domain.setindicator;

import static kd.sihc.soeem.business.domain.setindicator.IndicatorSettingFixture.back;
import static kd.sihc.soeem.business.domain.setindicator.IndicatorSettingFixture.view;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.FormView;
import kd.bos.form.control.EntryGrid;

/**
 * 任务指标设置（任务 10）
 */
public class EvalTaskSetIndicatorHelperTest {

    /**
     * task is the outermost form, and its contententryentity rows are what the sync calls must
     * reach; view is the settings form the helper is handed.
     */
    private static FormView task;
    private static FormView view;
    /**
     * Row 12 of the task; the content lookup must return this exact instance, which assertSame
     * checks in the second test.
     */
    private static DynamicObject content;
    /**
     * Option rows keyed by indicator id: 1 maps to 优, 良, 差 and 2 maps to 甲; the create methods
     * take it as their option source.
     */
    private static Map<Long, List<DynamicObject>> optionMap;

    /** 任务内容 11 无模板；内容 12 的指标：1 单选（优、差需原因），2 多选，3 简答，4 数字（低于 60 需原因），5 数字（无范围） */
    @BeforeEach
    public void setUp() {
        FormView.clearViews();
        task = view("soeem_evaltask", null);
        // Row 11 has no template, so pointing the custom parameter at 11 must fall back to
        // accuracy 2 and carry type "10".
        task.getModel().getEntryEntity("contententryentity").addNew().set("id", 11L);
        content = task.getModel().getEntryEntity("contententryentity").addNew();
        content.set("id", 12L);
        // Accuracy 1 and carry type "20" differ from the defaults, so getAccuracy and getCarryType
        // prove they read the template rather than fall back.
        DynamicObject temp = new DynamicObject(DynamicObjectType.of("soeem_evaltemplate"));
        temp.set("scoreaccuracy", 1);
        temp.set("carrytype", "20");
        content.set("evaltemp", temp);
        // Indicators are appended in id order; only indicator 4 gets a below-60 bound, which
        // leaves 5 as the number indicator without a range.
        ind(1, "工作态度", null);
        ind(2, "优势领域", null);
        ind(3, "改进建议", null);
        ind(4, "综合评分", new BigDecimal("60"));
        ind(5, "廉洁评分", null);
        // 优 and 差 of indicator 1 need a reason, which yields the joined text "优;差"; 甲 of indicator
        // 2 needs none and keeps a null score.
        opt(1, "优", true, "10");
        opt(1, "良", false, "8");
        opt(1, "差", true, "2");
        opt(2, "甲", false, null);
        // Built after all options exist; groupingBy into lists keeps encounter order, so option
        // columns come out as 优, 良, 差.
        optionMap = content.getDynamicObjectCollection("optsubentry").stream()
                .collect(Collectors.groupingBy(o -> o.getLong("indicator")));
        // The settings form sits two parents below the task, so the helper must climb both levels;
        // the noTask case in the second test breaks the chain at the top.
        view = view("soeem_tasksetindicator", view("soeem_taskaddindicator", task));
        // Without this parameter the helper cannot pick content 12 and falls back to defaults, as
        // the second test shows.
        view.getFormShowParameter().setCustomParam("contententryentityid", 12L);
    }

    /** 各页签列出内容的指标与选项；编辑与批量设置写回任务内容的指标行和选项行 */
    @Test
    public void tabsListIndicatorsAndEditsReachTaskContent() {
        // Each create call fills one tab from the given indicator rows; indicator 1 appears on
        // both the single-select and score-select tabs.
        EvalTaskSetIndicatorHelper.createOpenDesignSelectEntryEntity(view, inds(1), optionMap, false);
        EvalTaskSetIndicatorHelper.createOpenDesignMultipleSelectEntryEntity(view, inds(2), optionMap, true);
        EvalTaskSetIndicatorHelper.createOpenDesignAnswerEntryEntity(view, inds(3));
        EvalTaskSetIndicatorHelper.createScoreNumberEntryEntity(view, inds(4));
        EvalTaskSetIndicatorHelper.createScoreSelectEntryEntity(view, inds(1), optionMap, false);
        DynamicObject os = row("openselectentryentity", 0);
        assertEquals("工作态度", os.getString("indicatorname"));
        // Names of options flagged isneedresopt, joined with ";" in option order: 优 yes, 良 no, 差
        // yes, so the result is "优;差".
        assertEquals("优;差", os.getString("needreasonoption"));
        DynamicObject om = row("openmultientryentity", 0);
        assertEquals(2L, om.getLong("indicatorom"));
        // Indicator 2's only option needs no reason, so its reason-required cell starts disabled.
        assertEquals(Boolean.FALSE, view.isEnable("isresrequiredoa", 0));
        assertEquals(3L, row("openanswerentryentity", 0).getLong("indicatoroa"));
        DynamicObject sn = row("scorenumberentryentity", 0);
        // compareTo ignores BigDecimal scale; the weight of 30 is the fixture default copied into
        // the tab row.
        assertEquals(0, new BigDecimal("60").compareTo(sn.getBigDecimal("needresscorebelow")));
        assertEquals(30, sn.getInt("weight"));
        DynamicObject ss = row("scoreselectentryentity", 0);
        // Indicator 1 has three options, so option0 to option2 hold their names and option3 stays
        // null.
        assertEquals(Arrays.asList("优", "良", "差", null), Arrays.asList(ss.getString("option0"),
                ss.getString("option1"), ss.getString("option2"), ss.getString("option3")));
        // score1 pairs with option1, which is 良, whose fixture score is 8.
        assertEquals(0, new BigDecimal("8").compareTo(ss.getBigDecimal("score1")));
        // The score-select tab keeps the same joined text in its own column.
        assertEquals("优;差", ss.getString("needreasonoptionss"));

        // 编辑：取消必填、需原因选项改为“良”、“良”的分值改为 7
        EvalTaskSetIndicatorHelper.syncIndicatorToParent(view, "isrequired", new ChangeData(os, 0, true, false));
        // The change data carries tab row 0 with old value true and new value false; only task
        // indicator 1 changes, and indicator 2 keeps true.
        assertFalse(taskInd(1).getBoolean("isrequired"));
        assertTrue(taskInd(2).getBoolean("isrequired"));
        // The sync also marks the task's indicator sub-entry as updated and makes the task the
        // view's first action target.
        assertTrue(task.getUpdatedViews().contains("indicatorsubentry"));
        assertSame(task, view.getFormActionTargets().get(0));
        // Moving the need-reason text from "优;差" to "良" rewrites every option of indicator 1: 优
        // false, 良 true, 差 false, while 甲 stays false.
        EvalTaskSetIndicatorHelper.syncOptionToParent(view, "isneedresopt", new ChangeData(os, 0, "优;差", "良"));
        assertEquals(Arrays.asList(false, true, false, false), flags("isneedresopt"));
        // A null new value clears every flag of the indicator.
        EvalTaskSetIndicatorHelper.syncOptionToParent(view, "isneedresopt", new ChangeData(os, 0, "良", null));
        assertEquals(Arrays.asList(false, false, false, false), flags("isneedresopt"));
        // Option edits mark optsubentry, separately from the indicator sub-entry.
        assertTrue(task.getUpdatedViews().contains("optsubentry"));
        // The last argument names the edited column; score1 maps to option index 1, so 良 goes from
        // 8 to 7 while 10, 2 and 甲's null remain.
        EvalTaskSetIndicatorHelper.syncOptionScoreToParent(view, "optscore",
                new ChangeData(ss, 0, 8, new BigDecimal("7")), "score1");
        assertEquals("[10, 7, 2, null]", optionRows().stream()
                .map(o -> String.valueOf(o.get("optscore"))).collect(Collectors.toList()).toString());

        // 批量设置：布局与必填写入所选行，再经值变更写回任务内容
        grid("openselectentryentity").setSelectRows(0);
        // Batch values arrive as popup return data; "1" sets a flag true and "2" sets it false, as
        // the answer-tab assertion below shows.
        EvalTaskSetIndicatorHelper.batchSettingOpenSelect(view, back("pclayout", "20", "isrequired", "1"),
                "openselectentryentity");
        assertTrue(os.getBoolean("isrequired"));
        // The batch changes only the tab row; the task gets the new layout once this value-change
        // sync runs with the row's current pclayout.
        EvalTaskSetIndicatorHelper.syncIndicatorToParent(view, "pclayout",
                new ChangeData(os, 0, "10", os.get("pclayout")));
        assertEquals("20", taskInd(1).getString("pclayout"));
        grid("openanswerentryentity").setSelectRows(0);
        EvalTaskSetIndicatorHelper.batchSettingOpenAnswer(view, back("isrequired", "2"), "openanswerentryentity");
        // isrequired "2" from the popup lands in the answer tab's isrequiredoa column as false.
        assertFalse(row("openanswerentryentity", 0).getBoolean("isrequiredoa"));
    }

    /** 按 contententryentityid 找任务内容，取其模板的精度与进位；找不到内容、模板或上两层视图时用 2 与 "10"，编辑不写回 */
    @Test
    public void contentFoundByCustomParam() {
        // The lookup matches row id 12 in the given task's content entry; id 13, or a task without
        // that row, gives null.
        assertSame(content, EvalTaskSetIndicatorHelper.getContentEntryRowEntity(task, 12L));
        assertNull(EvalTaskSetIndicatorHelper.getContentEntryRowEntity(task, 13L));
        assertNull(EvalTaskSetIndicatorHelper.getContentEntryRowEntity(view("soeem_evaltask", null), 12L));
        // Both values come from content 12's template: accuracy 1 and carry type "20".
        assertEquals(1, EvalTaskSetIndicatorHelper.getAccuracy(view));
        assertEquals("20", EvalTaskSetIndicatorHelper.getCarryType(view));
        // The add-indicator form has no parent here, so the task cannot be reached and the
        // defaults 2 and "10" apply.
        FormView noTask = view("soeem_tasksetindicator", view("soeem_taskaddindicator", null));
        noTask.getFormShowParameter().setCustomParam("contententryentityid", 12L);
        assertEquals(2, EvalTaskSetIndicatorHelper.getAccuracy(noTask));
        assertEquals("10", EvalTaskSetIndicatorHelper.getCarryType(noTask));
        // 11 has no template, 13 has no row and null names no row; all three yield the defaults.
        // The loop leaves the parameter null for the rest of the test.
        for (Long id : new Long[] {11L, 13L, null}) {
            view.getFormShowParameter().setCustomParam("contententryentityid", id);
            assertEquals(2, EvalTaskSetIndicatorHelper.getAccuracy(view));
            assertEquals("10", EvalTaskSetIndicatorHelper.getCarryType(view));
        }
        // With the parameter null the sync finds no content row, so task indicator 1 stays
        // required and no sub-entry is marked updated.
        EvalTaskSetIndicatorHelper.createOpenDesignSelectEntryEntity(view, inds(1), optionMap, false);
        EvalTaskSetIndicatorHelper.syncIndicatorToParent(view, "isrequired",
                new ChangeData(row("openselectentryentity", 0), 0, true, false));
        assertTrue(taskInd(1).getBoolean("isrequired"));
        assertTrue(task.getUpdatedViews().isEmpty());
    }

    /** 需要原因选项为“选择”时原因必填清除并锁定，批量设置也跳过该行；有选项时可编辑 */
    @Test
    public void reasonRequiredFollowsOptions() {
        // 单选页签只有无需原因选项的指标时，弹窗选的需原因选项仍写入该页签的行
        EvalTaskSetIndicatorHelper.createOpenDesignSelectEntryEntity(view, inds(2), optionMap, false);
        // The single-select tab holds indicator 2 only and the score-select tab holds indicator 1.
        EvalTaskSetIndicatorHelper.createScoreSelectEntryEntity(view, inds(1), optionMap, false);
        // This value lands only on the single-select tab; the score-select row's needreasonoption
        // stays null because that tab keeps its text in needreasonoptionss.
        view.getModel().setValue("needreasonoption", "甲", 0);
        assertEquals(Arrays.asList("甲", null), Arrays.asList(row("openselectentryentity", 0).get("needreasonoption"),
                row("scoreselectentryentity", 0).get("needreasonoption")));
        // Rebuilding with indicators 1 and 2 replaces the one-row tabs; the loop below relies on
        // row 0 being indicator 1 and row 1 being indicator 2.
        EvalTaskSetIndicatorHelper.createOpenDesignSelectEntryEntity(view, inds(1, 2), optionMap, false);
        EvalTaskSetIndicatorHelper.createOpenDesignMultipleSelectEntryEntity(view, inds(1, 2), optionMap, false);
        EvalTaskSetIndicatorHelper.createScoreSelectEntryEntity(view, inds(1, 2), optionMap, false);
        // Row 1 is indicator 2, which has no option that needs a reason.
        assertEquals(Boolean.FALSE, view.isEnable("isresrequired", 1));
        // 第 2 行无需原因选项，三个页签的需原因选项保持“选择”；弹窗返回“选择”
        view.getModel().setValue("isresrequired", Boolean.TRUE, 1);
        // The flag was forced true first, so the "选择" return must clear it as well as keep the
        // cell locked.
        EvalTaskSetIndicatorHelper.setReasonRequired("选择", view, 1, "isresrequired");
        assertFalse(row("openselectentryentity", 1).getBoolean("isresrequired"));
        assertEquals(Boolean.FALSE, view.isEnable("isresrequired", 1));
        // An option list re-enables row 0 explicitly, giving TRUE rather than an unset state.
        EvalTaskSetIndicatorHelper.setReasonRequired("优;差", view, 0, "isresrequired");
        assertEquals(Boolean.TRUE, view.isEnable("isresrequired", 0));

        // Both rows are selected, but reason-required is set only on row 0, because row 1's
        // indicator has no need-reason option.
        grid("openselectentryentity").setSelectRows(0, 1);
        EvalTaskSetIndicatorHelper.batchSettingOpenSelect(view, back("isresrequired", "1"), "openselectentryentity");
        grid("openmultientryentity").setSelectRows(0, 1);
        // The multi-select popup uses the plain keys; the assertions read the results back from
        // isresrequiredoa, isrequiredom and pclayoutom.
        EvalTaskSetIndicatorHelper.batchSettingOpenMultiSelect(view,
                back("isresrequired", "1", "isrequired", "2", "pclayout", "20"), "openmultientryentity");
        grid("scoreselectentryentity").setSelectRows(0, 1);
        // Score-select keys carry the ss suffix; weight 40 reaches both rows, while
        // reason-required reaches only row 0.
        EvalTaskSetIndicatorHelper.batchSettingScoreSelect(view,
                back("isresrequiredss", "1", "weightss", new BigDecimal("40")), "scoreselectentryentity");
        for (int i = 0; i < 2; i++) {
            DynamicObject om = row("openmultientryentity", i);
            // For each reason-required column, row 0 must be true and row 1 false.
            assertEquals(i == 0, row("openselectentryentity", i).getBoolean("isresrequired"));
            assertEquals(i == 0, om.getBoolean("isresrequiredoa"));
            assertEquals(i == 0, row("scoreselectentryentity", i).getBoolean("isresrequiredss"));
            assertFalse(om.getBoolean("isrequiredom"));
            assertEquals("20", om.getString("pclayoutom"));
            assertEquals(40, row("scoreselectentryentity", i).getInt("weightss"));
        }
    }

    /** 数字页签：无需原因分数范围时原因必填清除并锁定，有范围时可编辑；批量只给有范围的行设原因必填 */
    @Test
    public void numberReasonRequiredFollowsScoreRanges() {
        // Indicator 4 has a below-60 bound and indicator 5 has none, so row 1 starts with
        // reason-required locked.
        EvalTaskSetIndicatorHelper.createScoreNumberEntryEntity(view, inds(4, 5));
        assertEquals(Boolean.FALSE, view.isEnable("isresrequiredsn", 1));
        DynamicObject r0 = row("scorenumberentryentity", 0);
        DynamicObject r1 = row("scorenumberentryentity", 1);
        grid("scorenumberentryentity").setSelectRows(0, 1);
        // Row 0 has a range and gets reason-required true, while row 1 is skipped; isrequiredsn
        // "2" clears required on both rows.
        EvalTaskSetIndicatorHelper.batchSettingScoreNumber(view, back("isresrequiredsn", "1", "isrequiredsn", "2"),
                "scorenumberentryentity");
        assertTrue(r0.getBoolean("isresrequiredsn"));
        assertFalse(r1.getBoolean("isresrequiredsn"));
        assertFalse(r0.getBoolean("isrequiredsn") || r1.getBoolean("isrequiredsn"));
        // 批量给第 2 行设“高于 85 需原因”：原因必填解锁，同批的必填生效
        grid("scorenumberentryentity").setSelectRows(1);
        // The same batch gives row 1 a high bound of 85 and sets reason-required; row 1 ends up
        // enabled and true, so the range from this batch counts for the flag.
        EvalTaskSetIndicatorHelper.batchSettingScoreNumber(view,
                back("needresscorehigh", new BigDecimal("85"), "isresrequiredsn", "1"), "scorenumberentryentity");
        assertEquals(Boolean.TRUE, view.isEnable("isresrequiredsn", 1));
        assertTrue(r1.getBoolean("isresrequiredsn"));

        // 清空第 1 行的“低于”：原因必填清除并锁定；再填上则解锁
        view.getModel().setValue("needresscorebelow", null, 0);
        // Called after the model change; old 60 and new null describe a cleared bound, and with no
        // range left the flag clears and the cell locks.
        EvalTaskSetIndicatorHelper.setNumberReasonRequired(view, "needresscorebelow", new ChangeData(r0, 0, 60, null));
        assertFalse(r0.getBoolean("isresrequiredsn"));
        assertEquals(Boolean.FALSE, view.isEnable("isresrequiredsn", 0));
        view.getModel().setValue("needresscorebelow", new BigDecimal("50"), 0);
        // With 50 as the bound the cell unlocks; the flag itself is not asserted here.
        EvalTaskSetIndicatorHelper.setNumberReasonRequired(view, "needresscorebelow", new ChangeData(r0, 0, null, 50));
        assertEquals(Boolean.TRUE, view.isEnable("isresrequiredsn", 0));
    }

    private static void ind(long id, String name, BigDecimal below) {
        // Appends to content 12 with the fixture defaults plus the below bound, which may be null.
        IndicatorSettingFixture.ind(indicatorRows(), id, name).set("needresscorebelow", below);
    }

    private static void opt(long indicator, String name, boolean needRes, String score) {
        // Appends an option row under content 12.
        IndicatorSettingFixture.opt(optionRows(), indicator, name, needRes, score);
    }

    private static List<DynamicObject> inds(long... ids) {
        // Returns rows in the order of the ids given, so inds(1, 2) yields indicator 1 then 2; an
        // unknown id throws.
        return IndicatorSettingFixture.inds(indicatorRows(), ids);
    }

    private static DynamicObject taskInd(long id) {
        // The task-side indicator row, used to check what sync wrote.
        return IndicatorSettingFixture.byId(indicatorRows(), id);
    }

    private static DynamicObjectCollection indicatorRows() {
        // Read through content on each call, so it follows the row built for the current test.
        return content.getDynamicObjectCollection("indicatorsubentry");
    }

    private static DynamicObjectCollection optionRows() {
        return content.getDynamicObjectCollection("optsubentry");
    }

    private static List<Boolean> flags(String field) {
        // One flag per option row in insertion order: 优, 良, 差, 甲.
        return optionRows().stream().map(o -> o.getBoolean(field)).collect(Collectors.toList());
    }

    private static DynamicObject row(String entry, int i) {
        // Tab rows come from the settings form's model, not from the task.
        return view.getModel().getEntryRowEntity(entry, i);
    }

    private static EntryGrid grid(String entry) {
        // Grid control whose selected rows the batch methods act on.
        return view.getControl(entry);
    }
}
