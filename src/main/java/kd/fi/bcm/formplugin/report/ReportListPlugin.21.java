package kd.fi.bcm.formplugin.report;
import com.google.common.base.Joiner;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;
import com.google.common.collect.TreeMultimap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.datalock.StageServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.mergecontrol.MergeControlService;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.util.TemplateStartPeriodUtil;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.StageOpTypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.MethodOpProxy;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.util.TemplateUtil;

/**
 * 报表列表
 */
public class ReportListPlugin extends AbstractBaseListPlugin implements TabSelectListener, TreeNodeClickListener, IRefreshList ,MainPage {

    private static final String period = "period";

    private final MergeControlService mergeService = MergeControlService.getInstance();

    /**
     * 是否打开多期间报表
     */
    private boolean isOpenMultiPeriodReport = false;
    
    private void stageOp(ClosedCallBackEvent evt) {
        @SuppressWarnings("unchecked")
        Map<String, Object> resultMap = (Map<String, Object>) evt.getReturnData();
        if (resultMap == null) {
            return;
        }
        
        String opType = (String) resultMap.get("stageoptype");
        StageOpTypeEnum opEnum = StageOpTypeEnum.getEnumByCode(opType);
        
        // Every code other than BACK, including an unknown one, uses the commit button key for the
        // checks.
        String itemKey = StageOpTypeEnum.BACK == opEnum ? "btn_stageback" : "btn_stagecommit";
        
        // 获取环境信息
        Map<String, Long> idParams = new HashMap<String, Long>(16);
        Map<String, String> numberParams = new HashMap<String, String>(16);
        beforeCheck(idParams, numberParams, itemKey);
        
        // beforeCheck leaves a map empty when its checks fail. Nothing runs then.
        if (idParams.isEmpty() || numberParams.isEmpty()) {
            return;
        }
        
        // The entity is used three times: as the member, as the org, and as the only element of
        // the org list.
        FixedItem fixedItem = FixedItem.newOne(SimpleItem.newOne(idParams.get("model"), numberParams.get("model")),
                SimpleItem.newOne(idParams.get("scenario"), numberParams.get("scenario")),
                SimpleItem.newOne(idParams.get("year"), numberParams.get("year")),
                SimpleItem.newOne(idParams.get("period"), numberParams.get("period")),
                SimpleItem.newOne(idParams.get("entity"), numberParams.get("entity")));
        fixedItem.setOrg(SimpleItem.newOne(idParams.get("entity"), numberParams.get("entity")));
        fixedItem.setOrgList(Collections.singletonList(SimpleItem.newOne(idParams.get("entity"), numberParams.get("entity"))));
        
        // 非本位币种或上级公司币种不能执行合并流程
        IDNumberTreeNode treeNode = MemberReader.findEntityMemberById(idParams.get("model"), idParams.get("entity"));
        String defaultCur = treeNode.getCurrency();
        StringBuilder msg;
        String opTypeText = "";
        String stageId = (String) resultMap.get("stageId");
        if (StringUtils.isNotBlank(stageId)) {
            DynamicObject stage = StageServiceHelper.getStageById(LongUtil.toLong(stageId));
            msg = new StringBuilder(
                    String.format("%1$s|%2$s|%3$s|%4$s|%5$s： ", numberParams.get("scenario"), numberParams.get("year"), numberParams.get("period"),
                            numberParams.get("entity"), stage.getString("name")));
        } else {
            msg = new StringBuilder(String.format("%1$s|%2$s|%3$s|%4$s： ", numberParams.get("scenario"), numberParams.get("year"), numberParams.get("period"),
                    numberParams.get("entity")));
        }
        // With an unknown code only the header text is built. Nothing is executed, shown or
        // logged.
        if (opEnum != null) {
            String parentC = "";
            IDNumberTreeNode parent = treeNode.getParent();
            if (parent != IDNumberTreeNode.NotFoundTreeNode) {
                parentC = parent.getCurrency();
            }
            opTypeText = opEnum.getText();
            // The selected currency must be the entity's own currency, EC, DC, or the parent's
            // currency. Otherwise the call stops before the merge service runs. With no parent,
            // parentC stays "", which matches no currency number.
            if (!Sets.newHashSet(defaultCur, "EC", "DC").contains(numberParams.get("currency"))
                    && (parentC == null || !parentC.equals(numberParams.get("currency")))) {
                getView().showTipNotification(ResManager.loadKDString("非本位币种或上级公司币种，不能执行智能合并流程的提交和打回。", "ReportListPlugin_151",
                        "fi-bcm-formplugin", new Object[0]));
                return;
            }
            // The stage operation runs through MethodOpProxy under the operation item of opEnum.
            ResultBox result = MethodOpProxy.createInstance(getBizAppId(), fixedItem.getModelNum(), this.getClass(), opEnum.getItem())
                    .executeWithResult(() -> mergeService.stageOp(fixedItem, resultMap));
            OPDescMultiLangEnumBridge descBridge;
            if (result.isSuccess()) {
                msg.append(String.format(ResManager.loadKDString("%s成功。", "ReportListPlugin_37", "fi-bcm-formplugin", new Object[0]), opEnum.getText()));
                if (StringUtils.isNotBlank(stageId)) {
                    DynamicObject stage = StageServiceHelper.getStageById(LongUtil.toLong(stageId));
                    descBridge = new OPDescMultiLangEnumBridge("%1$s|%2$s|%3$s|%4$s|%5$s： %6$s成功。", "ReportListPlugin_373", 
                            "fi-bcm-formplugin", new String[] {numberParams.get("scenario"), numberParams.get("year"), numberParams.get("period"),
                            numberParams.get("entity"), stage.getString("name"), opEnum.getText()});
                } else {
                    descBridge = new OPDescMultiLangEnumBridge("%1$s|%2$s|%3$s|%4$s： %5$s成功。", "ReportListPlugin_372", 
                            "fi-bcm-formplugin", new String[] {numberParams.get("scenario"), numberParams.get("year"),
                            numberParams.get("period"), numberParams.get("entity"), opEnum.getText()});
                }
                getView().showSuccessNotification(msg.toString());
            } else {
                msg.append(String.format(ResManager.loadKDString("%s失败。", "ReportListPlugin_59", "fi-bcm-formplugin", new Object[0]), opEnum.getText()));
                // The dialog gets the failure text as a separate detail, so it is shown before
                // being appended to msg.
                getView().showMessage(msg.toString(), result.getMessageText(), MessageTypes.Default);
                msg.append(result.getMessageText());
                if (StringUtils.isNotBlank(stageId)) {
                    DynamicObject stage = StageServiceHelper.getStageById(LongUtil.toLong(stageId));
                    descBridge = new OPDescMultiLangEnumBridge(
                            "%1$s|%2$s|%3$s|%4$s|%5$s： %6$s失败。%7$s", "ReportListPlugin_592", "fi-bcm-formplugin", new String[] { numberParams.get("scenario"),
                            numberParams.get("year"), numberParams.get("period"), numberParams.get("entity"), stage.getString("name"), opEnum.getText(), result.getMessageText() });
                } else {
                    descBridge = new OPDescMultiLangEnumBridge(
                            "%1$s|%2$s|%3$s|%4$s： %5$s失败。%6$s", "ReportListPlugin_593", "fi-bcm-formplugin", new String[] { numberParams.get("scenario"),
                            numberParams.get("year"), numberParams.get("period"), numberParams.get("entity"), opEnum.getText(), result.getMessageText() });
                }
            }
            // One log entry is written for both success and failure.
            writeMultiLangLog(OpNameMultiLangEnumBridge.genOpNameBridge(opEnum.getBridge(), opEnum.getCode()), descBridge);
        }
    }

    private void openMultiPeriodReport(List<Long> periods) {
        // The flag is set even when no periods are given and the method returns at once.
        isOpenMultiPeriodReport = true;
        if (periods == null || periods.isEmpty()) {
            return;
        }
        DynamicObjectCollection periodsObj = QueryServiceHelper.query("bcm_periodmembertree", "name", new QFilter[] {new QFilter("id", "in", periods)}, "number");
        String periodsTemp = "";
        if (periodsObj != null && !periods.isEmpty()) {
            // This strips brackets and the "PlainObject" text from the collection's toString,
            // leaving a readable period list for the log text.
            periodsTemp = periodsObj.toString().replaceAll("(?:\\[|\\]|PlainObject)", "");
        }

        DynamicObject[] templates = getSelectTemplates(true);
        Map<String, Long> filter = getF7id(null);
        List<Long> tmpIds = Arrays.stream(templates).map(t -> t.getLong("template.id")).collect(Collectors.toList());
        Table<Long, Long, Long> result = kd.fi.bcm.business.util.TemplateUtil.getRightTplIdByVBatchPeriod(getModelId(), filter.get("yearf7id"), periods, tmpIds, false);
        
        DynamicObject periodDyna = (DynamicObject) getModel().getValue("period");
        // Removing the current period mutates the caller's list. From here on periods holds only
        // the other periods, and the flag records whether the current one was asked for.
        boolean includeCurrentPeriod = periods.remove(Long.valueOf(periodDyna.getLong("id")));

        // TreeMultimap keeps one value per key among values this comparator calls equal, so in the
        // entity tab two rows with the same template number under one key collapse to one. In the
        // template tab the same happens for rows with the same entity id, compared as strings.
        Comparator<DynamicObject> cp = isSelectEntityTab() ?
                (d1, d2) -> d1.getString("template.number").compareTo(d2.getString("template.number")) :
                (d1, d2) -> d1.getString("entity.id").compareTo(d2.getString("entity.id"));
        // Keys are compared as plain strings. For the entity tab a key is "periodNumber|entityId",
        // for the template tab "periodNumber|templateNumber", so firstEntry below is the
        // lexicographically smallest key.
        TreeMultimap<String, DynamicObject> period2Templates = TreeMultimap.create(Ordering.natural(), cp);
        // 当前期间的打开方式和以前一样
        Map<String, DynamicObject> templateNumMap = new HashMap<>(templates != null ? templates.length : 10);
        if (templates != null) {
            for (DynamicObject t : templates) {
                templateNumMap.put(t.getString("template.number"), t);
                // Current-period rows come straight from the selected list rather than from a
                // query.
                if(includeCurrentPeriod){
                    period2Templates.put(packPeriodAndOrgKey(t), t);
                }
            }
        }
        if(!periods.isEmpty()){
            Set<Long> templateIds = new HashSet<>(10);
            HashMultimap<Long, String> selectOrg2TmplMap = HashMultimap.create();
            Set<Long> selectOrgIds = new HashSet<>(8);
            for (DynamicObject t : templates) {
                selectOrgIds.add(t.getLong("entity.id"));
            }
            // The map is keyed by base member ids. selectOrg2TmplMap, orgrange and the report
            // queries below all work on these base ids, not on the selected entity ids.
            Map<Long, Long> base2ShareOrgMap = getEntityBaseMemberIds(selectOrgIds);
            for (DynamicObject t : templates) {
                selectOrg2TmplMap.put(base2ShareOrgMap.get(t.getLong("entity.id")), t.getString("template.number"));
            }
           for (DynamicObject template : templates) {
                templateIds.add(template.getLong("template.id"));
            }
            Map<String, Long> templateNumber2Id = kd.fi.bcm.business.util.TemplateUtil.getTemplateNumbersByIds(templateIds);
            Set<Long> orgrange = new HashSet<>(base2ShareOrgMap.values());

            if (filter != null) {
                Map<Long, DynamicObject> org_curr = DimensionUtil.getCurrencyDynasByModelId(filter.get("modelf7id"), orgrange, filter.get("yearf7id"), filter.get("periodf7id"));
                QFBuilder qf = new QFBuilder();
                qf.add("model", "=", filter.get("modelf7id"));
                qf.and("fyear", "=", filter.get("yearf7id"));
                qf.and("period", "in", periods);
                qf.and("scene", "=", filter.get("scenariof7id"));
                qf.add("template.number", "in", templateNumber2Id.keySet());
                boolean isEC = isSelectEC();
                String selector = getRptSelector();
                for (Long org : orgrange) {
                    QFBuilder qftemp = new QFBuilder();
                    qftemp.add("entity", "=", org);
                    // In EC mode each org is queried in its own currency from org_curr. Otherwise
                    // every org uses the single selected currency.
                    qftemp.and("currency", "=", isEC ? Long.valueOf(org_curr.get(org).getLong("id")) : filter.get("currencyf7id"));
                    qftemp.and(qf);
                    // One query is sent per org in orgrange.
                    DynamicObjectCollection reportColls = QueryServiceHelper.query(ReportListPlugin.class.getName(), "bcm_reportentity", selector, qftemp.toArray(), null);
                    for (DynamicObject rpt : reportColls) {
                        period2Templates.put(packPeriodAndOrgKey(rpt), trans2ReportListRecord(rpt));
                    }
                }
            }
            aligningTemplate(period2Templates, periods, orgrange, templateNumMap, selectOrg2TmplMap);

            // This runs after alignment, which compares entity ids against the base ids in
            // orgrange.
            change2OriginalEntity(new ArrayList<>(period2Templates.values()));
        }
        period2Templates.asMap().values().forEach(e -> {
            List<DynamicObject> fe = new ArrayList<>(e.size());
            for (DynamicObject report : e) {
                // Only rows whose (period id, template id) has an entry in the table from
                // getRightTplIdByVBatchPeriod are opened. A key whose rows are all filtered out
                // still opens a page with an empty array.
                if (result.get(report.getLong("period.id"), report.getLong("template.id")) != null) {
                    fe.add(report);
                }
            }
            openMultTabReportProcessPage(fe.toArray(new DynamicObject[0]));
        });

        // Only the rows under the first key are logged, not every opened page.
        Collection<DynamicObject> value = period2Templates.asMap().firstEntry().getValue();
        if(value != null && !value.isEmpty()){
            for (DynamicObject item : value) {
                writeMultiLangLog(OpNameMultiLangEnumBridge.genOpNameBridge(OpItemEnum.OPEN_MUTIPERIOD_REPORT.getMultiLangEnumBridge(), OpItemEnum.OPEN_MUTIPERIOD_REPORT.getCode()),
                        new OPDescMultiLangEnumBridge("%1$s %2$s %3$s %4$s%5$s%6$s%7$s%8$s", "ReportListPlugin_672", "fi-bcm-formplugin",
                                new String[] {item.getString("entity.number"), item.getString("entity.name"), item.getString("template.number"), item.getString("template.name"),
                                        OpItemEnum.OPEN_MUTI_PERIOD.getName(), periodsTemp, OpItemEnum.REPORT.getName(), ResultStatusEnum.SUCCESS.getName()}));
            }
        }
    }

    /**
     * 将报表业务对象转换为报表列表对象。
     * @param report 报表业务对象
     */
    private DynamicObject trans2ReportListRecord(DynamicObject report) {
        // Each base data value is a fresh object carrying only the listed fields. It is enough for
        // list display, not a loaded record.
        DynamicObject reportListObject = BusinessDataServiceHelper.newDynamicObject("bcm_reportlistentity");
        trans2ObjectByGivenAndSet(reportListObject, "model", PairList.newWithParam("id", report.getLong("model.id")));
        trans2ObjectByGivenAndSet(reportListObject, "scene", PairList.newWithParam("id", report.getLong("scene.id")));
        trans2ObjectByGivenAndSet(reportListObject, "fyear", PairList.newWithParam("id", report.getLong("fyear.id")));
        trans2ObjectByGivenAndSet(reportListObject, "period", PairList.newWithParam("id", report.getLong("period.id")));
        trans2ObjectByGivenAndSet(reportListObject, "currency", PairList.newWithParam("id", report.getLong("currency.id")));
        trans2ObjectByGivenAndSet(reportListObject, "report",  PairList.newWithParam("id", report.getLong("id")));
        trans2ObjectByGivenAndSet(reportListObject, "entity",  PairList.newWithParam("id", report.get("entity.id")).addPair("number", report.get("entity.number")));
        trans2ObjectByGivenAndSet(reportListObject, "template",PairList.newWithParam("id", report.get("template.id")).addPair("number", report.get("template.number"))
                .addPair("isfintemplate", report.get("template.isfintemplate")));
        return reportListObject;
    }

    private void trans2ObjectByGivenAndSet(DynamicObject target, String tarPropName, PairList<String, Object> values) {
        // The target property must be a BasedataProp, or the cast fails.
        String entity = ((BasedataProp) target.getDataEntityType().getProperties().get(tarPropName)).getBaseEntityId();
        DynamicObject dyna = BusinessDataServiceHelper.newDynamicObject(entity);
        // Only the given pairs are set. All other fields stay at their defaults.
        values.forEach(v -> dyna.set(v.p1, v.p2));
        target.set(tarPropName, dyna);
    }

    /**
     * 将多期间模式下打开的报表按照期间顺序用不打开的模板和公司补齐，其中包含当前期间
     * @param period2Templates
     * @param period
     * @param orgrange
     * @param selectTmplNumMap
     * @param selectOrg2TmplMap
     */
    private void aligningTemplate(TreeMultimap<String, DynamicObject> period2Templates, List<Long> period, Set<Long> orgrange
             , Map<String, DynamicObject> selectTmplNumMap, HashMultimap<Long, String> selectOrg2TmplMap) {
        // The periods list no longer holds the current period, so only the other periods are
        // aligned. Each pair is [periodId, orgId] in the entity tab or [periodId, templateNumber]
        // in the template tab.
        List<List<Object>> cartesList = Lists.cartesianProduct(period, isSelectEntityTab() ? new ArrayList(orgrange) : new ArrayList(selectTmplNumMap.keySet()));//实际选中的公司和模板
        //为每一个期间提供补齐的模板或公司，是它们的笛卡尔集
        CloneUtils clone = new CloneUtils(true, true);
        List<DynamicObject> notExistRecords = null;
        // A template id without an entry here has no distribution limit and applies to every org.
        Map<Long, Set<Long>> distributeMap = getDistributeMapFromCacheNew(getModelId(),new HashSet<>(Lists.transform(new ArrayList<>(selectTmplNumMap.values()), d -> d.getLong("template.id"))), orgrange);
        DynamicObject modelDo = EntityVersioningUtil.getModelFilter(getModelId());
        Map<Long, List<DynamicObject>> templateGroups = kd.fi.bcm.business.util.TemplateUtil.getAllInPeriodTmpl(selectTmplNumMap.values().stream().map(t -> t.getLong("template.id")).collect(Collectors.toSet()));
        String yearNum = ((DynamicObject)getModel().getValue("year")).getString("number");
        Map<Long, DynamicObject> id2Periods = EntityVersioningUtil.mapIdPeriod2Entity(getModelId());
        for (List<Object> item : cartesList) { //这里item的格式为 [periodid， templatenumber| orgid]
            // This key must have the same format as packPeriodAndOrgKey, or filler rows would land
            // under keys the queried reports never use.
            String key = joiner(Arrays.asList(getPeriodNumber((Long) item.get(0)), item.get(1)));
            Map<Object, DynamicObject> templateNumber2DynaMap = templateNumber2DynaMap(period2Templates.get(key));
            if (isSelectEntityTab()) {
                notExistRecords = selectTmplNumMap.values().stream().filter(p -> !templateNumber2DynaMap.containsKey(p.getString("template.number"))).collect(Collectors.toList());
                notExistRecords.forEach(r -> {
                    Set<Long> dispenseOrgIds1 = distributeMap.get(r.getLong("template.id"));
                    // Precedence is (a && b) || c. A template with distribution rows is skipped
                    // for orgs outside them, and any template not selected for this org is
                    // skipped. HashMultimap.get returns an empty set for an unknown org, so that
                    // org is skipped too.
                    if (dispenseOrgIds1 != null && !dispenseOrgIds1.contains(item.get(1)) || !selectOrg2TmplMap.get((Long)item.get(1)).contains(r.getString("template.number"))) {
                        return;
                    }
                    DynamicObject copy = (DynamicObject) clone.clone(r);
                    // A null report id marks a filler row with no saved report behind it.
                    copy.set("report.id", null);
                    copy.set("period.id", item.get(0));
                    copy.set("entity.id", item.get(1));
                    period2Templates.put(key, copy);
                    //处理分割模板
                    for (DynamicObject t : templateGroups.get(r.getLong("template.id"))) {
                        DynamicObject periodDo = id2Periods.get(item.get(0));
                        Date firstDate = EntityVersioningUtil.getFilterDay(true, modelDo, yearNum, periodDo);
                        Date lastDate = EntityVersioningUtil.getFilterDay(false, modelDo, yearNum, periodDo);
                        if( TemplateStartPeriodUtil.isRangeForStartPeriod(getModelId(), firstDate, lastDate, t , periodDo, null)){
                            copy.set("template.id", Long.valueOf(t.getLong("id")));
                        }
                    }
                });
            } else {
                List<Long> notExistOrgRecords = orgrange.stream().filter(p -> !templateNumber2DynaMap.containsKey(p)).collect(Collectors.toList());
                Set<Long> dispenseOrgIds = null;
                for (Long org : notExistOrgRecords) {
                    DynamicObject copy;
                    DynamicObject template = selectTmplNumMap.get(item.get(1));
                    dispenseOrgIds = distributeMap.get(template.getLong("template.id"));
                    if (dispenseOrgIds != null && !dispenseOrgIds.contains(org) || !selectOrg2TmplMap.get(org).contains(template.getString("template.number"))) {
                        continue;
                    }
                    copy = (DynamicObject) clone.clone(template);
                    copy.set("report.id", null);
                    copy.set("period.id", item.get(0));
                    copy.set("entity.id", org);
                    period2Templates.put(key, copy);
                }
            }
        }
    }

    /**
     * 将查询得到的报表或通过报表映射的dynamicobject对象转换为key为其id或number（根据是否是entity-tab或template-tab页的模式而定），即将一个dynamic应对多个模板
     * @param it 报表或者报表模型对象
     */
    private Map<Object, DynamicObject>  templateNumber2DynaMap(Iterable<DynamicObject> it){
        Map<Object, DynamicObject> templateNumMap = new HashMap<>(16);
        // Within one key, a later row with the same template number or entity id replaces the
        // earlier.
        it.forEach(dyna -> templateNumMap.put(isSelectEntityTab() ? dyna.getString("template.number") : dyna.getLong("entity.id"), dyna));
        return templateNumMap;
    }

    /**
     * 由期间编码和组织id或模板编码组合成字符串
     * @param dyna
     */
    private String packPeriodAndOrgKey(DynamicObject dyna){
        // A period numbered "P01" gives "P01|1001" for entity id 1001 in the entity tab, and
        // "P01|T01" for template number "T01" in the template tab.
        return joiner(Arrays.asList(getPeriodNumber(dyna.getLong("period.id")),isSelectEntityTab() ?  dyna.getLong("entity.id") : dyna.getString("template.number")));
    }

    private String getModelNum(){
        return((DynamicObject)getModel().getValue("model")).getString("number");
    }

    private String getPeriodNumber(Long periodId){
        // Period numbers are resolved through the member cache of the model currently selected on
        // the form.
        return MemberReader.findPeriodMemberById(getModelNum(), periodId).getNumber();
    }

    private String joiner(List<?> keys){
        return Joiner.on('|').join(keys);
    }

    private String getRptSelector() {
        return "id,template.id,template.number,template.isfintemplate,scene.id,period.id,period.number,fyear.id,fyear.number,model.id,entity.id,entity.number,currency.id,currency.number";
    }

    private boolean isSelectEC() {
        DynamicObject currencyDyna = (DynamicObject) getModel().getValue("currency");
        if (currencyDyna != null) {
            // With no currency selected this returns false, so the single currency from the filter
            // is used.
            return CurrencyEnum.EC.number.equals(currencyDyna.getString("number"));
        }
        return false;
    }
}
