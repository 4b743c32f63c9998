/*
 * Tests AddevalIndicatorHelper on a template form held entirely in memory. template() builds three
 * areas with codes 0, 1 and 2 (ids 10, 11 and 12), one indicator per area, and options on two of
 * them. design() opens an area design page whose parent is that template and loads the area's rows
 * through the create method for that area code. Each test then appends library picks, checks name
 * validation, or saves the page back. It asserts on the template's entries and on the errors each
 * view collected.
 */
package kd.sihc.soeem.business.domain.evalindicator;

import static kd.sihc.soeem.business.domain.evalindicator.IndicatorDesignFixture.byIndicator;
import static kd.sihc.soeem.business.domain.evalindicator.IndicatorDesignFixture.column;
import static kd.sihc.soeem.business.domain.evalindicator.IndicatorDesignFixture.edited;
import static kd.sihc.soeem.business.domain.evalindicator.IndicatorDesignFixture.inArea;
import static kd.sihc.soeem.business.domain.evalindicator.IndicatorDesignFixture.indicator;
import static kd.sihc.soeem.business.domain.evalindicator.IndicatorDesignFixture.optGroup;
import static kd.sihc.soeem.business.domain.evalindicator.IndicatorDesignFixture.option;
import static kd.sihc.soeem.business.domain.evalindicator.IndicatorDesignFixture.pick;
import static kd.sihc.soeem.business.domain.evalindicator.IndicatorDesignFixture.view;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormView;
import kd.bos.form.control.EntryGrid;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 评估模板指标设计（任务 7）
 */
public class AddevalIndicatorHelperTest {

    /**
     * Both stores are reset through static calls. Option groups saved by one test and views from
     * another cannot leak into the next.
     */
    @BeforeEach
    public void setUp() {
        HRBaseServiceHelper.clearAll();
        FormView.clearViews();
    }

    /** 选中的指标追加在分区已载入的行之后，带上选项组或手工选项 */
    @Test
    public void pickedIndicatorsLandInAreaWithOptions() {
        // Area "1" loads only 沟通 (id 101, base 901), so picked rows must follow it.
        FormView design = design(template(), "1");
        AddevalIndicatorHelper.appendEntity(design,
                new DynamicObject[] {pick(501L, "创新", optGroup("优秀", "合格")), pick(502L, "协作", null, "是")});
        DynamicObjectCollection rows = design.getModel().getEntryEntity("opendesignentry");
        assertEquals(Arrays.asList("沟通", "创新", "协作"), column(rows, "indicatorname"));
        // The loaded option 好 keeps its need-reason flag true. A picked option, whether from a
        // group or entered by hand, comes out with false.
        assertEquals(opt("好", true), rows.get(0).get("optnameopen"));
        // Holds the name of the option that needs a reason, here 好.
        assertEquals("好", rows.get(0).get("isneedresoptop"));
        // A loaded row's base is its template value (101 + 800). A picked row's base is the
        // library id it was picked with.
        assertEquals(Arrays.asList(901L, 501L, 502L), column(rows, "indicatorbase"));
        assertEquals(opt("优秀", false) + opt("合格", false), rows.get(1).get("optnameopen"));
        assertEquals(opt("是", false), rows.get(2).get("optnameopen"));
        assertTrue(design.getErrors().isEmpty());
    }

    /** 重名被拒并指明所在分区：F7 选入不追加；改名时本行原名不算重复，新行或他名重复则拒绝 */
    @Test
    public void repeatedNameIsRefusedNamingItsArea() {
        FormView design = design(template(), "1");
        // 业绩 already lives in area "0", so the pick is refused and area "1" keeps its single row.
        AddevalIndicatorHelper.appendEntity(design, new DynamicObject[] {pick(503L, "业绩", null)});
        assertEquals(1, design.getModel().getEntryEntity("opendesignentry").size());
        EntryGrid grid = design.getControl("opendesignentry");
        grid.setSelectRows(0);
        // Row 0 (id 101) is selected, so renaming it to its own name 沟通 is not a repeat and the
        // call returns false. With dyid 0, meaning a new row, the same name is a repeat.
        assertFalse(AddevalIndicatorHelper.indNameRepeatValidate(design, edited(101L, "沟通"), "1"));
        assertTrue(AddevalIndicatorHelper.indNameRepeatValidate(design, edited(0L, "沟通"), "1"));
        // Renaming row 101 to 总体评价 collides with the indicator in area "2" and returns true.
        assertTrue(AddevalIndicatorHelper.indNameRepeatValidate(design, edited(101L, "总体评价"), "1"));
        // One message per refusal, in call order, naming the area where the name was found. The
        // strings are compared exactly.
        assertEquals(Arrays.asList("指标名称“业绩”在“记分区”中已存在。", "指标名称”沟通“在“开放设计区”中已存在。",
                "指标名称”总体评价“在“总评区”中已存在。"), design.getErrors());
        // 单选对话框：经设计页找到模板
        FormView dialog = view("soeem_indicatorradio", design);
        // The dialog's parent is the design page, and the helper reaches the template through it.
        // 业绩 in area "0" is reported.
        assertTrue(AddevalIndicatorHelper.RadioIndNameRepeatValidate(dialog, edited(0L, "业绩"), "1"));
        assertEquals(Arrays.asList("指标名称“业绩”在“记分区“中已存在。"), dialog.getErrors());
    }

    /** 保存记分区：该区指标与带分选项按页面重写（新主键、分区），其他分区的指标与选项原样保留 */
    @Test
    public void savingAreaRewritesItAndKeepsOtherAreas() {
        FormView tpl = template();
        FormView design = design(tpl, "0");
        // Renames area "0"'s only row before saving, so the rewritten indicator can be told apart
        // by name.
        design.getModel().setValue("numindicatorname", "业绩达成", 0);
        AddevalIndicatorHelper.saveDataToEvalTmp(design, "0");
        DynamicObjectCollection inds = tpl.getModel().getEntryEntity("indicatorentryentity");
        // Indicators from other areas stay first with their ids (101, 301). The saved area's row
        // is appended with a new id.
        assertEquals(Arrays.asList("沟通", "总体评价", "业绩达成"), column(inds, "indicatorname"));
        assertEquals(Arrays.asList(101L, 301L), column(inds.subList(0, 2), "id"));
        DynamicObject score = inds.get(2);
        assertNotEquals(201L, score.getLong("id"));
        // The rewritten row takes areacode "0", area id 10 (code 0's row), weight 40 and base 1001
        // (201 + 800).
        assertEquals(Arrays.asList("0", 10L, 40, 1001L),
                column(Arrays.asList(score), "areacode", "area", "weight", "indicatorbase"));
        DynamicObjectCollection opts = tpl.getModel().getEntryEntity("optentryentity");
        assertEquals(Arrays.asList("好", "优", "差"), column(opts, "optname"));
        // Both scored options now point at the new indicator id, and 差 keeps its score of 60.
        assertEquals(Arrays.asList(101L, score.get("id"), score.get("id")), column(opts, "indicator"));
        assertEquals(0, new BigDecimal(60).compareTo(opts.get(2).getBigDecimal("optscore")));
        // The kept option still holds a Boolean. Rewritten options hold the flag as the text
        // "false" or "true".
        assertEquals(Arrays.asList(true, "false", "true"), column(opts, "isneedresopt"));
        assertSame(tpl, design.getFormActionTargets().get(0));
        // 开放区与总评区选入无选项的指标后保存：该指标在列、没有选项行，其他分区的指标与选项保留
        for (String[] names : new String[][] {{"1", "业绩", "总体评价", "沟通"}, {"2", "沟通", "业绩", "总体评价"}}) {
            tpl = template();
            design = design(tpl, names[0]);
            AddevalIndicatorHelper.appendEntity(design, new DynamicObject[] {pick(505L, "建议", null)});
            AddevalIndicatorHelper.saveDataToEvalTmp(design, names[0]);
            inds = tpl.getModel().getEntryEntity("indicatorentryentity");
            assertEquals(Arrays.asList(names[1], names[2], names[3], "建议"), column(inds, "indicatorname"));
            // The new row takes the saved area's code and group 0L.
            assertEquals(Arrays.asList(names[0], 0L), column(inds.subList(3, 4), "areacode", "group"));
            opts = tpl.getModel().getEntryEntity("optentryentity");
            // Saving area "1" rewrites 好 after the kept 优 and 差. Area "2" has no options, so all
            // three stay in place.
            assertEquals(names[0].equals("1") ? Arrays.asList("优", "差", "好") : Arrays.asList("好", "优", "差"),
                    column(opts, "optname"));
            // 建议 was picked with no options, so no option row points at it.
            assertFalse(column(opts, "indicator").contains(inds.get(3).get("id")));
        }
        // 选项名称含“-”、引号或反斜杠：载入的与选入的选项保存后原样成行
        tpl = template();
        // Adds a loaded option whose name contains "-" and a quote. opt() shows that options are
        // joined with a "-" after each one, so these names must not be split.
        option(tpl.getModel().getEntryEntity("optentryentity"), 101L, "较好-\"稳\"", null, false);
        design = design(tpl, "1");
        AddevalIndicatorHelper.appendEntity(design, new DynamicObject[] {pick(506L, "建议", null, "是-否\\")});
        AddevalIndicatorHelper.saveDataToEvalTmp(design, "1");
        assertEquals(Arrays.asList("优", "差", "好", "较好-\"稳\"", "是-否\\"),
                column(tpl.getModel().getEntryEntity("optentryentity"), "optname"));
    }

    /** 模板：记分/开放/总评三个分区；开放区“沟通”一个需填原因的选项，记分区“业绩”两个带分选项，总评区“总体评价” */
    private static FormView template() {
        // Area ids are 10 plus the code: 10, 11 and 12. indicator() below derives each indicator's
        // area id the same way.
        FormView tpl = view("soeem_evaltemp", null);
        for (String code : new String[] {"0", "1", "2"}) {
            DynamicObject area = tpl.getModel().getEntryEntity("areaentryentity").addNew();
            area.set("id", 10L + Long.parseLong(code));
            area.set("acode", code);
        }
        DynamicObjectCollection inds = tpl.getModel().getEntryEntity("indicatorentryentity");
        // Through the fixture, each indicator's area id is 10 plus its area code, its base is its
        // id plus 800, and its group is 0L.
        indicator(inds, 101L, "沟通", "1", 10L, 0L);
        indicator(inds, 201L, "业绩", "0", 10L, 0L);
        indicator(inds, 301L, "总体评价", "2", 10L, 0L);
        DynamicObjectCollection opts = tpl.getModel().getEntryEntity("optentryentity");
        option(opts, 101L, "好", null, true);
        option(opts, 201L, "优", 90, false);
        option(opts, 201L, "差", 60, true);
        return tpl;
    }

    /** 分区设计页：父视图为模板，像插件那样载入该分区的指标与选项 */
    private static FormView design(FormView tpl, String area) {
        // The area code travels as a custom parameter, and the helper calls receive only that
        // area's indicators plus options grouped by indicator.
        FormView view = view("soeem_areadesign", tpl);
        view.getFormShowParameter().setCustomParam("areacode", area);
        List<DynamicObject> list = inArea(tpl.getModel().getEntryEntity("indicatorentryentity"), area);
        Map<Long, List<DynamicObject>> options = byIndicator(tpl.getModel().getEntryEntity("optentryentity"));
        if ("1".equals(area)) {
            AddevalIndicatorHelper.createOpenDesignEntity(view, list, options);
        } else if ("0".equals(area)) {
            AddevalIndicatorHelper.createRecordEntity(view, list, options);
        } else {
            AddevalIndicatorHelper.createAllEvalEntity(view, list, options);
        }
        return view;
    }

    /**
     * The expected text for one open-design option. For example, opt("好", true) gives {"optname":
     * "好","isneedresopt": "true"}- with a trailing "-", which is why lists concatenate these
     * strings.
     */
    private static String opt(String name, boolean needReason) {
        return "{\"optname\": \"" + name + "\",\"isneedresopt\": \"" + needReason + "\"}-";
    }
}
