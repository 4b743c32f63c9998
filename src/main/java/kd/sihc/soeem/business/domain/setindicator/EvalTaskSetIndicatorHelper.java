/*
 * Fills and syncs the indicator-setting entry grids of an evaluation task form, and reads a few
 * template values for it. The create methods rebuild one of five entry entities from a list of
 * indicator objects, plus an option map keyed by indicator id. The batch methods apply values
 * returned by a closed dialog to the selected grid rows. The sync methods push a changed row value
 * up to the grandparent view's "contententryentity" row, found through the "contententryentityid"
 * custom parameter, then refresh that view. Every method is static and keeps no state between
 * calls except the constant key list.
 */
package kd.sihc.soeem.business.domain.setindicator;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 描述:工具类
 */
public class EvalTaskSetIndicatorHelper {

    /**
     * Keys from the score-number batch dialog that batchSettingScoreNumber routes to
     * setNumberField and writes straight into the row under the same key.
     */
    private static List<String> NUMBER_INDICATOR_LIST = Arrays.asList("maximum", "minimum", "defaultmum", "needresscorehigh",
            "needresscorebelow", "weight");

    /**
     * Loads a localized label through ResManager. The batch and reason methods compare it with a
     * row's need-reason option text to decide whether the reason-required flag may be set.
     */
    private static String getSelectField() {
        return ResManager.loadKDString("选择", "EvalTaskSetIndicatorHelper_0", "sihc-soeem-business", new Object[0]);
    }

    /**
     * 公开指标_单选页签设置数据
     */
    public static void createOpenDesignSelectEntryEntity(IFormView view, List<DynamicObject> indicatorList, Map<Long,
            List<DynamicObject>> optionMap, boolean isViewStatus) {
        // A null view or an empty indicator list leaves the existing entry rows untouched, because
        // the early return comes before the delete.
        if (view == null || indicatorList == null || indicatorList.size() == 0) {
            return;
        }
        IDataModel model = view.getModel();
        int selectIndex;
        // Existing rows are deleted before the new rows are created, so row index i always holds
        // indicatorList.get(i) and selectIndex can simply equal row.
        model.deleteEntryData("openselectentryentity");
        model.batchCreateNewEntryRow("openselectentryentity", indicatorList.size());
        for (int row = 0; row < indicatorList.size(); row++) {
            selectIndex = row;
            //获取指标
            DynamicObject indicator = indicatorList.get(row);
            //指标id
            model.setValue("indicator", indicator.getLong("id"), selectIndex);
            model.setValue("indicatorname", indicator.getString("indicatorname"), selectIndex);
            model.setValue("isrequired", indicator.getBoolean("isrequired"), selectIndex);
            model.setValue("pclayout", indicator.getString("pclayout"), selectIndex);
            // Gets the ";"-joined names of this indicator's options flagged isneedresopt. A null
            // or empty result means no option needs a reason.
            String reasonOption = showNeedReasonOption(indicator.getLong("id"), optionMap);
            if (HRStringUtils.isNotEmpty(reasonOption)) {
                model.setValue("needreasonoption", reasonOption, selectIndex);
            } else {
                // When no option needs a reason, the reason-required checkbox of this row is
                // locked, although its stored value is still written below.
                view.setEnable(Boolean.FALSE, selectIndex, new String[]{ "isresrequired"});
                // Only in view status is a stale need-reason text cleared when no option
                // qualifies.
                if (isViewStatus) {
                    model.setValue("needreasonoption", null, selectIndex);
                }
            }
            model.setValue("isresrequired", indicator.getBoolean("isresrequired"), selectIndex);
        }
    }

    /**
     *公开指标_多选页签设置数据
     */
    public static void createOpenDesignMultipleSelectEntryEntity(IFormView view, List<DynamicObject> indicatorList, Map<Long,
            List<DynamicObject>> optionMap, boolean isViewStatus) {
        // Same flow as the single-select version, but it targets "openmultientryentity" and its
        // "om"-suffixed fields. The reason-required flag lives in "isresrequiredoa".
        if (view == null || indicatorList == null || indicatorList.size() == 0) {
            return;
        }
        IDataModel model = view.getModel();
        model.deleteEntryData("openmultientryentity");
        model.batchCreateNewEntryRow("openmultientryentity", indicatorList.size());
        int selectIndex;
        for (int row = 0; row < indicatorList.size(); row++) {
            selectIndex = row;
            //获取指标
            DynamicObject indicator = indicatorList.get(row);
            //指标id
            model.setValue("indicatorom", indicator.getLong("id"), selectIndex);
            model.setValue("indicatornameom", indicator.getString("indicatorname"), selectIndex);
            model.setValue("isrequiredom", indicator.getBoolean("isrequired"), selectIndex);
            model.setValue("pclayoutom", indicator.getString("pclayout"), selectIndex);
            String reasonOption = showNeedReasonOption(indicator.getLong("id"), optionMap);
            if (HRStringUtils.isNotEmpty(reasonOption)) {
                model.setValue("needreasonoptionom", reasonOption, selectIndex);
            } else {
                // The multi-select grid locks "isresrequiredoa" rather than an "om"-suffixed
                // field, and the batch multi-select method writes the same field.
                view.setEnable(Boolean.FALSE, selectIndex, new String[]{ "isresrequiredoa"});
                if (isViewStatus) {
                    model.setValue("needreasonoptionom", null, selectIndex);
                }
            }
            model.setValue("isresrequiredoa", indicator.getBoolean("isresrequired"), selectIndex);
        }
    }

    /**
     * Returns null when the id is 0, the map is null or empty, or the indicator has no option
     * list.
     */
    private static String showNeedReasonOption(long indicatorId, Map<Long, List<DynamicObject>> optionMap) {
        if (indicatorId == 0 || optionMap == null || optionMap.size() == 0) {
            return null;
        }
        List<DynamicObject> optionList = optionMap.get(indicatorId);
        if (optionList == null || optionList.size() == 0) {
            return null;
        }
        // Example: options A (flagged), B (not flagged) and C (flagged) give "A;C". If none is
        // flagged, the result is an empty string, which callers treat like null.
        return optionList.stream().filter(option -> option.getBoolean("isneedresopt"))
                .map(option -> option.getString("optname"))
                .collect(Collectors.joining(";"));
    }

    /**
     * 公开指标_页面设计名称页签设置数据
     */
    public static void createOpenDesignAnswerEntryEntity(IFormView view, List<DynamicObject> indicatorList) {
        // Rebuilds "openanswerentryentity" with only id, name and required flag per indicator.
        // There is no option map and no reason handling.
        if (view == null || indicatorList == null || indicatorList.size() == 0) {
            return;
        }
        IDataModel model = view.getModel();
        model.deleteEntryData("openanswerentryentity");
        model.batchCreateNewEntryRow("openanswerentryentity", indicatorList.size());
        int selectIndex;
        for (int row = 0; row < indicatorList.size(); row++) {
            selectIndex = row;
            //获取指标
            DynamicObject indicator = indicatorList.get(row);
            //指标id
            model.setValue("indicatoroa", indicator.getLong("id"), selectIndex);
            model.setValue("indicatornameoa", indicator.getString("indicatorname"), selectIndex);
            model.setValue("isrequiredoa", indicator.getBoolean("isrequired"), selectIndex);
        }
    }

    /**
     * 按分数设置_数字输入页签设置数据
     */
    public static void createScoreNumberEntryEntity(IFormView view, List<DynamicObject> indicatorList) {
        // Rebuilds "scorenumberentryentity". It copies weight, the score range, the default value
        // and the two reason thresholds, each under its own field name.
        if (view == null || indicatorList == null || indicatorList.size() == 0) {
            return;
        }
        IDataModel model = view.getModel();
        model.deleteEntryData("scorenumberentryentity");
        model.batchCreateNewEntryRow("scorenumberentryentity", indicatorList.size());
        int selectIndex;
        for (int row = 0; row < indicatorList.size(); row++) {
            selectIndex = row;
            //获取指标
            DynamicObject indicator = indicatorList.get(row);
            //指标id
            model.setValue("indicatorsn", indicator.getLong("id"), selectIndex);
            model.setValue("indicatornamesn", indicator.getString("indicatorname"), selectIndex);
            model.setValue("isrequiredsn", indicator.getBoolean("isrequired"), selectIndex);
            // Weight is read as an int here, while the score fields are BigDecimal values that may
            // be null.
            model.setValue("weight", indicator.getInt("weight"), selectIndex);
            model.setValue("maximum", indicator.getBigDecimal("maximum"), selectIndex);
            model.setValue("minimum", indicator.getBigDecimal("minimum"), selectIndex);
            model.setValue("defaultmum", indicator.getBigDecimal("defaultmum"), selectIndex);
            model.setValue("needresscorebelow", indicator.getBigDecimal("needresscorebelow"), selectIndex);
            model.setValue("needresscorehigh", indicator.getBigDecimal("needresscorehigh"), selectIndex);
            model.setValue("isresrequiredsn", indicator.getBoolean("isresrequired"), selectIndex);
            //需要原因存在录入范围，即原因说明必录可输入。不存在录入范围，即原因说明必录不可输入。
            if (indicator.getBigDecimal("needresscorebelow") == null &&
                    indicator.getBigDecimal("needresscorehigh") == null) {
                // Only when both reason thresholds are null is the reason-required checkbox
                // locked. A zero threshold still counts as set and keeps it editable.
                view.setEnable(Boolean.FALSE, selectIndex, new String[]{ "isresrequiredsn"});
            }
        }
    }

    /**
     *按分数设置_单选页签设置数据
     */
    public static void createScoreSelectEntryEntity(IFormView view, List<DynamicObject> indicatorList, Map<Long,
            List<DynamicObject>> optionMap, boolean isViewStatus) {
        // Rebuilds "scoreselectentryentity" with the "ss"-suffixed fields, then fills up to 20
        // option name and score columns per row.
        if (view == null || indicatorList == null || indicatorList.size() == 0) {
            return;
        }
        IDataModel model = view.getModel();
        model.deleteEntryData("scoreselectentryentity");
        model.batchCreateNewEntryRow("scoreselectentryentity", indicatorList.size());
        int selectIndex;
        for (int row = 0; row < indicatorList.size(); row++) {
            selectIndex = row;
            //获取指标
            DynamicObject indicator = indicatorList.get(row);
            //指标id
            model.setValue("indicatorss", indicator.getLong("id"), selectIndex);
            model.setValue("indicatornamess", indicator.getString("indicatorname"), selectIndex);
            model.setValue("isrequiredss", indicator.getBoolean("isrequired"), selectIndex);
            model.setValue("weightss", indicator.getInt("weight"), selectIndex);
            model.setValue("pclayoutss", indicator.getString("pclayout"), selectIndex);
            // Here the stored reason-required value is written before the lock is decided, whereas
            // the open grids write it after.
            model.setValue("isresrequiredss", indicator.getBoolean("isresrequired"), selectIndex);
            String reasonOption = showNeedReasonOption(indicator.getLong("id"), optionMap);
            if (HRStringUtils.isNotEmpty(reasonOption)) {
                model.setValue("needreasonoptionss", reasonOption, selectIndex);
            } else {
                view.setEnable(Boolean.FALSE, selectIndex, new String[]{ "isresrequiredss"});
                if (isViewStatus) {
                    model.setValue("needreasonoptionss", null, selectIndex);
                }
            }
            // Option columns are filled after the reason handling, and they use the same option
            // list that showNeedReasonOption read.
            setOptionsValue(model, indicator.getLong("id"), optionMap, selectIndex);
        }
    }

    /**
     * Writes option i's name into "option"+i and its score into "score"+i on the given row,
     * keeping the list order.
     */
    private static void setOptionsValue(IDataModel model, long indicatorId, Map<Long, List<DynamicObject>> optionMap, int selectIndex) {
        if (model == null || indicatorId == 0 || optionMap == null || optionMap.size() == 0) {
            return;
        }
        List<DynamicObject> optionList = optionMap.get(indicatorId);
        if (optionList == null || optionList.size() == 0) {
            return;
        }

        // 最多填充20个选项列
        for (int i = 0; i < optionList.size(); i++) {
            // Options past index 19 are dropped, because only the fields option0 to option19 and
            // score0 to score19 are written.
            if (i >= 20) {
                return;
            }
            DynamicObject option = optionList.get(i);
            model.setValue("option" + i, option.getString("optname"), selectIndex);
            // A null optscore leaves that score column as it was rather than writing null.
            if (option.get("optscore") != null) {
                model.setValue("score" + i, option.getBigDecimal("optscore"), selectIndex);
            }
        }
    }

    /**
     * Maps each entry entity name to the field holding the indicator id. Unknown names give null.
     * entityName must not be null, since a switch on a null String throws NullPointerException.
     */
    public static String setIndicatorIdByEntity(String entityName) {
        switch (entityName) {
            case "openselectentryentity":
                return "indicator";
            case "openmultientryentity":
                return "indicatorom";
            case "openanswerentryentity":
                return "indicatoroa";
            case "scorenumberentryentity":
                return "indicatorsn";
            case "scoreselectentryentity":
                return "indicatorss";
            default:
                return null;
        }
    }

    /**
     * Maps the three grids that carry a need-reason option text to that field. The answer and
     * score-number grids have none and fall to null.
     */
    public static String getOptionByEntity(String entityName) {
        switch (entityName) {
            case "openselectentryentity":
                return "needreasonoption";
            case "openmultientryentity":
                return "needreasonoptionom";
            case "scoreselectentryentity":
                return "needreasonoptionss";
            default:
                return null;
        }
    }

    public static void syncIndicatorToParent(IFormView view, String propName, ChangeData changeData) {
        // The indicator id comes from the changed row of the grid named by the change's data
        // entity type. A null id means the grid is not one of the five known entities.
        Long indicatorId = getIndicatorId(view, changeData);
        if (indicatorId == null) {
            return;
        }
        // The task form is the grandparent view. Both it and the content row id passed in the show
        // parameters must exist, or nothing is synced.
        IFormView parentView = view.getParentView();
        if (parentView != null) {
            IFormView evalTaskView = parentView.getParentView();
            Long contentId = view.getFormShowParameter().getCustomParam("contententryentityid");
            if (evalTaskView == null || contentId == null) {
                return;
            }
            // Finds the content row whose id equals contentId. Without it there is no indicator
            // sub-entry to update.
            DynamicObject contentEntryRowEntity = getContentEntryRowEntity(evalTaskView, contentId);
            if (contentEntryRowEntity == null) {
                return;
            }
            Object newValue = changeData.getNewValue();
            DynamicObjectCollection indicatorSubEntry = contentEntryRowEntity.getDynamicObjectCollection("indicatorsubentry");
            // Matches sub-entry rows by their own "id" against the indicator id. Only the first
            // match is changed before the method returns.
            for (DynamicObject dy : indicatorSubEntry) {
                long id = dy.getLong("id");
                if (indicatorId == id) {
                    dy.set(propName, newValue);
                    // The grandparent grid is refreshed, and evalTaskView is handed to
                    // view.sendFormAction so the change made from this child view also reaches the
                    // grandparent's page.
                    evalTaskView.updateView("indicatorsubentry");
                    view.sendFormAction(evalTaskView);
                    return;
                }
            }
        }
    }

    /**
     * Reads the indicator id field of the changed row. The entity name from ChangeData selects the
     * field through setIndicatorIdByEntity.
     */
    private static Long getIndicatorId(IFormView view, ChangeData changeData) {
        int rowIndex = changeData.getRowIndex();
        String entityName = changeData.getDataEntity().getDataEntityType().getName();
        DynamicObject entryRowEntity = view.getModel().getEntryRowEntity(entityName, rowIndex);
        String indicatorProp = setIndicatorIdByEntity(entityName);
        // Returning null here lets each sync method stop quietly for grids without an indicator
        // field.
        if (HRStringUtils.isEmpty(indicatorProp)) {
            return null;
        }
        return entryRowEntity.getLong(indicatorProp);
    }

    /**
     * Returns the given field of the changed row as a string. syncOptionScoreToParent uses it to
     * read the option name beside a score column.
     */
    private static String getOptionName(IFormView view, ChangeData changeData, String propName) {
        int rowIndex = changeData.getRowIndex();
        String entityName = changeData.getDataEntity().getDataEntityType().getName();
        DynamicObject entryRowEntity = view.getModel().getEntryRowEntity(entityName, rowIndex);
        return entryRowEntity.getString(propName);
    }

    @SuppressWarnings("all")
    public static void syncOptionToParent(IFormView view, String propName, ChangeData changeData) {
        // Turns the ";"-joined option names of the new value into a per-option boolean in the
        // parent's "optsubentry" rows that belong to this indicator.
        Long indicatorId = getIndicatorId(view, changeData);
        if (indicatorId == null) {
            return;
        }
        IFormView parentView = view.getParentView();
        if (parentView == null) {
            return;
        }
        IFormView evalTaskView = parentView.getParentView();
        Long contentId = view.getFormShowParameter().getCustomParam("contententryentityid");
        if (evalTaskView == null || contentId == null) {
            return;
        }
        // A null new value becomes "", and "".split(";") gives [""]. Every option of the indicator
        // is then set to false. "A;C" gives ["A","C"], so A and C become true and every other
        // option false.
        String newValue = Objects.toString(changeData.getNewValue(), "");
        String[] optionArray = newValue.split(";");
        // Length 0 only occurs when the text is made entirely of separators, such as ";", since
        // split drops trailing empty strings.
        if (optionArray.length == 0) {
            return;
        }
        DynamicObject contentEntryRowEntity = getContentEntryRowEntity(evalTaskView, contentId);
        if (contentEntryRowEntity == null) {
            return;
        }
        DynamicObjectCollection optSubEntry = contentEntryRowEntity.getDynamicObjectCollection("optsubentry");
        // Unlike the indicator sync, this loop visits every option row, matched on its "indicator"
        // field, so each option of the indicator is rewritten.
        for (DynamicObject dy : optSubEntry) {
            long id = dy.getLong("indicator");
            if (indicatorId == id) {
                String optionName = dy.getString("optname");
                if (Arrays.asList(optionArray).contains(optionName)) {
                    dy.set(propName, Boolean.TRUE);
                } else {
                    dy.set(propName, Boolean.FALSE);
                }
            }
        }
        // The refresh and sendFormAction run once after the loop, even when no option row matched.
        evalTaskView.updateView("optsubentry");
        view.sendFormAction(evalTaskView);
    }

    public static void syncOptionScoreToParent(IFormView view, String propName, ChangeData changeData, String scoreProp) {
        // Copies a changed option score to the parent's "optsubentry" rows whose indicator and
        // option name both match the edited row.
        Long indicatorId = getIndicatorId(view, changeData);
        if (indicatorId == null) {
            return;
        }
        IFormView parentView = view.getParentView();
        if (parentView == null) {
            return;
        }
        IFormView evalTaskView = parentView.getParentView();
        Long contentId = view.getFormShowParameter().getCustomParam("contententryentityid");
        if (evalTaskView == null || contentId == null) {
            return;
        }
        DynamicObject contentEntryRowEntity = getContentEntryRowEntity(evalTaskView, contentId);
        if (contentEntryRowEntity == null) {
            return;
        }
        // Derives the name column from the score column: "score3" becomes "option3", the field
        // that setOptionsValue filled with the same option's name.
        String optionProp = scoreProp.replace("score", "option");
        if (HRStringUtils.isEmpty(optionProp)) {
            return;
        }
        // A score column whose option name is empty cannot be matched to a parent option, so the
        // change is not synced.
        String optionName = getOptionName(view, changeData, optionProp);
        if (HRStringUtils.isEmpty(optionName)) {
            return;
        }
        Object newValue = changeData.getNewValue();
        DynamicObjectCollection optSubEntry = contentEntryRowEntity.getDynamicObjectCollection("optsubentry");
        // Option names are compared exactly, so two options of one indicator with the same name
        // would both receive the score.
        for (DynamicObject dy : optSubEntry) {
            long id = dy.getLong("indicator");
            if (indicatorId == id) {
                String optName = dy.getString("optname");
                if (HRStringUtils.equals(optionName, optName)) {
                    dy.set(propName, newValue);
                }
            }
        }
        evalTaskView.updateView("optsubentry");
        view.sendFormAction(evalTaskView);
    }

    @SuppressWarnings("all")
    public static void batchSettingOpenSelect(IFormView view, ClosedCallBackEvent closedCallBackEvent, String entryGridKey) {
        // entryGridKey serves as both the grid control key and the entry entity name, so the two
        // must match. The dialog returns string values keyed by generic names.
        Map<String, String> returnData = (Map<String, String>) closedCallBackEvent.getReturnData();
        if (returnData == null) {
            return;
        }
        // Only rows selected in the grid are changed. No selection means the dialog result is
        // discarded.
        EntryGrid entryGrid = view.getControl(entryGridKey);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            return;
        }
        for (int row : selectRows) {
            // The row entity is read once per row to check its need-reason text before the reason
            // flag is applied.
            DynamicObject entryRowEntity = view.getModel().getEntryRowEntity(entryGridKey, row);
            for (Map.Entry<String, String> entry : returnData.entrySet()) {
                if (HRStringUtils.equals("isrequired", entry.getKey())) {
                    setBooleanField(view, row, entry, "isrequired");
                } else if (HRStringUtils.equals("pclayout", entry.getKey())) {
                    setPCLayOutField(view, row, entry, "pclayout");
                } else if (HRStringUtils.equals("isresrequired", entry.getKey())) {
                    // If the row's need-reason text equals the localized select label, the
                    // reason-required flag is left unchanged.
                    String reasonOption = entryRowEntity.getString("needreasonoption");
                    if (!HRStringUtils.equals(getSelectField(), reasonOption)) {
                        setBooleanField(view, row, entry, "isresrequired");
                    }
                }
            }
        }
    }

    @SuppressWarnings("all")
    public static void batchSettingOpenMultiSelect(IFormView view, ClosedCallBackEvent closedCallBackEvent, String entryGridKey) {
        // Same as batchSettingOpenSelect, but the generic keys are mapped onto the multi-select
        // grid's fields "isrequiredom", "pclayoutom" and "isresrequiredoa".
        Map<String, String> returnData = (Map<String, String>) closedCallBackEvent.getReturnData();
        if (returnData == null) {
            return;
        }
        EntryGrid entryGrid = view.getControl(entryGridKey);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            return;
        }
        for (int row : selectRows) {
            DynamicObject entryRowEntity = view.getModel().getEntryRowEntity(entryGridKey, row);
            for (Map.Entry<String, String> entry : returnData.entrySet()) {
                if (HRStringUtils.equals("isrequired", entry.getKey())) {
                    setBooleanField(view, row, entry, "isrequiredom");
                } else if (HRStringUtils.equals("pclayout", entry.getKey())) {
                    setPCLayOutField(view, row, entry, "pclayoutom");
                } else if (HRStringUtils.equals("isresrequired", entry.getKey())) {
                    String reasonOption = entryRowEntity.getString("needreasonoptionom");
                    if (!HRStringUtils.equals(getSelectField(), reasonOption)) {
                        setBooleanField(view, row, entry, "isresrequiredoa");
                    }
                }
            }
        }
    }

    @SuppressWarnings("all")
    public static void batchSettingOpenAnswer(IFormView view, ClosedCallBackEvent closedCallBackEvent, String entryGridKey) {
        // The answer grid accepts only the required flag from the dialog. Every other returned key
        // is ignored.
        Map<String, String> returnData = (Map<String, String>) closedCallBackEvent.getReturnData();
        if (returnData == null) {
            return;
        }
        EntryGrid entryGrid = view.getControl(entryGridKey);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            return;
        }
        for (int row : selectRows) {
            for (Map.Entry<String, String> entry : returnData.entrySet()) {
                if (HRStringUtils.equals("isrequired", entry.getKey())) {
                    setBooleanField(view, row, entry, "isrequiredoa");
                }
            }
        }
    }

    @SuppressWarnings("all")
    private static void setBooleanField(IFormView view, int row, Map.Entry<String, String> entry, String propName) {
        // "1" sets true and "2" sets false. Any other value, null included, leaves the field
        // unchanged.
        String value = entry.getValue();
        if (HRStringUtils.equals("1", value)) {
            view.getModel().setValue(propName, Boolean.TRUE, row);
        } else if (HRStringUtils.equals("2", value)) {
            view.getModel().setValue(propName, Boolean.FALSE, row);
        }
    }

    @SuppressWarnings("all")
    private static void setPCLayOutField(IFormView view, int row, Map.Entry<String, String> entry, String propName) {
        // The layout value is written as returned, with no check against allowed values.
        String value = entry.getValue();
        view.getModel().setValue(propName, value, row);
    }

    @SuppressWarnings("all")
    private static void setScoreBooleanField(IFormView view, int row, Map.Entry<String, Object> entry) {
        // Same "1"/"2" rule as setBooleanField, but the field is the entry's own key. A null value
        // would fail on toString.
        Object value = entry.getValue();
        if (HRStringUtils.equals("1", value.toString())) {
            view.getModel().setValue(entry.getKey(), Boolean.TRUE, row);
        } else if (HRStringUtils.equals("2", value.toString())) {
            view.getModel().setValue(entry.getKey(), Boolean.FALSE, row);
        }
    }

    @SuppressWarnings("all")
    private static void setNumberField(IFormView view, int row, Map.Entry<String, Object> entry) {
        // Writes the value under its own key. For the two threshold keys the value must be a
        // non-null BigDecimal, or the cast and compareTo throw.
        Object value = entry.getValue();
        view.getModel().setValue(entry.getKey(), value, row);
        if (HRStringUtils.equals("needresscorebelow", entry.getKey()) || HRStringUtils.equals("needresscorehigh", entry.getKey())) {
            // A positive threshold unlocks the reason-required checkbox. Zero or negative values
            // leave the lock state unchanged.
            if (((BigDecimal) value).compareTo(BigDecimal.ZERO) > 0) {
                view.setEnable(Boolean.TRUE, row, new String[]{ "isresrequiredsn"});
            }
        }
    }

    @SuppressWarnings("all")
    public static void batchSettingScoreNumber(IFormView view, ClosedCallBackEvent closedCallBackEvent, String entryGridKey) {
        // The score dialogs return Object values, so numbers arrive as objects while flags arrive
        // as "1"/"2" strings.
        Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
        if (returnData == null) {
            return;
        }
        EntryGrid entryGrid = view.getControl(entryGridKey);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            return;
        }
        for (int row : selectRows) {
            DynamicObject entryRowEntity = view.getModel().getEntryRowEntity(entryGridKey, row);
            for (Map.Entry<String, Object> entry : returnData.entrySet()) {
                // Numeric keys are written first. The reason-required flag is handled after the
                // key loop, and only when the dialog sent it.
                if (NUMBER_INDICATOR_LIST.contains(entry.getKey())) {
                    setNumberField(view, row, entry);
                } else if (HRStringUtils.equals("isrequiredsn", entry.getKey())) {
                    setScoreBooleanField(view, row, entry);
                }
            }
            // Rows skip the reason step when the dialog did not return "isresrequiredsn".
            if (!returnData.containsKey("isresrequiredsn")) {
                continue;
            }
            BigDecimal below = entryRowEntity.getBigDecimal("needresscorebelow");
            BigDecimal high = entryRowEntity.getBigDecimal("needresscorehigh");
            // The flag is applied only when a threshold is positive. Example: below 0 and high
            // null leave the flag unchanged, while below 60 lets "1" set it to true.
            if ((below != null && below.compareTo(BigDecimal.ZERO) > 0) || (high != null && high.compareTo(BigDecimal.ZERO) > 0)) {
                String isRequired = (String) returnData.get("isresrequiredsn");
                if (HRStringUtils.equals("1", isRequired)) {
                    view.getModel().setValue("isresrequiredsn", Boolean.TRUE, row);
                } else if (HRStringUtils.equals("2", isRequired)) {
                    view.getModel().setValue("isresrequiredsn", Boolean.FALSE, row);
                }
            }
        }
    }

    @SuppressWarnings("all")
    public static void batchSettingScoreSelect(IFormView view, ClosedCallBackEvent closedCallBackEvent, String entryGridKey) {
        // Applies the score-select dialog to the selected rows: weight through setNumberField,
        // required flag through the "1"/"2" rule, layout as given.
        Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
        if (returnData == null) {
            return;
        }
        EntryGrid entryGrid = view.getControl(entryGridKey);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            return;
        }
        for (int row : selectRows) {
            DynamicObject entryRowEntity = view.getModel().getEntryRowEntity(entryGridKey, row);
            for (Map.Entry<String, Object> entry : returnData.entrySet()) {
                // "weightss" is not a threshold key, so setNumberField only writes the value here,
                // with no unlock step.
                if (HRStringUtils.equals("weightss", entry.getKey())) {
                    setNumberField(view, row, entry);
                } else if (HRStringUtils.equals("isrequiredss", entry.getKey())) {
                    setScoreBooleanField(view, row, entry);
                } else if (HRStringUtils.equals("pclayoutss", entry.getKey())) {
                    view.getModel().setValue(entry.getKey(), entry.getValue(), row);
                } else if (HRStringUtils.equals("isresrequiredss", entry.getKey())) {
                    // The reason flag is applied only when the row's need-reason text differs from
                    // the localized select label, as in the open grids.
                    String reasonOption = entryRowEntity.getString("needreasonoptionss");
                    if (!HRStringUtils.equals(getSelectField(), reasonOption)) {
                        String value = (String) entry.getValue();
                        if (HRStringUtils.equals("1", value)) {
                            view.getModel().setValue(entry.getKey(), Boolean.TRUE , row);
                        } else if (HRStringUtils.equals("2", value)) {
                            view.getModel().setValue(entry.getKey(), Boolean.FALSE, row);
                        }
                    }
                }
            }
        }
    }

    /**
     * When the chosen option text equals the localized select label, the given reason-required
     * field is cleared and locked. Any other text unlocks it without changing its value.
     */
    public static void setReasonRequired(String optionName, IFormView view, int selectIndex, String isResRequired) {
        if (HRStringUtils.equals(getSelectField(), optionName)) {
            view.getModel().setValue(isResRequired, Boolean.FALSE,selectIndex);
            view.setEnable(Boolean.FALSE, selectIndex, new String[]{isResRequired});
        } else {
            view.setEnable(Boolean.TRUE, selectIndex, new String[]{isResRequired});
        }
    }

    public static void setNumberReasonRequired(IFormView view, String fieldName, ChangeData changeData) {
        // Reacts only to edits of the two reason thresholds on the score-number grid. Other field
        // names do nothing.
        if (HRStringUtils.equals("needresscorebelow", fieldName) ||
                HRStringUtils.equals("needresscorehigh", fieldName)) {
            //影响必录
            int selectIndex = changeData.getRowIndex();
            DynamicObject entryRowEntity =
                    view.getModel().getEntryRowEntity("scorenumberentryentity", selectIndex);
            if (entryRowEntity == null) {
                return;
            }
            BigDecimal below = entryRowEntity.getBigDecimal("needresscorebelow");
            BigDecimal high = entryRowEntity.getBigDecimal("needresscorehigh");
            // Both thresholds null clears and locks the flag. Any non-null threshold, even zero,
            // unlocks it, unlike the batch path, which needs a positive value.
            if (below == null && high == null) {
                view.getModel().setValue("isresrequiredsn", Boolean.FALSE, selectIndex);
                view.setEnable(Boolean.FALSE, selectIndex, new String[]{ "isresrequiredsn"});
            }else {
                view.setEnable(Boolean.TRUE, selectIndex, new String[]{ "isresrequiredsn"});
            }
        }
    }

    @SuppressWarnings("all")
    public static DynamicObject getContentEntryRowEntity(IFormView evalTaskView, Long contentId) {
        // Linear scan of the task form's content entry. Null or empty gives null.
        DynamicObjectCollection contentEntry =
                evalTaskView.getModel().getEntryEntity("contententryentity");
        if (contentEntry == null || contentEntry.size() <= 0) {
            return null;
        }
        for (DynamicObject dy : contentEntry) {
            long id = dy.getLong("id");
            // contentId is unboxed for the comparison, so callers must pass a non-null id.
            if (contentId == id) {
                return dy;
            }
        }
        return null;
    }

    public static int getAccuracy(IFormView view) {
        // Follows the same grandparent and content-row path as the sync methods to read the
        // template's "scoreaccuracy".
        IFormView parentView = view.getParentView();
        if (parentView != null) {
            IFormView evalTaskView = parentView.getParentView();
            Long contentId = view.getFormShowParameter().getCustomParam("contententryentityid");
            if (evalTaskView != null && contentId != null) {
                DynamicObject contentEntryRowEntity = getContentEntryRowEntity(evalTaskView, contentId);
                if (contentEntryRowEntity != null) {
                    DynamicObject evaltemp = contentEntryRowEntity.getDynamicObject("evaltemp");
                    if (evaltemp != null) {
                        return evaltemp.getInt("scoreaccuracy");
                    }
                }
            }
        }
        // 2 is returned whenever any link in the chain is missing: parent view, task view, content
        // id, content row or template.
        return 2;
    }

    public static String getCarryType(IFormView view) {
        // Same lookup as getAccuracy, reading the template's "carrytype" string.
        IFormView parentView = view.getParentView();
        if (parentView != null) {
            IFormView evalTaskView = parentView.getParentView();
            Long contentId = view.getFormShowParameter().getCustomParam("contententryentityid");
            if (evalTaskView != null && contentId != null) {
                DynamicObject contentEntryRowEntity = getContentEntryRowEntity(evalTaskView, contentId);
                if (contentEntryRowEntity != null) {
                    DynamicObject evaltemp = contentEntryRowEntity.getDynamicObject("evaltemp");
                    if (evaltemp != null) {
                        return evaltemp.getString("carrytype");
                    }
                }
            }
        }
        // "10" is the fallback when the template cannot be reached.
        return "10";
    }

}
