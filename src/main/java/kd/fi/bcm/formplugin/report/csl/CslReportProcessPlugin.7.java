package kd.fi.bcm.formplugin.report.csl;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.container.Tab;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.integrationnew.service.IntegrateDispatcher2;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.MergeDataSourceEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.report.ExtMergeEnum;
import kd.fi.bcm.common.enums.rule.ExecBizRuleActionEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.intergration.util.ISSchemeDataCollectHelper;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.CHKMultiTabReportProcessPlugin;
import kd.fi.bcm.formplugin.report.floatreport.FloatLogicImpl;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.model.IDimension;

/**
 * Consolidation report page plugin. It handles float-cell member input, dialog callbacks (scheme
 * collection, import, table adjustment, enum picking) and the edit lock for the current report.
 */
public class CslReportProcessPlugin extends CHKMultiTabReportProcessPlugin implements MainPage{


    /**
     * Acts only when args is a LinkedHashMap with Integer "r" and "c"; anything else does nothing.
     * Any failure, including a bad cast, is logged and not rethrown.
     */
    public void setItemByNumber(Object args){
        if(args instanceof LinkedHashMap) {
            try {
            LinkedHashMap<String, Object> values = (LinkedHashMap)args;
            int row = (int)((LinkedHashMap<?, ?>) args).get("r");
            int col = (int)((LinkedHashMap<?, ?>) args).get("c");
            String val = (String)((LinkedHashMap<?, ?>) args).get("v");

            PositionInfo ps = TemplateFloatUtil.getPositionInfoByRowAndCol(getSpreadModel(), row, col);
            BasePointInfo refBasePointInfo = TemplateFloatUtil.getBasePointInfoByRowAndCol(getSpreadModel(), row, col);
            RangeModel rangeModel = new RangeModel(col, col, row, row);
            // The map is not Iterable, so this becomes a one-element list holding the whole map.
            List<LinkedHashMap<String, Object>> dataValues = Lists.newArrayList(values);
            // Sets the result and inScopeMember fields, which the save or paste calls below read.
            result =  FloatLogicImpl.getMemObjMapByCells(
                    FloatLogicImpl.getCellDynaDimValues(dataValues, refBasePointInfo, ps), getTemplateModel());
            inScopeMember = FloatLogicImpl.getInScopeMember(this.getSpreadModel(), refBasePointInfo, this.getModelId());
            // When the silent-member flag is on, neither float-member path runs, so only the
            // fields above change.
            if (!ConfigServiceHelper.getGlobalBoolParam(ConfigEnum.IS_SILENTMEM.getNumber())) {
                if (ConfigServiceHelper.getGlobalBoolParam("isNoTipFloatMem")) {
                    FloatLogicImpl.checkAndsaveMember(this, rangeModel.getAreaRangeStr(),this.getSpreadModel(), dataValues
                            , this.getPageCache(), result, inScopeMember);
                } else {
                    FloatLogicImpl.pasteFloat(this, rangeModel.getAreaRangeStr(), this.getSpreadModel(), dataValues
                            , this.getPageCache(), result, inScopeMember);
                }
            }

        } catch (Exception e) {
            log.error(e);
        }
      }
    }

    /**
     * Keyed by dimension number. Viewpoint members are added after page members, so they win when
     * both hold the same dimension.
     */
    protected Map<String, String> getCommonMemberMap(){
        Map<String, String> commonMemberMap = new HashMap<>();
        getSpreadModel().getFilter().getPageDomain().getAllMembers()
                .forEach(m->commonMemberMap.put(m.getDimension().getNumber(), m.getNumber()));

        getSpreadModel().getFilter().getViewPointDomain().getAllMembers()
                .forEach(m->commonMemberMap.put(m.getDimension().getNumber(), m.getNumber()));
        return commonMemberMap;
    }

    private List<String> getAllDim(){
        List<String> allDim = new ArrayList<>();
        // Ordered by dseq, so the list follows the model's dimension order.
        QueryServiceHelper.query("bcm_dimension", "number",
                        new QFilter[]{ new QFilter("model", "=", getModelId()) }, "dseq")
                .forEach(e -> allDim.add(e.getString("number")));
        return allDim;
    }

    /**
     * Collects every data cell under a key like "A:a1,B:b1": members sorted by dimension number,
     * with the trailing comma dropped. Text cells always go to "txt". Numeric cells go to "number"
     * when all members are leaves, otherwise to "number_unleaf". A later cell with the same key
     * overwrites an earlier one.
     */
    private Map<String, Map<String, ? extends Object>> getAllData(){
        Map<String, Map<String, ? extends Object>> data = new HashMap<>();
        Map<String, BigDecimal> numberData = new HashMap<>();
        Map<String, BigDecimal> unleafNumberData =new HashMap<>();
        Map<String, Object> txtData = new HashMap<>();
        StringBuilder sb =new StringBuilder();
        for(PositionInfo p : getSpreadModel().getAreaManager().getPostionInfoSet()){
            String[] range = p.getAreaRange().split(":");
            // Index 0 is the column and index 1 the row, as the loops below use them.
            int[] startXY= ExcelUtils.pos2Point(range[0]).toArray();
            int[] endXY= ExcelUtils.pos2Point(range[1]).toArray();
            for(int r = startXY[1]; r <= endXY[1]; r++){
                for(int c = startXY[0]; c <= endXY[0]; c++){
                    Cell  cell = getEffectiveSheet().getCell(r,c);
                    if(isDiffableCell(cell)){
                        // The builder is shared across cells, so it must be emptied before each
                        // key.
                        sb.setLength(0);
                        cell.getMemberFromUserObject().stream()
                                .sorted((a, b) -> a.getDimension().getNumber().compareTo(b.getDimension().getNumber()))
                                .forEach(m ->sb.append(m.getDimension().getNumber()).append(':').append(m.getNumber()).append(','));
                        // Leaf only when no member matches isNoneLeafOrLableMember.
                        boolean isLeaf = !cell.getMemberFromUserObject().stream().anyMatch(m-> isNoneLeafOrLableMember(m));
                        if(sb.length()>0){
                            if(!cell.getVariant().isNumber()) {
                                // The branches are exclusive, so the trailing comma is deleted
                                // exactly once per cell.
                                txtData.put(sb.deleteCharAt(sb.length() - 1).toString()
                                        , cell.getValue() != null ? cell.getValue().toString() : null);
                            }else{
                                if(isLeaf) {
                                    numberData.put(sb.deleteCharAt(sb.length() - 1).toString()
                                            , cell.getVariant().toBigDecimal());
                                }else{
                                    unleafNumberData.put(sb.deleteCharAt(sb.length() - 1).toString()
                                            , cell.getVariant().toBigDecimal());
                                }
                            }
                        }
                    }
                }
            }
        }
        data.put("number", numberData);
        data.put("number_unleaf", unleafNumberData);
        data.put("txt", txtData);
        return data;
    }

    /**
     * Cells outside the data domain, or with no members, produce no key.
     */
    private boolean isDiffableCell(Cell cell) {
        return cell.isMdDataDomain()
                && cell.getMemberFromUserObject() != null
                && ! cell.getMemberFromUserObject().isEmpty();
    }

    /**
     * The scheme-collect block stands alone. The else-if chain starts at "import", and the
     * table-adjustment, ext-merge and enum handlers are further independent checks.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);

        String actionId = evt.getActionId();
        if("btn_schemecollect".equals(actionId) && evt.getReturnData() != null){
            // 集成采集之前 先将原模版数据清空
            ThreadCache.put("mdsave.ose", OlapSourceEnum.I1);
            callBackAllClean();
            ThreadCache.remove("mdsave.ose");
            Map<String, Pair<Long, String>> currentReportCommonParam4Pair = this.getCurrentReportCommonParam4Pair();
            IDataModel model = this.getModel();
            Pair<Long, String> entityPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Entity.getNumber());
            Pair<Long, String> scene = currentReportCommonParam4Pair.get(SysDimensionEnum.Scenario.getNumber());
            Pair<Long, String> periodPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Period.getNumber());
            Pair<Long, String> yearPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Year.getNumber());
            Pair<Long, String> currencyPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Currency.getNumber());
            DynamicObject currencyDim = model.getDataEntity().getDynamicObject(SysDimensionEnum.Currency.getMemberTreefrom());
            ListSelectedRowCollection selectRows = (ListSelectedRowCollection) evt.getReturnData();
            DynamicObjectCollection col = new DynamicObjectCollection();
            for (DynamicObject schemeDyn : BusinessDataServiceHelper.load(selectRows.stream().map(row -> row.getPrimaryKeyValue()).toArray(),  MetadataServiceHelper.getDataEntityType("bcm_isscheme"))) {
                col.add(schemeDyn);
            }

            // Collection needs the entity, period and year pairs and the currency dimension
            // object. Otherwise only a tip is shown, and the log below is still written.
            if (entityPair == null || periodPair == null || yearPair == null || currencyDim == null) {
                this.getView().showTipNotification(ResManager.loadKDString("视点页面维中不存在组织/期间/财年/币种。", "CslReportProcessPlugin_18", "fi-bcm-formplugin"));
            } else {
                try {
                    Pair<Long, String> _currencyPair = Pair.onePair(currencyDim.getLong("id"), currencyDim.getString("number"));
                    // A false return leads to the background-run tip and an early return. That
                    // skips the refresh, the spread save and the operation log.
                    boolean asyn = IntegrateDispatcher2.submitTask(true, (Long) entityPair.p1, col, _currencyPair, Pair.onePair(this.getModelId(), this.getModelNumber()), scene, currencyPair, yearPair, periodPair, Sets.newHashSet(getTemplateId()), ctx -> {
                        ctx.putCustomParam("isFromProcess", true);
                        ctx.putCustomParam("pageDomain", this.getSpreadModel().getFilter().getPageDomain());
                        ISSchemeDataCollectHelper.collectRpt(ctx, this);
                    });
                    if (!asyn) {
                        this.getView().showTipNotification(ResManager.loadKDString("执行时间较长已进入后台执行中，执行情况请查看具体日志。", "CslReportProcessPlugin_16", "fi-bcm-formplugin"), 3000);
                        return;
                    }
                } catch (Exception e) {
                    // On failure, only the first cause message is shown, and the return skips the
                    // refresh and the log.
                    this.getView().showTipNotification(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
                    return;
                }

                // Refresh first so the spread JSON saved next reflects the collected data.
                this.refresh();
                this.invokeSaveSpreadJsonAfterCalculate();

                this.getView().showSuccessNotification(ResManager.loadKDString("采集完成，相关结果可到集成日志中进行查看。", "CslReportProcessPlugin_17", "fi-bcm-formplugin"), 3000);
            }
            // Reached after the missing-dimension tip or a completed collection. The background
            // and exception paths have already returned.
            Set<String> numbers = col.stream().map(c -> c.getString("number")).collect(Collectors.toSet());
            this.writeMultiLangLog(new OpNameMultiLangEnumBridge("集成取数", "CslReportProcessPlugin_25", "fi-bcm-formplugin", "schemecollect"), new OPDescMultiLangEnumBridge("体系，方案编码：%s，执行成功", "CslReportProcessPlugin_26", "fi-bcm-formplugin", new String[]{String.join(",", numbers)}));
        }if ("import".equals(actionId) && evt.getReturnData() != null) {
            this.getView().showSuccessNotification(ResManager.loadKDString("导入成功", "CslReportProcessPlugin_19", "fi-bcm-formplugin"));
            this.refresh();
        } else if ("extty_callback".equals(actionId)) {
            extTYCallback();
        } else if("mergeByTemplate".equals(actionId)) {
            Object data = evt.getReturnData();
            if (data != null) {
                execMergeSumBYTemplate((Boolean) data);
            }
        } else if("mergesum_callback".equals(actionId)) {
            execMergeSumByTplCallBack();
        }

        if("bcm_tableadjustment_exten".equals(actionId) && evt.getReturnData() != null){
            getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "TableAdjustPlugin_7", "fi-bcm-formplugin"));
            this.refresh();
        }

        if("bcm_tableadjustment".equals(actionId) && evt.getReturnData() != null){
            // Order matters: save business rules, then opening-period data and carry-forward, then
            // refresh. Background colors are set only after the refresh.
            this.execBizRule(ExecBizRuleActionEnum.SAVE.getValue(), false);
            //调整后自动生成期初
            this.generateDataOfCurrPeriodOrYDT();
            this.generateBeginPeriodCarry();
            getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "TableAdjustPlugin_7", "fi-bcm-formplugin"));
            this.refresh();
            //保存完之后重新设置背景色
            setICMemeberBackgroundColor();
        }

        if ("bcm_extmergetype".equals(actionId) && evt.getReturnData() != null) {
            // True only when the returned type equals the KEEPENTITY type.
            this.extTY(ExtMergeEnum.KEEPENTITY.getType().equals(evt.getReturnData().toString()));
        }
        if ("enumTreeF7Param".equals(actionId) && evt.getReturnData() != null) {
            ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection) evt.getReturnData();
            List<Object> ids = listSelectedRows.stream().map(m -> m.getPrimaryKeyValue()).collect(Collectors.toList());
            DynamicObjectCollection enumvalueDoc = QueryServiceHelper.query("bcm_enumvalue_new", "enumvalue,enumitemid",
                    new QFilter("id", "in",ids).toArray());
            if (!enumvalueDoc.isEmpty()) {
                List<String> enumNames = enumvalueDoc.stream().map(e -> e.getString("enumvalue")).collect(Collectors.toList());
                // The separator comes from the enum item of the first row, so all selected values
                // are joined with that one separator.
                Long enumitemId = enumvalueDoc.stream().findFirst().get().getLong("enumitemid");
                DynamicObject enumitemDy = QueryServiceHelper.queryOne("bcm_enumitem_new","multiseparator",new QFilter("id", "=",enumitemId).toArray());
                String multiseparator = enumitemDy.getString("multiseparator");
                String value = String.join(multiseparator, enumNames);
                // The joined value goes into the top-left cell of the current selection, then it
                // is pushed to the client and the model is re-cached.
                if (getSpreadSelector()!= null) {
                    Cell cell = getEffectiveSheet().getCell(getSpreadSelector().getStartRow(), getSpreadSelector().getStartCol());
                    cell.setValue(value);
                    this.invokeJsupdateCellValues(cell.getRow(), cell.getCol(), cell.getValue());
                    this.cacheSpreadModel();
                }
            }
        }
    }

    /**
     * True only when a merge-setting row exists for this org, scenario, year, period and model,
     * and its source is CSTE.
     */
    private boolean checkMergeDataSource() {
        Map<DimTypesEnum, Object> ids = this.getCurrentReportCommonParam("id");
        QFBuilder builder = new QFBuilder();
        Long orgid = Long.valueOf(ids.get(DimTypesEnum.ENTITY).toString());
        IDNumberTreeNode entity = MemberReader.findMemberById(this.getModelId(), "bcm_entitymembertree", orgid);
        // A nonzero copy-from id maps a copied entity back to its base org, so copies share the
        // base org's setting.
        Long baseId = entity.getCopyfromId() != 0L ? entity.getCopyfromId() : entity.getId();
        builder.add("org", "=", baseId);
        builder.add("scenario", "=", ids.get(DimTypesEnum.SCENARIO));
        builder.add("year", "=", ids.get(DimTypesEnum.YEAR));
        builder.add("period", "=", ids.get(DimTypesEnum.PERIOD));
        builder.add("model", "=", this.getModelId());
        DynamicObject dot = QueryServiceHelper.queryOne("bcm_mergesetentity", "mergedatasource", builder.toArray());
        return dot != null && MergeDataSourceEnum.CSTE.getIndex().equals(dot.getString("mergedatasource"));
    }

    /**
     * Non-entity page dimensions are enabled only when an entity exists. The entity page F7 is set
     * from isHwApp only when entity is not also a filter dimension. Filter dimensions are always
     * enabled.
     */
    @Override
    protected void setPageComponentEnable(){
        for(IDimension page : getSpreadModel().getFilter().getPageDomain().getDimensions()){
            String f7key = sugarF7Key(DimEntityNumEnum.getEntieyNumByNumber(page.getNumber()), page.getNumber());
            if(!DimTypesEnum.ENTITY.getNumber().equals(page.getNumber())){
                setRPTEnable(!noEntity(), f7key);
            }else {
                Set<String> nums = getSpreadModel().getFilter().getFilterDomain()
                        .getDimensions().stream().map(d->d.getNumber()).collect(Collectors.toSet());
                if(!nums.contains(page.getNumber())) {
                    setRPTEnable(ConfigServiceHelper.isHwApp(), f7key);
                }
            }
        }

        for(IDimension page : getSpreadModel().getFilter().getFilterDomain().getDimensions()){
            String f7key = sugarF7Key(DimEntityNumEnum.getEntieyNumByNumber(page.getNumber()), page.getNumber());
           setRPTEnable(true, f7key);
        }

        setRPTEnable(!noEntity(), "shortcut_select");
    }

    @Override
    protected void afterSwitchChangeValue(boolean addTabListener){
        // "readytoselect" is consumed once: it is removed before switching, so a repeat call does
        // nothing.
        String tapkey = getPageCache().get("readytoselect");
        if(StringUtils.isNotEmpty(tapkey)){
            // Cleared before the tab switch so the pending switch is not treated as an unsaved
            // edit.
            this.setModified(false);
            getPageCache().remove("readytoselect");
            forcePushCache();
            Tab reporttab = this.getControl("reporttab");
            if(reporttab != null){
                if(addTabListener) {
                    reporttab.addTabSelectListener(this::reportTabSelected);
                }
                reporttab.selectTab(tapkey);
            }
        }
    }

    @Override
    protected void mutexControl() {
        if (!isNeedMutexLock()) {
            return;
        }
        String mutexKey = getMutexKey();
        boolean success = this.requestMutex(mutexKey);
        // The view is locked only when the mutex is refused and the user has open sessions from
        // more than one IP. Then the toolbar gets false and the sheet gets true.
        if (!success && isCurUserMultiIPLogin()) {
            lockToolbar(success);
            lockSheet(!success);
        }
    }

    /**
     * Counts distinct login IPs among up to 10000 sessions with no logout time. More than one
     * distinct value, a null IP included, gives true.
     */
    private boolean isCurUserMultiIPLogin() {
        long currUserId = RequestContext.getOrCreate().getCurrUserId();
        QFilter logouttimeFilter = new QFilter("logouttime", "=", null);
        QFilter userFilter = new QFilter("userid", "=", currUserId);
        DynamicObjectCollection onlineRecords = QueryServiceHelper.query("bos_smc_onlinesession_his",
                "userid,username,loginip,client,logintime", new QFilter[]{logouttimeFilter, userFilter}, "logintime desc", 10000);
        Set<String> ips = onlineRecords.stream().map(m -> m.getString("loginip")).collect(Collectors.toSet());
        log.info(String.join(",", ips));
        if (ips.size() > 1) {
            return true;
        }
        return false;
    }

    private String getMutexKey() {
        Map<DimTypesEnum, Object> map = this.getCurrentReportCommonParam("number");
        String org = map.get(DimTypesEnum.ENTITY).toString();
        String template = String.valueOf(this.getTemplateId());
        String scenario = map.get(DimTypesEnum.SCENARIO).toString();
        String year = map.get(DimTypesEnum.YEAR).toString();
        String period = map.get(DimTypesEnum.PERIOD).toString();
        String currency = map.get(DimTypesEnum.CURRENCY).toString();
        // EC and DC are replaced by the org's actual currency number, so they map to the same key
        // as that currency.
        if ("EC".equals(currency) || "DC".equals(currency)) {
            Map<DimTypesEnum, Object> ids = this.getCurrentReportCommonParam("id");
            DynamicObject memberTree = OrgCurrencyServiceHelper.getOrgModelAndCurrency(Long.valueOf(ids.get(DimTypesEnum.ENTITY).toString()), year, Long.valueOf(ids.get(DimTypesEnum.PERIOD).toString()));
            currency = memberTree.getString("currency.number");
        }
        String isOnlyQuery = (String) this.getView().getFormShowParameter().getCustomParam("isonlyquery");
        // An MD5 of org, template, scenario, year, period, currency and the isonlyquery flag. A
        // missing flag is formatted as "null", so query-only and editing views lock separately.
        return kd.fi.bcm.fel.common.StringUtils.stringToMD5(String.format("%s,%s,%s,%s,%s,%s,%s", org, template, scenario, year, period, currency,isOnlyQuery));
    }

}
