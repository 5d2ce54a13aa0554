/*
 * Handles every Excel call through one web API. Each request gets a license check and then a model
 * permission check. It then marks the operation context, is dispatched by method name, and may
 * have its result gzipped. Any exception is caught and turned into a response whose success is
 * false, so the caller always gets an ApiResult. A business exception passes its message through
 * unchanged. Any other exception is sent back as "errorMessage:" followed by the rendered
 * throwable.
 */
package kd.fi.bcm.formplugin.excel;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.Map;

import kd.bos.bill.AbstractBillWebApiPlugin;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.license.api.LicenseCheckResult;
import kd.fi.bcm.business.model.excel.ApiResponseModel;
import kd.fi.bcm.business.serviceHelper.ModelPermHelper;
import kd.fi.bcm.common.CustOperationContexts;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.ThrowableHelper;

/**
 * Excel插件调用入口
 */
public class ExcelPlugin extends AbstractBillWebApiPlugin {

	private static final String PARAM_MODELID = "ModelId";

	/**
	 * 上游只要调用当前函数，所有api都由bcm分发
	 */
	@Override
	public ApiResult doCustomService(Map<String, Object> params) {
		ApiResult result = new ApiResult();
		ApiResponseModel response = new ApiResponseModel();
		Object backData;
		try {
			// The checks run in this order and before dispatch, so a call that fails either check
			// never reaches ExcelDispatcher.
			checkLicense(params);
			checkModel(params);
			CustOperationContexts.setCustFormIdForEPM();
			backData = ExcelDispatcher.getInstance().invoke(params);
			// Compression runs only on the success path, so error messages are always returned as
			// plain strings.
			backData = compress(params, backData);
		}catch(KDBizException e){
			response.setSuccess(false);
			backData = e.getMessage();
		}catch (Exception e) {
			response.setSuccess(false);
			backData = "errorMessage:" + ThrowableHelper.toString(e);
		}
		response.setBackData(backData);
		result.setData(response);
		return result;
	}

	private void checkLicense(Map<String, Object> params) {
		String methodName = (String) params.get(ExcelConstant.METHOD_NAME);
		// These two methods skip the check because they are themselves license queries.
		if ("checkLicense".equalsIgnoreCase(methodName) || "checkDataSetLicense".equalsIgnoreCase(methodName)) {
			return;
		}
		//如果需要验证License,就验证;
		
		//默认应用是cm
		String appId=ApplicationTypeEnum.CM.getOIndex();
		// AppId overrides the default CM application; any value is taken through toString.
		if (params.containsKey(ExcelConstant.APP_ID)) {
			appId = params.get(ExcelConstant.APP_ID).toString();
		}
		ExcelSerivce service = new ExcelSerivce();
		LicenseCheckResult checkResult = service.checkLicense(appId);
		Boolean result = checkResult.getHasLicense();
		// Only an explicit FALSE rejects the call; a null hasLicense lets it through.
		if (Boolean.FALSE.equals(result)) {
			throw new KDBizException(checkResult.getMsg());
		}
	}

	private void checkModel(Map<String, Object> params) {
		//默认应用是cm
		String appId=ApplicationTypeEnum.CM.getOIndex();
		if (params.containsKey(ExcelConstant.APP_ID)) {
			appId = params.get(ExcelConstant.APP_ID).toString();
		}
		Object param = params.get(ExcelConstant.PARAM);
		// Without a param there is no model to check, so the call passes.
		if(null==param){
			return;
		}
		// Only the CM and RPT applications are checked; any other AppId skips the model permission
		// check entirely.
		if(ApplicationTypeEnum.CM.getOIndex().equals(appId) || ApplicationTypeEnum.RPT.getOIndex().equals(appId)){
			checkCMModelPerm(params);
		}
	}
	

	/**
	 * cm验权
	 */
	private void checkCMModelPerm(Map<String, Object> params) {
		String methodName = (String) params.get(ExcelConstant.METHOD_NAME);
		Object param = params.get(ExcelConstant.PARAM);
		if (ExcelConstant.CHECK_CM_MODEL_WHITELIST.contains(methodName)) {
			return;
		}
		long modelId=0;
		// For these methods the whole param is the model id; for all other methods param must be a
		// Map, or the cast below fails.
		if (methodName.equals("getScenePeriodMap") || methodName.equals("getUserInfo") || methodName.equals("getDocumentFileEntity")) {
			modelId = LongUtil.toLong(param);
		} else {
			// 依次按 modelId、ModelId、modelid、Cubecatalog、modelNumber 取模型
			Map<String, Object> map = (Map<String, Object>) param;
			if (map.containsKey("modelId")) {
				modelId = LongUtil.toLong(map.get("modelId"));
			} else if (map.containsKey(PARAM_MODELID)) {
				modelId = LongUtil.toLong(map.get(PARAM_MODELID));
			} else if (map.containsKey("modelid")) {
				modelId = LongUtil.toLong(map.get("modelid"));
			} else if (map.containsKey("Cubecatalog")) {
				modelId = MemberReader.findModelIdByNum(map.get("Cubecatalog").toString());
			} else if (map.containsKey("modelNumber")) {
				modelId = MemberReader.findModelIdByNum(map.get("modelNumber").toString());
			}
		}
		// A model id of 0 means no model was found in the request, so the permission check is
		// skipped.
		if (modelId > 0 && !ModelPermHelper.hasModelPerm(modelId)) {
			throw new KDBizException(ResManager.loadKDString("无该体系权限。", "ExcelPlugin_1", "fi-bcm-formplugin", new Object[0]));
		}
	}
	

	private Object compress(Map<String, Object> params, Object backData) {
		// 需要压缩
		if (params.containsKey(ExcelConstant.IS_GZIP) && null != backData) {
			// Gzip happens only when isGzip is TRUE and there is data; otherwise the data is
			// returned as it is.
			Boolean isGzip = (Boolean) params.get(ExcelConstant.IS_GZIP);
			if (Boolean.TRUE.equals(isGzip)) {
				// 中间转成json
				String jsonData = JSON.toJSONStringWithDateFormat(backData, "yyyy-MM-dd HH:mm:ss",
						new SerializerFeature[0]);
				backData = ObjectSerialUtil.compress4GZip(jsonData);
			}
		}
		return backData;
	}

}
