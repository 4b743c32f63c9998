// 替身（stand-in）：金蝶 HR 平台评价基础应用（kd.hrmp.bes）的替代实现——在线评价登录信息。
package kd.hrmp.bes.business.domain.login;

import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.bes.common.enums.EvalTaskStatusEnum;

/**
 * 在线评价登录信息帮助类。
 */
public class LoginEvalInfoServiceHelper {
    private static final String PROJECT = "hrmp-bes-business";

    /**
     * 是否“一个链接多人评价”模式：页面没有个人登录参数 bizCustomParam，而由 taskId 等参数指明任务
     *
     * @param showParameter 页面参数
     * @return 是否一个链接多人
     */
    public static boolean isOneUrlManyPersonMode(FormShowParameter showParameter) {
        return showParameter.getCustomParam("bizCustomParam") == null && showParameter.getCustomParam("taskId") != null;
    }

    /**
     * 校验当前登录的评价任务状态，结果交给回调：任务可评时提示为 null
     *
     * @param view     页面
     * @param callback (页面, 提示)
     */
    public static void handleTaskStatusValidate(IFormView view, BiConsumer<IFormView, String> callback) {
        callback.accept(view, getTaskStatusMsg(view.getFormShowParameter()));
    }

    private static String getTaskStatusMsg(FormShowParameter showParameter) {
        Object taskId = showParameter.getCustomParam("taskId");
        if (taskId == null) {
            DynamicObject bizParam = LoginBizParamDomainService.getInstance().queryOne(showParameter.getCustomParam("bizCustomParam"));
            taskId = bizParam == null ? null : bizParam.get("evaltaskid");
        }
        DynamicObject task = taskId == null ? null : new HRBaseServiceHelper("bes_evaltask").queryOne(taskId);
        if (task == null) {
            return ResManager.loadKDString("抱歉，没有找到您的评价任务。", "LoginEvalInfoServiceHelper_0", PROJECT);
        }
        String status = task.getString("evaltaskstatus");
        if (EvalTaskStatusEnum.WAIT_START.getCode().equals(status)) {
            return ResManager.loadKDString("评价任务尚未开始。", "LoginEvalInfoServiceHelper_1", PROJECT);
        }
        if (EvalTaskStatusEnum.COMPLETED.getCode().equals(status)) {
            return ResManager.loadKDString("评价任务已结束。", "LoginEvalInfoServiceHelper_2", PROJECT);
        }
        if (EvalTaskStatusEnum.TERMINATED.getCode().equals(status)) {
            return ResManager.loadKDString("评价任务已终止。", "LoginEvalInfoServiceHelper_3", PROJECT);
        }
        if (!EvalTaskStatusEnum.IN_PROGRESS.getCode().equals(status)) {
            return ResManager.loadKDString("评价任务当前不可评价。", "LoginEvalInfoServiceHelper_4", PROJECT);
        }
        return null;
    }
}
