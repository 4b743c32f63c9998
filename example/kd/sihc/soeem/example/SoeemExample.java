/*
 * Simulates the host, meaning the scheduler and the form plugins, to take one evaluation task from
 * pending to complete. storeTask saves a message template, its scene fields and a task with one
 * content, and returns only the task id. main then runs the start-up job and prints tasks in
 * status C and the outbox messages. Next it opens the mobile evaluation page for the first
 * evaluator and fills the group pages of the first object's tab. It validates and submits, then
 * prints the sub-task's total score. Finally it moves the planned end into the past and runs the
 * completion job.
 */
package kd.sihc.soeem.example;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.bes.common.dto.LoginParamDTO;
import kd.hrmp.bes.common.enums.EvalMsgOpEnum;
import kd.sihc.soeem.business.formservice.EvalOnlineButtonFormService;
import kd.sihc.soeem.business.formservice.EvalOnlineMobFormService;
import kd.sihc.soeem.business.schedule.evaltask.EvalTaskCompleteTask;
import kd.sihc.soeem.business.schedule.evaltask.EvalTaskStartUpTask;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description 示例：扮演宿主（调度器与表单插件），启动一个评价任务、移动端在线评价并提交一个对象、完成任务
 */
public class SoeemExample {

    /** 两位内部评价人（人员id） */
    public static final long[] EVALUATORS = {1001L, 1002L};

    /**
     * Shared by main and storeTask for every load, save and query on the task entity.
     */
    private static final HRBaseServiceHelper TASK_HELPER = new HRBaseServiceHelper("bes_evaltask");

    public static void main(String[] args) {
        // The context is filled before storeTask runs because the template's createorg is read
        // from getOrgId. The current user is the same person whose id openEvalPage writes into the
        // login record.
        RequestContext.get().setCurrUserId(EVALUATORS[0]);
        RequestContext.get().setOrgId(100L);
        RequestContext.get().setGlobalSessionId("example-session");
        // The window runs from now to one day later (86,400,000 ms), so the start-up job runs
        // inside it. Step 3 later moves the end into the past.
        long taskId = storeTask(new Date(), new Date(System.currentTimeMillis() + 86400000L));

        // 1. 调度器执行任务启动
        new EvalTaskStartUpTask().execute(RequestContext.get(), new HashMap<>());
        // storeTask saved the task with status "B", so any id printed here is a task whose stored
        // status is now "C".
        DynamicObject[] started = TASK_HELPER.query("id", new QFilter[]{new QFilter("evaltaskstatus", "=", "C")});
        for (DynamicObject startedTask : started) {
            System.out.println("started task: " + startedTask.getLong("id"));
        }
        // Prints each outbox row's receiver and text. The saved template uses the ${name} and
        // ${planenddate} placeholders, which are registered as scene fields in storeTask.
        for (DynamicObject msg : new HRBaseServiceHelper("bes_evalmsgoutbox").query("receiverid,syscontent", null)) {
            System.out.println("notice to person " + msg.getLong("receiverid") + ": " + msg.getString("syscontent"));
        }

        // 2. 评价人 1001 在移动端评价第一个对象并提交
        DynamicObject task = TASK_HELPER.loadSingle(taskId);
        // storeTask created exactly one content with two object rows, so index 0 exists in both
        // collections. objId is the first object row's generated id.
        DynamicObject content = task.getDynamicObjectCollection("contententryentity").get(0);
        long objId = content.getDynamicObjectCollection("objinfopersubentry").get(0).getLong("id");
        // Saves a login record naming this task, content and evaluator, and opens the page with
        // that record as its custom parameter.
        IFormView view = openEvalPage(taskId, content.getLong("id"), EVALUATORS[0]);
        EvalOnlineMobFormService mobFormService = new EvalOnlineMobFormService();
        LoginParamDTO loginParam = mobFormService.getLoginParam(view);
        // Example: for objId 123 the key is "tab_123_1". answerGroupPages reads the page-id list
        // from the page cache under this key, so it must be the same string passed to
        // loadCurTabPage.
        String tabKey = "tab_" + objId + "_1";
        // "10" is the same code storeTask wrote to evaledobjtype on both the task and the content.
        // The same pair of codes is passed again to doSubmitOperation.
        mobFormService.loadCurTabPage(view, tabKey, loginParam, taskId, content.getLong("id"), task, content, "10", "1");
        List<String> groupPageIds = answerGroupPages(view, tabKey, content, objId);
        EvalOnlineButtonFormService buttonFormService = new EvalOnlineButtonFormService();
        // A fresh event argument starts uncancelled. The must-fill check can cancel it, and then
        // the submit below is skipped, so the sub-task is read without a submission.
        BeforeDoOperationEventArgs submitArgs = new BeforeDoOperationEventArgs();
        buttonFormService.doSubmitMustFillValid(view, objId, task, content, submitArgs, groupPageIds);
        if (!submitArgs.isCancel()) {
            buttonFormService.doSubmitOperation(view, objId, "10", loginParam, task, content);
        }
        // Finds the sub-task by evaluator and object entry id, the same pair the page was opened
        // and answered for.
        DynamicObject subTask = new HRBaseServiceHelper("bes_evalsubtask").queryOne(
                "subtaskstatus,entryentity.indicatorclassify,entryentity.numerical", new QFilter[]{
            new QFilter("evalinternalper", "=", EVALUATORS[0]), new QFilter("objinfoperentryid", "=", objId)});
        for (DynamicObject row : subTask.getDynamicObjectCollection("entryentity")) {
            // addIndicator gives every indicator classify "1", and storeTask overrides only the
            // total indicator to "2". So this prints only the total-score row's numerical value.
            if ("2".equals(row.getString("indicatorclassify"))) {
                System.out.println("sub-task status: " + subTask.getString("subtaskstatus") + ", total score: "
                        + row.getBigDecimal("numerical"));
            }
        }

        // 3. 任务过了计划结束日期，调度器执行任务完成
        task = TASK_HELPER.loadSingle(taskId);
        // One second before now, so the task is past its planned end when the completion job runs.
        // It is saved first because the job is not handed the in-memory object.
        task.set("planenddate", new Date(System.currentTimeMillis() - 1000L));
        TASK_HELPER.saveOne(task);
        new EvalTaskCompleteTask().execute(RequestContext.get(), new HashMap<>());
        System.out.println("task status after complete: " + TASK_HELPER.loadSingle(taskId).getString("evaltaskstatus"));
    }

    /**
     * 存一个实名、评价人员、待开始的评价任务：一个评价内容（单选计分指标、数值指标、总分指标），
     * 两位内部评价人、两个被评人，以及任务开始的消息模板
     *
     * @return 任务id
     */
    public static long storeTask(Date startDate, Date planEndDate) {
        // A bare object carrying only the id of the BEGIN use scene. The template and both scene
        // fields point at this same object.
        DynamicObject scene = new DynamicObject();
        scene.set("id", EvalMsgOpEnum.BEGIN.getUseSceneId());
        DynamicObject template = HRBaseServiceHelper.create("soebs_msgtemplate").generateEmptyDynamicObject();
        template.set("usescene", scene);
        template.set("enable", "1");
        // Read from the request context, so main must set the org id before calling storeTask.
        template.set("createorg", RequestContext.get().getOrgId());
        template.set("sendchannel", "system");
        // The two placeholders match the fieldname values saved in the loop below. These are also
        // the task fields name and planenddate set further down.
        template.set("systemplate", "评价任务 ${name} 已开始，请于 ${planenddate} 前完成。");
        HRBaseServiceHelper.create("soebs_msgtemplate").saveOne(template);
        // Each pair is a field key and its display label, saved as one scene-field record per
        // pair.
        for (String[] field : new String[][]{{"name", "任务名称"}, {"planenddate", "计划结束日期"}}) {
            DynamicObject sceneField = HRBaseServiceHelper.create("soebs_msgscenefield").generateEmptyDynamicObject();
            sceneField.set("usescene", scene);
            sceneField.set("fieldname", field[0]);
            sceneField.set("name", field[1]);
            HRBaseServiceHelper.create("soebs_msgscenefield").saveOne(sceneField);
        }

        DynamicObject task = TASK_HELPER.generateEmptyDynamicObject();
        task.set("name", "2026年度中层干部测评");
        task.set("evalcat", "SIHC");
        task.set("realorcryptonym", "1");
        // The stored starting status is "B". main later looks for "C" after the start-up job and
        // passes the planned end date through unchanged.
        task.set("evaltaskstatus", "B");
        task.set("startdate", startDate);
        task.set("planenddate", planEndDate);
        task.set("evaledobjtype", "10");
        task.set("responsemode", "1");
        task.set("scoreaccuracy", 2);
        task.set("allow", "1");
        DynamicObjectCollection contents = task.getDynamicObjectCollection("contententryentity");
        DynamicObject content = contents.addNew();
        // Ids are generated before save because child rows refer to each other by id in memory.
        // Indicators take the group's id, and options take the indicator's id.
        content.set("id", ORM.create().genLongId(contents.getDynamicObjectType()));
        content.set("contentname", "综合评价");
        content.set("evaledobjtype", "10");
        content.set("specificevaluator", true);
        content.set("indicatorevaltype", "20");
        content.set("calcmethod", "1");
        content.set("scoreaccuracy", 2);
        // Lists the object fields to display, matching the keys gender and position set on each
        // object row below.
        content.set("discontent", "gender,position");
        content.set("evalnoticemsg", true);
        content.set("msgtemplate", template);
        content.set("sendchannel", "system");
        // The content keeps its own copy of the template text, taken from the template object
        // saved above.
        content.set("systemplate", template.getString("systemplate"));
        String[][] persons = {{"张三", "男", "财务经理"}, {"李四", "女", "人力经理"}};
        for (String[] person : persons) {
            DynamicObject obj = addRow(content, "objinfopersubentry");
            obj.set("name", person[0]);
            obj.set("gender", person[1]);
            obj.set("position", person[2]);
        }
        // One group holds both scored indicators. Its generated id must exist now, because
        // addIndicator copies it into each indicator's group field.
        DynamicObject group = addRow(content, "groupsubentry");
        group.set("groupname", "业绩");
        // Weights 60 and 40 add up to 100 across the group. The total indicator below has weight 0
        // and group 0L, meaning no group.
        DynamicObject single = addIndicator(content, "工作业绩", "A", "0", 60, group.getLong("id"));
        String[][] options = {{"优秀", "100"}, {"良好", "80"}, {"一般", "60"}};
        // Each option points at the single-choice indicator's generated id. Sequence is 1-based
        // text, so the options get "1" to "3" with scores 100, 80 and 60.
        for (int i = 0; i < options.length; i++) {
            DynamicObject option = content.getDynamicObjectCollection("optsubentry").addNew();
            option.set("indicator", single.getLong("id"));
            option.set("optname", options[i][0]);
            option.set("optscore", new BigDecimal(options[i][1]));
            option.set("optsindicaseq", String.valueOf(i + 1));
        }
        DynamicObject number = addIndicator(content, "工作能力", "C", "0", 40, group.getLong("id"));
        // Bounds for the numeric answer. answerGroupPages enters 90, which is inside 0 to 100.
        number.set("minimum", BigDecimal.ZERO);
        number.set("maximum", new BigDecimal("100"));
        DynamicObject total = addIndicator(content, "总分", "C", "2", 0, 0L);
        // Overrides addIndicator's defaults of classify "1" and required true. answerGroupPages
        // leaves classify "2" rows unscored, and main reads this row's numerical value.
        total.set("indicatorclassify", "2");
        total.set("isrequired", false);
        // One real-name evaluator row per EVALUATORS entry, two in all.
        for (long evaluatorId : EVALUATORS) {
            addRow(content, "evaluatorrealsubentry").set("inevaluator", evaluatorId);
        }
        // The value returned by saveOne is cast to Long and used as the task id for every later
        // load.
        return (Long) TASK_HELPER.saveOne(task);
    }

    /**
     * Adds a row to the named entry of the content and gives it an ORM id of that entry's row
     * type. Callers can then use the row's id for cross-references before anything is saved.
     */
    private static DynamicObject addRow(DynamicObject content, String entry) {
        DynamicObjectCollection rows = content.getDynamicObjectCollection(entry);
        DynamicObject row = rows.addNew();
        row.set("id", ORM.create().genLongId(rows.getDynamicObjectType()));
        return row;
    }

    /**
     * Shared defaults for every indicator: classify "1", required, and the given weight and group.
     * Pass groupId 0L for an ungrouped indicator, as storeTask does for the total.
     */
    private static DynamicObject addIndicator(DynamicObject content, String name, String type, String areaCode, int weight, long groupId) {
        DynamicObject indicator = addRow(content, "indicatorsubentry");
        indicator.set("indicatorname", name);
        indicator.set("indicatortype", type);
        indicator.set("areacode", areaCode);
        indicator.set("indicatorclassify", "1");
        indicator.set("isrequired", true);
        indicator.set("weight", weight);
        indicator.set("group", groupId);
        return indicator;
    }

    /**
     * 评价链接打开的移动端在线评价页：登录业务参数记录指向任务、内容与评价人
     */
    public static IFormView openEvalPage(long taskId, long contentId, long evaluatorId) {
        // The login record carries what the page needs: the task, the content and the evaluator
        // id. It is saved before the view is built.
        HRBaseServiceHelper loginHelper = new HRBaseServiceHelper("bes_loginbizparam");
        DynamicObject login = loginHelper.generateEmptyDynamicObject();
        login.set("evaltaskid", taskId);
        login.set("evalcontentid", contentId);
        login.set("evaluatortype", "1");
        login.set("evaluatorid", evaluatorId);
        login.set("evalbody", "0");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("soeem_evalonline_mob");
        // The value saveOne returns for the login record becomes bizCustomParam. getLoginParam
        // reads it back from the view in main.
        parameter.setCustomParam("bizCustomParam", loginHelper.saveOne(login));
        return new FormView(parameter);
    }

    /**
     * 扮演指标组页面插件：在显示出来的各指标组页面中作答（单选选第一项，数值打 90 分）
     *
     * @return 指标组页面的 pageId
     */
    public static List<String> answerGroupPages(IFormView view, String tabKey, DynamicObject content, long objId) {
        // Only ids of group pages are collected. They are returned for doSubmitMustFillValid,
        // which checks must-fill answers on those pages.
        List<String> groupPageIds = new ArrayList<>();
        // The cache entry under tabKey is a JSON list of child page ids. Each id is resolved to
        // its view with getView.
        for (Object pageId : SerializationUtils.fromJsonString(view.getPageCache().get(tabKey), List.class)) {
            IFormView page = view.getView(pageId.toString());
            // Other child pages in the tab are skipped. They get no answers and their ids are not
            // returned.
            if (!"soeem_evalonline_m_group_mob".equals(page.getFormShowParameter().getFormId())) {
                continue;
            }
            groupPageIds.add(pageId.toString());
            DynamicObjectCollection rows = page.getModel().getEntryEntity("entryentity");
            // The page's indicatorpair parameter is a Base64-serialized Pair. Only its value, the
            // list of indicators on that page, is used; the key is ignored.
            List<DynamicObject> indicators = SerializationUtils.<Pair<String, List<DynamicObject>>>deSerializeFromBase64(
                    page.getFormShowParameter().getCustomParam("indicatorpair")).getValue();
            for (DynamicObject indicator : indicators) {
                // Each answer row records the object, the indicator id and its type and classify,
                // so the answer is tied back to the content's indicator.
                DynamicObject row = rows.addNew();
                row.set("evnlonobjid", objId);
                row.set("indicatorid", indicator.getLong("id"));
                row.set("indicatortype", indicator.getString("indicatortype"));
                row.set("indicatorclassify", indicator.getString("indicatorclassify"));
                // With storeTask's data, the type "A" indicator gets selection "1". The numeric
                // indicator gets 90. The total indicator (classify "2") is left empty.
                if ("A".equals(indicator.getString("indicatortype"))) {
                    row.set("sin_selectbox", "1");
                } else if (!"2".equals(indicator.getString("indicatorclassify"))) {
                    row.set("score", new BigDecimal("90"));
                }
            }
        }
        return groupPageIds;
    }
}
