/*
 * Tests EvalOnlineButtonFormService, which covers submit, waiver, validation, total-score, confirm
 * and error-page behaviour for the online evaluation buttons. It is used together with
 * EvalOnlineMobFormService, which loads tabs, builds login parameters and caches answers. setUp
 * stores a SoeemExample task whose window runs from now to a day later, runs EvalTaskStartUpTask,
 * then reloads the task and keeps its first content and that content's evaluated-object ids. Most
 * tests open an evaluation page for an evaluator, load one object's tab and fill the answer group
 * pages via SoeemExample. They then call a button method and read the outcome back from the stored
 * bes_evalsubtask rows or from the view's recorded confirms, tips and shown forms.
 */
package kd.sihc.soeem.business.formservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.bes.common.dto.LoginParamDTO;
import kd.hrmp.bes.common.dto.ResultObjectDTO;
import kd.sihc.soeem.business.schedule.evaltask.EvalTaskStartUpTask;
import kd.sihc.soeem.example.SoeemExample;

/**
 * 线上评估按钮（任务 12）
 */
public class EvalOnlineButtonFormServiceTest {
    /**
     * Task and sub-task stores. Tests reload through these after the service acts, to see what it
     * persisted.
     */
    private static final HRBaseServiceHelper TASKS = new HRBaseServiceHelper("bes_evaltask");
    private static final HRBaseServiceHelper SUBS = new HRBaseServiceHelper("bes_evalsubtask");
    private static final long[] EVALUATORS = SoeemExample.EVALUATORS;

    /**
     * btn is the class under test. mob supplies the surrounding page work: tab loading, login
     * parameters, answer caching and passing changes to the parent view.
     */
    private final EvalOnlineButtonFormService btn = new EvalOnlineButtonFormService();
    private final EvalOnlineMobFormService mob = new EvalOnlineMobFormService();
    /**
     * Gathers confirm boxes from the fresh views that valid creates, so a test can read a message
     * after those views are gone.
     */
    private final List<FormView.Confirm> confirms = new ArrayList<>();
    private DynamicObject task;
    private DynamicObject content;
    private long[] objs;

    @BeforeEach
    public void setUp() {
        HRBaseServiceHelper.clearAll();
        FormView.clearViews();
        // Org id is set on the request context before the task is stored, and the start-up task
        // then runs with that same context.
        RequestContext.get().setOrgId(100L);
        // The window runs from now to now plus 86400000 ms (one day), so it contains the current
        // time when the start-up task executes.
        long taskId = SoeemExample.storeTask(new Date(), new Date(System.currentTimeMillis() + 86400000L));
        new EvalTaskStartUpTask().execute(RequestContext.get(), new HashMap<>());
        task = TASKS.loadSingle(taskId);
        content = task.getDynamicObjectCollection("contententryentity").get(0);
        // Ids of the first content's evaluated-object rows. objs[0] and objs[1] are the two
        // objects the tests act on.
        objs = content.getDynamicObjectCollection("objinfopersubentry").stream().mapToLong(o -> o.getLong("id")).toArray();
    }

    /** 提交：答案与状态 C 存入评价人的子任务；弃权：状态 D，答案清空；其他评价人的子任务不动 */
    @Test
    public void submitAndWaiverSaveToEvaluatorSubTask() {
        // Evaluator 0 answers object 0 with SoeemExample's sample answers. The must-fill check
        // passes, and submit stores status C with choice "1"/100 on indicator 0, 90 on indicator 1
        // and the 96.00 total on indicator 2.
        FormView view = open(EVALUATORS[0], objs[0]);
        List<String> pages = SoeemExample.answerGroupPages(view, tab(objs[0]), content, objs[0]);
        BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs();
        btn.doSubmitMustFillValid(view, objs[0], task, content, args, pages);
        assertFalse(args.isCancel());
        btn.doSubmitOperation(view, objs[0], "10", mob.getLoginParam(view), task, content);
        assertEquals("C [1/100, null/90, null/96.00]", sub(EVALUATORS[0], objs[0]));

        // The tab is switched to object 1 before waiving, so the waiver uses that object's pages.
        // Its stored answers all become null with status D.
        mob.loadCurTabPage(view, tab(objs[1]), mob.getLoginParam(view), task.getLong("id"), content.getLong("id"), task, content, "10", "1");
        pages = SoeemExample.answerGroupPages(view, tab(objs[1]), content, objs[1]);
        btn.doWaiver(view, task, content, pages, objs[1], "10", mob.getLoginParam(view));
        assertEquals("D [null/null, null/null, null/null]", sub(EVALUATORS[0], objs[1]));
        assertEquals(Collections.singletonList("弃权成功。"), view.getSuccesses());
        // Evaluator 1's sub-task for object 0 is still B with no answers, showing that submit and
        // waiver touch only evaluator 0's rows.
        assertEquals("B [null/null, null/null, null/null]", sub(EVALUATORS[1], objs[0]));
    }

    /** 任务已终止且评价人没有子任务：三种校验都提示任务已失效；仍有子任务时交给公共校验 */
    @Test
    public void terminatedTaskWithoutSubTaskShowsInvalid() {
        // Status "E" ends the task here. Evaluator 9999, who has no sub-task, gets evaluatordel
        // from all three checks with the invalid-task message, while evaluator 0, who has one,
        // gets taskinvalid.
        task.set("evaltaskstatus", "E");
        TASKS.saveOne(task);
        assertEquals(Arrays.asList("evaluatordel", "evaluatordel true", "evaluatordel false"), valid(9999L, objs[0]));
        assertEquals("抱歉，您的评价任务已失效。", confirms.get(0).message);
        assertEquals(Arrays.asList("taskinvalid", "taskinvalid true", "taskinvalid false"), valid(EVALUATORS[0], objs[0]));
    }

    /** 评价人或对象失效时弹出对应确认框并取消；已完成只拦操作，人数上限只拦提交 */
    @Test
    public void invalidEvaluatorOrObjectConfirmsAndCancels() {
        // Each result reads: confirm callback id or "-", then the Op check's cancel flag, then the
        // Sub check's return value. Unknown evaluator 9999 and unknown object id 1 raise their
        // delete confirms and cancel. An open pair raises nothing, is not cancelled and returns
        // true.
        assertEquals(Arrays.asList("evaluatordel", "evaluatordel true", "evaluatordel false"), valid(9999L, objs[0]));
        assertEquals(Arrays.asList("evalobjdel", "evalobjdel true", "evalobjdel false"), valid(EVALUATORS[0], 1L));
        assertEquals(Arrays.asList("-", "- false", "- true"), valid(EVALUATORS[0], objs[1]));
        // Once evaluator 1 has submitted object 0 (status C), the plain check stays silent while
        // the operation and submit checks both raise evalfinished.
        setStatus(EVALUATORS[1], objs[0], "C");
        assertEquals(Arrays.asList("-", "evalfinished true", "evalfinished false"), valid(EVALUATORS[1], objs[0]));
        // With evaluatornummax set to 1, only the submit check refuses evaluator 0 on object 1
        // with overevaluatorlimit and returns false. The other two checks pass.
        content.set("evaluatornummax", 1);
        TASKS.saveOne(task);
        assertEquals(Arrays.asList("-", "- false", "overevaluatorlimit false"), valid(EVALUATORS[0], objs[1]));
    }

    /** 必填指标未答：提示列出各指标名并取消提交，子任务仍待评 */
    @Test
    public void missingRequiredAnswersAreNamed() {
        FormView view = open(EVALUATORS[0], objs[0]);
        List<String> pages = SoeemExample.answerGroupPages(view, tab(objs[0]), content, objs[0]);
        // Blanks both the single choice and the score on every row of the first group page, so the
        // two required indicators named in the tip are left unanswered.
        for (DynamicObject row : view.getView(pages.get(0)).getModel().getEntryEntity("entryentity")) {
            row.set("sin_selectbox", null);
            row.set("score", null);
        }
        BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs();
        btn.doSubmitMustFillValid(view, objs[0], task, content, args, pages);
        assertTrue(args.isCancel());
        assertEquals(Collections.singletonList("请按要求评价指标工作业绩、工作能力。"), view.getTips());
        // The cancelled submit leaves the sub-task pending in status B.
        assertTrue(sub(EVALUATORS[0], objs[0]).startsWith("B "));
    }

    /** 总分：加权和或直接相加，按进位方式与精度取位；必填计分项未答时无总分，非必填的未答按 0 计 */
    @Test
    public void totalFollowsWeightsCarryTypeAndAccuracy() {
        // The same answers (choice "2", number 85.5625, weighted method "1") under three carry
        // types. With no carry type the result is 82.23 at two places, "20" gives 82.3 at one
        // place, and "30" gives 82.22. "20" therefore lands above this value and "30" below it.
        assertEquals("82.23", total("1", null, 2, "2", "85.5625"));
        assertEquals("82.3", total("1", "20", 1, "2", "85.5625"));
        assertEquals("82.22", total("1", "30", 2, "2", "85.5625"));
        // Method "2" adds the items directly: 85 plus choice "2" totals 165.00, so that choice
        // adds 80 here. A null choice on the required indicator yields no total at all.
        assertEquals("165.00", total("2", null, 2, "2", "85"));
        assertNull(total("1", null, 2, null, "85"));
        // Once the second indicator is optional, its missing number counts as 0 and only the
        // weighted choice part remains, giving 48.00.
        content.getDynamicObjectCollection("indicatorsubentry").get(1).set("isrequired", false);
        assertEquals("48.00", total("1", null, 2, "2", null));
    }

    /** 焦点离开：用页面改动的分值重算总分并写入总分页；必填分值清空后总分为 0 */
    @Test
    public void deFocusRecalculatesTotalOnTotalPage() {
        FormView view = open(EVALUATORS[0], objs[0]);
        List<String> pages = SoeemExample.answerGroupPages(view, tab(objs[0]), content, objs[0]);
        mob.cacheDataOrSave(view, task, content, pages);
        // The totalview cache entry names the second answer page as the total page that the
        // recalculated score is written to.
        view.getPageCache().put("totalview", pages.get(1));
        IFormView group = view.getView(pages.get(0));
        DynamicObject numberRow = group.getModel().getEntryEntity("entryentity").get(1);
        DynamicObject totalRow = view.getView(pages.get(1)).getModel().getEntryEntity("entryentity").get(0);
        // Setting score 70 gives 88.00, which is 8 below the 96.00 that 90 produced, since the
        // change is 20. Clearing the required score gives 0.00, and each pass must also update the
        // total page's first row and make it the latest action target.
        for (String score : new String[]{"70", null}) {
            numberRow.set("score", score == null ? null : new BigDecimal(score));
            // The changed row reaches the parent view through sendParentViewResultDto, and that
            // change is what deFocusCalcTotalScore recalculates from.
            mob.sendParentViewResultDto(new PropertyChangedArgs(() -> "score", new ChangeData(numberRow, 1, null, score)), group);
            BigDecimal total = btn.deFocusCalcTotalScore(view, objs[0], task, content);
            assertEquals(score == null ? "0.00" : "88.00", total.toPlainString());
            assertEquals(total, totalRow.getBigDecimal("score"));
            assertEquals(view.getView(pages.get(1)), view.getFormActionTargets().get(view.getFormActionTargets().size() - 1));
        }
    }

    /** 焦点离开只用本对象的改动：上一对象改的单选不带到下一对象的总分与缓存 */
    @Test
    public void deFocusKeepsEachObjectsOwnChange() {
        // Object 0's single choice is changed to "3" first. After moving to object 1, its 88.00
        // total and cached choice "1" show that the change was not carried across objects.
        FormView view = open(EVALUATORS[0], objs[0]);
        deFocus(view, objs[0], 0, "sin_selectbox", "3");
        mob.loadCurTabPage(view, tab(objs[1]), mob.getLoginParam(view), task.getLong("id"), content.getLong("id"), task, content, "10", "1");
        assertEquals("88.00", deFocus(view, objs[1], 1, "score", new BigDecimal("70")).toPlainString());
        Map<Long, ResultObjectDTO> cached = SerializationUtils.deSerializeFromBase64(view.getPageCache().get(String.valueOf(objs[1])));
        assertEquals("1", cached.get(ind(0)).getSingleChoice());
    }

    /** 未提交、未弃权的对象下标：待评与无状态的对象各列一次，已提交、已弃权的不列；无状态表时不列 */
    @Test
    public void pageListKeepsOpenObjectsOnce() {
        Map<Long, String> status = new LinkedHashMap<>();
        status.put(1L, "B");
        status.put(2L, "C");
        status.put(3L, "D");
        // Objects 1 to 4 have statuses B, C, D and none, so indexes 0 (B) and 3 (no status) come
        // back in order. With an empty status map nothing is returned, even for objects that lack
        // a status.
        assertEquals(Arrays.asList(0, 3), btn.getEvalPageList(status, Arrays.asList(1L, 2L, 3L, 4L)));
        assertEquals(Collections.emptyList(), btn.getEvalPageList(new HashMap<>(), Arrays.asList(1L, 4L)));
    }

    /** 任务状态校验：可评时显示内容区；不可评或评价人被删除时在错误区打开错误页 */
    @Test
    public void rollbackShowsErrorPageWhenTaskCannotBeEvaluated() {
        // On a runnable task the first call keeps the content area shown and opens no form. After
        // status D, the same view shows the error page with the task-ended message.
        FormView view = (FormView) SoeemExample.openEvalPage(task.getLong("id"), content.getLong("id"), EVALUATORS[0]);
        btn.evalTaskRollback(view);
        assertEquals(Arrays.asList(false, true, 0), Arrays.asList(view.isVisible("errorflex"), view.isVisible("contentflex"), view.getShownForms().size()));
        task.set("evaltaskstatus", "D");
        TASKS.saveOne(task);
        btn.evalTaskRollback(view);
        assertEquals(Arrays.asList(true, false, "评价任务已结束。"), error(view));
        // A bare view with no login parameters goes through evaluatorDelRollBack to the not-found
        // message.
        FormView deleted = page();
        btn.evaluatorDelRollBack(deleted);
        assertEquals(Arrays.asList(true, false, "抱歉，没有找到您的评价任务。"), error(deleted));
    }

    /** 提交全部、多对象提交与弃权操作成功后弹出二次确认，失败时不弹；多对象提交按提交确认 */
    @Test
    public void submitAllAndWaiverAskToConfirm() {
        // Four calls yield three confirms. The unsuccessful dosubmitall result raises none, and
        // muldosubmit reuses the dosubmitall callback id and message.
        FormView view = page();
        OperationResult ok = new OperationResult();
        ok.setSuccess(true);
        btn.afterDoOp(view, "dosubmitall", ok, null);
        btn.afterDoOp(view, "dowaiver", ok, null);
        btn.afterDoOp(view, "dosubmitall", new OperationResult(), null);
        btn.afterDoOp(view, "muldosubmit", ok, null);
        assertEquals(3, view.getConfirms().size());
        assertEquals(Arrays.asList("dosubmitall", MessageBoxOptions.OKCancel, "dowaiver"), Arrays.asList(view.getConfirms().get(0).callBackId,
                view.getConfirms().get(0).options, view.getConfirms().get(1).callBackId));
        assertEquals(Arrays.asList(view.getConfirms().get(0).message, "dosubmitall"),
                Arrays.asList(view.getConfirms().get(2).message, view.getConfirms().get(2).callBackId));
    }

    /**
     * Tab key format used for an object's tab: tab_<objId>_1.
     */
    private static String tab(long objId) {
        return "tab_" + objId + "_1";
    }

    /**
     * Opens the evaluation page as the evaluator and loads the object's tab, using "10" and
     * response mode "1" as every call in this class does.
     */
    private FormView open(long evaluatorId, long objId) {
        FormView view = (FormView) SoeemExample.openEvalPage(task.getLong("id"), content.getLong("id"), evaluatorId);
        mob.loadCurTabPage(view, tab(objId), mob.getLoginParam(view), task.getLong("id"), content.getLong("id"), task, content, "10", "1");
        return view;
    }

    /** 作答对象的组页，改组页一行的字段并通知父页面，再焦点离开算总分 */
    private BigDecimal deFocus(FormView view, long objId, int row, String field, Object value) {
        // Answers are cached before the change, so the recalculation has that object's full answer
        // set.
        List<String> pages = SoeemExample.answerGroupPages(view, tab(objId), content, objId);
        mob.cacheDataOrSave(view, task, content, pages);
        view.getPageCache().put("totalview", pages.get(1));
        IFormView group = view.getView(pages.get(0));
        DynamicObject changed = group.getModel().getEntryEntity("entryentity").get(row);
        changed.set(field, value);
        mob.sendParentViewResultDto(new PropertyChangedArgs(() -> field, new ChangeData(changed, row, null, value)), group);
        return btn.deFocusCalcTotalScore(view, objId, task, content);
    }

    /**
     * Bare mobile evaluation view without custom parameters, for cases where only the view's
     * recorded confirms or shown forms matter.
     */
    private static FormView page() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("soeem_evalonline_mob");
        return new FormView(parameter);
    }

    private long ind(int index) {
        return content.getDynamicObjectCollection("indicatorsubentry").get(index).getLong("id");
    }

    /**
     * Sub-task row for one evaluator/object pair, matched on evalinternalper and
     * objinfoperentryid.
     */
    private DynamicObject subTask(long evaluatorId, long objId) {
        return SUBS.queryOne("id", new QFilter[]{new QFilter("evalinternalper", "=", evaluatorId), new QFilter("objinfoperentryid", "=", objId)});
    }

    /** 子任务状态与三个指标的“单选/分值” */
    private String sub(long evaluatorId, long objId) {
        DynamicObject subTask = subTask(evaluatorId, objId);
        List<String> answers = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // "null/null" stays when no entry row matches the indicator's id, as after a waiver
            // clears the answers.
            String answer = "null/null";
            for (DynamicObject row : subTask.getDynamicObjectCollection("entryentity")) {
                if (row.getLong("evalindicatorentryid") == ind(i)) {
                    BigDecimal score = row.getBigDecimal("numerical");
                    answer = row.getString("singlechoice") + "/" + (score == null ? null : score.toPlainString());
                }
            }
            answers.add(answer);
        }
        return subTask.getString("subtaskstatus") + " " + answers;
    }

    private void setStatus(long evaluatorId, long objId, String status) {
        DynamicObject subTask = subTask(evaluatorId, objId);
        subTask.set("subtaskstatus", status);
        SUBS.saveOne(subTask);
    }

    /** 依次执行三种校验：确认框回调id（无则 "-"），操作校验附是否取消，提交校验附返回值 */
    private List<String> valid(long evaluatorId, long objId) {
        // Login parameters come from a real evaluation page for the evaluator, but each check runs
        // on a fresh bare view, so its confirms are counted on their own.
        LoginParamDTO login = mob.getLoginParam(SoeemExample.openEvalPage(task.getLong("id"), content.getLong("id"), evaluatorId));
        List<String> result = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            FormView view = page();
            BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs();
            String extra = "";
            if (i == 0) {
                btn.evalOnlineComValid(view, login, objId, task, content, null);
            } else if (i == 1) {
                btn.evalOnlineComValidOp(view, login, objId, task, content, null, args);
                extra = " " + args.isCancel();
            } else {
                extra = " " + btn.evalOnlineSubComValid(view, login, objId, task, content, null, args);
            }
            confirms.addAll(view.getConfirms());
            result.add((view.getConfirms().isEmpty() ? "-" : view.getConfirms().get(0).callBackId) + extra);
        }
        return result;
    }

    /**
     * Sets calc method, carry type and accuracy on the content, then totals one object with three
     * answers: indicator 0 type A with the choice, indicator 1 type C with the number, and
     * indicator 2 classified "2" and left empty. A null map is reported as null.
     */
    private String total(String calcMethod, String carryType, int accuracy, String choice, String number) {
        content.set("calcmethod", calcMethod);
        content.set("carrytype", carryType);
        content.set("scoreaccuracy", accuracy);
        Map<Long, List<ResultObjectDTO>> results = new HashMap<>();
        results.put(objs[0], new ArrayList<>(Arrays.asList(dto(0, "A", choice, null), dto(1, "C", null, number), dto(2, "C", null, null))));
        Map<Long, ResultObjectDTO> totals = btn.calCulTotalScore(content, results, objs[0]);
        return totals == null ? null : totals.get(objs[0]).getNumerical().toPlainString();
    }

    private ResultObjectDTO dto(int index, String type, String choice, String number) {
        ResultObjectDTO dto = new ResultObjectDTO();
        dto.setIndicatorId(ind(index));
        dto.setIndicatorType(type);
        dto.setIndicatorClassify(index == 2 ? "2" : "1");
        dto.setSingleChoice(choice);
        dto.setNumerical(number == null ? null : new BigDecimal(number));
        return dto;
    }

    /** 错误页：错误区、内容区的可见性与错误页的提示；错误页须在错误区打开 */
    private static List<Object> error(FormView view) {
        // The last shown form must be the error page opened in errorflex before its visibility and
        // errorMsg are read.
        FormShowParameter shown = view.getShownForms().get(view.getShownForms().size() - 1);
        assertEquals(Arrays.asList("soeem_loginerrorpage_pc", "errorflex"), Arrays.asList(shown.getFormId(), shown.getOpenStyle().getTargetKey()));
        return Arrays.asList(view.isVisible("errorflex"), view.isVisible("contentflex"), shown.getCustomParam("errorMsg"));
    }
}
