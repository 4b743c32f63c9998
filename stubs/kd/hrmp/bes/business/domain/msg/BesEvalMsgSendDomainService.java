// 替身（stand-in）：金蝶 HR 平台评价基础应用（kd.hrmp.bes）的替代实现——评价通知发送。
// 不连接邮件、短信或消息服务器：每条通知记入发件箱实体 bes_evalmsgoutbox。
package kd.hrmp.bes.business.domain.msg;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.bes.common.enums.EvalMsgOpEnum;

/**
 * 评价通知发送领域服务：向实名任务各评价内容的内部评价人（evaluatorrealsubentry.inevaluator）与外部评价人（realoutsidersubentry）
 * 发送通知，模板中的 ${字段} 按应用场景的变量用任务（或评价内容）的值填充。
 */
public class BesEvalMsgSendDomainService {
    private static final Log LOG = LogFactory.getLog(BesEvalMsgSendDomainService.class);
    private static final HRBaseServiceHelper TASK_HELPER = new HRBaseServiceHelper("bes_evaltask");
    private static final HRBaseServiceHelper OUTBOX_HELPER = new HRBaseServiceHelper("bes_evalmsgoutbox");

    /**
     * 任务中是否有评价内容配置了该业务动作的通知（evalnoticemsg 且消息模板的应用场景相符）
     *
     * @param taskIds 任务id
     * @param op      业务动作
     * @return 是否需要发消息
     */
    public boolean isNeedSendMsg(List<Long> taskIds, EvalMsgOpEnum op) {
        for (DynamicObject task : TASK_HELPER.query("id,realorcryptonym,contententryentity", new QFilter("id", "in", taskIds).toArray())) {
            if ("1".equals(task.getString("realorcryptonym"))) {
                for (DynamicObject content : task.getDynamicObjectCollection("contententryentity")) {
                    if (isNotice(content, op)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 按各评价内容自身的消息模板发送
     *
     * @param sceneIdToFields 应用场景id（文本）→ 变量字段 → 变量名称
     */
    public Map<String, Object> send(DynamicObject[] tasks, EvalMsgOpEnum op, Map<String, Map<String, String>> sceneIdToFields, String app) {
        return doSend(tasks, op, null, sceneIdToFields, null, false, null, null, null, app);
    }

    /**
     * 按指定消息模板发送
     */
    public Map<String, Object> send(DynamicObject[] tasks, EvalMsgTempDO temp, EvalMsgOpEnum op, Map<String, String> sceneFields, String app) {
        return doSend(tasks, op, temp, null, sceneFields, false, null, null, null, app);
    }

    /**
     * 按各评价内容自身的消息模板，只发给指定的外部评价人分录、内部评价人及评价内容
     */
    public Map<String, Object> send(DynamicObject[] tasks, EvalMsgOpEnum op, Set<Long> realOutsiderIds, Set<Long> realInnerIds,
                                    Map<String, Map<String, String>> sceneIdToFields, String app, Set<Long> contentIds) {
        return doSend(tasks, op, null, sceneIdToFields, null, true, realOutsiderIds, realInnerIds, contentIds, app);
    }

    /**
     * 按指定消息模板，只发给指定的外部评价人分录、内部评价人及评价内容
     */
    public Map<String, Object> send(DynamicObject[] tasks, EvalMsgTempDO temp, EvalMsgOpEnum op, Set<Long> realOutsiderIds, Set<Long> realInnerIds,
                                    Map<String, String> sceneFields, String app, Set<Long> contentIds) {
        return doSend(tasks, op, temp, null, sceneFields, true, realOutsiderIds, realInnerIds, contentIds, app);
    }

    private Map<String, Object> doSend(DynamicObject[] tasks, EvalMsgOpEnum op, EvalMsgTempDO temp, Map<String, Map<String, String>> sceneIdToFields,
                                       Map<String, String> sceneFields, boolean limited, Set<Long> outsiderIds, Set<Long> innerIds, Set<Long> contentIds, String app) {
        List<Long> recordIds = new ArrayList<>(16);
        for (DynamicObject task : tasks) {
            if (!"1".equals(task.getString("realorcryptonym"))) {
                continue;
            }
            for (DynamicObject content : task.getDynamicObjectCollection("contententryentity")) {
                if (contentIds != null && !contentIds.isEmpty() && !contentIds.contains(content.getLong("id"))) {
                    continue;
                }
                EvalMsgTempDO msgTemp = temp;
                Map<String, String> fields = sceneFields;
                if (msgTemp == null) {
                    if (!isNotice(content, op)) {
                        continue;
                    }
                    msgTemp = contentTemp(content);
                    fields = sceneIdToFields == null ? null : sceneIdToFields.get(content.getString("msgtemplate.usescene.id"));
                }
                Set<Long> sentPersons = new HashSet<>(16);
                for (DynamicObject evaluator : content.getDynamicObjectCollection("evaluatorrealsubentry")) {
                    long personId = evaluator.getLong("inevaluator");
                    if (personId != 0L && (!limited || innerIds != null && innerIds.contains(personId)) && sentPersons.add(personId)) {
                        DynamicObject record = newRecord(task, content, msgTemp, fields, op, app, "1", personId, evaluator.getString("inevaluator.name"));
                        record.set("evalbody", evaluator.getLong("evalbody"));
                        recordIds.add((Long) OUTBOX_HELPER.saveOne(record));
                    }
                }
                for (DynamicObject outsider : content.getDynamicObjectCollection("realoutsidersubentry")) {
                    long outsiderId = outsider.getLong("id");
                    if (!limited || outsiderIds != null && outsiderIds.contains(outsiderId)) {
                        DynamicObject record = newRecord(task, content, msgTemp, fields, op, app, "2", outsiderId, outsider.getString("evaloroutname"));
                        record.set("email", outsider.getString("evaloroutemail"));
                        record.set("phone", outsider.getString("evalorouttel"));
                        recordIds.add((Long) OUTBOX_HELPER.saveOne(record));
                    }
                }
            }
        }
        LOG.info("BesEvalMsgSendDomainService.send op:{}, recordIds:{}", op, recordIds);
        Map<String, Object> result = new LinkedHashMap<>(4);
        result.put("success", Boolean.TRUE);
        result.put("sendcount", recordIds.size());
        result.put("recordids", recordIds);
        return result;
    }

    /**
     * 发件箱记录：一个收件人一条，按发送渠道填写主题与各渠道内容（外部评价人不收系统消息）
     */
    private static DynamicObject newRecord(DynamicObject task, DynamicObject content, EvalMsgTempDO temp, Map<String, String> fields,
                                           EvalMsgOpEnum op, String app, String receiverType, long receiverId, String receiverName) {
        List<String> channels = Arrays.asList(String.valueOf(temp.getSendChannel()).replace(" ", "").split(","));
        DynamicObject record = OUTBOX_HELPER.generateEmptyDynamicObject();
        record.set("evaltask", task.getLong("id"));
        record.set("taskcontentid", content.getLong("id"));
        record.set("msgop", op.name());
        record.set("app", app);
        record.set("sendchannel", temp.getSendChannel());
        record.set("receivertype", receiverType);
        record.set("receiverid", receiverId);
        record.set("receivername", receiverName);
        record.set("title", fill(temp.getEmailTheme(), fields, task, content));
        if (channels.contains("email")) {
            record.set("emailcontent", fill(temp.getEmailRichText_tag(), fields, task, content));
        }
        if (channels.contains("sms")) {
            record.set("smscontent", fill(temp.getSmsTemplate(), fields, task, content));
        }
        if (channels.contains("system") && "1".equals(receiverType)) {
            record.set("syscontent", fill(temp.getSysTemplate(), fields, task, content));
        }
        record.set("sendtime", new Date());
        return record;
    }

    private static boolean isNotice(DynamicObject content, EvalMsgOpEnum op) {
        return content.getBoolean("evalnoticemsg") && op.getUseSceneId() == content.getLong("msgtemplate.usescene.id");
    }

    private static EvalMsgTempDO contentTemp(DynamicObject content) {
        EvalMsgTempDO temp = new EvalMsgTempDO();
        temp.setSendChannel(content.getString("sendchannel"));
        temp.setEmailTheme(content.getString("emailtheme"));
        temp.setEmailRichText_tag(content.getString("emailrichtext_tag"));
        temp.setSmsTemplate(content.getString("smstemplate"));
        temp.setSysTemplate(content.getString("systemplate"));
        return temp;
    }

    /**
     * 用任务的值（任务没有时取评价内容的值）替换模板中的 ${变量字段}
     */
    private static String fill(String text, Map<String, String> fields, DynamicObject task, DynamicObject content) {
        if (text == null || fields == null) {
            return text;
        }
        for (String field : fields.keySet()) {
            Object value = task.get(field) != null ? task.get(field) : content.get(field);
            String display;
            if (value instanceof Date) {
                display = new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
            } else if (value instanceof DynamicObject) {
                display = ((DynamicObject) value).getString("name");
            } else {
                display = value == null ? "" : value.toString();
            }
            text = text.replace("${" + field + "}", display);
        }
        return text;
    }
}
