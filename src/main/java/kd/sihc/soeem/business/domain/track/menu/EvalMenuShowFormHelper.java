/*
 * Builds the list-show parameters for one tracking menu node of an evaluation task content.
 * formShowParameterHelper loads the task and picks the content entry that matches contentId. By
 * node type it then hands off to a builder for the evaluated-object, evaluator or result view;
 * each builder chooses list and bill forms from the content's object type or the task's real-name
 * or anonymous mode. It then adds the caption, content name and ids as custom parameters and
 * limits the list to rows of that task and content.
 */
package kd.sihc.soeem.business.domain.track.menu;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.EvalTaskEntityService;

public class EvalMenuShowFormHelper {

    /**
     * Node type codes matched against the nodeType argument, for the evaluated-object, evaluator
     * and evaluation-result views.
     */
    private static final String TRACKEVALOBJ = "1";
    private static final String TRACKEVALUATOR = "2";
    private static final String TRACKEVALRESULT = "3";
    private static final EvalTaskEntityService taskEntityService = new EvalTaskEntityService();

    public static ListShowParameter formShowParameterHelper(Long taskId,Long contentId,String nodeType){
        DynamicObject taskDy = taskEntityService.queryOneById(taskId);
        DynamicObjectCollection contentCollection = taskDy.getDynamicObjectCollection("contententryentity");
        DynamicObject targetContent =  new DynamicObject();
        // Ids are compared as strings; if no entry matches, targetContent stays the blank object
        // created above.
        for (DynamicObject content : contentCollection){
            if (HRStringUtils.equals(content.getString("id"),contentId.toString())){
                targetContent = content;
                break;
            }
        }
        String realOrCryptonym = taskDy.getString("realorcryptonym");
        String evalTaskStatus = taskDy.getString("evaltaskstatus");
        String contentName = targetContent.getString("contentname");
        String caption = "";
        ListShowParameter listShowParameter = new ListShowParameter();
        // An unknown node type keeps the bare ListShowParameter with no form set, and the result
        // node leaves the caption empty; a null nodeType throws NullPointerException.
        switch(nodeType){
            case TRACKEVALOBJ:
                listShowParameter = trackEvalObjProcess(targetContent);
                caption = "被测评对象维度";
                break;
            case TRACKEVALUATOR:
                listShowParameter = trackEvaluatorProcess(evalTaskStatus,realOrCryptonym,targetContent);
                caption = "评价者维度";
                break;
            case TRACKEVALRESULT:
                listShowParameter = trackEvalResultProcess(targetContent);
                break;
            default:break;
        }
        // These parameters are set after the switch because each builder returns a new
        // ListShowParameter, which replaces the one created above.
        listShowParameter.setCustomParam("captain",caption);
        listShowParameter.setCustomParam("contentName",contentName);
        listShowParameter.setCustomParam("taskId",taskId);
        listShowParameter.setCustomParam("contentId",contentId);

        // 按考评任务和考评内容过滤
        QFilter taskIdFilter = new QFilter("evaltask.id", "=",taskId);
        QFilter contentIdFilter = new QFilter("taskcontentid", "=",contentId);
        taskIdFilter.and(contentIdFilter);
        // The filter is set last, on the object the builder returned, so every node type lists
        // only rows of this task id and content id.
        listShowParameter.getListFilterParameter().setFilter(taskIdFilter);
        return listShowParameter;
    }

    // 考评任务——跟踪全局参数（网格表单主入口） ------ 评价者维度页面
    private static ListShowParameter trackEvaluatorProcess(String evalTaskStatus,String realOrCryptonym,DynamicObject targetContent) {
        String anonMode = targetContent.getString("anonmode");// 匿名模式
        String evalMainBody = targetContent.getString("evalmainbody");// 评价主体
        String evalDataSource = targetContent.getString("specificevaluator");// 评价人员单据体
        ListShowParameter trackEvaluatorParam = new ListShowParameter();

        // Task status and the specificevaluator value are passed in every mode; evalmainbody is
        // passed in both known modes, and anonmode only for anonymous tasks.
        trackEvaluatorParam.setCustomParam("evaltaskstatus", evalTaskStatus);
        trackEvaluatorParam.setCustomParam("specificevaluator", evalDataSource);
        trackEvaluatorParam.getOpenStyle().setShowType(ShowType.InContainer);
        trackEvaluatorParam.setFormId("soeem_evaluatorlist");
        // Mode "1" opens the real-name evaluator bill form and "2" the anonymous one; any other
        // value leaves the bill form unset, and a null mode throws NullPointerException.
        switch (realOrCryptonym) {
            case "1":
                trackEvaluatorParam.setBillFormId("soeem_trackevaluatorrea");
                trackEvaluatorParam.setCustomParam("evalmainbody", evalMainBody);
                break;
            case "2":
                trackEvaluatorParam.setBillFormId("soeem_trackevaluatorano");
                trackEvaluatorParam.setCustomParam("anonmode", anonMode);
                trackEvaluatorParam.setCustomParam("evalmainbody", evalMainBody);
                break;
            default:break;
        }
        return trackEvaluatorParam;
    }

    // 考评任务——跟踪被考评对象维度页面
    private static ListShowParameter trackEvalObjProcess(DynamicObject targetContent) {

        String evalEdObjType = targetContent.getString("evaledobjtype");// 被测评对象类型
        ListShowParameter trackObjParam = new ListShowParameter();
        // Type "10" uses the person tracking bill form and "20" the organization one; other types
        // leave the bill form unset, while the list form is still set.
        switch (evalEdObjType) {
            case "10":
                trackObjParam.setBillFormId("soeem_trackevalobjper");
                break;
            case "20":
                trackObjParam.setBillFormId("soeem_trackevalobjorg");
                break;
            default:
                break;
        }
        trackObjParam.setFormId("soeem_trackevalobjlist");
        trackObjParam.getOpenStyle().setShowType(ShowType.InContainer);
        return trackObjParam;
    }

    // 考评任务——跟踪考评结果（临时表单维度）
    private static ListShowParameter trackEvalResultProcess(DynamicObject targetContent) {
        String evalEdObjType = targetContent.getString("evaledobjtype");// 被测评对象类型
        ListShowParameter trackObjParam = new ListShowParameter();
        // Uses the same type mapping as the evaluated-object view but maps onto result bill forms;
        // with no default case, other types simply leave the bill form unset.
        switch (evalEdObjType) {
            case "10":
                trackObjParam.setBillFormId("soeem_evalresultper");
                break;
            case "20":
                trackObjParam.setBillFormId("soeem_evalresultorg");
                break;
        }
        trackObjParam.setFormId("soeem_evaluresulttemp");
        trackObjParam.getOpenStyle().setShowType(ShowType.InContainer);

        return trackObjParam;
    }

}
