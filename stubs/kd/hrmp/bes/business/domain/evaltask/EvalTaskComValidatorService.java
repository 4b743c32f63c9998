// 替身（stand-in）：金蝶 HR 平台评价基础应用（kd.hrmp.bes）的替代实现——在线评价公共校验。
package kd.hrmp.bes.business.domain.evaltask;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.bes.business.domain.evalpreview.EvalViewDomainServiceImpl;
import kd.hrmp.bes.common.dto.LoginParamDTO;
import kd.hrmp.bes.common.enums.EvalTaskStatusEnum;
import kd.hrmp.bes.common.enums.EvalValidTypeEnum;
import kd.hrmp.bes.common.enums.EvaluatorTypeEnum;

/**
 * 在线评价公共校验：任务可评、评价人仍在任务中、评价对象仍分配给评价人；可再校验已完成与评价人数上限。
 * 校验通过返回空 map，否则返回一项：提示类型编码 → 提示文本。
 */
public class EvalTaskComValidatorService {
    private static final HRBaseServiceHelper TASK_HELPER = new HRBaseServiceHelper("bes_evaltask");
    private static final HRBaseServiceHelper SUB_TASK_HELPER = new HRBaseServiceHelper("bes_evalsubtask");
    private static final String PROJECT = "hrmp-bes-business";

    private final EvalViewDomainServiceImpl evalViewDomainService = new EvalViewDomainServiceImpl();

    /**
     * 公共校验
     */
    public Map<String, String> evalOnlineComValid(IFormView view, LoginParamDTO loginParam, Long objId, DynamicObject evalTask, DynamicObject content) {
        return valid(loginParam, objId, evalTask, content, false, false);
    }

    /**
     * 公共校验 + 已完成校验
     */
    public Map<String, String> evalOnlineComValidAddFinish(IFormView view, LoginParamDTO loginParam, Long objId, DynamicObject evalTask, DynamicObject content) {
        return valid(loginParam, objId, evalTask, content, true, false);
    }

    /**
     * 公共校验 + 已完成校验 + 评价人数上限校验
     */
    public Map<String, String> evalOnlineComValidAddFinishAddOverEvaluatorLimit(IFormView view, LoginParamDTO loginParam, Long objId, DynamicObject evalTask, DynamicObject content) {
        return valid(loginParam, objId, evalTask, content, true, true);
    }

    private Map<String, String> valid(LoginParamDTO loginParam, Long objId, DynamicObject evalTask, DynamicObject content, boolean finish, boolean limit) {
        DynamicObject task = TASK_HELPER.queryOne(evalTask.getLong("id"));
        DynamicObject storedContent = EvalTaskDomainServiceImpl.findContent(task, content.getLong("id"));
        if (storedContent == null || !EvalTaskStatusEnum.IN_PROGRESS.getCode().equals(task.getString("evaltaskstatus"))) {
            return tip(EvalValidTypeEnum.TASK_INVALID_ENUM, ResManager.loadKDString("评价任务当前不可评价。", "EvalTaskComValidatorService_0", PROJECT));
        }
        EvaluatorTypeEnum type = EvalTaskDomainServiceImpl.classify(task, storedContent);
        String field = evalViewDomainService.getEvalSubTaskFieldByEnum(type, "2".equals(loginParam.getEvaluatorType()));
        Map<Long, String> statusMap = evalViewDomainService.getEvalSubStatusWithObjEntry(task.getLong("id"), storedContent.getLong("id"),
                storedContent.getString("evaledobjtype"), field, loginParam.getEvaluatorId());
        // 除“实名，不指定评价人”外，评价人的子任务在任务开始前已生成
        boolean preGenerated = type != EvaluatorTypeEnum.REAL_NOT_SPECIFIC;
        if (preGenerated && statusMap.isEmpty()) {
            return tip(EvalValidTypeEnum.EVALUATOR_DEL_ENUM, ResManager.loadKDString("抱歉，您已不是该评价任务的评价人。", "EvalTaskComValidatorService_1", PROJECT));
        }
        boolean hasObj = objId != null && objId != 0L;
        if (hasObj && (!containsObj(storedContent, objId) || preGenerated && !statusMap.containsKey(objId))) {
            return tip(EvalValidTypeEnum.EVAL_OBJ_DEL_ENUM, ResManager.loadKDString("该评价对象已不在您的评价范围内。", "EvalTaskComValidatorService_2", PROJECT));
        }
        if (finish && hasObj && ("C".equals(statusMap.get(objId)) || "D".equals(statusMap.get(objId)))) {
            return tip(EvalValidTypeEnum.FINISHED_ENUM, ResManager.loadKDString("该评价对象已完成评价，不能重复操作。", "EvalTaskComValidatorService_3", PROJECT));
        }
        if (limit && isOverEvaluatorLimit(task.getLong("id"), storedContent, field, loginParam.getEvaluatorId())) {
            return tip(EvalValidTypeEnum.OVER_EVALUATOR_LIMIT_ENUM, ResManager.loadKDString("评价人数已达上限，无法提交。", "EvalTaskComValidatorService_4", PROJECT));
        }
        return new LinkedHashMap<>(1);
    }

    private boolean containsObj(DynamicObject content, Long objId) {
        for (DynamicObject obj : evalViewDomainService.getEvalObjByEntryId(content, null)) {
            if (obj.getLong("id") == objId) {
                return true;
            }
        }
        return false;
    }

    /**
     * 已提交或弃权的其他评价人数达到评价内容的评价人数上限（evaluatornummax，0 为不限）
     */
    private boolean isOverEvaluatorLimit(long taskId, DynamicObject content, String field, long evaluatorId) {
        int max = content.getInt("evaluatornummax");
        if (max <= 0) {
            return false;
        }
        QFilter filter = new QFilter("evaltask", "=", taskId).and(new QFilter("taskcontentid", "=", content.getLong("id")));
        Set<Long> finished = new HashSet<>(16);
        for (DynamicObject subTask : SUB_TASK_HELPER.query("id", filter.toArray())) {
            String status = subTask.getString(EvalViewDomainServiceImpl.SUB_TASK_STATUS);
            if ("C".equals(status) || "D".equals(status)) {
                finished.add(subTask.getLong(field));
            }
        }
        return !finished.contains(evaluatorId) && finished.size() >= max;
    }

    private static Map<String, String> tip(EvalValidTypeEnum type, String message) {
        Map<String, String> tip = new LinkedHashMap<>(1);
        tip.put(type.getCode(), message);
        return tip;
    }
}
