/*
 * Checks that EvalMenuShowFormHelper.formShowParameterHelper builds the list-open parameter for
 * each track menu node. Node "1" opens the evaluated-object track list, "2" the evaluator list and
 * "3" the result list. Each test first stores a bes_evaltask through HRBaseServiceHelper, with one
 * content entry per given object type. It then passes the stored task and content ids in and reads
 * back the form ids, custom parameters and list filter. The bill form that is chosen depends on
 * the task's real-or-anonymous mode and on the content's evaluated-object type.
 */
package kd.sihc.soeem.business.domain.track.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 考评跟踪列表参数（任务 6）
 */
public class EvalMenuShowFormHelperTest {

    @BeforeEach
    public void setUp() {
        // Reset before each test, so each test looks up only the task it stores itself.
        HRBaseServiceHelper.clearAll();
    }

    /** 被测评对象节点：人员跟踪列表、标题参数与按任务+内容的过滤 */
    @Test
    public void objectNodeOpensTrackListOfContent() {
        // Mode "2" with content 0 of type "20" and content 1 of type "10". Index 1 is therefore
        // the type-"10" content named "内容1", and node "1" picks the person bill
        // soeem_trackevalobjper for it.
        DynamicObject task = task("2", "20", "10");
        Long taskId = task.getLong("id");
        Long contentId = contentId(task, 1);
        ListShowParameter param = EvalMenuShowFormHelper.formShowParameterHelper(taskId, contentId, "1");
        assertEquals("soeem_trackevalobjlist", param.getFormId());
        assertEquals("soeem_trackevalobjper", param.getBillFormId());
        assertEquals(ShowType.InContainer, param.getOpenStyle().getShowType());
        assertEquals("被测评对象维度", param.getCustomParam("captain"));
        assertEquals("内容1", param.getCustomParam("contentName"));
        assertEquals(taskId, param.getCustomParam("taskId"));
        assertEquals(contentId, param.getCustomParam("contentId"));
        QFilter filter = param.getListFilterParameter().getFilter();
        // The filter must accept only rows whose evaltask and taskcontentid both equal the
        // requested ids. Swapping in content index 0, or adding 1 to the task id, makes it fail.
        assertTrue(filter.test(trackRow(taskId, contentId)));
        assertFalse(filter.test(trackRow(taskId, contentId(task, 0))));
        assertFalse(filter.test(trackRow(taskId + 1, contentId)));
    }

    /** 评价者节点按实名/匿名选单据，匿名时带匿名模式 */
    @Test
    public void evaluatorNodeFollowsEvalMode() {
        // Anonymous mode "2" with one type-"10" content. The anonymous bill is expected, along
        // with the task status "C" and the content's anonmode, evalmainbody and specificevaluator
        // values copied into the custom params.
        DynamicObject anon = task("2", "10");
        ListShowParameter param = EvalMenuShowFormHelper.formShowParameterHelper(anon.getLong("id"),
                contentId(anon, 0), "2");
        assertEquals("soeem_evaluatorlist", param.getFormId());
        assertEquals("soeem_trackevaluatorano", param.getBillFormId());
        assertEquals("评价者维度", param.getCustomParam("captain"));
        assertEquals("C", param.getCustomParam("evaltaskstatus"));
        assertEquals("20", param.getCustomParam("anonmode"));
        assertEquals("body", param.getCustomParam("evalmainbody"));
        assertEquals("spec", param.getCustomParam("specificevaluator"));
        // Real-name mode "1" picks the real-name bill. evalmainbody is still passed, but the
        // anonmode key is absent altogether rather than set to null.
        DynamicObject real = task("1", "10");
        param = EvalMenuShowFormHelper.formShowParameterHelper(real.getLong("id"), contentId(real, 0), "2");
        assertEquals("soeem_trackevaluatorrea", param.getBillFormId());
        assertEquals("body", param.getCustomParam("evalmainbody"));
        assertFalse(param.getCustomParams().containsKey("anonmode"));
    }

    /** 结果节点与组织内容：按被测评对象类型选人员/组织单据 */
    @Test
    public void resultNodeAndOrgContents() {
        // Content 0 has type "10" and content 1 has type "20", so one task covers both the person
        // and organization bills. Node "3" gets an empty captain instead of a dimension title.
        DynamicObject task = task("1", "10", "20");
        Long taskId = task.getLong("id");
        ListShowParameter param = EvalMenuShowFormHelper.formShowParameterHelper(taskId, contentId(task, 0), "3");
        assertEquals("soeem_evaluresulttemp", param.getFormId());
        assertEquals("soeem_evalresultper", param.getBillFormId());
        assertEquals("", param.getCustomParam("captain"));
        param = EvalMenuShowFormHelper.formShowParameterHelper(taskId, contentId(task, 1), "3");
        assertEquals("soeem_evalresultorg", param.getBillFormId());
        param = EvalMenuShowFormHelper.formShowParameterHelper(taskId, contentId(task, 1), "1");
        assertEquals("soeem_trackevalobjorg", param.getBillFormId());
    }

    /**
     * Builds and saves a task with status "C" and one content entry per objTypes value, named "内容"
     * plus its index. All entries share anonmode "20", evalmainbody "body" and specificevaluator
     * "spec". The row is returned after saveOne, and callers read entry ids from it through
     * contentId.
     */
    private static DynamicObject task(String mode, String... objTypes) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("bes_evaltask");
        DynamicObject row = helper.generateEmptyDynamicObject();
        row.set("realorcryptonym", mode);
        row.set("evaltaskstatus", "C");
        for (int i = 0; i < objTypes.length; i++) {
            DynamicObject content = row.getDynamicObjectCollection("contententryentity").addNew();
            content.set("contentname", "内容" + i);
            content.set("evaledobjtype", objTypes[i]);
            content.set("anonmode", "20");
            content.set("evalmainbody", "body");
            content.set("specificevaluator", "spec");
        }
        helper.saveOne(row);
        return row;
    }

    private static Long contentId(DynamicObject task, int index) {
        return task.getDynamicObjectCollection("contententryentity").get(index).getLong("id");
    }

    /**
     * Bare row holding only the two fields that the node-"1" filter compares, used to probe
     * QFilter.test directly.
     */
    private static DynamicObject trackRow(Long taskId, Long contentId) {
        DynamicObject row = new DynamicObject();
        row.set("evaltask", taskId);
        row.set("taskcontentid", contentId);
        return row;
    }
}
