/*
 * Tests the evaluation message sending service against data stored through HRBaseServiceHelper.
 * Each sending test first builds a task with task(): the example task, plus outsiders 501 and 502
 * and an SMS template on its first content. It then calls one of the send overloads and reads the
 * outbox with sent(), which also empties it. Results are compared as sorted
 * "receivertype:receiverid" keys. setUp runs before every test, clearing stored data and setting
 * org 100, which is the org that template(100L, ...) writes to and that mateMsgTemp matches
 * against.
 */
package kd.sihc.soeem.business.domain.msg;

import static java.util.Collections.emptySet;
import static java.util.Collections.singleton;
import static java.util.Collections.singletonList;
import static kd.hrmp.bes.common.enums.EvalMsgOpEnum.BEGIN;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soeem.example.SoeemExample;

/**
 * 评价通知（任务 3）
 */
public class EvalMsgSendDomainServiceTest {

    /**
     * Task entity store; task() loads the example task through it, edits it and saves it back so
     * the service reads the changes.
     */
    private static final HRBaseServiceHelper TASKS = new HRBaseServiceHelper("bes_evaltask");

    /**
     * Entity where the service writes one row per sent message; sent() reads and deletes its rows,
     * so each call returns only messages written since the previous call.
     */
    private static final HRBaseServiceHelper OUTBOX = new HRBaseServiceHelper("bes_evalmsgoutbox");

    private final EvalMsgSendDomainService service = new EvalMsgSendDomainService();

    @BeforeEach
    public void setUp() {
        // Clears data left by earlier tests, so task ids, templates and outbox rows start empty.
        HRBaseServiceHelper.clearAll();
        RequestContext.get().setOrgId(100L);
    }

    /** 按评价内容的模板给每位内部与外部评价人各发一条通知，模板变量取任务的值（外部评价人无系统消息） */
    @Test
    public void sendNotifiesEveryRecipientWithContentTemplate() {
        List<Long> ids = singletonList(task());
        // An id with no stored task, such as -1, needs no message.
        assertTrue(service.isNeedSendMsg(ids, BEGIN));
        assertFalse(service.isNeedSendMsg(singletonList(-1L), BEGIN));
        DynamicObject task = service.queryTask(ids)[0];
        // Formats the date the way ${planenddate} is expected to render in the message text.
        String date = new SimpleDateFormat("yyyy-MM-dd").format(task.getDate("planenddate"));
        service.send(ids, BEGIN);
        List<DynamicObject> msgs = sent();
        // Keys sort as strings: receiver type 1 (inner evaluators 1001, 1002) comes before type 2
        // (outsiders 501, 502).
        assertEquals(Arrays.asList("1:1001", "1:1002", "2:501", "2:502"), keys(msgs));
        for (DynamicObject msg : msgs) {
            // Every recipient gets SMS text filled from the content's smstemplate "${name}，截止
            // ${planenddate}", as set in task().
            assertEquals(task.getString("name") + "，截止 " + date, msg.getString("smscontent"));
            // Only receiver type "1" gets system content; outsiders get null because they have no
            // system message.
            assertEquals("1".equals(msg.getString("receivertype")) ? "评价任务 " + task.getString("name")
                    + " 已开始，请于 " + date + " 前完成。" : null, msg.getString("syscontent"));
        }
    }

    /** 指定模板发送时用该模板的渠道与内容，而非评价内容自带的模板 */
    @Test
    public void sendWithTemplateUsesThatTemplate() {
        List<Long> ids = singletonList(task());
        DynamicObject task = service.queryTask(ids)[0];
        // The email template from template() replaces the content's "system,sms" channels, so
        // system and SMS content stay null.
        service.send(ids, template(100L, "1", BEGIN.getUseSceneId()), BEGIN);
        List<DynamicObject> msgs = sent();
        assertEquals(Arrays.asList("1:1001", "1:1002", "2:501", "2:502"), keys(msgs));
        for (DynamicObject msg : msgs) {
            assertEquals(task.getString("name"), msg.getString("title"));
            assertEquals("截止 " + new SimpleDateFormat("yyyy-MM-dd").format(task.getDate("planenddate")),
                    msg.getString("emailcontent"));
            assertNull(msg.getString("syscontent"));
            assertNull(msg.getString("smscontent"));
        }
    }

    /** 限定发送（两种形式）只发给所选外部评价人、内部评价人与评价内容；只选一方时另一方不发 */
    @Test
    public void limitedSendKeepsChosenRecipientsAndContents() {
        List<Long> ids = singletonList(task());
        DynamicObject task = service.queryTask(ids)[0];
        // Id of the first content entry, used to limit sending to that content.
        Set<Long> content = singleton(task.getDynamicObjectCollection("contententryentity").get(0).getLong("id"));
        Long temp = template(100L, "1", BEGIN.getUseSceneId());
        // Argument order after the scene: outsider ids, inner ids, content ids; here only outsider
        // 502 and inner 1001 receive messages.
        service.send(ids, BEGIN, singleton(502L), singleton(1001L), content);
        assertEquals(Arrays.asList("1:1001", "2:502"), keys(sent()));
        service.send(ids, temp, BEGIN, singleton(502L), singleton(1001L), content);
        List<DynamicObject> msgs = sent();
        assertEquals(Arrays.asList("1:1001", "2:502"), keys(msgs));
        for (DynamicObject msg : msgs) {
            assertEquals(task.getString("name"), msg.getString("title"));
            assertEquals("截止 " + new SimpleDateFormat("yyyy-MM-dd").format(task.getDate("planenddate")),
                    msg.getString("emailcontent"));
        }
        // Null content ids apply no content limit, and an empty inner set sends to no inner
        // evaluator, so only outsider 501 receives.
        service.send(ids, BEGIN, singleton(501L), emptySet(), null);
        assertEquals(singletonList("2:501"), keys(sent()));
        // Null outsiders send to no outsider, so only inner 1002 receives.
        service.send(ids, temp, BEGIN, null, singleton(1002L), null);
        assertEquals(singletonList("1:1002"), keys(sent()));
        // Content id -1 matches no content, so nothing is sent even though recipients are chosen.
        service.send(ids, BEGIN, singleton(501L), singleton(1001L), singleton(-1L));
        service.send(ids, temp, BEGIN, singleton(501L), singleton(1001L), singleton(-1L));
        assertTrue(sent().isEmpty());
    }

    /** 无任务、未选收件人或模板不存在时不发送，返回 null */
    @Test
    public void nothingToSendGivesNull() {
        List<Long> ids = singletonList(task());
        List<Long> none = singletonList(-1L);
        Long temp = template(100L, "1", BEGIN.getUseSceneId());
        Set<Long> inner = singleton(1001L);
        // Unknown ids give an empty array, not null.
        assertEquals(0, service.queryTask(none).length);
        assertNull(service.send(none, BEGIN));
        assertNull(service.send(none, temp, BEGIN));
        assertNull(service.send(none, BEGIN, null, inner, null));
        assertNull(service.send(none, temp, BEGIN, null, inner, null));
        // Template id -1 does not exist, so send returns null.
        assertNull(service.send(ids, -1L, BEGIN));
        assertNull(service.send(ids, -1L, BEGIN, null, inner, null));
        // Null outsiders plus an empty inner set leave no recipients, so send returns null.
        assertNull(service.send(ids, BEGIN, null, emptySet(), null));
        assertNull(service.send(ids, temp, BEGIN, emptySet(), null, null));
        assertTrue(sent().isEmpty());
    }

    /** 匹配当前组织已启用、场景相符的模板；其他组织、停用或其他场景的模板不匹配 */
    @Test
    public void mateMsgTempFindsEnabledTemplateOfCurrentOrg() {
        // Four templates: org 100 and 200 enabled for BEGIN, org 300 disabled ("0"), org 400
        // enabled but for scene 7.
        Long own = template(100L, "1", BEGIN.getUseSceneId());
        Long other = template(200L, "1", BEGIN.getUseSceneId());
        template(300L, "0", BEGIN.getUseSceneId());
        template(400L, "1", 7L);
        assertEquals(own, service.mateMsgTemp(BEGIN));
        RequestContext.get().setOrgId(200L);
        assertEquals(other, service.mateMsgTemp(BEGIN));
        // Org 300 has only a disabled template, org 400 only one for a different scene, and org
        // 500 none, so none of them matches.
        for (long org : new long[] {300L, 400L, 500L}) {
            RequestContext.get().setOrgId(org);
            assertNull(service.mateMsgTemp(BEGIN));
        }
    }

    /** 场景变量：单个场景给出变量键→名称，多个场景按场景id分组 */
    @Test
    public void constructSceneFieldMapGroupsFieldsByScene() {
        // Stores fieldname→name rows under two scenes; a single-scene lookup returns a flat map,
        // and a list of scenes returns a map keyed by String.valueOf(sceneId).
        sceneField(BEGIN.getUseSceneId(), "name", "任务名称");
        sceneField(BEGIN.getUseSceneId(), "planenddate", "计划结束日期");
        sceneField(7L, "contentname", "评价内容");
        Map<String, String> begin = new HashMap<>();
        begin.put("name", "任务名称");
        begin.put("planenddate", "计划结束日期");
        assertEquals(begin, service.constructSceneFieldMap(BEGIN.getUseSceneId()));
        Map<String, Map<String, String>> expected = new HashMap<>();
        expected.put(String.valueOf(BEGIN.getUseSceneId()), begin);
        expected.put("7", Collections.singletonMap("contentname", "评价内容"));
        assertEquals(expected, service.constructSceneFieldMap(Arrays.asList(BEGIN.getUseSceneId(), 7L)));
    }

    /** 示例任务（内部评价人 1001、1002）加外部评价人 501、502，评价内容模板加短信渠道 */
    private static long task() {
        // The plan end date is one day (86400000 ms) after now.
        long id = SoeemExample.storeTask(new Date(), new Date(System.currentTimeMillis() + 86400000L));
        DynamicObject task = TASKS.loadSingle(id);
        DynamicObject content = task.getDynamicObjectCollection("contententryentity").get(0);
        // Channels are a comma-separated list; the content sends by system message and by SMS.
        content.set("sendchannel", "system,sms");
        content.set("smstemplate", "${name}，截止 ${planenddate}");
        // Adds outsiders with ids 501 and 502 to the first content.
        for (long outsider = 501L; outsider <= 502L; outsider++) {
            DynamicObject row = content.getDynamicObjectCollection("realoutsidersubentry").addNew();
            row.set("id", outsider);
            row.set("evaloroutname", "外部" + outsider);
        }
        // Saves so that queryTask and send see the edited content.
        TASKS.saveOne(task);
        return id;
    }

    /** 邮件渠道的消息模板 */
    private static Long template(long org, String enable, long sceneId) {
        // Stores an email-channel template whose usescene is an object carrying only the scene id;
        // enable "1" means enabled.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("soebs_msgtemplate");
        DynamicObject temp = helper.generateEmptyDynamicObject();
        DynamicObject scene = new DynamicObject();
        scene.set("id", sceneId);
        temp.set("usescene", scene);
        temp.set("createorg", org);
        temp.set("enable", enable);
        temp.set("sendchannel", "email");
        temp.set("emailtheme", "${name}");
        temp.set("emailrichtext_tag", "截止 ${planenddate}");
        // The saved primary key is returned as a Long for use as a template id.
        return (Long) helper.saveOne(temp);
    }

    private static void sceneField(long sceneId, String fieldName, String name) {
        // Stores one scene variable row: fieldname is the template variable key and name is its
        // label.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("soebs_msgscenefield");
        DynamicObject field = helper.generateEmptyDynamicObject();
        DynamicObject scene = new DynamicObject();
        scene.set("id", sceneId);
        field.set("usescene", scene);
        field.set("fieldname", fieldName);
        field.set("name", name);
        helper.saveOne(field);
    }

    /** 取出并清空发件箱，按收件人排序 */
    private static List<DynamicObject> sent() {
        // A null filter reads every outbox row.
        List<DynamicObject> msgs = new ArrayList<>(Arrays.asList(OUTBOX.query("id", null)));
        // Deletes every row so the next sent() call sees only new messages.
        OUTBOX.deleteByFilter(null);
        // Sorts by key so assertions do not depend on write order.
        msgs.sort((a, b) -> key(a).compareTo(key(b)));
        return msgs;
    }

    private static List<String> keys(List<DynamicObject> msgs) {
        return msgs.stream().map(EvalMsgSendDomainServiceTest::key).collect(Collectors.toList());
    }

    private static String key(DynamicObject msg) {
        // Key form "receivertype:receiverid", for example "2:501".
        return msg.getString("receivertype") + ":" + msg.getLong("receiverid");
    }
}
