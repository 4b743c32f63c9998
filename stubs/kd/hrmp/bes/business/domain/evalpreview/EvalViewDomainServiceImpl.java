// 替身（stand-in）：金蝶 HR 平台评价基础应用（kd.hrmp.bes）的替代实现——评价预览/在线评价领域服务。
package kd.hrmp.bes.business.domain.evalpreview;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.bes.common.dto.LoginParamDTO;
import kd.hrmp.bes.common.dto.ResultObjectDTO;
import kd.hrmp.bes.common.enums.EvaluatorTypeEnum;

/**
 * 评价预览与在线评价领域服务：读评价内容的对象、指标、选项与卡片设置，读写评价人的评价子任务（bes_evalsubtask）。
 */
public class EvalViewDomainServiceImpl implements EvalViewDomainService {

    /** 评价子任务状态字段：B 待评 C 已提交 D 已弃权 */
    public static final String SUB_TASK_STATUS = "subtaskstatus";

    private static final HRBaseServiceHelper SUB_TASK_HELPER = new HRBaseServiceHelper("bes_evalsubtask");

    /** 人员卡片可显示的字段 */
    private static final List<String> PER_FIELDS = Arrays.asList("gender", "age", "birthday", "adminorg", "position", "job");

    /** 组织卡片可显示的字段 */
    private static final List<String> ORG_FIELDS = Arrays.asList("parmanageorg", "company");

    @Override
    public String getEvalSubTaskFieldByEnum(EvaluatorTypeEnum type, boolean... isOutsider) {
        if (type == null) {
            return null;
        }
        if (type.isAnonymous()) {
            return "evaluatoranonentryid";
        }
        return isOutsider != null && isOutsider.length > 0 && isOutsider[0] ? "evaloutsiderentryid" : "evalinternalper";
    }

    @Override
    public Map<Long, String> getEvalSubStatusWithObjEntry(Long taskId, Long contentId, String evalObjType, Object... params) {
        Map<Long, String> statusMap = new LinkedHashMap<>(16);
        String objField = objField(evalObjType);
        for (DynamicObject subTask : querySubTasks(taskId, contentId, (String) params[0], params[1], null)) {
            statusMap.put(subTask.getLong(objField), subTask.getString(SUB_TASK_STATUS));
        }
        return statusMap;
    }

    @Override
    public List<DynamicObject> getEvalObjByEntryId(DynamicObject content, Map<Long, String> subStatusMap) {
        String entry = "20".equals(content.getString("evaledobjtype")) ? "objinfoorgsubentry" : "objinfopersubentry";
        List<DynamicObject> objs = new ArrayList<>(16);
        for (DynamicObject obj : content.getDynamicObjectCollection(entry)) {
            if (subStatusMap == null || subStatusMap.isEmpty() || subStatusMap.containsKey(obj.getLong("id"))) {
                objs.add(obj);
            }
        }
        return objs;
    }

    @Override
    public List<Pair<String, List<DynamicObject>>> getEvalIndGroupByContent(DynamicObject content) {
        Map<Long, String> groupNames = new HashMap<>(16);
        for (DynamicObject group : content.getDynamicObjectCollection("groupsubentry")) {
            groupNames.put(group.getLong("id"), group.getString("groupname"));
        }
        Map<Long, List<DynamicObject>> groups = new LinkedHashMap<>(16);
        for (DynamicObject indicator : content.getDynamicObjectCollection("indicatorsubentry")) {
            groups.computeIfAbsent(indicator.getLong("group"), key -> new ArrayList<>(10)).add(indicator);
        }
        List<Pair<String, List<DynamicObject>>> result = new ArrayList<>(groups.size());
        for (Map.Entry<Long, List<DynamicObject>> group : groups.entrySet()) {
            result.add(Pair.of(Objects.toString(groupNames.get(group.getKey()), ""), group.getValue()));
        }
        return result;
    }

    @Override
    public Map<Long, List<DynamicObject>> getEvalIndOptionByContent(DynamicObject content) {
        Map<Long, List<DynamicObject>> options = new LinkedHashMap<>(16);
        for (DynamicObject option : content.getDynamicObjectCollection("optsubentry")) {
            options.computeIfAbsent(option.getLong("indicator"), key -> new ArrayList<>(10)).add(option);
        }
        options.values().forEach(list -> list.sort(Comparator.comparingInt(option -> option.getInt("optsindicaseq"))));
        return options;
    }

    /**
     * 显示字段取评价内容的 discontent（逗号分隔），其余可显示字段为隐藏字段
     */
    @Override
    public Map<Boolean, List<String>> getEvalDiscByContent(DynamicObject content) {
        String disc = content.getString("discontent");
        Set<String> chosen = new HashSet<>(disc == null ? new ArrayList<>(0) : Arrays.asList(disc.replace(" ", "").split(",")));
        List<String> shown = new ArrayList<>(8);
        List<String> hidden = new ArrayList<>(8);
        for (String field : "20".equals(content.getString("evaledobjtype")) ? ORG_FIELDS : PER_FIELDS) {
            (chosen.contains(field) ? shown : hidden).add(field);
        }
        Map<Boolean, List<String>> discMap = new HashMap<>(2);
        discMap.put(Boolean.TRUE, shown);
        discMap.put(Boolean.FALSE, hidden);
        return discMap;
    }

    @Override
    public void updateEvalObjByEntry(Long taskId, Long contentId, String evalObjType, Long evalObjId, Map<Long, List<ResultObjectDTO>> results, Object... params) {
        List<ResultObjectDTO> objResults = results.get(evalObjId);
        if (objResults == null) {
            return;
        }
        DynamicObject subTask = findOrCreateSubTask(taskId, contentId, (String) params[0], params[1], objField(evalObjType), evalObjId);
        writeResults(subTask, objResults);
        SUB_TASK_HELPER.saveOne(subTask);
    }

    @Override
    public Map<Long, ResultObjectDTO> getEvalSubResultEntry(Long taskId, Long contentId, String evalObjType, String responseMode, Long id, Object... params) {
        Map<Long, ResultObjectDTO> results = new HashMap<>(16);
        String objField = objField(evalObjType);
        boolean byObj = "1".equals(responseMode);
        QFilter objFilter = byObj ? new QFilter(objField, "=", id) : null;
        for (DynamicObject subTask : querySubTasks(taskId, contentId, (String) params[0], params[1], objFilter)) {
            for (DynamicObject row : subTask.getDynamicObjectCollection("entryentity")) {
                if (byObj) {
                    results.put(row.getLong("evalindicatorentryid"), toResult(row));
                } else if (row.getLong("evalindicatorentryid") == id) {
                    results.put(subTask.getLong(objField), toResult(row));
                }
            }
        }
        return results;
    }

    /**
     * 提交或弃权：把各评价对象的结果写入评价人的评价子任务（不存在则新建），并置为 statusMap 中的状态
     *
     * @param evaluatorEnumCode 评价人类型编码
     * @param evalObjType       被评对象类型
     * @param loginParam        登录参数
     * @param objResults        评价对象id → 评价结果
     * @param statusMap         评价对象id → 状态（C 提交 D 弃权）
     * @param evalTask          评价任务
     * @param content           评价内容
     */
    public void mulUpdateSubTaskResultEntry(String evaluatorEnumCode, String evalObjType, LoginParamDTO loginParam, Map<Long, List<ResultObjectDTO>> objResults,
                                            Map<Long, String> statusMap, DynamicObject evalTask, DynamicObject content) {
        EvaluatorTypeEnum type = null;
        for (EvaluatorTypeEnum value : EvaluatorTypeEnum.values()) {
            if (value.getCode().equals(evaluatorEnumCode)) {
                type = value;
            }
        }
        String evaluatorField = getEvalSubTaskFieldByEnum(type == null ? EvaluatorTypeEnum.REAL_NOT_SPECIFIC : type, "2".equals(loginParam.getEvaluatorType()));
        for (Map.Entry<Long, List<ResultObjectDTO>> objResult : objResults.entrySet()) {
            DynamicObject subTask = findOrCreateSubTask(loginParam.getEvalTaskId(), loginParam.getEvalContentId(), evaluatorField,
                    loginParam.getEvaluatorId(), objField(evalObjType), objResult.getKey());
            writeResults(subTask, objResult.getValue());
            String status = statusMap.get(objResult.getKey());
            if (status != null) {
                subTask.set(SUB_TASK_STATUS, status);
            }
            SUB_TASK_HELPER.saveOne(subTask);
        }
    }

    /**
     * 评价人各评价对象的总分（总分指标：indicatortype "C"、indicatorclassify "2"）
     *
     * @return 评价对象id → 按分值精度截位的总分文本
     */
    public Map<Long, String> getAllPerTotal(Long taskId, Long contentId, String evalObjType, int scoreAccuracy, String subTaskField, long value) {
        Map<Long, String> totals = new LinkedHashMap<>(16);
        String objField = objField(evalObjType);
        for (DynamicObject subTask : querySubTasks(taskId, contentId, subTaskField, value, null)) {
            for (DynamicObject row : subTask.getDynamicObjectCollection("entryentity")) {
                if ("C".equals(row.getString("indicatortype")) && "2".equals(row.getString("indicatorclassify")) && row.getBigDecimal("numerical") != null) {
                    totals.put(subTask.getLong(objField), row.getBigDecimal("numerical").setScale(scoreAccuracy, RoundingMode.DOWN).toPlainString());
                }
            }
        }
        return totals;
    }

    private static String objField(String evalObjType) {
        return "20".equals(evalObjType) ? "objinfoorgentryid" : "objinfoperentryid";
    }

    private static DynamicObject[] querySubTasks(Long taskId, Long contentId, String evaluatorField, Object evaluatorId, QFilter extra) {
        QFilter filter = new QFilter("evaltask", "=", taskId).and(new QFilter("taskcontentid", "=", contentId))
                .and(new QFilter(evaluatorField, "=", evaluatorId)).and(extra);
        return SUB_TASK_HELPER.query("id", filter.toArray());
    }

    private static DynamicObject findOrCreateSubTask(Long taskId, Long contentId, String evaluatorField, Object evaluatorId, String objField, Long objId) {
        DynamicObject[] subTasks = querySubTasks(taskId, contentId, evaluatorField, evaluatorId, new QFilter(objField, "=", objId));
        if (subTasks.length > 0) {
            return subTasks[0];
        }
        DynamicObject subTask = SUB_TASK_HELPER.generateEmptyDynamicObject();
        subTask.set("evaltask", taskId);
        subTask.set("taskcontentid", contentId);
        subTask.set(evaluatorField, evaluatorId);
        subTask.set(objField, objId);
        subTask.set(SUB_TASK_STATUS, "B");
        return subTask;
    }

    /**
     * 按指标（evalindicatorentryid）更新或新增子任务分录行
     */
    private static void writeResults(DynamicObject subTask, List<ResultObjectDTO> results) {
        DynamicObjectCollection rows = subTask.getDynamicObjectCollection("entryentity");
        for (ResultObjectDTO result : results) {
            DynamicObject row = null;
            for (DynamicObject existing : rows) {
                if (existing.getLong("evalindicatorentryid") == result.getIndicatorId()) {
                    row = existing;
                }
            }
            if (row == null) {
                row = rows.addNew();
                row.set("evalindicatorentryid", result.getIndicatorId());
            }
            row.set("indicatortype", result.getIndicatorType());
            row.set("indicatorclassify", result.getIndicatorClassify());
            row.set("singlechoice", result.getSingleChoice());
            row.set("multiplechoice", result.getMultipleChoice());
            row.set("numerical", result.getNumerical());
            row.set("shortanswer", result.getEvaluate());
            row.set("reason", result.getReason());
        }
    }

    private static ResultObjectDTO toResult(DynamicObject row) {
        ResultObjectDTO result = new ResultObjectDTO();
        result.setIndicatorId(row.getLong("evalindicatorentryid"));
        result.setIndicatorType(row.getString("indicatortype"));
        result.setIndicatorClassify(row.getString("indicatorclassify"));
        result.setSingleChoice(row.getString("singlechoice"));
        result.setMultipleChoice(row.getString("multiplechoice"));
        result.setNumerical(row.getBigDecimal("numerical"));
        result.setEvaluate(row.getString("shortanswer"));
        result.setReason(row.getString("reason"));
        return result;
    }
}
