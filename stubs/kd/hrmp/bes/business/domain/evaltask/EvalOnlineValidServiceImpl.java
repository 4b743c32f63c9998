// 替身（stand-in）：金蝶 HR 平台评价基础应用（kd.hrmp.bes）的替代实现——在线评价必填校验。
package kd.hrmp.bes.business.domain.evaltask;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.bes.common.dto.ResultObjectDTO;

/**
 * 在线评价校验服务：必填指标与必填说明。
 */
public class EvalOnlineValidServiceImpl {

    /**
     * 校验一个评价对象的评价结果
     *
     * @param objId      评价对象id
     * @param objResults 评价对象id → 评价结果
     * @param content    评价内容（含 indicatorsubentry、optsubentry）
     * @return 未按要求评价的指标名称，全部通过时为空
     */
    public List<String> onePerIndicatorMustFillValid(Long objId, Map<Long, List<ResultObjectDTO>> objResults, DynamicObject content) {
        Map<Long, ResultObjectDTO> answers = new HashMap<>(16);
        List<ResultObjectDTO> results = objResults.get(objId);
        if (results != null) {
            for (ResultObjectDTO dto : results) {
                answers.put(dto.getIndicatorId(), dto);
            }
        }
        List<String> failed = new ArrayList<>(10);
        for (DynamicObject indicator : content.getDynamicObjectCollection("indicatorsubentry")) {
            if ("2".equals(indicator.getString("indicatorclassify"))) {
                continue;
            }
            ResultObjectDTO dto = answers.get(indicator.getLong("id"));
            boolean fail = indicator.getBoolean("isrequired") && isUnanswered(indicator.getString("indicatortype"), dto);
            if (!fail && dto != null && indicator.getBoolean("isresrequired") && isEmpty(dto.getReason())) {
                fail = needReason(indicator, dto, content);
            }
            if (fail) {
                failed.add(indicator.getString("indicatorname"));
            }
        }
        return failed;
    }

    /**
     * 参与总分计算的必填指标：必填的单选（A）与打分（C）指标，不含总分指标
     *
     * @param content 评价内容
     * @return 指标分录id
     */
    public List<Long> calScoreMustFillIndIds(DynamicObject content) {
        List<Long> ids = new ArrayList<>(10);
        for (DynamicObject indicator : content.getDynamicObjectCollection("indicatorsubentry")) {
            String type = indicator.getString("indicatortype");
            if (indicator.getBoolean("isrequired") && ("A".equals(type) || "C".equals(type))
                    && !"2".equals(indicator.getString("indicatorclassify"))) {
                ids.add(indicator.getLong("id"));
            }
        }
        return ids;
    }

    private static boolean isUnanswered(String type, ResultObjectDTO dto) {
        if (dto == null) {
            return true;
        }
        switch (type == null ? "" : type) {
            case "A":
                return isEmpty(dto.getSingleChoice());
            case "B":
                return isEmpty(dto.getMultipleChoice());
            case "C":
                return dto.getNumerical() == null;
            case "D":
                return isEmpty(dto.getEvaluate());
            default:
                return false;
        }
    }

    /**
     * 是否需要填写说明：选中了需说明的选项，或分值不在 [needresscorebelow, needresscorehigh]（缺省取最小、最大分值）内
     */
    private static boolean needReason(DynamicObject indicator, ResultObjectDTO dto, DynamicObject content) {
        String type = indicator.getString("indicatortype");
        if ("A".equals(type) || "B".equals(type)) {
            String selected = "A".equals(type) ? dto.getSingleChoice() : dto.getMultipleChoice();
            if (isEmpty(selected)) {
                return false;
            }
            for (String seq : selected.split(",")) {
                for (DynamicObject option : content.getDynamicObjectCollection("optsubentry")) {
                    if (option.getLong("indicator") == indicator.getLong("id") && seq.trim().equals(option.getString("optsindicaseq"))
                            && option.getBoolean("isneedresopt")) {
                        return true;
                    }
                }
            }
            return false;
        }
        if ("C".equals(type) && dto.getNumerical() != null) {
            BigDecimal below = indicator.getBigDecimal("needresscorebelow") != null ? indicator.getBigDecimal("needresscorebelow") : indicator.getBigDecimal("minimum");
            BigDecimal high = indicator.getBigDecimal("needresscorehigh") != null ? indicator.getBigDecimal("needresscorehigh") : indicator.getBigDecimal("maximum");
            return below != null && dto.getNumerical().compareTo(below) < 0 || high != null && dto.getNumerical().compareTo(high) > 0;
        }
        return false;
    }

    private static boolean isEmpty(String text) {
        return text == null || text.trim().isEmpty();
    }
}
