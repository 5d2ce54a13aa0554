/*
 * Base for list plugins that open adjustment entries. It loads an entry from bcm_rptadjust into an
 * AdjustModel, or builds a default one for the current model. It maps a process code to a page
 * type and opens bcm_adjustoffset_entry in a new main tab, with the model serialized as the
 * adjust_model custom parameter. When a common-entry template id is given, the template's values
 * are copied onto the parameters and model before the caller's params are applied.
 * setCheckrecordInfo fills the process and currency members of a reconciliation-generated entry
 * and marks it view-only.
 */
package kd.fi.bcm.formplugin.adjust.report;

import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;

/**
 * 调整抵销分录列表的基类：读取分录模型，按过程决定分录页面的打开方式
 */
public abstract class AbstractAdjustBaseListPlugin extends AbstractBaseListPlugin {

	/** 分录的模型；分录已不存在时为 null */
	protected AdjustModel getAdjustModel(Object pkId) {
		// Loads the whole bill by primary key. No matching row gives null, which is returned as is
		// rather than as an empty model.
		DynamicObject dy = BusinessDataServiceHelper.loadSingle(pkId, EntityMetadataCache.getDataEntityType("bcm_rptadjust"));
		if (dy == null) {
			return null;
		}
		AdjustModel am = new AdjustModel();
		am.loadDynaObj2Model(dy);
		return am;
	}

	/** 当前体系下的默认分录模型：维度取体系的维度，成员未填 */
	protected AdjustModel buildDefaultAdjustModel() {
		AdjustModel am = new AdjustModel();
		am.setModelId(getModelId());
		AdjustModelUtil.fillBack2AdjustModel(this, am);
		return am;
	}

	/** 默认分录模型，页面参数 params(可为 null)记入模型 */
	protected AdjustModel buildDefaultAdjustModel(Map<String, Object> params, AdjustModel am) {
		// The caller's model is filled in place and returned. Params are put into it after the
		// fill-back, so a param key can overwrite a value the fill-back set.
		am.setModelId(getModelId());
		AdjustModelUtil.fillBack2AdjustModel(this, am);
		if (params != null) {
			params.forEach(am::put);
		}
		return am;
	}

	/** 体系参数 CM017：启用联动分录 */
	protected boolean isCM017() {
		return ConfigServiceHelper.getBoolParam(getModelId(), "CM017");
	}

	/** 打开分录页面(分录为 null 时按默认模型新增) */
	protected void openRptAdjustEntry(OperationStatus status, AdjustModel am) {
		openAdjustOffsetEntry(status, am, null, null);
	}

	/**
	 * 打开分录页面(bcm_adjustoffset_entry，新页签)：分录模型(为 null 时按默认模型)、页面参数 params、起始的常用分录 templateId
	 */
	protected void openAdjustOffsetEntry(OperationStatus status, AdjustModel am, Map<String, Object> params, Long templateId) {
		// A null model means a new entry: params go into a fresh default model here and, further
		// down, into the form parameters as well.
		AdjustModel adjust = am == null ? buildDefaultAdjustModel(params, new AdjustModel()) : am;
		FormShowParameter param = new FormShowParameter();
		param.setFormId("bcm_adjustoffset_entry");
		param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		// The template is queried only for a non-null id. A template id with no matching row
		// leaves tmp null, so the page opens without the addByTemplate load type.
		DynamicObject tmp = templateId == null ? null : QueryServiceHelper.queryOne("bcm_adjusttemplate",
				"balancetype,bussnesstype,journaltype,data,spreadjson", new QFilter("id", "=", templateId).toArray());
		if (tmp != null) {
			// 按常用分录新增：带上常用分录的平衡类型、业务类型、过程、分录类型与表格（页面参数另给的优先）
			param.setCustomParam("loadType", "addByTemplate");
			param.setCustomParam("balancetype", tmp.getString("balancetype"));
			param.setCustomParam("bussnesstype", tmp.getString("bussnesstype"));
			if (StringUtils.isNotEmpty(tmp.getString("spreadjson"))) {
				// The process comes from the AdjustModel serialized in the template's spreadjson.
				// An empty spreadjson leaves the process parameter unset.
				param.setCustomParam("process", ((AdjustModel) ObjectSerialUtil.deSerializedBytes(tmp.getString("spreadjson"))).getProcess());
			}
			adjust.setJournaltype(tmp.getString("journaltype"));
			adjust.setData(tmp.getString("data"));
		}
		if (params != null) {
			params.forEach(param::setCustomParam);
		}
		// model, template and adjust_model are set after the caller's params, so params cannot
		// override these three keys.
		param.setCustomParam("model", getModelId());
		param.setCustomParam("template", templateId);
		// Serialized after the template has set its journal type and data, so the opened page
		// receives both inside the model.
		param.setCustomParam("adjust_model", ObjectSerialUtil.toByteSerialized(adjust));
		param.setStatus(status);
		getView().showForm(param);
	}

	/** IRpt、CS、DADJ、DEJE 打开为 rpt，ADJ、CCADJ、CADJ、EJE 为 adjust，其余为 elim（忽略大小写） */
	protected String getOpenTypeByProcess(String sProcess) {
		// sProcess must not be null. For example, "cadj" returns adjust, and any code outside both
		// lists returns elim.
		if (sProcess.equalsIgnoreCase("IRpt") || sProcess.equalsIgnoreCase("CS") || sProcess.equalsIgnoreCase("DADJ")
				|| sProcess.equalsIgnoreCase("DEJE")) {
			return "rpt";
		}
		if (sProcess.equalsIgnoreCase("ADJ") || sProcess.equalsIgnoreCase("CCADJ") || sProcess.equalsIgnoreCase("CADJ")
				|| sProcess.equalsIgnoreCase("EJE")) {
			return "adjust";
		}
		return "elim";
	}

	/**
	 * 对账生成的分录：过程取分录自己的过程，未填的币种取合并节点在分录年度期间的币种；分录只读打开，不含联动分录
	 */
	public void setCheckrecordInfo(AdjustModel am) {
		// An entry with no common dimension entries is first filled the same way as a default
		// model, so the loop below has entries to look at.
		if (am.getCommDimensionEntries().isEmpty()) {
			AdjustModelUtil.fillBack2AdjustModel(this, am);
		}
		for (CommDimensionEntry entry : am.getCommDimensionEntries()) {
			if ("Process".equals(entry.getDimension().getNumber())) {
				// The process member is always replaced by the member whose number equals the
				// entry's own process, even if one was already set.
				DynamicObject memberDy = QueryDimensionServiceHelper.getMemberMsgByNumber(am.getModelId(), am.getProcess(),
						"bcm_processmembertree");
				entry.setMember(new Member(memberDy.getLong("id"), memberDy.getString("number"), memberDy.getString("name")));
			} else if ("Currency".equals(entry.getDimension().getNumber()) && entry.getMember() == null) {
				// Currency is looked up only when none is set. It takes the merge node's currency
				// for the entry's year and period, then matches it by number to a currency member
				// of the same model.
				DynamicObject currency = OrgCurrencyServiceHelper.getOrgModelAndCurrency(am.getMergeId(), am.getYearId(), am.getPeriodId());
				DynamicObject currencyDim = QueryServiceHelper.queryOne("bcm_currencymembertree", "id,name,number",
						new QFilter("number", "=", currency.getString("currency.number")).and("model", "=", am.getModelId()).toArray());
				entry.setMember(new Member(currencyDim.getLong("id"), currencyDim.getString("number"), currencyDim.getString("name")));
			}
		}
		// These are string values put on the model itself, so they go wherever the model is
		// serialized, such as the adjust_model page parameter.
		am.put("isAdjustOnlyView", "true");
		am.put("isIncludeLinkage", "false");
	}
}
