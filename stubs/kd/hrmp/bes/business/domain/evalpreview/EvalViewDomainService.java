// 替身（stand-in）：金蝶 HR 平台评价基础应用（kd.hrmp.bes）的替代实现——评价预览/在线评价领域服务接口。
package kd.hrmp.bes.business.domain.evalpreview;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.bes.common.dto.ResultObjectDTO;
import kd.hrmp.bes.common.enums.EvaluatorTypeEnum;

/**
 * 评价预览与在线评价领域服务。
 */
public interface EvalViewDomainService {

    /**
     * 评价人类型对应的评价子任务评价人字段
     *
     * @param type       评价人类型
     * @param isOutsider isOutsider[0] 为外部评价人
     * @return evaluatoranonentryid / evaloutsiderentryid / evalinternalper，类型为空时为 null
     */
    String getEvalSubTaskFieldByEnum(EvaluatorTypeEnum type, boolean... isOutsider);

    /**
     * 评价人各评价对象的子任务状态
     *
     * @param params {评价人字段, 评价人id}
     * @return 评价对象id → 状态（B 待评 C 已提交 D 已弃权）
     */
    Map<Long, String> getEvalSubStatusWithObjEntry(Long taskId, Long contentId, String evalObjType, Object... params);

    /**
     * 评价内容的评价对象（按显示顺序）
     *
     * @param subStatusMap 为 null 时返回全部，否则只返回 map 中的对象
     */
    List<DynamicObject> getEvalObjByEntryId(DynamicObject content, Map<Long, String> subStatusMap);

    /**
     * 评价内容的指标按指标组分组，key 为组名（可为空）
     */
    List<Pair<String, List<DynamicObject>>> getEvalIndGroupByContent(DynamicObject content);

    /**
     * 各指标的选项，按选项序号排列
     */
    Map<Long, List<DynamicObject>> getEvalIndOptionByContent(DynamicObject content);

    /**
     * 卡片显示设置：TRUE 为显示字段，FALSE 为隐藏字段
     */
    Map<Boolean, List<String>> getEvalDiscByContent(DynamicObject content);

    /**
     * 暂存一个评价对象的评价结果，不改变子任务状态
     *
     * @param params {评价人字段, 评价人id}
     */
    void updateEvalObjByEntry(Long taskId, Long contentId, String evalObjType, Long evalObjId, Map<Long, List<ResultObjectDTO>> results, Object... params);

    /**
     * 已保存的评价结果：作答方式 "1" 时 id 为评价对象id，返回 指标id → 结果；否则 id 为指标id，返回 评价对象id → 结果
     *
     * @param params {评价人字段, 评价人id}
     */
    Map<Long, ResultObjectDTO> getEvalSubResultEntry(Long taskId, Long contentId, String evalObjType, String responseMode, Long id, Object... params);
}
