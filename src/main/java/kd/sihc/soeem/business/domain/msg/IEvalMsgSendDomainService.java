/*
 * Default helpers that turn message use scenes into maps of template variable keys to display
 * names by calling the "IEvalMsgTempService" business service's "getMsgSceneFields". One overload
 * serves a single scene and returns a flat map. The other groups the rows of several scenes by
 * scene id.
 */
package kd.sihc.soeem.business.domain.msg;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;

/**
 * 描述: 绩效消息发送
 *
 */
public interface IEvalMsgSendDomainService {

    /**
     * An interface field is implicitly public static final, so every implementer shares this
     * logger.
     */
    Log log = LogFactory.getLog(IEvalMsgSendDomainService.class);

    /**
     * 构造消息模版主题及内容变量列表
     *
     * @param useSceneId
     * @return key-消息模版变量键 value-消息模版变量名称
     */
    default Map<String, String> constructSceneFieldMap(Long useSceneId) {
        QFilter temSceneFilter = new QFilter("usescene", "=", useSceneId);
        DynamicObject[] tempVariables = (DynamicObject[]) HRMServiceHelper.invokeBizService("sihc",
                "soebs", "IEvalMsgTempService",
            "getMsgSceneFields", new Object[] {temSceneFilter});
        log.info("IEvalMsgSendDomainService constructSceneFieldMap1 tempVariables ：{}", tempVariables);
        // Sized to the row count. If two rows share a fieldname, the later row's name overwrites
        // the earlier one.
        Map<String, String> map = new HashMap<>(tempVariables.length);
        for (DynamicObject tempVariable : tempVariables) {
            map.put(tempVariable.getString("fieldname"), tempVariable.getString("name"));
        }
        return map;
    }

    /**
     * 构造消息模版主题及内容变量列表
     *
     * @param useSceneIds
     * @return key-应用场景id value：key-消息模版变量键 value-消息模版变量名称
     */
    default Map<String, Map<String, String>> constructSceneFieldMap(List<Long> useSceneIds) {
        // One service call covers all scenes; duplicate ids in the list do not duplicate rows.
        QFilter temSceneFilter = new QFilter("usescene", "in", useSceneIds);
        DynamicObject[] tempVariables = (DynamicObject[]) HRMServiceHelper.invokeBizService("sihc",
                "soebs", "IEvalMsgTempService",
            "getMsgSceneFields", new Object[] {temSceneFilter});
        log.info("IEvalMsgSendDomainService constructSceneFieldMap2 tempVariables ：{}", tempVariables);
        // Rows are grouped by scene id read as a string, so callers must look up with the string
        // form. For example, rows (scene 5, a) and (scene 5, b) give {"5": {a, b}}.
        Map<String, Map<String, String>> scene2SceneFieldMap = new HashMap<>(16);
        for (DynamicObject tempVariable : tempVariables) {
            // The first row of a scene creates its inner map; later rows of the same scene add to
            // it, with a repeated fieldname overwriting.
            if (scene2SceneFieldMap.containsKey(tempVariable.getString("usescene.id"))) {
                Map<String, String> map = scene2SceneFieldMap.get(tempVariable.getString("usescene.id"));
                map.put(tempVariable.getString("fieldname"), tempVariable.getString("name"));
            } else {
                Map<String, String> map = new HashMap<>(16);
                scene2SceneFieldMap.put(tempVariable.getString("usescene.id"), map);
                map.put(tempVariable.getString("fieldname"), tempVariable.getString("name"));
            }
        }
        return scene2SceneFieldMap;
    }
}
