package kd.fi.bcm.formplugin.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.report.CheckResultEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.util.ReportRecordUtil;

public class ReportListPlugin extends AbstractBaseListPlugin implements TabSelectListener, TreeNodeClickListener, IRefreshList, MainPage {

	/**
	 * 循环表报表在编制完成、取消编制完成、上报、打回后更新状态并记录日志
	 */
	private void actionCompleteForCtrpt(ReportStatusEnum reportStatus, Map<Pair<Object, Object>, Pair<List<Long>, List<Long>>> orgCtCheckTemplateResult,
										Map<Pair<Object, Object>, DynamicObject> orgCtReportMap, List<Object> successIds, Set<Long> orgSet, String itemkey) {
		// With no check results, the method returns early. It writes no log, leaves
		// billlist_chose_cache in place and does not refresh the list.
		if (orgCtCheckTemplateResult == null || orgCtCheckTemplateResult.isEmpty()) {
			return;
		}
		// 循环表模板下必须通过全部审核的报表才算成功
		Map<Object, DynamicObject> objectMap = BusinessDataServiceHelper.loadFromCache("bcm_reportentity", "id,template.id", new QFilter("id", "in", successIds).toArray());
		List<DynamicObject> notSaveCtFail = new ArrayList<>(16);
		List<DynamicObject> notSaveCt = new ArrayList<>(16);
		List<Long> saveCtFail = new ArrayList<>(16);
		List<Long> saveCtFailAll = new ArrayList<>(16);
		List<Long> saveCt = new ArrayList<>(16);
		// Only pairs whose checks all passed get an entry here. The same map is passed to every
		// save and update call below.
		Map<Pair<Object, Object>, List<DynamicObject>> orgCtReportList = new HashMap<>(16);
		List<String> failCtNumberList=new ArrayList<>(16);
		orgCtCheckTemplateResult.entrySet().forEach(entry -> {
			Pair<Object, Object> pair = entry.getKey();
			List<Long> failList = entry.getValue().p2;
			List<Long> successList = entry.getValue().p1;
			// Pairs with neither passed nor failed checks are skipped entirely, so they are
			// neither saved nor logged as failed.
			if (failList.isEmpty() && successList.isEmpty()) {
				return;
			}
			DynamicObject dynamicObject = orgCtReportMap.get(pair);
			// A cycletablerpt.id of 0 means no cycle-table report record exists yet for this org
			// and cycle-table pair, so the pair is saved as a new record instead of having its
			// status updated.
			boolean isNotExitCtreport = dynamicObject.getLong("cycletablerpt.id") == 0;
			if (failList.isEmpty()) {
				if (!orgCtReportList.containsKey(pair)) {
					orgCtReportList.put(pair, new ArrayList<>(16));
				}
				// 构建审核通过的报表记录
				successList.forEach(id -> orgCtReportList.get(pair).add(objectMap.get(id)));
				if (isNotExitCtreport) {
					notSaveCt.add(dynamicObject);
				} else {
					saveCt.add(dynamicObject.getLong("cycletablerpt.id"));
				}
			} else {
				if (successList.isEmpty()) {
				    failCtNumberList.add(dynamicObject.getString("cycletable.number"));
					if (isNotExitCtreport) {
						notSaveCtFail.add(dynamicObject);
					} else {
						saveCtFailAll.add(dynamicObject.getLong("cycletablerpt.id"));
					}
				} else {
				    failCtNumberList.add(dynamicObject.getString("cycletable.number"));
					if (isNotExitCtreport) {
						notSaveCtFail.add(dynamicObject);
					} else {
						saveCtFail.add(dynamicObject.getLong("cycletablerpt.id"));
					}
				}
			}
		});
		if (!saveCtFailAll.isEmpty()) {
			ReportRecordUtil.updateCtReportStatus(reportStatus, saveCtFailAll.toArray(), CheckResultEnum.FAIL.index, orgCtReportList);
		}
		if (!notSaveCtFail.isEmpty()) {
			ReportRecordUtil.batchSaveNewCtReportRecords(notSaveCtFail, ReportStatusEnum.WEAVING, orgCtReportList);
		}
		if (!notSaveCt.isEmpty()) {
			ReportRecordUtil.batchSaveNewCtReportRecords(notSaveCt, ReportStatusEnum.COMPLETE, orgCtReportList);
		}
		if (!saveCtFail.isEmpty()) {
			ReportRecordUtil.updateCtReportStatus(reportStatus, saveCtFail.toArray(), CheckResultEnum.OTHER.index, orgCtReportList);
		}
		if (!saveCt.isEmpty()) {
			ReportRecordUtil.updateCtReportStatus(reportStatus, saveCt.toArray(), CheckResultEnum.SUCCESS.index, orgCtReportList);
		}
		String billChoseCache = (String) this.getPageCache().get("billlist_chose_cache");
		// Without a cached selection no operation log is written, but statuses are still updated
		// above.
		if (StringUtils.isNotEmpty(billChoseCache)) {
			Map<String, ArrayList<Object>> listMap = (Map<String, ArrayList<Object>>) SerializationUtils.fromJsonString(billChoseCache, Map.class);
			List<Object> selectIds = new ArrayList<>(16);
			String yearNum=((DynamicObject)getModel().getValue("year")).getString("number");
			String periodNum=((DynamicObject)getModel().getValue("period")).getString("number");
			Iterator<Map.Entry<String, ArrayList<Object>>> it = listMap.entrySet().iterator();
			while(it.hasNext()){
				selectIds.add(it.next().getKey());
			}
			for(Object selectId : selectIds){
				// Only selection entries with exactly five values are logged as cycle-table rows.
				// Index 0 holds the org, 2 the number and 3 the name.
				boolean isCt =listMap.get(selectId.toString()).size()==5;
				if(isCt){
					Object org=listMap.get(selectId.toString()).get(0);
					Object number=listMap.get(selectId.toString()).get(2);
					Object name=listMap.get(selectId.toString()).get(3);
					if("baritemap_cancel".equals(itemkey)) {
						// Success or failure in the log depends only on whether the cycle-table
						// number is in failCtNumberList. A number that failed under any org is
						// logged as failed for every selected row with that number.
						if(!failCtNumberList.contains(number)){
							writeMultiLangLog(new OpNameMultiLangEnumBridge("取消编制完成","ReportListPlugin_38", "fi-bcm-formplugin","cancelComplete"),
											new OPDescMultiLangEnumBridge("%1$s %2$s %3$s %4$s %5$s,取消编制完成成功","ReportListPlugin_53", "fi-bcm-formplugin",
												OPDescMultiLangEnumBridge.genObjectBridgeArgs(new Object[] { yearNum, periodNum, org, number, name})));
						}
						else{
							writeMultiLangLog(new OpNameMultiLangEnumBridge("取消编制完成","ReportListPlugin_38", "fi-bcm-formplugin","cancelComplete"),
											new OPDescMultiLangEnumBridge("%1$s %2$s %3$s %4$s %5$s,取消编制完成失败","ReportListPlugin_54", "fi-bcm-formplugin",
												OPDescMultiLangEnumBridge.genObjectBridgeArgs(new Object[] { yearNum, periodNum, org, number, name})));
						}
					}
					if("baritemap_ok".equals(itemkey)) {
						if(!failCtNumberList.contains(number)){
							writeMultiLangLog(new OpNameMultiLangEnumBridge("编制完成","ReportListPlugin_36", "fi-bcm-formplugin","complete"),
											new OPDescMultiLangEnumBridge("%1$s %2$s %3$s %4$s %5$s,编制完成成功","ReportListPlugin_55", "fi-bcm-formplugin",
												OPDescMultiLangEnumBridge.genObjectBridgeArgs(new Object[] { yearNum, periodNum, org, number, name})));
						}
						else{
							writeMultiLangLog(new OpNameMultiLangEnumBridge("编制完成","ReportListPlugin_36", "fi-bcm-formplugin","complete"),
											new OPDescMultiLangEnumBridge("%1$s %2$s %3$s %4$s %5$s,编制完成失败","ReportListPlugin_56", "fi-bcm-formplugin",
												OPDescMultiLangEnumBridge.genObjectBridgeArgs(new Object[] { yearNum, periodNum, org, number, name})));
						}
					}
					if("baritemap_submit".equals(itemkey)) {
						if(!failCtNumberList.contains(number)){
							writeMultiLangLog(new OpNameMultiLangEnumBridge("上报","ReportListPlugin_40", "fi-bcm-formplugin","submit"),
											new OPDescMultiLangEnumBridge("%1$s %2$s %3$s %4$s %5$s,上报成功","ReportListPlugin_139", "fi-bcm-formplugin",
												OPDescMultiLangEnumBridge.genObjectBridgeArgs(new Object[] { yearNum, periodNum, org, number, name})));
						}
						else{
							writeMultiLangLog(new OpNameMultiLangEnumBridge("上报","ReportListPlugin_40", "fi-bcm-formplugin","submit"),
											new OPDescMultiLangEnumBridge("%1$s %2$s %3$s %4$s %5$s,上报失败","ReportListPlugin_140", "fi-bcm-formplugin",
												OPDescMultiLangEnumBridge.genObjectBridgeArgs(new Object[] { yearNum, periodNum, org, number, name})));
						}
					}
					if("baritemap_return".equals(itemkey)) {
						if(!failCtNumberList.contains(number)){
							writeMultiLangLog(new OpNameMultiLangEnumBridge("打回","ReportListPlugin_44", "fi-bcm-formplugin","return"),
											new OPDescMultiLangEnumBridge("%1$s %2$s %3$s %4$s %5$s,打回成功","ReportListPlugin_45", "fi-bcm-formplugin",
												OPDescMultiLangEnumBridge.genObjectBridgeArgs(new Object[] { yearNum, periodNum, org, number, name})));
						}
						else{
							writeMultiLangLog(new OpNameMultiLangEnumBridge("打回","ReportListPlugin_44", "fi-bcm-formplugin","return"),
											new OPDescMultiLangEnumBridge("%1$s %2$s %3$s %4$s %5$s,打回失败","ReportListPlugin_46", "fi-bcm-formplugin",
												OPDescMultiLangEnumBridge.genObjectBridgeArgs(new Object[] { yearNum, periodNum, org, number, name})));
						}
					}
				}
			}
		}
		// The selection cache is cleared even when it was empty, so a later call cannot log the
		// same selection again.
		this.getPageCache().remove("billlist_chose_cache");

		// Auto-commit runs only on submit, and only when at least one existing record passed every
		// check. Pairs saved as new COMPLETE records do not trigger it.
		if ("baritemap_submit".equals(itemkey) && !saveCt.isEmpty()) {
			autoCommitOrgProcess(orgSet);
		}
		refreshList();
	}

	/**
	 * Returns entity.copyfrom when it is non-zero, otherwise entity.id.
	 */
	public Long entityStoredOrShared(DynamicObject template) {
		if(template.getLong("entity.copyfrom") !=0){
			return template.getLong("entity.copyfrom");
		} else {
			return template.getLong("entity.id");
		}
	}
}
