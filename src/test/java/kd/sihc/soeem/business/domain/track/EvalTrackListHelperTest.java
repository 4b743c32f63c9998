/*
 * Checks the tracking progress text and the evaluation info drawer. Tasks are saved with an eval
 * mode and content rows with an object type, and tracking rows are saved per status into a chosen
 * tracking entity. Progress reads "（done/total）" over one task content's rows, with removed rows
 * left out. The drawer calls must emit client actions and put their ids into the
 * soeem_evalinfodrawer app cache, keyed by field name plus the global session id.
 */
package kd.sihc.soeem.business.domain.track;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 考评跟踪进度与抽屉（任务 5）
 */
public class EvalTrackListHelperTest {
    /**
     * The suffix of every cache key, set as the global session id before each test.
     */
    private static final String SID = "sess-track";

    @BeforeEach
    public void setUp() {
        HRBaseServiceHelper.clearAll();
        RequestContext.get().setGlobalSessionId(SID);
    }

    /** 匿名任务的人员内容：按跟踪行数出“（已完成/总数）”，抽屉指令与缓存送达 */
    @Test
    public void showsProgressAndOpensDrawer() {
        // Mode "2" with one content of object type "10"; here progress reads the person table and
        // the anonymous evaluator table.
        DynamicObject task = task("2", "10");
        long taskId = task.getLong("id");
        long contentId = contentId(task, 0);
        // Rows B, B, A and a removed B: the removed one drops out, leaving 3, of which 2 have B,
        // hence "（2/3）". The row under contentId + 1 is not counted.
        track("bes_trackevalobjper", taskId, contentId, "B", "B", "A", "B#removed");
        track("bes_trackevalobjper", taskId, contentId + 1, "B");
        track("bes_trackevaluatoranon", taskId, contentId, "A", "B");
        assertEquals("（2/3）", EvalTrackListHelper.getEvalProgressByEvaluated(taskId, contentId));
        // Anonymous evaluator rows A and B give one B out of two.
        assertEquals("（1/2）", EvalTrackListHelper.getEvalProgressByEvaluator(taskId, contentId));

        FormView view = view();
        // This call adds setSlideBillFormId ahead of showSlideBill; the indicator test, which
        // skips it, gets showSlideBill first.
        EvalTrackListHelper.setEvaluationInfoDrawer(view);
        Map<String, Object> info = new HashMap<>();
        info.put("evaltask", taskId);
        info.put("taskcontentid", contentId);
        info.put("evaluatorid", 99L);
        EvalTrackListHelper.showEvaluationInfoDrawerByEvaluator(view, info);
        List<Map.Entry<String, Object>> actions = view.getClientActions();
        assertEquals("setSlideBillFormId", actions.get(0).getKey());
        Map<?, ?> slide = (Map<?, ?>) actions.get(0).getValue();
        assertEquals("soeem_evalinfodrawer", slide.get("formId"));
        assertEquals("right", slide.get("direction"));
        assertEquals("showSlideBill", actions.get(1).getKey());
        assertEquals("soeem_evalinfodrawer", ((Map<?, ?>) actions.get(1).getValue()).get("formId"));
        IAppCache cache = AppCache.get("soeem_evalinfodrawer");
        // The evaluator drawer uses type "1" and caches its ids as Long.
        assertEquals("1", cache.get("type" + SID, String.class));
        assertEquals(taskId, cache.get("evaltask" + SID, Long.class));
        assertEquals(contentId, cache.get("taskcontentid" + SID, Long.class));
        assertEquals(99L, cache.get("evaluatorid" + SID, Long.class));
    }

    /** 组织内容读组织跟踪表，实名任务读实名评价者表；无法确定类型或方式时为 null */
    @Test
    public void progressFollowsObjectTypeAndEvalMode() {
        DynamicObject task = task("1", "20", "30");
        long taskId = task.getLong("id");
        long orgContent = contentId(task, 0);
        // Content 0 has object type "20", so evaluated progress reads only the org table: B and A
        // give "（1/2）", and the person row is ignored.
        track("bes_trackevalobjorg", taskId, orgContent, "B", "A");
        track("bes_trackevalobjper", taskId, orgContent, "B");
        // Mode "1" reads the real-name table, where three B rows give "（3/3）"; the anonymous row
        // is ignored.
        track("bes_trackevaluatorreal", taskId, orgContent, "B", "B", "B");
        track("bes_trackevaluatoranon", taskId, orgContent, "A");
        assertEquals("（1/2）", EvalTrackListHelper.getEvalProgressByEvaluated(taskId, orgContent));
        assertEquals("（3/3）", EvalTrackListHelper.getEvalProgressByEvaluator(taskId, orgContent));
        // Content 1 has type "30", and 12345 is not a content of the task; both give null.
        assertNull(EvalTrackListHelper.getEvalProgressByEvaluated(taskId, contentId(task, 1)));
        assertNull(EvalTrackListHelper.getEvalProgressByEvaluated(taskId, 12345L));
        // A zero task id or content id gives null.
        assertNull(EvalTrackListHelper.getEvalProgressByEvaluated(0L, orgContent));
        assertNull(EvalTrackListHelper.getEvalProgressByEvaluator(taskId, 0L));
        // Mode "3" selects neither evaluator table, so the result is null; otherMode + 1000 names
        // no saved task.
        long otherMode = task("3", "10").getLong("id");
        assertNull(EvalTrackListHelper.getEvalProgressByEvaluator(otherMode, orgContent));
        assertNull(EvalTrackListHelper.getEvalProgressByEvaluator(otherMode + 1000L, orgContent));
    }

    /** 指标维度抽屉：类型 "2"，行id转为文本，实名/匿名一并缓存 */
    @Test
    public void indicatorDrawerCachesIds() {
        FormView view = view();
        Map<String, Object> info = new HashMap<>();
        info.put("id", 11L);
        info.put("objinfoentryid", 12L);
        info.put("evalindicatorentryid", 13L);
        info.put("realorcryptonym", "2");
        EvalTrackListHelper.showEvaluationInfoDrawerByIndicator(view, info);
        IAppCache cache = AppCache.get("soeem_evalinfodrawer");
        assertEquals("2", cache.get("type" + SID, String.class));
        // id and objinfoentryid come back as text "11" and "12", while evalindicatorentryid stays
        // Long 13.
        assertEquals("11", cache.get("id" + SID, String.class));
        assertEquals("12", cache.get("objinfoentryid" + SID, String.class));
        assertEquals(13L, cache.get("evalindicatorentryid" + SID, Long.class));
        assertEquals("2", cache.get("realorcryptonym" + SID, String.class));
        assertEquals("showSlideBill", view.getClientActions().get(0).getKey());
    }

    private static FormView view() {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("soeem_evaltrack");
        return new FormView(param);
    }

    private static DynamicObject task(String mode, String... objTypes) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("bes_evaltask");
        DynamicObject row = helper.generateEmptyDynamicObject();
        row.set("realorcryptonym", mode);
        for (String type : objTypes) {
            row.getDynamicObjectCollection("contententryentity").addNew().set("evaledobjtype", type);
        }
        // saveOne is expected to give the content rows their ids, which contentId reads
        // afterwards.
        helper.saveOne(row);
        return row;
    }

    private static long contentId(DynamicObject task, int index) {
        return task.getDynamicObjectCollection("contententryentity").get(index).getLong("id");
    }

    /** 每个状态一行跟踪记录，"#removed" 结尾的记为已移除 */
    private static void track(String entity, long taskId, long contentId, String... statuses) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        for (String status : statuses) {
            DynamicObject row = helper.generateEmptyDynamicObject();
            row.set("evaltask", taskId);
            row.set("taskcontentid", contentId);
            // Only the first character is stored as the status, so "B#removed" is saved as B with
            // removemark "1", and every other string gets "0".
            row.set("evalstatus", status.substring(0, 1));
            row.set("removemark", status.endsWith("#removed") ? "1" : "0");
            helper.saveOne(row);
        }
    }
}
