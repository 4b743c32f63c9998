/*
 * Checks what the evaluation preview form service writes into page controls, entry rows and the
 * page cache for given task, object and indicator data. Each test builds a FormView through view()
 * or cached() and seeds task and subtask records through HRBaseServiceHelper where the service
 * reads stored data. It then calls service methods and asserts visibility, text and cached values.
 * The page cache keys cache_evaluatorenum, subTaskField and fieldValue are put before the calls
 * that read them. The helpers at the bottom build DynamicObject fixtures from key/value pairs, so
 * every expected value traces back to those fixtures.
 */
package kd.sihc.soeem.business.formservice;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.*;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.control.Control;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.bes.business.domain.evalpreview.EvalViewDomainServiceImpl;
import kd.hrmp.bes.common.dto.ResultObjectDTO;

/**
 * 在线测评预览表单服务测试
 */
class EvalViewFormServiceTest {

    /**
     * JUnit Jupiter creates a new test class instance for each test method by default, so each
     * test gets its own service through this field.
     */
    private final EvalViewFormService service = new EvalViewFormService();

    @BeforeEach
    void setUp() {
        // Runs before every test, because seedTask and seedSubTask save records that the domain
        // service and getPerTotal later look up by task and content id; records left from an
        // earlier test would add extra subtasks.
        HRBaseServiceHelper.clearAll();
        FormView.clearViews();
    }

    /** 预览页加载：人员卡片、按钮、总分、提示 */
    @Test
    void previewLoadsCardsButtonsTotalAndTip() {
        // Task 1 has content 11 with persons 101 and 102. Evaluator 900 then gets two subtasks:
        // object 101 with status C and a stored total of 87.567, and object 102 with status D and
        // no total row.
        seedTask();
        seedSubTask("evalinternalper", 900L, "objinfoperentryid", 101L, "C", "87.567");
        seedSubTask("evalinternalper", 900L, "objinfoperentryid", 102L, "D", null);
        DynamicObject task = new HRBaseServiceHelper("bes_evaltask").loadSingle(1L);
        DynamicObject content = task.getDynamicObjectCollection("contententryentity").get(0);
        EvalViewDomainServiceImpl domain = new EvalViewDomainServiceImpl();
        // The status map is keyed by object entry id and built from those two subtasks; the card
        // methods below use it to pick each card's status marker.
        Map<Long, String> statusMap = domain.getEvalSubStatusWithObjEntry(1L, 11L, "10", "evalinternalper", 900L);
        List<DynamicObject> objs = domain.getEvalObjByEntryId(content, statusMap);
        FormView view = view("preview");
        // getPerTotal and the button setup read these entries, so they must be cached before those
        // calls; subTaskField and fieldValue select the subtasks of evaluator 900 under
        // evalinternalper.
        view.getPageCache().put("cache_evaluatorenum", "2");
        view.getPageCache().put("subTaskField", "evalinternalper");
        view.getPageCache().put("fieldValue", "900");
        service.setInfoEntityCommon(view, "A", objs.size());
        service.setPerInfoEntity(view, "perinfoentity", objs, domain.getEvalDiscByContent(content), statusMap,
                service.isPerTotalShow(task.getString("responsemode"), content.getString("indicatorevaltype")));
        service.setPreviewButtonCommon(view, task.getString("responsemode"), task.getString("allow"));
        // Worked: scoreaccuracy 2 applied to the stored 87.567 must give "87.56分" on row 0, so the
        // expected value is cut to two decimals, not rounded up to 87.57.
        service.setAllPerTotal(view, "perinfoentity", service.getPerTotal(view, 1L, 11L, "10", task.getInt("scoreaccuracy")));
        service.setEvalTaskInfo(view, task);
        vis(view, true, "perinfoentity", "sinflex", "savebutton", "absbutton", "submitbutton");
        vis(view, false, "orginfoentity", "mulflex");
        // The descnum label text comes from setInfoEntityCommon called with "A".
        assertEquals("评价人数", ((Control) view.getControl("descnum")).getText());
        List<DynamicObject> rows = view.getModel().getEntryEntity("perinfoentity");
        assertEquals("男", rows.get(0).get("gendercard"));
        assertEquals("87.56分", rows.get(0).get("perscore"));
        Control card = view.getControl("perinfoentity");
        // Row 0 (status C) shows the evaluated marker and the gender and age fields named in
        // discontent, while job, which discontent does not name, stays hidden. Row 1 (status D)
        // shows only the abstained marker and no score.
        childVis(card, 0, true, "perevaled", "gender", "age");
        childVis(card, 0, false, "pertoeval", "perabs", "job");
        childVis(card, 1, true, "perabs");
        childVis(card, 1, false, "pertoeval", "perevaled", "perscore");
        Control tip = view.getControl("tip");
        assertEquals("当前为实名测评方式。", tip.getText());
        // The same tip control is reused, so after passing a bare object with realorcryptonym "2"
        // the assert reads the replaced, anonymous wording.
        service.setEvalTaskInfo(view, fill(new DynamicObject(), "realorcryptonym", "2"));
        assertTrue(tip.getText().startsWith("当前为匿名测评方式"));
    }

    /** 预览按钮随测评方式、评价人类型与允许弃权 */
    @Test
    void previewButtonsFollowModeTypeAndAllow() {
        // The arguments are evaluator type, response mode and allow flag; with allow "0" the
        // abstain button stays hidden even though save is shown.
        FormView noAbs = previewButtons("2", "1", "0");
        vis(noAbs, true, "sinflex", "savebutton", "submitbutton");
        vis(noAbs, false, "mulflex", "absbutton");
        // Evaluator type "1" hides save as well as abstain and keeps submit, although allow is
        // "1".
        FormView notSpecific = previewButtons("1", "1", "1");
        vis(notSpecific, true, "sinflex", "submitbutton");
        vis(notSpecific, false, "savebutton", "absbutton");
        FormView anon = previewButtons("7", "1", "1");
        vis(anon, true, "mulflex", "annoabsbutton");
        vis(anon, false, "sinflex");
        // Type "8" shows no annoabsbutton in either of these two cases, while type "7" with allow
        // "1" does.
        vis(previewButtons("8", "1", "0"), false, "annoabsbutton", "sinflex");
        vis(previewButtons("8", "2", "1"), false, "annoabsbutton");
        vis(previewButtons("3", "2", "1"), true, "mulflex");
    }

    /** 分页按钮：首页、末页、匿名弃权、模拟预览 */
    @Test
    void entityButtonsPageAndImitate() {
        FormView first = cached("8");
        // Setting imitate to true in the custom params must leave mulflex visible but disabled.
        first.getFormShowParameter().setCustomParam("imitate", true);
        // With arguments "1","1","3","1" this is the first of three pages: next is shown, previous
        // and submit-all are not.
        service.setInfoEntityButtonCommon(first, "1", "1", "3", "1");
        vis(first, true, "mulflex", "annoabsbutton", "nextbutton");
        vis(first, false, "sinflex", "prebutton", "suballbutton");
        assertEquals(false, first.isEnable("mulflex"));
        FormView last = cached("2");
        // Here the second and third arguments are both 3, the last page, so previous and
        // submit-all appear and next disappears.
        service.setInfoEntityButtonCommon(last, "2", "3", "3", "1");
        vis(last, true, "prebutton", "suballbutton");
        vis(last, false, "nextbutton", "annoabsbutton");
        FormView single = cached("3");
        // Allow "0" keeps absbutton hidden on the single-object layout.
        service.setInfoEntityButtonCommon(single, "1", "1", "3", "0");
        vis(single, true, "sinflex");
        vis(single, false, "mulflex", "absbutton");
    }

    /** 组织卡片与指标区按子任务状态显示 */
    @Test
    void orgCardsAndStatusFollowSubTask() {
        FormView view = view("orgcard");
        Map<Long, String> status = new HashMap<>();
        status.put(201L, "C");
        status.put(202L, "D");
        // Three orgs are passed but only 201 and 202 have a status; the test expects 203 to show
        // the to-evaluate marker. The disc map shows parmanageorg and hides company.
        service.setOrgInfoEntity(view, "orginfoentity", Arrays.asList(org(201L), org(202L), org(203L)),
                disc("parmanageorg", "company"), status, true);
        Control card = view.getControl("orginfoentity");
        assertEquals("集团", view.getModel().getEntryEntity("orginfoentity").get(0).get("parmanageorgcard"));
        childVis(card, 0, true, "orgevaled", "parmanageorg");
        childVis(card, 0, false, "orgtoeval", "orgabs", "company");
        childVis(card, 1, true, "orgabs");
        childVis(card, 1, false, "orgevaled", "orgtoeval", "orgscore");
        childVis(card, 2, true, "orgtoeval");
        childVis(card, 2, false, "orgevaled", "orgabs");
        // With the prefix "ind", status D must show indstatusflex and indabs, and status B must
        // show indtoeval, each time hiding the other markers.
        service.setInfoStatus(view, "ind", "D");
        vis(view, true, "indstatusflex", "indabs");
        vis(view, false, "indtoeval", "indevaled");
        service.setInfoStatus(view, "ind", "B");
        vis(view, true, "indtoeval");
        vis(view, false, "indevaled", "indabs");
    }

    /** 人员卡片：年龄 0 不写、生日格式化 */
    @Test
    void personCardFieldsFormatting() {
        FormView view = view("percard");
        // An age of 0 must leave agecard unset. GregorianCalendar months start at 0, so month 0 is
        // January and the card expects the yyyy-MM-dd text of that day.
        DynamicObject per = fill(person(101L), "age", 0, "birthday", new GregorianCalendar(1990, 0, 2).getTime());
        service.setPerInfoEntity(view, "perinfoentity", Arrays.asList(per), disc("age,birthday", "job"), false);
        DynamicObject row = view.getModel().getEntryEntity("perinfoentity").get(0);
        assertNull(row.get("agecard"));
        assertEquals("1990-01-02", row.get("birthdaycard"));
        childVis(view.getControl("perinfoentity"), 0, false, "perscore", "job");
        // The expected string joins each listed value as " value |"; age 0 is skipped, so only
        // gender and birthday appear.
        assertEquals(" 男 | 1990-01-02 |", service.setPerInfoCon(per, Arrays.asList("gender", "age", "birthday")).toString());
    }

    /** 指标卡片编号、描述、必填与说明框 */
    @Test
    void indicatorCardsNumberTypeAndReason() {
        FormView view = view("indcard");
        // Numbering runs across groups: the second group, with an empty name, still numbers its
        // indicator "3.", and the returned count is 3.
        int count = service.setIndInfoEntity(view, Arrays.asList(Pair.of("组一", Arrays.asList(ind(1L, "A"), ind(2L, "B"))),
                Pair.of("", Arrays.asList(ind(3L, "C")))));
        assertEquals(3, count);
        List<DynamicObject> rows = view.getModel().getEntryEntity("indinfoentity");
        assertEquals("3.", rows.get(2).get("num"));
        assertEquals("说明1", rows.get(0).get("desc"));
        Control card = view.getControl("indinfoentity");
        // ind(1L) is required and has description "说明1"; ind(2L) has neither, so its must mark and
        // description stay hidden.
        childVis(card, 0, true, "must");
        childVis(card, 1, false, "must", "desc");
        // A threshold of 60 with isresrequired true shows the reason box and its required mark on
        // the given row. A zero threshold leaves cardentryreason never set (null) and reasonmust
        // hidden.
        service.setIndicatorReasonShow(card, fill(ind(5L, "C"), "needresscorebelow", new BigDecimal("60"), "isresrequired", true), 2, 0);
        childVis(card, 0, true, "cardentryreason", "reasonmust");
        service.setIndicatorReasonShow(card, fill(ind(6L, "C"), "needresscorebelow", BigDecimal.ZERO), 2, 1);
        assertNull(card.isChildVisible(1, "cardentryreason"));
        childVis(card, 1, false, "reasonmust");
    }

    /** 指标组名称与隐藏字段 */
    @Test
    void groupNameAndHiddenFields() {
        FormView view = view("grp");
        service.setGroupIndicatorName(view, "能力");
        assertEquals("能力", view.getControlMetadata("groupname").get("text").toString());
        FormView blank = view("grp");
        // A blank name must leave the group header not collapsible.
        service.setGroupIndicatorName(blank, " ");
        assertFalse(((Control) blank.getControl("groupname")).isCollapseable());
        // Two rows are created first because setPageHideField writes into rows 0 and 1.
        view.getModel().createNewEntryRow("entryentity");
        view.getModel().createNewEntryRow("entryentity");
        // Options 1 and 3 need a reason, so row 0 gets "1,3" and a true flag; row 1's only option
        // needs none, so needresopt stays null and the flag is false.
        service.setPageHideField(view, Arrays.asList(opt(1, true), opt(2, false), opt(3, true)), 101L, 0, ind(5L, "A"), "A");
        service.setPageHideField(view, Arrays.asList(opt(1, false)), 101L, 1, ind(5L, "A"), "A");
        List<DynamicObject> rows = view.getModel().getEntryEntity("entryentity");
        assertEquals("1,3", rows.get(0).get("needresopt"));
        assertEquals(true, rows.get(0).get("isresrequiredopt"));
        assertNull(rows.get(1).get("needresopt"));
        assertEquals(false, rows.get(1).get("isresrequiredopt"));
    }

    /** 选项控件随电脑端布局；总分指标不可改 */
    @Test
    void optionControlsFollowPcLayout() {
        FormView parent = view("optparent");
        FormView view = view("opt");
        // handleNum stores the page id of the total indicator in the parent view's page cache
        // under totalview, so this view needs a parent.
        view.setParentView(parent);
        // Four rows: single choice in rows 0 and 1, multiple choice in row 2, the numeric total in
        // row 3.
        for (int i = 0; i < 4; i++) {
            view.getModel().createNewEntryRow("entryentity");
        }
        Control card = view.getControl("entryentity");
        List<DynamicObject> options = Arrays.asList(opt(1, false), opt(2, true));
        // Layout "20" uses the _dire controls. Control suffixes are zero-based, so option 2 sits
        // at index 1, and because it needs a reason the reason box is shown.
        service.handleSingle(view, "20", options, card, 0);
        childVis(card, 0, true, "cardentrysingle_dire", "sin_selectbox_dire1", "cardentryreason");
        childVis(card, 0, false, "cardentrysingle", "sin_selectbox_dire2", "sin_selectbox1", "cardentrymultiple");
        // Layout "10" with a single option uses the plain controls and shows index 0 only.
        service.handleSingle(view, "10", Arrays.asList(opt(1, false)), card, 1);
        childVis(card, 1, true, "cardentrysingle", "sin_selectbox0");
        childVis(card, 1, false, "cardentrysingle_dire", "sin_selectbox1", "sin_selectbox_dire0", "cardentryreason");
        service.handleMultipleButton(view, "20", options, card, 2);
        childVis(card, 2, true, "cardentrymultiple_dire", "mul_selectbox_dire1", "mul_selecticon_dire1");
        childVis(card, 2, false, "cardentrymultiple", "mul_selecticon1", "cardentrysingle", "cardentryreason");
        List<DynamicObject> rows = view.getModel().getEntryEntity("entryentity");
        assertEquals("选项2", rows.get(0).get("sin_text_dire1"));
        // indicatorclassify "2" marks the total indicator, whose score must be read-only. With the
        // 1 passed before row index 3, defaultmum 60.567 becomes 60.5 and the range 0 to 100 shows
        // one decimal.
        DynamicObject total = fill(ind(9L, "C"), "indicatorclassify", "2", "defaultmum", new BigDecimal("60.567"));
        service.handleNum(view, total, card, 1, 3);
        childVis(card, 3, true, "cardentrynum");
        assertEquals(false, card.isChildEnable(3, "score"));
        assertEquals(view.getPageId(), parent.getPageCache().get("totalview"));
        assertEquals("（0.0 - 100.0）", rows.get(3).get("numvalue"));
        assertEquals(new BigDecimal("60.5"), rows.get(3).get("score"));
    }

    /** 行点击打开选项子页面，重复点击不叠加 */
    @Test
    void rowClickOpensOptionPages() {
        FormView view = view("sinrow");
        List<Pair<String, List<DynamicObject>>> groups = Arrays.asList(Pair.of("组一", Arrays.asList(ind(1L, "A"))),
                Pair.of("", Arrays.asList(ind(2L, "C"))));
        // Two identical clicks, each opening one page per indicator group, give four shown forms
        // in all.
        for (int i = 0; i < 2; i++) {
            service.handleSinEntryRowClick(view, "bes_evalindpage", OperationStatus.VIEW, groups, new HashMap<>(), 101L, 2, new ResultObjectDTO());
        }
        List<FormShowParameter> shown = view.getShownForms();
        // Index 3 is the second group's page from the second click; it targets child1 and carries
        // the second group's indicator, id 2.
        FormShowParameter last = shown.get(3);
        assertEquals("child1", last.getOpenStyle().getTargetKey());
        Pair<String, List<DynamicObject>> pair = SerializationUtils.deSerializeFromBase64(last.getCustomParam("indicatorpair"));
        assertEquals(2L, pair.getValue().get(0).get("id"));
        // The group container must hold only child0 and child1 after two clicks, so repeated
        // clicks reuse the targets instead of adding more.
        assertEquals(Arrays.asList("child0", "child1"), ((Control) view.getControl("groupflex")).getControlKeys());
        String subPages = view.getPageCache().get("subpages");
        // subpages must hold the page ids from the latest click and no longer those from the
        // first.
        assertTrue(subPages.contains(shown.get(2).getPageId()) && subPages.contains(last.getPageId()));
        assertFalse(subPages.contains(shown.get(0).getPageId()));
        FormView mul = view("mulrow");
        // The call with a null indicator must open nothing; only the call with ind(2L) shows a
        // form, targeted at "child".
        for (DynamicObject indicator : Arrays.asList(null, ind(2L, "B"))) {
            service.handleMulEntryRowClick(mul, "bes_evalmulpage", OperationStatus.EDIT, "2.", "", null, "10", indicator, null, null, 2);
        }
        assertEquals(1, mul.getShownForms().size());
        assertEquals("child", mul.getShownForms().get(0).getOpenStyle().getTargetKey());
    }

    /** 选择框点击只在编辑状态生效（未设状态的页面不改） */
    @Test
    void buttonClickSetsChoiceOnlyWhenEditing() {
        FormView edit = view("click");
        // Only this view gets EDIT status; the look view below keeps the default and its row must
        // stay unchanged.
        edit.getFormShowParameter().setStatus(OperationStatus.EDIT);
        edit.getModel().createNewEntryRow("entryentity");
        edit.getModel().createNewEntryRow("entryentity");
        // Clicks apply to the current row, set to 1 here.
        edit.getModel().setEntryCurrentRowIndex("entryentity", 1);
        // sin_selectbox2 stores choice 3 (index plus one), and mul_selectbox_dire4 sets
        // mul_selecticon_dire4 true. mul_selectbox1 is clicked twice, so mul_selecticon1 toggles
        // back to false.
        for (String key : new String[]{"sin_selectbox2", "mul_selectbox_dire4", "mul_selectbox1", "mul_selectbox1"}) {
            service.setButtonClick(edit, key);
        }
        List<DynamicObject> rows = edit.getModel().getEntryEntity("entryentity");
        assertEquals(3, rows.get(1).get("sin_selectbox"));
        assertEquals(true, rows.get(1).get("mul_selecticon_dire4"));
        assertEquals(false, rows.get(1).get("mul_selecticon1"));
        FormView look = view("click");
        look.getModel().createNewEntryRow("entryentity");
        service.setButtonClick(look, "sin_selectbox0");
        assertNull(look.getModel().getEntryEntity("entryentity").get(0).get("sin_selectbox"));
    }

    /** 总分带“分”、匿名账号总分、多人状态 */
    @Test
    void totalsShowWithFenAndStatus() {
        FormView view = view("total");
        service.setOrgInfoEntity(view, "orginfoentity", Arrays.asList(org(201L), org(202L)), disc("company", ""), true);
        // Accuracy 2 gives every row "0.00分" before stored totals are applied.
        service.setDefaultTotalByScoreAccuracy(view, "orginfoentity", 2);
        // Only org 201 gets a stored total for evaluator 700, so org 202 keeps the default.
        seedSubTask("evaluatoranonentryid", 700L, "objinfoorgentryid", 201L, "C", "88.129");
        view.getPageCache().put("subTaskField", "evaluatoranonentryid");
        view.getPageCache().put("fieldValue", "700");
        // Worked: 88.129 at accuracy 1 gives "88.1分".
        service.setAllPerTotal(view, "orginfoentity", service.getPerTotal(view, 1L, 11L, "20", 1));
        List<DynamicObject> rows = view.getModel().getEntryEntity("orginfoentity");
        assertEquals("88.1分", rows.get(0).get("orgscore"));
        assertEquals("0.00分", rows.get(1).get("orgscore"));
        // With subTaskField empty, getPerTotal must return null.
        view.getPageCache().put("subTaskField", "");
        assertNull(service.getPerTotal(view, 1L, 11L, "20", 1));
        assertFalse(service.isPerTotalShow("2", "20"));
        assertFalse(service.isPerTotalShow("1", "10"));
        Map<Long, String> status = new HashMap<>();
        status.put(201L, "C");
        status.put(202L, "D");
        // Statuses C and D combine to C; once a B is added the combined status is B.
        assertEquals("C", service.getMulStatus(status));
        status.put(203L, "B");
        assertEquals("B", service.getMulStatus(status));
    }

    /** 总分缓存：必填未答的对象不计 */
    @Test
    void totalScoreCacheSkipsMissingRequired() {
        // The content has accuracy 1, carrytype "10" and calcmethod "2". Its indicators are 21
        // (type A, required as an odd id), 22 (type C, optional) and 23 (classify "2", the total).
        DynamicObject content = fill(new DynamicObject(), "scoreaccuracy", 1, "carrytype", "10", "calcmethod", "2");
        content.getDynamicObjectCollection("indicatorsubentry")
                .addAll(Arrays.asList(ind(21L, "A"), ind(22L, "C"), fill(ind(23L, "C"), "indicatorclassify", "2")));
        // Indicator 21 gets two options: seq 1 scores 20 and seq 2 scores 40.
        for (int seq = 1; seq <= 2; seq++) {
            fill(content.getDynamicObjectCollection("optsubentry").addNew(), "indicator", 21L, "optsindicaseq", seq,
                    "optscore", new BigDecimal(seq * 20));
        }
        FormView view = view("cache");
        Map<Long, ResultObjectDTO> single = new HashMap<>();
        // Object 101 picked option 2 on indicator 21; object 102 answered nothing on required
        // indicator 21 and has no score on 22.
        single.put(101L, dto(21L, "A", "2", null));
        single.put(102L, dto(21L, "A", null, null));
        Map<Long, ResultObjectDTO> score = new HashMap<>();
        score.put(101L, dto(22L, "C", null, new BigDecimal("35.5")));
        // Answers are cached per indicator id as Base64 maps from object id to result, which
        // putTotalScoreCache reads back.
        view.getPageCache().put("21", SerializationUtils.serializeToBase64(single));
        view.getPageCache().put("22", SerializationUtils.serializeToBase64(score));
        // Worked: object 101 gets 40 from option 2 plus 35.5 on indicator 22, giving 75.5. Object
        // 102 misses required indicator 21, so it is left out of both the indicator 23 entry and
        // totalscore.
        service.putTotalScoreCache(view, Arrays.asList(21L, 22L), content);
        Map<Long, ResultObjectDTO> cache = SerializationUtils.deSerializeFromBase64(view.getPageCache().get("23"));
        assertEquals(Collections.singleton(101L), cache.keySet());
        assertEquals(new BigDecimal("75.5"), cache.get(101L).getNumerical());
        assertEquals(23L, cache.get(101L).getIndicatorId());
        Map<Long, ResultObjectDTO> totals = SerializationUtils.deSerializeFromBase64(view.getPageCache().get("totalscore"));
        assertEquals(new BigDecimal("75.5"), totals.get(101L).getNumerical());
    }

    private FormView previewButtons(String evaluatorType, String responseMode, String allow) {
        // The evaluator type is cached first, then the preview buttons are set for the given
        // response mode and allow flag.
        FormView view = cached(evaluatorType);
        service.setPreviewButtonCommon(view, responseMode, allow);
        return view;
    }

    private static FormView cached(String evaluatorType) {
        // All button views share the form id "buttons"; only the cached evaluator type differs.
        FormView view = view("buttons");
        view.getPageCache().put("cache_evaluatorenum", evaluatorType);
        return view;
    }

    private static FormView view(String formId) {
        // Each call builds a new FormView even for a repeated form id, which the two "grp" and two
        // "click" views rely on.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        return new FormView(parameter);
    }

    private static void vis(FormView view, boolean expected, String... keys) {
        for (String key : keys) {
            // The key is the failure message, so a failed check names the control.
            assertEquals(expected, view.isVisible(key), key);
        }
    }

    private static void childVis(Control card, int row, boolean expected, String... keys) {
        for (String key : keys) {
            // The message "row#key" names both the row and the child control that failed.
            assertEquals(expected, card.isChildVisible(row, key), row + "#" + key);
        }
    }

    private static Map<Boolean, List<String>> disc(String shown, String hidden) {
        Map<Boolean, List<String>> disc = new HashMap<>();
        // true maps to the fields to display and false to the fields to hide, each split on
        // commas.
        disc.put(true, Arrays.asList(shown.split(",")));
        disc.put(false, Arrays.asList(hidden.split(",")));
        return disc;
    }

    /** 任务 1（实名、逐个评价、可弃权）与内容 11 */
    private static void seedTask() {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("bes_evaltask");
        // discontent "gender,age" on content 11 decides which person fields the preview cards
        // show.
        DynamicObject task = fill(helper.generateEmptyDynamicObject(), "id", 1L, "evaledobjtype", "10", "responsemode", "1",
                "scoreaccuracy", 2, "allow", "1", "realorcryptonym", "1");
        DynamicObject content = fill(task.getDynamicObjectCollection("contententryentity").addNew(), "id", 11L,
                "evaledobjtype", "10", "indicatorevaltype", "20", "discontent", "gender,age");
        for (long id : new long[]{101L, 102L}) {
            fill(content.getDynamicObjectCollection("objinfopersubentry").addNew(), "id", id, "gender", "男", "age", 30);
        }
        helper.saveOne(task);
    }

    private static void seedSubTask(String evaluatorField, long evaluatorId, String objField, long objId, String status, String total) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("bes_evalsubtask");
        DynamicObject sub = fill(helper.generateEmptyDynamicObject(), "evaltask", 1L, "taskcontentid", 11L,
                evaluatorField, evaluatorId, objField, objId, "subtaskstatus", status);
        // Only a given total adds a row, on indicator 23 of classify "2"; with null the subtask
        // has no entries, as for object 102 in the preview test.
        if (total != null) {
            fill(sub.getDynamicObjectCollection("entryentity").addNew(), "evalindicatorentryid", 23L, "indicatortype", "C",
                    "indicatorclassify", "2", "numerical", new BigDecimal(total));
        }
        helper.saveOne(sub);
    }

    private static DynamicObject fill(DynamicObject obj, Object... keyValues) {
        // Arguments must alternate String keys and values; an odd count throws
        // ArrayIndexOutOfBoundsException, and a non-String key throws ClassCastException.
        for (int i = 0; i < keyValues.length; i += 2) {
            obj.set((String) keyValues[i], keyValues[i + 1]);
        }
        return obj;
    }

    private static DynamicObject person(long id) {
        return fill(new DynamicObject(), "id", id, "gender", "男");
    }

    private static DynamicObject org(long id) {
        // Both parmanageorg and company are set, so only the disc map decides which one a card
        // shows.
        return fill(new DynamicObject(), "id", id, "parmanageorg", "集团", "company", "金蝶");
    }

    /** 指标：奇数 id 必填且有描述 */
    private static DynamicObject ind(long id, String type) {
        // Odd ids are required and get a description; even ids are optional with none. Every
        // indicator has classify "1" and a range of 0 to 100.
        return fill(new DynamicObject(), "id", id, "indicatorname", "指标" + id, "indicatortype", type, "indicatorclassify", "1",
                "isrequired", id % 2 == 1, "indicatordescription", id % 2 == 1 ? "说明" + id : null, "areacode", "0",
                "minimum", BigDecimal.ZERO, "maximum", new BigDecimal("100"));
    }

    private static DynamicObject opt(int seq, boolean needReason) {
        // optsindicaseq is the option's sequence starting at 1, the number written into needresopt
        // and matched when option scores are looked up.
        return fill(new DynamicObject(), "optname", "选项" + seq, "optsindicaseq", seq, "isneedresopt", needReason);
    }

    private static ResultObjectDTO dto(long indicatorId, String type, String single, BigDecimal numerical) {
        // Only the four fields that the cache test's maps need are set.
        ResultObjectDTO dto = new ResultObjectDTO();
        dto.setIndicatorId(indicatorId);
        dto.setIndicatorType(type);
        dto.setSingleChoice(single);
        dto.setNumerical(numerical);
        return dto;
    }
}
