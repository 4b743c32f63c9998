/*
 * Moves evaluation indicators between an evaluation template form and its three area sub-forms
 * (open design, score and total evaluation), each of which shows indicators in its own entry under
 * its own field names. Picked base indicators reach an area through appendEntity, after a name
 * clash check against the parent template's indicator entry, while the createXxxEntity methods
 * refill an area entry from stored template rows and their option rows. Options travel inside each
 * area row as text: the open design and total areas use hyphen-terminated JSON fragments, the
 * score area a JSON array. saveDataToEvalTmp reverses the flow, deleting and rebuilding the
 * parent's indicator and option entries from detached copies of the other two areas' rows plus the
 * changed area's current rows, then sending the form action to the parent view.
 */
package kd.sihc.soeem.business.domain.evalindicator;

import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soeem.common.constants.tpl.EvaluationTplAreaEnum;
import kd.sihc.soeem.common.dto.OptionDTO;

import org.apache.curator.shaded.com.google.common.collect.Lists;

/**
 * Every member is static; apart from the logger and the shared soeem_evaltemp service helper the
 * class keeps no state, so each call works only on the views and objects passed in.
 */
public class AddevalIndicatorHelper {

    private final static Log LOGGER = LogFactory.getLog(AddevalIndicatorHelper.class);

    /**
     * Adds the picked base indicators to the area entry of the sub-form shown in view; the whole
     * batch is refused, and no row is created, when any picked name is already used in the parent
     * template's indicator entry.
     */
    public static void appendEntity(IFormView view, DynamicObject[] selectList) {

        // 赋值
        appendRowData(view, selectList);

    }

    /**
     * Used only to create empty soeem_evaltemp objects whose entries hold detached copies of the
     * parent template's indicator and option rows while saveDataToEvalTmp rebuilds them.
     */
    private static final HRBaseServiceHelper SOEEM_EVALTEMP_SERVICE_HELPER = new HRBaseServiceHelper("soeem_evaltemp");

    /**
     * Order matters here: the row count is read before new rows are created, so it becomes the
     * index of the first new row, and the duplicate check runs before any row is created, so a
     * refusal leaves the entry unchanged.
     */
    private static void appendRowData(IFormView view, DynamicObject[] dys) {
        IDataModel dataModel = view.getModel();
        // 区域
        String area = view.getFormShowParameter().getCustomParam("areacode");
        // An area code that matches neither open design nor score falls through to the total
        // evaluation entry, the same default showEvalIndicatorData uses, so rows are created and
        // filled in the same entry.
        String entryName = getEntryName(area);
        // Example: with 3 existing rows and 2 picked indicators, rows 3 and 4 are created and
        // showEvalIndicatorData fills them starting at index 3.
        int entitySize = dataModel.getEntryEntity(entryName).size();
        LOGGER.info("appendRowData entitySize:{}", entitySize);
        // 判断名称是否重复
        Boolean indNameRepeatValidate = f7IndNameRepeatValidate(view, dys);
        // f7IndNameRepeatValidate has already shown the error notification when it returns true,
        // so returning without further action is enough.
        if (indNameRepeatValidate) {
            return;
        }
        // Creates dys.length empty rows at the end of the entry; showEvalIndicatorData then writes
        // into them by index.
        dataModel.batchCreateNewEntryRow(entryName, dys.length);
        // Logs the serialized entry after the empty rows exist and before they are filled.
        LOGGER.info("appendRowData dynamicObjects new:{}", SerializationUtils.toJsonString(dataModel.getEntryEntity(entryName)));
        // entitySize is passed by value, so showEvalIndicatorData advances its own copy row by row
        // without touching this count.
        showEvalIndicatorData(dys, entitySize, area, dataModel);

    }

    /**
     * 显示指标数据到分区
     * 
     * @param dys
     * @param entitySize
     * @param area
     * @param dataModel
     */
    private static void showEvalIndicatorData(DynamicObject[] dys, int entitySize, String area, IDataModel dataModel) {
        // 开放设计分区-指标
        if (HRStringUtils.equals(EvaluationTplAreaEnum.OPEN_DESIGN.getCode(), area)) {
            // Each branch writes the same kind of data under that area's own field names: the
            // indicator reference and the indicatorbase field both receive the base indicator id,
            // source and temporary flags are fixed to false, classify to "0", and the option text
            // is set only when it is non-empty.
            for (DynamicObject dynamicObject : dys) {
                dataModel.setValue("indicator", dynamicObject.getLong("id"), entitySize);
                dataModel.setValue("indicatortype", dynamicObject.get("indicatortype"), entitySize);
                dataModel.setValue("indicatorname", dynamicObject.get("name"), entitySize);
                dataModel.setValue("indicatordesc", dynamicObject.get("description"), entitySize);
                // Fixed literals here, whereas createOpenDesignEntity copies the stored
                // istemporary value into these same two fields.
                dataModel.setValue("indicatorsource", "false", entitySize);
                dataModel.setValue("istemporaryopen", "false", entitySize);
                // Classify "0" is the value the createXxxEntity methods test before they copy
                // indicatorbase.id back into an area row.
                dataModel.setValue("indicatorclassify", "0", entitySize);
                // 指标基因
                dataModel.setValue("indicatorbase", dynamicObject.getLong("id"), entitySize);
                dataModel.setValue("quotegroupid", dynamicObject.get("quotegroupid"), entitySize);
                // 选项名称
                StringBuilder optionIsNeedResonString = setIndicatorOptionName(dynamicObject);
                // String.valueOf on the builder never yields null, so this check only skips the
                // value when no fragment was appended, for example for a type D indicator or a
                // quote group id of 0.
                if (HRStringUtils.isNotEmpty(String.valueOf(optionIsNeedResonString))) {
                    dataModel.setValue("optnameopen", optionIsNeedResonString.toString(), entitySize);

                }
                // Moves on to the next newly created row; after the loop entitySize equals the
                // entry's new size.
                entitySize++;
            }
        }
        // 记分分区-指标
        else if (HRStringUtils.equals(EvaluationTplAreaEnum.SCORE.getCode(), area)) {
            // The score area stores options as a JSON array built by setOptName rather than as
            // hyphen-separated fragments, because doRecordDesignArea later parses optnamerecord
            // with setOptionScoreIsNeedre.
            for (DynamicObject dynamicObject : dys) {
                dataModel.setValue("indicatoroa", dynamicObject.getLong("id"), entitySize);
                dataModel.setValue("numindicatortype", dynamicObject.get("indicatortype"), entitySize);
                dataModel.setValue("numindicatorname", dynamicObject.get("name"), entitySize);
                dataModel.setValue("numindicatordesc", dynamicObject.get("description"), entitySize);
                dataModel.setValue("soindicatorsource", "false", entitySize);
                dataModel.setValue("istemporaryrecord", "false", entitySize);
                dataModel.setValue("scindicatorclassify", "0", entitySize);
                // 指标基因
                dataModel.setValue("scoreindicatorbase", dynamicObject.getLong("id"), entitySize);
                dataModel.setValue("recordquotegroupid", dynamicObject.get("quotegroupid"), entitySize);
                // 选项名称
                String optionIsNeedResonString = setOptName(dynamicObject);
                if (HRStringUtils.isNotEmpty(String.valueOf(optionIsNeedResonString))) {
                    dataModel.setValue("optnamerecord", optionIsNeedResonString, entitySize);
                }
                entitySize++;
            }
        } else {
            // 总评区-指标
            for (DynamicObject dynamicObject : dys) {
                // Reached for the total evaluation code and for any other area code, matching
                // getEntryName's default; the all/al-prefixed field names written here are the
                // ones doAllDesignArea reads back.
                dataModel.setValue("indicatorom", dynamicObject.getLong("id"), entitySize);
                dataModel.setValue("allindicatortype", dynamicObject.get("indicatortype"), entitySize);
                dataModel.setValue("allindicatorname", dynamicObject.get("name"), entitySize);
                dataModel.setValue("allindicatordesc", dynamicObject.get("description"), entitySize);
                dataModel.setValue("alindicatorsource", "false", entitySize);
                dataModel.setValue("allindicatorclassify", "0", entitySize);
                // 指标基因
                dataModel.setValue("allindicatorbase", dynamicObject.getLong("id"), entitySize);
                dataModel.setValue("allquotegroupid", dynamicObject.get("quotegroupid"), entitySize);
                dataModel.setValue("istemporaryall", "false", entitySize);
                // 选项名称
                StringBuilder optionIsNeedResonString = setIndicatorOptionName(dynamicObject);
                if (HRStringUtils.isNotEmpty(String.valueOf(optionIsNeedResonString))) {
                    dataModel.setValue("optnameall", optionIsNeedResonString.toString(), entitySize);
                }
                entitySize++;
            }
        }
    }

    /**
     * 设置指标选项
     * 
     * @param dynamicObject
     */

    private static StringBuilder setIndicatorOptionName(DynamicObject dynamicObject) {
        // The cast expects the quote group reference id as a Long; null means the indicator has no
        // quote group, while 0 is handled separately below.
        Long quoteGroupId = (Long)dynamicObject.get("quotegroupid.id");
        StringBuilder optionsJsonBuilder = new StringBuilder();
        // A referenced quote group takes precedence: its option group entry supplies the names and
        // the indicator's own manual options are ignored.
        if (quoteGroupId != null && !quoteGroupId.equals(0L)) {
            // Loads the soeem_evaloptgroup record with this id; the loop handles zero or more
            // results, so a missing group just yields no options.
            DynamicObject[] quoteGroupDys =
                    HRBaseServiceHelper.create("soeem_evaloptgroup").query("evaname",
                            new QFilter[] {new QFilter("id", "=", quoteGroupId)});
            for (DynamicObject quoteGroupDy : quoteGroupDys) {
                // 选项组
                DynamicObjectCollection optionGroup = quoteGroupDy.getDynamicObjectCollection("optiongroup");
                for (DynamicObject optionDy : optionGroup) {
                    String optionName = optionDy.get("evaname").toString();
                    String jsonString = handleOptionToJson(optionName);
                    optionsJsonBuilder.append(jsonString);
                }
            }
        } else {
            // Manual options are read only when the group id is null and the indicator type is not
            // D, so a group id of exactly 0 yields an empty builder, as does any type D indicator;
            // the toString call expects indicatortype to be set.
            if (quoteGroupId == null && !HRStringUtils.equals(dynamicObject.get("indicatortype").toString(), "D")) {
                DynamicObjectCollection manualOptionDys = dynamicObject.getDynamicObjectCollection("manuallyentity");
                for (DynamicObject manualOptionDy : manualOptionDys) {
                    String optionName = manualOptionDy.get("entityname").toString();
                    String jsonString = handleOptionToJson(optionName);
                    optionsJsonBuilder.append(jsonString);
                }
            }
        }
        // Example for manual options A and B: {"optname": "A","isneedresopt": "false"}-{"optname":
        // "B","isneedresopt": "false"}- with a trailing hyphen, which setOptionIsNeedre later
        // splits back into two option rows.
        return optionsJsonBuilder;
    }

    /**
     * Same source selection as setIndicatorOptionName, but for the score area: each option becomes
     * an OptionDTO with a null score and needResopt "false", and the list is serialized as one
     * JSON text that setOptionScoreIsNeedre reads back through the keys name, score and
     * needResopt.
     */
    private static String setOptName(DynamicObject dynamicObject) {
        Long quoteGroupId = (Long)dynamicObject.get("quotegroupid.id");
        // 选项名称列表
        ArrayList<OptionDTO> optionDTOS = new ArrayList<>(0);
        // A referenced quote group wins over manual options; the manual branch below runs only for
        // a null id and a non-D type, so an id of 0 leaves the list empty.
        if (quoteGroupId != null && !quoteGroupId.equals(0L)) {
            DynamicObject[] quoteGroupDys =
                    HRBaseServiceHelper.create("soeem_evaloptgroup").query("evaname",
                            new QFilter[] {new QFilter("id", "=", quoteGroupId)});
            for (DynamicObject quoteGroupDy : quoteGroupDys) {
                // 选项组
                DynamicObjectCollection optiongroup = quoteGroupDy.getDynamicObjectCollection("optiongroup");
                for (DynamicObject object : optiongroup) {
                    OptionDTO optionDTO = new OptionDTO();
                    optionDTO.setName(object.getString("evaname"));
                    // 分数设置为null
                    optionDTO.setScore(null);
                    // Scores start empty for options picked from a base indicator;
                    // setOptionScoreIsNeedre keeps a null score as null instead of parsing it.
                    optionDTO.setNeedResopt("false");
                    optionDTOS.add(optionDTO);
                }

            }
        } else {
            if (quoteGroupId == null && !HRStringUtils.equals(dynamicObject.get("indicatortype").toString(), "D")) {
                // 手动填写
                DynamicObjectCollection manualOptionDys = dynamicObject.getDynamicObjectCollection("manuallyentity");
                for (DynamicObject manualOptionDy : manualOptionDys) {
                    OptionDTO optionDTO = new OptionDTO();
                    optionDTO.setName(manualOptionDy.getString("entityname"));
                    // 分数设置为null
                    optionDTO.setScore(null);
                    optionDTO.setNeedResopt("false");
                    optionDTOS.add(optionDTO);
                }
            }
        }

        return SerializationUtils.toJsonString(optionDTOS);
    }

    /**
     * Builds one option fragment with isneedresopt fixed to "false"; the trailing hyphen is the
     * separator setOptionIsNeedre splits on, and optionNameAndIsNeedres produces the same layout
     * with a stored flag.
     */
    private static String handleOptionToJson(String optionName) {
        StringBuilder jsonStringBuilder = new StringBuilder();
        jsonStringBuilder.append("{");
        jsonStringBuilder.append("\"optname\": \"").append(escapeOptionName(optionName)).append("\",");
        jsonStringBuilder.append("\"isneedresopt\": \"").append("false").append("\"");
        // Every fragment ends with the hyphen, including the last one; String.split drops the
        // trailing empty piece, so no blank fragment is parsed.
        jsonStringBuilder.append("}-");

        return jsonStringBuilder.toString();
    }

    /**
     * 选项名称按 json 字符串转义，“-”也写作 unicode 转义，拆分选项时不被截断
     *
     * @param optionName 选项名称
     * @return 可直接拼入 json 的选项名称
     */
    static String escapeOptionName(String optionName) {
        return new String(JsonStringEncoder.getInstance().quoteAsString(optionName)).replace("-", "\\u002d");
    }

    /**
     * Falls back to the total evaluation entry for any code other than open design or score, null
     * included; getAreaEntry returns null instead for unknown codes.
     */
    private static String getEntryName(String area) {
        if (HRStringUtils.equals(EvaluationTplAreaEnum.OPEN_DESIGN.getCode(), area)) {
            return "opendesignentry";
        } else {
            if (HRStringUtils.equals(EvaluationTplAreaEnum.SCORE.getCode(), area)) {
                return "recordentry";
            } else {
                return "allevalentry";
            }
        }
    }

    /**
     * 验证指标名称是否重复
     * 
     * @param dys
     * @return
     */
    public static Boolean indNameRepeatValidate(IFormView view, DynamicObject[] dys, String area) {
        // Names are checked against the parent form's indicator entry, which the save path fills
        // with the rows of all three areas, so a clash in any area blocks the change.
        DynamicObjectCollection indicatorentryCol =
                view.getParentView().getModel().getEntryEntity("indicatorentryentity");
        List<String> indicatorNameList = Lists.newArrayListWithExpectedSize(10);
        for (DynamicObject dynamicObject : dys) {
            if (dynamicObject != null) {
                // Expects every non-null element to carry an indicatorname value; a non-zero dyid
                // leads to the edit exclusion below, while a dyid of 0 adds the name
                // unconditionally.
                String indicatorName = dynamicObject.get("indicatorname").toString();
                // 1.单据状态为“已创建”
                if (dynamicObject.getLong("dyid") != 0) {
                    // 3. 用户操作为“更改指标对话框”，则除外更改行
                    String currentRowName = getEditIndicator(view, area);
                    // Skips the name of the row currently selected in the area grid, so keeping an
                    // indicator's own name while editing it is not reported as a duplicate.
                    // Example: editing the row named Speed and saving it as Speed adds nothing to
                    // the list.
                    if (!HRStringUtils.equals(currentRowName, indicatorName)) {
                        indicatorNameList.add(indicatorName);
                    }
                } else {
                    indicatorNameList.add(indicatorName);
                }
            }
        }
        // Stops at the first template row whose name is in the list; only that one clash is
        // reported, together with the localized name of the area the row belongs to.
        for (DynamicObject evalIndicator : indicatorentryCol) {
            if (indicatorNameList.contains(evalIndicator.get("indicatorname").toString())) {
                String err = ResManager.loadKDString("指标名称”%1$s“在“%2$s”中已存在。",
                        "AddevalIndicatorHelper_0", "sihc-soeem-business", evalIndicator.get("indicatorname").toString(),
                        getAreaName(evalIndicator));
                view.showErrorNotification(err);
                // appendRowData treats true as "duplicate found and already reported" and creates
                // no rows.
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * 验证指标名称是否重复 单选时用到
     * 
     * @param view
     * @param dys
     * @param area
     * @return
     */
    public static Boolean RadioIndNameRepeatValidate(IFormView view, DynamicObject[] dys, String area) {
        // 获取基础信息界面的实体
        DynamicObjectCollection indicatorentryCol =
                view.getParentView().getParentView().getModel().getEntryEntity("indicatorentryentity");
        List<String> indicatorNameList = Lists.newArrayListWithExpectedSize(10);
        for (DynamicObject dynamicObject : dys) {
            if (dynamicObject != null) {
                String indicatorName = dynamicObject.get("indicatorname").toString();
                if (dynamicObject.getLong("dyid") != 0) {
                    // Here view sits one level deeper than in indNameRepeatValidate: the selected
                    // row is read from the parent view's grid and the template entry from the
                    // grandparent's model.
                    String currentRowName = getEditIndicator(view.getParentView(), area);
                    if (!HRStringUtils.equals(currentRowName, indicatorName)) {
                        indicatorNameList.add(indicatorName);
                    }
                } else {
                    indicatorNameList.add(indicatorName);
                }
            }
        }
        // Same first-match reporting as indNameRepeatValidate, under the same resource key.
        for (DynamicObject evalIndicator : indicatorentryCol) {
            if (indicatorNameList.contains(evalIndicator.get("indicatorname").toString())) {
                String err = ResManager.loadKDString("指标名称“%1$s”在“%2$s“中已存在。", "AddevalIndicatorHelper_0",
                        "sihc-soeem-business", evalIndicator.get("indicatorname").toString(),
                        getAreaName(evalIndicator));
                view.showErrorNotification(err);
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * 获取当前选中的指标名称，在验证重名的时候除外当前指标
     * 
     * @param view
     * @param area
     * @return
     */
    private static String getEditIndicator(IFormView view, String area) {
        String indicatorName = "";
        // For each of the three known area codes the selected row of that area's grid is looked up
        // and its area-specific name field read; any other code returns the initial value
        // unchanged.
        if (HRStringUtils.equals(EvaluationTplAreaEnum.SCORE.getCode(), area)) {
            EntryGrid scoreGrid = view.getControl("recordentry");
            DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("recordentry");
            // 获取当前行索引
            int currentRowIndex = getCurrentRowIndex(scoreGrid);
            // The entry is expected to hold a row at this index; with no selection the index is 0,
            // so the first row's name is used.
            indicatorName = entryEntity.get(currentRowIndex).getString("numindicatorname");
        } else if (HRStringUtils.equals(EvaluationTplAreaEnum.TOTAL_EVAL.getCode(), area)) {
            EntryGrid allGrid = view.getControl("allevalentry");
            DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("allevalentry");
            // 获取当前行索引
            int currentRowIndex = getCurrentRowIndex(allGrid);
            indicatorName = entryEntity.get(currentRowIndex).getString("allindicatorname");
        } else if (HRStringUtils.equals(EvaluationTplAreaEnum.OPEN_DESIGN.getCode(), area)) {
            EntryGrid openGrid = view.getControl("opendesignentry");
            DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("opendesignentry");
            // 获取当前行索引
            int currentRowIndex = getCurrentRowIndex(openGrid);
            indicatorName = entryEntity.get(currentRowIndex).getString("indicatorname");
        }
        return indicatorName;
    }

    /**
     * Returns the first selected row index, or 0 when nothing is selected; with several rows
     * selected only the first counts.
     */
    private static int getCurrentRowIndex(EntryGrid areaGrid) {
        int currentRowIndex = 0;
        int[] selectRows = areaGrid.getSelectRows();
        if (selectRows.length > 0) {
            currentRowIndex = selectRows[0];
        }
        return currentRowIndex;
    }

    /**
     * 验证指标名称是否重复 弹出框中用到
     *
     * @param view
     * @param dys
     * @return
     */
    public static Boolean f7IndNameRepeatValidate(IFormView view, DynamicObject[] dys) {
        // Used for the picker dialog: the picked objects are base indicators, so their name field
        // is read, and no row is excluded because none of them is an existing row being edited.
        DynamicObjectCollection indicatorentryCol =
                view.getParentView().getModel().getEntryEntity("indicatorentryentity");
        List<String> indicatorNameList = Lists.newArrayListWithExpectedSize(10);
        for (DynamicObject dynamicObject : dys) {

            if (dynamicObject != null) {
                String indicatorName = dynamicObject.get("name").toString();
                indicatorNameList.add(indicatorName);
            }
        }

        // Like the other checks, reports only the first clash found in the template entry's order.
        for (DynamicObject evalIndicator : indicatorentryCol) {
            if (indicatorNameList.contains(evalIndicator.get("indicatorname").toString())) {
                String err = ResManager.loadKDString("指标名称“%1$s”在“%2$s”中已存在。",
                        "AddevalIndicatorHelper_0", "sihc-soeem-business", evalIndicator.get("indicatorname").toString(),
                        getAreaName(evalIndicator));
                view.showErrorNotification(err);
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * 获取分区区域信息
     *
     * @param dynamicObject
     * @return
     */
    private static String getAreaName(DynamicObject dynamicObject) {
        // The area label comes from the clashing template row's own areacode; any value other than
        // open design or score is labelled as the total evaluation area, and areacode must be set
        // since toString is called on it.
        if (HRStringUtils.equals(EvaluationTplAreaEnum.OPEN_DESIGN.getCode(), dynamicObject.get("areacode").toString())) {
            return ResManager.loadKDString("开放设计区", "AddevalIndicatorHelper_1", "sihc-soeem-business");
        } else if (HRStringUtils.equals(EvaluationTplAreaEnum.SCORE.getCode(), dynamicObject.get("areacode").toString())) {
            return ResManager.loadKDString("记分区", "AddevalIndicatorHelper_2", "sihc-soeem-business");
        } else {
            return ResManager.loadKDString("总评区", "AddevalIndicatorHelper_3", "sihc-soeem-business");
        }
    }

    /**
     * 开放设计
     * 
     * @param view
     * @param list
     * @param optionMap
     */
    public static void createOpenDesignEntity(IFormView view, List<DynamicObject> list,
            Map<Long, List<DynamicObject>> optionMap) {
        // Rebuilds the open design entry from scratch: existing rows are deleted, then one row per
        // template indicator is created and filled at the same index as in list; a null view or
        // list, or an empty list, leaves the entry untouched.
        if (view == null || list == null || list.size() == 0) {
            return;
        }
        IDataModel model = view.getModel();
        // Deleting first means the row indexes used below start at 0 and match positions in list.
        model.deleteEntryData("opendesignentry");
        model.batchCreateNewEntryRow("opendesignentry", list.size());
        for (int index = 0; index < list.size(); index++) {
            DynamicObject indicator = list.get(index);
            model.setValue("indicator", indicator.getLong("id"), index);
            model.setValue("indicatorname", indicator.getString("indicatorname"), index);
            model.setValue("indicatortype", indicator.getString("indicatortype"), index);
            model.setValue("indicatordesc", indicator.getString("indicatordescription"), index);
            model.setValue("indicatorsource", indicator.getString("istemporary"), index);
            model.setValue("istemporaryopen", indicator.getString("istemporary"), index);
            model.setValue("isrequiredopen", indicator.getBoolean("isrequired"), index);
            model.setValue("pclayoutopen", indicator.getString("pclayout"), index);
            model.setValue("indicatorclassify", indicator.getString("indicatorclassify"), index);
            model.setValue("isresrequiredopto", indicator.getBoolean("isresrequired"), index);
            model.setValue("group", indicator.getLong("group"), index);
            // Only classify "0" rows carry an indicatorbase reference to copy; other classify
            // values leave the field unset, and the equals call expects indicatorclassify to be
            // non-null.
            if (indicator.get("indicatorclassify").equals("0")) {
                model.setValue("indicatorbase", indicator.getLong("indicatorbase.id"), index);
            }
            // 选项
            DynamicObjectCollection optionEntity =
                    view.getParentView().getModel().getEntryEntity("optentryentity");
            DynamicObjectCollection optionDyList = new DynamicObjectCollection();
            for (DynamicObject optionDy : optionEntity) {

                // Picks the parent's option rows whose indicator reference equals this template
                // indicator's id; the comparison relies on the stored value being a Long, since
                // equals against another numeric type is false.
                if (optionDy.get("indicator").equals(indicator.getLong("id"))) {
                    optionDyList.add(optionDy);
                }
            }
            // 开放设计分区设置最终指标的选项名称
            StringBuilder optionNameAndIsNeedResJson = optionNameAndIsNeedres(optionDyList);
            // Stored in the hyphen-separated fragment layout that doOpenDesignArea later splits
            // with setOptionIsNeedre.
            model.setValue("optnameopen", optionNameAndIsNeedResJson.toString(), index);
            // 设置"需填写原因"
            String option = showNeedReasonOption(indicator.getLong("id"), optionMap);
            // showNeedReasonOption returns null or an empty string when no option needs a reason;
            // in either case the field keeps its current value.
            if (HRStringUtils.isNotEmpty(option)) {
                model.setValue("isneedresoptop", option, index);
            }
            // 行锁 todo
            List<DynamicObject> optionList = optionMap.get(indicator.getLong("id"));
            // optionMap itself is dereferenced here, so callers pass a map even when it is empty;
            // only the first option's groupoptentryentityid is copied as the quote group.
            if (Objects.nonNull(optionList)) {
                Long groupOptEntryId = optionList.get(0).getLong("groupoptentryentityid");
                if (Objects.nonNull(groupOptEntryId)) {
                    model.setValue("quotegroupid", groupOptEntryId, index);
                }
            }

        }
    }

    /**
     * 显示选项填写原因
     * 
     * @param indicatorId
     * @param optionMap
     * @return
     */
    private static String showNeedReasonOption(long indicatorId, Map<Long, List<DynamicObject>> optionMap) {
        // These guards make the result null for id 0, a null or empty map, or an indicator with no
        // entry or an empty list in the map.
        if (indicatorId == 0 || optionMap == null || optionMap.size() == 0) {
            return null;
        }
        List<DynamicObject> optionList = optionMap.get(indicatorId);
        if (optionList == null || optionList.size() == 0) {
            return null;
        }
        // Joins the names of options flagged isneedresopt with semicolons. Example: options A
        // (true), B (false) and C (true) give "A;C"; if none is flagged the result is empty and
        // the caller sets nothing.
        return optionList.stream().filter(option -> option.getBoolean("isneedresopt")).map(
            option -> option.getString("optname")).collect(Collectors.joining(";"));
    }

    /**
     * 总评设计
     *
     * @param view
     * @param list
     * @param optionMap
     */
    public static void createAllEvalEntity(IFormView view, List<DynamicObject> list,
            Map<Long, List<DynamicObject>> optionMap) {
        // Same rebuild as createOpenDesignEntity for the total evaluation entry with all-prefixed
        // field names; score settings are copied only for indicators of type C.
        if (view == null || list == null || list.size() == 0) {
            return;
        }
        IDataModel model = view.getModel();
        model.deleteEntryData("allevalentry");
        model.batchCreateNewEntryRow("allevalentry", list.size());
        for (int index = 0; index < list.size(); index++) {
            DynamicObject indicator = list.get(index);
            model.setValue("indicatorom", indicator.getLong("id"), index);
            model.setValue("allindicatorname", indicator.getString("indicatorname"), index);
            model.setValue("allindicatortype", indicator.getString("indicatortype"), index);
            model.setValue("allindicatordesc", indicator.getString("indicatordescription"), index);
            model.setValue("alindicatorsource", indicator.getString("istemporary"), index);
            model.setValue("allindicatorclassify", indicator.getString("indicatorclassify"), index);
            model.setValue("istemporaryall", indicator.getString("istemporary"), index);
            model.setValue("isrequiredall", indicator.getBoolean("isrequired"), index);
            model.setValue("pclayoutall", indicator.getString("pclayout"), index);
            if (indicator.get("indicatorclassify").equals("0")) {
                model.setValue("allindicatorbase", indicator.getLong("indicatorbase.id"), index);
            }
            model.setValue("totalisresrequired", indicator.getString("isresrequired"), index);
            model.setValue("allgroup", indicator.getLong("group"), index);
            // Weight, bounds, default and the reason thresholds are copied only for type C, so
            // rows of other types keep these fields at their defaults; indicatortype must be
            // non-null for this equals call.
            if (indicator.get("indicatortype").equals("C")) {
                model.setValue("totalweight", indicator.getString("weight"), index);
                model.setValue("totalmaximum", indicator.getBigDecimal("maximum"), index);
                model.setValue("totalminimum", indicator.getBigDecimal("minimum"), index);
                model.setValue("totaldefalt", indicator.getBigDecimal("defaultmum"), index);
                model.setValue("totalneedresscorebelow", indicator.getString("needresscorebelow"), index);
                model.setValue("totalneedresscorehigh", indicator.getString("needresscorehigh"), index);
            }
            // 选项
            DynamicObjectCollection optionEntity =
                    view.getParentView().getModel().getEntryEntity("optentryentity");
            DynamicObjectCollection optionDyList = new DynamicObjectCollection();
            for (DynamicObject optionDy : optionEntity) {
                if (optionDy.get("indicator").equals(indicator.getLong("id"))) {
                    optionDyList.add(optionDy);
                }
            }
            // 总评分区设置最终指标的选项名称
            StringBuilder optionNameAndIsNeedResJson = optionNameAndIsNeedres(optionDyList);
            // Stored as hyphen-separated fragments, the layout doAllDesignArea passes to
            // setOptionIsNeedre.
            model.setValue("optnameall", optionNameAndIsNeedResJson.toString(), index);
            // 设置"需填写原因"
            String option = showNeedReasonOption(indicator.getLong("id"), optionMap);
            if (HRStringUtils.isNotEmpty(option)) {
                model.setValue("isneedresoptall", option, index);
            }
            // 行锁 todo
            List<DynamicObject> optionList = optionMap.get(indicator.getLong("id"));
            if (Objects.nonNull(optionList)) {
                // As in the open design area, only the indicator's first option supplies the group
                // id.
                Long groupOptEntryId = optionList.get(0).getLong("groupoptentryentityid");
                if (Objects.nonNull(groupOptEntryId)) {
                    model.setValue("allquotegroupid", groupOptEntryId, index);
                }
            }
        }
    }

    /**
     * 记分设计
     *
     * @param view
     * @param list
     * @param optionMap
     */
    public static void createRecordEntity(IFormView view, List<DynamicObject> list,
            Map<Long, List<DynamicObject>> optionMap) {
        // Rebuilds the score entry; unlike the other two areas, score settings are copied for
        // every indicator regardless of type, and options are stored as a JSON array that includes
        // each option's score.
        if (view == null || list == null || list.size() == 0) {
            return;
        }
        IDataModel model = view.getModel();
        model.deleteEntryData("recordentry");
        model.batchCreateNewEntryRow("recordentry", list.size());
        for (int index = 0; index < list.size(); index++) {
            DynamicObject indicator = list.get(index);
            model.setValue("indicatoroa", indicator.getLong("id"), index);
            model.setValue("numindicatorname", indicator.getString("indicatorname"), index);
            model.setValue("numindicatortype", indicator.getString("indicatortype"), index);
            model.setValue("numindicatordesc", indicator.getString("indicatordescription"), index);
            model.setValue("soindicatorsource", indicator.getString("istemporary"), index);
            model.setValue("istemporaryrecord", indicator.getString("istemporary"), index);
            model.setValue("isrequiredrecord", indicator.getBoolean("isrequired"), index);
            model.setValue("pclayoutrecord", indicator.getString("pclayout"), index);
            model.setValue("soindicatorsource", indicator.getString("istemporary"), index);
            model.setValue("scindicatorclassify", indicator.getString("indicatorclassify"), index);
            if (indicator.get("indicatorclassify").equals("0")) {
                model.setValue("scoreindicatorbase", indicator.getLong("indicatorbase.id"), index);
            }
            model.setValue("scoregroup", indicator.getLong("group"), index);
            model.setValue("istemporaryrecord", indicator.getString("istemporary"), index);
            model.setValue("isresrequiredoptr", indicator.getString("isresrequired"), index);
            // weight is read as text here, while doRecordDesignArea reads it back with getInt when
            // the text is present.
            model.setValue("scoreweight", indicator.getString("weight"), index);
            model.setValue("scoremaximum", indicator.getBigDecimal("maximum"), index);
            model.setValue("scoreminimum", indicator.getBigDecimal("minimum"), index);
            model.setValue("scoredefault", indicator.getBigDecimal("defaultmum"), index);
            model.setValue("scoreneedresscorebelow", indicator.getString("needresscorebelow"), index);
            model.setValue("scoreneedresscorehigh", indicator.getString("needresscorehigh"), index);
            model.setValue("scoreisresrequired", indicator.getString("isresrequired"), index);
            // 选项
            DynamicObjectCollection optionEntity =
                    view.getParentView().getModel().getEntryEntity("optentryentity");
            DynamicObjectCollection optionDyList = new DynamicObjectCollection();
            for (DynamicObject optionDy : optionEntity) {
                if (optionDy.get("indicator").equals(indicator.getLong("id"))) {
                    optionDyList.add(optionDy);
                }
            }
            // Keeps the option scores, which the fragment layout used by the other areas cannot
            // carry.
            String optNameScoreJson = setOptionScoreIsNeedre(optionDyList);
            model.setValue("optnamerecord", optNameScoreJson, index);
            // 设置"需填写原因"
            String option = showNeedReasonOption(indicator.getLong("id"), optionMap);
            if (HRStringUtils.isNotEmpty(option)) {
                model.setValue("isneedresoptrec", option, index);
            }
            // This second write to isresrequiredoptr, as a boolean, replaces the text value set
            // earlier for the same row.
            model.setValue("isresrequiredoptr", indicator.getBoolean("isresrequired"), index);
            // 行锁 todo
            List<DynamicObject> optionList = optionMap.get(indicator.getLong("id"));
            if (Objects.nonNull(optionList)) {
                Long groupOptEntryId = optionList.get(0).getLong("groupoptentryentityid");
                if (Objects.nonNull(groupOptEntryId)) {
                    model.setValue("recordquotegroupid", groupOptEntryId, index);
                }
            }
        }
    }

    /**
     * Serializes one indicator's option rows as OptionDTOs with name, score and reason flag; the
     * String overload of setOptionScoreIsNeedre reads the same JSON back when saving.
     */
    private static String setOptionScoreIsNeedre(DynamicObjectCollection entryEntity) {
        // 选项名称列表
        ArrayList<OptionDTO> optionDTOS = new ArrayList<>(0);
        for (DynamicObject dynamicObject : entryEntity) {
            OptionDTO optionDTO = new OptionDTO();
            optionDTO.setName(dynamicObject.getString("optname"));
            // The score stays a BigDecimal and may be null; it returns through the score key when
            // the record area is saved.
            optionDTO.setScore(dynamicObject.getBigDecimal("optscore"));
            optionDTO.setNeedResopt(dynamicObject.getString("isneedresopt"));
            optionDTOS.add(optionDTO);
        }
        return SerializationUtils.toJsonString(optionDTOS);
    }

    /**
     * 当分区的指标数据变化时，更新评估模板临时实体
     *
     * @param view
     * @param area
     */
    public static void saveDataToEvalTmp(IFormView view, String area) {
        // 获取该模板中所有指标数据
        List<DynamicObject> copyIndicatorList = getCopyIndicatorList(view);
        // 获取其它分区指标数据
        List<DynamicObject> otherAreaIndicatorList = getOtherAreaIndicatorList(copyIndicatorList, area);

        // 获取所有的选项信息
        List<DynamicObject> copyOptionList = getCopyOptionList(view);
        // 获取其它分区选项信息
        List<DynamicObject> otherAreaOptionList = getOtherOptionList(copyOptionList, area, view);
        // Copies are taken before any deletion because the doXxx methods delete the parent's
        // indicator and option entries and refill them from these lists; the copies live in a
        // separate empty soeem_evaltemp object, so deleting the parent rows does not remove them.
        // The area entry id is 0 when no area entry has this code.
        Long areaEntryId = getAreaEntryId(view, area);
        // 保存开放设计区指标数据到评估模板临时实体
        if (HRStringUtils.equals(EvaluationTplAreaEnum.OPEN_DESIGN.getCode(), area)) {
            // Only the three known codes trigger a rebuild; any other area code leaves the parent
            // entries unchanged.
            doOpenDesignArea(otherAreaIndicatorList, view, areaEntryId, area, otherAreaOptionList);
        }
        // 总评分区
        else if (HRStringUtils.equals(EvaluationTplAreaEnum.TOTAL_EVAL.getCode(), area)) {
            doAllDesignArea(otherAreaIndicatorList, view, areaEntryId, area, otherAreaOptionList);
        }
        // 记分分区
        else if (HRStringUtils.equals(EvaluationTplAreaEnum.SCORE.getCode(), area)) {
            doRecordDesignArea(otherAreaIndicatorList, view, areaEntryId, area, otherAreaOptionList);
        }
    }

    /**
     * 获取其它分区的选项信息
     *
     * @param copyOptionList
     * @param area
     * @return
     */
    private static List<DynamicObject> getOtherOptionList(List<DynamicObject> copyOptionList, String area,
            IFormView view) {
        // Drops the options of indicators currently in this area's entry, because those options
        // are regenerated from the rows' own option text and the rebuilt indicator rows receive
        // new ids; an unknown area code returns an empty list.
        List<DynamicObject> otherAreaOptionList = Lists.newArrayListWithExpectedSize(10);
        // 开放设计分区
        if (HRStringUtils.equals(area, EvaluationTplAreaEnum.OPEN_DESIGN.getCode())) {
            DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("opendesignentry");
            List<Long> areaIndicatorIdList = Lists.newArrayListWithExpectedSize(10);
            for (DynamicObject dynamicObject : entryEntity) {
                // Area rows hold an indicator id in indicator (indicatorom and indicatoroa in the
                // other branches), which is compared with each option's indicator reference.
                Long indicatorId = (Long)dynamicObject.get("indicator");
                areaIndicatorIdList.add(indicatorId);
            }
            for (DynamicObject copyOptionDy : copyOptionList) {
                Long indicator = (Long)copyOptionDy.get("indicator");
                // Only options whose indicator is absent from this area's entry are kept and later
                // written back unchanged.
                if (!areaIndicatorIdList.contains(indicator)) {
                    otherAreaOptionList.add(copyOptionDy);
                }
            }
        }
        // 总评分区
        else if (HRStringUtils.equals(area, EvaluationTplAreaEnum.TOTAL_EVAL.getCode())) {
            DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("allevalentry");
            List<Long> areaIndicatorIdList = Lists.newArrayListWithExpectedSize(10);
            for (DynamicObject dynamicObject : entryEntity) {
                Long indicatorId = (Long)dynamicObject.get("indicatorom");
                areaIndicatorIdList.add(indicatorId);
            }
            for (DynamicObject copyOptionDy : copyOptionList) {
                Long indicator = (Long)copyOptionDy.get("indicator");
                if (!areaIndicatorIdList.contains(indicator)) {
                    otherAreaOptionList.add(copyOptionDy);
                }
            }
        }
        // 记分分区
        else if (HRStringUtils.equals(area, EvaluationTplAreaEnum.SCORE.getCode())) {
            DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("recordentry");
            List<Long> areaIndicatorIdList = Lists.newArrayListWithExpectedSize(10);
            for (DynamicObject dynamicObject : entryEntity) {
                Long indicatorId = (Long)dynamicObject.get("indicatoroa");
                areaIndicatorIdList.add(indicatorId);
            }
            for (DynamicObject copyOptionDy : copyOptionList) {
                Long indicator = (Long)copyOptionDy.get("indicator");
                if (!areaIndicatorIdList.contains(indicator)) {
                    otherAreaOptionList.add(copyOptionDy);
                }
            }
        }
        return otherAreaOptionList;
    }

    /**
     * 处理总评分区的指标
     *
     * @param otherAreaIndicatorList
     * @param view
     * @param areaEntryId
     * @param area
     * @param otherAreaOptionList
     */
    private static void doAllDesignArea(List<DynamicObject> otherAreaIndicatorList, IFormView view, Long areaEntryId,
            String area, List<DynamicObject> otherAreaOptionList) {
        // The current rows of the total area are appended after the other areas' copies, so they
        // are written last; the list passed in is modified in place.
        DynamicObjectCollection allEvalEntry = view.getModel().getEntryEntity("allevalentry");
        for (DynamicObject dynamicObject : allEvalEntry) {
            otherAreaIndicatorList.add(dynamicObject);
        }

        DynamicObjectCollection indicatorEntity =
                view.getParentView().getModel().getEntryEntity("indicatorentryentity");
        // Both parent entries are emptied and recreated, so every indicator and option of the
        // template passes through the two TableValueSetters below.
        DynamicObjectCollection optentryEntity = view.getParentView().getModel().getEntryEntity("optentryentity");
        // 清空所有指标数据,之前的选项数据
        optentryEntity.clear();
        AbstractFormDataModel model = (AbstractFormDataModel)view.getParentView().getModel();
        model.deleteEntryData("indicatorentryentity");
        model.deleteEntryData("optentryentity");
        TableValueSetter tableValueSetter = new TableValueSetter();
        TableValueSetter optionTableValueSetter = new TableValueSetter();
        // 需要先把其他分区的选项数据先更新掉 防止把其他分区的选项覆盖掉
        setCopyOptionToEvalTmp(optionTableValueSetter, otherAreaOptionList);
        for (DynamicObject dynamicObject : otherAreaIndicatorList) {
            // Rows copied from the parent carry an areacode property and are written back with
            // their old ids; rows of this area's own entry lack that property and are saved as new
            // template rows.
            if (!dynamicObject.containsProperty("areacode")) {
                // 若保存的数据为non基础信息界面的数据
                IDataEntityType entityType = indicatorEntity.getDynamicObjectType();
                // A fresh id is generated per area row so the option rows built from its
                // optnameall text can reference it before the entry exists.
                Long id = ORM.create().genLongId(entityType);
                tableValueSetter.addField("id", id);
                // 总评分区指标数据
                tableValueSetter.addField("indicatortype", dynamicObject.get("allindicatortype"));
                tableValueSetter.addField("indicatorname", dynamicObject.getString("allindicatorname"));
                tableValueSetter.addField("indicatordescription", dynamicObject.getString("allindicatordesc"));
                tableValueSetter.addField("istemporary", dynamicObject.get("istemporaryall"));
                tableValueSetter.addField("area", areaEntryId);
                tableValueSetter.addField("areacode", area);
                tableValueSetter.addField("isrequired", dynamicObject.getBoolean("isrequiredall"));
                tableValueSetter.addField("pclayout", dynamicObject.get("pclayoutall"));
                tableValueSetter.addField("indicatorclassify", dynamicObject.get("allindicatorclassify"));
                tableValueSetter.addField("indicatorbase", dynamicObject.getLong("allindicatorbase.id"));
                // weight is added only when its text is present; getInt then converts it.
                if (Objects.nonNull(dynamicObject.getString("totalweight"))) {
                    tableValueSetter.addField("weight", dynamicObject.getInt("totalweight"));
                }
                tableValueSetter.addField("maximum", dynamicObject.getBigDecimal("totalmaximum"));
                tableValueSetter.addField("minimum", dynamicObject.getBigDecimal("totalminimum"));
                tableValueSetter.addField("defaultmum", dynamicObject.getBigDecimal("totaldefalt"));
                tableValueSetter.addField("needresscorebelow", dynamicObject.getString("totalneedresscorebelow"));
                tableValueSetter.addField("needresscorehigh", dynamicObject.getString("totalneedresscorehigh"));
                tableValueSetter.addField("isresrequired", dynamicObject.getString("totalisresrequired"));
                tableValueSetter.addField("group", dynamicObject.get("allgroup"));
                // 选项数据
                String optionNameAndIsNeedResJson = dynamicObject.get("optnameall").toString();
                // Option rows are generated only when the row has option text, so an indicator
                // without options gets none.
                if (HRStringUtils.isNotEmpty(optionNameAndIsNeedResJson)) {
                    setOptionIsNeedre(optionNameAndIsNeedResJson, dynamicObject, optionTableValueSetter, id, area);
                }
            } else {
                setCopyDyToEvalTmp(tableValueSetter, dynamicObject);
            }
        }
        // Indicator rows and option rows are created in separate batches; the option rows point at
        // ids already placed in the first setter.
        model.batchCreateNewEntryRow("indicatorentryentity", tableValueSetter);
        model.batchCreateNewEntryRow("optentryentity", optionTableValueSetter);
        // 调用父界面发送动作方法
        view.sendFormAction(view.getParentView());
    }

    /**
     * 处理记分分区的指标
     *
     * @param otherAreaIndicatorList
     * @param view
     * @param areaEntryId
     * @param area
     * @param otherAreaOptionList
     */
    private static void doRecordDesignArea(List<DynamicObject> otherAreaIndicatorList, IFormView view, Long areaEntryId,
            String area, List<DynamicObject> otherAreaOptionList) {
        // Same rebuild as doAllDesignArea for the score area, reading the num/score-prefixed
        // fields; options are parsed from the optnamerecord JSON array with scores rather than
        // from hyphen-separated fragments.
        DynamicObjectCollection scoreEvalEntry = view.getModel().getEntryEntity("recordentry");
        for (DynamicObject dynamicObject : scoreEvalEntry) {
            otherAreaIndicatorList.add(dynamicObject);
        }
        DynamicObjectCollection indicatorEntity =
                view.getParentView().getModel().getEntryEntity("indicatorentryentity");
        DynamicObjectCollection optentryEntity = view.getParentView().getModel().getEntryEntity("optentryentity");
        optentryEntity.clear();
        AbstractFormDataModel model = (AbstractFormDataModel)view.getParentView().getModel();
        model.deleteEntryData("indicatorentryentity");
        model.deleteEntryData("optentryentity");
        TableValueSetter tableValueSetter = new TableValueSetter();
        TableValueSetter optionTableValueSetter = new TableValueSetter();
        setCopyOptionToEvalTmp(optionTableValueSetter, otherAreaOptionList);
        for (DynamicObject dynamicObject : otherAreaIndicatorList) {
            // Copies from the parent have an areacode property; the score entry's own rows do not
            // and receive a new id below.
            if (!dynamicObject.containsProperty("areacode")) {
                // 若保存的数据为non基础信息界面的数据
                IDataEntityType entityType = indicatorEntity.getDynamicObjectType();
                Long id = ORM.create().genLongId(entityType);
                tableValueSetter.addField("id", id);
                tableValueSetter.addField("area", areaEntryId);
                tableValueSetter.addField("areacode", area);
                tableValueSetter.addField("istemporary", dynamicObject.getString("istemporaryrecord"));
                // 记分分区指标数据
                tableValueSetter.addField("indicatortype", dynamicObject.getString("numindicatortype"));
                tableValueSetter.addField("indicatorname", dynamicObject.getString("numindicatorname"));
                tableValueSetter.addField("indicatordescription", dynamicObject.getString("numindicatordesc"));
                tableValueSetter.addField("indicatorbase", dynamicObject.getLong("scoreindicatorbase.id"));
                if (Objects.nonNull(dynamicObject.getString("scoreweight"))) {
                    tableValueSetter.addField("weight", dynamicObject.getInt("scoreweight"));
                }
                tableValueSetter.addField("maximum", dynamicObject.getBigDecimal("scoremaximum"));
                tableValueSetter.addField("minimum", dynamicObject.getBigDecimal("scoreminimum"));
                tableValueSetter.addField("defaultmum", dynamicObject.getBigDecimal("scoredefault"));
                tableValueSetter.addField("isrequired", dynamicObject.getString("isrequiredrecord"));
                tableValueSetter.addField("needresscorebelow", dynamicObject.getString("scoreneedresscorebelow"));
                tableValueSetter.addField("needresscorehigh", dynamicObject.getString("scoreneedresscorehigh"));
                tableValueSetter.addField("isresrequired", dynamicObject.getString("scoreisresrequired"));
                tableValueSetter.addField("pclayout", dynamicObject.getString("pclayoutrecord"));
                tableValueSetter.addField("group", dynamicObject.get("scoregroup"));
                tableValueSetter.addField("indicatorclassify", dynamicObject.get("scindicatorclassify"));
                // An empty optnamerecord produces no option rows for this indicator.
                String optionNameAndIsNeedResJson = dynamicObject.getString("optnamerecord");
                if (HRStringUtils.isNotEmpty(optionNameAndIsNeedResJson)) {
                    setOptionScoreIsNeedre(optionNameAndIsNeedResJson, dynamicObject, optionTableValueSetter, id, area);
                }
            } else {
                setCopyDyToEvalTmp(tableValueSetter, dynamicObject);
            }
        }
        model.batchCreateNewEntryRow("indicatorentryentity", tableValueSetter);
        model.batchCreateNewEntryRow("optentryentity", optionTableValueSetter);
        // 调用父界面发送动作方法
        view.sendFormAction(view.getParentView());
    }

    /**
     * 获取其它分区的指标数据
     *
     * @param copyIndicatorList
     * @param area
     * @return
     */
    private static List<DynamicObject> getOtherAreaIndicatorList(List<DynamicObject> copyIndicatorList, String area) {
        // 开放设计区
        List<DynamicObject> openCopyList = new ArrayList<>();
        // 总评区
        List<DynamicObject> allCopyList = new ArrayList<>();
        // 记分区
        List<DynamicObject> scoreCopyList = new ArrayList<>();
        // 拆分出其余三个区域
        for (DynamicObject dynamicObject : copyIndicatorList) {
            // The cast expects areacode stored as a String; rows whose code is empty or unknown
            // land in none of the three lists and are dropped from the rebuild.
            String areaCode = (String)dynamicObject.get("areacode");
            if (HRStringUtils.equals(areaCode, EvaluationTplAreaEnum.OPEN_DESIGN.getCode())) {
                openCopyList.add(dynamicObject);
            } else if (HRStringUtils.equals(areaCode, EvaluationTplAreaEnum.TOTAL_EVAL.getCode())) {
                allCopyList.add(dynamicObject);
            } else if (HRStringUtils.equals(areaCode, EvaluationTplAreaEnum.SCORE.getCode())) {
                scoreCopyList.add(dynamicObject);
            }
            // todo 若区域编码为空
        }
        // Example: saving the score area while the template holds 2 open, 3 total and 4 score rows
        // returns the 5 open and total rows, open first, and the 4 score rows are replaced by the
        // score entry's current rows.
        if (HRStringUtils.equals(area, EvaluationTplAreaEnum.OPEN_DESIGN.getCode())) {
            scoreCopyList.addAll(allCopyList);
            return scoreCopyList;
        } else if (HRStringUtils.equals(area, EvaluationTplAreaEnum.TOTAL_EVAL.getCode())) {
            openCopyList.addAll(scoreCopyList);
            return openCopyList;
        } else if (HRStringUtils.equals(area, EvaluationTplAreaEnum.SCORE.getCode())) {
            openCopyList.addAll(allCopyList);
            return openCopyList;
        }
        // Unknown area codes return an empty list; saveDataToEvalTmp rebuilds nothing in that
        // case.
        return new ArrayList<>();
    }

    /**
     * 获取基础信息中所有的指标数据
     *
     * @param view
     * @return
     */
    private static List<DynamicObject> getCopyIndicatorList(IFormView view) {
        // The empty soeem_evaltemp object only serves as a container: addNew attaches each copy to
        // its indicator entry, giving it that entry's properties, areacode included.
        DynamicObject updateDy = SOEEM_EVALTEMP_SERVICE_HELPER.generateEmptyDynamicObject();
        DynamicObjectCollection copyIndicatorEntity =
                updateDy.getDynamicObjectCollection("indicatorentryentity");
        ArrayList<DynamicObject> copyIndicatorList = new ArrayList<>();
        DynamicObjectCollection indicatorEntity =
                view.getParentView().getModel().getEntryEntity("indicatorentryentity");
        for (DynamicObject dynamicObject : indicatorEntity) {
            // 首先进行追加新行
            DynamicObject copyIndicatorDy = copyIndicatorEntity.addNew();
            HRDynamicObjectUtils.copy(dynamicObject, copyIndicatorDy);
            // The id is set explicitly after the copy so setCopyDyToEvalTmp writes back the
            // original id and the copied option rows keep pointing at their indicator.
            copyIndicatorDy.set("id", dynamicObject.get("id"));
            copyIndicatorList.add(copyIndicatorDy);
        }
        return copyIndicatorList;
    }

    /**
     * 获取基础信息中所有的选项数据
     *
     * @return
     */
    private static List<DynamicObject> getCopyOptionList(IFormView view) {
        // No id is set on option copies, and setCopyOptionToEvalTmp writes no id field for them
        // either.
        DynamicObject updateDy = SOEEM_EVALTEMP_SERVICE_HELPER.generateEmptyDynamicObject();
        DynamicObjectCollection copyOptionEntity = updateDy.getDynamicObjectCollection("optentryentity");
        ArrayList<DynamicObject> copyOptionList = new ArrayList<>();
        DynamicObjectCollection optionEntity =
                view.getParentView().getModel().getEntryEntity("optentryentity");
        for (DynamicObject dynamicObject : optionEntity) {
            DynamicObject copyOptionDy = copyOptionEntity.addNew();
            HRDynamicObjectUtils.copy(dynamicObject, copyOptionDy);
            copyOptionList.add(copyOptionDy);
        }
        return copyOptionList;
    }

    /**
     * 处理开放设计区的指标
     *
     * @param otherAreaIndicatorList
     * @param view
     * @param areaEntryId
     * @param area
     * @param otherAreaOptionList
     */
    private static void doOpenDesignArea(List<DynamicObject> otherAreaIndicatorList, IFormView view, Long areaEntryId,
            String area, List<DynamicObject> otherAreaOptionList) {
        // Same rebuild as doAllDesignArea for the open design area; here the parent's indicator
        // collection is also cleared before deleteEntryData runs.
        DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("opendesignentry");
        for (DynamicObject dynamicObject : entryEntity) {
            otherAreaIndicatorList.add(dynamicObject);
        }
        DynamicObjectCollection indicatorEntity =
                view.getParentView().getModel().getEntryEntity("indicatorentryentity");
        DynamicObjectCollection optentryEntity = view.getParentView().getModel().getEntryEntity("optentryentity");
        // 清空所有指标数据,之前的选项数据
        indicatorEntity.clear();
        optentryEntity.clear();
        AbstractFormDataModel model = (AbstractFormDataModel)view.getParentView().getModel();
        model.deleteEntryData("indicatorentryentity");
        model.deleteEntryData("optentryentity");
        TableValueSetter tableValueSetter = new TableValueSetter();
        // 需要先把其他分区的选项数据先更新掉 防止把其他分区的选项覆盖掉
        TableValueSetter optionTableValueSetter = new TableValueSetter();
        setCopyOptionToEvalTmp(optionTableValueSetter, otherAreaOptionList);
        for (DynamicObject dynamicObject : otherAreaIndicatorList) {
            // Separates the open design entry's own rows, which have no areacode property, from
            // the parent copies, which do.
            if (!dynamicObject.containsProperty("areacode")) {
                // 若保存的数据为non基础信息界面的数据
                IDataEntityType entityType = indicatorEntity.getDynamicObjectType();
                Long id = ORM.create().genLongId(entityType);
                tableValueSetter.addField("id", id);
                tableValueSetter.addField("indicatorname", dynamicObject.getString("indicatorname"));
                tableValueSetter.addField("indicatortype", dynamicObject.get("indicatortype"));
                tableValueSetter.addField("indicatordescription", dynamicObject.getString("indicatordesc"));
                tableValueSetter.addField("istemporary", dynamicObject.getBoolean("istemporaryopen"));
                tableValueSetter.addField("indicatorclassify", dynamicObject.get("indicatorclassify"));
                tableValueSetter.addField("area", areaEntryId);
                tableValueSetter.addField("areacode", area);
                tableValueSetter.addField("isrequired", dynamicObject.getBoolean("isrequiredopen"));
                tableValueSetter.addField("pclayout", dynamicObject.get("pclayoutopen"));
                tableValueSetter.addField("indicatorbase", dynamicObject.getLong("indicatorbase.id"));
                tableValueSetter.addField("isresrequired", dynamicObject.get("isresrequiredopto"));
                tableValueSetter.addField("group", dynamicObject.get("group"));
                // The toString call expects option text to be present; it holds the fragments
                // built by optionNameAndIsNeedres or setIndicatorOptionName.
                String optionNameAndIsNeedResJson = dynamicObject.get("optnameopen").toString();
                if (HRStringUtils.isNotEmpty(optionNameAndIsNeedResJson)) {
                    setOptionIsNeedre(optionNameAndIsNeedResJson, dynamicObject, optionTableValueSetter, id, area);
                }
            } else {
                setCopyDyToEvalTmp(tableValueSetter, dynamicObject);
            }
        }
        model.batchCreateNewEntryRow("indicatorentryentity", tableValueSetter);
        model.batchCreateNewEntryRow("optentryentity", optionTableValueSetter);
        // 调用父界面发送动作方法
        view.sendFormAction(view.getParentView());
    }

    /**
     * 写入其他分区的选项数据
     *
     * @param optionTableValueSetter
     * @param otherAreaOptionList
     */
    private static void setCopyOptionToEvalTmp(TableValueSetter optionTableValueSetter,
            List<DynamicObject> otherAreaOptionList) {
        // Each copied option keeps its indicator reference, group id and score, so options of the
        // other areas stay attached to their indicators, whose ids setCopyDyToEvalTmp keeps.
        for (DynamicObject dynamicObject : otherAreaOptionList) {
            optionTableValueSetter.addField("optname", dynamicObject.get("optname"));
            optionTableValueSetter.addField("isneedresopt", dynamicObject.get("isneedresopt"));
            optionTableValueSetter.addField("indicator", dynamicObject.get("indicator"));
            optionTableValueSetter.addField("optscore", dynamicObject.get("optscore"));
            optionTableValueSetter.addField("optindicatortype", dynamicObject.get("optindicatortype"));
            optionTableValueSetter.addField("groupoptentryentityid", dynamicObject.get("groupoptentryentityid"));
        }
    }

    /**
     * 另存指标数据到评估模板临时实体
     *
     * @param tableValueSetter
     * @param dynamicObject
     */
    private static void setCopyDyToEvalTmp(TableValueSetter tableValueSetter,
            DynamicObject dynamicObject) {
        // 已有的数据值直接赋值即可
        tableValueSetter.addField("id", dynamicObject.get("id"));
        // Writes back the listed fields of a copied parent row, including its original id, area
        // and areacode, so rows of untouched areas survive the rebuild with those values.
        tableValueSetter.addField("indicatorname", dynamicObject.getString("indicatorname"));
        tableValueSetter.addField("indicatortype", dynamicObject.get("indicatortype"));
        tableValueSetter.addField("indicatordescription", dynamicObject.getString("indicatordescription"));
        tableValueSetter.addField("istemporary", dynamicObject.get("istemporary"));
        tableValueSetter.addField("area", dynamicObject.get("area"));
        tableValueSetter.addField("areacode", dynamicObject.get("areacode"));
        tableValueSetter.addField("isrequired", dynamicObject.get("isrequired"));
        tableValueSetter.addField("pclayout", dynamicObject.get("pclayout"));
        // weight goes through getInt unconditionally here, whereas the area branches skip the
        // field when its text is missing.
        tableValueSetter.addField("weight", dynamicObject.getInt("weight"));
        tableValueSetter.addField("maximum", dynamicObject.getBigDecimal("maximum"));
        tableValueSetter.addField("minimum", dynamicObject.getBigDecimal("minimum"));
        tableValueSetter.addField("defaultmum", dynamicObject.getBigDecimal("defaultmum"));
        tableValueSetter.addField("needresscorebelow", dynamicObject.getString("needresscorebelow"));
        tableValueSetter.addField("needresscorehigh", dynamicObject.getString("needresscorehigh"));
        tableValueSetter.addField("isresrequired", dynamicObject.getString("isresrequired"));
        tableValueSetter.addField("indicatorclassify", dynamicObject.get("indicatorclassify"));
        // indicatorbase is written as the referenced id read through indicatorbase.id.
        tableValueSetter.addField("indicatorbase", dynamicObject.getLong("indicatorbase.id"));
        tableValueSetter.addField("group", dynamicObject.get("group"));
    }

    /**
     * 开放设计分区、总评区设置选项名称&&是否需要填写原因
     *
     * @param optionNameAndIsNeedResJson
     * @param dynamicObject
     * @param optionTableValueSetter
     * @param id
     * @param area
     */
    private static void setOptionIsNeedre(String optionNameAndIsNeedResJson, DynamicObject dynamicObject,
            TableValueSetter optionTableValueSetter, Long id, String area) {
        // 选项数据
        ObjectMapper objectMapper = new ObjectMapper();
        // Parses the fragments of one open design or total indicator into option rows that
        // reference the new indicator id; area decides which row fields supply the option's
        // indicator type and group id, and any parse failure is logged and rethrown as
        // KDException, stopping the save.
        try {
            // 分割字符串
            String[] jsonStrings = optionNameAndIsNeedResJson.split("\\-");
            for (String jsonString : jsonStrings) {
                // 解析JSON字符串
                JsonNode jsonNode = objectMapper.readTree(jsonString);
                // Each piece must contain both keys; a missing key makes get return null and the
                // resulting exception is wrapped below.
                String optname = jsonNode.get("optname").asText();
                String isneedresopt = jsonNode.get("isneedresopt").asText();
                // 输出结果
                LOGGER.info(MessageFormat.format("entity_row: optname:{0}", optname));
                // 每次for循环一次形成一行数据
                optionTableValueSetter.addField("optname", optname);
                // 选项数据的指标
                optionTableValueSetter.addField("indicator", id);
                // For an area code other than these three, no type or group field is added for the
                // option row.
                if (HRStringUtils.equals(EvaluationTplAreaEnum.OPEN_DESIGN.getCode(), area)) {
                    optionTableValueSetter.addField("optindicatortype", dynamicObject.get("indicatortype"));
                    optionTableValueSetter.addField("groupoptentryentityid", dynamicObject.get("quotegroupid.id"));
                } else if (HRStringUtils.equals(EvaluationTplAreaEnum.TOTAL_EVAL.getCode(), area)) {
                    optionTableValueSetter.addField("optindicatortype", dynamicObject.get("allindicatortype"));
                    optionTableValueSetter.addField("groupoptentryentityid", dynamicObject.get("allquotegroupid.id"));
                } else if (HRStringUtils.equals(EvaluationTplAreaEnum.SCORE.getCode(), area)) {
                    optionTableValueSetter.addField("optindicatortype", dynamicObject.get("numindicatortype"));
                    optionTableValueSetter.addField("groupoptentryentityid", dynamicObject.get("recordquotegroupid.id"));
                }
                // 是否需要填写原因
                optionTableValueSetter.addField("isneedresopt", isneedresopt);
            }
        } catch (Exception e) {
            LOGGER.info("An exception occurred: " + e.getMessage());
            throw new KDException(e.getMessage(), e);
        }
    }

    /**
     * 记分分区设置选项名称、分数、是否填写原因
     *
     * @param optionNameAndIsNeedResJson
     * @param dynamicObject
     * @param optionTableValueSetter
     * @param id
     * @param area
     */
    private static void setOptionScoreIsNeedre(final String optionNameAndIsNeedResJson, DynamicObject dynamicObject,
            final TableValueSetter optionTableValueSetter,
            final Long id, String area) {
        // Reads back the JSON array made by setOptName or the collection overload of
        // setOptionScoreIsNeedre; the cast expects each element to arrive as a LinkedHashMap keyed
        // by name, score and needResopt.
        try {
            ArrayList<LinkedHashMap<String, Object>> optNameScore =
                    SerializationUtils.fromJsonString(
                        optionNameAndIsNeedResJson, ArrayList.class);
            for (LinkedHashMap<String, Object> stringObjectLinkedHashMap : optNameScore) {
                String name = stringObjectLinkedHashMap.get("name").toString();
                BigDecimal score = null;
                if (Objects.nonNull(stringObjectLinkedHashMap.get("score"))) {
                    // The score passes through its text and a double. Example: a stored 5 becomes
                    // "5", then 5.0, then BigDecimal 5.0; a null score stays null.
                    score =
                            BigDecimal.valueOf(Double.parseDouble(stringObjectLinkedHashMap.get("score").toString()));
                }
                // needResopt must be present, since toString is called on it.
                String needResopt = stringObjectLinkedHashMap.get("needResopt").toString();
                // 选项名称
                optionTableValueSetter.addField("optname", name);
                // 是否需要填写原因
                optionTableValueSetter.addField("isneedresopt", needResopt);
                // 选项分数
                optionTableValueSetter.addField("optscore", score);
                // Every option row written by this method is marked for score display.
                optionTableValueSetter.addField("isscoredisplayopt", Boolean.TRUE);
                // 选项数据的指标
                optionTableValueSetter.addField("indicator", id);
                // The shown caller passes the score code, so neither isresrequiredopt branch
                // applies there, and the type and group id come from numindicatortype and
                // recordquotegroupid.id.
                if (HRStringUtils.equals(EvaluationTplAreaEnum.OPEN_DESIGN.getCode(), area)) {
                    optionTableValueSetter.addField("isresrequiredopt", dynamicObject.get("isresrequiredopto"));
                } else if (HRStringUtils.equals(EvaluationTplAreaEnum.TOTAL_EVAL.getCode(), area)) {
                    optionTableValueSetter.addField("isresrequiredopt", dynamicObject.get("isresrequiredopta"));
                } else if (HRStringUtils.equals(EvaluationTplAreaEnum.SCORE.getCode(), area)) {

                }
                if (HRStringUtils.equals(EvaluationTplAreaEnum.OPEN_DESIGN.getCode(), area)) {
                    optionTableValueSetter.addField("optindicatortype", dynamicObject.get("indicatortype"));
                    optionTableValueSetter.addField("groupoptentryentityid", dynamicObject.get("quotegroupid.id"));
                } else if (HRStringUtils.equals(EvaluationTplAreaEnum.TOTAL_EVAL.getCode(), area)) {
                    optionTableValueSetter.addField("optindicatortype", dynamicObject.get("allindicatortype"));
                    optionTableValueSetter.addField("groupoptentryentityid", dynamicObject.get("allquotegroupid.id"));
                } else if (HRStringUtils.equals(EvaluationTplAreaEnum.SCORE.getCode(), area)) {
                    optionTableValueSetter.addField("optindicatortype", dynamicObject.get("numindicatortype"));
                    // 行锁 todo
                    optionTableValueSetter.addField("groupoptentryentityid", dynamicObject.get("recordquotegroupid.id"));
                }
            }
        } catch (Exception e) {
            LOGGER.info("An exception occurred: " + e.getMessage());
            throw new KDException(e.getMessage(), e);
        }
    }

    /**
     * Public mapping from area code to entry key; returns null for an unrecognized code, unlike
     * getEntryName, which defaults to the total evaluation entry.
     */
    public static String getAreaEntry(String area) {
        if (HRStringUtils.equals(EvaluationTplAreaEnum.OPEN_DESIGN.getCode(), area)) {
            return "opendesignentry";
        } else if (HRStringUtils.equals(EvaluationTplAreaEnum.SCORE.getCode(), area)) {
            return "recordentry";
        } else if (HRStringUtils.equals(EvaluationTplAreaEnum.TOTAL_EVAL.getCode(), area)) {
            return "allevalentry";
        }
        return null;
    }

    /**
     * Scans the parent's area entry for a row whose acode equals area; with several matches the
     * last one wins, and 0 is returned when none matches.
     */
    private static Long getAreaEntryId(IFormView view, String area) {
        // 获取该模板中的分区
        DynamicObjectCollection areaEntries =
                view.getParentView().getModel().getEntryEntity("areaentryentity");
        Long areaEntryId = 0L;
        for (DynamicObject areaEntry : areaEntries) {
            String areacode = (String)areaEntry.get("acode");
            if (HRStringUtils.equals(area, areacode)) {
                areaEntryId = (Long)areaEntry.get("id");
            }
        }
        return areaEntryId;
    }

    /**
     * 拼接指标选项名称和选项是否需要填写原因符合json
     *
     * @param entryentity
     * @return
     */
    public static StringBuilder optionNameAndIsNeedres(DynamicObjectCollection entryentity) {
        // Builds fragments in the same layout as handleOptionToJson but keeps each option's stored
        // reason flag; optname must be present since toString is called on it.
        StringBuilder optionsJsonBuilder = new StringBuilder();
        for (DynamicObject optionDy : entryentity) {
            // 手动填的选项名称
            String optionName = optionDy.get("optname").toString();
            // 选项名称是否需要填写原因
            String isneedResOpt = optionDy.getString("isneedresopt");
            // 拼接json
            // 如果是空的给"false"
            // 是否需要填写原因
            if (HRStringUtils.isEmpty(isneedResOpt)) {
                // An empty flag becomes "false" so each fragment holds a non-empty value that
                // setOptionIsNeedre can read as text.
                isneedResOpt = "false";
            }
            StringBuilder jsonStringBuilder = new StringBuilder();
            jsonStringBuilder.append("{");
            // The name goes through escapeOptionName so hyphens inside it cannot be mistaken for
            // the fragment separator.
            jsonStringBuilder.append("\"optname\": \"").append(escapeOptionName(optionName)).append("\",");
            jsonStringBuilder.append("\"isneedresopt\": \"").append(isneedResOpt).append("\"");
            jsonStringBuilder.append("}-");

            optionsJsonBuilder.append(jsonStringBuilder.toString());

        }
        return optionsJsonBuilder;
    }
}
