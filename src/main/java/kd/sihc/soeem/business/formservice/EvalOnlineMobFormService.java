/*
 * Drives the mobile online evaluation form. It works out who is evaluating which task and content,
 * loads the current tab by opening child forms into flex panels in the "tabconflex" container, and
 * keeps each row's reason panel in step with the answers. It also collects the child pages'
 * answers into the page cache, recomputes total scores and writes results back through the domain
 * service. State is shared through page-cache keys: getEvalSubStatusMap writes
 * "cache_evaluatorenum", "subTaskField" and "fieldValue", and getResultObjectDTOMap,
 * loadCurTabPage and cacheDataOrSave read them later. getEvalSubStatusMap must therefore run
 * before the others on a given view.
 */
package kd.sihc.soeem.business.formservice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.MobileBillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.bes.business.domain.evalpreview.EvalViewDomainService;
import kd.hrmp.bes.business.domain.evalpreview.EvalViewDomainServiceImpl;
import kd.hrmp.bes.business.domain.evaltask.EvalOnlineValidServiceImpl;
import kd.hrmp.bes.business.domain.evaltask.EvalTaskDomainServiceImpl;
import kd.hrmp.bes.business.domain.login.LoginBizParamDomainService;
import kd.hrmp.bes.business.domain.login.LoginEvalInfoServiceHelper;
import kd.hrmp.bes.common.dto.LoginParamDTO;
import kd.hrmp.bes.common.dto.ResultObjectDTO;
import kd.hrmp.bes.common.enums.EvaluatorTypeEnum;
import kd.sihc.soeem.common.constants.EvalPreviewConstants;
import kd.sihc.soeem.common.constants.tpl.EvaluationTplAreaEnum;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description 移动端在线评价表单处理公共类
 */
public class EvalOnlineMobFormService implements EvalPreviewConstants {
    private static final Log LOG = LogFactory.getLog(EvalOnlineMobFormService.class);

    /**
     * Each instance of this service builds its own domain service objects. evalViewDomainService
     * handles sub-task field resolution, status and result queries, and the result updates in
     * cacheDataOrSave. evalTaskDomainService is used only to resolve the evaluator type enum.
     */
    private final EvalViewDomainService evalViewDomainService = new EvalViewDomainServiceImpl();
    private final EvalTaskDomainServiceImpl evalTaskDomainService = new EvalTaskDomainServiceImpl();

    /**
     * 获取评价参数
     *
     * @param view
     * @return
     */
    public LoginParamDTO getLoginParam(IFormView view) {
        // Login parameters come from three sources, tried in order, and the first that applies
        // returns: a tracked evaluator record named by "evaltaskrealid", then the "imitate"
        // preview mode, then either the bizCustomParam record or the raw URL parameters.
        FormShowParameter formShowParameter = view.getFormShowParameter();
        Object id = formShowParameter.getCustomParam("evaltaskrealid");
        if (Objects.nonNull(id)) {
            // The track record fixes evaluator type "1" and takes the evaluator from
            // "evalinternalper". If the id is present but no record is found, control falls
            // through to the imitate and URL branches instead of failing.
            HRBaseServiceHelper trackService = new HRBaseServiceHelper("soeem_trackevaluatorrea");
            DynamicObject track = trackService.queryOne(id);
            if (Objects.nonNull(track)) {
                LoginParamDTO loginParamDTO = new LoginParamDTO();
                loginParamDTO.setEvalTaskId(track.getLong("evaltask.id"));
                loginParamDTO.setEvalContentId(track.getLong("taskcontentid"));
                loginParamDTO.setEvaluatorType("1");
                loginParamDTO.setEvaluatorId(track.getLong("evalinternalper.id"));
                loginParamDTO.setEvalBody(track.getString("evalbody.id"));
                LOG.info("evalonlinemobform.waithandle.loginParamDTO:{}", loginParamDTO);
                return loginParamDTO;
            }
        }
        // Imitate mode sets only the task and content ids, and a missing parameter becomes 0.
        // Evaluator type, evaluator id and body keep the DTO defaults, so later code branches on
        // "imitate" instead of on these values.
        Object imitate = formShowParameter.getCustomParam("imitate");
        if (imitate != null) {
            LoginParamDTO loginParamDTO = new LoginParamDTO();
            Object taskId = formShowParameter.getCustomParam("taskId");
            // Parameters are parsed through toString, so a non-numeric value makes Long.parseLong
            // throw NumberFormatException. An absent value yields 0.
            loginParamDTO.setEvalTaskId(taskId != null ? Long.parseLong(taskId.toString()) : 0L);
            Object contentId = formShowParameter.getCustomParam("contentId");
            loginParamDTO.setEvalContentId(contentId != null ? Long.parseLong(contentId.toString()) : 0L);
            LOG.info("evalonlinemobform.imitate.loginParamDTO:{}", loginParamDTO);
            return loginParamDTO;
        }
        boolean isOneUrlManyPersonMode = LoginEvalInfoServiceHelper.isOneUrlManyPersonMode(formShowParameter);
        LoginParamDTO loginParamDTO = new LoginParamDTO();
        // The stored bizCustomParam record is used only in single-person mode when "ispoxyrecord"
        // is not "1". Every other case takes its ids straight from the URL parameters in the else
        // branch.
        if (!isOneUrlManyPersonMode && !HRStringUtils.equals(formShowParameter.getCustomParam("ispoxyrecord"), "1")) {
            Object bizCustomParamId = formShowParameter.getCustomParam("bizCustomParam");
            DynamicObject bizCustom = LoginBizParamDomainService.getInstance().queryOne(bizCustomParamId);
            loginParamDTO.setEvalTaskId(bizCustom.getLong("evaltaskid"));
            loginParamDTO.setEvalContentId(bizCustom.getLong("evalcontentid"));
            loginParamDTO.setEvaluatorType(bizCustom.getString("evaluatortype"));
            // An evaluator id of 0 in the stored record means it was not fixed there, so the
            // "evaluatorid" URL parameter is used. For example, a record with 0 and a parameter
            // "1234" gives 1234, and with no parameter the id stays 0.
            if (bizCustom.getLong("evaluatorid") == 0) {
                Object evaluatorId = formShowParameter.getCustomParam("evaluatorid");
                loginParamDTO.setEvaluatorId(evaluatorId != null ? Long.parseLong(evaluatorId.toString()) : 0L);
            } else {
                loginParamDTO.setEvaluatorId(bizCustom.getLong("evaluatorid"));
            }
            loginParamDTO.setEvalBody(bizCustom.getString("evalbody"));
            LOG.info("evalonlinemobform.otherhandle.loginParamDTO:{}", loginParamDTO);
        } else {
            // In this branch each id is read from the URL. The evaluator type defaults to "1" when
            // "evaluatorsource" is absent, the evaluator comes from "employeeId", and the body is
            // always "0".
            Object taskId = formShowParameter.getCustomParam("taskId");
            loginParamDTO.setEvalTaskId(taskId != null ? Long.parseLong(taskId.toString()) : 0L);
            Object contentId = formShowParameter.getCustomParam("contentId");
            loginParamDTO.setEvalContentId(contentId != null ? Long.parseLong(contentId.toString()) : 0L);
            // 设置一个URL多个人的情况
            Object evalType = formShowParameter.getCustomParam("evaluatorsource");
            LOG.info("evalonlinemobform.mulhandle.evalType:{}",evalType);
            if (evalType == null) {
                loginParamDTO.setEvaluatorType("1");
            }else {
                loginParamDTO.setEvaluatorType(evalType.toString());
            }
            Object employeeId = formShowParameter.getCustomParam("employeeId");
            loginParamDTO.setEvaluatorId(employeeId != null ? Long.parseLong(employeeId.toString()) : 0L);
            loginParamDTO.setEvalBody("0");
            LOG.info("evalonlinemobform.mulhandle.loginParamDTO:{}", loginParamDTO);
        }
        return loginParamDTO;
    }

    /**
     * 在页签容器中展示被评人信息及各指标组评价页面
     *
     * @param view
     * @param tabKey
     * @param evalObjType
     * @param evalSubResultEntry
     * @param objectDyn
     * @param indList
     * @param optionMap
     * @param discMap
     * @param scoreAccuracy
     */
    public void showOnePageInfo(IFormView view, String tabKey, String status, String evalObjType, Map<Long, ResultObjectDTO> evalSubResultEntry, DynamicObject objectDyn, List<Pair<String, List<DynamicObject>>> indList, Map<Long, List<DynamicObject>> optionMap, Map<Boolean, List<String>> discMap, int scoreAccuracy) {
        // The cache key is per evaluatee ("onestatus" plus the object id), so each evaluatee tab
        // can remember its own status. An explicit non-empty status always wins, then the cached
        // one, and "B" is the final default.
        String cacheStatus = view.getPageCache().get("onestatus" + objectDyn.getLong("id"));
        if (HRStringUtils.isEmpty(status)) {
            if (cacheStatus != null) {
                status = cacheStatus;
            } else {
                status = "B";
            }
        }
        OperationStatus operationStatus = OperationStatus.EDIT;
        // Statuses "C" and "D" open the group pages read-only. For evaluator types in
        // GNETASKANONTYPE, only btn_annowaiver is hidden, and btn_submitall too when
        // "sidesubmitall" is cached as "D". Every other type loses save, waiver and submit.
        if ("C".equals(status) || "D".equals(status)) {
            operationStatus = OperationStatus.VIEW;
            String evaluateType = view.getPageCache().get("cache_evaluatorenum");
            if (GNETASKANONTYPE.contains(evaluateType)) {
                view.setVisible(false, new String[]{"btn_annowaiver"});
                String cacheSubmit = view.getPageCache().get("sidesubmitall");
                if (HRStringUtils.isNotEmpty(cacheSubmit) && HRStringUtils.equals(cacheSubmit, "D")) {
                    view.setVisible(false, new String[]{"btn_submitall"});
                }
            } else {
                view.setVisible(Boolean.FALSE, new String[]{"btn_save", "btn_waiver", "btn_submit"});
            }
        }
        // 为页签添加内容，把对象信息和指标信息添加到页签中
        List<String> pageIds=new ArrayList<>(16);
        // Panel 0 holds the evaluatee info form and panels 1..n each hold one indicator-group bill
        // page. For example, three groups give panels "flexpan"+tabKey+"0" to "3" and four page
        // ids. The info form gets its status only through the custom parameter, not through
        // setStatus.
        FlexPanelAp flexPanel = addFlexPanelAp(view, tabKey, 0);
        MobileFormShowParameter showParameter = getFormShowParameter("soeem_evalonlineobject", flexPanel.getKey(),
                ShowType.InContainer, status, evalObjType, objectDyn, discMap);
        pageIds.add(showParameter.getPageId());
        view.showForm(showParameter);
        // The loop runs from 1 to indList.size() so that panel numbers start after the info panel
        // at 0. The group is therefore taken with num - 1.
        for (int num = 1; num < indList.size() + 1; num++) {
            FlexPanelAp subFlexPanel = addFlexPanelAp(view, tabKey, num);
            MobileBillShowParameter showBillParameter = getBillOneShowParameter("soeem_evalonline_m_group_mob", subFlexPanel.getKey(),
                    ShowType.InContainer, objectDyn.getLong("id"), indList.get(num - 1), optionMap, evalSubResultEntry, scoreAccuracy);
            pageIds.add(showBillParameter.getPageId());
            showBillParameter.setStatus(operationStatus);
            view.showForm(showBillParameter);
        }
        // The page ids are stored as JSON under the tab key, which replaces any earlier list for
        // the tab. Other code reads this list to locate the child views of a loaded tab.
        view.getPageCache().put(tabKey, SerializationUtils.toJsonString(pageIds));
    }

    /**
     * 在页签容器中展示指标信息及多被评人评价页面
     *
     * @param view
     * @param tabKey
     * @param status
     * @param evalSubResultEntry
     * @param evalObjList
     * @param indDyn
     * @param optionMap
     * @param discMap
     * @param scoreAccuracy
     */
    public void setMulPageInfo(IFormView view, String tabKey, String status, Map<Long, ResultObjectDTO> evalSubResultEntry, List<DynamicObject> evalObjList, DynamicObject indDyn, Map<Long, List<DynamicObject>> optionMap, Map<Boolean, List<String>> discMap, int scoreAccuracy) {
        // Unlike showOnePageInfo, the fallback status is read from the single key
        // "cache_mulstatus", shared by all indicator tabs, and "B" is the default when nothing is
        // cached.
        String cacheStatus = view.getPageCache().get("cache_mulstatus");
        if (HRStringUtils.isEmpty(status)) {
            if (cacheStatus != null) {
                status = cacheStatus;
            } else {
                status = "B";
            }
        }
        OperationStatus operationStatus = OperationStatus.EDIT;
        // A finished status ("C" or "D") hides submit-all and opens the multi-evaluatee bill page
        // in VIEW mode. The problem form above is given no status at all.
        if ("C".equals(status) || "D".equals(status)) {
            view.setVisible(Boolean.FALSE, new String[]{"btn_submitall"});
            operationStatus = OperationStatus.VIEW;
        }
        EvalViewFormService evalViewFormService=new EvalViewFormService();
        evalViewFormService.setInfoStatus(view,"con",status);
        // 为页签添加内容，把对象信息和指标信息添加到页签中

        List<String> pageIds=new ArrayList<>(16);
        FlexPanelAp flexPanel = addFlexPanelAp(view, tabKey, 0);
        // The indicator info form receives only the indicator. Accuracy is added under
        // "scoreAccuracy", a different spelling from the "scoreaccuracy" key the bill pages read,
        // so each form must read its own spelling.
        MobileFormShowParameter showParameter = getFormShowParameter("soeem_evalonlineproblem", flexPanel.getKey(),
                ShowType.InContainer, null, null, indDyn, null);
        showParameter.setCustomParam("scoreAccuracy", scoreAccuracy);
        pageIds.add(showParameter.getPageId());
        view.showForm(showParameter);

        FlexPanelAp subFlexPanel = addFlexPanelAp(view, tabKey, 1);
        // Only the options of this indicator are passed, looked up by its id. If the indicator has
        // no entry in optionMap the list is null and getBillMulShowParameter leaves "optionmap"
        // unset.
        MobileBillShowParameter showBillParameter = getBillMulShowParameter("soeem_evalonline_m_mul_mob", subFlexPanel.getKey(),
                ShowType.InContainer, evalObjList, discMap, indDyn, optionMap.get(indDyn.getLong("id")), evalSubResultEntry, scoreAccuracy);
        pageIds.add(showBillParameter.getPageId());
        showBillParameter.setStatus(operationStatus);
        view.showForm(showBillParameter);
        view.getPageCache().put(tabKey, SerializationUtils.toJsonString(pageIds));
    }

    /**
     * 取得当前分类页签在页签列表中的位置（从1开始）
     *
     * @param tabPage
     * @param tabKey
     * @return
     */
    public int getCurNum(List<String> tabPage, String tabKey) {
        // Returns the 1-based position of tabKey. For example, ["a","b","c"] with "c" gives 3. A
        // key that is not found, or an empty list, also gives 1, the same as the first tab.
        int number = 0;
        for (int num = 0; num < tabPage.size(); num++) {
            if (tabPage.get(num).equals(tabKey)) {
                number = num;
                break;
            }
        }
        return number + 1;
    }

    /**
     * 增加页签容器
     *
     * @param view
     * @param key
     * @param num
     * @return
     */
    private FlexPanelAp addFlexPanelAp(IFormView view, String key, int num) {
        // Each call appends a fresh panel to "tabconflex" with the key "flexpan"+key+num. For
        // example, key "t_5_x" and num 2 give "flexpant_5_x2". Grow 0 stops the panel from
        // stretching to fill the container.
        Container container = view.getControl("tabconflex");
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey("flexpan" + key + num);
        flexPanelAp.setGrow(0);
        container.addControls(Collections.singletonList(flexPanelAp.createControl()));
        return flexPanelAp;
    }

    /**
     * 获取对象信息页面参数
     *
     * @param formId
     * @param targetKey
     * @param showType
     * @param status
     * @param evalObjType
     * @param paramDyn
     * @param discMap
     * @return
     */
    public MobileFormShowParameter getFormShowParameter(String formId, String targetKey, ShowType showType, String status, String evalObjType, DynamicObject paramDyn, Map<Boolean, List<String>> discMap) {
        // "status" and "evaledobjtype" are always set, even when null. The object and the
        // disclaimer map are Base64-serialized only when non-null, so the opened form must handle
        // "paramdyn" or "discMapStr" being absent.
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setTargetKey(targetKey);
        showParameter.getOpenStyle().setShowType(showType);
        showParameter.setCustomParam("status", status);
        showParameter.setCustomParam("evaledobjtype", evalObjType);
        if (paramDyn != null) {
            String paramDynStr = SerializationUtils.serializeToBase64(paramDyn);
            showParameter.setCustomParam("paramdyn", paramDynStr);
        }
        if (discMap != null) {
            String discMapStr = SerializationUtils.serializeToBase64(discMap);
            showParameter.setCustomParam("discMapStr", discMapStr);
        }
        return showParameter;
    }

    /**
     * 指标组评价页面参数
     *
     * @param formId
     * @param targetKey
     * @param showType
     * @param evnLonObjId
     * @param indPair
     * @param optionMap
     * @param evalSubResultEntry
     * @param scoreAccuracy
     * @return
     */
    public MobileBillShowParameter getBillOneShowParameter(String formId, String targetKey, ShowType showType, Long evnLonObjId, Pair<String, List<DynamicObject>> indPair, Map<Long, List<DynamicObject>> optionMap, Map<Long, ResultObjectDTO> evalSubResultEntry, int scoreAccuracy) {
        // The evaluatee id and accuracy are always set. The indicator pair, the full option map
        // covering all indicators and the saved results are serialized only when non-null, so one
        // group page can look up the options of any of its indicators.
        MobileBillShowParameter showParameter = new MobileBillShowParameter();
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setTargetKey(targetKey);
        showParameter.getOpenStyle().setShowType(showType);
        showParameter.setCustomParam("evnlonobjid", evnLonObjId);
        showParameter.setCustomParam("scoreaccuracy", scoreAccuracy);
        if (indPair != null) {
            showParameter.setCustomParam("indicatorpair", SerializationUtils.serializeToBase64(indPair));
        }
        if (optionMap != null) {
            showParameter.setCustomParam("optionmap", SerializationUtils.serializeToBase64(optionMap));
        }
        if (evalSubResultEntry != null) {
            showParameter.setCustomParam("evalSubResultEntry", SerializationUtils.serializeToBase64(evalSubResultEntry));
        }
        return showParameter;
    }

    /**
     * 多被评人评价页面获取页面参数
     *
     * @param formId
     * @param targetKey
     * @param showType
     * @param evalObjList
     * @param discMap
     * @param indDyn
     * @param optionList
     * @param evalSubResultEntry
     * @param scoreAccuracy
     * @return
     */
    public MobileBillShowParameter getBillMulShowParameter(String formId, String targetKey, ShowType showType, List<DynamicObject> evalObjList, Map<Boolean, List<String>> discMap, DynamicObject indDyn, List<DynamicObject> optionList, Map<Long, ResultObjectDTO> evalSubResultEntry, int scoreAccuracy) {
        // In this variant "paramdyn" carries the whole evaluatee list rather than one object.
        // "optionmap" carries the option list of the single indicator, so the multi-evaluatee page
        // must read it as a list, not a map.
        MobileBillShowParameter showParameter = new MobileBillShowParameter();
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setTargetKey(targetKey);
        showParameter.getOpenStyle().setShowType(showType);
        showParameter.setCustomParam("scoreaccuracy", scoreAccuracy);
        if (evalObjList != null) {
            String paramDynStr = SerializationUtils.serializeToBase64(evalObjList);
            showParameter.setCustomParam("paramdyn", paramDynStr);
        }
        if (discMap != null) {
            String discMapStr = SerializationUtils.serializeToBase64(discMap);
            showParameter.setCustomParam("discMapStr", discMapStr);
        }
        if (indDyn != null) {
            String indDynStr = SerializationUtils.serializeToBase64(indDyn);
            showParameter.setCustomParam("indicator", indDynStr);
        }
        if (optionList != null) {
            showParameter.setCustomParam("optionmap", SerializationUtils.serializeToBase64(optionList));
        }
        if (evalSubResultEntry != null) {
            showParameter.setCustomParam("evalSubResultEntry", SerializationUtils.serializeToBase64(evalSubResultEntry));
        }
        return showParameter;
    }

    /**
     * 在变化监听器内设置必填说明文本框是否显示
     *
     * @param view
     * @param args
     */
    public void setInfoVisible(IFormView view, PropertyChangedArgs args) {
        // Only the first change entry is examined, and its row index selects the entry row whose
        // reason card ("cardentryreason") is shown or hidden.
        String name = args.getProperty().getName();
        ChangeData[] changeSet = args.getChangeSet();
        ChangeData changeData = changeSet[0];
        // 获取分值精度
        int scoreAccuracy = view.getFormShowParameter().getCustomParam("scoreaccuracy");
        // 获取当前行索引
        int rowIndex = changeData.getRowIndex();
        DynamicObject dynamicObject = view.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").get(rowIndex);
        CardEntry cardEntry = view.getControl("entryentity");
        // 获取指标类型
        String indicatorType = dynamicObject.getString("indicatortype");
        // 单选显示必填框
        if ("sin_selectbox".equals(name)) {
            String selectBox = dynamicObject.getString("sin_selectbox");
            if (HRStringUtils.isNotEmpty(selectBox)) {
                String needResOpt = dynamicObject.getString("needresopt");
                String[] split = needResOpt.split(",");
                for (String needOpt : split) {
                    int selectInt = Integer.parseInt(selectBox);
                    if (String.valueOf(selectInt).equals(needOpt)) {
                        cardEntry.setChildVisible(true, rowIndex, new String[]{"cardentryreason"});
                        return;
                    }
                }
                cardEntry.setChildVisible(false, rowIndex, new String[]{"cardentryreason"});
                view.getModel().setValue("reason", null, rowIndex);
            }
        } else if (name.startsWith("mul_selecticon")) {
            // 多选显示必填框
            StringBuilder selectBoxStr = getMulInfoColl(dynamicObject);
            if (selectBoxStr.length() > 0) {
                String[] selectBox = selectBoxStr.toString().split(",");
                String needResOpt = dynamicObject.getString("needresopt");
                String[] split = needResOpt.split(",");
                boolean flag = true;
                // Every non-matching pair hides the panel, but the first match shows it and leaves
                // both loops, so the final state is shown exactly when any selected option is
                // listed. For example, selected "1,3" with need "3": "1" hides, then "3" shows and
                // stops. With no match the reason is also cleared.
                for (String select : selectBox) {
                    for (String needOpt : split) {
                        if (select.equals(needOpt)) {
                            cardEntry.setChildVisible(true, rowIndex, new String[]{"cardentryreason"});
                            flag = false;
                            break;
                        }
                        cardEntry.setChildVisible(false, rowIndex, new String[]{"cardentryreason"});

                    }
                    if (!flag) {
                        break;
                    }

                }
                if (flag) {
                    view.getModel().setValue("reason", null, rowIndex);
                }
            } else {
                cardEntry.setChildVisible(false, rowIndex, new String[]{"cardentryreason"});
                view.getModel().setValue("reason", null, rowIndex);
            }
        } else if ("score".equals(name) && "C".equals(indicatorType)) {
            // 打分必填框显示
            if (dynamicObject.getBigDecimal("score") == null) {
                cardEntry.setChildVisible(false, rowIndex, new String[]{"cardentryreason"});
                view.getModel().setValue("reason", null, rowIndex);
                return;
            }
            // Score and bounds are truncated to the task accuracy before comparison, so for
            // accuracy 1 a score of 7.96 is compared as 7.9. "minimum" and "maximum" must be
            // non-null here.
            BigDecimal score = dynamicObject.getBigDecimal("score").setScale(scoreAccuracy, RoundingMode.DOWN);
            BigDecimal minimum = dynamicObject.getBigDecimal("minimum").setScale(scoreAccuracy, RoundingMode.DOWN);
            BigDecimal maximum = dynamicObject.getBigDecimal("maximum").setScale(scoreAccuracy, RoundingMode.DOWN);
            // "isvispass" is set to "0" by setFiledMessage when the entered score was out of
            // range. This handler consumes the flag once, setting it back to "1" and clearing the
            // score, instead of running the reason logic.
            String isVisPass = view.getPageCache().get("isvispass");
            if ("0".equals(isVisPass)) {
                view.getPageCache().put("isvispass", "1");
                view.getModel().setValue("score", null, rowIndex);
                return;
            }
            // 如果必填框最小分值或最大分值不为空，则必须在必填框分值范围之内
            BigDecimal below;
            if (dynamicObject.getBigDecimal("needresscorebelow") != null) {
                below = dynamicObject.getBigDecimal("needresscorebelow").setScale(scoreAccuracy, RoundingMode.DOWN);
            } else {
                below = minimum;
            }
            BigDecimal high;
            if (dynamicObject.getBigDecimal("needresscorehigh") != null) {
                high = dynamicObject.getBigDecimal("needresscorehigh").setScale(scoreAccuracy, RoundingMode.DOWN);
            } else {
                high = maximum;
            }
            int belRes = score.compareTo(below);
            int higRes = score.compareTo(high);
            if (belRes >= 0 && higRes <= 0) {
                cardEntry.setChildVisible(false, rowIndex, new String[]{"cardentryreason"});
                view.getModel().setValue("reason", null, rowIndex);
            } else {
                cardEntry.setChildVisible(true, rowIndex, new String[]{"cardentryreason"});
            }
        }
    }

    /**
     * 单选或打分变化时，将评价结果写入父页面缓存并通知父页面
     *
     * @param args
     * @param view
     */
    public void sendParentViewResultDto(PropertyChangedArgs args, IFormView view) {
        // The changed row is taken from the first change entry. Its own score field is sent even
        // when the change was to the single-choice field.
        DynamicObject indicatorEntity = Arrays.stream(args.getChangeSet()).findFirst().get().getDataEntity();
        BigDecimal score = indicatorEntity.getBigDecimal("score");
        String indicatorClassify = indicatorEntity.getString("indicatorclassify");
        String indicatorType = indicatorEntity.getString("indicatortype");
        ResultObjectDTO resultObjectDTO = new ResultObjectDTO();
        // Only single-choice ("A") and scored ("C") rows report, and never rows of classify "2",
        // which other methods treat as the total indicator. A change to "reason" does not report.
        // For "A" the new value is cast to String and recorded as the choice.
        if ((indicatorType.equals("A") || indicatorType.equals("C")) && !indicatorClassify.equals("2") && !args.getProperty().getName().equals("reason")) {
            resultObjectDTO.setNumerical(score);
            resultObjectDTO.setIndicatorType(indicatorType);
            Long indicatorId = indicatorEntity.getLong("indicatorid");
            resultObjectDTO.setIndicatorId(indicatorId);
            if (HRStringUtils.equals("A", indicatorType)) {
                String newValue = (String) Arrays.stream(args.getChangeSet()).findFirst().get().getNewValue();
                resultObjectDTO.setSingleChoice(newValue);
            }
            // Each type has one slot in the parent cache, so a later change overwrites the earlier
            // one. The "donothing" operation and sendFormAction make the parent round-trip so it
            // can pick the cached DTO up.
            String resultObjectDTOStr = SerializationUtils.toJsonString(resultObjectDTO);
            if (HRStringUtils.equals("A", indicatorType)) {
                view.getParentView().getPageCache().put("resultObjectDTOA", resultObjectDTOStr);
            } else if (HRStringUtils.equals("C", indicatorType)) {
                view.getParentView().getPageCache().put("resultObjectDTOC", resultObjectDTOStr);
            }
            view.getParentView().invokeOperation("donothing");
            view.sendFormAction(view.getParentView());
        }
    }

    /**
     * 打分超出范围时提示并清空分值
     *
     * @param view
     * @param beforeFieldPostBackEvent
     */
    public void setFiledMessage(IFormView view, BeforeFieldPostBackEvent beforeFieldPostBackEvent) {
        // Runs before the typed value is posted, so the range check uses the raw event value
        // rather than the model value. Only scored ("C") rows and the "score" field are checked.
        String fieldKey = beforeFieldPostBackEvent.getKey();
        int rowIndex = beforeFieldPostBackEvent.getRowIndex();
        DynamicObject dynamicObject = view.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").get(rowIndex);
        CardEntry cardEntry = view.getControl("entryentity");
        // 获取分值精度
        int scoreAccuracy = view.getFormShowParameter().getCustomParam("scoreaccuracy");
        // 获取指标类型
        String indicatorType = dynamicObject.getString("indicatortype");
        // 打分必填框显示
        if ("score".equals(fieldKey) && "C".equals(indicatorType)) {
            // An empty or null entry is a clearing of the score, not a range violation, so it
            // passes straight through.
            if (beforeFieldPostBackEvent.getValue() == null || "".equals(beforeFieldPostBackEvent.getValue())) {
                return;
            }
            BigDecimal minimum = dynamicObject.getBigDecimal("minimum").setScale(scoreAccuracy, RoundingMode.DOWN);
            BigDecimal maximum = dynamicObject.getBigDecimal("maximum").setScale(scoreAccuracy, RoundingMode.DOWN);
            // The input is truncated like the bounds. For example, with accuracy 0, min 1 and max
            // 10, input "10.7" becomes 10 and passes, while "0.9" becomes 0 and is rejected.
            BigDecimal score = new BigDecimal(beforeFieldPostBackEvent.getValue().toString()).setScale(scoreAccuracy, RoundingMode.DOWN);
            int newMin = score.compareTo(minimum);
            int newMax = score.compareTo(maximum);
            if (newMin < 0 || newMax > 0) {

                // This flag tells setInfoVisible, on the next score change, to clear the score
                // instead of evaluating whether a reason is needed.
                view.getPageCache().put("isvispass", "0");

                // The tip is rate-limited through "cache_timeflag". The first violation always
                // shows it, and later ones show it only when more than 1000 ms have passed since
                // the last tip shown. The timestamp is updated only when a tip is actually shown.
                String timeStr = view.getPageCache().get("cache_timeflag");
                if (timeStr == null) {
                    view.getPageCache().put("cache_timeflag", String.valueOf(System.currentTimeMillis()));
                    view.showTipNotification(ResManager.loadKDString("评价分值不在要求范围内。", "EvalOnlineMobFormService_0", "hrmp-bes-business", new Object[0]));
                } else {
                    long curTime = System.currentTimeMillis();
                    if ((curTime - Long.parseLong(timeStr)) > 1000) {
                        view.showTipNotification(ResManager.loadKDString("评价分值不在要求范围内。", "EvalOnlineMobFormService_0", "hrmp-bes-business", new Object[0]));
                        view.getPageCache().put("cache_timeflag", String.valueOf(System.currentTimeMillis()));
                    }
                }
                // The rejected score, its reason and the reason panel are all reset so the row
                // returns to an unanswered state.
                view.getModel().setValue("score", null, rowIndex);
                view.getModel().setValue("reason", null, rowIndex);
                cardEntry.setChildVisible(false, rowIndex, new String[]{"cardentryreason"});

            }
        }
    }

    /**
     * 按当前分录数据设置各行说明框是否显示
     *
     * @param view
     * @param scoreAccuracy
     */
    public void setAssignInfoVisible(IFormView view, int scoreAccuracy) {
        // Rebuilds reason-panel visibility for all rows from the stored data, for example after
        // values were filled in. Rows of types "A" and "B" are only ever switched on here and
        // never hidden, and no reason text is cleared.
        DynamicObjectCollection entDynObjColl = view.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        CardEntry cardEntry = view.getControl("entryentity");
        for (int num = 0; num < entDynObjColl.size(); num++) {
            // 获取指标类型
            String indicatorType = entDynObjColl.get(num).getString("indicatortype");
            // A: 单选  B: 多选  C: 打分
            if ("A".equals(indicatorType)) {
                // 选中需说明的选项时显示说明框
                String selectBox = entDynObjColl.get(num).getString("sin_selectbox");
                // Uses the same normalised comparison as setInfoVisible: the selected value is
                // parsed to int and matched against the comma list in needresopt. The first match
                // shows the panel.
                if (HRStringUtils.isNotEmpty(selectBox)) {
                    String needResOpt = entDynObjColl.get(num).getString("needresopt");
                    String[] split = needResOpt.split(",");
                    for (String needOpt : split) {
                        int selectInt = Integer.parseInt(selectBox);
                        if (String.valueOf(selectInt).equals(needOpt)) {
                            cardEntry.setChildVisible(true, num, new String[]{"cardentryreason"});
                            break;
                        }
                    }
                }
            } else if ("B".equals(indicatorType)) {
                // 多选显示必填框
                StringBuilder selectBoxStr = getMulInfoColl(entDynObjColl.get(num));
                if (selectBoxStr.length() > 0) {
                    setMulSelectRes(entDynObjColl, cardEntry, num, selectBoxStr);
                }
            } else if ("C".equals(indicatorType)) {
                // 打分必填框显示
                if (entDynObjColl.get(num).getBigDecimal("score") == null || "2".equals(entDynObjColl.get(num).getString("indicatorclassify"))) {
                    cardEntry.setChildVisible(false, num, new String[]{"cardentryreason"});
                    continue;
                }
                BigDecimal score = entDynObjColl.get(num).getBigDecimal("score").setScale(scoreAccuracy, RoundingMode.DOWN);
                BigDecimal minimum = entDynObjColl.get(num).getBigDecimal("minimum").setScale(scoreAccuracy, RoundingMode.DOWN);
                BigDecimal maximum = entDynObjColl.get(num).getBigDecimal("maximum").setScale(scoreAccuracy, RoundingMode.DOWN);
                // 如果必填框最小分值或最大分值不为空，则必须在必填框分值范围之内
                BigDecimal below;
                if (entDynObjColl.get(num).getBigDecimal("needresscorebelow") != null) {
                    below = entDynObjColl.get(num).getBigDecimal("needresscorebelow").setScale(scoreAccuracy, RoundingMode.DOWN);
                } else {
                    below = minimum;
                }
                BigDecimal high;
                if (entDynObjColl.get(num).getBigDecimal("needresscorehigh") != null) {
                    high = entDynObjColl.get(num).getBigDecimal("needresscorehigh").setScale(scoreAccuracy, RoundingMode.DOWN);
                } else {
                    high = maximum;
                }
                int belRes = score.compareTo(below);
                int higRes = score.compareTo(high);
                // This is the inverse of the in-band test in setInfoVisible. For example, with
                // band [60, 90], a stored 45 shows the panel and 75 leaves it as it was.
                if (belRes < 0 || higRes > 0) {
                    cardEntry.setChildVisible(true, num, new String[]{"cardentryreason"});
                }
            }
        }
    }

    /**
     * 设置多选指标的说明必填框是否可见
     *
     * @param entDynObjColl
     * @param cardEntry
     * @param num
     * @param selectBoxStr
     */
    private void setMulSelectRes(DynamicObjectCollection entDynObjColl, CardEntry cardEntry, int num, StringBuilder selectBoxStr) {
        // Shows the reason panel on the first selected position that appears in needresopt and
        // returns. With no match the visibility is left unchanged, not hidden.
        String[] selectBox = selectBoxStr.toString().split(",");
        String needResOpt = entDynObjColl.get(num).getString("needresopt");
        String[] split = needResOpt.split(",");
        for (String select : selectBox) {
            for (String needOpt : split) {
                if (select.equals(needOpt)) {
                    cardEntry.setChildVisible(true, num, new String[]{"cardentryreason"});
                    return;
                }
            }
        }
    }

    /**
     * 缓存评价人类型、子任务过滤字段和值，返回被评人子任务的评价状态
     *
     * @param view
     * @param evalTaskId
     * @param evalContentId
     * @param evalObjType
     * @param loginParam
     * @return
     */
    public Map<Long, String> getEvalSubStatusMap(IFormView view, Long evalTaskId, Long evalContentId, String evalObjType, LoginParamDTO loginParam) {
        // The evaluator type enum is derived from the task and content. When it cannot be
        // resolved, "1" is cached and an empty status map is returned, so callers see no statuses.
        EvaluatorTypeEnum evaluatorEnum = evalTaskDomainService.getEvaluatorTypeEnumByTask(evalTaskId, evalContentId);
        if (evaluatorEnum == null) {
            view.getPageCache().put("cache_evaluatorenum", "1");
            return new HashMap<>(1);
        }
        // The cached enum code is read later by showOnePageInfo, loadCurTabPage, setOneBtnVis and
        // cacheDataOrSave.
        view.getPageCache().put("cache_evaluatorenum", evaluatorEnum.getCode());
        // Preview mode stops after caching the enum, so "subTaskField" and "fieldValue" are not
        // written for this call.
        if (view.getFormShowParameter().getCustomParam("imitate") != null) {
            return new HashMap<>(0);
        }
        // 根据评价人类型确定子任务过滤字段和值
        String evaluatorType = loginParam.getEvaluatorType();
        long evaluatorId = loginParam.getEvaluatorId();
        // 返回子任务ID过滤属性
        String subTaskField = evalViewDomainService.getEvalSubTaskFieldByEnum(evaluatorEnum, (new boolean[]{"2".equals(evaluatorType)}));
        view.getPageCache().put("subTaskField", subTaskField);
        // "fieldValue" is cached only for the three recognised fields, and each of them queries
        // statuses filtered by [field, evaluatorId]. The result maps evaluatee id to status code.
        // Any other field returns an empty map and leaves an earlier "fieldValue" in place.
        if ("evaluatoranonentryid".equals(subTaskField)) {
            view.getPageCache().put("fieldValue", String.valueOf(evaluatorId));
            return evalViewDomainService.getEvalSubStatusWithObjEntry(evalTaskId, evalContentId, evalObjType, new Object[]{subTaskField, evaluatorId});
            // 内外部评价返回子任务对象数组
        } else if ("evaloutsiderentryid".equals(subTaskField) || "evalinternalper".equals(subTaskField)) {
            view.getPageCache().put("fieldValue", String.valueOf(evaluatorId));
            return evalViewDomainService.getEvalSubStatusWithObjEntry(evalTaskId, evalContentId, evalObjType, new Object[]{subTaskField, evaluatorId});
        }
        return new HashMap<>(1);
    }

    /**
     * 加载当前tab页具体信息
     *
     * @param view
     * @param tabKey
     * @param loginParam
     * @param evalTaskId
     * @param evalContentId
     * @param evalTask
     * @param evalContent
     * @param evalObjType
     * @param responseMode
     */
    public void loadCurTabPage(IFormView view, String tabKey, LoginParamDTO loginParam, Long evalTaskId, Long evalContentId, DynamicObject evalTask, DynamicObject evalContent, String evalObjType, String responseMode) {

        // Called first because it fills the evaluator-enum, sub-task-field and field-value cache
        // entries that the rest of this method and getResultObjectDTOMap read.
        Map<Long, String> evalSubStatusMap = getEvalSubStatusMap(view, evalTaskId, evalContentId, evalObjType, loginParam);

        String evaluateType = view.getPageCache().get("cache_evaluatorenum");
        List<DynamicObject> evalObjList;
        // For evaluator enum "1" the evaluatee list is not filtered by the status map. Every other
        // type passes the map so that only evaluatees with a sub-task are returned.
        if ("1".equals(evaluateType)) {
            evalObjList = evalViewDomainService.getEvalObjByEntryId(evalContent, null);
        } else {
            evalObjList = evalViewDomainService.getEvalObjByEntryId(evalContent, evalSubStatusMap);
        }
        if (evalObjList == null || evalObjList.size() == 0) {
            return;
        }
        List<Pair<String, List<DynamicObject>>> indList = evalViewDomainService.getEvalIndGroupByContent(evalContent);
        Map<Long, List<DynamicObject>> optionMap = evalViewDomainService.getEvalIndOptionByContent(evalContent);
        Map<Boolean, List<String>> discMap = evalViewDomainService.getEvalDiscByContent(evalContent);
        int scoreAccuracy = evalTask.getInt("scoreaccuracy");
        long objId = 0L;
        // A tab key with exactly three "_" parts carries the id in its middle part, for example
        // "t_1001_x" gives 1001. Any other key falls back to the model's "tabpageinfoid".
        String[] str = tabKey.split("_");
        if (str.length == 3) {
            // 页签key中含被评人或指标id
            objId = Long.parseLong(str[1]);
        } else {
            // 否则取当前页签信息id
            objId = view.getModel().getDataEntity().getLong("tabpageinfoid");
        }
        // responsemode 不为 1：按指标展示
        if (!HRStringUtils.equals(responseMode, "1")) {
            // 把评价该指标还未暂存的评分结果 放入到指标对应的被评人指标总分结果中
            mulPerPutScoreCache(view, evalContent);
            DynamicObject indDyn = null;
            // Scans every group for the tab's indicator. The last match wins, and its group name
            // is cached as "cache_groupname" for the pages shown next.
            for (Pair<String, List<DynamicObject>> pairInd : indList) {
                for (DynamicObject indicator : pairInd.getValue()) {
                    if (indicator.getLong("id") == objId) {
                        indDyn = indicator;
                        view.getPageCache().put("cache_groupname", pairInd.getKey());
                    }
                }
            }
            if (indDyn == null) {
                return;
            }

            String status = "";
            // 取评价对象的评价状态，遇到待评价即停止
            for (DynamicObject evalObj : evalObjList) {
                status = evalSubStatusMap.get(evalObj.getLong("id"));
                if ("B".equals(status)) {
                    break;
                }
            }
            // The indicator itself is passed, so the local result cache is looked up under the
            // indicator id. That is the key the by-indicator branch of cacheDataOrSave writes.
            Map<Long, ResultObjectDTO> evalSubResultEntry = getResultObjectDTOMap(view, status, evalTaskId, evalContentId, evalObjType, responseMode, indDyn);
            // 设置多被评人指标评价页面
            setMulPageInfo(view, tabKey, status, evalSubResultEntry, evalObjList, indDyn, optionMap, discMap, scoreAccuracy);
            // responsemode 为 1：按被评人展示
        } else {
            DynamicObject objectDyn = null;
            // The last evaluatee whose id equals the tab's id is used. If none matches, the tab is
            // left empty.
            for (DynamicObject evalObj : evalObjList) {
                if (evalObj.getLong("id") == objId) {
                    objectDyn = evalObj;
                }
            }
            if (objectDyn == null) {
                return;
            }
            String status = evalSubStatusMap.get(objectDyn.getLong("id"));
            // 设置分数结果
            Map<Long, ResultObjectDTO> evalSubResultEntry = getResultObjectDTOMap(view, status, evalTaskId, evalContentId, evalObjType, responseMode, objectDyn);
            // The evaluatee's results are wrapped in a single-entry map for calCulTotalScore. When
            // a result comes back, it is stored under the total indicator's id, replacing any
            // total result already in the map.
            List<ResultObjectDTO> indicatorResultObjectDTOList = evalSubResultEntry.values().stream().collect(Collectors.toList());
            Map<Long, List<ResultObjectDTO>> resultMap = new HashMap<>(1);
            resultMap.put(objId, indicatorResultObjectDTOList);
            Map<Long, ResultObjectDTO> resultObjectDTOMap = new EvalOnlineButtonFormService().calCulTotalScore(evalContent, resultMap, objId);
            if (Objects.nonNull(resultObjectDTOMap)) {
                ResultObjectDTO resultObjectDTO = resultObjectDTOMap.get(objId);
                evalSubResultEntry.put(resultObjectDTO.getIndicatorId(), resultObjectDTO);
            }
            // 评价状态为 D 时清空各指标分值
            if (HRStringUtils.equals(status, "D")) {
                for (Map.Entry<Long, ResultObjectDTO> resultObjectDTOEntry : evalSubResultEntry.entrySet()) {
                    Long indicatorId = resultObjectDTOEntry.getKey();
                    ResultObjectDTO resultObjectDTO = resultObjectDTOEntry.getValue();
                    resultObjectDTO.setNumerical(null);
                    evalSubResultEntry.put(indicatorId, resultObjectDTO);
                }
            }
            EvalViewFormService evalViewFormService=new EvalViewFormService();
            boolean isTotalShow=evalViewFormService.isPerTotalShow(responseMode,evalContent.getString("indicatorevaltype"));
            if(isTotalShow){
                // The total DTO here is the same object placed in evalSubResultEntry. Under status
                // "D" its numerical value is therefore already null, and "cache_total" is not
                // rewritten.
                if (Objects.nonNull(resultObjectDTOMap)) {
                    ResultObjectDTO resultObjectDTO = resultObjectDTOMap.get(objId);
                    if (Objects.nonNull(resultObjectDTO.getNumerical())) {
                        view.getPageCache().put("cache_total", resultObjectDTO.getNumerical().toString());
                    }
                } else {
                    // Without a computed total, the stored total-indicator value is formatted at
                    // the task accuracy so that the other page can show it.
                    String totalValue = getTotalValue(scoreAccuracy, evalSubResultEntry);
                    // 保存总分指标值到缓存 ，使总分指标值能在另一页面中显示
                    view.getPageCache().put("cache_total", totalValue);
                }
            }else {
                view.getPageCache().put("cache_total", null);
            }

            // 设置基础信息按钮是否显示
            if (!GNETASKANONTYPE.contains(evaluateType)) {
                setOneBtnVis(view, evalTask);
            }
            // 设置被评人信息及指标组页面
            showOnePageInfo(view, tabKey, status, evalObjType, evalSubResultEntry, objectDyn, indList, optionMap, discMap, scoreAccuracy);
        }
    }

    /**
     * 基础信息按钮显示/隐藏设置
     *
     * @param view
     * @param evalTask
     */
    public void setOneBtnVis(IFormView view, DynamicObject evalTask) {
        String evaluateType = view.getPageCache().get("cache_evaluatorenum");
        // All three buttons are first shown and then selectively hidden, so the result does not
        // depend on what an earlier tab did. Types in GNETASKTYPE keep submit, with save hidden
        // for anonymous types and waiver kept only when the task's "allow" is "1". Other types
        // keep only submit.
        view.setVisible(Boolean.TRUE, new String[]{"btn_save", "btn_waiver", "btn_submit"});
        if (GNETASKTYPE.contains(evaluateType)) {
            if (GNETASKANONTYPE.contains(evaluateType)) {
                view.setVisible(Boolean.FALSE, new String[]{"btn_save"});
            }
            String allow = evalTask.getString("allow");
            if (!HRStringUtils.equals("1", allow)) {
                view.setVisible(Boolean.FALSE, new String[]{"btn_waiver"});
            }
        } else {
            view.setVisible(Boolean.FALSE, new String[]{"btn_save", "btn_waiver"});
        }
    }


    /**
     * 缓存各评价页面的结果，按被评人作答时同时计算总分并更新评价子任务结果
     *
     * @param view
     * @param evalTask
     * @param evalContent
     * @param pageIdAll
     */
    public void cacheDataOrSave(IFormView view, DynamicObject evalTask, DynamicObject evalContent, List<String> pageIdAll) {
        // Scoring applies unless the content's indicator evaluation type is "10". When scoring
        // applies, single-choice answers get their option scores in setResultObjDTO.
        String cordScoreString = evalContent.getString("indicatorevaltype");
        boolean isCordScore = !HRStringUtils.equals("10", cordScoreString);
        String evalObjType = evalTask.getString("evaledobjtype");
        String responseMode = evalTask.getString("responsemode");
        Map<Long, List<ResultObjectDTO>> resultMap = new HashMap<>(16);
        // responsemode 为 1：按被评人缓存各指标结果
        if ("1".equals(responseMode)) {
            if (pageIdAll == null || pageIdAll.size() <= 0) {
                return;
            }
            Map<Long, ResultObjectDTO> map = new HashMap<>(16);
            Long evnLonObjId = 0L;
            try {
                for (String pageId : pageIdAll) {
                    IFormView formView = view.getView(pageId);
                    DynamicObjectCollection dynObjColl = formView.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
                    evnLonObjId = dynObjColl.get(0).get("evnlonobjid") != null ? dynObjColl.get(0).getLong("evnlonobjid") : 0L;
                    List<ResultObjectDTO> resultObjList = new ArrayList<>(dynObjColl.size());
                    for (DynamicObject dynObj : dynObjColl) {
                        ResultObjectDTO resultObjectDTO = new ResultObjectDTO();
                        setResultObjDTO(dynObj, resultObjectDTO, isCordScore, evalContent);
                        resultObjList.add(resultObjectDTO);
                        map.put(dynObj.getLong("indicatorid"), resultObjectDTO);
                    }
                    List<ResultObjectDTO> resultObjectDTOS = resultMap.get(evnLonObjId);
                    if (resultObjectDTOS != null && resultObjectDTOS.size() > 0) {
                        resultObjList.addAll(resultObjectDTOS);
                    }
                    resultMap.put(evnLonObjId, resultObjList);
                }
            } catch (Exception exception) {
                LOG.info("evalonlinemobform.cacheDataOrSave.oneerror:{}", exception);
            }
            // The per-evaluatee cache is written before setTotalScoreCache runs, because that
            // method reads this entry back to patch in the total.
            String mapStr = SerializationUtils.serializeToBase64(map);
            view.getPageCache().put(evnLonObjId.toString(), mapStr);
            // 检查当前评价子任务指标计算总分时必填项是否已经填写,没有填写则清空总分指标结果,有填写则正常计算总分并缓存
            resultMap = setTotalScoreCache(view, evnLonObjId, evalContent, resultMap);
            // Preview mode keeps results in the page cache only and never writes them back.
            if (view.getFormShowParameter().getCustomParam("imitate") != null) {
                return;
            }
            String subTaskField = view.getPageCache().get("subTaskField");
            String fieldValue = view.getPageCache().get("fieldValue");
            // Persistence uses the filter cached by getEvalSubStatusMap, so "fieldValue" must hold
            // a numeric id. For the internal and outsider fields the write is skipped when the
            // evaluator enum is "1".
            if ("evaluatoranonentryid".equals(subTaskField)) {
                evalViewDomainService.updateEvalObjByEntry(evalTask.getLong("id"), evalContent.getLong("id"), evalObjType, evnLonObjId, resultMap, new Object[]{subTaskField, Long.parseLong(fieldValue)});
            } else if ("evaloutsiderentryid".equals(subTaskField) || "evalinternalper".equals(subTaskField)) {
                String evaluateType = view.getPageCache().get("cache_evaluatorenum");
                if (!"1".equals(evaluateType)) {
                    evalViewDomainService.updateEvalObjByEntry(evalTask.getLong("id"), evalContent.getLong("id"), evalObjType, evnLonObjId, resultMap, new Object[]{subTaskField, Long.parseLong(fieldValue)});
                }

            }
            // 其他模式：按指标缓存各被评人结果
        } else {
            // By-indicator mode: each row is one evaluatee's answer to the indicator of the page.
            // The map is keyed by evaluatee id and cached under the indicator id, without
            // computing totals or persisting.
            if (pageIdAll == null || pageIdAll.size() <= 0) {
                return;
            }
            Map<Long, ResultObjectDTO> map = new HashMap<>(16);
            long indicatorId = 0L;
            try {
                for (String pageId : pageIdAll) {
                    IFormView formView = view.getView(pageId);
                    DynamicObjectCollection dynObjColl = formView.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
                    indicatorId = dynObjColl.get(0).get("indicatorid") != null ? dynObjColl.get(0).getLong("indicatorid") : 0L;
                    for (DynamicObject dynObj : dynObjColl) {
                        ResultObjectDTO resultObjectDTO = new ResultObjectDTO();
                        long evnLonObjId = dynObj.getLong("evnlonobjid");
                        setResultObjDTO(dynObj, resultObjectDTO, isCordScore, evalContent);
                        map.put(evnLonObjId, resultObjectDTO);
                    }
                }
            } catch (Exception exception) {
                LOG.info("evalonlinemobform.cacheDataOrSave.mulerror:{}", exception);
            }
            String mapStr = SerializationUtils.serializeToBase64(map);
            view.getPageCache().put(Long.toString(indicatorId), mapStr);
        }

    }

    /**
     * 检查当前评价子任务指标计算总分时必填项是否已经填写,没有填写则清空总分指标结果并缓存,有填写则正常计算总分并缓存
     *
     * @param view
     * @param evnLonObjId
     * @param evalContent
     * @param resultMap
     */
    private Map<Long, List<ResultObjectDTO>> setTotalScoreCache(IFormView view, Long evnLonObjId, DynamicObject evalContent, Map<Long, List<ResultObjectDTO>> resultMap) {
        // Nothing to total for an empty map. Totals are computed only when the content is scored,
        // meaning its indicator evaluation type is not "10".
        if (resultMap.size() == 0) {
            return resultMap;
        }
        String indicatorEvalType = evalContent.getString("indicatorevaltype");
        if (!HRStringUtils.equals("10", indicatorEvalType)) {
            List<Long> mustFillIndIds = new EvalOnlineValidServiceImpl().calScoreMustFillIndIds(evalContent);

            boolean mustIndUnfilled = Boolean.FALSE;
            // Across all gathered results, an unanswered single choice or a null score on a
            // must-fill indicator marks the total as not computable. The first such case ends the
            // scan.
            List<ResultObjectDTO> evalResultList = resultMap.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
            for (ResultObjectDTO resultObjectDTO : evalResultList) {
                long indicatorId = resultObjectDTO.getIndicatorId();
                String indicatorType = resultObjectDTO.getIndicatorType();
                if (HRStringUtils.equals(indicatorType, "A")) {
                    String singleChoice = resultObjectDTO.getSingleChoice();
                    if (StringUtils.isEmpty(singleChoice)) {
                        if (mustFillIndIds.contains(indicatorId)) {
                            mustIndUnfilled = Boolean.TRUE;
                            break;
                        }
                    }
                } else if (HRStringUtils.equals(indicatorType, "C")) {
                    BigDecimal optScore = resultObjectDTO.getNumerical();
                    if (Objects.isNull(optScore)) {
                        if (mustFillIndIds.contains(indicatorId)) {
                            mustIndUnfilled = Boolean.TRUE;
                            break;
                        }
                    }
                }

            }

            if (mustIndUnfilled) {
                List<ResultObjectDTO> resultObjectDTOList = resultMap.get(evnLonObjId);
                List<Long> indIdList = resultObjectDTOList.stream().map(resultObjectDTO -> resultObjectDTO.getIndicatorId()).collect(Collectors.toList());
                /**
                 * 获取总分指标id
                 */
                DynamicObjectCollection indicatorSubEntry = evalContent.getDynamicObjectCollection("indicatorsubentry");
                // The total indicator is the first content row with classify "2" and type "C". If
                // there is none the id stays 0 and the clearing below is skipped.
                long totalIndicatorId = 0L;
                for (DynamicObject indDynamicObject : indicatorSubEntry) {
                    if (HRStringUtils.equals("2", indDynamicObject.getString("indicatorclassify")) && HRStringUtils.equals(indDynamicObject.getString("indicatortype"), "C")) {
                        totalIndicatorId = indDynamicObject.getLong("id");
                        break;
                    }

                }

                /**
                 * 清空总分指标分值并缓存
                 */
                if (indIdList.contains(totalIndicatorId)) {
                    long finalTotalIndicatorId = totalIndicatorId;
                    ResultObjectDTO totalResultObjectDTO = resultObjectDTOList.stream().filter(resultObjectDTO -> resultObjectDTO.getIndicatorId() == finalTotalIndicatorId).findFirst().get();
                    resultObjectDTOList.remove(totalResultObjectDTO);
                    totalResultObjectDTO.setNumerical(null);
                    resultObjectDTOList.add(totalResultObjectDTO);
                    resultMap.put(evnLonObjId, resultObjectDTOList);

                    Map<Long, ResultObjectDTO> objIdTotalResultObjectDTOMap = new HashMap<>(1);
                    objIdTotalResultObjectDTOMap.put(evnLonObjId, totalResultObjectDTO);
                    String totalScoreMapStr = SerializationUtils.serializeToBase64(objIdTotalResultObjectDTOMap);
                    view.getPageCache().put("TOTAL_SCORE" + evnLonObjId, totalScoreMapStr);

                    String oneEvalObjMapStr = view.getPageCache().get(String.valueOf(evnLonObjId));
                    Map<Long, ResultObjectDTO> evalObjMap = SerializationUtils.deSerializeFromBase64(oneEvalObjMapStr);
                    evalObjMap.put(totalIndicatorId, totalResultObjectDTO);
                    oneEvalObjMapStr = SerializationUtils.serializeToBase64(evalObjMap);
                    view.getPageCache().put(evnLonObjId.toString(), oneEvalObjMapStr);
                    return resultMap;

                }


            }


            // Otherwise the totals of every evaluatee are computed. This evaluatee's total is
            // cached and merged into its per-evaluatee cache under the total's indicator id, and
            // the returned lists carry the new total in place of the old one.
            Map<Long, ResultObjectDTO> objIdTotalResultObjectDTOMap = updateTotalScore(evalContent, resultMap);
            String totalScoreMapStr = SerializationUtils.serializeToBase64(objIdTotalResultObjectDTOMap);
            view.getPageCache().put("TOTAL_SCORE" + evnLonObjId, totalScoreMapStr);
            ResultObjectDTO resultObjectDTO = objIdTotalResultObjectDTOMap.get(evnLonObjId);

            String oneEvalObjMapStr = view.getPageCache().get(String.valueOf(evnLonObjId));

            Map<Long, ResultObjectDTO> evalObjMap = SerializationUtils.deSerializeFromBase64(oneEvalObjMapStr);
            evalObjMap.put(resultObjectDTO.getIndicatorId(), resultObjectDTO);
            oneEvalObjMapStr = SerializationUtils.serializeToBase64(evalObjMap);
            view.getPageCache().put(evnLonObjId.toString(), oneEvalObjMapStr);
            return reInstallSaveResultObjectDTOMap(resultMap, objIdTotalResultObjectDTOMap);
        }
        return resultMap;
    }


    /**
     * 构造缓存的ResultObjectDTO对象
     *
     * @param dynObj
     * @param resultObjectDTO
     * @param isCordScore
     */
    private void setResultObjDTO(DynamicObject dynObj, ResultObjectDTO resultObjectDTO, Boolean isCordScore, DynamicObject content) {

        // Copies the row into the DTO. Multiple choice is stored as 1-based positions, for example
        // "1,3", so that setPageEntryLineValue can restore the checkboxes.
        long indicatorId = dynObj.getLong("indicatorid");
        resultObjectDTO.setIndicatorId(indicatorId);
        String indicatorType = dynObj.getString("indicatortype");
        resultObjectDTO.setIndicatorType(indicatorType);
        String indicatorClassify = dynObj.getString("indicatorclassify");
        resultObjectDTO.setIndicatorClassify(indicatorClassify);
        String selectBox = dynObj.getString("sin_selectbox");
        resultObjectDTO.setSingleChoice(selectBox);
        StringBuilder stringBuilder = getMulInfoColl(dynObj);
        resultObjectDTO.setMultipleChoice(stringBuilder.toString());
        // For a scored single-choice row, the score is the option score whose indicator and
        // sequence match the selection; the last match wins and with no match it stays unset.
        // Every other row keeps its own "score" field.
        if (HRStringUtils.equals("A", indicatorType) && isCordScore) {

            DynamicObjectCollection optSubEntry = content.getDynamicObjectCollection("optsubentry");
            for (DynamicObject optDynamicObject : optSubEntry) {
                if (optDynamicObject.getLong("indicator") == indicatorId && HRStringUtils.equals(optDynamicObject.getString("optsindicaseq"), selectBox)) {
                    resultObjectDTO.setNumerical(optDynamicObject.getBigDecimal("optscore"));
                }
            }
        } else {
            resultObjectDTO.setNumerical(dynObj.getBigDecimal("score"));
        }

        String evaluate = dynObj.getString("evaluate");
        resultObjectDTO.setEvaluate(evaluate);
        String reason = dynObj.getString("reason");
        resultObjectDTO.setReason(reason);
    }

    /**
     * 取得多选项的逗号分隔字符串
     *
     * @param dynObj
     * @return
     */
    public StringBuilder getMulInfoColl(DynamicObject dynObj) {
        // Walks the checkbox field names in MUL_SELECTSICON. For each checked field, the digits of
        // its name plus 1 give a 1-based position, so "mul_selecticon2" yields 3. The trailing
        // comma is removed, and an empty builder means nothing is checked.
        StringBuilder stringBuilder = new StringBuilder();
        for (String str : MUL_SELECTSICON) {
            if (dynObj.getBoolean(str)) {
                String numStr = str.replaceAll("[^0-9]", "");
                int num = Integer.parseInt(numStr) + 1;
                stringBuilder.append(num);
                stringBuilder.append(',');
            }
        }
        if (stringBuilder.length() > 0) {
            stringBuilder.deleteCharAt(stringBuilder.length() - 1);
        }
        return stringBuilder;
    }

    /**
     * 规格化打开的指标评价页面值
     *
     * @param view
     * @param pcLayout
     * @param evalSubResultEntry
     * @param paramStr
     */
    public void setPageEntryValue(IFormView view, String pcLayout, Map<Long, ResultObjectDTO> evalSubResultEntry, String paramStr) {
        // Each row's result is found by the long value of the field named by paramStr. Rows with
        // no matching result are left untouched.
        DynamicObjectCollection dynObjectColl = view.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        for (int num = 0; num < dynObjectColl.size(); num++) {
            ResultObjectDTO resultObjectDTO = evalSubResultEntry.get(dynObjectColl.get(num).getLong(paramStr));
            setPageEntryLineValue(view, pcLayout, resultObjectDTO, num);
        }
    }

    /**
     * 将评价结果写入指定分录行
     *
     * @param view
     * @param pcLayout
     * @param resultObjectDTO
     * @param index
     */
    public void setPageEntryLineValue(IFormView view, String pcLayout, ResultObjectDTO resultObjectDTO, int index) {
        // A null result leaves the row unchanged. This reverses getMulInfoColl: "1,3" checks the
        // fields ending 0 and 2, or the "_dire" variants when pcLayout is "20". Boxes are only
        // ever checked, never cleared.
        if (resultObjectDTO != null) {
            view.getModel().setValue("sin_selectbox", resultObjectDTO.getSingleChoice(), index);
            String multipleChoice = resultObjectDTO.getMultipleChoice();
            if (!HRStringUtils.isBlank(multipleChoice)) {
                String[] split = multipleChoice.split(",");
                String selectIcon = "mul_selecticon";
                if (HRStringUtils.equals(pcLayout, "20")) {
                    selectIcon = "mul_selecticon_dire";
                }
                for (String str : split) {
                    int num = Integer.parseInt(str) - 1;
                    view.getModel().setValue(selectIcon + num, Boolean.TRUE, index);
                }
            }
            // Score, evaluate and reason are written even when null, which clears any earlier
            // value in the row.
            view.getModel().setValue("score", resultObjectDTO.getNumerical(), index);
            view.getModel().setValue("evaluate", resultObjectDTO.getEvaluate(), index);
            view.getModel().setValue("reason", resultObjectDTO.getReason(), index);
        }
    }

    /**
     * 取得所有指标缓存结果的对象数组
     *
     * @param view
     * @param status
     * @param evalTaskId
     * @param evalContentId
     * @param evalObjType
     * @param responseMode
     * @param objectDyn
     * @return
     */
    public Map<Long, ResultObjectDTO> getResultObjectDTOMap(IFormView view, String status, long evalTaskId, long evalContentId, String evalObjType, String responseMode, DynamicObject objectDyn) {
        Map<Long, ResultObjectDTO> evalSubResultEntry;
        // The local cache is keyed by the id of the given object, which is an evaluatee in
        // by-evaluatee tabs and an indicator in by-indicator tabs.
        String subTaskField = view.getPageCache().get("subTaskField");
        String fieldValue = view.getPageCache().get("fieldValue");
        // 获取本地缓存
        String resultStr = view.getPageCache().get(objectDyn.get("id").toString());
        // Preview mode never queries the backend: it uses the cache or an empty map.
        if (view.getFormShowParameter().getCustomParam("imitate") != null) {
            if (resultStr == null) {
                evalSubResultEntry = new HashMap<>(1);
            } else {
                evalSubResultEntry = SerializationUtils.deSerializeFromBase64(resultStr);
            }
            return evalSubResultEntry;
        }
        // 如果评价状态是空，且缓存为空，则从后台获取评价结果
        if (HRStringUtils.isEmpty(status) && resultStr == null) {
            if ("evaluatoranonentryid".equals(subTaskField)) {
                evalSubResultEntry = evalViewDomainService.getEvalSubResultEntry(evalTaskId, evalContentId, evalObjType, responseMode, objectDyn.getLong("id"), new Object[]{subTaskField, Long.parseLong(fieldValue)});
            } else if ("evaloutsiderentryid".equals(subTaskField) || "evalinternalper".equals(subTaskField)) {
                evalSubResultEntry = evalViewDomainService.getEvalSubResultEntry(evalTaskId, evalContentId, evalObjType, responseMode, objectDyn.getLong("id"), new Object[]{subTaskField, Long.parseLong(fieldValue)});
            } else {
                evalSubResultEntry = new HashMap<>(1);
            }
        } else if (HRStringUtils.isEmpty(status) && resultStr != null) {
            // 如果评价状态是空，且缓存不为空，则从缓存中获取
            evalSubResultEntry = SerializationUtils.deSerializeFromBase64(resultStr);
        } else if ("B".equals(status) && resultStr != null) {
            // 如果评价状态是待评，且缓存不为空，则从缓存中获取
            evalSubResultEntry = SerializationUtils.deSerializeFromBase64(resultStr);
        } else if ("evaluatoranonentryid".equals(subTaskField)) {
            evalSubResultEntry = evalViewDomainService.getEvalSubResultEntry(evalTaskId, evalContentId, evalObjType, responseMode, objectDyn.getLong("id"), new Object[]{subTaskField, Long.parseLong(fieldValue)});
        } else if ("evaloutsiderentryid".equals(subTaskField) || "evalinternalper".equals(subTaskField)) {
            evalSubResultEntry = evalViewDomainService.getEvalSubResultEntry(evalTaskId, evalContentId, evalObjType, responseMode, objectDyn.getLong("id"), new Object[]{subTaskField, Long.parseLong(fieldValue)});
        } else {
            evalSubResultEntry = new HashMap<>(1);
        }
        return evalSubResultEntry;
    }

    /**
     * 算总分指标缓存值
     *
     * @param scoreAccuracy
     * @param evalSubResultEntry
     * @return
     */
    public String getTotalValue(int scoreAccuracy, Map<Long, ResultObjectDTO> evalSubResultEntry) {
        // Starts from zero at the given accuracy, so accuracy 2 gives "0.00". The value of the
        // scored total entry (classify "2") replaces it, truncated. If several qualify the last
        // visited wins, and a null value keeps the previous text.
        String total = BigDecimal.ZERO.setScale(scoreAccuracy, RoundingMode.DOWN).toString();
        for (Map.Entry<Long, ResultObjectDTO> entry : evalSubResultEntry.entrySet()) {
            ResultObjectDTO value = entry.getValue();
            if ("C".equals(value.getIndicatorType()) && "2".equals(value.getIndicatorClassify())) {
                total = value.getNumerical() != null ? value.getNumerical().setScale(scoreAccuracy, RoundingMode.DOWN).toString() : total;
            }
        }
        return total;
    }

    /**
     * 二次算总分逻辑
     *
     * @param content
     * @param noScoreCacheListMap noScore 评价缓存map
     * @return
     */
    public Map<Long, ResultObjectDTO> updateTotalScore(DynamicObject content, Map<Long, List<ResultObjectDTO>> noScoreCacheListMap) {

        // The carry type picks the rounding of the final total: "20" rounds up, "30" rounds down,
        // and anything else rounds half up. It is applied once after summing, not per indicator.
        String carryType = content.getString("carrytype");
        RoundingMode roundingMode = RoundingMode.HALF_UP;
        if (HRStringUtils.equals("20", carryType)) {
            roundingMode = RoundingMode.CEILING;
        } else if (HRStringUtils.equals("30", carryType)) {
            roundingMode = RoundingMode.FLOOR;
        }
        int scoreAccuracy = content.getInt("scoreaccuracy");
        String calcMethod = content.getString("calcmethod");
        // With calc method "1" each score is weighted as score times weight divided by 100. For
        // example, 80 at weight 60 and 90 at weight 40 give 48 + 36 = 84. Otherwise scores are
        // simply added.
        boolean isWeightSum = HRStringUtils.equals(calcMethod, "1");
        Map<Long, ResultObjectDTO> objIdTotalResultMap = new HashMap<>(16);
        Set<Map.Entry<Long, List<ResultObjectDTO>>> noScoreCacheEntries = noScoreCacheListMap.entrySet();
        for (Map.Entry<Long, List<ResultObjectDTO>> noScoreCacheEntry : noScoreCacheEntries) {
            Long evalObjId = noScoreCacheEntry.getKey();
            List<ResultObjectDTO> evalResultList = noScoreCacheEntry.getValue();
            long totalIndicatorId = 0L;
            BigDecimal totalScore = new BigDecimal("0").setScale(scoreAccuracy);
            for (ResultObjectDTO resultObjectDTO : evalResultList) {
                long indicatorId = resultObjectDTO.getIndicatorId();
                String indicatorType = resultObjectDTO.getIndicatorType();
                int weight = 0;
                // Each indicator contributes zero unless a score is found. This default also
                // covers single choices with no matching option and scored indicators outside the
                // score area.
                BigDecimal optScore = new BigDecimal("0").setScale(scoreAccuracy);
                if (HRStringUtils.equals(indicatorType, "A")) {
                    String singleChoice = resultObjectDTO.getSingleChoice();
                    if (isWeightSum) {
                        /**
                         * 获取指标权重
                         */
                        DynamicObjectCollection indicatorSubEntry = content.getDynamicObjectCollection("indicatorsubentry");
                        for (DynamicObject indDynamicObject : indicatorSubEntry) {
                            if (indDynamicObject.getLong("id") == indicatorId && HRStringUtils.equals(indDynamicObject.getString("areacode"), EvaluationTplAreaEnum.SCORE.getCode())) {
                                weight = indDynamicObject.getInt("weight");
                            }
                        }
                    }
                    /**
                     * 获取得分
                     */
                    DynamicObjectCollection optSubEntry = content.getDynamicObjectCollection("optsubentry");
                    // A single choice scores the option whose indicator and sequence match the
                    // selection; the last match wins.
                    for (DynamicObject optDynamicObject : optSubEntry) {
                        if (optDynamicObject.getLong("indicator") == indicatorId && HRStringUtils.equals(optDynamicObject.getString("optsindicaseq"), singleChoice)) {
                            optScore = optDynamicObject.getBigDecimal("optscore");
                        }
                    }

                } else if (HRStringUtils.equals(indicatorType, "C")) {

                    DynamicObjectCollection indicatorSubEntry = content.getDynamicObjectCollection("indicatorsubentry");
                    // A scored indicator counts only if its content row lies in the score area,
                    // which also supplies the weight. The total indicator's id is found only while
                    // a scored indicator is being processed.
                    for (DynamicObject indDynamicObject : indicatorSubEntry) {
                        if (indDynamicObject.getLong("id") == indicatorId && HRStringUtils.equals(indDynamicObject.getString("areacode"), EvaluationTplAreaEnum.SCORE.getCode())) {
                            if (isWeightSum) {
                                weight = indDynamicObject.getInt("weight");

                            }
                            optScore = resultObjectDTO.getNumerical();
                        } else if (HRStringUtils.equals("2", indDynamicObject.getString("indicatorclassify")) && HRStringUtils.equals(indDynamicObject.getString("indicatortype"), "C")) {
                            totalIndicatorId = indDynamicObject.getLong("id");
                        }

                    }
                }
                // A null score is skipped. Dividing by 100 always terminates, so BigDecimal.divide
                // without a scale cannot throw here.
                if (!Objects.isNull(optScore)) {
                    if (isWeightSum) {
                        BigDecimal weightBigDecimal = new BigDecimal(weight);
                        totalScore = optScore.multiply(weightBigDecimal).divide(new BigDecimal("100")).add(totalScore);
                    } else {
                        totalScore = optScore.add(totalScore);
                    }
                }
            }
            // For example, 3.25 + 4.125 = 7.375 at accuracy 2 gives 7.38 with half-up or ceiling
            // and 7.37 with floor.
            totalScore = totalScore.setScale(scoreAccuracy, roundingMode);
            // A fresh total DTO is built for each evaluatee. Its indicator id is 0 when no total
            // indicator was found while processing.
            ResultObjectDTO totalResultObjectDTO = new ResultObjectDTO();
            totalResultObjectDTO.setIndicatorClassify("2");
            totalResultObjectDTO.setIndicatorId(totalIndicatorId);
            totalResultObjectDTO.setIndicatorType("C");
            totalResultObjectDTO.setNumerical(totalScore);
            objIdTotalResultMap.put(evalObjId, totalResultObjectDTO);
        }
        return objIdTotalResultMap;
    }

    /**
     * 获取当前评价人各被评人子任务的评价状态
     *
     * @param view
     * @param evalTask
     * @return
     */
    public Map<Long, String> getSubTaskStatusMap(IFormView view, DynamicObject evalTask) {
        // Re-derives the login parameters from the show parameters on each call. Through
        // getEvalSubStatusMap, it also refreshes the cached evaluator enum, sub-task field and
        // field value.
        LoginParamDTO loginParam = getLoginParam(view);
        Long evalTaskId = loginParam.getEvalTaskId();
        Long evalContentId = loginParam.getEvalContentId();
        String evalObjType = evalTask.getString("evaledobjtype");
        return getEvalSubStatusMap(view, evalTaskId, evalContentId, evalObjType, loginParam);
    }

    /**
     * 当前指标为总分指标时，将父页面缓存的总分写入各被评人分录
     *
     * @param view
     */
    public void mulPerTotalScoreSetValue(IFormView view) {
        // Runs in the multi-evaluatee page. "indicator" must have been set by
        // getBillMulShowParameter, and only a scored total indicator (classify "2") takes the
        // parent's computed totals.
        DynamicObject indicator = SerializationUtils.deSerializeFromBase64(view.getFormShowParameter().getCustomParam("indicator"));
        if (HRStringUtils.equals("C", indicator.getString("indicatortype"))) {
            // 如果为总分指标，则取出本地算分缓存写到单据面板
            if (HRStringUtils.equals("2", indicator.getString("indicatorclassify"))) {
                DynamicObjectCollection dynObjectColl = view.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
                // 获取本地算分缓存
                String mapStr = view.getParentView().getPageCache().get("totalscore");
                // The parent cache "totalscore" maps evaluatee ids to totals. Each row whose
                // evaluatee id matches receives the score, and the key is then cleared so the
                // totals are applied only once before the parent and this view are refreshed.
                if (mapStr != null) {
                    Map<Long, ResultObjectDTO> totalScoreMap = SerializationUtils.deSerializeFromBase64(mapStr);
                    Set<Map.Entry<Long, ResultObjectDTO>> entries = totalScoreMap.entrySet();
                    for (Map.Entry<Long, ResultObjectDTO> entry : entries) {
                        for (int index = 0; index < dynObjectColl.size(); index++) {
                            long evnLonObjId = dynObjectColl.get(index).getLong("evnlonobjid");
                            if (entry.getKey().equals(evnLonObjId)) {
                                view.getModel().setValue("score", entry.getValue().getNumerical(), index);
                            }
                        }
                    }
                    view.getParentView().getPageCache().put("totalscore", null);
                    view.sendFormAction(view.getParentView());
                    view.updateView();
                }
            }
        }
    }

    /**
     * 用计算后的总分结果替换各被评人结果列表中的总分指标结果
     *
     * @param noScoreCacheListMap
     * @param objIdTotalResultObjectDTOMap
     * @return
     */
    public Map<Long, List<ResultObjectDTO>> reInstallSaveResultObjectDTOMap(Map<Long, List<ResultObjectDTO>> noScoreCacheListMap, Map<Long, ResultObjectDTO> objIdTotalResultObjectDTOMap) {
        // Every key of the totals map must exist in the result map, which holds when the totals
        // were computed from the same map by updateTotalScore.
        for (Map.Entry<Long, ResultObjectDTO> objIdTotalResultObjectDTOEntry : objIdTotalResultObjectDTOMap.entrySet()) {
            Long evalObjId = objIdTotalResultObjectDTOEntry.getKey();
            List<ResultObjectDTO> resultObjectDTOList = noScoreCacheListMap.get(evalObjId);
            Iterator<ResultObjectDTO> iterator = resultObjectDTOList.iterator();
            // The first result with the total's indicator id is removed and the new total
            // appended. The loop breaks immediately, because the append changes the list under the
            // iterator. A list without that id is left without a total.
            while (iterator.hasNext()) {
                ResultObjectDTO resultObjectDTO = iterator.next();
                if (resultObjectDTO.getIndicatorId() == objIdTotalResultObjectDTOEntry.getValue().getIndicatorId()) {
                    iterator.remove();
                    resultObjectDTOList.add(objIdTotalResultObjectDTOEntry.getValue());
                    break;
                }
            }
            noScoreCacheListMap.put(evalObjId, resultObjectDTOList);
        }

        return noScoreCacheListMap;
    }

    /**
     * 存在总分指标时，把已缓存指标页签的评分结果放入被评人总分缓存
     */
    private void mulPerPutScoreCache(IFormView view, DynamicObject evalContent) {
        // The evaluation type is read through "evaltemp.indicatorevaltype" here. Nothing is done
        // when it is "10".
        String cordScoreString = evalContent.getString("evaltemp.indicatorevaltype");
        boolean isCordScore = !HRStringUtils.equals("10", cordScoreString);
        if (isCordScore) {
            // "cache_tabpageid" must hold the JSON list of tab keys. A tab counts as loaded when
            // its key has a page cache entry, which showOnePageInfo and setMulPageInfo write, and
            // the indicator id is parsed as in loadCurTabPage.
            List<String> pageIdAll = (List<String>) SerializationUtils.fromJsonString(view.getPageCache().get("cache_tabpageid"), List.class);
            List<Long> indicatorIds = new ArrayList<>(10);
            for (String pageIdString : pageIdAll) {
                if (Objects.nonNull(view.getPageCache().get(pageIdString))) {
                    long indId;
                    String[] str = pageIdString.split("_");
                    if (str.length == 3) {
                        indId = Long.parseLong(str[1]);
                    } else {
                        indId = view.getModel().getDataEntity().getLong("tabpageinfoid");
                    }
                    indicatorIds.add(indId);
                }
            }
            DynamicObjectCollection indicatorSubEntry = evalContent.getDynamicObjectCollection("indicatorsubentry");
            // putTotalScoreCache is called once for each content row that is a scored total
            // indicator, receiving the ids of all loaded indicator tabs.
            for (DynamicObject indDynamicObject : indicatorSubEntry) {
                if (HRStringUtils.equals("2", indDynamicObject.getString("indicatorclassify")) && HRStringUtils.equals(indDynamicObject.getString("indicatortype"), "C")) {
                    EvalViewFormService evalViewFormService=new EvalViewFormService();
                    evalViewFormService.putTotalScoreCache(view, indicatorIds, evalContent);
                }
            }
        }
    }
}
