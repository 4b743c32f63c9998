/*
 * Tests the two scheduled jobs for evaluation tasks. `setUp` empties every store through
 * `HRBaseServiceHelper.clearAll` and sets the org on the shared request context, so each test
 * starts with no tasks and no outbox rows. Each test then seeds tasks with `task`, runs one job
 * with an empty parameter map, and reads each status back with `status`.
 */
package kd.sihc.soeem.business.schedule.evaltask;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soeem.example.SoeemExample;

/**
 * 评价任务定时启动与定时完成（任务 1、2）
 */
public class EvalScheduleTaskTest {

    /**
     * Milliseconds in one day: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 86400000L;

    private static final HRBaseServiceHelper TASKS = new HRBaseServiceHelper("bes_evaltask");

    @BeforeEach
    public void setUp() {
        HRBaseServiceHelper.clearAll();
        // The context object is shared by every test, so the org is set again before each one.
        RequestContext.get().setOrgId(100L);
    }

    /** 已到开始日期的待开始任务转为进行中，每位评价人各记一条填好变量的开始通知；未到期与系统生成的任务不动 */
    @Test
    public void startUpStartsDueTasksAndNotifiesEvaluators() {
        // The start is 1000 ms in the past, so the task stays due even though a few milliseconds
        // pass before the job runs.
        long due = task(-1000L, DAY, "B");
        long future = task(DAY, 2 * DAY, "B");
        long sysGen = task(-DAY, DAY, "A");
        new EvalTaskStartUpTask().execute(RequestContext.get(), new HashMap<>());
        assertEquals(Arrays.asList("C", "B", "A"), Arrays.asList(status(due), status(future), status(sysGen)));
        DynamicObject task = TASKS.loadSingle(due);
        String text = "评价任务 " + task.getString("name") + " 已开始，请于 "
                + new SimpleDateFormat("yyyy-MM-dd").format(task.getDate("planenddate")) + " 前完成。";
        List<Long> receivers = new ArrayList<>();
        // A null filter reads every outbox row. Every row must belong to `due`, which proves the
        // other two tasks wrote nothing. An empty result skips the loop, but the size check after
        // it still fails.
        for (DynamicObject msg : new HRBaseServiceHelper("bes_evalmsgoutbox").query("id", null)) {
            assertEquals(due, msg.getLong("evaltask"));
            assertEquals("BEGIN", msg.getString("msgop"));
            assertEquals("1", msg.getString("receivertype"));
            assertEquals(text, msg.getString("syscontent"));
            receivers.add(msg.getLong("receiverid"));
        }
        // Sorting removes any dependence on row order, so the expected list must be in ascending
        // order.
        receivers.sort(null);
        // Exactly two messages, one for each evaluator.
        assertEquals(Arrays.asList(SoeemExample.EVALUATORS[0], SoeemExample.EVALUATORS[1]), receivers);
    }

    /** 计划结束日期已过的进行中任务转为已完成；未过期的进行中任务、过期的待开始与已终止任务不动 */
    @Test
    public void completeEndsOverdueInProgressTasks() {
        long overdue = task(-2 * DAY, -1000L, "C");
        long running = task(-DAY, DAY, "C");
        // Overdue, but still in status B, so the job must leave it alone.
        long waiting = task(-2 * DAY, -1000L, "B");
        long ended = task(-2 * DAY, -1000L, "E");
        new EvalTaskCompleteTask().execute(RequestContext.get(), new HashMap<>());
        assertEquals(Arrays.asList("D", "C", "B", "E"),
                Arrays.asList(status(overdue), status(running), status(waiting), status(ended)));
    }

    /** 示例任务，开始与计划结束为当前时刻加偏移（毫秒），并设任务状态 */
    private static long task(long start, long end, String status) {
        // Both offsets share one base time, so `end - start` is exact.
        long now = System.currentTimeMillis();
        long id = SoeemExample.storeTask(new Date(now + start), new Date(now + end));
        DynamicObject task = TASKS.loadSingle(id);
        // The status is overwritten after storing, then saved, so the job sees the status chosen
        // here.
        task.set("evaltaskstatus", status);
        TASKS.saveOne(task);
        return id;
    }

    private static String status(long id) {
        // Loads the task from the store each time, so it sees what the job saved.
        return TASKS.loadSingle(id).getString("evaltaskstatus");
    }
}
