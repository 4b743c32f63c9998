// 替身（stand-in）：金蝶 HR 平台 soebs 应用的消息模板服务（IEvalMsgTempService）的替代实现。
package kd.sihc.soebs.business.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 评价消息模板服务：按条件读取已存的消息模板与应用场景变量。
 */
public class EvalMsgTempServiceImpl {
    private final HRBaseServiceHelper msgTempHelper = new HRBaseServiceHelper("soebs_msgtemplate");
    private final HRBaseServiceHelper sceneFieldHelper = new HRBaseServiceHelper("soebs_msgscenefield");

    /**
     * 消息模板（soebs_msgtemplate）
     *
     * @param filter 过滤条件
     * @return 符合条件的模板
     */
    public DynamicObject[] getMsgTemps(QFilter filter) {
        return msgTempHelper.query("id,usescene,enable,sendchannel,emailtheme,emailrichtext_tag,smstemplate,systemplate", filter.toArray());
    }

    /**
     * 应用场景变量（soebs_msgscenefield：usescene、fieldname、name）
     *
     * @param filter 过滤条件
     * @return 符合条件的变量
     */
    public DynamicObject[] getMsgSceneFields(QFilter filter) {
        return sceneFieldHelper.query("id,usescene,fieldname,name", filter.toArray());
    }
}
