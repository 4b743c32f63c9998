/*
 * Supplies the evaluation-tracking list with progress text for each task content, and opens a
 * right-side drawer that shows evaluation details. Progress is found by choosing a tracking
 * entity, either from the content's evaluated-object type or from the task's real-name or
 * anonymous mode. It then counts that entity's non-removed rows and those of them in status B. The
 * drawer methods put their data in an application cache, keyed by field name plus the global
 * session id, and then queue a client action. setEvaluationInfoDrawer sets the form the drawer
 * uses, and the two show methods fill the cache before asking the client to show it.
 */
package kd.sihc.soeem.business.domain.track;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.EvalTaskEntityService;

/**
 * description: 操作跟踪列表帮助代码
 *
 */
public class EvalTrackListHelper {
    /**
     * Used as the drawer's form id in the client actions and also as the name of the application
     * cache region the show methods write to.
     */
    public static final String SOEEM_EVALINFODRAWER = "soeem_evalinfodrawer";

    /**
     * description: 根据考评任务id，考评对象集合行id获取考评任务关联的考评内容中的对象类型
     *
     * @param evalTaskId 考评任务id
     * @param evalContentId 考评内容id
     * @return String
     */
    private static String getEvalContentObjType(Long evalTaskId, Long evalContentId) {
        // Zero ids return null without querying; a null Long would throw NullPointerException when
        // it is unboxed for the comparison.
        if (evalTaskId == 0L || evalContentId == 0L) {
            return null;
        }
        EvalTaskEntityService service = new EvalTaskEntityService();
        List<DynamicObject> list = service.queryOriginEvalTaskTypeByContentId(evalTaskId,evalContentId);
        // Only the first returned row is used; a null or empty list gives null, which the progress
        // method treats as no progress.
        if(list!=null&&list.size()>0){
            DynamicObject taskContent = list.get(0);
            return taskContent.getString("evaledobjtype");
        }else {
            return null;
        }
    }


    /**
     * description: 被测评对象进度
     *
     * @param evalTaskId 考评任务id
     * @param evalContentId 考评内容id
     * @return java.lang.String
     */
    public static String getEvalProgressByEvaluated(Long evalTaskId, Long evalContentId) {
        if (evalTaskId == 0L || evalContentId == 0L) {
            return null;
        }

        // 获取被测评对象类型，个人或组织
        String type = getEvalContentObjType(evalTaskId, evalContentId);
        if (type == null) {
            return null;
        }

        HRBaseServiceHelper helper;
        // Type "10" maps to the person tracking entity and "20" to the organization one; any other
        // code yields null rather than a count.
        if (HRStringUtils.equals("10", type)) {
            helper = new HRBaseServiceHelper("bes_trackevalobjper");
        } else if (HRStringUtils.equals("20", type)) {
            helper = new HRBaseServiceHelper("bes_trackevalobjorg");
        } else {
            return null;
        }
        return getEvalProgressNum(evalTaskId,evalContentId, helper);
    }

    /**
     * description: 根据评任务id和考评内容id从对应的表间取出相应的被测评对象或评价者的总数和完成评价的总数
     *
     * @param evalTaskId 考评任务id
     * @param evalContentId 考评内容id
     * @param helper 对应表的服务帮助类
     * @return java.lang.String
     */
    private static String getEvalProgressNum(Long evalTaskId, Long evalContentId, HRBaseServiceHelper helper){
        // 查总数
        QFilter evalTaskId_Filter = new QFilter("evaltask", "=", evalTaskId);
        QFilter evalContentId_Filter = new QFilter("taskcontentid", "=", evalContentId);
        QFilter removeMark_Filter = new QFilter("removemark", "=", "0");
        // Rows are counted by loading only their ids, so the total is the array length; a null
        // result stops here and returns null.
        DynamicObject[] dy = helper.query("id", new QFilter[] {evalTaskId_Filter,evalContentId_Filter,removeMark_Filter});
        if (dy == null) {
            return null;
        }
        int num = dy.length;

        // 查已完成评价数
        QFilter evalStatus_Filter = new QFilter("evalstatus", "=", "B");// 评价状态，已完成
        // The completed count reuses the task, content and removemark filters and adds the status
        // filter, so it counts a subset of the rows in the total.
        DynamicObject[] query = helper.query("id", new QFilter[] {evalTaskId_Filter,evalContentId_Filter,evalStatus_Filter,removeMark_Filter});
        int completeEvalNum = 0;// 已完成评价的总数，初始值为0
        if (query != null) {
            completeEvalNum = query.length;
        }
        // Formats the result as completed/total in full-width parentheses: for example, 3
        // completed of 10 gives （3/10）, and no rows at all gives （0/0）.
        return "（"+completeEvalNum+ "/"+ num+"）";
    }

    /**
     * description: 评价者进度
     *
     * @param evalTaskId 考评任务id
     * @param evalContentId 考评内容id
     * @return java.lang.String
     */
    public static String getEvalProgressByEvaluator(Long evalTaskId, Long evalContentId) {
        if (evalContentId == 0L || evalTaskId == 0L) {
            return null;
        }
        // 获取考评方式
        String method = getEvaluationMethodByTaskId(evalTaskId);
        if (method == null) {
            return null;
        }
        HRBaseServiceHelper helper;
        // Mode "1" reads the real-name evaluator tracking entity and "2" the anonymous one; after
        // that, counting works exactly as for evaluated-object progress.
        if (HRStringUtils.equals("1", method)) {// 实名
            helper = new HRBaseServiceHelper("bes_trackevaluatorreal");
        } else if (HRStringUtils.equals("2", method)) {// 匿名
            helper = new HRBaseServiceHelper("bes_trackevaluatoranon");
        } else {
            return null;
        }
        return getEvalProgressNum(evalTaskId,evalContentId, helper);
    }

    /**
     * description: 根据考评任务id获取对应的考评方式
     *
     * @param taskId 考评任务id
     * @return java.lang.String
     */
    private static String getEvaluationMethodByTaskId(Long taskId) {
        if (taskId == 0L) {
            return null;
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper("bes_evaltask");
        // Loads only the realorcryptonym field of the task, by primary key; a missing task gives
        // null.
        DynamicObject dy = helper.queryOne("realorcryptonym", taskId);
        if (dy != null) {
            return dy.getString("realorcryptonym");
        }
        return null;
    }


    /**
     * description: 在当前界面为右侧抽屉区域设置显示的表单为指定表单
     *
     * @param view 当前界面对象
     * @return void
     */
    public static void setEvaluationInfoDrawer(IFormView view) {
        // Configures the drawer through a queued client action: it opens from the right, with zero
        // offset, using SOEEM_EVALINFODRAWER as its form.
        IClientViewProxy proxy = view.getService(IClientViewProxy.class);
        Map<String, Object> map = Maps.newHashMapWithExpectedSize(16);
        map.put("direction", "right");
        map.put("formId", SOEEM_EVALINFODRAWER);
        map.put("offset", 0);
        proxy.addAction("setSlideBillFormId", map);
    }

    /**
     * description: 打开考评信息-评价者维度右侧抽屉数据
     *
     * @param view 当前界面对象
     * @param infoMap   当前记录id的考评任务id、考评对象集合行id、评价者所属计划来源、评价者id
     * @return void
     */
    public static void showEvaluationInfoDrawerByEvaluator(IFormView view, Map<String, Object> infoMap) {
        // 传递任务id及考评对象集合行id到抽屉以获取评语信息
        IAppCache iAppCache = AppCache.get(SOEEM_EVALINFODRAWER);
        // Type "1" marks the evaluator dimension, where the indicator method writes "2". Every key
        // carries the global session id, so sessions that share this cache region do not overwrite
        // each other's values.
        iAppCache.put("type" + RequestContext.get().getGlobalSessionId(), "1");
        iAppCache.put("evaltask" + RequestContext.get().getGlobalSessionId(), infoMap.get("evaltask"));
        iAppCache.put("taskcontentid" + RequestContext.get().getGlobalSessionId(), infoMap.get("taskcontentid"));
        iAppCache.put("evaluatedentryid" + RequestContext.get().getGlobalSessionId(), infoMap.get("evaluatedentryid"));
        iAppCache.put("evaluatorsource" + RequestContext.get().getGlobalSessionId(), infoMap.get("evaluatorsource"));
        iAppCache.put("evaluatorid" + RequestContext.get().getGlobalSessionId(), infoMap.get("evaluatorid"));
        IClientViewProxy proxy = view.getService(IClientViewProxy.class);
        Map<String, Object> map = Maps.newHashMapWithExpectedSize(16);
        map.put("formId", SOEEM_EVALINFODRAWER);
        map.put("show", "false");
        proxy.addAction("showSlideBill", map);
    }

    /**
     * description: 打开考评信息-评价维度（指标维度）右侧抽屉数据
     *
     * @param view 当前界面对象
     * @param infoMap   考评对象记录行id（跟踪考评对象集合行id）、考评任务id、考评内容id、评价指标记录行id、评价者所属计划来源、评价者id
     * @return void
     */
    public static void showEvaluationInfoDrawerByIndicator(IFormView view, Map<String, Object> infoMap) {
        // 传递任务id及考评对象集合行id到抽屉以获取评语信息
        IAppCache iAppCache = AppCache.get(SOEEM_EVALINFODRAWER);
        iAppCache.put("type" + RequestContext.get().getGlobalSessionId(), "2");
        // id and objinfoentryid are stored as strings through String.valueOf, so a missing map
        // entry becomes the text "null"; the other values are stored as the map holds them.
        iAppCache.put("id" + RequestContext.get().getGlobalSessionId(), String.valueOf(infoMap.get("id")));
        iAppCache.put("objinfoentryid" + RequestContext.get().getGlobalSessionId(),String.valueOf(infoMap.get("objinfoentryid")));
        iAppCache.put("evaltask" + RequestContext.get().getGlobalSessionId(), infoMap.get("evaltask"));
        iAppCache.put("taskcontentid" + RequestContext.get().getGlobalSessionId(), infoMap.get("taskcontentid"));
        iAppCache.put("evalindicatorentryid" + RequestContext.get().getGlobalSessionId(), infoMap.get("evalindicatorentryid"));
        iAppCache.put("evaluatorsource" + RequestContext.get().getGlobalSessionId(), infoMap.get("evaluatorsource"));
        iAppCache.put("evaluatorid" + RequestContext.get().getGlobalSessionId(), infoMap.get("evaluatorid"));
        // Unlike the evaluator dimension, this one also passes realorcryptonym, and it does not
        // pass evaluatedentryid.
        iAppCache.put("realorcryptonym" + RequestContext.get().getGlobalSessionId(), infoMap.get("realorcryptonym"));
        IClientViewProxy proxy = view.getService(IClientViewProxy.class);
        Map<String, Object> map = Maps.newHashMapWithExpectedSize(16);
        map.put("formId", SOEEM_EVALINFODRAWER);
        map.put("show", "false");
        proxy.addAction("showSlideBill", map);
    }
}
