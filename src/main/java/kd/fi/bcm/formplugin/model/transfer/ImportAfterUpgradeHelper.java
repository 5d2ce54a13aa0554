/*
 * Runs the post-import upgrade steps on a newly imported model, calling each helper and upgrade
 * service in the fixed order below. Every step except DimImportUpgradeHelper receives the new
 * model id. The method then switches off the isopen flag of the isOpenNewBelongList parameter. It
 * runs the parameter-set upgrade only when the caller marks the model as using the old parameter
 * management, and ends with the check-template upgrade.
 */
package kd.fi.bcm.formplugin.model.transfer;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;

import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.fi.bcm.business.invest.InvUpgradeHelper;
import kd.fi.bcm.business.upgrade.CheckTmplDiffTypeUpgradeService;
import kd.fi.bcm.business.upgrade.ChkStatusUpgradeService;
import kd.fi.bcm.business.upgrade.DispatchParamUpgradeService;
import kd.fi.bcm.business.upgrade.MergeStatusUpgradeService;
import kd.fi.bcm.business.upgrade.epbs.EpbsParamSetUpgradeService;

/**
 * @title: ImportAfterUpgradeHelper
 * @description: 体系导入后处理升级逻辑
 *
 */
public class ImportAfterUpgradeHelper {
    /**
     * 体系导入后升级
     *
     * @param newModelId
     * @param isOldParamModel  是否是旧参数管理的体系
     */
    public static void upgradeAfterImportModel(long newModelId , boolean isOldParamModel) {
        // 归属类型
        InvUpgradeHelper.upgradeAfterImportModel(newModelId);
        // 管理成员切位
        DimImportUpgradeHelper.upgradeAfterImportModel();
        // 对平数据
        TmplImportUpgradeHelper.upgradeAfterImportModel(newModelId);
        // 抵销数据的处理
        IntrExtDataImportUpgradeHelper.upgradeAfterImportModel(newModelId);
        // 归并结果状态单据
        new MergeStatusUpgradeService().updateByModelId(newModelId);
        // 检查结果状态
        new ChkStatusUpgradeService().updateByModelId(newModelId);
        // 调度参数导入
        new DispatchParamUpgradeService().doUpdate(newModelId);
        // 关闭所属公司级联控制
        ParamSettingServiceHelper.save(newModelId, "isOpenNewBelongList", (v) -> {
            // A saved value that is already a JSONObject is reused, so any other keys it holds
            // survive. Any other value, null included, is replaced by a new empty object.
            JSONObject value = v instanceof JSONObject ? (JSONObject) v : new JSONObject();
            // Only the isopen key is written, and it is always set to false regardless of its
            // previous value.
            value.put("isopen", false);
            return value;
        });
        // 参数管理处理
        if(isOldParamModel) {
            // The upgrade service takes a list of model ids, so the single new id is wrapped in an
            // immutable one-element list.
            new EpbsParamSetUpgradeService().upgrade(Collections.singletonList(newModelId));
        }

        //模型报表升级
        CheckTmplDiffTypeUpgradeService.updateCheckTmplDiffTypeAndLayout(newModelId);
    }

}
