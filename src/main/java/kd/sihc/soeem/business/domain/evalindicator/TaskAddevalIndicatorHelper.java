/*
 * Moves evaluation indicators and their answer options between an indicator-editing form and the
 * content rows of a parent task form. Going in, library picks are appended to one of three area
 * grids (open design, score, overall evaluation), or a content row's stored indicators and options
 * are loaded into those grids. Going out, saveDataToEvalTmp rebuilds the content row's indicator
 * and option subentries from the edited grid plus stored copies of the other two areas.
 * setEvalDataToTask instead copies a whole evaluation template into a content row, giving each
 * indicator a fresh id and relinking options through old-to-new id maps. The task form is reached
 * through getParentView chains and the content row through the contententryentityid show
 * parameter, so each method needs the forms nested as its chain expects.
 */
package kd.sihc.soeem.business.domain.evalindicator;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soeem.common.constants.tpl.EvaluationTplAreaEnum;
import kd.sihc.soeem.common.dto.OptionDTO;

import org.apache.curator.shaded.com.google.common.collect.Lists;

/**
 * Holds no state beyond two static final fields; every method is static and works only on the
 * views and entity objects passed in, so callers own all state and call order.
 */
public class TaskAddevalIndicatorHelper {

    private static final Log LOGGER = LogFactory.getLog(TaskAddevalIndicatorHelper.class);

    /**
     * Used only through generateEmptyDynamicObject: the empty task object supplies the
     * content-entry type whose subentries hold the scratch copies built in getCopyIndicatorList
     * and getCopyOptionList.
     */
    private static final HRBaseServiceHelper SOEEM_EVALTASK_SERVICE_HELPER = new HRBaseServiceHelper(
        "soeem_evaltask");

    /**
     * 追加单据体行
     * 
     * @param view
     * @param selectList
     */
    public static void appendEntity(IFormView view, DynamicObject[] selectList) {
        // Adds nothing of its own; the duplicate check, row creation and field filling all happen
        // in appendRowData.
        appendRowData(view, selectList);
    }

    /**
     * 将选中指标值显示到区域
     * 
     * @param view
     * @param dys
     */
    private static void appendRowData(IFormView view, DynamicObject[] dys) {
        IDataModel dataModel = view.getModel();
        // The area code passed by the opener selects both the entry grid and the column names
        // written; a null or unrecognised code is treated as the overall-evaluation area by
        // getEntryName and showEvalIndicatorData alike.
        String area = view.getFormShowParameter().getCustomParam("areacode");
        String entryName = getEntryName(area);

        // Read before any rows are added, so it is the index of the first new row. With 3 existing
        // rows and 2 selected indicators, the new data lands in rows 3 and 4.
        int entitySize = dataModel.getEntryEntity(entryName).size();
        LOGGER.info("appendRowData entitySize:{}", entitySize);
        // Compares the selected library names with every indicator already stored on the current
        // content row of the task form, across all three areas. TRUE means a clash was found and
        // an error notification was already shown, so nothing is appended.
        Boolean indNameRepeatValidate = f7IndNameRepeatValidate(view, dys);
        if (!indNameRepeatValidate) {
            // One row per element of dys is appended to the end of the grid in a single call;
            // showEvalIndicatorData then fills them starting at the size read before.
            dataModel.batchCreateNewEntryRow(entryName, dys.length);
            LOGGER.info("appendRowData dynamicObjects new:{}",
                SerializationUtils.toJsonString(dataModel.getEntryEntity(entryName)));
            showEvalIndicatorData(dys, entitySize, area, dataModel);
        }
    }

    private static void showEvalIndicatorData(DynamicObject[] dys, int entitySize, String area,
        IDataModel dataModel) {
        // The three branches write the same library fields into different column sets; the branch
        // taken must agree with getEntryName, because the rows were created in the entry that
        // method returned for the same area.
        if (HRStringUtils.equals(EvaluationTplAreaEnum.OPEN_DESIGN.getCode(), area)) {
            for (DynamicObject dynamicObject : dys) {
                // The library id goes into both the indicator reference and the base reference, so
                // the new row points at the library entry twice.
                dataModel.setValue("indicator", Long.valueOf(dynamicObject.getLong("id")), entitySize);
                dataModel.setValue("indicatortype", dynamicObject.get("indicatortype"), entitySize); // 指标类型
                dataModel.setValue("indicatorname", dynamicObject.get("name"), entitySize);
                dataModel.setValue("indicatordesc", dynamicObject.get("description"), entitySize);
                // Rows picked from the library are marked non-temporary with the text "false" and
                // given classification "0"; when a content row is loaded back,
                // createOpenDesignEntity and its siblings write a base reference only for
                // classification "0".
                dataModel.setValue("indicatorsource", "false", entitySize);
                dataModel.setValue("istemporaryopen", "false", entitySize);
                dataModel.setValue("indicatorclassify", "0", entitySize);
                dataModel.setValue("indicatorbase", Long.valueOf(dynamicObject.getLong("id")), entitySize);
                dataModel.setValue("quotegroupid", dynamicObject.get("quotegroupid"), entitySize);
                // Builds the dash-separated option text that setOptionIsNeedre splits and parses
                // when the area is saved.
                StringBuilder optionIsNeedResonString = setIndicatorOptionName(dynamicObject);
                // String.valueOf turns the builder into its text; when the indicator has no
                // options the text is empty and the option column is left as it is.
                if (HRStringUtils.isNotEmpty(String.valueOf(optionIsNeedResonString))) {
                    dataModel.setValue("optnameopen", optionIsNeedResonString.toString(), entitySize);
                }
                // Acts as the running row index, one step per selected indicator.
                entitySize++;
            }
        } else if (HRStringUtils.equals(EvaluationTplAreaEnum.SCORE.getCode(), area)) {
            // The score area stores options as a serialized OptionDTO list instead of dash-joined
            // fragments, because its save path, the parsing setOptionScoreIsNeedre, reads a JSON
            // array that can carry scores.
            for (DynamicObject dynamicObject : dys) {
                dataModel.setValue("indicatoroa", Long.valueOf(dynamicObject.getLong("id")), entitySize);
                dataModel.setValue("numindicatortype", dynamicObject.get("indicatortype"), entitySize);
                dataModel.setValue("numindicatorname", dynamicObject.get("name"), entitySize);
                dataModel.setValue("numindicatordesc", dynamicObject.get("description"), entitySize);
                dataModel.setValue("soindicatorsource", "false", entitySize);
                dataModel.setValue("istemporaryrecord", "false", entitySize);
                dataModel.setValue("scindicatorclassify", "0", entitySize);
                dataModel.setValue("scoreindicatorbase", Long.valueOf(dynamicObject.getLong("id")), entitySize);
                dataModel.setValue("recordquotegroupid", dynamicObject.get("quotegroupid"), entitySize);
                String optionIsNeedResonString = setOptName(dynamicObject);
                if (HRStringUtils.isNotEmpty(String.valueOf(optionIsNeedResonString))) {
                    dataModel.setValue("optnamerecord", optionIsNeedResonString, entitySize);
                }
                entitySize++;
            }
        } else {
            // Any area other than open design or score, including a null code, fills the
            // overall-evaluation columns.
            for (DynamicObject dynamicObject : dys) {
                dataModel.setValue("indicatorom", Long.valueOf(dynamicObject.getLong("id")), entitySize);
                dataModel.setValue("allindicatortype", dynamicObject.get("indicatortype"), entitySize);
                dataModel.setValue("allindicatorname", dynamicObject.get("name"), entitySize);
                dataModel.setValue("allindicatordesc", dynamicObject.get("description"), entitySize);
                dataModel.setValue("alindicatorsource", "false", entitySize);
                dataModel.setValue("allindicatorclassify", "0", entitySize);
                dataModel.setValue("allindicatorbase", Long.valueOf(dynamicObject.getLong("id")), entitySize);
                dataModel.setValue("allquotegroupid", dynamicObject.get("quotegroupid"), entitySize);
                dataModel.setValue("istemporaryall", "false", entitySize);
                StringBuilder optionIsNeedResonString = setIndicatorOptionName(dynamicObject);
                if (HRStringUtils.isNotEmpty(String.valueOf(optionIsNeedResonString))) {
                    dataModel.setValue("optnameall", optionIsNeedResonString.toString(), entitySize);
                }
                entitySize++;
            }
        }
    }

    private static StringBuilder setIndicatorOptionName(DynamicObject dynamicObject) {
        // The referenced option group's id decides where options come from: a non-null, non-zero
        // id reads the group's entries from the database, otherwise the indicator's own manually
        // entered options are used.
        Long quoteGroupId = (Long)dynamicObject.get("quotegroupid.id");
        StringBuilder optionsJsonBuilder = new StringBuilder();
        if (quoteGroupId != null && !quoteGroupId.equals(0L)) {
            // Loads the group by id and turns the evaname of each of its optiongroup entries into
            // one JSON fragment, in entry order.
            DynamicObject[] quoteGroupDys = HRBaseServiceHelper.create("soeem_evaloptgroup").query("evaname",
                new QFilter[] {new QFilter("id", "=", quoteGroupId)});
            for (DynamicObject quoteGroupDy : quoteGroupDys) {
                DynamicObjectCollection optionGroup = quoteGroupDy.getDynamicObjectCollection("optiongroup");
                for (DynamicObject optionDy : optionGroup) {
                    // 对批量返回的结果进行处理，生成新的jsonStringBuilder
                    String optionName = optionDy.get("evaname").toString();
                    String jsonString = handleOptionToJson(optionName);
                    optionsJsonBuilder.append(jsonString);
                }
            }
        } else {
            // Manual options are read only when the group id is null, not when it is 0, and only
            // for indicator types other than "D"; a group id of 0 therefore yields an empty
            // builder.
            if (quoteGroupId == null
                && !HRStringUtils.equals(dynamicObject.get("indicatortype").toString(), "D")) {
                DynamicObjectCollection manualOptionDys =
                    dynamicObject.getDynamicObjectCollection("manuallyentity");
                for (DynamicObject manualOptionDy : manualOptionDys) {
                    // 对批量返回的结果进行处理，生成新的jsonStringBuilder
                    String optionName = manualOptionDy.get("entityname").toString();
                    String jsonString = handleOptionToJson(optionName);
                    optionsJsonBuilder.append(jsonString);
                }
            }
        }
        return optionsJsonBuilder;
    }

    /**
     * Follows the same source rules as setIndicatorOptionName, but collects OptionDTOs with no
     * score and needResopt "false" and returns them serialized as one JSON array.
     */
    private static String setOptName(DynamicObject dynamicObject) {
        Long quoteGroupId = (Long)dynamicObject.get("quotegroupid.id");// 选项组
        ArrayList<OptionDTO> optionDTOS = new ArrayList<>(0);
        if (quoteGroupId != null && !quoteGroupId.equals(0L)) {
            DynamicObject[] quoteGroupDys = HRBaseServiceHelper.create("soeem_evaloptgroup").query("evaname",
                new QFilter[] {new QFilter("id", "=", quoteGroupId)});
            for (DynamicObject quoteGroupDy : quoteGroupDys) {
                DynamicObjectCollection optiongroup = quoteGroupDy.getDynamicObjectCollection("optiongroup");
                for (DynamicObject object : optiongroup) {
                    OptionDTO optionDTO = new OptionDTO();
                    optionDTO.setName(object.getString("evaname"));
                    optionDTO.setScore(null);
                    optionDTO.setNeedResopt("false");
                    optionDTOS.add(optionDTO);
                }
            }
        } else {
            // 说明是手工指标项
            if (quoteGroupId == null
                && !HRStringUtils.equals(dynamicObject.get("indicatortype").toString(), "D")) {
                DynamicObjectCollection manualOptionDys =
                    dynamicObject.getDynamicObjectCollection("manuallyentity");
                for (DynamicObject manualOptionDy : manualOptionDys) {
                    OptionDTO optionDTO = new OptionDTO();
                    optionDTO.setName(manualOptionDy.getString("entityname"));
                    optionDTO.setScore(null);
                    optionDTO.setNeedResopt("false");
                    optionDTOS.add(optionDTO);
                }
            }
        }
        return SerializationUtils.toJsonString(optionDTOS);
    }

    /**
     * Returns one JSON object followed by a '-' separator, which setOptionIsNeedre splits on. For
     * the option name Good the result is {"optname": "Good","isneedresopt": "false"}-; the name
     * passes through AddevalIndicatorHelper.escapeOptionName before it is embedded.
     */
    private static String handleOptionToJson(String optionName) {
        return "{\"optname\": \"" + AddevalIndicatorHelper.escapeOptionName(optionName) + "\","
            + "\"isneedresopt\": \"" + "false" + "\"}-";
    }

    /**
     * Maps the area code to its entry grid: open design to opendesignentry, score to recordentry,
     * and anything else, including overall evaluation, null or an unknown code, to allevalentry.
     */
    private static String getEntryName(String area) {
        String entryName;
        if (HRStringUtils.equals(EvaluationTplAreaEnum.OPEN_DESIGN.getCode(), area)) {
            entryName = "opendesignentry";
        } else if (HRStringUtils.equals(EvaluationTplAreaEnum.SCORE.getCode(), area)) {
            entryName = "recordentry";
        } else {
            entryName = "allevalentry";
        }
        return entryName;
    }

    /**
     * 校验指标名称是否重复
     *
     * @param view
     * @param dys
     * @param area
     * @return
     */
    public static Boolean indNameRepeatValidate(IFormView view, DynamicObject[] dys, String area) {
        // The task form sits two parent levels up and the content-row id is a show parameter of
        // the direct parent; getContentDy picks that content row out of the task form's content
        // entry.
        DynamicObjectCollection contentEntity = view.getParentView().getParentView().getModel()
            .getEntryEntity("contententryentity");
        Long contentId = view.getParentView().getFormShowParameter()
            .getCustomParam("contententryentityid");
        DynamicObject contentDy = getContentDy(contentEntity, contentId);
        DynamicObjectCollection indicatorentryCol =
            contentDy.getDynamicObjectCollection("indicatorsubentry");
        List<String> indicatorNameList = Lists.newArrayListWithExpectedSize(10);
        for (DynamicObject dynamicObject : dys) {
            if (dynamicObject != null) {
                // A non-zero dyid marks an edit of an existing grid row. Its name is skipped when
                // it equals the selected row's current name, so saving an unchanged name does not
                // flag the indicator as a duplicate of itself; a renamed or new row is always
                // checked.
                String indicatorName = dynamicObject.get("indicatorname").toString();
                if (dynamicObject.getLong("dyid") != 0L) {
                    String currentRowName = getEditIndicator(view, area);
                    if (!HRStringUtils.equals(currentRowName, indicatorName)) {
                        indicatorNameList.add(indicatorName);
                    }
                } else {
                    indicatorNameList.add(indicatorName);
                }
            }
        }
        // With no stored indicators there is nothing to clash with, so FALSE (no duplicate) is
        // returned without calling validateIndicatorNameList.
        if (!CollectionUtils.isEmpty(indicatorentryCol)) {
            return validateIndicatorNameList(view, indicatorentryCol, indicatorNameList);
        } else {
            return Boolean.FALSE;
        }
    }

    public static Boolean RadioIndNameRepeatValidate(IFormView view, DynamicObject[] dys, String area) {
        // Same check as indNameRepeatValidate for a view nested one level deeper: the task form is
        // three parent levels up, while the content id still comes from the direct parent's show
        // parameters.
        DynamicObjectCollection contentEntity = view.getParentView().getParentView().getParentView()
            .getModel().getEntryEntity("contententryentity");
        Long contentId = view.getParentView().getFormShowParameter()
            .getCustomParam("contententryentityid");
        DynamicObject contentDy = getContentDy(contentEntity, contentId);
        DynamicObjectCollection indicatorentryCol =
            contentDy.getDynamicObjectCollection("indicatorsubentry");
        List<String> indicatorNameList = Lists.newArrayListWithExpectedSize(10);
        for (DynamicObject dynamicObject : dys) {
            if (dynamicObject != null) {
                String indicatorName = dynamicObject.get("indicatorname").toString();
                if (dynamicObject.getLong("dyid") != 0L) {
                    // Here the grid holding the edited row belongs to the parent view, so the
                    // selected row's current name is read from there.
                    String currentRowName = getEditIndicator(view.getParentView(), area);
                    if (!HRStringUtils.equals(currentRowName, indicatorName)) {
                        indicatorNameList.add(indicatorName);
                    }
                } else {
                    indicatorNameList.add(indicatorName);
                }
            }
        }
        if (!CollectionUtils.isEmpty(indicatorentryCol)) {
            return validateIndicatorNameList(view, indicatorentryCol, indicatorNameList);
        } else {
            return Boolean.FALSE;
        }
    }

    /**
     * 验证指标名称是否重复
     * 
     * @param view
     * @param contentIndicatorList
     * @param indicatorNameList
     * @return
     */
    private static Boolean validateIndicatorNameList(IFormView view,
        List<DynamicObject> contentIndicatorList, List<String> indicatorNameList) {
        // Stops at the first stored indicator whose name appears in the candidate list; the
        // comparison is exact, case-sensitive string equality through List.contains.
        for (DynamicObject evalIndicator : contentIndicatorList) {
            if (indicatorNameList.contains(evalIndicator.get("indicatorname").toString())) {
                // The message names the clashing indicator and the area it already lives in, taken
                // from that stored row's own areacode by getAreaName.
                String err = ResManager.loadKDString("指标名称“%1$s”在”%2$s“中已存在。",
                    "AddevalIndicatorHelper_0", "sihc-soeem-business",
                    new Object[] {evalIndicator.get("indicatorname").toString(), getAreaName(evalIndicator)});
                // 显示提示框
                view.showErrorNotification(err);
                // TRUE tells every caller that the error has already been shown to the user.
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     *
     * 按区域获取当前选中指标名称
     *
     * @param view
     * @param area
     * @return
     */
    private static String getEditIndicator(IFormView view, String area) {
        // Returns the name in the first selected row of the area's grid, or an empty string when
        // the area code matches none of the three areas.
        String indicatorName = "";
        int currentRowIndex;
        if (HRStringUtils.equals(EvaluationTplAreaEnum.SCORE.getCode(), area)) {
            EntryGrid scoreGrid = view.getControl("recordentry");// 根据实体Entry的标识获取Table控件
            DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("recordentry");// 根据实体Entry的标识获取实体集合
            currentRowIndex = getCurrentRowIndex(scoreGrid);// 根据EntryGrid对象获取当前表格中已选中的第一行的行索引
            // When no row is selected getCurrentRowIndex gives 0, so the first row's name is used.
            indicatorName = entryEntity.get(currentRowIndex).getString("numindicatorname");
        } else if (HRStringUtils.equals(EvaluationTplAreaEnum.TOTAL_EVAL.getCode(), area)) {
            EntryGrid allGrid = view.getControl("allevalentry");// 根据实体Entry的标识获取Table控件
            DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("allevalentry");// 根据实体Entry的标识获取实体集合
            currentRowIndex = getCurrentRowIndex(allGrid);// 根据EntryGrid对象获取当前表格中已选中的第一行的行索引
            indicatorName = entryEntity.get(currentRowIndex).getString("allindicatorname");
        } else if (HRStringUtils.equals(EvaluationTplAreaEnum.OPEN_DESIGN.getCode(), area)) {
            EntryGrid openGrid = view.getControl("opendesignentry");// 根据实体Entry的标识获取Table控件
            DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("opendesignentry");// 根据实体Entry的标识获取实体集合
            currentRowIndex = getCurrentRowIndex(openGrid);
            indicatorName = entryEntity.get(currentRowIndex).getString("indicatorname");
        }
        return indicatorName;
    }

    /**
     * Takes the first selected index; with no selection it falls back to row 0 instead of
     * signalling that nothing is selected.
     */
    private static int getCurrentRowIndex(EntryGrid areaGrid) {
        int[] selectRows = areaGrid.getSelectRows();// 表格中已选中的行索引数组
        int currentRowIndex = 0;
        if (selectRows.length > 0) {
            currentRowIndex = selectRows[0];
        }
        return currentRowIndex;
    }

    /**
     * 指标库f7
     * 
     * @param view
     * @param dys
     * @return
     */
    public static Boolean f7IndNameRepeatValidate(IFormView view, DynamicObject[] dys) {
        // Library picks are always appended as new rows, so unlike indNameRepeatValidate there is
        // no exemption for an edited row, and the name is read from the library field name rather
        // than indicatorname.
        DynamicObjectCollection contentEntity = view.getParentView().getParentView().getModel()
            .getEntryEntity("contententryentity");
        Long contentId = view.getParentView().getFormShowParameter()
            .getCustomParam("contententryentityid");
        DynamicObject contentDy = getContentDy(contentEntity, contentId);
        DynamicObjectCollection indicatorentryCol =
            contentDy.getDynamicObjectCollection("indicatorsubentry");
        List<String> indicatorNameList = Lists.newArrayListWithExpectedSize(10);
        for (DynamicObject dynamicObject : dys) {
            if (dynamicObject != null) {
                String indicatorName = dynamicObject.get("name").toString();
                indicatorNameList.add(indicatorName);
            }
        }
        if (!CollectionUtils.isEmpty(indicatorentryCol)) {
            return validateIndicatorNameList(view, indicatorentryCol, indicatorNameList);
        } else {
            return Boolean.FALSE;
        }
    }

    /**
     * Localised area label for the error message; open design and score codes get their own labels
     * and every other code gets the overall-evaluation label.
     */
    private static String getAreaName(DynamicObject dynamicObject) {
        // 获取区域名称
        String areaName;
        if (HRStringUtils.equals(EvaluationTplAreaEnum.OPEN_DESIGN.getCode(),
            dynamicObject.get("areacode").toString())) {
            areaName = ResManager.loadKDString("开放设计区", "AddevalIndicatorHelper_1", "sihc-soeem-business",
                new Object[] {});
        } else {
            if (HRStringUtils.equals(EvaluationTplAreaEnum.SCORE.getCode(),
                dynamicObject.get("areacode").toString())) {
                areaName = ResManager.loadKDString("记分区", "AddevalIndicatorHelper_2", "sihc-soeem-business",
                    new Object[] {});
            } else {
                areaName = ResManager.loadKDString("总评区", "AddevalIndicatorHelper_3", "sihc-soeem-business",
                    new Object[] {});
            }
        }
        return areaName;
    }

    /**
     * Rebuilds the open-design grid from stored indicator rows: existing rows are deleted first,
     * so the grid ends with exactly one row per list element, in list order.
     */
    public static void createOpenDesignEntity(IFormView view, List<DynamicObject> list,
        Map<Long, List<DynamicObject>> optionMap) {
        DynamicObject contentDy;
        // On a null view or an empty list the method returns before deleting, so the grid keeps
        // its current rows.
        if (view == null || list == null || list.size() == 0) {
            return;
        }
        IDataModel model = view.getModel();
        model.deleteEntryData("opendesignentry");
        model.batchCreateNewEntryRow("opendesignentry", list.size());
        for (int index = 0; index < list.size(); index++) {
            DynamicObject indicator = list.get(index);
            model.setValue("indicator", Long.valueOf(indicator.getLong("id")), index);
            model.setValue("indicatorname", indicator.getString("indicatorname"), index);
            model.setValue("indicatortype", indicator.getString("indicatortype"), index);
            model.setValue("indicatordesc", indicator.getString("indicatordescription"), index);
            // The stored istemporary value feeds both the source column and the temporary-flag
            // column of the grid.
            model.setValue("indicatorsource", indicator.getString("istemporary"), index);
            model.setValue("istemporaryopen", indicator.getString("istemporary"), index);
            model.setValue("isrequiredopen", Boolean.valueOf(indicator.getBoolean("isrequired")), index);
            model.setValue("pclayoutopen", indicator.getString("pclayout"), index);
            model.setValue("indicatorclassify", indicator.getString("indicatorclassify"), index);
            model.setValue("isresrequiredopto", Boolean.valueOf(indicator.getBoolean("isresrequired")),
                index);
            model.setValue("group", Long.valueOf(indicator.getLong("group")), index);
            // Only classification "0" rows carry a base reference; the others leave indicatorbase
            // empty.
            if (indicator.get("indicatorclassify").equals("0")) {
                model.setValue("indicatorbase", Long.valueOf(indicator.getLong("indicatorbase.id")), index);
            }
            // The content row is fetched again on every iteration through getContent, which walks
            // two parent levels up to the task form.
            contentDy = getContent(view);
            DynamicObjectCollection optionEntity = contentDy.getDynamicObjectCollection("optsubentry");
            DynamicObjectCollection optionDyList = new DynamicObjectCollection();
            // Collects the content row's options whose indicator field equals this indicator's id;
            // their text form is what doOpenDesignArea later splits back into option rows.
            for (DynamicObject optionDy : optionEntity) {
                if (optionDy.get("indicator").equals(indicator.getLong("id"))) {
                    optionDyList.add(optionDy);
                }
            }
            StringBuilder optionNameAndIsNeedResJson = optionNameAndIsNeedres(optionDyList);
            model.setValue("optnameopen", optionNameAndIsNeedResJson.toString(), index);
            // Example: options A (needs reason), B (does not) and C (needs reason) give the text
            // A;C. When no option needs a reason the result is empty and the column is not set.
            String option = showNeedReasonOption(indicator.getLong("id"), optionMap);
            if (HRStringUtils.isNotEmpty(option)) {
                model.setValue("isneedresoptop", option, index);
            }
            // The indicator's option group is taken from the first of its options in optionMap;
            // indicators absent from the map keep an empty group column.
            List<DynamicObject> optionList =
                optionMap.get(Long.valueOf(indicator.getLong("id")));// 指标项ID对应的多个选项
            if (Objects.nonNull(optionList)) {
                Long groupOptEntryId = optionList.get(0).getLong("groupoptentryentityid");
                if (Objects.nonNull(groupOptEntryId)) {
                    model.setValue("quotegroupid", groupOptEntryId, index);
                }
            }
        }
    }

    /**
     * The content id comes from the parent's show parameters and the content rows from the task
     * form two levels up; when no row matches, getContentDy returns an empty object instead of
     * null.
     */
    public static DynamicObject getContent(IFormView view) {
        // 获取传入内容id
        Long contentId = view.getParentView().getFormShowParameter()
            .getCustomParam("contententryentityid");
        IFormView taskView = view.getParentView().getParentView();// 任务表单
        DynamicObjectCollection contententryEntity =
            taskView.getModel().getEntryEntity("contententryentity");
        return getContentDy(contententryEntity, contentId);
    }

    private static String showNeedReasonOption(long indicatorId, Map<Long, List<DynamicObject>> optionMap) {
        // Returns null for a zero indicator id, a null or empty map, or an indicator without
        // options, so callers can test the result with isNotEmpty.
        if (indicatorId == 0 || optionMap == null || optionMap.size() == 0) {
            return null;
        }
        List<DynamicObject> optionList = optionMap.get(Long.valueOf(indicatorId));// 指标项ID对应的多个选项
        if (optionList == null || optionList.size() == 0) {
            return null;
        }
        // Keeps only options flagged isneedresopt and joins their names with ';' in list order.
        return optionList.stream().filter(option -> option.getBoolean("isneedresopt"))
            .map(option -> option.getString("optname")).collect(Collectors.joining(";"));
    }

    public static void createAllEvalEntity(IFormView view, List<DynamicObject> list,
        Map<Long, List<DynamicObject>> optionMap) {
        if (view == null || list == null || list.size() == 0) {
            return;
        }
        IDataModel model = view.getModel();
        // Clearing before creating keeps the grid's row count equal to the list size, so element i
        // of the list always writes row i.
        model.deleteEntryData("allevalentry");
        model.batchCreateNewEntryRow("allevalentry", list.size());
        for (int index = 0; index < list.size(); index++) {
            DynamicObject indicator = list.get(index);
            model.setValue("indicatorom", Long.valueOf(indicator.getLong("id")), index);
            model.setValue("allindicatorname", indicator.getString("indicatorname"), index);
            model.setValue("allindicatortype", indicator.getString("indicatortype"), index);
            model.setValue("allindicatordesc", indicator.getString("indicatordescription"), index);
            model.setValue("alindicatorsource", indicator.getString("istemporary"), index);
            model.setValue("allindicatorclassify", indicator.getString("indicatorclassify"), index);
            model.setValue("istemporaryall", indicator.getString("istemporary"), index);
            model.setValue("isrequiredall", Boolean.valueOf(indicator.getBoolean("isrequired")), index);
            model.setValue("pclayoutall", indicator.getString("pclayout"), index);
            if (indicator.get("indicatorclassify").equals("0")) {
                model.setValue("allindicatorbase", Long.valueOf(indicator.getLong("indicatorbase.id")),
                    index);
            }
            // isresrequired is written here as a string, while createOpenDesignEntity writes its
            // counterpart as a Boolean.
            model.setValue("totalisresrequired", indicator.getString("isresrequired"), index);
            model.setValue("allgroup", Long.valueOf(indicator.getLong("group")), index);
            // 数值指标时支持影响其字段
            if (indicator.get("indicatortype").equals("C")) {
                // Weight, bounds, default and reason thresholds are filled only for type "C"; for
                // other types these cells stay at their defaults, and doAllDesignArea copies them
                // back as they are.
                model.setValue("totalweight", indicator.getString("weight"), index);
                model.setValue("totalmaximum", indicator.getBigDecimal("maximum"), index);
                model.setValue("totalminimum", indicator.getBigDecimal("minimum"), index);
                model.setValue("totaldefalt", indicator.getBigDecimal("defaultmum"), index);
                model.setValue("totalneedresscorebelow", indicator.getString("needresscorebelow"), index);
                model.setValue("totalneedresscorehigh", indicator.getString("needresscorehigh"), index);
            }
            DynamicObject contentDy = getContent(view);
            DynamicObjectCollection optionEntity = contentDy.getDynamicObjectCollection("optsubentry");
            // Gathers this indicator's options from the content row by comparing each option's
            // indicator field with the indicator id, then stores them as dash-joined JSON
            // fragments.
            DynamicObjectCollection optionDyList = new DynamicObjectCollection();
            for (DynamicObject optionDy : optionEntity) {
                if (optionDy.get("indicator").equals(indicator.getLong("id"))) {
                    optionDyList.add(optionDy);
                }
            }
            StringBuilder optionNameAndIsNeedResJson = optionNameAndIsNeedres(optionDyList);
            model.setValue("optnameall", optionNameAndIsNeedResJson.toString(), index);
            // 显示需要填写原因的选项
            String option = showNeedReasonOption(indicator.getLong("id"), optionMap);
            if (HRStringUtils.isNotEmpty(option)) {
                model.setValue("isneedresoptall", option, index);
            }
            List<DynamicObject> optionList =
                optionMap.get(Long.valueOf(indicator.getLong("id")));// 指标项ID对应的多个选项
            if (Objects.nonNull(optionList)) {
                Long groupOptEntryId = optionList.get(0).getLong("groupoptentryentityid");
                if (Objects.nonNull(groupOptEntryId)) {
                    model.setValue("allquotegroupid", groupOptEntryId, index);
                }
            }
        }
    }

    public static void createRecordEntity(IFormView view, List<DynamicObject> list,
        Map<Long, List<DynamicObject>> optionMap) {
        if (view == null || list == null || list.size() == 0) {
            return;
        }
        IDataModel model = view.getModel();
        model.deleteEntryData("recordentry");
        // Unlike the overall area, every score-area indicator gets weight, bounds, default and
        // thresholds copied whatever its type.
        model.batchCreateNewEntryRow("recordentry", list.size());
        for (int index = 0; index < list.size(); index++) {
            DynamicObject indicator = list.get(index);
            model.setValue("indicatoroa", Long.valueOf(indicator.getLong("id")), index);
            model.setValue("numindicatorname", indicator.getString("indicatorname"), index); // 名称
            model.setValue("numindicatortype", indicator.getString("indicatortype"), index); // 指标类型
            model.setValue("numindicatordesc", indicator.getString("indicatordescription"), index); // 描述
            model.setValue("soindicatorsource", indicator.getString("istemporary"), index); // 来源
            model.setValue("istemporaryrecord", indicator.getString("istemporary"), index);
            model.setValue("isrequiredrecord", Boolean.valueOf(indicator.getBoolean("isrequired")), index);
            model.setValue("pclayoutrecord", indicator.getString("pclayout"), index);
            model.setValue("soindicatorsource", indicator.getString("istemporary"), index);
            model.setValue("scindicatorclassify", indicator.getString("indicatorclassify"), index); // 指标分类
            if (indicator.get("indicatorclassify").equals("0")) {
                model.setValue("scoreindicatorbase", Long.valueOf(indicator.getLong("indicatorbase.id")),
                    index);
            }
            model.setValue("scoregroup", Long.valueOf(indicator.getLong("group")), index);
            model.setValue("istemporaryrecord", indicator.getString("istemporary"), index);
            model.setValue("isresrequiredoptr", indicator.getString("isresrequired"), index);
            model.setValue("scoreweight", indicator.getString("weight"), index);
            model.setValue("scoremaximum", indicator.getBigDecimal("maximum"), index);
            model.setValue("scoreminimum", indicator.getBigDecimal("minimum"), index);
            model.setValue("scoredefault", indicator.getBigDecimal("defaultmum"), index);
            model.setValue("scoreneedresscorebelow", indicator.getString("needresscorebelow"), index);
            model.setValue("scoreneedresscorehigh", indicator.getString("needresscorehigh"), index);
            model.setValue("scoreisresrequired", indicator.getString("isresrequired"), index);
            // When HRObjectUtils.isEmpty judges the content row empty, the method returns at once:
            // the current row and every later row keep only the fields already written.
            DynamicObject contentDy = getContent(view);
            if (HRObjectUtils.isEmpty(contentDy)) {
                return;
            }
            DynamicObjectCollection optionEntity = contentDy.getDynamicObjectCollection("optsubentry");
            DynamicObjectCollection optionDyList = new DynamicObjectCollection();
            for (DynamicObject optionDy : optionEntity) {
                if (optionDy.get("indicator").equals(indicator.getLong("id"))) {
                    optionDyList.add(optionDy);
                }
            }
            // 设置记分区选项名称
            String optNameScoreJson = setOptionScoreIsNeedre(optionDyList);
            // The score column gets a JSON array with name, score and reason flag per option, the
            // same shape the parsing setOptionScoreIsNeedre reads on save.
            model.setValue("optnamerecord", optNameScoreJson, index);
            // 显示需要填写原因的选项
            String option = showNeedReasonOption(indicator.getLong("id"), optionMap);
            if (HRStringUtils.isNotEmpty(option)) {
                model.setValue("isneedresoptrec", option, index);
            }
            // Overwrites the string isresrequired value written earlier in this iteration with a
            // Boolean, so the Boolean form is what the row keeps.
            model.setValue("isresrequiredoptr", Boolean.valueOf(indicator.getBoolean("isresrequired")),
                index);
            List<DynamicObject> optionList =
                optionMap.get(Long.valueOf(indicator.getLong("id")));// 指标项ID对应的多个选项
            if (Objects.nonNull(optionList)) {
                Long groupOptEntryId = optionList.get(0).getLong("groupoptentryentityid");
                if (Objects.nonNull(groupOptEntryId)) {
                    model.setValue("recordquotegroupid", groupOptEntryId, index);
                }
            }
        }
    }

    /**
     * Overload of the parsing setOptionScoreIsNeedre: this one builds the JSON text from option
     * rows, copying optname, optscore and isneedresopt into one OptionDTO each, in row order.
     */
    private static String setOptionScoreIsNeedre(DynamicObjectCollection entryEntity) {
        ArrayList<OptionDTO> optionDTOS = new ArrayList<>(0);
        for (DynamicObject dynamicObject : entryEntity) {
            OptionDTO optionDTO = new OptionDTO();
            optionDTO.setName(dynamicObject.getString("optname"));
            optionDTO.setScore(dynamicObject.getBigDecimal("optscore"));
            optionDTO.setNeedResopt(dynamicObject.getString("isneedresopt"));
            optionDTOS.add(optionDTO);
        }
        return SerializationUtils.toJsonString(optionDTOS);
    }

    /**
     * Saves the edited area back onto the task form's content row. All copies and filters are
     * taken before the do* method clears the row's subentries, because the rows of the other two
     * areas survive only as those copies.
     */
    public static void saveDataToEvalTmp(IFormView view, String area) {
        Long contentId = view.getParentView().getFormShowParameter()
            .getCustomParam("contententryentityid");
        // Detached copies of every indicator on the content row, ids included.
        List<DynamicObject> copyIndicatorList = getCopyIndicatorList(view);
        // Keeps only the copies whose areacode is one of the two other areas; the edited area's
        // stored rows are dropped, since its grid replaces them.
        List<DynamicObject> otherAreaIndicatorList = getOtherAreaIndicatorList(copyIndicatorList, area);
        // Copies of the content row's options whose indicator is one of the copied indicators.
        List<DynamicObject> copyOptionList = getCopyOptionList(view, copyIndicatorList);
        // Drops options whose indicator id appears in the edited grid, leaving only options that
        // belong to other areas.
        List<DynamicObject> otherAreaOptionList = getOtherOptionList(copyOptionList, area, view);
        // 获取选中评估项的评估区id
        Long areaEntryId = getAreaEntryId(view, area, contentId);
        // An area code matching none of the three branches saves nothing and leaves the task form
        // unchanged.
        if (HRStringUtils.equals(EvaluationTplAreaEnum.OPEN_DESIGN.getCode(), area)) {
            doOpenDesignArea(otherAreaIndicatorList, view, area, areaEntryId, otherAreaOptionList,
                contentId);
        } else if (HRStringUtils.equals(EvaluationTplAreaEnum.TOTAL_EVAL.getCode(), area)) {
            doAllDesignArea(otherAreaIndicatorList, view, areaEntryId, area, otherAreaOptionList, contentId);
        } else if (HRStringUtils.equals(EvaluationTplAreaEnum.SCORE.getCode(), area)) {
            doRecordDesignArea(otherAreaIndicatorList, view, area, areaEntryId, otherAreaOptionList,
                contentId);
        }
    }

    private static List<DynamicObject> getOtherOptionList(List<DynamicObject> copyOptionList, String area,
        IFormView view) {
        // Builds the list of indicator ids shown in the edited grid from the area's own reference
        // column (indicator, indicatorom or indicatoroa) and returns every copied option not tied
        // to one of them; an unknown area returns an empty list.
        List<DynamicObject> otherAreaOptionList = Lists.newArrayListWithExpectedSize(10);
        if (HRStringUtils.equals(area, EvaluationTplAreaEnum.OPEN_DESIGN.getCode())) {
            DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("opendesignentry");// 根据实体Entry的标识获取实体集合
            List<Long> areaIndicatorIdList = Lists.newArrayListWithExpectedSize(10);
            for (DynamicObject dynamicObject : entryEntity) {
                Long indicatorId = (Long)dynamicObject.get("indicator");
                areaIndicatorIdList.add(indicatorId);
            }
            for (DynamicObject copyOptionDy : copyOptionList) {
                Long indicator = (Long)copyOptionDy.get("indicator");
                if (!areaIndicatorIdList.contains(indicator)) {
                    otherAreaOptionList.add(copyOptionDy);
                }
            }
        } else if (HRStringUtils.equals(area, EvaluationTplAreaEnum.TOTAL_EVAL.getCode())) {
            DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("allevalentry");// 根据实体Entry的标识获取实体集合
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
        } else if (HRStringUtils.equals(area, EvaluationTplAreaEnum.SCORE.getCode())) {
            DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("recordentry");// 根据实体Entry的标识获取实体集合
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

    private static void doAllDesignArea(List<DynamicObject> otherAreaIndicatorList, IFormView view,
        Long areaEntryId, String area, List<DynamicObject> otherAreaOptionList, Long contentId) {
        DynamicObjectCollection allEvalEntry = view.getModel().getEntryEntity("allevalentry");
        // Grid rows are appended after the other-area copies in the caller's list, so the rebuilt
        // subentry holds the other areas first, then this area in grid order.
        otherAreaIndicatorList.addAll(allEvalEntry);
        IFormView taskView = view.getParentView().getParentView();
        // The task form's indicator entry is used only for its type when generating new ids.
        DynamicObjectCollection indicatorEntity =
            taskView.getModel().getEntryEntity("indicatorsubentry");
        DynamicObjectCollection contententryEntity =
            taskView.getModel().getEntryEntity("contententryentity");
        // 删除原内容项行的指标单据体的行信息
        deleteIndicatorByCont(contententryEntity, contentId);
        // 删除原内容项行的选项单据体的行信息
        deleteOptionByCont(contententryEntity, contentId);
        // The content row's index in the task form is needed for the setValue calls below;
        // getContentIndex is given the parent view because it reads the content entry of that
        // view's parent.
        DynamicObject currentContentDy = getContentDy(contententryEntity, contentId);
        // 获取当前所在内容项的行索引
        int contentIndex = getContentIndex(currentContentDy, view.getParentView());
        // Only the content row whose id equals contentId is rebuilt; other content rows are left
        // as they are.
        for (DynamicObject content : contententryEntity) {
            Long entryid = content.getLong("id");
            if (entryid.equals(contentId)) {
                // 指标分录信息
                DynamicObjectCollection subIndicatorEntryCol =
                    content.getDynamicObjectCollection("indicatorsubentry");
                // 选项分录信息
                DynamicObjectCollection subOptionEntryCol =
                    content.getDynamicObjectCollection("optsubentry");
                // New subentry rows are created with the types of the existing collections so they
                // match the task form's metadata.
                DynamicObjectType subIndicatorEntryType = subIndicatorEntryCol.getDynamicObjectType();
                DynamicObjectType subOptionEntryType = subOptionEntryCol.getDynamicObjectType();
                // 将复制的选项值填入评估项模板的选项的实体
                setCopyOptionToEvalTmp(subOptionEntryType, otherAreaOptionList, subOptionEntryCol);
                for (DynamicObject dynamicObject : otherAreaIndicatorList) {
                    DynamicObject subIndicatorDy = new DynamicObject(subIndicatorEntryType);
                    Long indicatorBaseId;
                    // Rows without an areacode property come from this form's grid and are
                    // converted field by field under a fresh id; rows that have it are stored
                    // copies from other areas and keep their id through setCopyDyToEvalTmp.
                    if (!dynamicObject.containsProperty("areacode")) {
                        IDataEntityType entityType = indicatorEntity.getDynamicObjectType(); // 获取指标单据体实体的元数据类型
                        // The fresh id is generated for the indicator subentry type and is also
                        // passed to setOptionIsNeedre, which links the parsed option rows to it.
                        Long id = ORM.create().genLongId(entityType);
                        subIndicatorDy.set("id", id);
                        subIndicatorDy.set("indicatortype", dynamicObject.get("allindicatortype"));
                        subIndicatorDy.set("indicatorname", dynamicObject.getString("allindicatorname"));
                        subIndicatorDy.set("indicatordescription",
                            dynamicObject.getString("allindicatordesc"));
                        subIndicatorDy.set("istemporary", dynamicObject.get("istemporaryall"));
                        subIndicatorDy.set("area", areaEntryId);
                        subIndicatorDy.set("areacode", area);
                        subIndicatorDy.set("isrequired", Boolean.valueOf(dynamicObject.getBoolean("isrequiredall")));
                        subIndicatorDy.set("pclayout", dynamicObject.get("pclayoutall"));
                        subIndicatorDy.set("indicatorclassify", dynamicObject.get("allindicatorclassify"));
                        // The base reference is read through its _id property; it is written back
                        // through the task model after the row is added.
                        indicatorBaseId = dynamicObject.getLong("allindicatorbase_id");
                        // Weight is set only when the cell has a value; the other numeric cells
                        // are copied even when empty.
                        if (Objects.nonNull(dynamicObject.getString("totalweight"))) {
                            subIndicatorDy.set("weight"/* 权重 */, dynamicObject.getInt("totalweight"));
                        }
                        subIndicatorDy.set("maximum"/* 最大值 */, dynamicObject.getBigDecimal("totalmaximum"));
                        subIndicatorDy.set("minimum"/* 最小值 */, dynamicObject.getBigDecimal("totalminimum"));
                        subIndicatorDy.set("defaultmum"/* 默认值 */,
                            dynamicObject.getBigDecimal("totaldefalt"));
                        subIndicatorDy.set("needresscorebelow",
                            dynamicObject.getString("totalneedresscorebelow"));
                        subIndicatorDy.set("needresscorehigh",
                            dynamicObject.getString("totalneedresscorehigh"));
                        subIndicatorDy.set("isresrequired",
                            dynamicObject.getString("totalisresrequired"));
                        // 分组设置
                        subIndicatorDy.set("group", dynamicObject.get("allgroup"));
                        // The option column holds dash-joined JSON fragments; an empty value adds
                        // no option rows for this indicator.
                        String optionNameAndIsNeedResJson = dynamicObject.get("optnameall").toString();
                        if (HRStringUtils.isNotEmpty(optionNameAndIsNeedResJson)) {
                            setOptionIsNeedre(optionNameAndIsNeedResJson, dynamicObject, id, area,
                                subOptionEntryType, subOptionEntryCol);
                        }
                    } else {
                        indicatorBaseId = setCopyDyToEvalTmp(subIndicatorDy, dynamicObject);
                    }
                    // The row must be in the collection before its index can be found by id.
                    subIndicatorEntryCol.add(subIndicatorDy);
                    int subIndicatorIndex = getSubIndicatorIndex(subIndicatorEntryCol, subIndicatorDy);
                    // The base reference goes through the task model's setValue with the subentry
                    // row index and the parent content row index, rather than being set on the
                    // object directly.
                    taskView.getModel().setValue("indicatorbase", indicatorBaseId, subIndicatorIndex,
                        contentIndex);
                }
                // Both subentries are refreshed and the task view's pending actions are sent along
                // with this view, so the task form shows the rebuilt rows.
                taskView.updateView("indicatorsubentry");// 刷新单据体信息
                taskView.updateView("optsubentry");// 刷新单据体信息
                view.sendFormAction(taskView);
            }
        }

    }

    /**
     * Same flow as doAllDesignArea for the score area: other-area copies plus grid rows, with
     * options restored from the copies and from each grid row's JSON array.
     */
    private static void doRecordDesignArea(List<DynamicObject> otherAreaIndicatorList, IFormView view,
        String area, Long areaEntryId, List<DynamicObject> otherAreaOptionList, Long contentId) {
        DynamicObjectCollection scoreEvalEntry = view.getModel().getEntryEntity("recordentry");
        otherAreaIndicatorList.addAll(scoreEvalEntry);
        IFormView taskView = view.getParentView().getParentView();
        DynamicObjectCollection indicatorEntity =
            taskView.getModel().getEntryEntity("indicatorsubentry");
        DynamicObjectCollection contententryEntity =
            taskView.getModel().getEntryEntity("contententryentity");
        deleteIndicatorByCont(contententryEntity, contentId);
        // 删除原内容项行的选项单据体的行信息
        deleteOptionByCont(contententryEntity, contentId);
        // 获取所在行的内容项
        DynamicObject currentContentDy = getContentDy(contententryEntity, contentId);
        // 获取当前所在内容项的行索引
        int contentIndex = getContentIndex(currentContentDy, view.getParentView());
        for (DynamicObject object : contententryEntity) {
            Long entryid = object.getLong("id");
            if (entryid.equals(contentId)) {
                // 指标分录信息
                DynamicObjectCollection subIndicatorEntryCol =
                    object.getDynamicObjectCollection("indicatorsubentry");
                // 选项分录信息
                DynamicObjectCollection subOptionEntryCol =
                    object.getDynamicObjectCollection("optsubentry");
                DynamicObjectType subIndicatorEntryType = subIndicatorEntryCol.getDynamicObjectType();
                DynamicObjectType subOptionEntryType = subOptionEntryCol.getDynamicObjectType();
                // 选项
                setCopyOptionToEvalTmp(subOptionEntryType, otherAreaOptionList, subOptionEntryCol);
                for (DynamicObject dynamicObject : otherAreaIndicatorList) {
                    DynamicObject subIndicatorDy = new DynamicObject(subIndicatorEntryType);
                    Long indicatorBaseId;
                    if (!dynamicObject.containsProperty("areacode")) {
                        IDataEntityType entityType = indicatorEntity.getDynamicObjectType();
                        Long id = ORM.create().genLongId(entityType);
                        subIndicatorDy.set("id", id);
                        if (Objects.nonNull(dynamicObject.getString("scoreweight"))) {
                            subIndicatorDy.set("weight", dynamicObject.getInt("scoreweight"));
                        }
                        subIndicatorDy.set("maximum", dynamicObject.getBigDecimal("scoremaximum"));
                        subIndicatorDy.set("minimum", dynamicObject.getBigDecimal("scoreminimum"));
                        subIndicatorDy.set("defaultmum", dynamicObject.getBigDecimal("scoredefault"));
                        subIndicatorDy.set("needresscorebelow",
                            dynamicObject.getString("scoreneedresscorebelow"));
                        subIndicatorDy.set("needresscorehigh",
                            dynamicObject.getString("scoreneedresscorehigh"));
                        subIndicatorDy.set("indicatorname", dynamicObject.getString("numindicatorname"));
                        subIndicatorDy.set("indicatortype", dynamicObject.getString("numindicatortype"));
                        subIndicatorDy.set("indicatordescription",
                            dynamicObject.getString("numindicatordesc"));
                        // The temporary flag is stored as a Boolean, while isrequired and pclayout
                        // are copied as strings.
                        subIndicatorDy.set("istemporary",
                            Boolean.valueOf(dynamicObject.getBoolean("istemporaryrecord")));
                        subIndicatorDy.set("indicatorclassify",
                            dynamicObject.get("scindicatorclassify"));
                        subIndicatorDy.set("area", areaEntryId);
                        subIndicatorDy.set("areacode", area);
                        subIndicatorDy.set("isrequired", dynamicObject.getString("isrequiredrecord"));
                        subIndicatorDy.set("pclayout", dynamicObject.getString("pclayoutrecord"));
                        indicatorBaseId = dynamicObject.getLong("scoreindicatorbase_id");
                        subIndicatorDy.set("isresrequired",
                            dynamicObject.getString("scoreisresrequired"));
                        subIndicatorDy.set("group", dynamicObject.get("scoregroup"));
                        // The score column holds a JSON array that may carry scores, so it is
                        // parsed by the parsing setOptionScoreIsNeedre, which also marks every
                        // option as score-displayed.
                        String optionNameAndIsNeedResJson = dynamicObject.get("optnamerecord").toString();
                        if (HRStringUtils.isNotEmpty(optionNameAndIsNeedResJson)) {
                            setOptionScoreIsNeedre(optionNameAndIsNeedResJson, dynamicObject, id, area,
                                subOptionEntryType, subOptionEntryCol);
                        }
                    } else {
                        indicatorBaseId = setCopyDyToEvalTmp(subIndicatorDy, dynamicObject);
                    }
                    subIndicatorEntryCol.add(subIndicatorDy);
                    int subIndicatorIndex = getSubIndicatorIndex(subIndicatorEntryCol, subIndicatorDy);
                    taskView.getModel().setValue("indicatorbase", indicatorBaseId, subIndicatorIndex,
                        contentIndex);
                }
                taskView.updateView("indicatorsubentry");// 刷新单据体信息
                taskView.updateView("optsubentry");// 刷新单据体信息
                view.sendFormAction(taskView);
            }
        }

    }

    private static List<DynamicObject> getOtherAreaIndicatorList(List<DynamicObject> copyIndicatorList,
        String area) {
        // Sorts copies by areacode into three lists; copies with any other code fall out here.
        List<DynamicObject> openCopyList = new ArrayList<>();
        List<DynamicObject> allCopyList = new ArrayList<>();
        List<DynamicObject> scoreCopyList = new ArrayList<>();
        for (DynamicObject dynamicObject : copyIndicatorList) {
            String areaCode = (String)dynamicObject.get("areacode");
            if (HRStringUtils.equals(areaCode, EvaluationTplAreaEnum.OPEN_DESIGN.getCode())) {
                openCopyList.add(dynamicObject);
            } else if (HRStringUtils.equals(areaCode, EvaluationTplAreaEnum.TOTAL_EVAL.getCode())) {
                allCopyList.add(dynamicObject);
            } else if (HRStringUtils.equals(areaCode, EvaluationTplAreaEnum.SCORE.getCode())) {
                scoreCopyList.add(dynamicObject);
            }
        }
        List<DynamicObject> otherAreaIndicatorList = new ArrayList<>();
        // Returns the two areas other than the edited one. Example: for open design the result is
        // the score copies followed by the overall copies; an unknown area gives an empty list.
        if (HRStringUtils.equals(area, EvaluationTplAreaEnum.OPEN_DESIGN.getCode())) {
            scoreCopyList.addAll(allCopyList);
            otherAreaIndicatorList = scoreCopyList;
        } else if (HRStringUtils.equals(area, EvaluationTplAreaEnum.TOTAL_EVAL.getCode())) {
            openCopyList.addAll(scoreCopyList);
            otherAreaIndicatorList = openCopyList;
        } else if (HRStringUtils.equals(area, EvaluationTplAreaEnum.SCORE.getCode())) {
            openCopyList.addAll(allCopyList);
            otherAreaIndicatorList = openCopyList;
        }
        return otherAreaIndicatorList;
    }

    /**
     * 获取督办中指标模板的指标项信息
     * 
     * @param view
     */
    private static List<DynamicObject> getCopyIndicatorList(IFormView view) {
        // The empty task object only supplies the content-entry type; copies are added to a
        // scratch content row built from it, not to the task form.
        DynamicObject updateDy = SOEEM_EVALTASK_SERVICE_HELPER.generateEmptyDynamicObject();
        DynamicObjectCollection contententryentity =
            updateDy.getDynamicObjectCollection("contententryentity");
        DynamicObjectType contentDyType = contententryentity.getDynamicObjectType();
        DynamicObject contentDy = new DynamicObject(contentDyType);
        DynamicObjectCollection copyIndicatorEntity =
            contentDy.getDynamicObjectCollection("indicatorsubentry");
        List<DynamicObject> copyIndicatorList = new ArrayList<>();
        // 获取传入内容id
        Long contentId = view.getParentView().getFormShowParameter()
            .getCustomParam("contententryentityid");
        DynamicObjectCollection contentEntryCol = view.getParentView().getParentView().getModel()
            .getEntryEntity("contententryentity");
        // 1.获取督办各项内容中的指标项信息
        List<DynamicObject> dysByContentList = Lists.newArrayListWithExpectedSize(10);
        // Gathers the indicator rows of the content row whose id equals the passed content id.
        for (DynamicObject dynamicObject : contentEntryCol) {
            Long entryId = dynamicObject.getLong("id");
            // 对比保留的内容项与选中的内容项
            if (entryId.equals(contentId)) {
                // 获取选中内容项中的指标单据体中的行信息
                DynamicObjectCollection indicatorCol =
                    dynamicObject.getDynamicObjectCollection("indicatorsubentry");
                dysByContentList.addAll(indicatorCol);
            }
        }
        for (DynamicObject dynamicObject : dysByContentList) {
            // addNew gives each copy the subentry's type; the id is set explicitly after the copy
            // so each copy carries the stored row's id, which later decides which options belong
            // to it.
            DynamicObject copyIndicatorDy = copyIndicatorEntity.addNew();
            HRDynamicObjectUtils.copy(dynamicObject, copyIndicatorDy);
            copyIndicatorDy.set("id", dynamicObject.get("id"));
            copyIndicatorList.add(copyIndicatorDy);
        }
        return copyIndicatorList;
    }

    /**
     * Mirrors getCopyIndicatorList for options, keeping only options whose indicator id is among
     * the copied indicators' ids.
     */
    private static List<DynamicObject> getCopyOptionList(IFormView view,
        List<DynamicObject> copyIndicatorList) {
        List<Long> indicatorIdList = Lists.newArrayListWithExpectedSize(10);
        DynamicObject updateDy = SOEEM_EVALTASK_SERVICE_HELPER.generateEmptyDynamicObject();
        DynamicObjectCollection contententryentity =
            updateDy.getDynamicObjectCollection("contententryentity");
        DynamicObjectType dynamicObjectType = contententryentity.getDynamicObjectType();
        DynamicObject contentDy = new DynamicObject(dynamicObjectType);
        DynamicObjectCollection copyOptionEntity =
            contentDy.getDynamicObjectCollection("optsubentry");
        List<DynamicObject> copyOptionList = new ArrayList<>();
        // 获取传入内容id
        Long contentId = view.getParentView().getFormShowParameter()
            .getCustomParam("contententryentityid");
        DynamicObjectCollection contentEntryCol = view.getParentView().getParentView().getModel()
            .getEntryEntity("contententryentity");
        // 1.获取督办各项内容中的选项信息
        List<DynamicObject> dysByContentList = Lists.newArrayListWithExpectedSize(10);
        for (DynamicObject dynamicObject : contentEntryCol) {
            // 对比保留的内容项与选中的内容项
            if (dynamicObject.getLong("id") == contentId) {
                // 获取选中内容项中的选项单据体中的行信息
                DynamicObjectCollection optionCol =
                    dynamicObject.getDynamicObjectCollection("optsubentry");
                dysByContentList.addAll(optionCol);
            }
        }
        for (DynamicObject dynamicObject : copyIndicatorList) {
            Long indicatorId = dynamicObject.getLong("id");
            indicatorIdList.add(indicatorId);
        }
        // Options tied to no copied indicator are left out of the copy list.
        for (DynamicObject dynamicObject : dysByContentList) {
            if (indicatorIdList.contains(dynamicObject.getLong("indicator"))) {
                DynamicObject copyOptionDy = copyOptionEntity.addNew();
                HRDynamicObjectUtils.copy(dynamicObject, copyOptionDy);
                copyOptionList.add(copyOptionDy);
            }
        }
        return copyOptionList;
    }

    /**
     * Open-design version of the save flow; its grid rows carry the base reference as
     * indicatorbase.id and their options as dash-joined fragments.
     */
    private static void doOpenDesignArea(List<DynamicObject> otherAreaIndicatorList, IFormView view,
        String area, Long areaEntryId, List<DynamicObject> otherAreaOptionList, Long contentId) {
        DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("opendesignentry");// 根据实体Entry
        otherAreaIndicatorList.addAll(entryEntity);
        IFormView taskView = view.getParentView().getParentView();// 任务表单
        DynamicObjectCollection indicatorEntity =
            taskView.getModel().getEntryEntity("indicatorsubentry");// 指标单据体信息
        DynamicObjectCollection contententryEntity =
            taskView.getModel().getEntryEntity("contententryentity");
        // 删除原内容项行的指标单据体的行信息
        deleteIndicatorByCont(contententryEntity, contentId);
        // 删除原内容项行的选项单据体的行信息
        deleteOptionByCont(contententryEntity, contentId);
        // 获取所在行的内容项
        DynamicObject currentContentDy = getContentDy(contententryEntity, contentId);
        // 获取当前所在内容项的行索引
        int contentIndex = getContentIndex(currentContentDy, view.getParentView());
        for (DynamicObject contentDy : contententryEntity) {
            Long entryId = contentDy.getLong("id");
            if (entryId.equals(contentId)) {
                // 指标信息
                DynamicObjectCollection subIndicatorEntryCol =
                    contentDy.getDynamicObjectCollection("indicatorsubentry");
                // 选项信息
                DynamicObjectCollection subOptionEntryCol =
                    contentDy.getDynamicObjectCollection("optsubentry");
                DynamicObjectType subIndicatorEntryType = subIndicatorEntryCol.getDynamicObjectType();
                DynamicObjectType subOptionEntryType = subOptionEntryCol.getDynamicObjectType();
                // 将复制的选项值填入评估项模板的选项的实体
                setCopyOptionToEvalTmp(subOptionEntryType, otherAreaOptionList, subOptionEntryCol);
                for (DynamicObject dynamicObject : otherAreaIndicatorList) {
                    DynamicObject subIndicatorDy = new DynamicObject(subIndicatorEntryType);
                    Long indicatorBaseId;
                    if (!dynamicObject.containsProperty("areacode")) {
                        IDataEntityType entityType = indicatorEntity.getDynamicObjectType(); // 获取指标单据体实体的元数据类型
                        Long id = ORM.create().genLongId(entityType);
                        subIndicatorDy.set("id", id);
                        subIndicatorDy.set("indicatorname", dynamicObject.getString("indicatorname"));
                        subIndicatorDy.set("indicatortype", dynamicObject.get("indicatortype"));
                        subIndicatorDy.set("indicatordescription",
                            dynamicObject.getString("indicatordesc")); // 指标描述
                        subIndicatorDy.set("istemporary",
                            Boolean.valueOf(dynamicObject.getBoolean("istemporaryopen")));
                        subIndicatorDy.set("indicatorclassify", dynamicObject.get("indicatorclassify"));
                        subIndicatorDy.set("area", areaEntryId);
                        subIndicatorDy.set("areacode", area);
                        subIndicatorDy.set("isrequired",
                            Boolean.valueOf(dynamicObject.getBoolean("isrequiredopen")));
                        subIndicatorDy.set("pclayout", dynamicObject.get("pclayoutopen"));
                        // isresrequired is copied from isresrequiredopto without conversion.
                        subIndicatorDy.set("isresrequired", dynamicObject.get("isresrequiredopto"));
                        subIndicatorDy.set("group", dynamicObject.get("group"));// 分组设置
                        // Read through indicatorbase.id, where the other two grids read a _id
                        // suffixed column.
                        indicatorBaseId = dynamicObject.getLong("indicatorbase.id");
                        String optionNameAndIsNeedResJson = dynamicObject.get("optnameopen").toString();
                        if (HRStringUtils.isNotEmpty(optionNameAndIsNeedResJson)) {
                            setOptionIsNeedre(optionNameAndIsNeedResJson, dynamicObject, id, area,
                                subOptionEntryType, subOptionEntryCol);
                        }
                    } else {
                        indicatorBaseId = setCopyDyToEvalTmp(subIndicatorDy, dynamicObject);
                    }
                    subIndicatorEntryCol.add(subIndicatorDy);
                    int subIndicatorIndex = getSubIndicatorIndex(subIndicatorEntryCol, subIndicatorDy);
                    taskView.getModel().setValue("indicatorbase", indicatorBaseId, subIndicatorIndex,
                        contentIndex);
                }
                taskView.updateView("indicatorsubentry");// 刷新单据体信息
                taskView.updateView("optsubentry");// 刷新单据体信息
                view.sendFormAction(taskView);
            }
        }

    }

    /**
     * Sets the content row's option subentry property to null; callers add the rebuilt options
     * afterwards.
     */
    private static void deleteOptionByCont(DynamicObjectCollection contentCol, Long contentId) {
        DynamicObject contentDy = getContentDy(contentCol, contentId);
        // 删除原指标项行的选项单据体的行信息
        contentDy.set("optsubentry", null);
    }

    /**
     * Sets the content row's indicator subentry property to null before the indicators are
     * rebuilt.
     */
    private static void deleteIndicatorByCont(DynamicObjectCollection contentCol, Long contentId) {
        DynamicObject contentDy = getContentDy(contentCol, contentId);
        // 删除原指标项行的指标单据体的行信息
        contentDy.set("indicatorsubentry", null);
    }

    /**
     * Recreates each kept option in the subentry type with six fields; the indicator id is carried
     * over unchanged, which still matches because copied indicators keep their ids.
     */
    private static void setCopyOptionToEvalTmp(DynamicObjectType subOptionEntryType,
        List<DynamicObject> otherAreaOptionList, DynamicObjectCollection subOptionEntryCol) {
        for (DynamicObject dynamicObject : otherAreaOptionList) {
            DynamicObject subOptionDy = new DynamicObject(subOptionEntryType);
            subOptionDy.set("optname", dynamicObject.get("optname"));
            subOptionDy.set("isneedresopt", dynamicObject.get("isneedresopt"));
            subOptionDy.set("indicator", dynamicObject.get("indicator"));
            subOptionDy.set("optscore", dynamicObject.get("optscore"));
            subOptionDy.set("optindicatortype", dynamicObject.get("optindicatortype"));
            subOptionDy.set("groupoptentryentityid", dynamicObject.get("groupoptentryentityid"));
            subOptionEntryCol.add(subOptionDy);
        }
    }

    /**
     * Copies a stored indicator row as it is, id, area and areacode included, and returns its base
     * id for the caller to set through the task model.
     */
    private static Long setCopyDyToEvalTmp(DynamicObject subIndicatorDy, DynamicObject dynamicObject) {
        subIndicatorDy.set("id", dynamicObject.get("id"));
        subIndicatorDy.set("indicatorname", dynamicObject.getString("indicatorname"));
        subIndicatorDy.set("indicatortype", dynamicObject.get("indicatortype"));
        subIndicatorDy.set("indicatordescription", dynamicObject.getString("indicatordescription"));
        subIndicatorDy.set("istemporary", dynamicObject.get("istemporary"));
        subIndicatorDy.set("area", dynamicObject.get("area"));
        subIndicatorDy.set("areacode", dynamicObject.get("areacode"));
        subIndicatorDy.set("isrequired", dynamicObject.get("isrequired"));
        subIndicatorDy.set("pclayout", dynamicObject.get("pclayout"));
        subIndicatorDy.set("weight"/* 权重 */, dynamicObject.getInt("weight"));
        subIndicatorDy.set("maximum"/* 最大值 */, dynamicObject.getBigDecimal("maximum"));
        subIndicatorDy.set("minimum"/* 最小值 */, dynamicObject.getBigDecimal("minimum"));
        subIndicatorDy.set("defaultmum"/* 默认值 */, dynamicObject.getBigDecimal("defaultmum"));
        subIndicatorDy.set("needresscorebelow", dynamicObject.getString("needresscorebelow"));
        subIndicatorDy.set("needresscorehigh", dynamicObject.getString("needresscorehigh"));
        subIndicatorDy.set("isresrequired", dynamicObject.getString("isresrequired"));
        subIndicatorDy.set("indicatorclassify", dynamicObject.get("indicatorclassify"));
        Long indicatorBaseId = dynamicObject.getLong("indicatorbase.id"); // 指标基准值
        subIndicatorDy.set("group", dynamicObject.get("group"));// 分组设置
        return indicatorBaseId;
    }

    /**
     * 解析jsonString多选项数据
     * 
     * @param optionNameAndIsNeedResJson
     * @param dynamicObject
     * @param id
     * @param area
     *            area
     */
    private static void setOptionIsNeedre(String optionNameAndIsNeedResJson, DynamicObject dynamicObject,
        Long id, String area, DynamicObjectType subOptionEntryType,
        DynamicObjectCollection subOptionEntryCol) {
        // Splits the text on '-' and parses each piece as one JSON object. Example: {"optname":
        // "A","isneedresopt": "true"}-{"optname": "B","isneedresopt": "false"}- gives two pieces,
        // since String.split drops the trailing empty string, and so two option rows A and B.
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            String[] jsonStrings = optionNameAndIsNeedResJson.split("\\-");
            // Each piece must be JSON holding both optname and isneedresopt; a missing key makes
            // get return null, asText then fails and the catch block takes over.
            for (String jsonString : jsonStrings) {
                DynamicObject subOptionDy = new DynamicObject(subOptionEntryType);
                // 使用ObjectMapper读取jsonString
                JsonNode jsonNode = objectMapper.readTree(jsonString);
                // 获取更具体的字段值
                String optname = jsonNode.get("optname").asText();
                String isneedresopt = jsonNode.get("isneedresopt").asText();
                // 打印JSON数据
                LOGGER.info(MessageFormat.format("entity_row: optname:{0}", optname));
                subOptionDy.set("optname", optname);
                subOptionDy.set("indicator", id);
                // Indicator type and option group are read from the area's own columns, so one
                // parser serves all three grids.
                if (HRStringUtils.equals(EvaluationTplAreaEnum.OPEN_DESIGN.getCode(), area)) {
                    subOptionDy.set("optindicatortype", dynamicObject.get("indicatortype"));
                    subOptionDy.set("groupoptentryentityid", dynamicObject.get("quotegroupid.id"));// 选项组id
                } else if (HRStringUtils.equals(EvaluationTplAreaEnum.TOTAL_EVAL.getCode(), area)) {
                    subOptionDy.set("optindicatortype", dynamicObject.get("allindicatortype"));
                    subOptionDy.set("groupoptentryentityid", dynamicObject.get("allquotegroupid.id"));// 选项组id
                } else if (HRStringUtils.equals(EvaluationTplAreaEnum.SCORE.getCode(), area)) {
                    subOptionDy.set("optindicatortype", dynamicObject.get("numindicatortype"));
                    subOptionDy.set("groupoptentryentityid", dynamicObject.get("recordquotegroupid.id"));// 选项组id
                }
                // The reason flag is stored as the text read from the JSON.
                subOptionDy.set("isneedresopt", isneedresopt);
                subOptionEntryCol.add(subOptionDy);
            }
        } catch (Exception e) {
            // Any parse or field error is logged and rethrown as KDException, which stops the
            // save; option rows added before the failure stay in the collection.
            LOGGER.info("An exception occurred: " + e.getMessage());
            throw new KDException(e.getMessage(), e);
        }
    }

    /**
     * 解析jsonString多选项数据
     * 
     * @param optionNameAndIsNeedResJson
     * @param dynamicObject
     * @param id
     * @param area
     *            area
     */
    private static void setOptionScoreIsNeedre(String optionNameAndIsNeedResJson,
        DynamicObject dynamicObject, Long id, String area, DynamicObjectType subOptionEntryType,
        DynamicObjectCollection subOptionEntryCol) {
        // Reads back the JSON array written by setOptName or the other setOptionScoreIsNeedre; the
        // keys name, score and needResopt it reads must match how OptionDTO serializes.
        try {
            ArrayList<LinkedHashMap<String, Object>> optNameScore = SerializationUtils
                .fromJsonString(optionNameAndIsNeedResJson, ArrayList.class);
            for (LinkedHashMap<String, Object> stringObjectLinkedHashMap : optNameScore) {
                String name = stringObjectLinkedHashMap.get("name").toString();
                BigDecimal score = null;
                // A null score stays null. Otherwise the value passes through a double: a stored
                // 85.5 becomes 85.5, and a stored 90 becomes 90.0 with scale 1.
                if (Objects.nonNull(stringObjectLinkedHashMap.get("score"))) {
                    score = BigDecimal.valueOf(Double.parseDouble(stringObjectLinkedHashMap.get("score").toString()));
                }
                DynamicObject subOptionDy = new DynamicObject(subOptionEntryType);
                // A missing needResopt key fails here and ends in the KDException below.
                String needResopt = stringObjectLinkedHashMap.get("needResopt").toString();
                subOptionDy.set("optname", name);
                subOptionDy.set("isneedresopt", needResopt);
                subOptionDy.set("optscore", score);// 分数
                // Every option parsed here is flagged for score display.
                subOptionDy.set("isscoredisplayopt", Boolean.TRUE);
                subOptionDy.set("indicator", id);
                if (HRStringUtils.equals(EvaluationTplAreaEnum.OPEN_DESIGN.getCode(), area)) {
                    subOptionDy.set("optindicatortype", dynamicObject.get("indicatortype"));
                    subOptionDy.set("groupoptentryentityid", dynamicObject.get("quotegroupid.id"));// 选项组id
                } else if (HRStringUtils.equals(EvaluationTplAreaEnum.TOTAL_EVAL.getCode(), area)) {
                    subOptionDy.set("optindicatortype", dynamicObject.get("allindicatortype"));
                    subOptionDy.set("groupoptentryentityid", dynamicObject.get("allquotegroupid.id"));
                } else if (HRStringUtils.equals(EvaluationTplAreaEnum.SCORE.getCode(), area)) {
                    subOptionDy.set("optindicatortype", dynamicObject.get("numindicatortype"));
                    // Only the score branch converts the group id with getLong; the other branches
                    // copy the raw value.
                    subOptionDy.set("groupoptentryentityid",
                        Long.valueOf(dynamicObject.getLong("recordquotegroupid.id")));
                }
                subOptionEntryCol.add(subOptionDy);

            }
        } catch (Exception e) {
            LOGGER.info("An exception occurred: " + e.getMessage());
            throw new KDException(e.getMessage(), e);
        }

    }

    /**
     * 获取选中评估项的评估区信息
     * 
     * @param view
     * @param area
     * @param contentId
     *            督办内容id
     */
    private static Long getAreaEntryId(IFormView view, String area, Long contentId) {
        // Scans the content row's area subentry for the entry whose acode equals the area; the
        // last match wins and 0 is returned when none matches.
        IFormView taskView = view.getParentView().getParentView();// 任务表单
        DynamicObjectCollection contententryEntity =
            taskView.getModel().getEntryEntity("contententryentity");
        DynamicObject contentDy = getContentDy(contententryEntity, contentId);
        DynamicObjectCollection areaEntries = contentDy.getDynamicObjectCollection("areasubentry");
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
     * 获取跟踪过程内容的id所对应应内容
     *
     * @return
     */
    public static DynamicObject getContentDy(DynamicObjectCollection contententryEntity, Long contentId) {
        // Linear scan by id; a miss returns a new empty DynamicObject rather than null, so callers
        // do not test for null.
        for (DynamicObject dynamicObject : contententryEntity) {
            if (contentId.equals(dynamicObject.getLong("id"))) {
                return dynamicObject;
            }
        }
        return new DynamicObject();
    }

    /**
     * 选项拼接
     * 
     * @param entryentity
     * @return
     */
    public static StringBuilder optionNameAndIsNeedres(DynamicObjectCollection entryentity) {
        // Writes one fragment per option in the format handleOptionToJson uses, but with the
        // option's own reason flag; a blank flag becomes "false".
        StringBuilder optionsJsonBuilder = new StringBuilder();
        for (DynamicObject optionDy : entryentity) {
            // 对批量返回的结果进行处理，生成新的jsonStringBuilder
            String optionName = optionDy.get("optname").toString();
            String isneedResOpt = optionDy.getString("isneedresopt");
            if (HRStringUtils.isEmpty(isneedResOpt)) {
                isneedResOpt = "false";
            }
            String jsonString = "{\"optname\": \"" + AddevalIndicatorHelper.escapeOptionName(optionName) + "\","
                + "\"isneedresopt\": \"" + isneedResOpt + "\"}-";
            optionsJsonBuilder.append(jsonString);
        }
        return optionsJsonBuilder;
    }

    /**
     * Copies an evaluation template into the task's content row, replacing its indicators and
     * options. The view here sits directly under the task form and holds the content id in its own
     * show parameters.
     */
    public static void setEvalDataToTask(DynamicObject evalTemp, IFormView view) {
        // 获取传入内容id
        Long contentId = view.getFormShowParameter().getCustomParam("contententryentityid");
        DynamicObjectCollection evalIndicatorDyCol =
            evalTemp.getDynamicObjectCollection("indicatorentryentity");// 评估项模板指标单据体信息
        DynamicObjectCollection evalGroupDyCol =
            evalTemp.getDynamicObjectCollection("groupentryentity");// 评估项模板评估分组单据体信息
        DynamicObjectCollection optionDyCol =
            evalTemp.getDynamicObjectCollection("optentryentity");// 评估项模板选项单据体信息
        IFormView taskView = view.getParentView();// 任务表单
        DynamicObjectCollection indicatorEntity =
            taskView.getModel().getEntryEntity("indicatorsubentry");// 指标项单据体信息
        DynamicObjectCollection contententryEntity =
            taskView.getModel().getEntryEntity("contententryentity");
        List<DynamicObject> optionList = Lists.newArrayListWithExpectedSize(10);
        optionList.addAll(optionDyCol);
        // 获取所在行的内容项
        DynamicObject currentContentDy = getContentDy(contententryEntity, contentId);
        // 获取当前所在内容项的行索引
        int contentIndex = getContentIndex(currentContentDy, view);
        DynamicObjectCollection curContentIndicatorCol =
            currentContentDy.getDynamicObjectCollection("indicatorsubentry");
        // Indicators are cleared in place and the option subentry reset before copying, so the
        // template fully replaces the content row's previous indicators and options.
        curContentIndicatorCol.clear();
        deleteOptionByCont(contententryEntity, contentId);
        // Each template indicator adds a one-entry map from its template id to its new id, used
        // afterwards to relink options.
        List<Map<Long, Long>> indicatorIdList = Lists.newArrayListWithExpectedSize(10);
        // Indexed loop over content rows; only the row with the matching id is filled.
        for (int index = 0; index < contententryEntity.size(); index++) {
            Long entryid = contententryEntity.get(index).getLong("id");
            if (entryid.equals(contentId)) {
                DynamicObject contentDy = contententryEntity.get(index);
                // 指标信息
                DynamicObjectCollection subIndicatorEntryCol =
                    contentDy.getDynamicObjectCollection("indicatorsubentry");
                // 选项信息
                DynamicObjectCollection subOptionEntryCol =
                    contentDy.getDynamicObjectCollection("optsubentry");
                DynamicObjectType subIndicatorEntryType = subIndicatorEntryCol.getDynamicObjectType();
                DynamicObjectType subOptionEntryType = subOptionEntryCol.getDynamicObjectType();
                // Options are relinked only after this loop, once every template indicator id has
                // its new id.
                for (DynamicObject dynamicObject : evalIndicatorDyCol) {
                    Map<Long, Long> indicatorMap = Maps.newHashMapWithExpectedSize(1);
                    DynamicObject subIndicatorDy = new DynamicObject(subIndicatorEntryType);
                    IDataEntityType entityType = indicatorEntity.getDynamicObjectType(); // 获取指标单据体实体的元数据类型
                    // Every copied indicator gets a fresh id, unlike the save flow, which keeps
                    // stored ids.
                    Long id = ORM.create().genLongId(entityType);
                    indicatorMap.put(Long.valueOf(dynamicObject.getLong("id")), id);// 将评估项模板里的指标项的ID和新增到跟踪中去的指标项ID配对放到map中
                    subIndicatorDy.set("id", id);
                    subIndicatorDy.set("indicatorname", dynamicObject.getString("indicatorname"));
                    subIndicatorDy.set("indicatortype", dynamicObject.get("indicatortype"));
                    subIndicatorDy.set("indicatordescription",
                        dynamicObject.getString("indicatordescription"));
                    subIndicatorDy.set("istemporary", dynamicObject.get("istemporary"));
                    // Area and group references from the template are translated to this content
                    // row's own area and group entries; a code without a match yields 0.
                    subIndicatorDy.set("area", handleAreaId(dynamicObject, contentId, contententryEntity));
                    subIndicatorDy.set("areacode", dynamicObject.get("areacode"));
                    subIndicatorDy.set("isrequired", dynamicObject.get("isrequired"));
                    subIndicatorDy.set("pclayout", dynamicObject.get("pclayout"));
                    subIndicatorDy.set("weight"/* 权重 */, dynamicObject.getInt("weight"));
                    subIndicatorDy.set("maximum"/* 最大值 */, dynamicObject.getBigDecimal("maximum"));
                    subIndicatorDy.set("minimum"/* 最小值 */, dynamicObject.getBigDecimal("minimum"));
                    subIndicatorDy.set("defaultmum"/* 默认值 */,
                        dynamicObject.getBigDecimal("defaultmum"));
                    subIndicatorDy.set("needresscorebelow", dynamicObject.getString("needresscorebelow"));
                    subIndicatorDy.set("needresscorehigh", dynamicObject.getString("needresscorehigh"));
                    subIndicatorDy.set("isresrequired", dynamicObject.getString("isresrequired"));
                    subIndicatorDy.set("indicatorclassify", dynamicObject.get("indicatorclassify"));
                    subIndicatorDy.set("group",
                        handleGroupId(contentId, contententryEntity, evalGroupDyCol, dynamicObject));
                    subIndicatorEntryCol.add(subIndicatorDy);
                    // 考虑到自定义指标基准值
                    int subIndicatorIndex = getSubIndicatorIndex(subIndicatorEntryCol, subIndicatorDy);
                    // The base reference is written through the task model only when the template
                    // row type has an indicatorbase property.
                    if (dynamicObject.containsProperty("indicatorbase")) {
                        taskView.getModel().setValue("indicatorbase",
                            Long.valueOf(dynamicObject.getLong("indicatorbase.id")), subIndicatorIndex,
                            contentIndex);
                    }
                    indicatorIdList.add(indicatorMap);
                }
                // 将评估模板中的选项赋值到督办选项中。
                setCopyEvalOptionToTask(subOptionEntryType, optionList, subOptionEntryCol, indicatorIdList);
            }
        }
        // Runs after all indicators are copied so the overall-score lookup sees the new rows; the
        // refresh and sendFormAction then let the task form show the result.
        handleScore(evalTemp, curContentIndicatorCol, contentIndex, taskView);
        taskView.updateView("indicatorsubentry");// 刷新单据体信息
        taskView.updateView("optsubentry");// 刷新单据体信息
        view.sendFormAction(taskView);

    }

    /**
     * The template's score becomes the maximum of the content row's first overall-area indicator
     * of type "C" with classification "2"; when none exists nothing changes. The value is set on
     * the row object directly, not through the model.
     */
    private static void handleScore(DynamicObject evalTemp, DynamicObjectCollection curContentIndicatorCol,
        int contentIndex, IFormView taskView) {
        Object score = evalTemp.get("score"); // 得分
        Optional<DynamicObject> overAllScore = findOverallScore(curContentIndicatorCol);
        if (overAllScore.isPresent()) {
            DynamicObject scoreDy = getScoreDy(curContentIndicatorCol, overAllScore);
            scoreDy.set("maximum"/* 最大值 */, score);
        }
    }

    private static Optional<DynamicObject>
        findOverallScore(DynamicObjectCollection indicatorEntity) {
        // Returns the first indicator, in collection order, that is in the overall area with type
        // "C" and classification "2".
        return indicatorEntity.stream()
            .filter(entry -> EvaluationTplAreaEnum.TOTAL_EVAL.getCode().equals(entry.getString("areacode"))
                && HRStringUtils.equals("C", entry.getString("indicatortype"))
                && HRStringUtils.equals("2", entry.getString("indicatorclassify")))
            .findFirst();
    }

    /**
     * 获取总分指标项所在行
     * 
     * @param entryEntity
     * @return
     */
    public static DynamicObject getScoreDy(DynamicObjectCollection entryEntity,
        Optional<DynamicObject> overAllScore) {
        // Looks up the row with the same id as the found indicator; get() on an empty Optional
        // throws, so handleScore checks isPresent first. A miss returns a new empty object.
        for (int index = 0; index < entryEntity.size(); index++) {
            Long indicatorId = entryEntity.get(index).getLong("id");
            if (indicatorId.equals(overAllScore.get().getLong("id"))) {
                return entryEntity.get(index);

            }
        }
        return new DynamicObject();
    }

    /**
     * 获取指标单据体的行索引
     * 
     * @param subIndicatorEntryCol
     * @param subIndicatorDy
     * @return int
     */
    private static int getSubIndicatorIndex(DynamicObjectCollection subIndicatorEntryCol,
        DynamicObject subIndicatorDy) {
        // Finds the row's position by id; 0 is returned when the id is not found.
        for (int index = 0; index < subIndicatorEntryCol.size(); index++) {
            Long indicatorId = subIndicatorEntryCol.get(index).getLong("id");
            if (indicatorId.equals(subIndicatorDy.getLong("id"))) {
                return index;
            }
        }
        return 0;
    }

    private static void setCopyEvalOptionToTask(DynamicObjectType subOptionEntryType,
        List<DynamicObject> optionList, DynamicObjectCollection subOptionEntryCol,
        List<Map<Long, Long>> indicatorIdList) {
        // Example: if template indicator 101 became 9001, an option with indicator 101 is added
        // with indicator 9001. An option whose indicator was not copied is still added, without an
        // indicator value.
        for (DynamicObject dynamicObject : optionList) {
            DynamicObject subOptionDy = new DynamicObject(subOptionEntryType);
            Long oldIndicatorId = dynamicObject.getLong("indicator");
            for (Map<Long, Long> indicatorIdMap : indicatorIdList) {
                if (indicatorIdMap.containsKey(oldIndicatorId)) {
                    Long newIndicatorId = indicatorIdMap.get(oldIndicatorId);
                    subOptionDy.set("indicator", newIndicatorId);
                    break;
                }
            }
            subOptionDy.set("optname", dynamicObject.get("optname"));
            subOptionDy.set("isneedresopt", dynamicObject.get("isneedresopt"));
            subOptionDy.set("optscore", dynamicObject.get("optscore"));
            subOptionDy.set("optindicatortype", dynamicObject.get("optindicatortype"));
            subOptionDy.set("groupoptentryentityid", dynamicObject.get("groupoptentryentityid"));
            subOptionEntryCol.add(subOptionDy);
        }
    }

    /**
     * 获取督办内容所属的区域信息
     * 
     * @param dynamicObject
     * @param contentId
     * @return
     */
    private static Long handleAreaId(DynamicObject dynamicObject, Long contentId,
        DynamicObjectCollection contententryEntity) {
        // Matches the template indicator's areacode against the acode of the content row's area
        // entries and returns that entry's id, or 0 when nothing matches.
        for (DynamicObject contentDy : contententryEntity) {
            if (contentId.equals(contentDy.getLong("id"))) {
                DynamicObjectCollection areaSubEntry =
                    contentDy.getDynamicObjectCollection("areasubentry");
                for (DynamicObject areaDy : areaSubEntry) {
                    if (dynamicObject.getString("areacode").equals(areaDy.get("acode"))) {
                        return areaDy.getLong("id");
                    }
                }
            }
        }
        return 0L;
    }

    /**
     * 处理评估组id
     * 
     * @param contentId
     * @param contententryEntity
     * @param dynamicObject
     * @return
     */
    private static Long handleGroupId(Long contentId, DynamicObjectCollection contententryEntity,
        DynamicObjectCollection evalGroupDyCol, DynamicObject dynamicObject) {
        // Groups are matched by a code_sequence key rather than by id. Example: a template group
        // with groupareacode X and groupareaseq 2 gives X_2, and the content row's group entry
        // with the same key supplies the id; the last matching template group wins and no match
        // yields 0.
        DynamicObject contentDy = getContentDy(contententryEntity, contentId);
        DynamicObjectCollection groupSubEntry = contentDy.getDynamicObjectCollection("groupsubentry");
        String evalGroupCodeSeq = "";
        for (DynamicObject evalGroupDy : evalGroupDyCol) {
            if (dynamicObject.get("group").equals(evalGroupDy.get("id"))) {
                evalGroupCodeSeq =
                    evalGroupDy.getString("groupareacode") + "_" + evalGroupDy.getString("groupareaseq");
            }
        }
        for (DynamicObject groupSubDy : groupSubEntry) {
            if ((groupSubDy.getString("groupareacode") + "_" + groupSubDy.getString("groupareaseq"))
                .equals(evalGroupCodeSeq)) {
                return groupSubDy.getLong("id");
            }
        }
        return 0L;
    }

    /**
     * 获取所在行的内容项所对应应内容行索引
     * 
     * @param contentDy
     * @param view
     * @return
     */
    public static int getContentIndex(DynamicObject contentDy, IFormView view) {
        // Reads the content entry of the given view's parent, so the view passed must sit directly
        // under the task form; a miss returns 0, which points at the first content row.
        DynamicObjectCollection contentCol =
            view.getParentView().getModel().getEntryEntity("contententryentity");
        for (int index = 0; index < contentCol.size(); index++) {
            Long contentId = contentCol.get(index).getLong("id");
            // 对比保留的内容项与选中的内容项
            if (contentId.equals(contentDy.getLong("id"))) {
                return index;
            }
        }
        return 0;
    }

    /**
     * 获取所在行的内容项所对应应内容行索引
     * 
     * @param contentDy
     * @param view
     * @return
     */
    public static int getTrackContentIndex(DynamicObject contentDy, IFormView view) {
        // Same lookup as getContentIndex, but in the given view's own model, for callers that hold
        // the task form itself.
        DynamicObjectCollection contentCol = view.getModel().getEntryEntity("contententryentity");
        for (int index = 0; index < contentCol.size(); index++) {
            Long contentId = contentCol.get(index).getLong("id");
            // 对比保留的内容项与选中的内容项
            if (contentId.equals(contentDy.getLong("id"))) {
                return index;
            }
        }
        return 0;
    }

}
