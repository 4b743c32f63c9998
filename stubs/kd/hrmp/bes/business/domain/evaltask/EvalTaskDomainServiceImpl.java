// 替身（stand-in）：金蝶 HR 平台评价基础应用（kd.hrmp.bes）的替代实现——评价任务领域服务。
package kd.hrmp.bes.business.domain.evaltask;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.bes.common.enums.EvalTaskStatusEnum;
import kd.hrmp.bes.common.enums.EvaluatorTypeEnum;

/**
 * 评价任务领域服务：任务的定时开始、定时完成与评价人类型判定。
 */
public class EvalTaskDomainServiceImpl implements IEvalTaskDomainService {
    private static final Log LOG = LogFactory.getLog(EvalTaskDomainServiceImpl.class);
    private static final HRBaseServiceHelper TASK_HELPER = new HRBaseServiceHelper("bes_evaltask");
    private static final HRBaseServiceHelper SUB_TASK_HELPER = new HRBaseServiceHelper("bes_evalsubtask");

    @Override
    public List<Long> scheduleStartUp() {
        Date now = new Date();
        List<Long> ids = new ArrayList<>(10);
        QFilter waiting = new QFilter("evaltaskstatus", "=", EvalTaskStatusEnum.WAIT_START.getCode());
        for (DynamicObject task : TASK_HELPER.query("id,startdate,evaltaskstatus", waiting.toArray())) {
            Date startDate = task.getDate("startdate");
            if (startDate != null && !startDate.after(now)) {
                task.set("evaltaskstatus", EvalTaskStatusEnum.IN_PROGRESS.getCode());
                TASK_HELPER.saveOne(task);
                generateSubTasks(task);
                ids.add(task.getLong("id"));
            }
        }
        LOG.info("EvalTaskDomainServiceImpl.scheduleStartUp ids:{}", ids);
        return ids;
    }

    @Override
    public void scheduleComplete() {
        Date now = new Date();
        QFilter inProgress = new QFilter("evaltaskstatus", "=", EvalTaskStatusEnum.IN_PROGRESS.getCode());
        for (DynamicObject task : TASK_HELPER.query("id,planenddate,evaltaskstatus", inProgress.toArray())) {
            Date planEndDate = task.getDate("planenddate");
            if (planEndDate != null && planEndDate.before(now)) {
                task.set("evaltaskstatus", EvalTaskStatusEnum.COMPLETED.getCode());
                TASK_HELPER.saveOne(task);
                LOG.info("EvalTaskDomainServiceImpl.scheduleComplete id:{}", task.getLong("id"));
            }
        }
    }

    /**
     * 指定实名评价人（类型 2、3）的评价内容：为每位内部评价人与每个评价对象生成待评价（B）子任务
     */
    private static void generateSubTasks(DynamicObject task) {
        for (DynamicObject content : task.getDynamicObjectCollection("contententryentity")) {
            EvaluatorTypeEnum type = classify(task, content);
            if (type != EvaluatorTypeEnum.REAL_SPECIFIC_BODY && type != EvaluatorTypeEnum.REAL_SPECIFIC) {
                continue;
            }
            boolean isOrg = "20".equals(content.getString("evaledobjtype"));
            for (DynamicObject evaluator : content.getDynamicObjectCollection("evaluatorrealsubentry")) {
                for (DynamicObject obj : content.getDynamicObjectCollection(isOrg ? "objinfoorgsubentry" : "objinfopersubentry")) {
                    DynamicObject subTask = SUB_TASK_HELPER.generateEmptyDynamicObject();
                    subTask.set("evaltask", task.getLong("id"));
                    subTask.set("taskcontentid", content.getLong("id"));
                    subTask.set("evalinternalper", evaluator.getLong("inevaluator"));
                    subTask.set(isOrg ? "objinfoorgentryid" : "objinfoperentryid", obj.getLong("id"));
                    subTask.set("subtaskstatus", "B");
                    SUB_TASK_HELPER.saveOne(subTask);
                }
            }
        }
    }

    /**
     * 按任务与评价内容的评价人设置判定评价人类型
     *
     * @param taskId    评价任务id
     * @param contentId 评价内容id
     * @return 评价人类型，任务或内容不存在时为 null
     */
    public EvaluatorTypeEnum getEvaluatorTypeEnumByTask(Long taskId, Long contentId) {
        DynamicObject task = taskId == null ? null : TASK_HELPER.queryOne(taskId);
        DynamicObject content = findContent(task, contentId);
        return content == null ? null : classify(task, content);
    }

    /**
     * 取任务中的评价内容行
     */
    static DynamicObject findContent(DynamicObject task, Long contentId) {
        if (task == null || contentId == null) {
            return null;
        }
        for (DynamicObject content : task.getDynamicObjectCollection("contententryentity")) {
            if (content.getLong("id") == contentId) {
                return content;
            }
        }
        return null;
    }

    /**
     * 判定规则：实名（realorcryptonym "1"）——指定评价人时按是否有评价主体分 2/3，否则设外部评价人为 4、其余为 1；
     * 匿名——anonmode "10" 为 7、"20" 为 8，否则设外部评价人为 6、其余为 5
     */
    static EvaluatorTypeEnum classify(DynamicObject task, DynamicObject content) {
        boolean outer = content.getBoolean("setouterevaluator");
        if ("1".equals(task.getString("realorcryptonym"))) {
            if (content.getBoolean("specificevaluator")) {
                return content.getBoolean("evalmainbody") ? EvaluatorTypeEnum.REAL_SPECIFIC_BODY : EvaluatorTypeEnum.REAL_SPECIFIC;
            }
            return outer ? EvaluatorTypeEnum.REAL_OUTER : EvaluatorTypeEnum.REAL_NOT_SPECIFIC;
        }
        String anonMode = content.getString("anonmode");
        if ("10".equals(anonMode)) {
            return EvaluatorTypeEnum.ANON_ACCOUNT_ROW;
        }
        if ("20".equals(anonMode)) {
            return EvaluatorTypeEnum.ANON_ACCOUNT_BODY;
        }
        return outer ? EvaluatorTypeEnum.ANON_OUTER : EvaluatorTypeEnum.ANON_NOT_SPECIFIC;
    }
}
