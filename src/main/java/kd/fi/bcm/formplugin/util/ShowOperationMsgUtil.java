/*
 * Fills OperationResult objects from succeeded ids and failed report names and shows them in the
 * modal form "bcm_operationresult". The showOperationMsg overloads add each failure as an
 * error-level OperateErrorInfo and each id as a success primary key, then pass the result to a
 * showOperationResultMulti overload. Overloads that take an OperationResult build a title with
 * total, success and failure counts unless a message is given. They also list the first few error
 * messages as HTML with a hasMore flag, send pkNumbers mapping each success id to display text,
 * and store the serialized result in the view's page cache under "operationresult". The list
 * overload shows all of its given strings instead.
 */
package kd.fi.bcm.formplugin.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.model.BCMOperationResult;

public class ShowOperationMsgUtil {
	
	/**
	 * Counts every id and every failed name as one bill and adds one error per name, with showmsg
	 * appended. Example: 3 ids and 2 names give a bill count of 5 and a title of 5 bills, 3
	 * succeeded, 2 failed. Neither list may be null.
	 */
	public static void showOperationMsg(List<Long> successIds, List<String> TabName, String showmsg, IFormView fromview) {
		OperationResult operationResult = new OperationResult();
		operationResult
				.setBillCount(successIds.size()  + TabName.size());
		if (!TabName.isEmpty()) {
			OperateErrorInfo operateErrorInfo;
			for(String ss :TabName) {
				operateErrorInfo = new OperateErrorInfo();
				operateErrorInfo.setMessage(ss + showmsg);
				operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
				operationResult.addErrorInfo(operateErrorInfo);
			}
		}
		for (Long l : successIds) {
			operationResult.addSuccessPkId(l);
		}
		showOperationResultMulti(operationResult, "", fromview, "");
	}
	
	/**
	 * 显示报表操作结果。
	 *
	 * @param successIds 成功的单据成功的id
	 * @param TabName 没有编制的报表
	 * @param makingTabName 编制中的报表
	 * @param fromview view
	 * @param taskmessage 校验提示和其它提示
	 * @param taskSum 合计成功和失败的数量
	 */
	public static void showOperationMsg(List<Long> successIds, List<String> TabName, List<String> makingTabName,
										IFormView fromview, String taskmessage, Map<String, Integer> taskSum) {
		// Null lists are skipped, but taskSum must hold both "successtask" and "failtask", because
		// their sum is unboxed for the title. A non-empty taskmessage becomes the first error.
		OperationResult operationResult = new OperationResult();
		if(successIds !=null) {
			operationResult.setBillCount(successIds.size());
			for (Long l : successIds) {
				operationResult.addSuccessPkId(l);
			}
		}

		if(StringUtils.isNotEmpty(taskmessage)) {
			OperateErrorInfo operateErrorInfo;
			operateErrorInfo = new OperateErrorInfo();
			operateErrorInfo.setMessage(taskmessage);
			operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
			operationResult.addErrorInfo(operateErrorInfo);
		}
		if (TabName!=null&&!TabName.isEmpty()) {
			OperateErrorInfo operateErrorInfo;
			for(String ss :TabName) {
				operateErrorInfo = new OperateErrorInfo();
				operateErrorInfo.setMessage(String.format(ResManager.loadKDString("“%s”报表未编制，已自动生成报表并执行对应操作。", "ShowOperationMsgUtil_0", "fi-bcm-formplugin"),ss));
				operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
				operationResult.addErrorInfo(operateErrorInfo);
			}
		}
		if (makingTabName!=null&&!makingTabName.isEmpty()) {
			OperateErrorInfo operateErrorInfo;
			for(String ss :makingTabName) {
				operateErrorInfo = new OperateErrorInfo();
				operateErrorInfo.setMessage(String.format(ResManager.loadKDString("“%s”报表编制中，已自动修改报表状态并执行对应操作。", "ShowOperationMsgUtil_1", "fi-bcm-formplugin"),ss));
				operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
				operationResult.addErrorInfo(operateErrorInfo);
			}
		}
		// The title passed here comes from taskSum, so the count-based title in
		// showOperationResultMulti is not used, and a bill count that holds only the success ids
		// does not affect it.
		showOperationResultMulti(operationResult, "", fromview, String.format(ResManager.loadKDString("共%1$s张单据，成功%2$s张,失败%3$s张。", 
				"ShowOperationMsgUtil_2", "fi-bcm-formplugin"), 
				taskSum.get("successtask") + taskSum.get("failtask"), taskSum.get("successtask"),
				taskSum.get("failtask")));
	}
	
	/**
	 * Fills a result supplied by the caller: names in TabName get showmsg appended and names in
	 * checkFailTabName get errmsg, and error counts both. Example: 4 ids, 1 TabName and 2 check
	 * failures give a bill count of 7 and an error count of 3. At most 5 messages are then listed.
	 */
	public static void showOperationMsg(OperationResult operationResult,List<Long> successIds, List<String> TabName,  List<String> checkFailTabName,String errmsg,String showmsg, IFormView fromview) {
        operationResult.setBillCount(successIds.size() + TabName.size() + checkFailTabName.size());
        int error = 0;
        if (!TabName.isEmpty()) {
            OperateErrorInfo operateErrorInfo;
            for (String ss : TabName) {
                operateErrorInfo = new OperateErrorInfo();
                operateErrorInfo.setMessage(ss + showmsg);
                operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
                operationResult.addErrorInfo(operateErrorInfo);
                error++;
            }
        }
        if (!checkFailTabName.isEmpty()) {
            OperateErrorInfo operateErrorInfo;
            for (String ss : checkFailTabName) {
                operateErrorInfo = new OperateErrorInfo();
                operateErrorInfo.setMessage(ss + errmsg);
                operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
                operationResult.addErrorInfo(operateErrorInfo);
                error++;
            }
        }

        for (Long l : successIds) {
            operationResult.addSuccessPkId(l);
        }
        // error is passed explicitly because the title in that overload uses it as the failure
        // count instead of deriving it from the bill count.
        showOperationResultMulti(operationResult, "", fromview, "", error, 5);
    }

	
	/**
	 * 显示多个错误信息。
	 * 
	 * @param infoList
	 *            错误信息。
	 * @param operateName
	 *            操作名称。
	 * @param thisView
	 *            IFormView。
	 */
	public static void showOperationResultMulti(List<String> infoList, String operateName, IFormView thisView,
			String message) {
		// Joins every given string, each followed by a line break, inside a scrolling div with no
		// limit on count; a null list gives an empty div. The caption inserts operateName into the
		// completed text, the title is message exactly as given, and pkNumbers is an empty map.
		FormShowParameter parameters = new FormShowParameter();
		parameters.getOpenStyle().setShowType(ShowType.Modal);
		parameters.setCaption(String.format(ResManager.loadKDString("%s已完成", "ShowOperationMsgUtil_5", "fi-bcm-formplugin"), operateName));
		parameters.setFormId("bcm_operationresult");
		parameters.setShowTitle(false);
		parameters.setCustomParam("operateName", ResManager.loadKDString("执行操作", "ShowOperationMsgUtil_7", "fi-bcm-formplugin"));

		HashMap<Object, Object> pkNumbers = new HashMap<>(16);
		parameters.setCustomParam("pkNumbers", pkNumbers);

		DataEntitySerializerOption option = new DataEntitySerializerOption();
		option.setIncludeComplexProperty(true);
		parameters.setCustomParam("title", message);
		StringBuilder buf = new StringBuilder();
		buf.append("<div style='overflow:auto;word-wrap:break-word;word-break:break-all;width:100%'>");
		int infoSize = infoList == null ? 0: infoList.size();
		for (int i = 0; i < infoSize; i ++) {
			buf.append(infoList.get(i)).append("<br/>");
		}
		buf.append("</div>");
		parameters.setCustomParam("errorMsg", buf.toString().trim());
		thisView.showForm(parameters);
	}

	public static void showOperationResultMulti(OperationResult operationResult, IFormView thisView) {
		showOperationResultMulti(operationResult, "", thisView, null);
	}

	public static void showOperationResultMulti(OperationResult operationResult, String operateName,
			IFormView thisView, String message) {
		// The error list is read first so that its first 5 messages can fill errorMsg and hasMore
		// can show whether more exist.
		List<IOperateInfo> errorInfos = operationResult.getAllErrorOrValidateInfo();
		FormShowParameter parameters = new FormShowParameter();
		parameters.getOpenStyle().setShowType(ShowType.Modal);
		parameters.setCaption(ResManager.loadKDString("已完成", "ShowOperationMsgUtil_6", "fi-bcm-formplugin"));
		parameters.setFormId("bcm_operationresult");
		parameters.setShowTitle(false);
		parameters.setCustomParam("operateName", StringUtils.isNotEmpty(operateName) ? operateName :
				ResManager.loadKDString("执行操作", "ShowOperationMsgUtil_7", "fi-bcm-formplugin"));

		HashMap<Object, Object> pkNumbers = getPkNumbers(operationResult);
		parameters.setCustomParam("pkNumbers", pkNumbers);
		// The whole result, serialized with complex properties, goes into the page cache under
		// "operationresult", so every error is kept there, not only the 5 listed.
		IPageCache pageCache = (IPageCache) thisView.getService(IPageCache.class);
		DataEntitySerializerOption option = new DataEntitySerializerOption();
		option.setIncludeComplexProperty(true);
		String serialResult = DataEntitySerializer.serializerToString(operationResult, option);
		pageCache.put("operationresult", serialResult);
		StringBuilder buf = new StringBuilder();
		if (StringUtils.isNotEmpty(message)) {
			buf.append(message);
		} else {
			// Without a message, failures are the bill count minus the success ids, floored at 0.
			// Example: 10 bills and 7 ids give 3 failed and 7 succeeded; 2 bills and 3 ids give 0
			// failed and 2 succeeded.
			int errorSize = operationResult.getBillCount() - operationResult.getSuccessPkIds().size();
			errorSize = errorSize < 0 ? 0: errorSize;
			buf = new StringBuilder(String.format(ResManager.loadKDString("共%1$s张单据，成功%2$s张，失败%3$s张。", 
					"ShowOperationMsgUtil_8", "fi-bcm-formplugin"), operationResult.getBillCount(), 
					operationResult.getBillCount() - errorSize, errorSize));
		}
		parameters.setCustomParam("title", buf.toString());
		// The same builder is reused for the message body once the title has been taken from it.
		buf.setLength(0);
		buf.append("<div style='overflow:auto;word-wrap:break-word;word-break:break-all;width:100%'>");
		int len = errorInfos.size();
		for (int i = 0; i < 5 && i < len; i++) {
			buf.append(errorInfos.get(i).getMessage()).append("<br/>");
		}
		parameters.setCustomParam("hasMore", errorInfos.size() > 5);
		parameters.setCustomParam("errorMsg", buf.append("</div>").toString().trim());
		thisView.showForm(parameters);
	}

	/**
	 * Works like the previous overload, except that the failure count comes from error and the int
	 * hasMore sets how many messages are listed.
	 */
	public static void showOperationResultMulti(OperationResult operationResult, String operateName,
			IFormView thisView, String message, int error, int hasMore) {
        List<IOperateInfo> errorInfos = operationResult.getAllErrorOrValidateInfo();
        FormShowParameter parameters = new FormShowParameter();
        parameters.getOpenStyle().setShowType(ShowType.Modal);
		parameters.setCaption(ResManager.loadKDString("已完成", "ShowOperationMsgUtil_6", "fi-bcm-formplugin"));
        parameters.setFormId("bcm_operationresult");
        parameters.setShowTitle(false);
        parameters.setCustomParam("operateName", StringUtils.isNotEmpty(operateName) ? operateName :
				ResManager.loadKDString("执行操作", "ShowOperationMsgUtil_7", "fi-bcm-formplugin"));
        HashMap<Object, Object> pkNumbers = getPkNumbers(operationResult);
        parameters.setCustomParam("pkNumbers", pkNumbers);
        IPageCache pageCache = (IPageCache) thisView.getService(IPageCache.class);
        DataEntitySerializerOption option = new DataEntitySerializerOption();
        option.setIncludeComplexProperty(true);
        String serialResult = DataEntitySerializer.serializerToString(operationResult, option);
        pageCache.put("operationresult", serialResult);
        StringBuilder buf = new StringBuilder();
        if (StringUtils.isNotEmpty(message)) {
            buf.append(message);

        } else {
            // The failure count is 0 when the success ids equal the bill count, and error
            // otherwise. Example: bill count 7, 4 ids and error 3 give 7 bills, 4 succeeded, 3
            // failed.
            int errorSize = operationResult.getSuccessPkIds().size() == operationResult.getBillCount() ? 0 : error;
            buf = new StringBuilder(String.format(ResManager.loadKDString("共%1$s张单据，成功%2$s张，失败%3$s张。", 
            		"ShowOperationMsgUtil_8", "fi-bcm-formplugin"), operationResult.getBillCount(),
                    operationResult.getBillCount() - errorSize, errorSize));
        }
        parameters.setCustomParam("title", buf.toString());
		// A hasMore of 0 lists no messages and also sets a separate formTitle text for the form.
		if(hasMore == 0){
			parameters.setCustomParam("formTitle", ResManager.loadKDString("状态重置处理结果", "ShowOperationMsgUtil_11", "fi-bcm-formplugin"));
		}
        buf.setLength(0);
        buf.append("<div style='overflow:auto;word-wrap:break-word;word-break:break-all;width:100%'>");
        int len = errorInfos.size();
        for (int i = 0; i < hasMore && i < len; i++) {
            buf.append(errorInfos.get(i).getMessage()).append("<br/>");
        }
        // The int limit is turned into the boolean the form expects: whether more messages exist
        // than were listed.
        parameters.setCustomParam("hasMore", errorInfos.size() > hasMore);
        parameters.setCustomParam("errorMsg", buf.append("</div>").toString().trim());
        thisView.showForm(parameters);
    }
	
	/**
	 * Maps each success id to its string form, or to that string's entry in the success message
	 * map when the result is a BCMOperationResult and the entry is non-empty. Returns null for a
	 * null result and an empty map when there are no success ids.
	 */
	private static HashMap<Object, Object> getPkNumbers(OperationResult operationResult) {
		if (operationResult == null) {
            return null;
        }
        HashMap<Object, Object> pkNumbers;
        pkNumbers = new HashMap<>();
        if (!operationResult.getSuccessPkIds().isEmpty()) {
            String str;
            for (Object pkId : operationResult.getSuccessPkIds()) {
                str = String.valueOf(pkId);
                if (operationResult instanceof BCMOperationResult) {
                    Map<String, String> successMsgMap = ((BCMOperationResult) operationResult).getSuccessMsgMap();
                    if (successMsgMap != null && StringUtils.isNotEmpty(successMsgMap.get(str))) {
                        str = successMsgMap.get(str);
                    }
                }
                pkNumbers.put(pkId, str);
            }
        }
        return pkNumbers;
	}
}
