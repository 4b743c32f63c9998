/*
 * Tests EvalOnlineMobFormService, the mobile online-evaluation page logic. It covers opening an
 * object or indicator tab with its child pages, caching answers and temp-saving them into
 * sub-tasks, reading login parameters from several page sources, showing or hiding the reason box,
 * refusing out-of-range scores and computing totals. setUp calls start(true), which stores a
 * SoeemExample task, sets specificevaluator on its first content and runs EvalTaskStartUpTask. It
 * then keeps that content and its first evaluated object. Page tests open the evaluation page as
 * EVALUATOR and load a tab, while groupPage tests build a standalone three-row indicator group
 * page instead.
 */
package kd.sihc.soeem.business.formservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.bes.common.dto.LoginParamDTO;
import kd.hrmp.bes.common.dto.ResultObjectDTO;
import kd.sihc.soeem.business.schedule.evaltask.EvalTaskStartUpTask;
import kd.sihc.soeem.example.SoeemExample;

/**
 * 移动端在线评价（任务 13）
 */
public class EvalOnlineMobFormServiceTest {
    private static final HRBaseServiceHelper TASKS = new HRBaseServiceHelper("bes_evaltask");
    private static final HRBaseServiceHelper SUBS = new HRBaseServiceHelper("bes_evalsubtask");
    /**
     * Every test acts as the first sample evaluator.
     */
    private static final long EVALUATOR = SoeemExample.EVALUATORS[0];

    private final EvalOnlineMobFormService mob = new EvalOnlineMobFormService();
    private DynamicObject task;
    private DynamicObject content;
    /**
     * Id of the first evaluated-object row; tab(), subTask() and the cache keys all use it.
     */
    private long objId;

    @BeforeEach
    public void setUp() {
        start(true);
    }

    /** 页签打开对象信息页与各指标组页，组页带上已暂存的答案，总分放入缓存 */
    @Test
    public void tabOpensObjectPagesWithSavedAnswers() {
        // The first view caches and temp-saves the sample answers. A second, freshly opened view
        // must then receive them from the sub-task through the group page's evalSubResultEntry
        // param.
        FormView first = open();
        mob.cacheDataOrSave(first, task, content, SoeemExample.answerGroupPages(first, tab(), content, objId));
        FormView view = open();
        List<FormShowParameter> shown = view.getShownForms();
        assertEquals(Arrays.asList("soeem_evalonlineobject", "soeem_evalonline_m_group_mob", "soeem_evalonline_m_group_mob"),
                shown.stream().map(FormShowParameter::getFormId).collect(Collectors.toList()));
        assertEquals(objId, SerializationUtils.<DynamicObject>deSerializeFromBase64(shown.get(0).getCustomParam("paramdyn")).getLong("id"));
        Map<Long, ResultObjectDTO> saved = SerializationUtils.deSerializeFromBase64(shown.get(1).getCustomParam("evalSubResultEntry"));
        assertEquals(Arrays.asList("1", new BigDecimal("90")), Arrays.asList(saved.get(ind(0)).getSingleChoice(), saved.get(ind(1)).getNumerical()));
        assertEquals(OperationStatus.EDIT, shown.get(1).getStatus());
        // The tab's cache entry holds, as a JSON list, the page ids of all three shown forms in
        // order.
        assertEquals(shown.stream().map(FormShowParameter::getPageId).collect(Collectors.toList()),
                SerializationUtils.fromJsonString(view.getPageCache().get(tab()), List.class));
        // cache_total holds the 96.00 total of the saved answers, and all three buttons show for
        // the open sub-task.
        assertEquals("96.00", view.getPageCache().get("cache_total"));
        assertEquals(Arrays.asList(true, true, true), buttons(view));
    }

    /** 按指标作答：指标页签打开题目页与多对象页，带上各对象对该指标暂存的答案 */
    @Test
    public void indicatorTabOpensMultiObjectPage() {
        FormView first = open();
        mob.cacheDataOrSave(first, task, content, SoeemExample.answerGroupPages(first, tab(), content, objId));
        // Indicator tab keyed by ind(1) in response mode "2". It opens a problem page and an
        // editable multi-object page and caches "业绩" as the group name.
        FormView view = open("tab_" + ind(1) + "_1", "2");
        List<FormShowParameter> shown = view.getShownForms();
        assertEquals(Arrays.asList("soeem_evalonlineproblem", "soeem_evalonline_m_mul_mob", OperationStatus.EDIT, "业绩"), Arrays.asList(
                shown.get(0).getFormId(), shown.get(1).getFormId(), shown.get(1).getStatus(), view.getPageCache().get("cache_groupname")));
        FormShowParameter mul = shown.get(1);
        assertEquals(ind(1), SerializationUtils.<DynamicObject>deSerializeFromBase64(mul.getCustomParam("indicator")).getLong("id"));
        // paramdyn carries both objects, but only objId has a temp-saved answer, so the answer map
        // has one entry holding its 90.
        assertEquals(2, SerializationUtils.<List<?>>deSerializeFromBase64(mul.getCustomParam("paramdyn")).size());
        Map<Long, ResultObjectDTO> saved = SerializationUtils.deSerializeFromBase64(mul.getCustomParam("evalSubResultEntry"));
        assertEquals(Arrays.asList(1, new BigDecimal("90")), Arrays.asList(saved.size(), saved.get(objId).getNumerical()));
    }

    /** 已弃权的对象：组页只读、按钮隐藏，分值清空 */
    @Test
    public void waivedObjectOpensReadOnlyWithoutScores() {
        FormView first = open();
        mob.cacheDataOrSave(first, task, content, SoeemExample.answerGroupPages(first, tab(), content, objId));
        // The sub-task is set to D after the temp save. On reopening, the saved choice "1" is kept
        // but the score comes back null, the group page is VIEW and all buttons are hidden.
        DynamicObject subTask = subTask();
        subTask.set("subtaskstatus", "D");
        SUBS.saveOne(subTask);
        FormView view = open();
        FormShowParameter group = view.getShownForms().get(1);
        Map<Long, ResultObjectDTO> saved = SerializationUtils.deSerializeFromBase64(group.getCustomParam("evalSubResultEntry"));
        assertEquals(Arrays.asList(OperationStatus.VIEW, "1", null), Arrays.asList(group.getStatus(), saved.get(ind(0)).getSingleChoice(), saved.get(ind(1)).getNumerical()));
        assertEquals(Arrays.asList(false, false, false), buttons(view));
    }

    /** 管理员模拟预览（指定评价人的任务）：打开对象页与各组页，答案只缓存不暂存 */
    @Test
    public void imitatePreviewOpensPagesAndSavesNothing() {
        // imitate "1" with task and content ids, and no evaluator, opens the object page and two
        // group pages. Caching gives 100/90/96.00, but the sub-task still has no entry rows.
        FormView view = load(mobPage("imitate", "1", "taskId", String.valueOf(task.getLong("id")),
                "contentId", String.valueOf(content.getLong("id"))), tab(), "1");
        assertEquals(3, view.getShownForms().size());
        mob.cacheDataOrSave(view, task, content, SoeemExample.answerGroupPages(view, tab(), content, objId));
        assertEquals("100/90/96.00", scores(SerializationUtils.deSerializeFromBase64(view.getPageCache().get(String.valueOf(objId)))));
        assertEquals(0, subTask().getDynamicObjectCollection("entryentity").size());
    }

    /** 登录参数的四个来源：跟踪记录、模拟、登录业务参数记录、一个链接多人 */
    @Test
    public void loginFromEachSource() {
        // A saved real-name track row. Its id under evaltaskrealid yields task 11, content 12,
        // evaluator type 1, evaluator 1002 and body 13.
        HRBaseServiceHelper tracks = new HRBaseServiceHelper("soeem_trackevaluatorrea");
        DynamicObject track = tracks.generateEmptyDynamicObject();
        track.set("evaltask", 11L);
        track.set("taskcontentid", 12L);
        track.set("evalinternalper", 1002L);
        track.set("evalbody", 13L);
        assertEquals("11/12/1/1002/13", login("evaltaskrealid", tracks.saveOne(track)));
        // 跟踪记录不存在时看模拟参数：只有任务与内容
        assertEquals("21/22/null/0/null", login("evaltaskrealid", 999L, "imitate", "1", "taskId", "21", "contentId", "22"));
        // 登录业务参数记录未带评价人时取页面参数 evaluatorid
        HRBaseServiceHelper params = new HRBaseServiceHelper("bes_loginbizparam");
        DynamicObject param = params.generateEmptyDynamicObject();
        param.set("evaltaskid", 31L);
        param.set("evalcontentid", 32L);
        param.set("evaluatortype", "2");
        param.set("evaluatorid", 0L);
        param.set("evalbody", "5");
        // The login-param record supplies task, content, type "2" and body "5". Its evaluatorid 0
        // makes the service take 1002 from the page's evaluatorid param.
        assertEquals("31/32/2/1002/5", login("bizCustomParam", params.saveOne(param), "evaluatorid", "1002"));
        // 一个链接多人：评价人来源缺省为内部
        assertEquals("41/42/2/1002/0", login("taskId", "41", "contentId", "42", "employeeId", "1002", "evaluatorsource", "2"));
        // Without evaluatorsource the type falls back to "1". In both link cases the body comes
        // out as 0.
        assertEquals("41/42/1/1002/0", login("taskId", "41", "contentId", "42", "employeeId", "1002"));
    }

    /** 答案缓存：计分内容缓存选项分与总分并暂存到子任务（状态不变），必填分值未答时总分清空；类型 1 只缓存不暂存 */
    @Test
    public void answersCachedAndTempSaved() {
        FormView view = open();
        List<String> pages = SoeemExample.answerGroupPages(view, tab(), content, objId);
        mob.cacheDataOrSave(view, task, content, pages);
        // The cache is keyed by the object id and holds per-indicator scores, with the total on
        // indicator 2. The same scores are temp-saved while the status stays B.
        Map<Long, ResultObjectDTO> cached = SerializationUtils.deSerializeFromBase64(view.getPageCache().get(String.valueOf(objId)));
        assertEquals("100/90/96.00", scores(cached));
        assertEquals("B 100/90/96.00", subTask().getString("subtaskstatus") + " " + scores(saved()));
        // Clearing the required number on row 1 nulls the total both in the TOTAL_SCORE<objId>
        // cache and in the temp-saved row.
        view.getView(pages.get(0)).getModel().getEntryEntity("entryentity").get(1).set("score", null);
        mob.cacheDataOrSave(view, task, content, pages);
        Map<Long, ResultObjectDTO> total = SerializationUtils.deSerializeFromBase64(view.getPageCache().get("TOTAL_SCORE" + objId));
        assertNull(total.get(objId).getNumerical());
        assertEquals("100/null/null", scores(saved()));

        // start(false) rebuilds the data with specificevaluator off. Answers are then still cached
        // as 100/90/96.00, but no sub-task exists at all, and only submit is visible.
        start(false);
        view = open();
        mob.cacheDataOrSave(view, task, content, SoeemExample.answerGroupPages(view, tab(), content, objId));
        assertEquals("100/90/96.00", scores(SerializationUtils.deSerializeFromBase64(view.getPageCache().get(String.valueOf(objId)))));
        assertEquals(0, SUBS.query("id", null).length);
        assertEquals(Arrays.asList(false, false, true), buttons(view));
    }

    /** 说明框跟随指标：选中需说明的单选（在两个需说明的选项间切换时说明保留）、多选项或分值超出说明范围时显示，否则隐藏并清空说明 */
    @Test
    public void reasonBoxFollowsIndicator() {
        // Single choice "1" and then "3" both need a reason, so the box stays and "x" is kept.
        // Choice "2" hides the box and clears the reason.
        FormView page = groupPage();
        assertEquals("true/x", change(page, "sin_selectbox", 0, "1"));
        assertEquals("true/x", change(page, "sin_selectbox", 0, "3"));
        assertEquals("false/null", change(page, "sin_selectbox", 0, "2"));
        // Ticking mul_selecticon0 alone needs no reason, and ticking mul_selecticon1 shows the
        // box. Unticking icon0 is ignored, and the box goes only once icon1 is unticked too.
        assertEquals("false/null", change(page, "mul_selecticon0", 1, true));
        assertEquals("true/x", change(page, "mul_selecticon1", 1, true));
        change(page, "mul_selecticon0", 1, false);
        assertEquals("false/null", change(page, "mul_selecticon1", 1, false));
        // The score row needs a reason below 60 or above 90: 50 and 95 show the box, while 70 and
        // a cleared score hide it.
        assertEquals("true/x", change(page, "score", 2, new BigDecimal("50")));
        assertEquals("false/null", change(page, "score", 2, new BigDecimal("70")));
        assertEquals("true/x", change(page, "score", 2, new BigDecimal("95")));
        assertEquals("false/null", change(page, "score", 2, null));
    }

    /** 分值超出指标范围：提示一次（一秒内不重复）、清空分值与说明并隐藏说明框，随后的分值变化只复位；范围内不处理 */
    @Test
    public void scoreOutOfRangeIsRefused() {
        FormView page = groupPage();
        // Row 2 is the 0 to 100 score row. 80 gives no tip and keeps its value, while 120 tips,
        // clears score and reason, and hides the box.
        DynamicObject row = page.getModel().getEntryEntity("entryentity").get(2);
        row.set("score", new BigDecimal("80"));
        mob.setFiledMessage(page, new BeforeFieldPostBackEvent("score", 2, "80"));
        assertEquals(Arrays.asList(Collections.emptyList(), new BigDecimal("80")), Arrays.asList(page.getTips(), row.get("score")));
        row.set("reason", "x");
        mob.setFiledMessage(page, new BeforeFieldPostBackEvent("score", 2, "120"));
        assertEquals(Arrays.asList(Collections.singletonList("评价分值不在要求范围内。"), null, null, false), Arrays.asList(page.getTips(),
                row.get("score"), row.get("reason"), ((CardEntry) page.getControl("entryentity")).isChildVisible(2, "cardentryreason")));
        // -1 sent right after 120 clears the score again but adds no second tip, so the tip count
        // stays 1.
        row.set("score", new BigDecimal("80"));
        mob.setFiledMessage(page, new BeforeFieldPostBackEvent("score", 2, "-1"));
        assertEquals(Arrays.asList(1, null), Arrays.asList(page.getTips().size(), row.get("score")));
        // After a refusal, the next score change through setInfoVisible only resets: 50 is cleared
        // instead of opening the reason box, and isvispass is "1".
        row.set("score", new BigDecimal("50"));
        mob.setInfoVisible(page, new PropertyChangedArgs(() -> "score", new ChangeData(row, 2, null, row.get("score"))));
        assertEquals(Arrays.asList(null, "1"), Arrays.asList(row.get("score"), page.getPageCache().get("isvispass")));
    }

    /** 总分：各对象各得加权总分并带总分指标id；总分缓存值按精度截位，无总分时为 0 */
    @Test
    public void totalsPerObjectAndTotalValue() {
        // Object 1 picks "1" and 90, giving 96.00. Object 2 picks "3" and 50, giving 56.00. Each
        // total carries ind(2) as its indicator id.
        Map<Long, List<ResultObjectDTO>> results = new HashMap<>();
        results.put(1L, Arrays.asList(dto(0, "1", null), dto(1, null, "90"), dto(2, null, null)));
        results.put(2L, Arrays.asList(dto(0, "3", null), dto(1, null, "50"), dto(2, null, null)));
        Map<Long, ResultObjectDTO> totals = mob.updateTotalScore(content, results);
        assertEquals(Arrays.asList("96.00", "56.00", ind(2)), Arrays.asList(totals.get(1L).getNumerical().toPlainString(),
                totals.get(2L).getNumerical().toPlainString(), totals.get(1L).getIndicatorId()));
        Map<Long, ResultObjectDTO> entry = new HashMap<>();
        entry.put(ind(2), dto(2, null, "96.456"));
        // 96.456 at accuracy 2 becomes 96.45, dropping the extra digit rather than rounding it up.
        // An empty entry map gives 0.00.
        assertEquals("96.45", mob.getTotalValue(2, entry));
        assertEquals("0.00", mob.getTotalValue(2, new HashMap<>()));
        // 直接相加：各项不先取位，总分按进位方式取一次
        content.set("calcmethod", "2");
        content.set("scoreaccuracy", 0);
        content.getDynamicObjectCollection("optsubentry").get(0).set("optscore", new BigDecimal("92.5"));
        DynamicObject extra = content.getDynamicObjectCollection("indicatorsubentry").addNew();
        extra.set("id", 9L);
        extra.set("indicatortype", "C");
        extra.set("areacode", "0");
        ResultObjectDTO third = dto(1, null, "67");
        third.setIndicatorId(9L);
        results.put(1L, Arrays.asList(dto(0, "1", null), dto(1, null, "88"), third));
        for (String[] carry : new String[][]{{"10", "248"}, {"30", "247"}}) {
            content.set("carrytype", carry[0]);
            assertEquals(carry[1], mob.updateTotalScore(content, results).get(1L).getNumerical().toPlainString());
        }
    }

    /** 存任务（指定评价人与否），由调度器启动 */
    private void start(boolean specific) {
        // Resets stored data and views, then sets specificevaluator on the stored task before the
        // start-up task runs, so start-up sees the chosen setting.
        HRBaseServiceHelper.clearAll();
        FormView.clearViews();
        RequestContext.get().setOrgId(100L);
        long taskId = SoeemExample.storeTask(new Date(), new Date(System.currentTimeMillis() + 86400000L));
        DynamicObject stored = TASKS.loadSingle(taskId);
        stored.getDynamicObjectCollection("contententryentity").get(0).set("specificevaluator", specific);
        TASKS.saveOne(stored);
        new EvalTaskStartUpTask().execute(RequestContext.get(), new HashMap<>());
        task = TASKS.loadSingle(taskId);
        content = task.getDynamicObjectCollection("contententryentity").get(0);
        objId = content.getDynamicObjectCollection("objinfopersubentry").get(0).getLong("id");
    }

    private String tab() {
        return "tab_" + objId + "_1";
    }

    private FormView open() {
        return open(tab(), "1");
    }

    private FormView open(String tabKey, String responseMode) {
        return load((FormView) SoeemExample.openEvalPage(task.getLong("id"), content.getLong("id"), EVALUATOR), tabKey, responseMode);
    }

    private FormView load(FormView view, String tabKey, String responseMode) {
        // 页面插件放入的已开页签缓存
        view.getPageCache().put("cache_tabpageid", "[]");
        // Loads the tab with login parameters read back from the same view and the fixed "10"
        // argument.
        mob.loadCurTabPage(view, tabKey, mob.getLoginParam(view), task.getLong("id"), content.getLong("id"), task, content, "10", responseMode);
        return view;
    }

    /**
     * Visibility of save, waiver and submit, in that order.
     */
    private static List<Boolean> buttons(FormView view) {
        return Arrays.asList(view.isVisible("btn_save"), view.isVisible("btn_waiver"), view.isVisible("btn_submit"));
    }

    private long ind(int index) {
        return content.getDynamicObjectCollection("indicatorsubentry").get(index).getLong("id");
    }

    private DynamicObject subTask() {
        return SUBS.queryOne("id", new QFilter[]{new QFilter("evalinternalper", "=", EVALUATOR), new QFilter("objinfoperentryid", "=", objId)});
    }

    /** 子任务暂存的答案，按指标id */
    private Map<Long, ResultObjectDTO> saved() {
        Map<Long, ResultObjectDTO> saved = new HashMap<>();
        // Only numerical is copied, which is the one field scores() reads.
        for (DynamicObject row : subTask().getDynamicObjectCollection("entryentity")) {
            ResultObjectDTO dto = new ResultObjectDTO();
            dto.setNumerical(row.getBigDecimal("numerical"));
            saved.put(row.getLong("evalindicatorentryid"), dto);
        }
        return saved;
    }

    /** 三个指标的分值 */
    private String scores(Map<Long, ResultObjectDTO> results) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            BigDecimal score = results.get(ind(i)).getNumerical();
            // A null score prints as "null", giving strings such as 100/null/null.
            text.append(i == 0 ? "" : "/").append(score == null ? null : score.toPlainString());
        }
        return text.toString();
    }

    /** 带自定义参数（名与值交替给出）的移动端在线评价页 */
    private static FormView mobPage(Object... params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("soeem_evalonline_mob");
        // Arguments are read in pairs: a name at an even index, then its value.
        for (int i = 0; i < params.length; i += 2) {
            parameter.setCustomParam((String) params[i], params[i + 1]);
        }
        return new FormView(parameter);
    }

    private static String login(Object... params) {
        // Joins task/content/type/evaluator/body, so a single string checks all five login fields.
        LoginParamDTO login = new EvalOnlineMobFormService().getLoginParam(mobPage(params));
        return login.getEvalTaskId() + "/" + login.getEvalContentId() + "/" + login.getEvaluatorType() + "/" + login.getEvaluatorId() + "/" + login.getEvalBody();
    }

    /** 指标组页：单选（选项 1、3 需说明）、多选（选项 2 需说明）、打分（0-100，60-90 之外需说明） */
    private static FormView groupPage() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("soeem_evalonline_m_group_mob");
        // Accuracy 2 is passed as a page param rather than set on a row.
        parameter.setCustomParam("scoreaccuracy", 2);
        FormView page = new FormView(parameter);
        DynamicObjectCollection rows = page.getModel().getEntryEntity("entryentity");
        String[][] setups = {{"A", "1,3"}, {"B", "2"}, {"C", null}};
        for (String[] setup : setups) {
            DynamicObject row = rows.addNew();
            row.set("indicatortype", setup[0]);
            row.set("needresopt", setup[1]);
        }
        // Only the score row gets range and reason bounds; rows 0 and 1 rely on needresopt alone.
        DynamicObject number = rows.get(2);
        number.set("minimum", BigDecimal.ZERO);
        number.set("maximum", new BigDecimal("100"));
        number.set("needresscorebelow", new BigDecimal("60"));
        number.set("needresscorehigh", new BigDecimal("90"));
        return page;
    }

    /** 改行中字段并触发值变化，返回说明框可见性与说明 */
    private String change(FormView page, String field, int index, Object value) {
        DynamicObject row = page.getModel().getEntryEntity("entryentity").get(index);
        // The reason is seeded with "x" before each change, so the returned text shows whether the
        // service cleared it.
        row.set("reason", "x");
        row.set(field, value);
        mob.setInfoVisible(page, new PropertyChangedArgs(() -> field, new ChangeData(row, index, null, value)));
        return ((CardEntry) page.getControl("entryentity")).isChildVisible(index, "cardentryreason") + "/" + row.getString("reason");
    }

    private ResultObjectDTO dto(int index, String choice, String number) {
        ResultObjectDTO dto = new ResultObjectDTO();
        dto.setIndicatorId(ind(index));
        // Indicator 0 is type A and the others type C. Indicator 2 is classified "2" and the rest
        // "1", matching the total tests' layout.
        dto.setIndicatorType(index == 0 ? "A" : "C");
        dto.setIndicatorClassify(index == 2 ? "2" : "1");
        dto.setSingleChoice(choice);
        dto.setNumerical(number == null ? null : new BigDecimal(number));
        return dto;
    }
}
