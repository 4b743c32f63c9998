/*
 * Prepares evaluation-task messages for the "soeem" application and hands the actual sending and
 * saving to a shared BesEvalMsgSendDomainService. Every send overload first loads the tasks
 * through queryTask and returns null when none come back. It then builds the template variable
 * names, keyed by field name, in one of two ways. The first way covers every use scene found on
 * the content entries of tasks marked "1". The second covers the single use scene of a template
 * fetched by id through the "IEvalMsgTempService" business service. The overloads that take
 * realOutsiderIds and realInnerIds stop before any query when both sets are empty; otherwise they
 * pass these sets and contIds through. mateMsgTemp separately picks an enabled template for an
 * operation's use scene that the current request's organization can see.
 */
package kd.sihc.soeem.business.domain.msg;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.bes.business.domain.msg.BesEvalMsgSendDomainService;
import kd.hrmp.bes.business.domain.msg.EvalMsgTempDO;
import kd.hrmp.bes.common.enums.EvalMsgOpEnum;

/**
 * 描述: 绩效结果应用任务发消息领域
 *
 */
public class EvalMsgSendDomainService implements IEvalMsgSendDomainService {

    private static final Log log = LogFactory.getLog(EvalMsgSendDomainService.class);

    /**
     * Static helper bound to the "soeem_evaltask" entity and shared by all instances; queryTask
     * reads tasks through it.
     */
    private static final HRBaseServiceHelper taskService = new HRBaseServiceHelper("soeem_evaltask");

    /**
     * Shared delegate that receives the loaded tasks and variable maps and does the sending and
     * saving.
     */
    private static final BesEvalMsgSendDomainService besEvalMsgSendDomainService = new BesEvalMsgSendDomainService();

    /**
     * 是否需要发消息
     *
     * @param taskIds
     * @param evalMsgOpEnum
     * @return 是否需要发消息
     */
    public boolean isNeedSendMsg(List<Long> taskIds, EvalMsgOpEnum evalMsgOpEnum) {
        // The decision is left entirely to the delegate; this class adds no rule of its own.
        return besEvalMsgSendDomainService.isNeedSendMsg(taskIds, evalMsgOpEnum);
    }

    /**
     * 匹配消息模版
     *
     * @param evalMsgOpEnum
     * @return 消息模版id
     */
    public Long mateMsgTemp(EvalMsgOpEnum evalMsgOpEnum) {
        // Each operation enum maps to one use scene id, so the template is chosen by scene rather
        // than by task.
        QFilter usesSceneQF = new QFilter("usescene.id", "=", evalMsgOpEnum.getUseSceneId());
        // The enable flag is compared as the string "1", not as a boolean.
        QFilter enableQF = new QFilter("enable", "=", "1");
        // 根据创建组织查询对应组织或者父级组织的数据
        long createOrg = RequestContext.get().getOrgId();
        // Adds the base-data visibility condition for "soebs_msgtemplate" under the request's
        // organization, so templates owned by that organization or shared down to it can match.
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("soebs_msgtemplate", createOrg);
        // The service is reached by application, service and method name; its result is cast to
        // DynamicObject[], so a different return type fails here with ClassCastException.
        DynamicObject[] result = (DynamicObject[]) HRMServiceHelper.invokeBizService("sihc", "soebs",
                "IEvalMsgTempService", "getMsgTemps",
                new Object[] {usesSceneQF.and(enableQF).and(orgFilter)});
        log.info("EvalMsgSendDomainService mateMsgTemp result ：{}", result);
        // When several templates match, only the first one returned is used; when none match, the
        // method returns null, so callers must check before unboxing.
        return result.length > 0 ? result[0].getLong("id") : null;
    }

    /**
     * 发送并保存消息 应用事务内调用
     *
     * @param taskIds 应用任务id s
     * @param evalMsgOpEnum 消息业务动作枚举
     * @return 发送结果
     */
    public Map<String, Object> send(List<Long> taskIds, EvalMsgOpEnum evalMsgOpEnum) {
        // 查询应用任务
        DynamicObject[] tasks = queryTask(taskIds);
        // An unknown or empty id list yields null rather than an empty map, so callers must handle
        // null.
        if (Objects.isNull(tasks) || tasks.length == 0) {
            return null;
        }

        // 构造消息模版主题及内容变量列表
        List<Long> useSceneIds = new ArrayList<>(10);
        for (DynamicObject task : tasks) {
            // Only tasks whose realorcryptonym is "1" contribute scene ids. Other tasks are still
            // passed to the delegate, but no variables are gathered for them. If no task
            // qualifies, the lookup runs with an empty list.
            if (HRStringUtils.equals("1", task.getString("realorcryptonym"))) {
                // 记名绩效
                DynamicObjectCollection contents = task.getDynamicObjectCollection("contententryentity");
                for (DynamicObject content : contents) {
                    // The scene id is read through the content entry's template reference, so a
                    // content entry without a template adds that reference's empty id.
                    useSceneIds.add(content.getLong("msgtemplate.usescene.id"));
                }
            }
        }

        // The outer keys are scene ids as strings, for example "5" rather than 5L, because they
        // come from getString.
        Map<String, Map<String, String>> scene2SceneFieldMap = constructSceneFieldMap(useSceneIds);
        // "soeem" tells the shared delegate which application the messages belong to.
        return besEvalMsgSendDomainService.send(tasks, evalMsgOpEnum, scene2SceneFieldMap, "soeem");
    }

    /**
     * 根据消息模版发送并保存消息
     *
     * @param taskIds 应用任务id s
     * @param msgTempId 消息模版id
     * @param evalMsgOpEnum 消息业务动作枚举
     * @return 发送结果
     */
    public Map<String, Object> send(List<Long> taskIds, Long msgTempId, EvalMsgOpEnum evalMsgOpEnum) {
        // 查询应用任务
        DynamicObject[] tasks = queryTask(taskIds);
        // Tasks are loaded before the template, so a missing task set returns null without
        // querying the template.
        if (Objects.isNull(tasks) || tasks.length == 0) {
            return null;
        }

        // 查询消息模版
        QFilter idQF = new QFilter("id", "=", msgTempId);
        DynamicObject[] result =
            (DynamicObject[]) HRMServiceHelper.invokeBizService("sihc", "soebs",
                "IEvalMsgTempService", "getMsgTemps",
                new Object[] {idQF});
        log.info("EvalMsgSendDomainService send1 result ：{}", result);
        // A missing template also returns null, so callers cannot tell this case apart from having
        // no tasks.
        if (Objects.isNull(result) || result.length == 0) {
            return null;
        }

        DynamicObject msgTemp = result[0];
        // Copies the fetched template's channel, email subject, email rich text, SMS and system
        // texts into the value object that is handed to the delegate together with the tasks.
        EvalMsgTempDO evalMsgTempDO = new EvalMsgTempDO();
        evalMsgTempDO.setSendChannel(msgTemp.getString("sendchannel"));
        evalMsgTempDO.setEmailTheme(msgTemp.getString("emailtheme"));
        evalMsgTempDO.setEmailRichText_tag(msgTemp.getString("emailrichtext_tag"));
        evalMsgTempDO.setSmsTemplate(msgTemp.getString("smstemplate"));
        evalMsgTempDO.setSysTemplate(msgTemp.getString("systemplate"));
        // Uses the single-scene overload, which returns a flat field-name-to-name map instead of
        // one keyed by scene.
        Map<String, String> sceneFieldMap = constructSceneFieldMap(msgTemp.getLong("usescene.id"));
        return besEvalMsgSendDomainService.send(tasks, evalMsgTempDO, evalMsgOpEnum, sceneFieldMap, "soeem");
    }


    /**
     * 发送并保存消息 应用事务内调用
     *
     * @param taskIds 应用任务id s
     * @param evalMsgOpEnum 消息业务动作枚举
     * @return 发送结果
     */
    public Map<String, Object> send(List<Long> taskIds, EvalMsgOpEnum evalMsgOpEnum, Set<Long> realOutsiderIds, Set<Long> realInnerIds,  Set<Long> contIds) {
        // This guard runs before any query, so empty recipient sets cost no database or service
        // call; contIds is not checked here.
        if (CollectionUtils.isEmpty(realOutsiderIds) && CollectionUtils.isEmpty(realInnerIds)) {
            return null;
        }
        // Both recipient sets are logged before the task query, so the log shows them even when no
        // task is found afterwards.
        log.info("EvalMsgSendDomainService send3 realOutsiderIds:{}", realOutsiderIds);
        log.info("EvalMsgSendDomainService send3 realInnerIds:{}", realInnerIds);
        // 查询应用任务
        DynamicObject[] tasks = queryTask(taskIds);
        if (Objects.isNull(tasks) || tasks.length == 0) {
            return null;
        }

        // 构造消息模版主题及内容变量列表
        List<Long> useSceneIds = new ArrayList<>(10);
        for (DynamicObject task : tasks) {
            if (HRStringUtils.equals("1", task.getString("realorcryptonym"))) {
                // 记名绩效
                DynamicObjectCollection contents = task.getDynamicObjectCollection("contententryentity");
                for (DynamicObject content : contents) {
                    useSceneIds.add(content.getLong("msgtemplate.usescene.id"));
                }
            }
        }

        Map<String, Map<String, String>> scene2SceneFieldMap = constructSceneFieldMap(useSceneIds);
        // Same variable gathering as the two-argument send; the recipient sets and contIds are
        // passed through unchanged to narrow whom the delegate sends to.
        return besEvalMsgSendDomainService.send(tasks, evalMsgOpEnum, realOutsiderIds, realInnerIds, scene2SceneFieldMap, "soeem", contIds);
    }

    /**
     * 根据消息模版发送并保存消息
     *
     * @param taskIds 应用任务id s
     * @param msgTempId 消息模版id
     * @param evalMsgOpEnum 消息业务动作枚举
     * @return 发送结果
     */
    public Map<String, Object> send(List<Long> taskIds, Long msgTempId, EvalMsgOpEnum evalMsgOpEnum, Set<Long> realOutsiderIds, Set<Long> realInnerIds, Set<Long> contIds) {
        // Same recipient guard as the other recipient-aware send; it runs before both the task and
        // the template lookups.
        if (CollectionUtils.isEmpty(realOutsiderIds) && CollectionUtils.isEmpty(realInnerIds)) {
            return null;
        }

        log.info("EvalMsgSendDomainService send4 realOutsiderIds:{}", realOutsiderIds);
        log.info("EvalMsgSendDomainService send4 realInnerIds:{}", realInnerIds);
        // 查询应用任务
        DynamicObject[] tasks = queryTask(taskIds);
        if (Objects.isNull(tasks) || tasks.length == 0) {
            return null;
        }

        // 查询消息模版
        QFilter idQF = new QFilter("id", "=", msgTempId);
        DynamicObject[] result =
            (DynamicObject[]) HRMServiceHelper.invokeBizService("sihc", "soebs",
                "IEvalMsgTempService", "getMsgTemps",
                new Object[] {idQF});
        log.info("EvalMsgSendDomainService send2 result ：{}", result);
        if (Objects.isNull(result) || result.length == 0) {
            return null;
        }

        // From here on, the steps match the template-id send without recipients, except that
        // recipients and contIds are forwarded.
        DynamicObject msgTemp = result[0];
        EvalMsgTempDO evalMsgTempDO = new EvalMsgTempDO();
        evalMsgTempDO.setSendChannel(msgTemp.getString("sendchannel"));
        evalMsgTempDO.setEmailTheme(msgTemp.getString("emailtheme"));
        evalMsgTempDO.setEmailRichText_tag(msgTemp.getString("emailrichtext_tag"));
        evalMsgTempDO.setSmsTemplate(msgTemp.getString("smstemplate"));
        evalMsgTempDO.setSysTemplate(msgTemp.getString("systemplate"));
        Map<String, String> sceneFieldMap = constructSceneFieldMap(msgTemp.getLong("usescene.id"));
        return besEvalMsgSendDomainService.send(tasks, evalMsgTempDO, evalMsgOpEnum, realOutsiderIds, realInnerIds, sceneFieldMap, "soeem", contIds);
    }

    /**
     * 查询应用任务
     *
     * @param taskIds 应用任务id s
     * @return 应用任务
     */
    public DynamicObject[] queryTask(List<Long> taskIds) {
        // Only the listed properties are loaded on the returned tasks. Any task, content-entry or
        // sub-entry field that the send path reads must be added to this list. The two
        // sub-entries' fields are named without the contententryentity prefix.
        return taskService.query(
            "name,"
                + "startdate,"
                + "planenddate,"
                + "realorcryptonym,"
                + "contententryentity,"
                + "contententryentity.contentname,"
                + "contententryentity.msgtemplate,"
                + "contententryentity.specificevaluator,"
                + "contententryentity.evalnoticemsg,"
                + "contententryentity.sendchannel,"
                + "contententryentity.emailtheme,"
                + "contententryentity.emailrichtext_tag,"
                + "contententryentity.smstemplate,"
                + "contententryentity.systemplate,"
                + "contententryentity.realoutsidersubentry,"
                + "realoutsidersubentry.evaloroutemail,"
                + "realoutsidersubentry.evalorouttel,"
                + "realoutsidersubentry.evaloroutname,"
                + "contententryentity.evaluatorrealsubentry,"
                + "evaluatorrealsubentry.outevaluator_tag,"
                + "evaluatorrealsubentry.evalbody,"
                + "evaluatorrealsubentry.inevaluator",
            new QFilter("id", "in", taskIds).toArray());
    }

}
