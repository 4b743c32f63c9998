/*
 * Checks which evaluation tasks the tracking menu service lists. Tasks are saved into the
 * bes_evaltask store with a category and a status, and data rules into hrcs_datarule keyed by user
 * and entity name. queryOriginalCollection results are reduced to id sets for comparison. The
 * current user is 7 unless a test changes it.
 */
package kd.sihc.soeem.business.domain.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 考评跟踪菜单列表（任务 4）
 */
public class EvalMenuDomainServiceImplTest {

    @BeforeEach
    public void setUp() {
        HRBaseServiceHelper.clearAll();
        RequestContext.get().setCurrUserId(7L);
    }

    /** 跟踪菜单只列出 SIHC 类别、非系统生成且状态非空的任务 */
    @Test
    public void listsSihcTasksWithRealStatus() {
        // Of the SIHC tasks, statuses C and D are listed while A and null are not; the BES task is
        // excluded even with status C.
        Long inProgress = task("SIHC", "C");
        Long done = task("SIHC", "D");
        task("SIHC", "A");
        task("SIHC", null);
        task("BES", "C");
        assertEquals(new HashSet<>(Arrays.asList(inProgress, done)), ids(null));
    }

    /** 用户的数据规则与调用方过滤同时生效，其他用户的规则不影响当前用户 */
    @Test
    public void dataRuleAndCallerFilterNarrowTheList() {
        Long waiting = task("SIHC", "B");
        Long ended = task("SIHC", "E");
        Long other = task("SIHC", "C");
        // User 7's rule keeps only waiting and ended; the rule for user 8, and the one under
        // bes_evaltask, do not apply to user 7.
        rule(7L, "soeem_evaltask", new QFilter("id", "in", Arrays.asList(waiting, ended)));
        rule(8L, "soeem_evaltask", new QFilter("id", "=", other));
        rule(7L, "bes_evaltask", new QFilter("id", "=", other));
        assertEquals(new HashSet<>(Arrays.asList(waiting, ended)), ids(null));
        // The caller filter narrows further: the rule leaves B and E, and status E then leaves
        // only ended.
        assertEquals(new HashSet<>(Arrays.asList(ended)), ids(new QFilter("evaltaskstatus", "=", "E")));
        // User 9 has no rule, so all three SIHC tasks come back.
        RequestContext.get().setCurrUserId(9L);
        assertEquals(new HashSet<>(Arrays.asList(waiting, ended, other)), ids(null));
    }

    private static Set<Long> ids(QFilter filter) {
        // Only ids are compared, and as sets, so the order of the result does not matter.
        return new EvalMenuDomainServiceImpl().queryOriginalCollection(filter).stream()
                .map(row -> row.getLong("id")).collect(Collectors.toSet());
    }

    private static Long task(String evalCat, String status) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("bes_evaltask");
        DynamicObject row = helper.generateEmptyDynamicObject();
        row.set("evalcat", evalCat);
        row.set("evaltaskstatus", status);
        // saveOne's return value is taken as the new row's id.
        return (Long) helper.saveOne(row);
    }

    private static void rule(Long user, String entity, QFilter filter) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_datarule");
        DynamicObject row = helper.generateEmptyDynamicObject();
        row.set("user", user);
        row.set("entityname", entity);
        row.set("rule", filter);
        helper.saveOne(row);
    }
}
