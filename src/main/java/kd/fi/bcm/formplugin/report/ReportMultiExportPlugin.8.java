package kd.fi.bcm.formplugin.report;
import com.google.common.collect.Lists;

import java.io.ByteArrayOutputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.util.dynamicobject.DynamicObjectCollectionUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.fi.bcm.formplugin.report.export.FileInfo;
import kd.fi.bcm.formplugin.report.export.csv.ReportExportCsvFileTaskService;

/**
 * 报表多组织导出
 *
 */
public class ReportMultiExportPlugin extends AbstractBaseFormPlugin {

    /**
     * LinkedHashMap keeps the insertion order of xlsx, xls, zip for anything that lists these
     * choices.
     */
    protected static final Map<String,String> fileTypeMap= new LinkedHashMap<>(3);
    String excelfiletype;
    String rptType=null;
    protected DynamicObjectCollection orgDoc;
    /**
     * Export defaults to type "3" (.xlsx) until it is changed.
     */
    protected String filetype="3";

    static {
        fileTypeMap.put("3", ResManager.loadKDString("Microsoft Excel 工作表 (.xlsx)","ReportMultiExportPlugin_43","fi-bcm-formplugin"));
        fileTypeMap.put("0",ResManager.loadKDString("Microsoft Excel 97-2003 工作表 (.xls)","ReportMultiExportPlugin_42","fi-bcm-formplugin"));
        fileTypeMap.put("4",ResManager.loadKDString("文件包 (*.zip)","ReportMultiExportPlugin_44","fi-bcm-formplugin"));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);

        String callBackId = evt.getCallBackId();

        // The export runs only when this callback id is answered with Yes. Any other answer leaves
        // the cached service in place.
        if ("templateversion_confirm".equals(callBackId) && MessageBoxResult.Yes == evt.getResult()){
            dispatchService();
        }
    }

    private void dispatchService(){
        String serviceStr = getPageCache().get("service");
        if (StringUtils.isNotEmpty(serviceStr)) {
            // The service was serialized into the page cache before the confirm box. It is removed
            // only after dispatch returns, so if dispatch throws the entry stays.
            ReportMultiExportService service = (ReportMultiExportService) ObjectSerialUtil.deSerializedBytes(serviceStr);
            dispatch(service);
            getPageCache().remove("service");
        }
    }

    public ReportMultiExportService getTaskComsumerService() {
        NewReportMultiExportService service = new NewReportMultiExportService();
        // The CSV task service is used only when excelfiletype is "3" and filetype is "4". Every
        // other combination gets the NewReportMultiExportService built above.
        if("3".equals(excelfiletype)
                && "4".equals(filetype)){
            // .xlsx 选择csv生成
            return new ReportExportCsvFileTaskService();
        }
        return service;
    }

    public String getTaskClassName() {
        return "kd.fi.bcm.formplugin.report.ReportMultiExportTask";
    }

    public String getTaskClassNameV0() {
        return "kd.fi.bcm.formplugin.report.ReportMultiExportTaskV0";
    }

    /**
     * 通用操作名称
     *
     * @return {@link String}
     */
    public String getTaskJobInfoName(){
        return ResManager.loadKDString("任务执行进度","ReportMultiExportPlugin_47", "fi-bcm-formplugin");
    }

    private void dispatch(ReportMultiExportService service) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId(getView().getFormShowParameter().getServiceAppId());
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(getTaskJobInfoName());
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname(getTaskClassName());
        Map<String, Object> params = new HashMap<>();
        params.put("time", 100);
        params.put("service", toByteSerialized(service));
        jobInfo.setParams(params);
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setRunByUserId(getUserId());
        // 注册监听器
        CloseCallBack closeCallBack  = new CloseCallBack(this, "taskcloseback");
        dispatch(jobInfo, getView(), closeCallBack);
    }
    public void dispatch(JobInfo jobInfo, IFormView view, CloseCallBack closeCallBack) {
        JobFormInfo clientJobInfo = new JobFormInfo(jobInfo);
        clientJobInfo.setCloseCallBack(closeCallBack);
        clientJobInfo.setCanBackground(true);
        clientJobInfo.setCanStop(true);
        clientJobInfo.setTimeout(14400);
        // 设置父页面 ID
        clientJobInfo.setParentPageId(this.getView().getPageId());
        // 设置进度条处理类
        clientJobInfo.setClickClassName("kd.fi.bcm.formplugin.report.ReportExportTaskClickPlugin");
        JobForm.dispatch(clientJobInfo, view);
    }

    private void checkOrgForJQ(DynamicObjectCollection orgs){
        Long isSchemeId = getIsSchemeId();
        Set<Long> mappingOrgs = new HashSet<>(10);
        Set<Long> assignIds = new HashSet<>(10);
        Set<Long> selectOrgs = new HashSet<>(10);
        QueryServiceHelper.query("bcm_issinglemap","targmembid",new QFilter[]{new QFilter("schemeid","=",isSchemeId)}).forEach(dyn -> {
            mappingOrgs.add(dyn.getLong("targmembid"));
        });

        DynamicObjectCollection assignOrgs = QueryServiceHelper.query("bcm_isschemeassignentity", "entity.id,entity.number,range,applytype", new QFilter[]{new QFilter("model", "=", getModelId()), new QFilter("scheme", "=", isSchemeId)},"scheme, applytype desc");
        for (DynamicObject dyn: assignOrgs) {
            String applytype = dyn.getString("applytype");
            new MembRangeItem("bcm_entitymembertree",dyn.getLong("entity.id"),dyn.getString("entity.number"),dyn.getInt("range"),false,getModelId()).matchItems(item -> {
                // 这个是实际基础成员的id,存在本身子节点返回的成员id是合并成员，需由基础成员区匹配
                Long orgId = LongUtil.toLong(item.id);
                Set<Long> orgIds = new HashSet<Long>(16);
                orgIds.add(orgId);
                orgIds = getBaseIdSet(orgIds);
                // Rows with applytype "0" remove ids, and a removal only cancels ids already
                // added. That is why the query sorts applytype descending: the exclusions run
                // after the additions.
                if ("0".equals(applytype)) {
                    assignIds.removeAll(orgIds);
                } else {
                    assignIds.addAll(orgIds);
                }
            });
        }
        for (DynamicObject orgentry : orgs) {
            DynamicObject org= orgentry.getDynamicObject("org_number");
            new MembRangeItem("bcm_entitymembertree",org.getLong("id"),org.getString("number"),orgentry.getInt("membrange"),false,getModelId()).matchItems(item -> {
                selectOrgs.add(LongUtil.toLong(item.id));
            });
        }
        // Selected and mapped ids are also turned into base ids, so all three sets in the filter
        // below compare base ids.
        Set<Long> newSelectOrgs = getBaseIdSet(selectOrgs);
        Set<Long> newMappingOrgs =getBaseIdSet(mappingOrgs );
        // An org survives only if its base id is both mapped in the scheme's single-map table and
        // left in the assigned set, so an org that is mapped but not assigned (or the reverse) is
        // dropped.
        newSelectOrgs.removeIf(id->!newMappingOrgs.contains(id) || !assignIds.contains(id) );
        if (newSelectOrgs.isEmpty()){
            throw new KDBizException(ResManager.loadKDString("所选组织全部未分配集成方案或者未在集成方案维度组合映射中维护，请检查。","ReportMultiExportPlugin_39", "fi-bcm-formplugin"));
        }
    }

    private Set<Long> getBaseIdSet(Set<Long> selectOrgs) {
        //转成基础成员数据
        String modelCube = MemberReader.findModelNumberById(this.getModelId());
        Set<Long> newSet =new HashSet<>(10);
        if (selectOrgs.isEmpty()){
            return newSet;
        }
        for (Long id :selectOrgs){
            //合并数据转成基础数据集合
            IDNumberTreeNode entityMemberById = MemberReader.findEntityMemberById(modelCube, id);
            // An id of -1 means the member was not found, and that id is skipped. An empty input
            // returns an empty set without reading the model.
            if (entityMemberById.getId() != -1L) {
                newSet.add(entityMemberById.getBaseTreeNode().getId());
            }
        }
        return newSet;
    }

    boolean unweave=false;
    protected List<String> rNumbers =new ArrayList<>(16);


    public void downloadFile(ByteArrayOutputStream oo, FileInfo fileInfo){
        TempFileCache cache =  CacheFactory.getCommonCacheFactory().getTempFileCache();
        String zipUrl = cache.saveAsUrl(fileInfo.getFileName()+".zip", oo.toByteArray(),100);
        downloadFile(zipUrl,"bcm_report_list","47150e89000000ac");
    }

    public DynamicObjectCollection checkCommonFilterNullValue(){
        // All five fields are required. The loading mask is hidden before throwing so it does not
        // stay on screen after the error.
        if (getModel().getValue("startyear") == null || getModel().getValue("endyear") == null || getModel().getValue("startperiod") == null || getModel().getValue("endperiod") == null || getModel().getValue("currency") == null) {
            getView().hideLoading();
            throw new KDBizException(ResManager.loadKDString("财年期间不可为空。","ReportMultiExportPlugin_15","fi-bcm-formplugin"));
        }

        DynamicObjectCollection orgDoc_entry = getModel().getEntryEntity("orgentry");
        // This returns a new collection holding the same row objects as the entry. The orgDoc
        // field is not assigned here.
        DynamicObjectCollection orgDoc = new DynamicObjectCollection();

        for(DynamicObject org: orgDoc_entry){
            orgDoc.add(org);
        }

        if (orgDoc.isEmpty()){
            getView().hideLoading();
            throw new KDBizException(ResManager.loadKDString("组织不可为空。","ReportMultiExportPlugin_16","fi-bcm-formplugin"));
        }

        return orgDoc;
    }
    private final  HashMap<String, DataTypeAcctCacheInfo> dataTypeMap = new HashMap<>(16);

    public void initAuditMember(Map<String, DynamicObject> map) {
        // 审计比选项
        String reportdata = (String) getModel().getValue("reportdata");
        String number;
        // reportdata must be non-null, because switching on a null String throws
        // NullPointerException. Any value other than "0" or "1" maps to "ATTotal".
        switch (reportdata) {
            case "0":
                number = "EntityInput";
                break;
            case "1":
                number = "ADJE";
                break;
            case "2":
                number = "ATTotal";
                break;
            default:
                number = "ATTotal";
        }
        DynamicObject dy = map.get(number);
        // Members are cached in the caller's map by number, so each number is looked up once per
        // map.
        if (dy == null) {

            boolean existAuditTrailDimension = MemberReader.isExistAuditTrailDimension(getModelId());
            if (existAuditTrailDimension) {
                QFilter filter1 = new QFilter("model", "=", getModelId());
                QFilter filter2 = new QFilter("number", "=", number);
                DynamicObject memDy = BusinessDataServiceHelper.loadSingleFromCache("bcm_audittrialmembertree", new QFilter[]{filter1, filter2});
                audittrial = memDy;
            } else {
                audittrial = BusinessDataServiceHelper.newDynamicObject("bcm_audittrialmembertree");
                audittrial.set("number",number);
            }
            map.put(number, audittrial);

        } else {
            audittrial = dy;
        }

        ReportDataSelectScheme rdss = ReportDataSelectScheme.getReportDataSelectScheme(getPageCache());
        Map<String, DynamicObject> dimNum2Items = rdss.searchSchemeByNumber(getModel().getValue("reportdata").toString());
        if (dimNum2Items == null) {
            throw new KDBizException(ResManager.loadKDString("请选择报表数据。","ReportMultiExportPlugin_50","fi-bcm-formplugin"));
        }
        // An audit member set in the selected data scheme overrides the one chosen above. The
        // computed member still stays in the map.
        if(dimNum2Items.get(DimTypesEnum.AUDITTRIAL.getNumber()) != null) {
            audittrial = dimNum2Items.get(DimTypesEnum.AUDITTRIAL.getNumber());
        }
    }

    protected DynamicObject audittrial;

    boolean isCsl=true;
    public void initProcessMember(Map<String, DynamicObject> map) {
        String number;
        // isCsl forces "CSTE". Otherwise the process comes from rptType and the currency number.
        if (isCsl){
            number= "CSTE";
        }else {
            number = getRealProcess();
        }
        DynamicObject dy = map.get(number);
        if (dy == null) {
            QFilter filter1 = new QFilter("model", "=", getModelId());
            QFilter filter2 = new QFilter("number", "=", number);
            DynamicObject memDy = BusinessDataServiceHelper
                    .loadSingleFromCache("bcm_processmembertree", new QFilter[] { filter1, filter2 });
            map.put(number, memDy);
            process = memDy;
        } else {
            process = dy;
        }

    }
    DynamicObject cyObj_view =null;
    private String getRealProcess() {
        // 多流程  汇总
        String processNumber = null;
        String cyNum = cyObj_view.getString("number");
        // rptType must be non-null for this switch. An unknown value leaves processNumber null
        // unless the scheme supplies a process. For example, rptType "1" with currency "EC" gives
        // "ERAdj". "DC" gives "ERpt" for every rptType. Any other currency number takes the LC
        // branch.
        switch (rptType) {
            case "0":
                if ("EC".equals(cyNum)) {
                    processNumber = "EIRpt";
                } else if ("DC".equals(cyNum)) {
                    processNumber = "ERpt";
                } else {
                    // LC
                    processNumber = "IRpt";
                }
                break;
            case "1":
                if ("EC".equals(cyNum)) {
                    processNumber = "ERAdj";
                } else if ("DC".equals(cyNum)) {
                    processNumber = "ERpt";
                } else {
                    processNumber = "RAdj";
                }
                break;
            case "2":
                if ("EC".equals(cyNum)) {
                    processNumber = "ERpt";
                } else if ("DC".equals(cyNum)) {
                    processNumber = "ERpt";
                } else {
                    processNumber = "Rpt";
                }
                break;
            default:
                break;
        }
        ReportDataSelectScheme rdss = ReportDataSelectScheme.getReportDataSelectScheme(getPageCache());
        Map<String, DynamicObject> dimNum2Items = rdss.searchSchemeByNumber(getModel().getValue("reportdata").toString());
        // A process member set in the data scheme takes precedence over the one derived from
        // rptType.
        if (dimNum2Items.get(DimTypesEnum.PROCESS.getNumber()) != null) {
            return  dimNum2Items.get(DimTypesEnum.PROCESS.getNumber()).getString("number");
        }
        return processNumber;
    }
    protected DynamicObject process;

    public boolean isCsl(String formBcmCslreportList, String parentFormId) {
        // formBcmCslreportList must be non-null, or this throws NullPointerException. parentFormId
        // may be null.
        return formBcmCslreportList.equals(parentFormId);
    }

    private static final NumberFormat format;
    static {
        format = NumberFormat.getInstance();
        format.setGroupingUsed(true);
    }
    public void refreshSpread(String fileName, byte[] bytes) {
    }

    String fileruleStr=null, sheetruleStr=null, filetxt=null, sheettxt =null;
    DynamicObject scene_view, cslScheme_view;

    /**
     * 根据选择的年份过滤年份数据
     */
    private List<DynamicObject> getEffectiveYear() {
        String selectProperties = "id,number,name,dimension.membermodel";
        DynamicObject startYear = (DynamicObject) getModel().getValue("startyear");
        DynamicObject endYear = (DynamicObject) getModel().getValue("endyear");
        QFilter filter3 = new QFilter("model", "=", getModelId());
        // Year numbers are compared as strings, so the range is lexicographic and inclusive at
        // both ends.
        QFilter filter1 = new QFilter("number", ">=", startYear.getString("number"));
        QFilter filter2 = new QFilter("number", "<=", endYear.getString("number"));
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bcm_fymembertree", selectProperties, new QFilter[]{filter3, filter1, filter2});
        return Lists.newArrayList(map.values());
    }

    /**
     * 根据选择的期间过滤期间数据
     */
    public List<DynamicObject> getEffectivePeriod() {
        String selectProperties = "id,number,name,dimension.membermodel,effmonth,effday,expmonth,expday";
        DynamicObject scenarioDy = (DynamicObject) getModel().getValue("scenario");
        DynamicObjectCollection coll = DimensionServiceHelper.getScenePeriod(getModelId(), scenarioDy.getLong("id"));
        Long[] periodIds = DynamicObjectCollectionUtil.getFieldPKArray(coll, "fbasedataid");
        QFilter filter3 = new QFilter("model", "=", getModelId());
        QFilter filter0 = new QFilter("id", "in", periodIds);
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bcm_periodmembertree", selectProperties, new QFilter[]{filter3, filter0}, "dseq");
        return Lists.newArrayList(map.values());
    }

    public List<DynamicObject> getLargeEffectivePeriod(Collection<DynamicObject> dys) {
        DynamicObject startPeriod = (DynamicObject) getModel().getValue("startperiod");
        String startPNumber = startPeriod.getString("number");
        List<DynamicObject> speriods = new ArrayList<>(dys.size());
        for (DynamicObject dy : dys) {
            // Keeps periods whose number is at or after the start period, using string order. For
            // example, "M10" sorts before "M2", so numbers of different lengths may not follow
            // numeric order.
            if (startPNumber.compareTo(dy.getString("number")) <= 0) {
                speriods.add(dy);
            }
        }
        return speriods;
    }

    public List<DynamicObject> getLessEffectivePeriod(Collection<DynamicObject> dys) {
        DynamicObject endPeriod = (DynamicObject) getModel().getValue("endperiod");
        String endPNumber = endPeriod.getString("number");
        List<DynamicObject> endperiods = new ArrayList<>(dys.size());
        for (DynamicObject dy : dys) {
            // Keeps periods whose number is at or before the end period, using the same string
            // order. This is inclusive of the end.
            if (endPNumber.compareTo(dy.getString("number")) >= 0) {
                endperiods.add(dy);
            }
        }
        return endperiods;
    }

    private Pair<Map<String, List<String>>,Map<String, Set<String>>> queryMapTemplateVersion(Set<String> exportTemplates){
        // The schemename value must parse as a long. Only sheet mappings that are both mapped and
        // in effect are read.
        QFilter qf = new QFilter("scheme","=", Long.parseLong((getModel().getValue("schemename")).toString()))
                .and("mappingstatus","=","1")//已映射
                .and("effectstatus","=","1");//已生效
        DynamicObject[] sheetMapping = BusinessDataServiceHelper.load("bcm_issheetmapping", "id,sheetname,mappingstatus,effectstatus,template,floatmapping", new QFilter[]{qf});
        // 模版版本map  key:模版 value:版本号
        Map<String,List<String>> sheetMap=new HashMap<>(sheetMapping.length);
        // 工作表模版map  key:工作表 value:模版
        Map<String,Set<String>> sheetTemplate=new HashMap<>(16);
        for (DynamicObject object:sheetMapping){
            String templateNum =object.getString("template.number");
            String sheetNum =object.getString("sheetname");
            // Every version of a template is collected, so a template mapped on several sheets can
            // list the same version more than once.
            sheetMap.computeIfAbsent(templateNum,l-> new ArrayList<>());
            List<String> verions=sheetMap.get(templateNum);
            String versionNum =object.getString("template.versionnumber");
            verions.add(versionNum);

            // Every mapped sheet gets an entry, even when none of its templates is being exported.
            // Those sheets end up with an empty set.
            sheetTemplate.computeIfAbsent(sheetNum,s-> new HashSet<>());
            Set<String> templates=sheetTemplate.get(sheetNum);
            // 这里由于存在下拉选模版的情况，需要对上面的模版再次过滤 仅导出 下拉选的模版以及所在工作表的导出
            if (exportTemplates.contains(templateNum)) {
                // Template number and version are joined without a separator, e.g. "T01" and "V2"
                // become "T01V2".
                templates.add(templateNum+versionNum);
            }
        }
        return Pair.onePair(sheetMap,sheetTemplate);
    }
}
