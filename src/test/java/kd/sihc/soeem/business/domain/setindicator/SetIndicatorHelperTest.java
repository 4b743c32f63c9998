/*
 * Tests the template-level indicator settings helper, whose settings form is a direct child of an
 * evaluation template form. The template's indicatorentryentity and optentryentity hold five
 * indicators and five options. The create methods fill the settings tabs from them, and sync and
 * batch calls are checked against both the tab rows and the template rows. Unlike the task
 * variant, indicators carry maximum and minimum bounds, and indicator 2 has two options that need
 * no reason. One extra sync also writes the reason-required flag onto options.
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
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.FormView;
import kd.bos.form.control.EntryGrid;

/**
 * 模板指标设置（任务 9）
 */
public class SetIndicatorHelperTest {

    /**
     * parent is the template form whose entries the sync calls write; view is the settings form
     * directly under it.
     */
    private static FormView parent;
    private static FormView view;
    /**
     * Option rows keyed by indicator id: 1 maps to 优, 良, 差 and 2 maps to 甲, 乙.
     */
    private static Map<Long, List<DynamicObject>> optionMap;

    /** 模板：1 单选（优、差需原因），2 多选（无需原因选项），3 简答，4 数字（低于 60 需原因），5 数字（无范围） */
    @BeforeEach
    public void setUp() {
        FormView.clearViews();
        // The template has no parent, and its own model holds the indicator and option entries.
        parent = view("soeem_evaltemplate", null);
        ind(1, "工作态度", null);
        ind(2, "优势领域", null);
        ind(3, "改进建议", null);
        // Only indicator 4 gets a below-60 bound; 5 is the number indicator without a range.
        ind(4, "综合评分", new BigDecimal("60"));
        ind(5, "廉洁评分", null);
        opt(1, "优", true, "10");
        opt(1, "良", false, "8");
        opt(1, "差", true, "2");
        opt(2, "甲", false, null);
        // Both of indicator 2's options need no reason, so its need-reason text stays null.
        opt(2, "乙", false, null);
        optionMap = parent.getModel().getEntryEntity("optentryentity").stream()
                .collect(Collectors.groupingBy(o -> o.getLong("indicator")));
        // One level only, so the helper's parent is the template itself.
        view = view("soeem_setindicator", parent);
    }

    /** 各页签列出指标与选项；编辑与批量设置写回模板的指标行和选项行 */
    @Test
    public void tabsListIndicatorsAndEditsReachTemplate() {
        SetIndicatorHelper.createOpenDesignSelectEntryEntity(view, inds(1), optionMap, false);
        SetIndicatorHelper.createOpenDesignMultipleSelectEntryEntity(view, inds(2), optionMap, true);
        SetIndicatorHelper.createOpenDesignAnswerEntryEntity(view, inds(3));
        SetIndicatorHelper.createScoreNumberEntryEntity(view, inds(4));
        SetIndicatorHelper.createScoreSelectEntryEntity(view, inds(1), optionMap, false);
        DynamicObject os = row("openselectentryentity", 0);
        // The single-select tab keeps the template indicator id in indicator.
        assertEquals(1L, os.getLong("indicator"));
        assertEquals("工作态度", os.getString("indicatorname"));
        assertEquals("优;差", os.getString("needreasonoption"));
        // Null means creation leaves the enable state unset for a row whose indicator has
        // need-reason options; only rows without them get FALSE.
        assertNull(view.isEnable("isresrequired", 0));
        DynamicObject om = row("openmultientryentity", 0);
        assertEquals(2L, om.getLong("indicatorom"));
        assertTrue(om.getBoolean("isrequiredom"));
        // Indicator 2 has no need-reason option, so the multi-select text stays null.
        assertNull(om.get("needreasonoptionom"));
        assertEquals(Boolean.FALSE, view.isEnable("isresrequiredoa", 0));
        assertEquals("改进建议", row("openanswerentryentity", 0).getString("indicatornameoa"));
        DynamicObject sn = row("scorenumberentryentity", 0);
        // The number tab keeps the indicator id in indicatorsn.
        assertEquals(4L, sn.getLong("indicatorsn"));
        assertEquals(0, new BigDecimal("60").compareTo(sn.getBigDecimal("needresscorebelow")));
        // This row has the below-60 bound, and creation again leaves the cell state unset.
        assertNull(view.isEnable("isresrequiredsn", 0));
        DynamicObject ss = row("scoreselectentryentity", 0);
        assertEquals(Arrays.asList("优", "良", "差", null), Arrays.asList(ss.getString("option0"),
                ss.getString("option1"), ss.getString("option2"), ss.getString("option3")));
        assertEquals(0, new BigDecimal("8").compareTo(ss.getBigDecimal("score1")));
        assertEquals("优;差", ss.getString("needreasonoptionss"));

        // 编辑：取消必填、需原因选项改为“良”、“良”的分值改为 7
        SetIndicatorHelper.syncIndicatorToParent(view, "isrequired", new ChangeData(os, 0, true, false));
        // Only template indicator 1 changes; indicator 2 keeps its default true.
        assertFalse(parentInd(1).getBoolean("isrequired"));
        assertTrue(parentInd(2).getBoolean("isrequired"));
        // The update marks indicatorentryentity, the template-side entry name.
        assertTrue(parent.getUpdatedViews().contains("indicatorentryentity"));
        assertSame(parent, view.getFormActionTargets().get(0));
        SetIndicatorHelper.syncOptionToParent(view, "isneedresopt", new ChangeData(os, 0, "优;差", "良"));
        // Five flags now; after "优;差" becomes "良" only 良 is true, and 甲 and 乙 stay false.
        assertEquals(Arrays.asList(false, true, false, false, false), flags("isneedresopt"));
        SetIndicatorHelper.syncOptionToParent(view, "isneedresopt", new ChangeData(os, 0, "良", null));
        assertEquals(Arrays.asList(false, false, false, false, false), flags("isneedresopt"));
        assertTrue(parent.getUpdatedViews().contains("optentryentity"));
        // score1 maps to 良, so its 8 becomes 7 while both options of indicator 2 keep null scores.
        SetIndicatorHelper.syncOptionScoreToParent(view, "optscore", new ChangeData(ss, 0, 8, new BigDecimal("7")),
                "score1");
        assertEquals("[10, 7, 2, null, null]", optionRows().stream()
                .map(o -> String.valueOf(o.get("optscore"))).collect(Collectors.toList()).toString());

        // 批量设置：布局与必填写入所选行，再经值变更写回模板
        grid("openselectentryentity").setSelectRows(0);
        SetIndicatorHelper.batchSettingOpenSelect(view, back("pclayout", "20", "isrequired", "1"),
                "openselectentryentity");
        assertTrue(os.getBoolean("isrequired"));
        // The batch set pclayout on the tab row only; this sync carries "20" to the template.
        SetIndicatorHelper.syncIndicatorToParent(view, "pclayout", new ChangeData(os, 0, "10", os.get("pclayout")));
        assertEquals("20", parentInd(1).getString("pclayout"));
        grid("openanswerentryentity").setSelectRows(0);
        SetIndicatorHelper.batchSettingOpenAnswer(view, back("isrequired", "2"), "openanswerentryentity");
        // "2" from the popup becomes false in isrequiredoa.
        assertFalse(row("openanswerentryentity", 0).getBoolean("isrequiredoa"));
    }

    /** 需要原因选项为“选择”时原因必填清除并锁定，批量设置也跳过该行；有选项时可编辑，必填只写回需原因的选项 */
    @Test
    public void reasonRequiredFollowsOptions() {
        // 单选页签只有无需原因选项的指标时，弹窗选的需原因选项仍写入该页签的行
        SetIndicatorHelper.createOpenDesignSelectEntryEntity(view, inds(2), optionMap, false);
        // The single-select tab holds indicator 2 and the score-select tab holds indicator 1, so
        // the set below reaches only the single-select row.
        SetIndicatorHelper.createScoreSelectEntryEntity(view, inds(1), optionMap, false);
        view.getModel().setValue("needreasonoption", "甲", 0);
        assertEquals(Arrays.asList("甲", null), Arrays.asList(row("openselectentryentity", 0).get("needreasonoption"),
                row("scoreselectentryentity", 0).get("needreasonoption")));
        // Rebuilding with indicators 1 and 2 replaces the one-row tabs; rows 0 and 1 are then
        // indicators 1 and 2.
        SetIndicatorHelper.createOpenDesignSelectEntryEntity(view, inds(1, 2), optionMap, false);
        SetIndicatorHelper.createOpenDesignMultipleSelectEntryEntity(view, inds(1, 2), optionMap, false);
        SetIndicatorHelper.createScoreSelectEntryEntity(view, inds(1, 2), optionMap, false);
        assertEquals(Boolean.FALSE, view.isEnable("isresrequired", 1));
        // 第 2 行无需原因选项，三个页签的需原因选项保持“选择”；弹窗返回“选择”
        view.getModel().setValue("isresrequired", Boolean.TRUE, 1);
        // The "选择" return clears the true value set just above and keeps the cell locked.
        SetIndicatorHelper.setReasonRequired("选择", view, 1, "isresrequired");
        assertFalse(row("openselectentryentity", 1).getBoolean("isresrequired"));
        assertEquals(Boolean.FALSE, view.isEnable("isresrequired", 1));
        // An option list enables row 0 explicitly, unlike the unset state after creation.
        SetIndicatorHelper.setReasonRequired("优;差", view, 0, "isresrequired");
        assertEquals(Boolean.TRUE, view.isEnable("isresrequired", 0));

        grid("openselectentryentity").setSelectRows(0, 1);
        SetIndicatorHelper.batchSettingOpenSelect(view, back("isresrequired", "1"), "openselectentryentity");
        grid("openmultientryentity").setSelectRows(0, 1);
        // Reason-required lands in isresrequiredoa on row 0 only, while required false and layout
        // "20" reach both rows.
        SetIndicatorHelper.batchSettingOpenMultiSelect(view,
                back("isresrequired", "1", "isrequired", "2", "pclayout", "20"), "openmultientryentity");
        grid("scoreselectentryentity").setSelectRows(0, 1);
        // Weight 40 reaches both rows, while reason-required reaches only row 0.
        SetIndicatorHelper.batchSettingScoreSelect(view, back("isresrequiredss", "1", "weightss", new BigDecimal("40")),
                "scoreselectentryentity");
        for (int i = 0; i < 2; i++) {
            DynamicObject om = row("openmultientryentity", i);
            assertEquals(i == 0, row("openselectentryentity", i).getBoolean("isresrequired"));
            assertEquals(i == 0, om.getBoolean("isresrequiredoa"));
            assertEquals(i == 0, row("scoreselectentryentity", i).getBoolean("isresrequiredss"));
            assertFalse(om.getBoolean("isrequiredom"));
            assertEquals("20", om.getString("pclayoutom"));
            assertEquals(40, row("scoreselectentryentity", i).getInt("weightss"));
        }

        // 原因必填只写回该指标需原因的选项，其余置否
        optionRows().get(1).set("isresrequired", Boolean.TRUE);
        // Old false, new true on row 0 (indicator 1): 优 and 差, which need a reason, become true
        // and 良 becomes false. Indicator 2's options stay false, giving [true, false, true, false,
        // false].
        SetIndicatorHelper.syncOptionIsRequiredToParent(view, "isresrequired",
                new ChangeData(row("openselectentryentity", 0), 0, false, true));
        assertEquals(Arrays.asList(true, false, true, false, false), flags("isresrequired"));
    }

    /** 数字页签：无需原因分数范围时原因必填清除并锁定，有范围时可编辑；批量只给有范围的行设原因必填 */
    @Test
    public void numberReasonRequiredFollowsScoreRanges() {
        // Indicator 4 has a range and 5 has none, so row 1 starts locked.
        SetIndicatorHelper.createScoreNumberEntryEntity(view, inds(4, 5));
        assertEquals(Boolean.FALSE, view.isEnable("isresrequiredsn", 1));
        DynamicObject r0 = row("scorenumberentryentity", 0);
        DynamicObject r1 = row("scorenumberentryentity", 1);
        grid("scorenumberentryentity").setSelectRows(0, 1);
        // The maximum of 90 does not depend on a range, so it reaches row 1 too; reason-required
        // lands only on row 0, and required "2" clears both rows.
        SetIndicatorHelper.batchSettingScoreNumber(view, back("isresrequiredsn", "1", "isrequiredsn", "2",
                "maximum", new BigDecimal("90")), "scorenumberentryentity");
        assertTrue(r0.getBoolean("isresrequiredsn"));
        assertFalse(r1.getBoolean("isresrequiredsn"));
        assertFalse(r0.getBoolean("isrequiredsn") || r1.getBoolean("isrequiredsn"));
        assertEquals(0, new BigDecimal("90").compareTo(r1.getBigDecimal("maximum")));
        // 批量给第 2 行设“高于 85 需原因”：原因必填解锁，同批的必填生效
        grid("scorenumberentryentity").setSelectRows(1);
        // Setting a high bound of 85 together with reason-required gives row 1 a range, so the
        // flag takes effect and the cell unlocks.
        SetIndicatorHelper.batchSettingScoreNumber(view, back("needresscorehigh", new BigDecimal("85"),
                "isresrequiredsn", "1"), "scorenumberentryentity");
        assertEquals(Boolean.TRUE, view.isEnable("isresrequiredsn", 1));
        assertTrue(r1.getBoolean("isresrequiredsn"));

        // 清空第 1 行的“低于”：原因必填清除并锁定；再填上则解锁
        view.getModel().setValue("needresscorebelow", null, 0);
        // Old 60, new null: with no range left the flag clears and the cell locks.
        SetIndicatorHelper.setNumberReasonRequired(view, "needresscorebelow", new ChangeData(r0, 0, 60, null));
        assertFalse(r0.getBoolean("isresrequiredsn"));
        assertEquals(Boolean.FALSE, view.isEnable("isresrequiredsn", 0));
        view.getModel().setValue("needresscorebelow", new BigDecimal("50"), 0);
        // A new bound of 50 unlocks the cell again.
        SetIndicatorHelper.setNumberReasonRequired(view, "needresscorebelow", new ChangeData(r0, 0, null, 50));
        assertEquals(Boolean.TRUE, view.isEnable("isresrequiredsn", 0));
    }

    private static void ind(long id, String name, BigDecimal below) {
        // Template indicators also get maximum 100 and minimum 0 on top of the fixture defaults;
        // the below bound may be null.
        DynamicObject r = IndicatorSettingFixture.ind(indicatorRows(), id, name);
        r.set("maximum", new BigDecimal("100"));
        r.set("minimum", BigDecimal.ZERO);
        r.set("needresscorebelow", below);
    }

    private static void opt(long indicator, String name, boolean needRes, String score) {
        IndicatorSettingFixture.opt(optionRows(), indicator, name, needRes, score);
    }

    private static List<DynamicObject> inds(long... ids) {
        return IndicatorSettingFixture.inds(indicatorRows(), ids);
    }

    private static DynamicObject parentInd(long id) {
        // The template-side indicator row, used to check sync results.
        return IndicatorSettingFixture.byId(indicatorRows(), id);
    }

    private static DynamicObjectCollection indicatorRows() {
        // The entries live in the parent form's model; the settings form's model holds only the
        // tabs.
        return parent.getModel().getEntryEntity("indicatorentryentity");
    }

    private static DynamicObjectCollection optionRows() {
        return parent.getModel().getEntryEntity("optentryentity");
    }

    private static List<Boolean> flags(String field) {
        // One flag per option row in order: 优, 良, 差, 甲, 乙.
        return optionRows().stream().map(o -> o.getBoolean(field)).collect(Collectors.toList());
    }

    private static DynamicObject row(String entry, int i) {
        // A tab row of the settings form.
        return view.getModel().getEntryRowEntity(entry, i);
    }

    private static EntryGrid grid(String entry) {
        // Grid whose selection the batch methods act on.
        return view.getControl(entry);
    }
}
