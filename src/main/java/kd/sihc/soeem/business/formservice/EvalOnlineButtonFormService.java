/*
 * Backs the buttons of the online evaluation home page for both PC and mobile: it validates the
 * task before operations, waives or submits the results of one evaluated object, gathers results
 * for submit-all, recomputes the total score when a field loses focus, and swaps the content area
 * for an error page. Results travel through the view's page cache. In single-object mode the key
 * String.valueOf(objId) holds a Base64-serialized map from indicator id to ResultObjectDTO, while
 * mulSaveResDtoMap reads per-indicator keys holding object id to ResultObjectDTO;
 * "cache_evaluatorenum" holds the evaluator type and "cache_evalobj" the evaluated objects.
 * Database writes go through mulUpdateSubTaskResultEntry with status "C" for submit and "D" for
 * waiver, and the status is mirrored in the cache under "onestatus" plus the object id. Validation
 * failures appear as confirm boxes whose callback id tells the calling plugin which case occurred.
 */
package kd.sihc.soeem.business.formservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.bes.business.domain.evalpreview.EvalViewDomainServiceImpl;
import kd.hrmp.bes.business.domain.evaltask.EvalOnlineValidServiceImpl;
import kd.hrmp.bes.business.domain.evaltask.EvalTaskComValidatorService;
import kd.hrmp.bes.business.domain.login.LoginEvalInfoServiceHelper;
import kd.hrmp.bes.common.dto.LoginParamDTO;
import kd.hrmp.bes.common.dto.ResultObjectDTO;
import kd.hrmp.bes.common.enums.EvalValidTypeEnum;
import kd.sihc.soeem.common.constants.EvalPreviewConstants;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @description: 线上评估主页按钮表单服务。
 */
public class EvalOnlineButtonFormService implements EvalPreviewConstants {

    /**
     * 表单校验服务
     */
    private final EvalTaskComValidatorService evalTaskComValidatorService;

    /**
     * 表单服务
     */
    private final EvalOnlineMobFormService evalOnlineMobFormService;

    /**
     * 日志
     */
    private final static Log LOGGER = LogFactory.getLog(EvalOnlineButtonFormService.class);

    /**
     * 评估报表领域接口
     */
    private final EvalViewDomainServiceImpl evalViewDomainService;

    /**
     * 线上评估校验服务
     */
    private final EvalOnlineValidServiceImpl evalOnlineValidService;

    /**
     * 构造器
     */
    public EvalOnlineButtonFormService() {
        // Each form service creates its own collaborator instances here, so the class holds no
        // state beyond these four service objects.
        evalTaskComValidatorService = new EvalTaskComValidatorService();
        evalOnlineMobFormService = new EvalOnlineMobFormService();
        evalViewDomainService = new EvalViewDomainServiceImpl();
        evalOnlineValidService = new EvalOnlineValidServiceImpl();
    }

    /**
     * 校验评估任务是否存在、评估人是否存在
     *
     * @param view       IFormView
     * @param loginParam LoginParamDTO
     * @param objId      Long
     * @param evalTask   DynamicObject
     * @param content    DynamicObject
     */
    public void evalOnlineComValid(IFormView view, LoginParamDTO loginParam, Long objId, DynamicObject evalTask, DynamicObject content, IFormPlugin formPlugin) {
        // Shared first check: task status "E" together with an empty sub-task status map for this
        // evaluator, task and content shows the task-invalid message with the evaluator-deleted
        // callback code, and the general validator is then skipped.
        String evalTaskStatus = evalTask.getString("evaltaskstatus");
        String evalObjType = evalTask.getString("evaledobjtype");
        Map<Long, String> evalSubStatusMap = evalOnlineMobFormService.getEvalSubStatusMap(view, evalTask.getLong("id"), content.getLong("id"), evalObjType, loginParam);
        if (HRStringUtils.equals(evalTaskStatus, "E") && evalSubStatusMap.size() == 0) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(EvalValidTypeEnum.EVALUATOR_DEL_ENUM.getCode(), formPlugin);
            view.showConfirm(ResManager.loadKDString("抱歉，您的评价任务已失效。", "EvalOnlineValidServiceImpl_0", "hrmp-bes-business", new Object[0]), MessageBoxOptions.OK, confirmCallBacks);
        } else {
            // The general validator runs only when the first check passes; an empty map means
            // every check passed and nothing is shown.
            Map<String, String> validTipStringMap = evalTaskComValidatorService.evalOnlineComValid(view, loginParam, objId, evalTask, content);
            if (validTipStringMap.size() != 0) {
                // Only the first key and the first value are shown; both lists come from the same
                // map and so pair up, and when several entries are returned, which one is first
                // follows that map's iteration order.
                String tipType = new ArrayList<>(validTipStringMap.keySet()).get(0);
                String validTipString = new ArrayList<>(validTipStringMap.values()).get(0);
                // The tip type becomes the confirm callback id, so the plugin's confirm handler
                // can branch on which check failed; this variant shows the box but cancels
                // nothing.
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(tipType, formPlugin);
                view.showConfirm(validTipString, MessageBoxOptions.OK, confirmCallBacks);
            }
        }
    }

    /**
     * 校验评估任务是否存在、评估人是否存在 增加已完成状态
     *
     * @param view       IFormView
     * @param loginParam LoginParamDTO
     * @param objId      Long
     * @param evalTask   DynamicObject
     * @param content    DynamicObject
     */
    public void evalOnlineComValidOp(IFormView view, LoginParamDTO loginParam, Long objId, DynamicObject evalTask, DynamicObject content, IFormPlugin formPlugin, BeforeDoOperationEventArgs args) {
        // Same two-step flow as evalOnlineComValid, but it runs inside a before-operation event,
        // calls evalOnlineComValidAddFinish for the general check, and cancels the operation in
        // either failure branch.
        String evalTaskStatus = evalTask.getString("evaltaskstatus");
        String evalObjType = evalTask.getString("evaledobjtype");
        Map<Long, String> evalSubStatusMap = evalOnlineMobFormService.getEvalSubStatusMap(view, evalTask.getLong("id"), content.getLong("id"), evalObjType, loginParam);
        if (HRStringUtils.equals(evalTaskStatus, "E") && evalSubStatusMap.size() == 0) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(EvalValidTypeEnum.EVALUATOR_DEL_ENUM.getCode(), formPlugin);
            view.showConfirm(ResManager.loadKDString("抱歉，您的评价任务已失效。", "EvalOnlineValidServiceImpl_0", "hrmp-bes-business", new Object[0]), MessageBoxOptions.OK, confirmCallBacks);
            // Cancelling here keeps the pending operation from running after the task-invalid
            // message is shown.
            args.setCancel(Boolean.TRUE);
        } else {
            Map<String, String> validTipStringMap = evalTaskComValidatorService.evalOnlineComValidAddFinish(view, loginParam, objId, evalTask, content);
            if (validTipStringMap.size() != 0) {
                String tipType = new ArrayList<>(validTipStringMap.keySet()).get(0);
                String validTipString = new ArrayList<>(validTipStringMap.values()).get(0);
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(tipType, formPlugin);
                view.showConfirm(validTipString, MessageBoxOptions.OK, confirmCallBacks);
                // Without this cancel the operation would still run even though a failure tip was
                // just shown to the user.
                args.setCancel(Boolean.TRUE);
            }
        }
    }

    /**
     * 校验评估任务是否存在、评估人是否存在 增加已完成状态+超限校验
     *
     * @param view       IFormView
     * @param loginParam LoginParamDTO
     * @param objId      Long
     * @param evalTask   DynamicObject
     * @param content    DynamicObject
     * @return Boolean
     */
    public Boolean evalOnlineSubComValid(IFormView view, LoginParamDTO loginParam, Long objId, DynamicObject evalTask, DynamicObject content, IFormPlugin formPlugin, BeforeDoOperationEventArgs args) {
        // Variant that reports its outcome as a return value: true only when both checks pass,
        // with evalOnlineComValidAddFinishAddOverEvaluatorLimit as the general check.
        String evalTaskStatus = evalTask.getString("evaltaskstatus");
        String evalObjType = evalTask.getString("evaledobjtype");
        Map<Long, String> evalSubStatusMap = evalOnlineMobFormService.getEvalSubStatusMap(view, evalTask.getLong("id"), content.getLong("id"), evalObjType, loginParam);
        if (HRStringUtils.equals(evalTaskStatus, "E") && evalSubStatusMap.size() == 0) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(EvalValidTypeEnum.EVALUATOR_DEL_ENUM.getCode(), formPlugin);
            view.showConfirm(ResManager.loadKDString("抱歉，您的评价任务已失效。", "EvalOnlineValidServiceImpl_0", "hrmp-bes-business", new Object[0]), MessageBoxOptions.OK, confirmCallBacks);
            // In this branch the outcome is reported only through the false return; args is not
            // changed here.
            return false;
        }
        // Reached only when the first check passes, so the general validator never runs for a task
        // that failed the status check.
        Map<String, String> validTipStringMap = evalTaskComValidatorService.evalOnlineComValidAddFinishAddOverEvaluatorLimit(view, loginParam, objId, evalTask, content);
        if (validTipStringMap.size() != 0) {
            String tipType = new ArrayList<>(validTipStringMap.keySet()).get(0);
            String validTipString = new ArrayList<>(validTipStringMap.values()).get(0);
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(tipType, formPlugin);
            view.showConfirm(validTipString, MessageBoxOptions.OK, confirmCallBacks);
            // A failed general check both cancels the operation and returns false.
            args.setCancel(Boolean.TRUE);
            return false;
        }
        return true;
    }

    /**
     * 线上评估主页-弃权：单对象评估（PC移动共用）
     *
     * @param view        IFormView
     * @param evalTask    DynamicObject
     * @param content     DynamicObject
     * @param pageIdAll   List<String>
     * @param objId       Long
     * @param evalObjType String
     * @param loginParam  LoginParamDTO
     */
    public void doWaiver(IFormView view, DynamicObject evalTask, DynamicObject content, List<String> pageIdAll, Long objId, String evalObjType, LoginParamDTO loginParam) {
        // Runs cacheDataOrSave for the listed pages before the cache is read, so the map read
        // below includes whatever that call stores.
        evalOnlineMobFormService.cacheDataOrSave(view, evalTask, content, pageIdAll);

        //取当前评估对象objId缓存的评估结果，清空所有评价项结果值
        String objMapStr = view.getPageCache().get(String.valueOf(objId));
        // Deserializes indicator id to ResultObjectDTO for this object; the loop blanks reason,
        // numerical, both choice fields and the evaluate text on every entry while leaving
        // indicator id and type, so a waiver records empty answers for all indicators.
        Map<Long, ResultObjectDTO> cacheResultObjectDTOMap = SerializationUtils.deSerializeFromBase64(objMapStr);
        for (Map.Entry<Long, ResultObjectDTO> longResultObjectDTOEntry : cacheResultObjectDTOMap.entrySet()) {
            longResultObjectDTOEntry.getValue().setReason(null);
            longResultObjectDTOEntry.getValue().setNumerical(null);
            longResultObjectDTOEntry.getValue().setMultipleChoice(null);
            longResultObjectDTOEntry.getValue().setSingleChoice(null);
            longResultObjectDTOEntry.getValue().setEvaluate(null);
        }
        // The cleared map is written back under the same key so later reads of this object's cache
        // see the emptied values.
        view.getPageCache().put(String.valueOf(objId), SerializationUtils.serializeToBase64(cacheResultObjectDTOMap));
        List<ResultObjectDTO> resultObjectDTOList = new ArrayList<>(cacheResultObjectDTOMap.values());
        // mulUpdateSubTaskResultEntry takes results and statuses keyed by object id, so one-entry
        // maps are built for the single object.
        Map<Long, List<ResultObjectDTO>> objResultMap = new HashMap<>(1);
        objResultMap.put(objId, resultObjectDTOList);

        //调用领域层公共评估处理方法，处理弃权逻辑
        String evaluatorEnum = view.getPageCache().get("cache_evaluatorenum");
        //GNETASKANONTYPE中的评估人类型只缓存数据，不保存结果
        if (!GNETASKANONTYPE.contains(evaluatorEnum)) {
            // Reached only for evaluator types not contained in GNETASKANONTYPE; types in it skip
            // the database update and change only the page cache.
            Map<Long, String> statusMap = new HashMap<>(1);
            // "D" is the waiver status, the same code getEvalPageList treats as no longer pending.
            statusMap.put(objId, "D");
            // The elapsed time of the domain update is logged in milliseconds.
            long start = System.currentTimeMillis();
            evalViewDomainService.mulUpdateSubTaskResultEntry(evaluatorEnum, evalObjType, loginParam, objResultMap, statusMap, evalTask, content);
            LOGGER.info("EvalOnlineButtonFormService.doWaiver end. time is: {} ms.", System.currentTimeMillis() - start);
        }
        // The cache status is set for every evaluator type, including those that skipped the save,
        // so later logic reading onestatus plus the object id sees the object as waived either
        // way.
        view.getPageCache().put("onestatus" + objId, "D");
        view.showSuccessNotification(ResManager.loadKDString("弃权成功。", "EvalOnlineButtonFormService_0", "sihc-soeem-formplugin", new Object[0]));
    }

    /**
     * 线上评估主页-提交前必填校验：单对象评估（PC移动共用）
     *
     * @param view        IFormView
     * @param objId       Long
     * @param evalTask    DynamicObject
     * @param content    DynamicObject
     * @param args        BeforeDoOperationEventArgs
     * @param pageIdAll   List<String>
     */
    public void doSubmitMustFillValid(IFormView view, Long objId, DynamicObject evalTask, DynamicObject content,
                                      BeforeDoOperationEventArgs args, List<String> pageIdAll) {
        // Runs cacheDataOrSave first so the required-field check below works on the values just
        // stored in the cache.
        evalOnlineMobFormService.cacheDataOrSave(view, evalTask, content, pageIdAll);
        //校验必填
        String objMapStr = view.getPageCache().get(String.valueOf(objId));
        // The object's cache entry is wrapped into a one-object map because the validator takes
        // results keyed by object id.
        Map<Long, ResultObjectDTO> resultObjectDTOMap = SerializationUtils.deSerializeFromBase64(objMapStr);
        List<ResultObjectDTO> collect = new ArrayList<>(resultObjectDTOMap.values());
        Map<Long, List<ResultObjectDTO>> objResultMap = new HashMap<>(1);
        objResultMap.put(objId, collect);
        // The validator returns one string per indicator of this object that fails its required
        // rule; an empty list lets the submit continue.
        List<String> mustFillValidStrings = evalOnlineValidService.onePerIndicatorMustFillValid(objId, objResultMap, content);
        if (mustFillValidStrings.size() != 0) {
            // Strings are joined with the enumeration comma and closed with a full stop, e.g.
            // ["A", "B"] becomes "A、B。", which fills the %s of the localized tip.
            String indicatorString = mustFillValidStrings.stream().collect(Collectors.joining("、", "", "。"));
            view.showTipNotification(String.format(Locale.ROOT, ResManager.loadKDString("请按要求评价指标%s", "EvalOnlineButtonMobEditPlugin_2", "sihc-soeem-formplugin", new Object[0]), indicatorString));
            // Cancelling stops the pending submit operation after the tip is shown.
            args.setCancel(Boolean.TRUE);
        }
    }

    /**
     * 线上评估主页-提交：单对象评估（PC移动共用）操作
     *
     * @param view        IFormView
     * @param objId       Long
     * @param evalObjType String
     * @param loginParam  LoginParamDTO
     * @param evalTask    DynamicObject
     * @param taskContent DynamicObject
     */
    public void doSubmitOperation(IFormView view, Long objId, String evalObjType, LoginParamDTO loginParam,
                                  DynamicObject evalTask, DynamicObject taskContent) {
        //取当前评估对象objId缓存的评估结果
        String objMapStr = view.getPageCache().get(String.valueOf(objId));
        // Unlike doWaiver and doSubmitMustFillValid, this method does not call cacheDataOrSave, so
        // it submits exactly what the page cache holds for objId at this moment; running
        // doSubmitMustFillValid first is what refreshes that entry.
        Map<Long, ResultObjectDTO> cacheResultObjectDTOMap = SerializationUtils.deSerializeFromBase64(objMapStr);
        List<ResultObjectDTO> resultObjectDTOList = new ArrayList<>(cacheResultObjectDTOMap.values());
        Map<Long, List<ResultObjectDTO>> objResultMap = new HashMap<>(1);
        objResultMap.put(objId, resultObjectDTOList);
        //调用领域层公共评估处理方法，直接提交
        String evaluatorEnum = view.getPageCache().get("cache_evaluatorenum");
        Map<Long, String> statusMap = new HashMap<>(1);
        // "C" marks the object's sub-task as submitted; unlike the waiver there is no
        // evaluator-type exemption, so every evaluator type reaches the database write.
        statusMap.put(objId, "C");
        long start = System.currentTimeMillis();
        evalViewDomainService.mulUpdateSubTaskResultEntry(evaluatorEnum, evalObjType, loginParam, objResultMap, statusMap, evalTask, taskContent);
        LOGGER.info("EvalOnlineButtonFormService.doSubmitOperation end. time is: {} ms.", System.currentTimeMillis() - start);
        // The status is mirrored into the cache only after the domain call returns; if that call
        // throws, the cache keeps the previous status.
        view.getPageCache().put("onestatus" + objId, "C");
    }

    /**
     * 线上评估主页任务状态校验
     *
     * @param view IFormView
     */
    public void evalTaskRollback(IFormView view) {
        // The helper hands an error message to the callback; a non-empty message means the task
        // status check failed.
        LoginEvalInfoServiceHelper.handleTaskStatusValidate(view, (formView, errorMsg) -> {
            if (HRStringUtils.isNotEmpty(errorMsg)) {
                // The error page soeem_loginerrorpage_pc opens inside the errorflex container with
                // the message passed as the errorMsg custom parameter, then errorflex is shown and
                // contentflex hidden.
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("soeem_loginerrorpage_pc");
                showParameter.getOpenStyle().setShowType(ShowType.InContainer);
                showParameter.getOpenStyle().setTargetKey("errorflex");
                showParameter.setCustomParam("errorMsg", errorMsg);
                view.showForm(showParameter);
                view.setVisible(Boolean.TRUE, new String[]{"errorflex"});
                view.setVisible(Boolean.FALSE, new String[]{"contentflex"});
            } else {
                // An empty or null message switches the two panels back, undoing an earlier error
                // display in the same view.
                view.setVisible(Boolean.FALSE, new String[]{"errorflex"});
                view.setVisible(Boolean.TRUE, new String[]{"contentflex"});
            }
        });
    }

    /**
     * 评估人被删除 页面显示提示信息
     *
     * @param view IFormView
     */
    public void evaluatorDelRollBack(IFormView view) {
        // Same error-page display as the failing branch of evalTaskRollback but with a fixed
        // not-found message; it runs unconditionally, so the caller decides when the evaluator
        // counts as deleted.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("soeem_loginerrorpage_pc");
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("errorflex");
        showParameter.setCustomParam("errorMsg", ResManager.loadKDString("抱歉，没有找到您的评价任务。", "EvalOnlineButtonMobEditPlugin_6", "sihc-soeem-formplugin", new Object[0]));
        view.showForm(showParameter);
        view.setVisible(Boolean.TRUE, new String[]{"errorflex"});
        view.setVisible(Boolean.FALSE, new String[]{"contentflex"});
    }

    /**
     * 获取未提交、未弃权的评估对象下标
     *
     * @param subTaskStatusMap 评估对象的子任务状态
     * @param objIdList        评估对象id集合
     * @return 结果
     */
    public List<Integer> getEvalPageList(Map<Long, String> subTaskStatusMap, List<Long> objIdList) {
        // The result holds positions in objIdList, not ids; a null or empty status map yields an
        // empty list even when objIdList has entries.
        List<Integer> bStatusList = new ArrayList<>(10);
        if (Objects.nonNull(subTaskStatusMap) && subTaskStatusMap.size() != 0) {
            // An index is pending when its id's status is anything other than "C" (submitted) or
            // "D" (waived), or when the id has no status at all.
            for (int index = 0; index < objIdList.size(); index++) {
                for (Map.Entry<Long, String> longStringEntry : subTaskStatusMap.entrySet()) {
                    // Scanning every entry gives the same outcome as a lookup because map keys are
                    // unique, so at most one entry matches each id.
                    if (objIdList.get(index).equals(longStringEntry.getKey())
                            && (!HRStringUtils.equals(longStringEntry.getValue(), "C")
                            && !HRStringUtils.equals(longStringEntry.getValue(), "D"))) {
                        bStatusList.add(index);
                    }
                }
                // This case and the match above exclude each other, so each index is added at most
                // once; e.g. objIdList [11, 12, 13] with statuses {11: C, 12: B} gives [1, 2].
                if (!subTaskStatusMap.containsKey((objIdList.get(index)))) {
                    bStatusList.add(index);
                }
            }
        }
        return bStatusList;
    }

    /**
     * 线上评估主页-提交全部/弃权 弹出二次确认框
     *
     * @param view            IFormView
     * @param operateKey          操作
     * @param operationResult 操作结果
     */
    public void afterDoOp(IFormView view, String operateKey, OperationResult operationResult, IFormPlugin formPlugin) {
        // Only a successful operation gets the second confirmation; muldosubmit shares the
        // dosubmitall callback id, so the plugin handles both submit forms in one confirm branch.
        if (("dosubmitall".equals(operateKey) || HRStringUtils.equals(operateKey, "muldosubmit")) && operationResult.isSuccess()) {
            String submitTipInfo = ResManager.loadKDString("提交后将不再允许修改，是否确定？", "EvalOnlineButtonMobEditPlugin_0", "sihc-soeem-formplugin", new Object[0]);
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("dosubmitall", formPlugin);
            view.showConfirm(submitTipInfo, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
        } else if ("dowaiver".equals(operateKey) && operationResult.isSuccess()) {
            // The waiver prompt uses callback id dowaiver; any other operation key or a failed
            // result shows no prompt.
            String waiverTipInfo = ResManager.loadKDString("弃权后将清空已有评价信息，不再允许修改，是否确定？", "EvalOnlineButtonMobEditPlugin_1", "sihc-soeem-formplugin", new Object[0]);
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("dowaiver", formPlugin);
            view.showConfirm(waiverTipInfo, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
        }
    }

    /**
     * 计算总分：有必填的单选或数值型指标未填写时，总分指标置为0并返回null；否则计算总分
     *
     * @param evalContent 内容
     * @param resultMap   结果
     * @param evnLonObjId 对象
     * @return 结果
     */
    public Map<Long, ResultObjectDTO> calCulTotalScore(DynamicObject evalContent, Map<Long, List<ResultObjectDTO>> resultMap, Long evnLonObjId) {
        // Ids of the indicators that must be filled before a total score can be calculated, read
        // from the evaluation content.
        List<Long> mustFillIndIds = new EvalOnlineValidServiceImpl().calScoreMustFillIndIds(evalContent);
        boolean mustIndUnfilled = Boolean.FALSE;
        // Results of all objects in resultMap are flattened, so an unfilled required indicator in
        // any of them stops the calculation, while the total below is looked up only for
        // evnLonObjId.
        List<ResultObjectDTO> evalResultList = resultMap.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
        for (ResultObjectDTO resultObjectDTO : evalResultList) {
            long indicatorId = resultObjectDTO.getIndicatorId();
            String indicatorType = resultObjectDTO.getIndicatorType();
            // Only single-choice type "A" and numerical type "C" results are checked; every other
            // type leaves the flag unset.
            if (HRStringUtils.equals(indicatorType, "A")) {
                // A filled choice or a non-required indicator moves on; the first required and
                // empty one sets the flag and ends the scan.
                String singleChoice = resultObjectDTO.getSingleChoice();
                //单选
                if (!StringUtils.isEmpty(singleChoice) || !mustFillIndIds.contains(indicatorId)) {
                    continue;
                }
                //必填、单选为空
                mustIndUnfilled = Boolean.TRUE;
                break;
            } else if (HRStringUtils.equals(indicatorType, "C")) {
                //数值型
                BigDecimal optScore = resultObjectDTO.getNumerical();
                // Same rule for numerical answers: a null value on a required indicator sets the
                // flag and stops the loop.
                if (!Objects.isNull(optScore) || !mustFillIndIds.contains(indicatorId)) {
                    continue;
                }
                //必填、数值为空
                mustIndUnfilled = Boolean.TRUE;
                break;
            }
        }
        if (mustIndUnfilled) {
            //查找总分指标
            List<ResultObjectDTO> resultObjectDTOList = resultMap.get(evnLonObjId);
            List<Long> indIdList = resultObjectDTOList.stream().map(ResultObjectDTO::getIndicatorId).collect(Collectors.toList());
            DynamicObjectCollection indicatorSubEntry = evalContent.getDynamicObjectCollection("indicatorsubentry");
            long totalIndicatorId = 0L;
            for (DynamicObject indDynamicObject : indicatorSubEntry) {
                //数值型总分
                if (HRStringUtils.equals("2", indDynamicObject.getString("indicatorclassify"))
                        && HRStringUtils.equals(indDynamicObject.getString("indicatortype"), "C")) {
                    totalIndicatorId = indDynamicObject.getLong("id");
                    break;
                }

            }
            // When this object carries a result for the total indicator, that result is removed
            // from the object's list, its numerical value set to zero, and null returned to signal
            // that no total was computed; deFocusCalcTotalScore answers null by showing zero.
            if (indIdList.contains(totalIndicatorId)) {
                long finalTotalIndicatorId = totalIndicatorId;
                // The contains check just above ensures the filter finds an element, so get() does
                // not throw here.
                ResultObjectDTO totalResultObjectDTO = resultObjectDTOList.stream().filter(resultObjectDTO -> resultObjectDTO.getIndicatorId() == finalTotalIndicatorId).findFirst().get();
                resultObjectDTOList.remove(totalResultObjectDTO);
                //总分数置为0
                int scoreAccuracy = evalContent.getInt("scoreaccuracy");
                // Zero takes the content's scoreaccuracy as its scale, e.g. scale 2 gives 0.00.
                totalResultObjectDTO.setNumerical(new BigDecimal("0").setScale(scoreAccuracy));
                return null;
            }
        }
        // With every required value present, or with no total result to zero, the total comes from
        // updateTotalScore, whose map is returned as is.
        return evalOnlineMobFormService.updateTotalScore(evalContent, resultMap);
    }

    /**
     * 【多对象评估】
     * 按评估对象汇总各指标缓存的评估结果；未缓存的指标按评估人类型从评估子任务中读取或补充空结果
     *
     * @param view        IFormView 表单
     * @param indicatorIds List<Long>
     * @param loginParam  LoginParamDTO
     * @param evalTask    DynamicObject
     * @param content     DynamicObject
     * @return dy List<ResultObjectDTO>
     */
    public Map<Long, List<ResultObjectDTO>> mulSaveResDtoMap(IFormView view, List<Long> indicatorIds,
                                                             LoginParamDTO loginParam, DynamicObject evalTask,
                                                             DynamicObject content) {
        // Indicators with no page-cache entry are collected here and filled in after the cached
        // ones.
        List<Long> noCacheIndicatorIdList = new ArrayList<>(10);
        //评估对象id -> 评价结果
        Map<Long, List<ResultObjectDTO>> resultMap = new HashMap<>(16);
        for (Long indicatorId : indicatorIds) {
            // In this mode the cache key is the indicator id and the value maps object id to
            // ResultObjectDTO, so the loop pivots the data into object id to a list of results,
            // one per cached indicator.
            String mapStr = view.getPageCache().get(String.valueOf(indicatorId));
            if (Objects.nonNull(mapStr)) {
                Map<Long, ResultObjectDTO> resultObjectDTOMap = SerializationUtils.deSerializeFromBase64(mapStr);
                for (Map.Entry<Long, ResultObjectDTO> resultObjectDTOMapEntry : resultObjectDTOMap.entrySet()) {
                    Long evalObjId = resultObjectDTOMapEntry.getKey();
                    List<ResultObjectDTO> resultObjectDTOList = new ArrayList<>(10);
                    // A list is created the first time an object appears and reused afterwards, so
                    // each object's results keep the order of indicatorIds.
                    if (resultMap.containsKey(evalObjId)) {
                        resultObjectDTOList = resultMap.get(evalObjId);
                    }
                    resultObjectDTOList.add(resultObjectDTOMapEntry.getValue());
                    resultMap.put(evalObjId, resultObjectDTOList);
                }
            } else {
                noCacheIndicatorIdList.add(indicatorId);
            }
        }
        //评估人类型
        String evaluatorEnum = view.getPageCache().get("cache_evaluatorenum");
        //补充未缓存的指标
        if (noCacheIndicatorIdList.size() != 0) {
            // Evaluator types "2" and "3" read the uncached indicators from saved sub-tasks; every
            // other type receives empty results instead.
            if (HRStringUtils.equals(evaluatorEnum, "2")
                    || HRStringUtils.equals(evaluatorEnum, "3")) {
                Long contentId = loginParam.getEvalContentId();
                Long evalTaskId = loginParam.getEvalTaskId();
                Long evaluatorId = loginParam.getEvaluatorId();
                QFilter evaluatorQFilter = null;
                String evalObjType = evalTask.getString("evaledobjtype");
                String field = null;
                // Object type "10" links sub-tasks through objinfoperentryid and type "20" through
                // objinfoorgentryid; the same field is read back below to tell which object a
                // sub-task belongs to.
                if (HRStringUtils.equals(evalObjType, "10")) {
                    field = "objinfoperentryid";
                } else if (HRStringUtils.equals(evalObjType, "20")) {
                    field = "objinfoorgentryid";
                }
                String evalObjMapStr = view.getPageCache().get("cache_evalobj");
                // The object ids from cache_evalobj bound the query, so sub-tasks of objects
                // outside that map are not loaded.
                Map<Long, List<String>> allObjMap = SerializationUtils.deSerializeFromBase64(evalObjMapStr);
                List<Long> allObjIdList = new ArrayList<>(allObjMap.keySet());
                // Narrows the query to this task and content, then to the evaluator: evaluator
                // type "1" matches evalinternalper and type "2" matches evaloutsiderentryid.
                QFilter qFilter = new QFilter("evaltask", "=", evalTaskId);
                qFilter.and(new QFilter("taskcontentid", "=", contentId));
                //评估人相关
                String evaluatorType = loginParam.getEvaluatorType();
                if (HRStringUtils.equals(evaluatorType, "1")) {
                    evaluatorQFilter = new QFilter("evalinternalper", "=", evaluatorId);
                } else if (HRStringUtils.equals(evaluatorType, "2")) {
                    evaluatorQFilter = new QFilter("evaloutsiderentryid", "=", evaluatorId);
                }
                qFilter.and(evaluatorQFilter);
                //评估对象相关
                QFilter evalObjIdqFilter = new QFilter(field, "in", allObjIdList);
                // Sub-tasks are loaded from bes_evalsubtask; each row of their entryentity is one
                // indicator's saved answer.
                DynamicObject[] subTaskDyns = new HRBaseServiceHelper("bes_evalsubtask")
                        .loadDynamicObjectArray(new QFilter[]{qFilter, evalObjIdqFilter});
                if (subTaskDyns.length != 0) {
                    for (DynamicObject subTaskDyn : subTaskDyns) {
                        long evalObjId = subTaskDyn.getLong(field);
                        DynamicObjectCollection evalColl = subTaskDyn.getDynamicObjectCollection("entryentity");
                        for (DynamicObject dynamicObject : evalColl) {
                            // Only rows for uncached indicators are copied, so values already
                            // taken from the page cache are never replaced by saved ones.
                            if (noCacheIndicatorIdList.contains(dynamicObject.getLong("evalindicatorentryid"))) {
                                ResultObjectDTO resultObjectDTO = new ResultObjectDTO();
                                resultObjectDTO.setIndicatorId(dynamicObject.getLong("evalindicatorentryid"));
                                resultObjectDTO.setIndicatorType(dynamicObject.getString("indicatortype"));
                                resultObjectDTO.setSingleChoice(dynamicObject.getString("singlechoice"));
                                resultObjectDTO.setMultipleChoice(dynamicObject.getString("multiplechoice"));
                                resultObjectDTO.setNumerical(dynamicObject.getBigDecimal("numerical"));
                                // The saved shortanswer field becomes the DTO's evaluate text.
                                resultObjectDTO.setEvaluate(dynamicObject.getString("shortanswer"));
                                resultObjectDTO.setReason(dynamicObject.getString("reason"));
                                resultObjectDTO.setIndicatorClassify(dynamicObject.getString("indicatorclassify"));
                                // Appends to the object's existing list or starts a new one;
                                // wrapping singletonList in an ArrayList keeps later add calls
                                // possible.
                                if (resultMap.containsKey(evalObjId)) {
                                    List<ResultObjectDTO> resultObjectDTOList = resultMap.get(evalObjId);
                                    resultObjectDTOList.add(resultObjectDTO);
                                    resultMap.put(evalObjId, resultObjectDTOList);
                                } else {
                                    resultMap.put(evalObjId, new ArrayList<>(Collections.singletonList(resultObjectDTO)));
                                }
                            }
                        }
                    }
                }
            } else {
                // Maps every indicator id of the content to its type so that the empty results
                // below carry a type.
                Map<Long, String> noCacheIndInfoMap = new HashMap<>(16);
                List<Pair<String, List<DynamicObject>>> indList = evalViewDomainService.getEvalIndGroupByContent(content);
                List<DynamicObject> indicatorEntryList = indList.stream().flatMap(ind -> ind.getValue().stream()).collect(Collectors.toList());
                for (DynamicObject dynamicObject : indicatorEntryList) {
                    String indicatorType = dynamicObject.getString("indicatortype");
                    long indicatorId = dynamicObject.getLong("id");
                    noCacheIndInfoMap.put(indicatorId, indicatorType);
                }
                Map<Long, List<String>> objNameListMap = SerializationUtils.deSerializeFromBase64(view.getPageCache().get("cache_evalobj"));
                Set<Long> objIdSet = objNameListMap.keySet();
                // Every object in cache_evalobj receives one empty result per uncached indicator
                // with only id and type set; objects without any cached result get a new list.
                for (Long objId : objIdSet) {
                    List<ResultObjectDTO> resultObjectDTOList = resultMap.get(objId);
                    if (resultObjectDTOList == null) {
                        resultObjectDTOList = new ArrayList<>(10);
                    }
                    for (Long noCacheIndicatorId : noCacheIndicatorIdList) {
                        // An uncached id that is not among the content's indicators gets a null
                        // type.
                        String indicatorType = noCacheIndInfoMap.get(noCacheIndicatorId);
                        ResultObjectDTO resultObjectDTO = new ResultObjectDTO();
                        resultObjectDTO.setIndicatorId(noCacheIndicatorId);
                        resultObjectDTO.setIndicatorType(indicatorType);
                        resultObjectDTOList.add(resultObjectDTO);
                    }
                    resultMap.put(objId, resultObjectDTOList);
                }
            }
        }
        return resultMap;
    }

    /**
     * 提交全部时，取各评估对象缓存的评估结果
     * value值为所有评估对象的结果值
     *
     * @param view      IFormView
     * @param responseMode 作答方式
     * @param cacheIdList  List<Long> 缓存id集合
     * @param loginParam LoginParamDTO
     * @param evalTask   DynamicObject
     * @param content   DynamicObject
     * @return dyMap
     */
    public Map<Long, List<ResultObjectDTO>> doSubmitAllValid(IFormView view, String responseMode,
                                                              List<Long> cacheIdList, LoginParamDTO loginParam,
                                                              DynamicObject evalTask, DynamicObject content) {
        // Response mode "1" stores results per object under the object id; any other mode stores
        // them per indicator and is delegated to mulSaveResDtoMap, with cacheIdList then holding
        // indicator ids.
        Map<Long, List<ResultObjectDTO>> resultMap = new HashMap<>(16);
        //处理缓存数据
        if (HRStringUtils.equals("1", responseMode)) {
            // Each object with a cache entry contributes its cached results unchanged.
            for (Long objId : cacheIdList) {
                String objMapStr = view.getPageCache().get(String.valueOf(objId));
                if (Objects.nonNull(objMapStr)) {
                    Map<Long, ResultObjectDTO> cacheResultObjectDTOMap = SerializationUtils.deSerializeFromBase64(objMapStr);
                    List<ResultObjectDTO> resultObjectDTOList = new ArrayList<>(cacheResultObjectDTOMap.values());
                    resultMap.put(objId, resultObjectDTOList);
                } else {
                    //无缓存的对象取最后一个对象的缓存，并清空结果值
                    Map<Long, ResultObjectDTO> cacheResultObjectDTOMap = SerializationUtils.deSerializeFromBase64(view.getPageCache().get(String.valueOf(cacheIdList.get(cacheIdList.size() - 1))));
                    for (Map.Entry<Long, ResultObjectDTO> longResultObjectDTOEntry : cacheResultObjectDTOMap.entrySet()) {
                        longResultObjectDTOEntry.getValue().setReason(null);
                        longResultObjectDTOEntry.getValue().setNumerical(null);
                        longResultObjectDTOEntry.getValue().setMultipleChoice(null);
                        longResultObjectDTOEntry.getValue().setSingleChoice(null);
                        longResultObjectDTOEntry.getValue().setEvaluate(null);
                    }
                    view.getPageCache().put(String.valueOf(objId), SerializationUtils.serializeToBase64(cacheResultObjectDTOMap));
                    List<ResultObjectDTO> resultObjectDTOList = new ArrayList<>(cacheResultObjectDTOMap.values());
                    resultMap.put(objId, resultObjectDTOList);
                }
            }
        } else {
            resultMap = mulSaveResDtoMap(view, cacheIdList, loginParam, evalTask, content);
        }
        //只保留缓存评估对象中的结果
        Map<Long, List<String>> evalObjFieldMap = SerializationUtils.deSerializeFromBase64(view.getPageCache().get("cache_evalobj"));
        // Objects missing from cache_evalobj are dropped in both paths, so only objects listed
        // there are returned.
        resultMap.entrySet().removeIf(next -> !evalObjFieldMap.containsKey(next.getKey()));
        return resultMap;
    }

    /**
     * 焦点离开计算总分（缓存更新、页面总分计算值更新、页面缓存更新），返回总分
     *
     * @param view       IFormView
     * @param objId      Long
     * @param evalTask   DynamicObject
     * @param content   DynamicObject
     * @return score BigDecimal
     */
    public BigDecimal deFocusCalcTotalScore(IFormView view, Long objId, DynamicObject evalTask, DynamicObject content) {
        // Score stays null when the total view has no row with indicatortype "C" and
        // indicatorclassify "2".
        BigDecimal score = null;
        // The labelled block lets either loop below leave with break totalUpdate as soon as the
        // total row has been updated.
        totalUpdate:
        {
            //A、C单独缓存
            String evalObjMapStr = view.getPageCache().get(String.valueOf(objId));
            // Single-choice and numerical edits not yet merged wait as JSON under resultObjectDTOA
            // and resultObjectDTOC; each is folded into the object's indicator map, written back
            // and removed, so it is merged only once.
            Map<Long, ResultObjectDTO> indicatorMap = SerializationUtils.deSerializeFromBase64(evalObjMapStr);
            String resultObjectDTOStr = view.getPageCache().get("resultObjectDTOA");
            if (Objects.nonNull(resultObjectDTOStr)) {
                ResultObjectDTO resultObjectDTO = SerializationUtils.fromJsonString(resultObjectDTOStr, ResultObjectDTO.class);
                long indicatorId = resultObjectDTO.getIndicatorId();
                indicatorMap.put(indicatorId, resultObjectDTO);
                evalObjMapStr = SerializationUtils.serializeToBase64(indicatorMap);
                view.getPageCache().put(String.valueOf(objId), evalObjMapStr);
                view.getPageCache().remove("resultObjectDTOA");
            }
            String resultObjectDTOCStr = view.getPageCache().get("resultObjectDTOC");
            if (Objects.nonNull(resultObjectDTOCStr)) {
                ResultObjectDTO resultObjectDTO = SerializationUtils.fromJsonString(resultObjectDTOCStr, ResultObjectDTO.class);
                long indicatorId = resultObjectDTO.getIndicatorId();
                indicatorMap.put(indicatorId, resultObjectDTO);
                evalObjMapStr = SerializationUtils.serializeToBase64(indicatorMap);
                view.getPageCache().put(String.valueOf(objId), evalObjMapStr);
                view.getPageCache().remove("resultObjectDTOC");
            }
            Map<Long, List<ResultObjectDTO>> resultMap = new HashMap<>(1);
            resultMap.put(objId, new ArrayList<>(indicatorMap.values()));
            // calCulTotalScore receives a one-object map; a null result means a required
            // single-choice or numerical answer is missing.
            Map<Long, ResultObjectDTO> totalResultObjectDTOMap = calCulTotalScore(content, resultMap, objId);
            //缓存中已更新，调用渲染
            String totalViewStr = view.getPageCache().get("totalview");
            // totalview holds the page id of the child view whose entryentity rows show the
            // scores.
            if (Objects.nonNull(totalResultObjectDTOMap)) {
                // The total row is the first entryentity row with indicatortype "C" and
                // indicatorclassify "2"; its score comes from the returned map entry for objId.
                IFormView totalView = view.getView(totalViewStr);
                List<DynamicObject> indicatorRows = new ArrayList<>(totalView.getModel()
                        .getDataEntity(true).getDynamicObjectCollection("entryentity"));
                for (int index = 0; index < indicatorRows.size(); index++) {
                    DynamicObject dynamicObject = indicatorRows.get(index);
                    if (dynamicObject.get("indicatortype").equals("C") && dynamicObject.get("indicatorclassify").equals("2")) {
                        ResultObjectDTO scoreResultObjectDTO = totalResultObjectDTOMap.get(objId);
                        score = scoreResultObjectDTO.getNumerical();
                        // The score is set on the row object and through the model at the row
                        // index, refreshed with updateView, and sendFormAction pushes the child
                        // view's changes through the parent view.
                        dynamicObject.set("score", score);
                        totalView.getModel().setValue("score", score, index);
                        totalView.updateView("score", index);
                        view.sendFormAction(totalView);
                        break totalUpdate;
                    }
                }
            } else {
                //结果值置为0
                IFormView totalView = view.getView(totalViewStr);
                List<DynamicObject> indicatorRows = new ArrayList<>(totalView.getModel()
                        .getDataEntity(true).getDynamicObjectCollection("entryentity"));
                for (int index = 0; index < indicatorRows.size(); index++) {
                    DynamicObject dynamicObject = indicatorRows.get(index);
                    if (dynamicObject.get("indicatortype").equals("C") && dynamicObject.get("indicatorclassify").equals("2")) {
                        //总分数置为0
                        int scoreAccuracy = evalTask.getInt("scoreaccuracy");
                        // Here the scale comes from the task's scoreaccuracy, e.g. scale 1 gives
                        // 0.0.
                        score = new BigDecimal("0").setScale(scoreAccuracy);
                        dynamicObject.set("score", score);
                        totalView.getModel().setValue("score", score, index);
                        totalView.updateView("score", index);
                        view.sendFormAction(totalView);
                        break totalUpdate;
                    }
                }
            }
        }
        // Returns the displayed total: zero when required answers are missing, or null when no
        // total row was found.
        return score;
    }

}
