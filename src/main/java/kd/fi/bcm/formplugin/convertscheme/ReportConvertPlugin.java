/*
 * Dialog that collects a source currency, a target currency and a conversion scope for a report
 * conversion, and hands them back to the parent form when OK is clicked. The model, scenario,
 * year, period and entity ids come from the form's custom parameters. beforeBindData uses those
 * ids to default the currencies from the organization's own currency and its parent's currency,
 * and to lock the source currency when conversion is automatic. Changing the scope switches the
 * source between the model's EC member and the organization's currency. On OK, the currency checks
 * and then the merge-status check run; only when all of them pass is a ReportConvertParam returned
 * and the dialog closed.
 */
package kd.fi.bcm.formplugin.convertscheme;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.convert.query.ExchangeQueryHelper;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.convert.ReportConvertParam;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;

public class ReportConvertPlugin extends AbstractBaseFormPlugin implements SingleMemberF7Util.ISingleMemberF7Handle {
    /**
     * Custom parameter keys read by getQueryParam; the same strings also key the map it returns.
     */
    private static final String model_id = "KEY_MODEL_ID";
    private static final String scene_id = "bcm_scenemembertree";
    private static final String year_id = "bcm_fymembertree";
    private static final String period_id = "bcm_periodmembertree";
    private static final String org_id = "bcm_entitymembertree";

    /**
     * Field keys of the two currency selectors registered as single-member F7s in initialize.
     */
    private static final List<String> keys = Lists.newArrayList("sourcecurrency", "targetcurrency");

    /**
     * Page-cache key for the organization's own currency number, written in setModelValue and
     * compared in checkCurrencyValueNotEmpty.
     */
    private static final String CUR_EC = "cur_ec";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        Map<String, Long> param = getQueryParam();

        Long modelId = param.get(model_id);
        Long orgId = param.get(org_id);
        // The entity node decides, together with scenario, year and period, whether conversion for
        // this organization is automatic.
        IDNumberTreeNode enode = MemberReader.findEntityMemberById(modelId, orgId);

        boolean isautoconvert = ExchangeQueryHelper.getAutoConvert(param.get(model_id), param.get(scene_id), param.get(year_id), param.get(period_id), SimpleVo.newOne(enode));
        setModelValue(isautoconvert, param);

    }

    @Override
    public void initialize() {
        super.initialize();
        this.addClickListeners("btn_ok");

        // The model id parameter must be present, since it is unboxed to a primitive long here.
        long modelId = (long) getQueryParam().get(model_id);
        // id of the currency dimension
        String currencyDimId=getPageCache().get("currencyDimId");
        if(currencyDimId==null){// not cached yet: load from the database and keep it in the page cache
            QFilter filter1 = new QFilter("model", "=", modelId);
            QFilter filter2 = new QFilter("number", "=", DimTypesEnum.CURRENCY.getNumber());
            // Loads this model's currency dimension by its dimension number; its id scopes the F7
            // member selection below.
            DynamicObject dimObj = BusinessDataServiceHelper.loadSingleFromCache("bcm_dimension", "id,number,name,dseq,membermodel", new QFilter[] { filter1, filter2 });
            currencyDimId=dimObj.getString("id");
            getPageCache().put("currencyDimId",currencyDimId);
        }
        // Registers sourcecurrency and targetcurrency as single-member F7s over the currency
        // dimension, with this plugin as the handler.
        SingleMemberF7Util.cacheSingleMemberF7ByModelId(this.getView(), this.getModel(), modelId,Long.parseLong(currencyDimId), keys, this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        long modelId = (long) getQueryParam().get(model_id);

        // cache the model id
        getPageCache().put(model_id, String.valueOf(modelId));

        SingleMemberF7Util.cacheModelPrem(getPageCache(), modelId, getApplicationType());
        // The optional tip parameter is shown for 5000 ms.
        if(getFormCustomParam("tip") != null) {
            this.getView().showTipNotification((String) getFormCustomParam("tip"), 5000);
        }

        boolean isShowOrgScope = false;
        // The org scope defaults to hidden when the parameter is absent.
        if (getFormCustomParam("isShowOrgScope") != null) {
            isShowOrgScope = (Boolean)getFormCustomParam("isShowOrgScope");
        }
        showOrgScope(isShowOrgScope);// whether to show the organization scope

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            case "sourcecurrency":
            case "targetcurrency": {
                // The first change-set entry carries the newly selected currency member.
                DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
                propertyChangedDimUse(key, newValue);
                break;
            }
            case "cvtscope": {
                String scope = (String)e.getChangeSet()[0].getNewValue();
                // For a scope that is not single-organization, the source is set to the model's EC
                // member and locked. If EC is not found, the source value and its enabled state
                // stay as they are.
                if (!ConvertServiceHelper.isSingleOrgConvert(scope)) {
                    IDNumberTreeNode ecCurNode = MemberReader.findCurrencyMemberByNum(MemberReader.findModelNumberById(this.getModelId()), "EC");
                    if (ecCurNode != IDNumberTreeNode.NotFoundTreeNode) {
                        setValueOnModel("sourcecurrency", ecCurNode.getId());
                        getView().setEnable(false, "sourcecurrency");
                    }
                } else {
                    // For single-organization scope, the source reverts to the member matching the
                    // organization's currency. It is editable only when conversion is not
                    // automatic, which mirrors the rule in setModelValue.
                    IDNumberTreeNode currentOrgNode = getCurrentOrgNode();
                    if (currentOrgNode != IDNumberTreeNode.NotFoundTreeNode) {
                        IDNumberTreeNode ecNode = MemberReader.findCurrencyMemberByNum(MemberReader.findModelNumberById(this.getModelId()), currentOrgNode.getCurrency());
                        if (ecNode != IDNumberTreeNode.NotFoundTreeNode) {
                            setValueOnModel("sourcecurrency", ecNode.getId());
                        }
                    }
                    Map<String, Long> param = getQueryParam();
                    boolean isAutoConvert = ExchangeQueryHelper.getAutoConvert(param.get(model_id), param.get(scene_id), param.get(year_id), param.get(period_id), SimpleVo.newOne(currentOrgNode));
                    getView().setEnable(!isAutoConvert, "sourcecurrency");
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String itemkey = control.getKey();
        // The order matters: currencies present and concrete, then distinct, then merge status.
        // The first KDBizException skips the rest and shows as a tip, and the dialog stays open.
        if ("btn_ok".equals(itemkey)) {
            try {
                this.checkCurrencyValueNotEmpty();
                this.checkCurrencyIsNotSame();
                checkPCMergeStatus();
                getView().returnDataToParent(getCurrentConvertPath());
                getView().close();
            } catch (KDBizException e) {
                getView().showTipNotification(e.getMessage());
            }
        }
    }

    /**
     * Required by ISingleMemberF7Handle; no extra filtering is applied before a currency selector
     * opens.
     */
    @Override
    public void beforeSingleMemberF7Select(BeforeF7SelectEvent e) {
    }

    /**
     * Writes isautoconvert and convertpath 2, then defaults both currencies. With automatic
     * conversion only the target stays editable; otherwise both are editable.
     */
    private void setModelValue(boolean isautoconvert, Map<String, Long> param) {

        setValueOnModel("isautoconvert", isautoconvert);
        setValueOnModel("convertpath", 2);
        Long orgId = param.get(org_id);
        Long yearId = param.get(year_id);
        Long periodId = param.get(period_id);
        // default source currency: the organization's own currency
        DynamicObject ecobj = OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(orgId, yearId, periodId);
        if (Objects.nonNull(ecobj)) {
            this.setValueOnModel("sourcecurrency", ecobj.getLong("id"));
            // remember the organization's own currency
            getPageCache().put(CUR_EC, ecobj.getString("number"));
        }
        // default target currency: the parent's currency
        DynamicObject pcobj = OrgCurrencyServiceHelper.getParentCurrencyDynByIdThrow(orgId, yearId, periodId);
        if (Objects.nonNull(pcobj)) {
            this.setValueOnModel("targetcurrency", pcobj.getLong("id"));
        }

        if (isautoconvert) {
            getView().setEnable(false, "sourcecurrency");
            getView().setEnable(true, "targetcurrency");
        } else {
            getView().setEnable(true, "sourcecurrency", "targetcurrency");
        }
    }

    /**
     * Fetches the merge status for the chosen target currency within the dialog's model,
     * organization, scenario, year and period. A submitted PcFlow refuses the conversion, while a
     * missing status imposes no restriction.
     */
    private void checkPCMergeStatus(){
        long modelId  = (long) getQueryParam().get(model_id);
        long orgId  = (long) getQueryParam().get(org_id);
        long sceneId = (long) getQueryParam().get(scene_id);
        long yearId = (long) getQueryParam().get(year_id);
        long periodId = (long) getQueryParam().get(period_id);

        DynamicObject targetCurrencyDy = (DynamicObject) getModel().getValue("targetcurrency");
        // targetcurrency is non-null here because click runs checkCurrencyValueNotEmpty first.
        String targetCurrencyNumber = targetCurrencyDy.getString("number");

        McStatus status = McStatus.getMcStatusByCurrencyNumber(modelId, orgId, sceneId, yearId, periodId, targetCurrencyNumber);
        if (status != null && status.getPcFlow().isSubmit()){
            throw new KDBizException(ResManager.loadKDString("\u5f53\u524d\u6298\u7b97\u5e01\u5728\u667a\u80fd\u5408\u5e76\u7684\u6298\u7b97\u5e01\u6d41\u7a0b\u72b6\u6001\u4e3a\u5df2\u9501\u5b9a\uff0c\u4e0d\u5141\u8bb8\u6298\u7b97\u3002", "ReportConvertPlugin_3", "fi-bcm-formplugin"));
        }
    }

    private ReportConvertParam getCurrentConvertPath() {
        // Position carries meaning: index 0 is the source and index 1 the target. Both fields were
        // already verified as set.
        List<Pair<Long, String>> path = new ArrayList<>(2);
        path.add(getCurrencyIdAndNumberByKey("sourcecurrency"));
        path.add(getCurrencyIdAndNumberByKey("targetcurrency"));
        String cvtScope = (String)this.getModel().getValue("cvtscope");
        return new ReportConvertParam(path, cvtScope);
    }

    private void checkCurrencyValueNotEmpty() {
        DynamicObject source = (DynamicObject) getModel().getValue("sourcecurrency");
        DynamicObject target = (DynamicObject) getModel().getValue("targetcurrency");
        // A missing currency is reported before any member checks.
        if (source == null || target == null) {
            throw new KDBizException(ResManager.loadKDString("\u5b58\u5728\u672a\u8bbe\u7f6e\u7684\u5e01\u79cd\u3002", "ReportConvertPlugin_0", "fi-bcm-formplugin"));
        }else{
            String sourceCurNumber = source.getString("number");
            String targetCurNumber = target.getString("number");
            String cvtScope = (String)this.getModel().getValue("cvtscope");
            boolean isSingleOrgCvt = ConvertServiceHelper.isSingleOrgConvert(cvtScope);
            // The source must be a leaf and may not be PC, DC or OC. EC is rejected only for
            // single-organization scope, since other scopes set EC as the source themselves. E.g.
            // source EC passes with a multi-organization scope but fails with single-organization
            // scope.
            if (!source.getBoolean("isleaf") ||
                    !((!isSingleOrgCvt || !"EC".equals(sourceCurNumber))
                            && !"PC".equals(sourceCurNumber)
                            && !"DC".equals(sourceCurNumber)
                        && !"OC".equals(sourceCurNumber))) {
                throw new KDBizException(ResManager.loadKDString("\u6298\u7b97\u524d\u5e01\u79cd\uff0c\u8bf7\u9009\u62e9\u5177\u4f53\u5e01\u79cd\u3002", "ReportConvertPlugin_6", "fi-bcm-formplugin"));
            }else if (!target.getBoolean("isleaf")
                        || ("EC".equals(targetCurNumber)
                            || "PC".equals(targetCurNumber)
                            || "DC".equals(targetCurNumber)
                            || "OC".equals(targetCurNumber))) {
                throw new KDBizException(ResManager.loadKDString("\u6298\u7b97\u540e\u5e01\u79cd\uff0c\u8bf7\u9009\u62e9\u5177\u4f53\u5e01\u79cd\u3002", "ReportConvertPlugin_7", "fi-bcm-formplugin"));
            }
            // for a single organization the target must not be the organization's own currency
            if (isSingleOrgCvt && Objects.equals(targetCurNumber, getPageCache().get(CUR_EC))) {
                throw new KDBizException(ResManager.loadKDString("\u6298\u7b97\u540e\u5e01\u79cd\u4e0d\u5141\u8bb8\u4e3a\u5f53\u524d\u7ec4\u7ec7\u672c\u4f4d\u5e01\u3002", "ReportConvertPlugin_5", "fi-bcm-formplugin"));
            }
        }
    }

    private void checkCurrencyIsNotSame() {
        // Compares member ids. The 0 fallback for an empty field cannot occur here, because
        // checkCurrencyValueNotEmpty runs first.
        if (getCurrencyIdFromModel("sourcecurrency").equals(getCurrencyIdFromModel("targetcurrency"))) {
            throw new KDBizException(ResManager.loadKDString("\u6298\u7b97\u524d\u540e\u5e01\u79cd\u76f8\u540c\uff0c\u4e0d\u6267\u884c\u6298\u7b97\uff0c\u5982\u9700\u6298\u7b97\uff0c\u8bf7\u68c0\u67e5\u5e76\u4fee\u6539\u6298\u7b97\u5e01\u79cd\u3002", "ReportConvertPlugin_2", "fi-bcm-formplugin"));
        }
    }

    private Long getCurrencyIdFromModel(String f7Key) {
        Object o = this.getModel().getValue(f7Key);
        // The conditional yields a primitive long that is boxed to Long, so equals in
        // checkCurrencyIsNotSame compares values.
        return o != null ? ((DynamicObject) o).getLong("id") : 0;
    }

    private Pair<Long, String> getCurrencyIdAndNumberByKey(String key) {
        DynamicObject curr = (DynamicObject) getModel().getValue(key);
        return Pair.onePair(curr.getLong("id"), curr.getString("number"));
    }

    /**
     * Each call builds a fresh map from the custom parameters; an absent parameter maps to null,
     * and callers that unbox it to long need it present.
     */
    private Map<String, Long> getQueryParam() {
        Map<String, Long> map = new HashMap<>();
        map.put(model_id, (Long) getFormCustomParam(model_id));
        map.put(scene_id, (Long) getFormCustomParam(scene_id));
        map.put(year_id, (Long) getFormCustomParam(year_id));
        map.put(period_id, (Long) getFormCustomParam(period_id));
        map.put(org_id, (Long) getFormCustomParam(org_id));
        return map;
    }

    private IDNumberTreeNode getCurrentOrgNode() {
        long modelId = (long) getQueryParam().get(model_id);
        long orgId = (long) getQueryParam().get(org_id);
        return MemberReader.findEntityMemberById(modelId, orgId);
    }

    private void showOrgScope(boolean isShowOrgScope) {
        IDNumberTreeNode currentOrgNode = getCurrentOrgNode();
        // The two org-scope panels appear only when requested and the current organization is not
        // a leaf, i.e. has child members.
        this.getView().setVisible(isShowOrgScope && !currentOrgNode.isLeaf(), "flexpanelap5", "flexpanelap6");
    }
}
