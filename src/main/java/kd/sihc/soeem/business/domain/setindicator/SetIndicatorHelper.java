/*
 * Fills the indicator entry grids of a child design form and copies edits made there back to the
 * parent form. Five create methods each clear one entry entity and rebuild it with one row per
 * indicator. Each row gets the indicator's id, name and required flag plus the fields for its
 * type, and the reason-required box is locked where no option or score threshold calls for a
 * reason. Batch methods apply the values returned by a closed dialog to the grid's selected rows,
 * reading "1" as true and "2" as false. The sync methods find the changed row's indicator id
 * through the entity-to-field maps, write into the parent's indicatorentryentity or
 * optentryentity, then refresh the parent and send its actions.
 */
package kd.sihc.soeem.business.domain.setindicator;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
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

public class SetIndicatorHelper {

	/**
	 * Keys in a score-number batch dialog's return data that setNumberField writes straight to the
	 * row; each key is also the field name in scorenumberentryentity.
	 */
	private static List<String> NUMBER_INDICATOR_LIST = Arrays.asList("maximum", "minimum", "defaultmum",
			"needresscorehigh", "needresscorebelow", "weight");

	/**
	 * Localized label compared with a row's need-reason option text; when the two match, the
	 * reason-required setting is skipped or cleared.
	 */
	private static String getSelectField() {
		return ResManager.loadKDString("选择", "SetIndicatorHelper_0", "sihc-soeem-business", new Object[0]);
	}

	/**
	 * Rebuilds openselectentryentity so that row i mirrors indicaList element i, which means the
	 * list order sets the grid order; a null view or an empty list leaves the grid untouched.
	 */
	public static void createOpenDesignSelectEntryEntity(IFormView view, List<DynamicObject> indicaList,
			Map<Long, List<DynamicObject>> optionMap, boolean isViewStatus) {
		if (view == null || indicaList == null || indicaList.size() == 0) {
			return;
		}

		IDataModel model = view.getModel();
		// Deleting first and then creating exactly size rows keeps grid row indexes aligned with
		// list indexes for the setValue calls below.
		model.deleteEntryData("openselectentryentity");
		model.batchCreateNewEntryRow("openselectentryentity", indicaList.size());
		for (int i = 0; i < indicaList.size(); i++) {
			DynamicObject indicator = indicaList.get(i);
			model.setValue("indicator", indicator.getLong("id"), i);
			model.setValue("indicatorname", indicator.getString("indicatorname"), i);
			model.setValue("isrequired", indicator.getBoolean("isrequired"), i);
			model.setValue("pclayout", indicator.getString("pclayout"), i);
			// For options X (flagged) and Y (not flagged) this gives "X"; if no option is flagged
			// it gives an empty string or null, and the else branch locks the box.
			String showNeedReasonOption = showNeedReasonOption(indicator.getLong("id"), optionMap);
			if (HRStringUtils.isNotEmpty(showNeedReasonOption)) {
				model.setValue("needreasonoption", showNeedReasonOption, i);
			} else {
				// A row with no reason-triggering option cannot require a reason, so its
				// reason-required checkbox is made read-only.
				view.setEnable(Boolean.FALSE, i, new String[] { "isresrequired" });
				if (isViewStatus) {
					model.setValue("needreasonoption", null, i);
				}
			}
			// The saved flag is written even after the box is locked, so a locked box still shows
			// the indicator's stored value.
			model.setValue("isresrequired", indicator.getBoolean("isresrequired"), i);
		}
	}

	/**
	 * Same flow as the single-select builder, but for openmultientryentity, whose fields carry the
	 * "om" suffix and whose reason-required field is isresrequiredoa.
	 */
	public static void createOpenDesignMultipleSelectEntryEntity(IFormView view, List<DynamicObject> indicaList,
			Map<Long, List<DynamicObject>> optionMap, boolean isViewStatus) {
		if (view == null || indicaList == null || indicaList.size() == 0) {
			return;
		}

		IDataModel model = view.getModel();
		model.deleteEntryData("openmultientryentity");
		model.batchCreateNewEntryRow("openmultientryentity", indicaList.size());
		for (int i = 0; i < indicaList.size(); i++) {
			DynamicObject indicator = indicaList.get(i);
			model.setValue("indicatorom", indicator.getLong("id"), i);
			model.setValue("indicatornameom", indicator.getString("indicatorname"), i);
			model.setValue("isrequiredom", indicator.getBoolean("isrequired"), i);
			model.setValue("pclayoutom", indicator.getString("pclayout"), i);
			String showNeedReasonOption = showNeedReasonOption(indicator.getLong("id"), optionMap);
			if (HRStringUtils.isNotEmpty(showNeedReasonOption)) {
				model.setValue("needreasonoptionom", showNeedReasonOption, i);
			} else {
				view.setEnable(Boolean.FALSE, i, new String[] { "isresrequiredoa" });
				if (isViewStatus) {
					model.setValue("needreasonoptionom", null, i);
				}
			}
			model.setValue("isresrequiredoa", indicator.getBoolean("isresrequired"), i);
		}
	}

	/**
	 * Returns the names of the options flagged isneedresopt, joined with ';', or null when the id
	 * is 0, the map is empty or the indicator has no options. For example, options X (true), Y
	 * (false) and Z (true) give "X;Z", and options with no flags give an empty string.
	 */
	private static String showNeedReasonOption(long indicatorId, Map<Long, List<DynamicObject>> optionMap) {
		if (indicatorId == 0 || optionMap == null || optionMap.size() == 0) {
			return null;
		}
		List<DynamicObject> list = optionMap.get(indicatorId);
		if (list == null || list.size() == 0) {
			return null;
		}
		// The ';' separator is the one that syncOptionToParent and syncOptionIsRequiredToParent
		// split on.
		return list.stream().filter(option -> option.getBoolean("isneedresopt"))
				.map(option -> option.getString("optname")).collect(Collectors.joining(";"));
	}

	/**
	 * Rebuilds the open-answer grid with only the id, name and required flag, since this grid has
	 * no option or reason columns.
	 */
	public static void createOpenDesignAnswerEntryEntity(IFormView view, List<DynamicObject> indicaList) {
		if (view == null || indicaList == null || indicaList.size() == 0) {
			return;
		}

		IDataModel model = view.getModel();
		model.deleteEntryData("openanswerentryentity");
		model.batchCreateNewEntryRow("openanswerentryentity", indicaList.size());
		for (int i = 0; i < indicaList.size(); i++) {
			DynamicObject indicator = indicaList.get(i);
			model.setValue("indicatoroa", indicator.getLong("id"), i);
			model.setValue("indicatornameoa", indicator.getString("indicatorname"), i);
			model.setValue("isrequiredoa", indicator.getBoolean("isrequired"), i);
		}
	}

	/**
	 * Rebuilds the score-number grid, copying the weight, the range bounds, the default and both
	 * need-reason thresholds.
	 */
	public static void createScoreNumberEntryEntity(IFormView view, List<DynamicObject> indicaList) {
		if (view == null || indicaList == null || indicaList.size() == 0) {
			return;
		}

		IDataModel model = view.getModel();
		model.deleteEntryData("scorenumberentryentity");
		model.batchCreateNewEntryRow("scorenumberentryentity", indicaList.size());
		for (int i = 0; i < indicaList.size(); i++) {
			DynamicObject indicator = indicaList.get(i);
			model.setValue("indicatorsn", indicator.getLong("id"), i);
			model.setValue("indicatornamesn", indicator.getString("indicatorname"), i);
			model.setValue("isrequiredsn", indicator.getBoolean("isrequired"), i);
			model.setValue("weight", indicator.getInt("weight"), i);
			model.setValue("maximum", indicator.getBigDecimal("maximum"), i);
			model.setValue("minimum", indicator.getBigDecimal("minimum"), i);
			model.setValue("defaultmum", indicator.getBigDecimal("defaultmum"), i);
			model.setValue("needresscorebelow", indicator.getBigDecimal("needresscorebelow"), i);
			model.setValue("needresscorehigh", indicator.getBigDecimal("needresscorehigh"), i);
			model.setValue("isresrequiredsn", indicator.getBoolean("isresrequired"), i);
			// The reason box is locked only when both thresholds are null; a threshold of zero
			// still leaves it enabled here.
			if(indicator.getBigDecimal("needresscorebelow")==null && indicator.getBigDecimal("needresscorehigh")==null) {
				view.setEnable(Boolean.FALSE, i, new String[] { "isresrequiredsn" });
			}
		}
	}

	/**
	 * Rebuilds the score-select grid; setOptionsValue then spreads each indicator's options across
	 * the row's option and score columns.
	 */
	public static void createScoreSelectEntryEntity(IFormView view, List<DynamicObject> indicaList,
			Map<Long, List<DynamicObject>> optionMap, boolean isViewStatus) {
		if (view == null || indicaList == null || indicaList.size() == 0) {
			return;
		}

		IDataModel model = view.getModel();
		model.deleteEntryData("scoreselectentryentity");
		model.batchCreateNewEntryRow("scoreselectentryentity", indicaList.size());
		for (int i = 0; i < indicaList.size(); i++) {
			DynamicObject indicator = indicaList.get(i);
			model.setValue("indicatorss", indicator.getLong("id"), i);
			model.setValue("indicatornamess", indicator.getString("indicatorname"), i);
			model.setValue("isrequiredss", indicator.getBoolean("isrequired"), i);
			model.setValue("weightss", indicator.getInt("weight"), i);
			model.setValue("pclayoutss", indicator.getString("pclayout"), i);
			// Unlike the open grids, the saved reason flag is written before the enable check.
			model.setValue("isresrequiredss", indicator.getBoolean("isresrequired"), i);
			String showNeedReasonOption = showNeedReasonOption(indicator.getLong("id"), optionMap);
			if (HRStringUtils.isNotEmpty(showNeedReasonOption)) {
				model.setValue("needreasonoptionss", showNeedReasonOption, i);
			} else {
				view.setEnable(Boolean.FALSE, i, new String[] { "isresrequiredss" });
				if (isViewStatus) {
					model.setValue("needreasonoptionss", null, i);
				}
			}
			setOptionsValue(model, indicator.getLong("id"), optionMap, i);
		}
	}

	/**
	 * Writes an indicator's options into the fixed column pairs option0..option19 and
	 * score0..score19 of one row. For example, the third option goes to option2 and score2. A zero
	 * id, an empty map or an indicator with no options writes nothing.
	 */
	private static void setOptionsValue(IDataModel model, long indicatorId, Map<Long, List<DynamicObject>> optionMap,
			int rowIndex) {
		if (model == null || indicatorId == 0 || optionMap == null || optionMap.size() == 0) {
			return;
		}
		List<DynamicObject> options = optionMap.get(indicatorId);
		if (options == null || options.size() == 0) {
			return;
		}
		for (int i = 0; i < options.size(); i++) {
			// Returning at index 20 caps the writes at columns 0 through 19, so any options beyond
			// the twentieth are dropped.
			if (i >= 20) {
				return;
			}
			DynamicObject option = options.get(i);
			model.setValue("option" + i, option.getString("optname"), rowIndex);
			// A null score writes nothing, so the score column keeps whatever the newly created
			// row holds.
			if (option.get("optscore") != null)
				model.setValue("score" + i, option.getBigDecimal("optscore"), rowIndex);
		}

	}

	/**
	 * Maps an entry entity name to the field that holds its indicator id. Unknown names give null,
	 * which makes the sync methods return early; a null entity throws, because switch on a null
	 * String does.
	 */
	public static String setIndicatorIdByEntity(String entity) {
		switch (entity) {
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
	 * The open-answer and score-number grids have no need-reason option column, so they fall to
	 * the null default.
	 */
	public static String getOptionByEntity(String entity) {
		switch (entity) {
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

	/**
	 * 指标字段值 同步到上一层
	 */
	public static void syncIndicatorToParent(IFormView view, String field, ChangeData changeData) {
		// After resolving the changed row's indicator, the first parent indicatorentryentity row
		// with that id gets the new value under the same field name, and the loop stops there; if
		// no row matches, nothing is refreshed.
		Long indicatorId = getIndicatorId(view, changeData);
		if (indicatorId == null) {
			return;
		}
		IFormView parentView = view.getParentView();
		if (parentView == null) {
			return;
		}
		Object newValue = changeData.getNewValue();
		DynamicObjectCollection entryEntity = parentView.getModel().getEntryEntity("indicatorentryentity");
		for (DynamicObject dy : entryEntity) {
			long id = dy.getLong("id");
			// indicatorId is a Long that is unboxed here for the comparison with the primitive id.
			if (indicatorId == id) {
				dy.set(field, newValue);
				parentView.updateView("indicatorentryentity");
				// Sends the parent view's pending updates out with this view's response, so the
				// refreshed parent grid is shown.
				view.sendFormAction(parentView);
				return;
			}
		}
	}

	/**
	 * Takes the entity name from the changed data entity's type, reads that row from this view's
	 * model and returns its mapped id field, or null when the entity is not mapped.
	 */
	private static Long getIndicatorId(IFormView view, ChangeData changeData) {
		int rowIndex = changeData.getRowIndex();
		String entity = changeData.getDataEntity().getDataEntityType().getName();
		DynamicObject entryRowEntity = view.getModel().getEntryRowEntity(entity, rowIndex);
		String indicatorProp = setIndicatorIdByEntity(entity);
		if (HRStringUtils.isEmpty(indicatorProp)) {
			return null;
		}
		return entryRowEntity.getLong(indicatorProp);
	}

	/**
	 * Reads the changed row's need-reason option text, or returns null for grids that have no such
	 * column.
	 */
	private static String getOptions(IFormView view, ChangeData changeData) {
		int rowIndex = changeData.getRowIndex();
		String entity = changeData.getDataEntity().getDataEntityType().getName();
		DynamicObject entryRowEntity = view.getModel().getEntryRowEntity(entity, rowIndex);
		String optionVar = getOptionByEntity(entity);
		if (HRStringUtils.isEmpty(optionVar)) {
			return null;
		}
		return entryRowEntity.getString(optionVar);
	}

	/**
	 * Reads any named field of the changed row as text; syncOptionScoreToParent uses it to get the
	 * option name that sits beside a score column.
	 */
	private static String getOptionName(IFormView view, ChangeData changeData, String name) {
		int rowIndex = changeData.getRowIndex();
		String entity = changeData.getDataEntity().getDataEntityType().getName();
		DynamicObject entryRowEntity = view.getModel().getEntryRowEntity(entity, rowIndex);
		return entryRowEntity.getString(name);
	}

	/**
	 * 指标选项选中和未选中 同步到上一层
	 */
	public static void syncOptionToParent(IFormView view, String field, ChangeData changeData) {
		// Marks each parent option row of this indicator as true if its name is in the new
		// ';'-separated selection and false otherwise. For example, the new value "A;C" with
		// options A, B and C gives true, false, true. A null new value becomes "", which splits
		// into one empty entry, so every option becomes false.
		Long indicatorId = getIndicatorId(view, changeData);
		if (indicatorId == null) {
			return;
		}
		IFormView parentView = view.getParentView();
		if (parentView == null) {
			return;
		}
		String newValue = Objects.toString(changeData.getNewValue(), "");
		String[] optionArray = newValue.split(";");
		// The length is 0 only when the value is made up entirely of ';' characters, such as ";;",
		// because split drops trailing empty strings.
		if (optionArray.length == 0) {
			return;
		}
		DynamicObjectCollection entryEntity = parentView.getModel().getEntryEntity("optentryentity");
		for (DynamicObject dy : entryEntity) {
			long id = dy.getLong("indicator");
			if (indicatorId == id) {
				String optName = dy.getString("optname");
				if (Arrays.asList(optionArray).contains(optName)) {
					dy.set(field, Boolean.TRUE);
				} else {
					dy.set(field, Boolean.FALSE);
				}
			}
		}
		// The parent is refreshed even when no option row matched the indicator.
		parentView.updateView("optentryentity");
		view.sendFormAction(parentView);
	}

	/**
	 * 指标选项是否必填 同步到上一层
	 */
	public static void syncOptionIsRequiredToParent(IFormView view, String field, ChangeData changeData) {
		// Writes the new required value to each of the indicator's parent option rows whose name
		// appears in this row's need-reason option text, and sets the indicator's other options to
		// false. Nothing happens when the row has no option text.
		Long indicatorId = getIndicatorId(view, changeData);
		if (indicatorId == null) {
			return;
		}
		IFormView parentView = view.getParentView();
		if (parentView == null) {
			return;
		}
		String options = getOptions(view, changeData);
		if (HRStringUtils.isNotEmpty(options)) {
			if (options == null) {
				return;
			}
			String[] optionArray = options.split(";");
			Object newValue =  changeData.getNewValue();
			DynamicObjectCollection entryEntity = parentView.getModel().getEntryEntity("optentryentity");
			for (DynamicObject dy : entryEntity) {
				long id = dy.getLong("indicator");
				if (indicatorId == id) {
					String optName = dy.getString("optname");
					if (Arrays.asList(optionArray).contains(optName)) {
						dy.set(field, newValue);
					} else {
						dy.set(field, Boolean.FALSE);
					}
				}
			}
			parentView.updateView("optentryentity");
			view.sendFormAction(parentView);
		}

	}

	/**
	 * 指标选项分值 同步到上一层
	 */
	public static void syncOptionScoreToParent(IFormView view, String field, ChangeData changeData, String name) {
		// name is the changed score column, such as "score3"; its paired column "option3" in the
		// same row holds the option name. Every parent option row of this indicator with that name
		// gets the new score.
		Long indicatorId = getIndicatorId(view, changeData);
		if (indicatorId == null) {
			return;
		}
		IFormView parentView = view.getParentView();
		if (parentView == null) {
			return;
		}
		// replace swaps every occurrence of "score", so this pairing depends on the column names
		// following the optionN/scoreN pattern set by setOptionsValue.
		String option = name.replace("score", "option");
		if (HRStringUtils.isEmpty(option)) {
			return;
		}
		String optionName = getOptionName(view, changeData, option);
		if (HRStringUtils.isEmpty(optionName)) {
			return;
		}
		Object newValue = changeData.getNewValue();
		DynamicObjectCollection entryEntity = parentView.getModel().getEntryEntity("optentryentity");
		for (DynamicObject dy : entryEntity) {
			long id = dy.getLong("indicator");
			if (indicatorId == id) {
				String optName = dy.getString("optname");
				if (HRStringUtils.equals(optionName, optName)) {
					dy.set(field, newValue);
				}
			}
		}
		parentView.updateView("optentryentity");
		view.sendFormAction(parentView);
	}

	/**
	 * 批量设置所选指标行；需要原因选项为“选择”时不设置原因是否必填
	 */
	public static void batchSettingOpenSelect(IFormView view, ClosedCallBackEvent closedCallBackEvent, String entity) {
		// 返回值“1”表示是，“2”表示否
		Map<String, String> returnData = (Map<String, String>) closedCallBackEvent.getReturnData();
		// Null return data applies nothing. Otherwise each key is handled on its own for every
		// selected row, and keys not listed below are ignored.
		if (returnData == null) {
			return;
		}
		EntryGrid entryGrid = view.getControl(entity);
		int[] selectRows = entryGrid.getSelectRows();
		if (selectRows == null || selectRows.length == 0) {
			return;
		}
		for (int i : selectRows) {
			DynamicObject rowEntity = view.getModel().getEntryRowEntity(entity, i);
			for (Entry<String, String> entry : returnData.entrySet()) {
				if (HRStringUtils.equals("isrequired", entry.getKey())) {
					setBooleanField(view, i, entry, "isrequired");
				} else if (HRStringUtils.equals("pclayout", entry.getKey())) {
					setPCLayOutField(view, i, entry, "pclayout");
				} else if (HRStringUtils.equals("isresrequired", entry.getKey())) {
					String option = rowEntity.getString("needreasonoption");
					// When the row's option text equals the selection label, the row's
					// reason-required value is left as it is.
					if (HRStringUtils.equals(getSelectField(), option)) {
						// 需要原因选项为“选择”时不设置是否必填
					} else {
						setBooleanField(view, i, entry, "isresrequired");
					}
				}
			}
		}
	}

	/**
	 * Maps the dialog's generic keys isrequired, pclayout and isresrequired onto the multi-select
	 * grid's "om" fields, with the reason flag stored in isresrequiredoa.
	 */
	public static void batchSettingOpenMultiSelect(IFormView view, ClosedCallBackEvent closedCallBackEvent,
			String entity) {
		Map<String, String> returnData = (Map<String, String>) closedCallBackEvent.getReturnData();
		if (returnData == null) {
			return;
		}
		EntryGrid entryGrid = view.getControl(entity);
		int[] selectRows = entryGrid.getSelectRows();
		if (selectRows == null || selectRows.length == 0) {
			return;
		}
		for (int i : selectRows) {
			DynamicObject rowEntity = view.getModel().getEntryRowEntity(entity, i);
			for (Entry<String, String> entry : returnData.entrySet()) {
				if (HRStringUtils.equals("isrequired", entry.getKey())) {
					setBooleanField(view, i, entry, "isrequiredom");
				} else if (HRStringUtils.equals("pclayout", entry.getKey())) {
					setPCLayOutField(view, i, entry, "pclayoutom");
				} else if (HRStringUtils.equals("isresrequired", entry.getKey())) {
					String option = rowEntity.getString("needreasonoptionom");
					if (HRStringUtils.equals(getSelectField(), option)) {
						// 需要原因选项为“选择”时不设置是否必填
					} else {
						setBooleanField(view, i, entry, "isresrequiredoa");
					}
				}
			}
		}
	}

	/**
	 * Only the isrequired key is applied, and it goes to isrequiredoa, since the open-answer grid
	 * has no layout or reason columns.
	 */
	public static void batchSettingOpenAnswer(IFormView view, ClosedCallBackEvent closedCallBackEvent, String entity) {
		Map<String, String> returnData = (Map<String, String>) closedCallBackEvent.getReturnData();
		if (returnData == null) {
			return;
		}
		EntryGrid entryGrid = view.getControl(entity);
		int[] selectRows = entryGrid.getSelectRows();
		if (selectRows == null || selectRows.length == 0) {
			return;
		}
		for (int i : selectRows) {
			for (Entry<String, String> entry : returnData.entrySet()) {
				if (HRStringUtils.equals("isrequired", entry.getKey())) {
					setBooleanField(view, i, entry, "isrequiredoa");
				}
			}
		}
	}

	/**
	 * "1" gives true and "2" gives false; any other value, including null, leaves the field
	 * unchanged.
	 */
	private static void setBooleanField(IFormView view, int i, Entry<String, String> entry, String field) {
		String value = entry.getValue();
		if (HRStringUtils.equals("1", value)) {
			view.getModel().setValue(field, Boolean.TRUE, i);
		} else if (HRStringUtils.equals("2", value)) {
			view.getModel().setValue(field, Boolean.FALSE, i);
		}
	}

	/**
	 * The layout value is written as given, including null.
	 */
	private static void setPCLayOutField(IFormView view, int i, Entry<String, String> entry, String field) {
		String value = entry.getValue();
		view.getModel().setValue(field, value, i);
	}

	/**
	 * Unlike setBooleanField, the dialog key itself is used as the field name, and the value must
	 * be non-null for toString.
	 */
	private static void setScoreBooleanField(IFormView view, int i, Entry<String, Object> entry) {
		Object value = entry.getValue();
		if (HRStringUtils.equals("1", value.toString())) {
			view.getModel().setValue(entry.getKey(), Boolean.TRUE, i);
		} else if (HRStringUtils.equals("2", value.toString())) {
			view.getModel().setValue(entry.getKey(), Boolean.FALSE, i);
		}
	}

	/**
	 * Writes the value under its key. For the two threshold keys the value must be a BigDecimal,
	 * and a value above zero unlocks the reason box; zero or a negative value leaves the box's
	 * state unchanged.
	 */
	private static void setNumberField(IFormView view, int i, Entry<String, Object> entry) {
		Object value = entry.getValue();
		view.getModel().setValue(entry.getKey(), value, i);
		if (HRStringUtils.equals("needresscorebelow", entry.getKey())
				|| HRStringUtils.equals("needresscorehigh", entry.getKey())) {
			if(((BigDecimal) value).compareTo(BigDecimal.ZERO)>0) {
				view.setEnable(Boolean.TRUE, i, new String[] { "isresrequiredsn" });
			}
		}
	}

	public static void batchSettingScoreNumber(IFormView view, ClosedCallBackEvent closedCallBackEvent, String entity) {
		Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
		if (returnData == null) {
			return;
		}
		EntryGrid entryGrid = view.getControl(entity);
		int[] selectRows = entryGrid.getSelectRows();
		if (selectRows == null || selectRows.length == 0) {
			return;
		}
		for (int i : selectRows) {
			DynamicObject rowEntity = view.getModel().getEntryRowEntity(entity, i);
			for (Entry<String, Object> entry : returnData.entrySet()) {
				if (NUMBER_INDICATOR_LIST.contains(entry.getKey())) {
					setNumberField(view, i, entry);
				} else if (HRStringUtils.equals("isrequiredsn", entry.getKey())) {
					setScoreBooleanField(view, i, entry);
				}
			}
			// The reason flag is applied only when at least one of the row's thresholds is above
			// zero. For example, a lower threshold of 0 with a null upper threshold leaves the
			// flag unchanged.
			if (returnData.containsKey("isresrequiredsn")) {
				BigDecimal needresscorebelow = rowEntity.getBigDecimal("needresscorebelow");
				BigDecimal needresscorehigh = rowEntity.getBigDecimal("needresscorehigh");
				if ((needresscorebelow != null && needresscorebelow.compareTo(BigDecimal.ZERO) > 0)
						|| (needresscorehigh != null && needresscorehigh.compareTo(BigDecimal.ZERO) > 0)) {
					String isRequired = (String) returnData.get("isresrequiredsn");
					if (HRStringUtils.equals("1", isRequired)) {
						view.getModel().setValue("isresrequiredsn", Boolean.TRUE, i);
					} else if (HRStringUtils.equals("2", isRequired)) {
						view.getModel().setValue("isresrequiredsn", Boolean.FALSE, i);
					}
				}
			}
		}
	}

	/**
	 * For the score-select grid: weightss goes through setNumberField, which skips its threshold
	 * branch for this key, and pclayoutss is written raw.
	 */
	public static void batchSettingScoreSelect(IFormView view, ClosedCallBackEvent closedCallBackEvent, String entity) {
		Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
		if (returnData == null) {
			return;
		}
		EntryGrid entryGrid = view.getControl(entity);
		int[] selectRows = entryGrid.getSelectRows();
		if (selectRows == null || selectRows.length == 0) {
			return;
		}
		for (int i : selectRows) {
			DynamicObject rowEntity = view.getModel().getEntryRowEntity(entity, i);
			for (Entry<String, Object> entry : returnData.entrySet()) {
				if (HRStringUtils.equals("weightss", entry.getKey())) {
					setNumberField(view, i, entry);
				} else if (HRStringUtils.equals("isrequiredss", entry.getKey())) {
					setScoreBooleanField(view, i, entry);
				} else if (HRStringUtils.equals("pclayoutss", entry.getKey())) {
					view.getModel().setValue(entry.getKey(), entry.getValue(), i);
				} else if (HRStringUtils.equals("isresrequiredss", entry.getKey())) {
					// The reason flag is skipped when the row's option text is the selection
					// label, matching the rule in the open-select batch.
					String option = rowEntity.getString("needreasonoptionss");
					if (HRStringUtils.equals(getSelectField(), option)) {
						// 需要原因选项为“选择”时不设置是否必填
					} else {
						String value = (String) entry.getValue();
						if (HRStringUtils.equals("1", value)) {
							view.getModel().setValue(entry.getKey(), Boolean.TRUE, i);
						} else if (HRStringUtils.equals("2", value)) {
							view.getModel().setValue(entry.getKey(), Boolean.FALSE, i);
						}
					}
				}
			}
		}
	}

	/**
	 * When returnData equals the selection label, the field is cleared to false and locked; any
	 * other text, including null, unlocks it without changing its value.
	 */
	public static void setReasonRequired(String returnData, IFormView view, int index, String field) {
		if (HRStringUtils.equals(getSelectField(), returnData)) {
			view.getModel().setValue(field, Boolean.FALSE, index);
			view.setEnable(Boolean.FALSE, index, new String[] { field });
		} else {
			view.setEnable(Boolean.TRUE, index, new String[] { field });
		}
	}

	/**
	 * Reacts only to changes of the two threshold fields in the score-number grid, and ignores
	 * rows that cannot be read.
	 */
	public static void setNumberReasonRequired(IFormView view, String name, ChangeData changeData) {
		if (HRStringUtils.equals("needresscorebelow", name) || HRStringUtils.equals("needresscorehigh", name)) {
			int rowIndex = changeData.getRowIndex();
			DynamicObject entryRowEntity = view.getModel().getEntryRowEntity("scorenumberentryentity", rowIndex);
			if (entryRowEntity != null) {
				BigDecimal needresscorebelow = entryRowEntity.getBigDecimal("needresscorebelow");
				BigDecimal needresscorehigh = entryRowEntity.getBigDecimal("needresscorehigh");
				// When both thresholds are null the flag is cleared and locked; if either is
				// present, even as zero, the box is unlocked, which is looser than the above-zero
				// rule in batchSettingScoreNumber.
				if ((needresscorebelow == null) && (needresscorehigh == null)) {
					view.getModel().setValue("isresrequiredsn", Boolean.FALSE, rowIndex);
					view.setEnable(Boolean.FALSE, rowIndex, new String[] { "isresrequiredsn" });
				}else {
					view.setEnable(Boolean.TRUE, rowIndex, new String[] { "isresrequiredsn" });
				}
			}
		}
	}
}
