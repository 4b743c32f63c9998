/*
 * Fills the evaluation preview form: person, organization and indicator card entries, the option,
 * numeric and text panels of each indicator row, and the buttons shown for the current response
 * mode. Every method takes an IFormView and writes values and visibility straight onto its model
 * and controls, so the class keeps no state beyond a shared logger and domain service. Child
 * indicator pages open inside flex panels that are rebuilt on each call, and their page ids are
 * stored in the page cache under subpages. Totals either come from the domain service or are
 * recomputed from per-indicator results held in the page cache, and are then written back there.
 */
package kd.sihc.soeem.business.formservice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.control.Label;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.bes.business.domain.evalpreview.EvalViewDomainServiceImpl;
import kd.hrmp.bes.business.domain.evaltask.EvalOnlineValidServiceImpl;
import kd.hrmp.bes.common.dto.ResultObjectDTO;
import kd.sihc.soeem.common.constants.EvalPreviewConstants;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 在线测评预览表单服务类
 */
public class EvalViewFormService implements EvalPreviewConstants {

	/**
	 * Used only in setButtonClick, to log option keys whose index cannot be parsed.
	 */
	private static final Log log = LogFactory.getLog(EvalViewFormService.class);

	/**
	 * Domain
	 */
	private static final EvalViewDomainServiceImpl EVAL_VIEW_DOMAIN_SERVICE = new EvalViewDomainServiceImpl();

	/**
	 * 展开子页面
	 * @param view  当前视图
	 * @param nodeFormId  指标子页面的formId
	 * @param nodeKey  子节点id
	 * @param parentNodeKey  父节点id
	 * @param indicatorPair  指标组信息
	 * @param evnLonObjId  评价对象id
	 * @param optionMap  单选多选的可选项
	 * @param scoreAccuracy  数值精度
	 * @param evalSubResultEntry 评价结果子表数据
	 */
	public FormShowParameter createOptionComp(IFormView view, String nodeFormId, String nodeKey, String parentNodeKey, Pair<String, List<DynamicObject>> indicatorPair, Long evnLonObjId, Map<Long, List<DynamicObject>> optionMap, int scoreAccuracy, Object... evalSubResultEntry) {
		// Builds a non-lazy flex panel under nodeKey, places it in the parent container, and
		// returns parameters that open the indicator child form inside that panel; the caller
		// still sets the status and calls showForm.
		FlexPanelAp flex = new FlexPanelAp();
		flex.setKey(nodeKey);
		flex.setLazyLoad(Boolean.FALSE);
		flex.setGrow(0);
		flex.setShrink(0);
		// 若没有指标组名称的话没有头部展开的容器，因此要单独修改下边框样式
		if (HRStringUtils.isBlank(indicatorPair.getKey())) {
			// The panel gets its own padding instead: 20px on top and 50px on the left and right.
			Style style = new Style();
			Padding padding = new Padding();
			padding.setTop("20px");
			padding.setLeft("50px");
			padding.setRight("50px");
			style.setPadding(padding);
			flex.setStyle(style);
		}
		Container parentFlexNode = view.getControl(parentNodeKey);
		// Any control the parent already holds under this key is removed before the new one is
		// added, so a repeated call for the same key rebuilds the panel instead of adding a second
		// one.
		parentFlexNode.deleteControls(nodeKey);
		parentFlexNode.addControls(Collections.singletonList(flex.createControl()));

		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId(nodeFormId);
		// Structured arguments are passed as Base64-serialized strings, which the child form must
		// deserialize into the same types; the accuracy and the object id are passed as they are.
		showParameter.setCustomParam("indicatorpair", SerializationUtils.serializeToBase64(indicatorPair));
		showParameter.setCustomParam("scoreaccuracy", scoreAccuracy);
		showParameter.setCustomParam("optionmap",SerializationUtils.serializeToBase64(optionMap));
		showParameter.setCustomParam("evnlonobjid",evnLonObjId);
		// Only the first vararg is used, and it is forwarded only when present and non-null, so
		// callers may omit it or pass null.
		if (evalSubResultEntry != null && evalSubResultEntry.length > 0 && evalSubResultEntry[0] != null) {
			showParameter.setCustomParam("evalSubResultEntry",SerializationUtils.serializeToBase64(evalSubResultEntry[0]));
		}
		// Targeting the new panel's key makes the child form render inside that panel.
		showParameter.getOpenStyle().setShowType(ShowType.InContainer);
		showParameter.getOpenStyle().setTargetKey(flex.getKey());
		return showParameter;
	}

	/**
	 * 展开多行文本框页面
	 */
	private FormShowParameter createMulComp(IFormView view, String nodeFormId, String num, List<DynamicObject> subEntry, String groupName, DynamicObject indicator, List<DynamicObject> option,int scoreAccuracy, String type, Map<Boolean, List<String>> discMap, Object... evalSubResultEntry) {
		// Unlike createOptionComp, the panel key is fixed to child under groupflex, so each call
		// replaces the single multi-object panel. The form receives one indicator with its
		// options, the evaluation objects, the card display map and the numbering text.
		FlexPanelAp flex = new FlexPanelAp();
		flex.setKey("child");
		flex.setLazyLoad(Boolean.FALSE);
		flex.setGrow(0);
		flex.setShrink(0);
		Container parentFlexNode = view.getControl(  "groupflex");
		parentFlexNode.deleteControls("child");
		parentFlexNode.addControls(Collections.singletonList(flex.createControl()));
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId(nodeFormId);
		showParameter.setCustomParam("indicator",SerializationUtils.serializeToBase64(indicator));
		showParameter.setCustomParam("subentry",SerializationUtils.serializeToBase64(subEntry));
		showParameter.setCustomParam("type",type);
		showParameter.setCustomParam("groupname",groupName);
		showParameter.setCustomParam("num",num);
		showParameter.setCustomParam("scoreaccuracy",scoreAccuracy);
		showParameter.setCustomParam("option",SerializationUtils.serializeToBase64(option));
		showParameter.setCustomParam("discontent",SerializationUtils.serializeToBase64(discMap));
		if (evalSubResultEntry != null && evalSubResultEntry.length > 0 && evalSubResultEntry[0] != null) {
			showParameter.setCustomParam("evalSubResultEntry",SerializationUtils.serializeToBase64(evalSubResultEntry[0]));
		}
		showParameter.getOpenStyle().setShowType(ShowType.InContainer);
		showParameter.getOpenStyle().setTargetKey(flex.getKey());
		return showParameter;
	}

	/**
	 * 构建个人卡片内容
	 */
	public void setPerInfoEntity(IFormView view, String entityName, List<DynamicObject> evalObjList, Map<Boolean, List<String>> discMap, Boolean isTotalShow) {
		// Creates one card row per evaluation object and writes its id into perid. Values are
		// written at the loop index, so the entry should be empty before the call for each row to
		// line up with its object.
		for (int index = 0; index < evalObjList.size(); index++) {
			DynamicObject perSub = evalObjList.get(index);
			view.getModel().createNewEntryRow(entityName);
			view.getModel().setValue("perid", perSub.getLong("id"), index);
			CardEntry cardEntry = view.getControl(entityName);
			// When isTotalShow is false, as isPerTotalShow decides, the score label is hidden card
			// by card.
			if (!isTotalShow) {
				cardEntry.setChildVisible(false, index, "perscore");
			}
			setPerInfo(view, entityName, perSub, discMap, index);
		}
	}

	/**
	 * 构建个人卡片内容
	 */
	public void setPerInfoEntity(IFormView view, String entityName, List<DynamicObject> evalObjList, Map<Boolean, List<String>> discMap, Map<Long, String> evalSubStatusMap, Boolean isTotalShow) {
		// Same loop as the overload without statuses, plus each card's buttons follow the status
		// that setInfoStatus looks up by the object's id.
		for (int index = 0; index < evalObjList.size(); index++) {
			DynamicObject perSub = evalObjList.get(index);
			view.getModel().createNewEntryRow(entityName);
			view.getModel().setValue("perid", perSub.getLong("id"), index);
			CardEntry cardEntry = view.getControl(entityName);
			if (!isTotalShow) {
				cardEntry.setChildVisible(false, index, "perscore");
			}
			// A null or empty map sends an empty status, which falls into the default branch. An
			// id missing from a non-empty map yields null, which setInfoStatus also turns into
			// empty. Example: {7: C} shows perevaled for object 7 and pertoeval for all the
			// others.
			if (evalSubStatusMap != null && evalSubStatusMap.size() > 0) {
				setInfoStatus(view, entityName, evalSubStatusMap.get(perSub.getLong("id")), index);
			} else {
				setInfoStatus(view, entityName, "", index);
			}
			setPerInfo(view, entityName, perSub, discMap, index);
		}
	}

	/**
	 * 卡片事件，根据评价状态显示不同按钮
	 */
	public void setInfoStatus(IFormView view, String entityName, String status, int index) {
		// Switching on a null String throws NullPointerException, so null is mapped to empty and
		// lands in the default branch.
		if (status == null) {
			status = "";
		}
		// Control keys come from the entity name: perinfoentity gives pertoeval, perevaled and
		// perabs, and any other entity name gives the org-prefixed keys.
		String prefix = "org";
		if (entityName.equals("perinfoentity")) {
			prefix = "per";
		}
		String toEval = prefix + "toeval";
		String evalEd = prefix + "evaled";
		String abs = prefix + "abs";
		CardEntry cardEntry = view.getControl(entityName);
		// Exactly one of the three markers ends up visible: C shows the evaled one, D the abs one,
		// and any other value, including empty, the toeval one.
		switch (status) {
			case "C":
				cardEntry.setChildVisible(false, index, toEval, abs);
				cardEntry.setChildVisible(true, index, new String[]{evalEd});
				break;
			case "D":
				cardEntry.setChildVisible(false, index, toEval,evalEd);
				// Status D also hides the card's score label, perscore or orgscore, chosen by the
				// same entity test.
				if (entityName.equals("perinfoentity")){
					cardEntry.setChildVisible(false, index, new String[]{"perscore"});
				}
				else{
					cardEntry.setChildVisible(false, index, new String[]{"orgscore"});
				}
				cardEntry.setChildVisible(true, index,abs);
				break;
			default:
				cardEntry.setChildVisible(false, index, evalEd, abs);
				cardEntry.setChildVisible(true, index, new String[]{toEval});
				break;
		}
	}

	/**
	 * Page-level counterpart of the card version. It works on whole-view controls named by the
	 * prefix and first makes indstatusflex visible. It has no null guard, so status must be
	 * non-null, and it hides no score.
	 */
	public void setInfoStatus(IFormView view, String prefix, String status) {
		view.setVisible(true, "indstatusflex");
		String toEval = prefix + "toeval";
		String evalEd = prefix + "evaled";
		String abs = prefix + "abs";
		switch (status) {
			case "C":
				view.setVisible(false, toEval, abs);
				view.setVisible(true, evalEd);
				break;
			case "D":
				view.setVisible(false, toEval,evalEd);
				view.setVisible(true,abs);
				break;
			default:
				view.setVisible(false, evalEd, abs);
				view.setVisible(true, toEval);
				break;
		}
	}

	/**
	 * Writes each field listed under true into the control named field plus card, and makes that
	 * field's child control visible even when its value is empty; fields listed under false are
	 * hidden. The map must hold a list under true, while the false list may be absent.
	 */
	public void setPerInfo(IFormView view, String entityName, DynamicObject perSub, Map<Boolean, List<String>> discMap, int index) {
		String text;
		CardEntry cardEntry = view.getControl(entityName);
		for (String disContent : discMap.get(true)) {
			text = "";
			// Birthday is read as a date and formatted yyyy-MM-dd; a missing date leaves the text
			// empty, so nothing is written.
			if (HRStringUtils.equals("birthday", disContent)) {
				if (perSub.getDate("birthday") != null) {
					text = new SimpleDateFormat("yyyy-MM-dd").format(perSub.getDate("birthday"));
				}
			} else {
				text = perSub.getString(disContent);
			}
			if (!HRStringUtils.isEmpty(text)) {
				// An age text of exactly 0 is not written, though the age control is still made
				// visible below.
				if (HRStringUtils.equals("age", disContent)) {
					if (!HRStringUtils.equals(text, "0")) {
						view.getModel().setValue(disContent + "card", text, index);
					}
				} else {
					view.getModel().setValue(disContent + "card", text, index);
				}
			}
			cardEntry.setChildVisible(true, index, disContent);
		}
		// A stored head image path is turned into a full URL by HRImageUrlUtil before it is set;
		// an empty path leaves the field untouched.
		String personHeadImage = perSub.getString("headsculpture");
		if (!HRStringUtils.isEmpty(personHeadImage)) {
			personHeadImage = HRImageUrlUtil.getImageFullUrl(personHeadImage);
			view.getModel().setValue("headsculpture", personHeadImage, index);
		}

		if (discMap.get(false) != null) {
			for (String perContent : discMap.get(false)) {
				cardEntry.setChildVisible(false, index, perContent);
			}
		}
	}

	/**
	 * 构建组织卡片内容
	 */
	public void setOrgInfoEntity(IFormView view, String entityName, List<DynamicObject> evalObjList, Map<Boolean, List<String>> discMap, Boolean isTotalShow) {
		// Organization version of setPerInfoEntity: the same row-per-object loop, keyed by orgid
		// and orgscore, with the content filled by setOrgInfo.
		for (int index = 0; index < evalObjList.size(); index++) {
			DynamicObject orgSub = evalObjList.get(index);
			view.getModel().createNewEntryRow(entityName);
			CardEntry cardEntry = view.getControl(entityName);
			view.getModel().setValue("orgid", orgSub.getLong("id"), index);
			if (!isTotalShow) {
				cardEntry.setChildVisible(false, index, "orgscore");
			}
			setOrgInfo(view, entityName, orgSub, discMap, index);
		}
	}

	/**
	 * 构建组织卡片内容
	 */
	public void setOrgInfoEntity(IFormView view, String entityName, List<DynamicObject> evalObjList, Map<Boolean, List<String>> discMap, Map<Long, String> evalSubStatusMap , Boolean isTotalShow) {
		// Adds per-card status buttons like the person overload does; setInfoStatus picks the
		// org-prefixed keys for any entity other than perinfoentity.
		for (int index = 0; index < evalObjList.size(); index++) {
			DynamicObject orgSub = evalObjList.get(index);
			view.getModel().createNewEntryRow(entityName);
			CardEntry cardEntry = view.getControl(entityName);
			view.getModel().setValue("orgid", orgSub.getLong("id"), index);
			if (!isTotalShow) {
				cardEntry.setChildVisible(false, index, "orgscore");
			}
			if (evalSubStatusMap != null && evalSubStatusMap.size() > 0) {
				setInfoStatus(view,entityName,evalSubStatusMap.get(orgSub.getLong("id")), index);
			}else{
				setInfoStatus(view,entityName,"", index);
			}
			setOrgInfo(view, entityName, orgSub, discMap, index);
		}
	}

	/**
	 * 填充组织的工作信息
	 */
	public void setOrgInfo(IFormView view, String entityName, DynamicObject orgSub, Map<Boolean, List<String>> discMap, int index) {
		// Plain counterpart of setPerInfo: every field listed under true is copied as a string,
		// with no date formatting, age check or image handling, and fields listed under false are
		// hidden.
		String text;
		CardEntry cardEntry = view.getControl(entityName);
		for (String disContent : discMap.get(true)) {
			text = orgSub.getString(disContent);
			if (!HRStringUtils.isEmpty(text)) {
				view.getModel().setValue(disContent + "card", text, index);
			}
			cardEntry.setChildVisible(true, index, disContent);
		}
		if (discMap.get(false) != null) {
			for (String perContent : discMap.get(false)) {
				cardEntry.setChildVisible(false, index, perContent);
			}
		}
	}

	/**
	 * 对个人、组织进行根据设置进行显示卡片内容
	 * @param view 视图
	 * @param headInfo 卡片内头部信息
	 * @param paramDyn 信息实体
	 * @param disField 显示的字段集合
	 */
	public void setHeadInfo(IFormView view, String[] headInfo, DynamicObject paramDyn, List<String> disField, int index, CardEntry cardEntry) {
		// A head field is written only when it has text and appears in disField; otherwise its
		// child control is hidden, so a selected field with no text is hidden as well.
		for (String head : headInfo) {
			String text = paramDyn.getString(head);
			if (HRStringUtils.isNotEmpty(text) && disField.contains(head)) {
				view.getModel().setValue(head + "card", text, index);
			} else {
				cardEntry.setChildVisible(false, index, head);
			}
		}
	}

	/**
	 * 返回选中的个人属性
	 * @param paramDyn 需要显示的数据
	 * @param disField 需要显示的字段
	 */
	public StringBuilder setPerInfoCon(DynamicObject paramDyn, List<String> disField) {
		String text;
		StringBuilder disCon = new StringBuilder();
		// Fields are visited in PERINFO order, not disField order, and each shown value adds a
		// space, the text, a space and a bar. Example: values X and 30 in that order give " X | 30
		// |", and the trailing bar is kept.
		for (String field : PERINFO) {
			text = "";
			if (HRStringUtils.equals("birthday", field)) {
				if (paramDyn.getDate("birthday") != null) {
					text = new SimpleDateFormat("yyyy-MM-dd").format(paramDyn.getDate("birthday"));
				}
			} else {
				text = paramDyn.getString(field);
			}
			if (HRStringUtils.isNotEmpty(text) && disField.contains(field)) {
				if (HRStringUtils.equals("age", field)) {
					if (!HRStringUtils.equals(text, "0")) {
						disCon.append(" ").append(text).append(" |");
					}
				} else {
					disCon.append(" ").append(text).append(" |");
				}
			}
		}
		return disCon;
	}

	/**
	 * 返回选中的组织属性
	 * @param paramDyn 需要显示的数据
	 * @param disField 需要显示的字段
	 */
	public StringBuilder setOrgInfoCon(DynamicObject paramDyn, List<String> disField) {
		StringBuilder disCon = new StringBuilder();
		String text;
		String labText;
		for (String field : ORGINFO) {
			// parmanageorg gets its own label and every other ORGINFO field gets the company
			// label, so each segment reads space, label, value, space, bar.
			if ("parmanageorg".equals(field)) {
				labText = ResManager.loadKDString("上级行政组织：", "EvalViewFormService_11", "hrmp-bes-business");
			} else {
				labText = ResManager.loadKDString("所属公司：", "EvalViewFormService_13", "hrmp-bes-business");
			}
			text = paramDyn.getString(field);
			if (HRStringUtils.isNotEmpty(text) && disField.contains(field)) {
				disCon.append(" ").append(labText).append(text).append(" |");
			}
		}
		return disCon;
	}


	/**
	 * 构建指标内容
	 */

	public int setIndInfoEntity(IFormView view, List<Pair<String, List<DynamicObject>>> indicatorList) {
		String indicatorType;
		// One row index runs across all groups, so numbering continues from one group to the next.
		// Example: groups of 2 and 3 indicators fill rows 0 to 4, numbered 1. to 5., and the
		// method returns 5, the total row count.
		int indEntityIndex = 0;
		for (int indGroupIndex = 0; indGroupIndex < indicatorList.size(); indGroupIndex++) {
			Pair<String, List<DynamicObject>> indicatorPair = indicatorList.get(indGroupIndex);
			for (int indIndex = 0; indIndex < indicatorPair.getValue().size(); indIndex++) {
				DynamicObject indicator = indicatorPair.getValue().get(indIndex);
				view.getModel().createNewEntryRow("indinfoentity");
				CardEntry cardEntry = view.getControl("indinfoentity");
				view.getModel().setValue("num", indEntityIndex + 1 + ".", indEntityIndex);
				view.getModel().setValue("name", indicator.getString("indicatorname"), indEntityIndex);
				indicatorType = indicator.getString("indicatortype");
				view.getModel().setValue("indicatorid", indicator.getLong("id"), indEntityIndex);
				// Types A to D get their localized bracketed label, and any other type leaves the
				// type field unset; the type must be non-null for the switch.
				switch (indicatorType){
					case "A":
						view.getModel().setValue("type",ResManager.loadKDString("【单选】", "EvalViewFormService_0", "hrmp-bes-business"), indEntityIndex);
						break;
					case "B":
						view.getModel().setValue("type",ResManager.loadKDString("【多选】", "EvalViewFormService_1", "hrmp-bes-business"), indEntityIndex);
						break;
					case "C":
						view.getModel().setValue("type",ResManager.loadKDString("【数值】", "EvalViewFormService_2", "hrmp-bes-business"), indEntityIndex);
						break;
					case "D":
						view.getModel().setValue("type",ResManager.loadKDString("【简答】", "EvalViewFormService_3", "hrmp-bes-business"), indEntityIndex);
						break;
					default:break;
				}
				//指标描述为空，不显示描述信息
				if (!HRStringUtils.isBlank(indicator.getString("indicatordescription"))) {
					view.getModel().setValue("desc", indicator.getString("indicatordescription"), indEntityIndex);
				}
				else {
					cardEntry.setChildVisible(false, indEntityIndex, new String[]{"desc"});
				}
				boolean isRequired = indicator.getBoolean("isrequired");
				if (isRequired) {
					cardEntry.setChildVisible(true, indEntityIndex, new String[]{"must"});
				} else {
					cardEntry.setChildVisible(false, indEntityIndex, new String[]{"must"});
				}
				indEntityIndex++;
			}
		}
		return indEntityIndex;
	}
	/**
	 * 判断显示评价卡片/组织/指标，并设置评价对象的数量
	 */
	public void setInfoEntityCommon(IFormView view, String type, int entitySize) {
		// Type A shows the person cards, B and D the indicator cards, and C the organization
		// cards; each also sets the descnum caption and writes entitySize to totalnum. Any other
		// type changes nothing, not even the count.
		Label label = view.getControl("descnum");
		switch (type){
			case "A":
				view.setVisible(true, "perinfoentity");
				view.setVisible(false, "orginfoentity", "indinfoentity");
				label.setText(ResManager.loadKDString("评价人数", "EvalViewFormService_8", "hrmp-bes-business"));
				view.getModel().setValue("totalnum", entitySize);
				break;
			case "B":
			case "D":
				view.setVisible(true, "indinfoentity");
				view.setVisible(false, "orginfoentity", "perinfoentity");
				label.setText(ResManager.loadKDString("评价指标数", "EvalViewFormService_9", "hrmp-bes-business"));
				view.getModel().setValue("totalnum", entitySize);
				break;
			case "C":
				view.setVisible(true, "orginfoentity");
				view.setVisible(false, "perinfoentity", "indinfoentity");
				label.setText(ResManager.loadKDString("评价组织数", "EvalViewFormService_10", "hrmp-bes-business"));
				view.getModel().setValue("totalnum", entitySize);
				break;
			default:break;
		}
	}

	/**
	 * 成员评价预览按钮联动逻辑
	 */
	public void setPreviewButtonCommon(IFormView view, String responseMode, String allow) {
		// The evaluator type is read from the page cache under cache_evaluatorenum, so it must be
		// stored before this runs.
		String evaluateType = view.getPageCache().get("cache_evaluatorenum");
		// The single layout applies only to response mode 1 with an evaluator type outside
		// GNETASKANONTYPE. Every other case, including anonymous types in mode 1, takes the multi
		// layout.
		if (HRStringUtils.equals(responseMode, "1") && !GNETASKANONTYPE.contains(evaluateType)) {
			view.setVisible(false, "mulflex");
			view.setVisible(true, "sinflex");
			view.setVisible(Boolean.TRUE, "savebutton", "absbutton", "submitbutton");
			// For GNETASKTYPE evaluators the abs button follows allow equal to 1; for other
			// evaluators save and abs are hidden again and only submit stays visible.
			if (GNETASKTYPE.contains(evaluateType)){
				if (HRStringUtils.equals("1", allow)) {
					view.setVisible(true, "absbutton");
				} else {
					view.setVisible(false, "absbutton");
				}
			}
			else{
				view.setVisible(Boolean.FALSE, "savebutton", "absbutton");
			}
		} else {
			view.setVisible(true, "mulflex");
			view.setVisible(false, "sinflex");
			view.setVisible(false, "annoabsbutton");
			// In the multi layout annoabsbutton is reshown only when all three hold: an anonymous
			// evaluator type, response mode 1 and allow 1.
			if (GNETASKANONTYPE.contains(evaluateType) && HRStringUtils.equals(responseMode, "1") && HRStringUtils.equals("1",allow)){
				view.setVisible(true, "annoabsbutton");
			}
		}
	}

	/**
	 * 组织、评价人、指标的评价预览按钮联动逻辑
	 */
	public void setInfoEntityButtonCommon(IFormView view, String responseMode, String curIndex, String totalIndex, String allow) {
		// Any imitate custom parameter, whatever its value, disables both layout panels, while
		// visibility is still decided below.
		if (view.getFormShowParameter().getCustomParam("imitate") != null) {
			view.setEnable(Boolean.valueOf(false), "mulflex");
			view.setEnable(Boolean.valueOf(false), "sinflex");
		}
		// The layout and button rules repeat setPreviewButtonCommon; the multi branch adds paging
		// buttons and suballbutton.
		String evaluateType = view.getPageCache().get("cache_evaluatorenum");
		if (HRStringUtils.equals(responseMode, "1") && !GNETASKANONTYPE.contains(evaluateType)) {
			view.setVisible(false, "mulflex");
			view.setVisible(true, "sinflex");
			view.setVisible(Boolean.TRUE, "savebutton", "absbutton", "submitbutton");
			if (GNETASKTYPE.contains(evaluateType)){
				if (HRStringUtils.equals("1", allow)) {
					view.setVisible(true, "absbutton");
				} else {
					view.setVisible(false, "absbutton");
				}
			}
			else{
				view.setVisible(Boolean.FALSE, "savebutton", "absbutton");
			}
		} else {
			view.setVisible(true, "mulflex");
			view.setVisible(false, "sinflex");
			// suballbutton starts hidden and is shown only on the last page, by the check below.
			view.setVisible(false, "suballbutton");
			view.setVisible(false, "annoabsbutton");
			if (GNETASKANONTYPE.contains(evaluateType) && HRStringUtils.equals(responseMode, "1") && HRStringUtils.equals("1",allow)) {
				view.setVisible(true, "annoabsbutton");
			}
			// Indexes are compared as strings, so 1 and 01 differ. Example: curIndex 3 of
			// totalIndex 3 shows prebutton, hides nextbutton and shows suballbutton; with 1 of 1,
			// prebutton is hidden, and nextbutton is first shown and then hidden again.
			if (HRStringUtils.equals(curIndex, "1")) {
				view.setVisible(false, "prebutton");
				view.setVisible(true, "nextbutton");
			} else {
				view.setVisible(true, "prebutton");
				view.setVisible(true, "nextbutton");
			}
			if (HRStringUtils.equals(curIndex, totalIndex)) {
				view.setVisible(false, "nextbutton");
				view.setVisible(true, "suballbutton");
			}
		}
	}
	/**
	 * 单选行点击事件
	 */
	public void handleSinEntryRowClick(IFormView view,String nodeFormId,
									   OperationStatus operationStatus,List<Pair<String, List<DynamicObject>>> indList,
									   Map<Long , List<DynamicObject>> optionMap,Long evnLonObjId,int scoreAccuracy,Object... evalSubResultEntry) {
		// Opens one child page per indicator group, each in its own panel child0, child1 and so on
		// under groupflex; 16 is only the list's initial capacity.
		List<String> pageIds = new ArrayList<>(16);
		for (int indIndex = 0; indIndex < indList.size(); indIndex++) {
			FormShowParameter showParameter = createOptionComp(view, nodeFormId,  "child" + indIndex, "groupflex", indList.get(indIndex), evnLonObjId, optionMap,scoreAccuracy,evalSubResultEntry);
			// The page id is read from the parameter before showForm, and the status is set before
			// showing so that the child opens in that mode.
			pageIds.add(showParameter.getPageId());
			showParameter.setStatus(operationStatus);
			view.showForm(showParameter);
		}
		/*
		 * 缓存子页面Id
		 */
		String pageIdStr = SerializationUtils.toJsonString(pageIds);
		// The JSON list replaces any earlier subpages entry, so the cache holds the pages of the
		// latest call.
		view.getPageCache().put("subpages", pageIdStr);
	}

	/**
	 * 多选行点击事件
	 * @param view 视图
	 * @param nodeFormId 指标子页面Id
	 * @param operationStatus  子页面的数据展示状态
	 * @param num  编号
	 * @param groupName 指标组名称
	 * @param evalObjList 评价对象清单
	 * @param evalObjType 评价对象类型
	 * @param indicator 指标信息
	 * @param optionList 选项清单
	 * @param discMap 是/否展示卡片内容
	 * @param scoreAccuracy 数值精度
	 * @param evalSubResultEntry 已存在的评价结果信息
	 */
	public void handleMulEntryRowClick(IFormView view,String nodeFormId,
									   OperationStatus operationStatus,String num,String groupName,
									   List<DynamicObject> evalObjList,String evalObjType,
									   DynamicObject indicator,List<DynamicObject> optionList,
									   Map<Boolean, List<String>> discMap,int scoreAccuracy,Object... evalSubResultEntry) {
		// A null indicator does nothing, leaving the previous panel and the subpages cache as they
		// were.
		if (indicator != null) {
			List<String> pageIds = new ArrayList<>(16);
			FormShowParameter showParameter = createMulComp(view, nodeFormId, num,evalObjList,groupName,indicator, optionList, scoreAccuracy, evalObjType, discMap, evalSubResultEntry);
			pageIds.add(showParameter.getPageId());
			showParameter.setStatus(operationStatus);
			view.showForm(showParameter);
			/*
			 * 缓存子页面Id
			 */
			String pageIdStr = SerializationUtils.toJsonString(pageIds);
			// Stored as a one-element JSON list, the same shape that handleSinEntryRowClick
			// writes.
			view.getPageCache().put("subpages", pageIdStr);
		}
	}
    /**
     * 平铺单选
     * @param view 当前视图
     * @param pcLayout 电脑端布局
     * @param option 选项清单
     * @param cardEntry 卡片控件
     * @param index 分录索引
     */
    public void handleSingle(IFormView view,String pcLayout, List<DynamicObject> option,CardEntry cardEntry, int index) {
        //隐藏多选、数值、简答、原因控件
        cardEntry.setChildVisible(false, index, "cardentrymultiple", "cardentrymultiple_dire", "cardentrynum", "cardentrytext","cardentryreason","numvalue");
        // 电脑端布局为直向，显示单选直向文本框
        if (HRStringUtils.equals(pcLayout, "20")) {
            //隐藏全部单选选项，显示单选直向面板
            cardEntry.setChildVisible(false,index,SIN_SELECTS);
	        // Both single-choice option sets are hidden before the vertical panel is shown, so no
	        // option control set on this row earlier stays visible.
	        cardEntry.setChildVisible(false,index,SIN_SELECTS_DIRE);
            cardEntry.setChildVisible(false, index, new String[]{"cardentrysingle"});
            cardEntry.setChildVisible(true, index, new String[]{"cardentrysingle_dire"});
			// With no options the row keeps only the empty vertical panel.
			if (option == null)
				return;
			// At most 20 options get controls. Option n fills sin_text_dire plus n and shows
			// sin_selectbox_dire plus n, so the third option uses suffix 2.
			for (int opIndex = 0; opIndex < Math.min(option.size(), 20); opIndex++) {
				StringBuilder select = new StringBuilder("sin_text_dire");
				StringBuilder selectName = new StringBuilder("sin_selectbox_dire");
				selectName.append(opIndex);
				cardEntry.setChildVisible(true, index, selectName.toString());
				select.append(opIndex);
				view.getModel().setValue(select.toString(), option.get(opIndex).getString("optname"), index);
				// If any shown option has isneedresopt, the reason panel hidden at the start is
				// shown for the row; options past the twentieth are not checked.
				if (option.get(opIndex).getBoolean("isneedresopt")) {
					cardEntry.setChildVisible(true, index, new String[]{"cardentryreason"});
				}
            }
        } else {
            //隐藏全部单选选项，显示单选面板
			cardEntry.setChildVisible(false,index,SIN_SELECTS_DIRE);
			// Same steps for the other layout, using the unsuffixed keys sin_text and
			// sin_selectbox.
			cardEntry.setChildVisible(false,index,SIN_SELECTS);
            cardEntry.setChildVisible(true, index, "cardentrysingle");
            cardEntry.setChildVisible(false, index, new String[]{"cardentrysingle_dire"});
			if (option == null)
				return;
			for (int opIndex = 0; opIndex < Math.min(option.size(), 20); opIndex++) {
				StringBuilder select = new StringBuilder("sin_text");
				StringBuilder selectName = new StringBuilder("sin_selectbox");
				selectName.append(opIndex);
				cardEntry.setChildVisible(true, index, selectName.toString());
				select.append(opIndex);
				view.getModel().setValue(select.toString(), option.get(opIndex).getString("optname"), index);
				if (option.get(opIndex).getBoolean("isneedresopt")) {
					cardEntry.setChildVisible(true, index, new String[]{"cardentryreason"});
				}
            }
        }

    }

    /**
     * 单选选择框
     * @param view 当前视图
     * @param pcLayout 电脑端布局
     * @param option 选项清单
     * @param cardEntry 卡片控件
     * @param index 分录索引
     */
    public void handleSingleButton(IFormView view,String pcLayout, List<DynamicObject> option,CardEntry cardEntry, int index) {
        // Like handleSingle, but it only picks key prefixes by layout and shares one option loop.
        // It never shows the reason panel, which stays hidden from this first step.
        cardEntry.setChildVisible(false, index, "cardentrymultiple", "cardentrymultiple_dire", "cardentrynum", "cardentrytext","cardentryreason","numvalue");
        String selectBox = "sin_selectbox";
        String selectText = "sin_text";
        // 电脑端布局为直向，显示单选直向文本框
        if (HRStringUtils.equals(pcLayout, "20")) {
	        cardEntry.setChildVisible(false, index, SIN_SELECTS);
	        cardEntry.setChildVisible(false, index, SIN_SELECTS_DIRE);
	        cardEntry.setChildVisible(false, index, new String[]{"cardentrysingle"});
	        cardEntry.setChildVisible(true, index, new String[]{"cardentrysingle_dire"});
            selectBox = "sin_selectbox_dire";
            selectText = "sin_text_dire";
        } else {
	        cardEntry.setChildVisible(false, index, SIN_SELECTS);
	        cardEntry.setChildVisible(false, index, SIN_SELECTS_DIRE);
	        cardEntry.setChildVisible(true, index, new String[]{"cardentrysingle"});
	        cardEntry.setChildVisible(false, index, new String[]{"cardentrysingle_dire"});
        }
		if (option == null)
			return;
        // Up to 20 options. For example, with layout 20 the first option sets sin_text_dire0 and
        // shows sin_selectbox_dire0.
        for (int opIndex = 0; opIndex < Math.min(option.size(), 20); opIndex++) {
            StringBuilder select = new StringBuilder(selectText);
            cardEntry.setChildVisible(true, index, selectBox + opIndex);
            select.append(opIndex);
            view.getModel().setValue(select.toString(), option.get(opIndex).getString("optname"), index);
        }
    }

    /**
     * 平铺多选
     * @param view 当前视图
     * @param pcLayout 电脑端布局
     * @param option 选项清单
     * @param cardEntry 卡片控件
     * @param index 分录索引
     */
    public void handleMultiple(IFormView view,String pcLayout, List<DynamicObject> option,CardEntry cardEntry, int index) {
        //隐藏单选、数值、简答、原因控件
        cardEntry.setChildVisible(false, index, "cardentrysingle", "cardentrysingle_dire", "cardentrynum", "cardentrytext","cardentryreason","numvalue");
        // 电脑端布局为直向，显示多选直向文本框
        if (HRStringUtils.equals(pcLayout, "20")) {
	        // Multiple-choice mirror of handleSingle: all option controls of both layouts are
	        // hidden before the chosen panel is shown.
	        cardEntry.setChildVisible(false, index, MUL_SELECTS);
	        cardEntry.setChildVisible(false, index, MUL_SELECTS_DIRE);
	        cardEntry.setChildVisible(false, index, new String[]{"cardentrymultiple"});
	        cardEntry.setChildVisible(true, index, new String[]{"cardentrymultiple_dire"});
			if (option == null)
				return;
	        // Option n fills mul_text_dire plus n and shows mul_selectbox_dire plus n, capped at
	        // 20; any shown option with isneedresopt reveals the reason panel.
	        for (int opIndex = 0; opIndex < Math.min(option.size(), 20); opIndex++) {
		        cardEntry.setChildVisible(true, index, new String[]{"mul_selectbox_dire" + opIndex});
		        view.getModel().setValue("mul_text_dire" + opIndex, option.get(opIndex).getString("optname"), index);
		        if (option.get(opIndex).getBoolean("isneedresopt")) {
			        cardEntry.setChildVisible(true, index, new String[]{"cardentryreason"});
		        }
	        }
        } else {
            //隐藏全部多选选项，显示多选面板
	        cardEntry.setChildVisible(false, index, MUL_SELECTS);
	        cardEntry.setChildVisible(false, index, MUL_SELECTS_DIRE);
	        cardEntry.setChildVisible(true, index, new String[]{"cardentrymultiple"});
	        cardEntry.setChildVisible(false, index, new String[]{"cardentrymultiple_dire"});
			if (option == null)
				return;
	        for (int opIndex = 0; opIndex < Math.min(option.size(), 20); opIndex++) {
		        cardEntry.setChildVisible(true, index, new String[]{"mul_selectbox" + opIndex});
		        view.getModel().setValue("mul_text" + opIndex, option.get(opIndex).getString("optname"), index);
		        if (option.get(opIndex).getBoolean("isneedresopt")) {
			        cardEntry.setChildVisible(true, index, new String[]{"cardentryreason"});
		        }
			}
        }
    }
    /**
     * 多选选择框
     * @param view 当前视图
     * @param pcLayout 电脑端布局
     * @param option 选项清单
     * @param cardEntry 卡片控件
     * @param index 分录索引
     */
    public void handleMultipleButton(IFormView view,String pcLayout, List<DynamicObject> option,CardEntry cardEntry, int index) {
        // Button variant for multiple choice: each shown option also gets its select icon control,
        // every icon in MUL_SELECTSICON is hidden first in both layouts, and no reason panel is
        // shown.
        cardEntry.setChildVisible(false, index, "cardentrysingle", "cardentrysingle_dire", "cardentrynum", "cardentrytext","cardentryreason","numvalue");
        String selectBox = "mul_selectbox";
        String selectText = "mul_text";
        String selectIcon = "mul_selecticon";
        // 电脑端布局为直向，显示多选直向文本框
        if (HRStringUtils.equals(pcLayout, "20")) {
	        cardEntry.setChildVisible(false, index, MUL_SELECTS);
	        cardEntry.setChildVisible(false, index, MUL_SELECTSICON);
	        cardEntry.setChildVisible(false, index, MUL_SELECTS_DIRE);
	        cardEntry.setChildVisible(false, index, new String[]{"cardentrymultiple"});
	        cardEntry.setChildVisible(true, index, new String[]{"cardentrymultiple_dire"});
            selectBox = "mul_selectbox_dire";
            selectText = "mul_text_dire";
            selectIcon = "mul_selecticon_dire";
        } else {
	        cardEntry.setChildVisible(false, index, MUL_SELECTS);
	        cardEntry.setChildVisible(false, index, MUL_SELECTSICON);
	        cardEntry.setChildVisible(false, index, MUL_SELECTS_DIRE);
	        cardEntry.setChildVisible(true, index, new String[]{"cardentrymultiple"});
	        cardEntry.setChildVisible(false, index, new String[]{"cardentrymultiple_dire"});
        }
		if (option == null)
			return;
        // For option n it shows the box and the icon with suffix n and writes optname into the
        // text field; the layout chosen above changes only the key prefixes.
        for (int opIndex = 0; opIndex < Math.min(option.size(), 20); opIndex++) {
            cardEntry.setChildVisible(true, index, selectBox + opIndex);
            cardEntry.setChildVisible(true, index, selectIcon + opIndex);
            view.getModel().setValue(selectText + opIndex, option.get(opIndex).getString("optname"), index);
        }
    }


    /**
     * 处理数值
     * @param view 当前视图
     * @param indicator 指标
     * @param cardEntry 卡片控件
     * @param scoreAccuracy 数值精度
     * @param index 分录索引
     */
    public void handleNum(IFormView view,DynamicObject indicator,CardEntry cardEntry,int scoreAccuracy,int index) {
        // Numeric rows show the number panel and hide the option, text and reason panels; numvalue
        // stays visible because it carries the range text set below.
        cardEntry.setChildVisible(true, index, "cardentrynum");
        cardEntry.setChildVisible(false, index, "cardentrysingle", "cardentrysingle_dire", "cardentrymultiple", "cardentrymultiple_dire", "cardentrytext","cardentryreason");
        // For indicatorclassify 2 the score field is disabled, and this view's page id is stored
        // in the parent view's page cache under totalview.
        if(indicator.getString("indicatorclassify").equals("2")){
            cardEntry.setChildEnable(false, index,new String[]{"score"});
			view.getParentView().getPageCache().put("totalview",view.getPageId());

        }
        // The bounds are cut, not rounded, to scoreAccuracy places. Example: minimum 1.996 and
        // maximum 10 at accuracy 2 give (1.99 - 10.00), written to numvalue with full-width
        // brackets.
        BigDecimal minimum = indicator.getBigDecimal("minimum").setScale(scoreAccuracy, RoundingMode.DOWN);
        BigDecimal maximum = indicator.getBigDecimal("maximum").setScale(scoreAccuracy, RoundingMode.DOWN);
        String text= "（"+ minimum +" - "+ maximum + "）";
        view.getModel().setValue("numvalue", text, index);
        // A default value, when present, is truncated the same way and preset as the score;
        // without one the score is left as it was.
        if (indicator.getBigDecimal("defaultmum") != null) {
            BigDecimal defaultMum = indicator.getBigDecimal("defaultmum").setScale(scoreAccuracy, RoundingMode.DOWN);
            view.getModel().setValue("score", defaultMum, index);
        }

    }

    /**
     * 填充文本框
     * @param cardEntry 卡片控件
     * @param index 分录索引
     */
    public void handleText(CardEntry cardEntry,int index) {

        // Text rows show only the text panel; everything else, including numvalue, is hidden.
        cardEntry.setChildVisible(true, index, "cardentrytext");
        cardEntry.setChildVisible(false, index, "cardentrynum", "cardentrysingle", "cardentrysingle_dire", "cardentrymultiple", "cardentrymultiple_dire", "cardentryreason","numvalue");
    }

    /**
     * 指标分录事件-指标组分录行点击
     * @param view 当前视图
     * @param groupName 指标组名称
     */
    public void setGroupIndicatorName(IFormView view, String groupName) {
        // A non-blank name replaces the caption text of the groupname control through a metadata
        // update; a blank name instead makes that container non-collapsible.
        Container groupFlex = view.getControl("groupname");
        if (!HRStringUtils.isBlank(groupName)) {
            Map<String, Object> props = new HashMap<>(1);
            props.put("text", new LocaleString(groupName));
            view.updateControlMetadata("groupname", props);
        } else {
            groupFlex.setCollapseable(false);
        }
    }

    /**
     * 指标分录事件-组指标页面行点击的隐藏字段赋值
     * @param view 当前视图
     * @param option 选项
     * @param evnLonObjId 评价对象Id
     * @param indicator 指标对象
     */
    public void setPageHideField(IFormView view,List<DynamicObject> option, Long evnLonObjId, int index,DynamicObject indicator,String indicatorType) {
        // Hidden row fields copy the indicator's id, type, classify, reason thresholds and bounds;
        // the thresholds and bounds are copied untruncated, unlike the display values in
        // handleNum.
        view.getModel().setValue("evnlonobjid", evnLonObjId, index);
        view.getModel().setValue("indicatorid", indicator.getLong("id"), index);
        view.getModel().setValue("indicatortype", indicatorType, index);
        view.getModel().setValue("indicatorclassify", indicator.getString("indicatorclassify"), index);
        view.getModel().setValue("needresscorebelow", indicator.get("needresscorebelow"), index);
        view.getModel().setValue("needresscorehigh", indicator.get("needresscorehigh"), index);
        view.getModel().setValue("minimum", indicator.getBigDecimal("minimum"), index);
        view.getModel().setValue("maximum", indicator.getBigDecimal("maximum"), index);
		if (option == null)
			return;
        // Collects the 1-based positions of options that need a reason as a comma list. Example:
        // flags on the first and third options build 1,3, and the trailing comma is then cut.
        StringBuilder str = new StringBuilder();
        boolean flag = false;
        for (int num = 0; num < option.size(); num++) {
            if (option.get(num).getBoolean("isneedresopt")) {
				str.append(num + 1);
                str.append(",");
                flag = true;
            }
        }
        // With no flagged option the string stays empty and needresopt is not written; any flagged
        // option makes the length at least 2.
        if(str.length()>1){
            String needOpt = str.substring(0, str.length() - 1);
            view.getModel().setValue("needresopt",needOpt,index);
        }
        // isresrequiredopt is written even when false, unlike needresopt.
        view.getModel().setValue("isresrequiredopt",flag,index);
    }

    /**
     * 填充每个具体指标信息
     * @param cardEntry 卡片控件
     * @param view 当前视图
     * @param indicator 指标对象
     * @param scoreAccuracy 数值精度
     * @param index 分录索引
     */
    public void setGroupIndicatorInfo(CardEntry cardEntry, IFormView view, DynamicObject indicator, int scoreAccuracy, int index) {
        // Unlike setIndInfoEntity, the number comes from the given row index rather than from a
        // count that runs across groups.
        view.getModel().setValue("num", index + 1 + ".", index);
        view.getModel().setValue("name", indicator.getString("indicatorname"), index);

        //指标描述为空，不显示描述信息
        if (!HRStringUtils.isBlank(indicator.getString("indicatordescription"))) {
            view.getModel().setValue("desc", indicator.getString("indicatordescription"), index);
        }
        else {
            cardEntry.setChildVisible(false, index, new String[]{"desc"});
        }
        boolean isRequired = indicator.getBoolean("isrequired");
        if (isRequired) {
            cardEntry.setChildVisible(true, index, new String[]{"must"});
        } else {
            cardEntry.setChildVisible(false, index, new String[]{"must"});
        }
    }

    /**
     * 填充指标的原因
     * @param cardEntry 卡片控件
     * @param indicator 指标对象
     * @param scoreAccuracy 数值精度
     * @param index 分录索引
     */
    public void setIndicatorReason(CardEntry cardEntry, DynamicObject indicator, int scoreAccuracy, int index) {
        // The reasonmust marker follows isresrequired alone; whether the reason panel itself shows
        // is decided by setIndicatorReasonShow or the option handlers.
        boolean isResRequired = indicator.getBoolean("isresrequired");
        if (isResRequired) {
            cardEntry.setChildVisible(true, index, new String[]{"reasonmust"});
        }
        else {
            cardEntry.setChildVisible(false, index, new String[]{"reasonmust"});
        }
    }

    /**
     * 填充指标的原因
     * @param cardEntry 卡片控件
     * @param indicator 指标
     * @param scoreAccuracy 数值精度
     * @param index 分录索引
     */
    public void setIndicatorReasonShow(CardEntry cardEntry, DynamicObject indicator, int scoreAccuracy, int index) {
        //需要说明的下限、上限分数校验
        if ((indicator.get("needresscorebelow") != null && !new BigDecimal(0).setScale(scoreAccuracy, RoundingMode.DOWN)
                .equals(indicator.getBigDecimal("needresscorebelow").setScale(scoreAccuracy, RoundingMode.DOWN)))
                ||(indicator.get("needresscorehigh") != null && !new BigDecimal(0).setScale(scoreAccuracy, RoundingMode.DOWN)
                .equals(indicator.getBigDecimal("needresscorehigh").setScale(scoreAccuracy, RoundingMode.DOWN)))) {
            // Both sides are scaled to the same accuracy before equals, because BigDecimal.equals
            // also compares scale. Example: accuracy 1 and needresscorebelow 0.04 truncate to 0.0,
            // which equals zero, so that threshold alone does not show the reason panel; 0.5
            // would.
            cardEntry.setChildVisible(true, index, new String[]{"cardentryreason"});
        }
        // The marker is updated whether or not the panel was shown; this method only shows the
        // panel, so a panel hidden earlier stays hidden when both thresholds are zero or null.
        setIndicatorReason(cardEntry,indicator,scoreAccuracy,index);
    }

    /**
     * 填充多选编号、指标组名称、指标名称
     * @param view 当前视图
     * @param indicator 指标
     * @param num 指标编号
     * @param groupName 指标组名称
     */
    public void setMulIndicatorInfo(IFormView view, DynamicObject indicator,String num, String groupName) {
        // Writes header fields of the multi-object page without a row index; a blank group name or
        // description hides its field instead of writing it.
        view.getModel().setValue("textnum", num);
        if (!HRStringUtils.isBlank(groupName)) {
            view.getModel().setValue("textgroup", groupName);
        } else {
            view.setVisible(false, "textgroup");
        }
        view.getModel().setValue("textname", indicator.getString("indicatorname"));
        if (!HRStringUtils.isBlank(indicator.getString("indicatordescription"))) {
            view.getModel().setValue("textdesc", indicator.getString("indicatordescription"));
        } else {
            view.setVisible(false, "textdesc");
        }
        boolean isRequired = indicator.getBoolean("isrequired");
        if (isRequired) {
            view.setVisible(true, "textmust");
        } else {
            view.setVisible(false, "textmust");
        }
        String indicatorType = indicator.getString("indicatortype");
        // Same type labels as setIndInfoEntity, written to texttype.
        switch (indicatorType){
            case "A":
                view.getModel().setValue("texttype",ResManager.loadKDString("【单选】", "EvalViewFormService_0", "hrmp-bes-business"));
                break;
            case "B":
                view.getModel().setValue("texttype",ResManager.loadKDString("【多选】", "EvalViewFormService_1", "hrmp-bes-business"));
                break;
            case "C":
                view.getModel().setValue("texttype",ResManager.loadKDString("【数值】", "EvalViewFormService_2", "hrmp-bes-business"));
                break;
            case "D":
                view.getModel().setValue("texttype",ResManager.loadKDString("【简答】", "EvalViewFormService_3", "hrmp-bes-business"));
                break;
			default:break;
        }

    }


    /**
     * 单选、多选选择框点击事件
     * @param view 当前视图
     * @param keyName 界面控件Key
     */
    public void setButtonClick(IFormView view, String keyName) {
	    // Clicks change values only in EDIT status and are ignored in any other status.
	    if(OperationStatus.EDIT.equals(view.getFormShowParameter().getStatus())){
		    if (keyName.startsWith("sin_selectbox")) {
			    int rowIndex = view.getModel().getEntryCurrentRowIndex("entryentity");
			    // Every non-digit is stripped to get the option index. Example:
			    // sin_selectbox_dire3 gives 3 and stores 4 in sin_selectbox of the current row, a
			    // 1-based choice in either layout.
			    String optionIndex = keyName.replaceAll("[^0-9]", "");
			    try {
					// A key with no digits leaves an empty string, which parseInt rejects; the
					// exception is only logged and nothing changes.
					view.getModel().setValue("sin_selectbox", Integer.parseInt(optionIndex) + 1, rowIndex);
				} catch (NumberFormatException exception) {
				    log.error("EvalViewFormService.setButtonClick NumberFormatException ",exception);
				}
		    } else if (keyName.startsWith("mul_selectbox")) {
			    int rowIndex = view.getModel().getEntryCurrentRowIndex("entryentity");
			    String optionIndex = keyName.replaceAll("[^0-9]", "");
			    // 控件key去掉数字和前缀后剩余的布局后缀（如直向布局）
			    String mulSelectName = keyName.replaceAll("[0-9]", "").replace("mul_selectbox", "");
			    DynamicObject entryRow = view.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").get(rowIndex);
			    // Example: mul_selectbox_dire2 gives index 2 and suffix _dire, so
			    // mul_selecticon_dire2 of the current row is flipped from its stored value, and
			    // each click toggles that option.
			    boolean selected = entryRow.getBoolean("mul_selecticon" + mulSelectName + optionIndex);
			    view.getModel().setValue("mul_selecticon" + mulSelectName + optionIndex, !selected, rowIndex);
		    }
	    }
    }

    /**
     * 显示个人/组织的总分
     * @param view 当前视图
     * @param perTotal 组织/人员的id和分数总分的map
     */
    public void setAllPerTotal(IFormView view, String entityName, Map<Long, String> perTotal) {
        // Null or empty totals leave the cards as they are, as when getPerTotal returns null.
        if (perTotal == null || perTotal.size() == 0)
            return;
        DynamicObjectCollection dyCollection = view.getModel().getEntryEntity(entityName);
        for (int index = 0; index < dyCollection.size(); index++) {
            DynamicObject subDy = dyCollection.get(index);
            // Each total is a preformatted string with the localized unit appended; rows whose id
            // has no entry keep their previous text.
            String scoreUnit = ResManager.loadKDString("分", "EvalViewFormService_16", "hrmp-bes-business");
            if (HRStringUtils.equals(entityName , "perinfoentity")) {
                Long perId = subDy.getLong("perid");
                String total = perTotal.get(perId);
                if (total != null) {
                    view.getModel().setValue("perscore", total+scoreUnit, index);
                }
            } else {
                Long orgId = subDy.getLong("orgid");
                String total = perTotal.get(orgId);
                if (total != null) {
                    view.getModel().setValue("orgscore", total+scoreUnit, index);
                }
            }
        }
    }

    /**
     * 设置个人分数为默认值
     * @param view 视图
     * @param entityName 实体名称
     */
    public void setDefaultTotalByScoreAccuracy(IFormView view, String entityName, int scoreAccuracy) {
        // Writes a zero total to every row of the entity, scaled to the accuracy. Example:
        // accuracy 2 gives 0.00 followed by the unit, and accuracy 0 gives 0; perinfoentity rows
        // get perscore and any other entity gets orgscore.
        DynamicObjectCollection dyCollection = view.getModel().getEntryEntity(entityName);
        for (int index = 0; index < dyCollection.size(); index++) {
            String scoreUnit = ResManager.loadKDString("分", "EvalViewFormService_16", "hrmp-bes-business");
            String total = new BigDecimal(0).setScale(scoreAccuracy, RoundingMode.DOWN)+scoreUnit;
            if (HRStringUtils.equals(entityName , "perinfoentity")) {
                view.getModel().setValue("perscore", total, index);
            } else {
                view.getModel().setValue("orgscore", total, index);
            }
        }
    }



    /**
     * 判断当前是否要显示个人的总分
     * @param responseMode 测评方式
     * @param indicatorEvalType 指标评价方式
     */
    public boolean isPerTotalShow(String responseMode, String indicatorEvalType) {
        // Totals are hidden for response mode 2 or indicator evaluation type 10, and shown
        // otherwise. Example: mode 1 with type 20 returns true.
        if (HRStringUtils.equals(responseMode, "2")) {
            return false;
        }
        if (HRStringUtils.equals(indicatorEvalType, "10")) {
            return false;
        }
        return true;
    }

    /**
     * 判断当前是否要显示个人的总分后，若显示根据测评类型取得评价人/评价组织的平均分
     * @param view 当前视图
     * @param evalTaskId 任务id
     * @param evalContentId 评价内容id
     * @param evalObjType 评价人类型
     * @param scoreAccuracy 分数精度
     */
    public Map<Long, String> getPerTotal(IFormView view, Long evalTaskId, Long evalContentId, String evalObjType, int scoreAccuracy) {
        // Reads subTaskField and fieldValue from the page cache. For evaluatoranonentryid,
        // evaloutsiderentryid or evalinternalper the same domain call returns the totals; any
        // other field returns null, and setAllPerTotal then changes nothing. fieldValue must parse
        // as a long whenever one of those fields is set.
        Map<Long, String> perTotal = null;
        String subTaskField = view.getPageCache().get("subTaskField");
        String fieldValue = view.getPageCache().get("fieldValue");
        if ("evaluatoranonentryid".equals(subTaskField)) {
            perTotal = EVAL_VIEW_DOMAIN_SERVICE.getAllPerTotal(evalTaskId, evalContentId, evalObjType, scoreAccuracy, subTaskField, Long.parseLong(fieldValue));
        } else if ("evaloutsiderentryid".equals(subTaskField) || "evalinternalper".equals(subTaskField)) {
            perTotal = EVAL_VIEW_DOMAIN_SERVICE.getAllPerTotal(evalTaskId, evalContentId, evalObjType, scoreAccuracy, subTaskField, Long.parseLong(fieldValue));
        }
        return perTotal;
    }

    /**
     * Pushes the accuracy into the score control's metadata as a nested map, item to sc, through
     * the same updateControlMetadata route that setGroupIndicatorName uses for the group caption.
     */
    public void setScoreAccuracy(IFormView view, int scoreAccuracy) {
        HashMap<String, Object> fieldMap = new HashMap<>(1);
        HashMap<String, Object> itemMap = new HashMap<>(1);
        itemMap.put("sc", scoreAccuracy);
        fieldMap.put("item", itemMap);
        view.updateControlMetadata("score", fieldMap);
    }



    /**
     * Combines per-object statuses: a null or empty map gives empty text, any B value returns B at
     * once, and otherwise the result is C even when the values are other codes. Example: {1: C, 2:
     * B} gives B, and {1: C, 2: D} gives C.
     */
    public String getMulStatus(Map<Long, String> evalSubStatusMap) {
        String mulStatus="";
        if(evalSubStatusMap == null || evalSubStatusMap.size()==0){
            return mulStatus;
        }
        for (String status : evalSubStatusMap.values()) {
            if (status.equals("B")) {
                return status;
            }
        }
        return "C";
    }


    /**
     * 实名/匿名测评提示文本
     * @param view 当前视图
     * @param evalTask 评价任务对象
     */
    public void setEvalTaskInfo(IFormView view, DynamicObject evalTask) {
        // realorcryptonym 1 gets the real-name tip; any other value gets the anonymous tip.
        String realType = evalTask.getString("realorcryptonym");
        Label tipLabel = view.getControl("tip");
        if (HRStringUtils.equals("1", realType)) {
            tipLabel.setText(ResManager.loadKDString("当前为实名测评方式。", "EvalViewFormService_14", "hrmp-bes-business"));
        } else {
            tipLabel.setText(ResManager.loadKDString("当前为匿名测评方式，系统将不会记录您的信息，请放心进行评价。", "EvalViewFormService_15", "hrmp-bes-business"));
        }
    }

    /**
     * 在线测评移动端-提交时，获取必填项中是否存在未填项，并且动态计算总分，最后更新缓存数据
     * @param view 当前视图
     * @param indicatorIds 指标id清单
     * @param content 评测内容对象
     */
    public void putTotalScoreCache(IFormView view, List<Long> indicatorIds, DynamicObject content) {
        // Stays 0 when indicatorIds is empty or no content indicator has classify 2 with type C,
        // and the totals are then cached under the key 0.
        Long totalScoreId = 0L;
        DynamicObjectCollection indicatorSubEntry;
        Iterator<Map.Entry<Long, List<ResultObjectDTO>>> iterator;

        //1.获取已评指标map
        Map<Long, List<ResultObjectDTO>> evalResultMap = new HashMap<>(16);
        // Each indicator's cache entry is a Base64 map from evaluation object id to its result,
        // and this loop regroups the entries by object. Example: {101: a} for indicator 11 and
        // {101: b, 102: c} for indicator 12 give 101 to [a, b] and 102 to [c].
        for (Long indicatorId : indicatorIds) {
            String indicatorIdMapStr = view.getPageCache().get(String.valueOf(indicatorId));
            if (Objects.nonNull(indicatorIdMapStr)) {
                Map<Long, ResultObjectDTO> oneEvalObjIdResObjMap = SerializationUtils.deSerializeFromBase64(indicatorIdMapStr);
                Set<Map.Entry<Long, ResultObjectDTO>> oneEvalObjIdResObjEntries = oneEvalObjIdResObjMap.entrySet();
                for (Map.Entry<Long, ResultObjectDTO> oneEvalObjIdResObjEntry : oneEvalObjIdResObjEntries) {
                    Long oneEvalObjId = oneEvalObjIdResObjEntry.getKey();
                    ResultObjectDTO resultObjectDTO = oneEvalObjIdResObjEntry.getValue();
                    if (evalResultMap.containsKey(oneEvalObjId)) {
                        evalResultMap.get(oneEvalObjId).add(resultObjectDTO);
                    } else {
                        List<ResultObjectDTO> resultObjectDTOList = new ArrayList<>(10);
                        resultObjectDTOList.add(resultObjectDTO);
                        evalResultMap.put(oneEvalObjId, resultObjectDTOList);
                    }
                }
            }
            //此处顺带获取总分指标的id
            indicatorSubEntry = content.getDynamicObjectCollection("indicatorsubentry");
            // The first content indicator with classify 2 and type C supplies the total-score id;
            // the scan gives the same answer on every pass of the outer loop.
            for (DynamicObject indDynamicObject : indicatorSubEntry) {
                if (HRStringUtils.equals("2", indDynamicObject.getString("indicatorclassify"))
                        && HRStringUtils.equals(indDynamicObject.get("indicatortype").toString(), "C")) {
                    totalScoreId = indDynamicObject.getLong("id");
                    break;
                }
            }
        }

        //2.移除存在未填必填项的评价对象
        List<Long> mustFillIndIds = new EvalOnlineValidServiceImpl().calScoreMustFillIndIds(content);

        // An object is dropped when a single-choice result has no choice, or a numeric result has
        // no value, for a must-fill indicator; other types are not checked. Continuing the
        // example, an empty choice in c for must-fill indicator 12 removes object 102.
        iterator = evalResultMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, List<ResultObjectDTO>> evalResultEntry = iterator.next();
            List<ResultObjectDTO> evalResultList = evalResultEntry.getValue();
            for (ResultObjectDTO resultObjectDTO : evalResultList) {
                long indicatorId = resultObjectDTO.getIndicatorId();
                String indicatorType = resultObjectDTO.getIndicatorType();
                if (HRStringUtils.equals(indicatorType, "A")) {
                    String singleChoice = resultObjectDTO.getSingleChoice();
                    if (StringUtils.isEmpty(singleChoice) && mustFillIndIds.contains(indicatorId)) {
                        // Removing through the iterator avoids ConcurrentModificationException,
                        // and the break ends the inner loop because the entry is gone.
                        iterator.remove();
                        break;
                    } 
                } else if (HRStringUtils.equals(indicatorType, "C")) {
                    BigDecimal optScore = resultObjectDTO.getNumerical();
                    if (Objects.isNull(optScore) && mustFillIndIds.contains(indicatorId)) {
                        iterator.remove();
                        break;
                    } 
                }
            }
        }

        // Totals are computed by updateTotalScore from the regrouped results, so objects removed
        // above are not passed to it.
        EvalOnlineMobFormService evalOnlineMobFormService = new EvalOnlineMobFormService();
        //3.计算总分
        Map<Long, ResultObjectDTO> totalScoreMap = evalOnlineMobFormService.updateTotalScore(content, evalResultMap);
        // Each total is rewrapped as a numeric result of the total-score indicator, so the entry
        // cached under totalScoreId has the same shape as the per-indicator entries read in step
        // 1.
        Map<Long, ResultObjectDTO> totalScoreCacheMap = new HashMap<>(16);
        for (Map.Entry<Long, ResultObjectDTO> totalScoreEntry : totalScoreMap.entrySet()) {
            ResultObjectDTO resultObjectDTO = new ResultObjectDTO();
            resultObjectDTO.setIndicatorType("C");
            resultObjectDTO.setIndicatorClassify("2");
            resultObjectDTO.setIndicatorId(totalScoreId);
            Long evnLonObjId = totalScoreEntry.getKey();
            resultObjectDTO.setNumerical(totalScoreEntry.getValue().getNumerical());
            totalScoreCacheMap.put(evnLonObjId, resultObjectDTO);
        }
        // Cached under the total-score indicator id next to the other indicators' entries, while
        // the raw totals also go under totalscore.
        view.getPageCache().put(String.valueOf(totalScoreId),SerializationUtils.serializeToBase64(totalScoreCacheMap));
        //4.暂存总分计算数据
        view.getPageCache().put("totalscore",SerializationUtils.serializeToBase64(totalScoreMap));
    }

}
