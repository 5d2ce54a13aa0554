package kd.fi.bcm.formplugin.report;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.convert.ReportConvertParam;
import kd.fi.bcm.common.enums.chkcheck.CheckResultenum;
import kd.fi.bcm.common.json.JSONObjectUtil;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.merge.ReportMergeTaskHelper;

/**
 * Report list page plugin. This part reacts to child pages and background tasks closing.
 */
public class ReportListPlugin extends AbstractBaseListPlugin implements TabSelectListener,TreeNodeClickListener, IRefreshList, MainPage {

	private static final String entity = "entity";

	/**
	 * Dispatches on the action id of a closed child page or task and shows the outcome, writes the
	 * operation log or refreshes the list.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		Object data = evt.getReturnData();

		// Read before the switch. convert_confirm and mergeTaskCloseBack dereference these without
		// null checks.
		DynamicObject modelDy = (DynamicObject)getModel().getValue("model");
		DynamicObject sceneDy = (DynamicObject)getModel().getValue("scenario");
		DynamicObject yearDy = (DynamicObject)getModel().getValue("year");
		DynamicObject periodDy = (DynamicObject)getModel().getValue("period");
		// A null action id would throw here, since a switch on a String dereferences it. Cases
		// ending in return skip callbackCopyHis; only quit_process and bcm_confirm_copyhis fall
		// through to it.
		switch (actionId) {

			case "rpaexecuteparam":
				if (data != null && "Start_RPA_OK".equals(data)) {
					// RPA启动成功
					this.getView().showSuccessNotification(ResManager.loadKDString("报表机器人启动成功。", "ISRpaExecuteParamPlugin_9", "fi-bcm-formplugin", new Object[0]));
				}
				return;
			case "calculateTaskCloseBack":
			case "convertTaskCloseBack":
				if(data != null){
					String opName = actionId.equals("convertTaskCloseBack") ?ResManager.loadKDString("折算", "ReportListPlugin_65",
							"fi-bcm-formplugin", new Object[0]):ResManager.loadKDString("计算", "ReportListPlugin_66",
							"fi-bcm-formplugin", new Object[0]);



					Map<String,String> result = (Map<String, String>) data;
					String taskInfoJson = result.get("taskinfo");
					JSONObject taskInfo = JSONObjectUtil.parseObjectOrder(taskInfoJson);
					Map<String, String> param = getCurrentFilterParam(Lists.newArrayList("scenario", "year", "period"), "number");
					String orgNum = "";
					DynamicObject selectedEntity = getSelectedEntity();
					if(selectedEntity!=null) {
						orgNum =  selectedEntity.getString("number");
					}
					// Prefix is scenario|year|period|org. With no selected entity the org part is
					// empty, for example "A|B|C|： ".
					StringBuilder tips = new StringBuilder(String.format("%1$s|%2$s|%3$s|%4$s： ", param.get("scenario"), param.get("year"),
							param.get("period"), orgNum));
					if(taskInfo.getJSONObject("data").getBoolean("success")){
						tips.append(String.format(ResManager.loadKDString("报表%s成功。", "ReportListPlugin_67",
								"fi-bcm-formplugin", new Object[0]), opName));
						this.getView().showSuccessNotification(tips.toString());

						String opName_En = actionId.equals("convertTaskCloseBack") ?"covert":"calculate";

						// Both branches log the same description; only the operation name differs
						// between convert and calculate.
						if (actionId.equals("convertTaskCloseBack") ){

							writeMultiLangLog(new OpNameMultiLangEnumBridge("折算", "ReportListPlugin_65",
									"fi-bcm-formplugin", opName_En),new OPDescMultiLangEnumBridge(
									"%1$s|%2$s|%3$s|%4$s： 报表%5$s成功。","ReportListPlugin_671",
											"fi-bcm-formplugin", new String[]{param.get("scenario"), param.get("year"), param.get("period"), orgNum,opName}));

						}else {

							writeMultiLangLog(new OpNameMultiLangEnumBridge("计算", "ReportListPlugin_66",
									"fi-bcm-formplugin", opName_En),new OPDescMultiLangEnumBridge(
									"%1$s|%2$s|%3$s|%4$s： 报表%5$s成功。","ReportListPlugin_671",
											"fi-bcm-formplugin", new String[]{param.get("scenario"), param.get("year"), param.get("period"), orgNum,opName}));

						}

					}else{
						String msg = taskInfo.getJSONObject("data").getString("msg");
						this.getView().showMessage(String.format(ResManager.loadKDString("报表%s存在问题", "ReportListPlugin_64",
								"fi-bcm-formplugin", new Object[0]),opName),msg, MessageTypes.Default);
						tips.append(String.format(ResManager.loadKDString("报表%s失败。", "ReportListPlugin_69",
								"fi-bcm-formplugin", new Object[0]), opName));

						String opName_En = actionId.equals("convertTaskCloseBack") ?"covert":"calculate";
						if (actionId.equals("convertTaskCloseBack")){
							writeMultiLangLog(new OpNameMultiLangEnumBridge("折算", "ReportListPlugin_65",
									"fi-bcm-formplugin", opName_En),new OPDescMultiLangEnumBridge(
									"%1$s|%2$s|%3$s|%4$s： 报表%5$s失败。","ReportListPlugin_691",
											"fi-bcm-formplugin", new String[]{param.get("scenario"), param.get("year"), param.get("period"), orgNum,opName}));

						}else{

							writeMultiLangLog(new OpNameMultiLangEnumBridge("计算", "ReportListPlugin_66",
									"fi-bcm-formplugin", opName_En),new OPDescMultiLangEnumBridge(
									"%1$s|%2$s|%3$s|%4$s： 报表%5$s失败。","ReportListPlugin_691",
											"fi-bcm-formplugin", new String[]{param.get("scenario"), param.get("year"), param.get("period"), orgNum,opName}));

						}
					}


				}
				return;

			case "convert_confirm":
				if (data != null){
					ReportConvertParam convertParam = (ReportConvertParam)data;
					List<Pair<Long, String>> cvtPaths = convertParam.getCvtPath();
					DynamicObject selectorg = this.getSelectedEntity();
					// Without a selected organization nothing is converted.
					if(selectorg == null){
						return;
					}
					Long yearId = yearDy.getLong("id");
					Long periodId = periodDy.getLong("id");
					Pair<Long, String> entity = Pair.onePair(selectorg.getLong("id"),selectorg.getString("number"));
					// Narrows the chosen conversion paths to the selected entity for the current
					// year and period.
					List<Pair<Long, String>> nowPaths = ConvertServiceHelper.getCurrectCvtPath(cvtPaths,entity.p1,yearId,periodId);
					ExecuteContext covertCtx = ReportMergeTaskHelper.getReportCovertContext(Pair.onePair(modelDy.getLong("id"),modelDy.getString("number")),
							Pair.onePair(sceneDy.getLong("id"),sceneDy.getString("number")),Pair.onePair(yearId,yearDy.getString("number")),Pair.onePair(periodId,periodDy.getString("number")),entity);
					covertCtx.setNowPaths(nowPaths);
					covertCtx.setCvtScope(convertParam.getCvtScope());
					// For a single-org conversion with no usable exchange rate, the user must
					// confirm before the task is created.
					if(ConvertServiceHelper.isSingleOrgConvert(convertParam.getCvtScope()) && ConvertUtil.checkFromReportAndNoExchange(covertCtx)){// 报表折算，且无汇率可用
						this.getView().showConfirm(ResManager.loadKDString("没有维护折算前币种到折算币种的汇率，确认继续执行折算(业务规则)？",
								"ReportConvertPlugin_4", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("confirm_continuebizrule", this));
						// The context is serialized into the page cache so the
						// confirm_continuebizrule callback can resume the conversion. Returning
						// here means no task is created until the user confirms.
						this.getPageCache().putBigObject("covertctx",ObjectSerialUtil.toByteSerialized(covertCtx));
						return;
					}
					ReportMergeTaskHelper.createTask(this,covertCtx,"2");
				}
				return;
			case "quit_process":
				if (data != null) {
					Map<Long, Map<String, Object>> refleshRecords = (Map<Long, Map<String, Object>>) data;
					Set<Long> ids = new HashSet<>(refleshRecords.size());
					refleshRecords.keySet().forEach(id-> ids.add(id));
					if(!ids.isEmpty()) {
						try {
							// Only the element the HashSet iterator yields first is tested. A 0
							// there means reload the whole list instead of patching rows.
							if(ids.iterator().next() == 0L) {
								refreshList();
								// This break leaves the switch, not just the try block, so
								// callbackCopyHis still runs after the full refresh.
								break;
							}
							Map<Object, DynamicObject> reportlists = BusinessDataServiceHelper.loadFromCache(ids.toArray(), "bcm_reportlistentity");
							// Each cached row gets every field/value pair from the returned map
							// for its id, so the map keys must match the loaded ids.
							reportlists.entrySet()
									.forEach(entry -> refleshRecords.get(entry.getKey()).entrySet().forEach(r -> entry.getValue().set(r.getKey(), r.getValue())));
							// This new object is created only to supply the data entity type that
							// save needs.
							DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_reportlistentity");
							BusinessDataWriter.save(dynamicObject.getDataEntityType(), reportlists.values().toArray());
							doRefreshBillList(new QFilter("groupid", "=", gainGroupId()));
						} catch (Exception e) {
							refreshList();
						}
					}
				}
				break;
			case "bcm_confirm_copyhis":
				break;
			case "copy_data":
				if (data != null) {
					getView().showSuccessNotification(data.toString(), 3000);
				}
				return;
			case "openMultiPeriodReport": //多周期汇总打开报表
				if (data != null) {
					ListSelectedRowCollection rows = (ListSelectedRowCollection) data;
					// Lists.transform returns a lazy view, so each primary key is cast to Long
					// when read, not here.
					List<Long> periods = Lists.transform(rows, row -> (Long) row.getPrimaryKeyValue());
					openMultiPeriodReport(periods);
				}
				return;

			case "mergeByTemplate":
				if(data != null){
					execMergeByTemplate((Boolean)data);

				}

				return;
			case "mergeTaskCloseBack":

				if(data != null){
					String yearNum = yearDy.getString("number");
					String periodNum = periodDy.getString("number");
					Map<String,String> result = (Map<String, String>) data;
					String taskInfoJson = result.get("taskinfo");
					JSONObject taskInfo = JSONObjectUtil.parseObjectOrder(taskInfoJson);
					String orgName = taskInfo.getJSONObject("data").getString("orgName");
					boolean isContainNotMergeMember = taskInfo.getJSONObject("data").getBoolean("isContainNotMergeMember");
					JSONArray successTmpArray = taskInfo.getJSONObject("data").getJSONArray("successTmp");
					// Template numbers are space-joined for the log, for example ["T1","T2"] gives
					// "T1 T2".
					String successTmpNumberJoin = String.join(" ",successTmpArray.toJavaList(String.class));

					if(taskInfo.getJSONObject("data").getBoolean("success")){
						this.getView().showSuccessNotification(ResManager.loadKDString("按报表合并汇总完成。", "ReportListPlugin_106",
								"fi-bcm-formplugin", new Object[0]));


						if (isContainNotMergeMember){
							writeMultiLangLog(new OpNameMultiLangEnumBridge("按表合并汇总", "ReportListPlugin_127",
									"fi-bcm-formplugin", "reportmerge"),new OPDescMultiLangEnumBridge(
									"%1$s %2$s %3$s 模板：%4$s 按表合并汇总成功, 包含不参与合并的数据。","ReportListPlugin_167",
											"fi-bcm-formplugin", new String[]{yearNum,periodNum,orgName,successTmpNumberJoin}));
						}else{
							writeMultiLangLog(new OpNameMultiLangEnumBridge("按表合并汇总", "ReportListPlugin_127",
									"fi-bcm-formplugin", "reportmerge"),new OPDescMultiLangEnumBridge(
									"%1$s %2$s %3$s 模板：%4$s 按表合并汇总成功。","ReportListPlugin_128",
											"fi-bcm-formplugin", new String[]{yearNum,periodNum,orgName,successTmpNumberJoin}));
						}

					}else{
						JSONArray numberArray = taskInfo.getJSONObject("data").getJSONArray("number");

						StringBuilder allErrorMsg = new StringBuilder();

						// One line per rejected template number, each ending in CRLF.
						numberArray.forEach(s->{
							allErrorMsg.append(s).append(":").append(ResManager.loadKDString("编制状态为“编制完成”或“已上报”，不可合并。", "ReportListPlugin_109",
									"fi-bcm-formplugin", new Object[0])).append("\r\n");
						});


						String msg = ResManager.loadKDString("按报表合并汇总，存在未汇总的模板详情。", "ReportListPlugin_108",
								"fi-bcm-formplugin", new Object[0]);
						this.getView().showMessage(msg,allErrorMsg.toString(), MessageTypes.Default);

						String errorTmpNumberJoin = String.join(" ",numberArray.toJavaList(String.class));

						if (isContainNotMergeMember){

							writeMultiLangLog(new OpNameMultiLangEnumBridge("按表合并汇总", "ReportListPlugin_127",
									"fi-bcm-formplugin", "reportmerge"),new OPDescMultiLangEnumBridge(
									"%1$s %2$s %3$s 模板：%4$s 按表合并汇总失败, 包含不参与合并的数据。","ReportListPlugin_166",
											"fi-bcm-formplugin", new String[]{yearNum,periodNum,orgName,errorTmpNumberJoin}));
						}else{
							writeMultiLangLog(new OpNameMultiLangEnumBridge("按表合并汇总", "ReportListPlugin_127",
									"fi-bcm-formplugin", "reportmerge"),new OPDescMultiLangEnumBridge(
									"%1$s %2$s %3$s 模板：%4$s 按表合并汇总失败。","ReportListPlugin_129",
											"fi-bcm-formplugin", new String[]{yearNum,periodNum,orgName,errorTmpNumberJoin}));
						}

					}


				}
				return;
			case "commit_callback":
				if(data != null){
					Map orgdentifyMap = (Map) data;
					templatesStatusClickEvent("baritemap_submit", orgdentifyMap);
				}
				return;
			case "sendback_callback":
				if(data != null){
					Map orgdentifyMap = (Map) data;
					templatesStatusClickEvent("baritemap_return", orgdentifyMap);
				}
				return;
			case "chkTask":
				if(data != null){
					Map<String,String> result = (Map<String, String>) data;
					String taskInfoJson = result.get("taskinfo");
					JSONObject taskInfo = JSONObjectUtil.parseObjectOrder(taskInfoJson);
					JSONObject custData = taskInfo.getJSONObject("data");

					Map<String, List<String>> map = getChklogMessageMap();

					// The same year and period values as yearDy and periodDy above, read from the
					// model again.
					String yearNum  =  ((DynamicObject)this.getModel().getValue("year")).getString("number");
					String periodNum  =  ((DynamicObject)this.getModel().getValue("period")).getString("number");
					this.getView().showSuccessNotification(ResManager.loadKDString("勾稽检查完成。", "ReportListPlugin_25", "fi-bcm-formplugin", new Object[0]));
					String chkResult = custData.getString("result");
					Map<Pair<Long,Long>, CheckResultenum> result1 = null;
					if(StringUtils.isNotEmpty(chkResult)) {
						try {
							result1 = (Map) deSerializedBytes(chkResult);
							result1.forEach((k,v)->{
								if(v.getIndex() == CheckResultenum.FAIL.getIndex() || v.getIndex() == CheckResultenum.SUCCESS.getIndex() || v.getIndex() == CheckResultenum.NOFORMULA.getIndex()) {
									// Keys in map are "p1|p2" of the result pair. Each value holds
									// org name, number and name at indexes 0, 1 and 2.
									List<String> msgList = map.get(k.p1 + "|" + k.p2);
									if(msgList!=null) {
										String orgName = msgList.get(0);
										String number = msgList.get(1);
										String name = msgList.get(2);

										if(v.getIndex() == CheckResultenum.FAIL.getIndex()){

											writeMultiLangLog(new OpNameMultiLangEnumBridge("勾稽检查", "ReportListPlugin_26",
													"fi-bcm-formplugin", "chcheck"),new OPDescMultiLangEnumBridge(
													"%1$s %2$s %3$s %4$s %5$s,勾稽检查失败","ReportListPlugin_159",
													"fi-bcm-formplugin",
													OPDescMultiLangEnumBridge.genBridgeArgs(new String[]{yearNum,periodNum,orgName,number,name})));
										}
										// NOFORMULA is logged as a successful check, the same as
										// SUCCESS.
										if(v.getIndex() == CheckResultenum.SUCCESS.getIndex() || v.getIndex() == CheckResultenum.NOFORMULA.getIndex()){

											writeMultiLangLog(new OpNameMultiLangEnumBridge("勾稽检查", "ReportListPlugin_26",
													"fi-bcm-formplugin", "checkup"),new OPDescMultiLangEnumBridge(
													"%1$s %2$s %3$s %4$s %5$s,勾稽检查成功","ReportListPlugin_160",
															"fi-bcm-formplugin",
													OPDescMultiLangEnumBridge.genBridgeArgs(new String[]{yearNum,periodNum,orgName,number,name})));
										}

										// Removing the logged entry keeps the loop below from
										// logging it a second time as a failure.
										map.remove(k.p1 + "|" + k.p2);
									}
								}
							});
						} catch (Exception e) {
						}
					}

					// Whatever is still in map is logged as a failure. This covers entries with no
					// result, results other than FAIL, SUCCESS or NOFORMULA, and the case where
					// chkResult was empty.
					map.forEach((k,v)->{
						String orgName = v.get(0);
						String number = v.get(1);
						String name = v.get(2);

						writeMultiLangLog(new OpNameMultiLangEnumBridge("勾稽检查", "ReportListPlugin_26",
								"fi-bcm-formplugin", "checkup"),new OPDescMultiLangEnumBridge(
								"%1$s %2$s %3$s %4$s %5$s,勾稽检查失败","ReportListPlugin_159",
										"fi-bcm-formplugin",
								OPDescMultiLangEnumBridge.genBridgeArgs(new String[]{yearNum,periodNum,orgName,number,name})));
					});

					// Refresh runs after all check logs are written, whether or not a result was
					// present.
					refreshBillList(getF7id(null));


				}
				return;
			case "stageop":
				stageOp(evt);
				return;
			default:
				return;

		}
		callbackCopyHis(evt);
	}

}
