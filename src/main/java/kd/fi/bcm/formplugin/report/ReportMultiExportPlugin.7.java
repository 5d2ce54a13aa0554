package kd.fi.bcm.formplugin.report;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.integrationnew.util.IsRpaSchemeUtil;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.util.TemplateStartPeriodUtil;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.integration.RpaIniFileEnum;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.report.export.FYPeriodPair;
import kd.fi.bcm.formplugin.report.export.TempReportInfo;
import kd.fi.bcm.formplugin.report.util.ReportDataSchemeUtil;

/**
 * 报表打包下载，报表导出成工作簿按照表格式导出报表
 */
public class ReportMultiExportPlugin extends AbstractBaseFormPlugin {

    /**
     * Filled from the serialized iniruleselect page cache entry when that entry exists.
     */
    protected String iniRuleCode = "";
    protected String fileAddress;   // 文件保存地址
    protected String entityflowstatus;    //组织流程状态
    public boolean isPackDownload = false;  // 是否打包下载
    protected boolean isExportINI = false;  // 文本文件为INI格式
    protected boolean isMergeINI = false;   // 需合并INI文件
    protected boolean isExportXml = false;  // 文本文件为XML格式
    protected boolean isFormatEnum = false; // 扩展枚举

    Map<String, Map<String, String>> jqOrgMappingsingleMap = new HashMap<>(16);
    Map<String, Set<String>> reportData2OrgMap = new HashMap<>(16);

    boolean unweave = false;

    boolean isCsl = true;

    DynamicObject cyObj_view = null;
    String fileruleStr  = null;
    String sheetruleStr = null;
    String filetxt      = null;
    String sheettxt     = null;
    DynamicObject scene_view;
    DynamicObject cslScheme_view;

    /**
     * 打开文件命名规则、sheet名称命名规则或INI命名规则界面
     */
    public void showFileSheetNameRuleView(String key) {
        FormShowParameter fp = new FormShowParameter();
        fp.setFormId("bcm_filesheetnamerule");
        fp.getOpenStyle().setShowType(ShowType.Modal);
        final CloseCallBack closeCallBack = new CloseCallBack(this, key);
        fp.setCloseCallBack(closeCallBack);
        Map<String, Object> params = new HashMap<>(16);
        params.put("filestyle", getModel().getValue("excelfiletype"));
        // The flag is passed only when true. Otherwise the dialog receives no isFromWorkPaper key.
        if (isFromWorkPaper()) {
            params.put("isFromWorkPaper", isFromWorkPaper());
        }
        if ("fileclick".equals(key)) {
            params.put("connectstr", getPageCache().get("connectstr"));
            params.put("txt", getPageCache().get("fileruletxt"));
            params.put("defaultruleselect", getPageCache().get("fileruleselect"));
            params.put("issheetclick", Boolean.FALSE);
            // File style "3" is the integration export, which the rule dialog treats as an RPA
            // scheme.
            if ("3".equals(params.get("filestyle"))) {
                params.put("isRpaSchemeType", "1");
            }
            fp.setCaption(ResManager.loadKDString("文件命名规则-文件名",
                    "ReportMultiExportPlugin_12", "fi-bcm-formplugin", new Object[0]));
        } else if ("sheetclick".equals(key)) {
            params.put("connectstr", getPageCache().get("sheetconectstr"));
            params.put("txt", getPageCache().get("sheetruletxt"));
            params.put("defaultruleselect", getPageCache().get("sheetruleselect"));
            params.put("issheetclick", Boolean.TRUE);
            fp.setCaption(ResManager.loadKDString("文件命名规则-文件内sheet工作表名",
                    "ReportMultiExportPlugin_13", "fi-bcm-formplugin", new Object[0]));
        } else if ("iniclick".equals(key)) {

            // A scheme id of 0 means no integration scheme is selected, and the INI rule dialog
            // cannot open.
            Long schemeid = getIsSchemeId();        // 方案ID
            if (schemeid.longValue() == 0L) {
                throw new KDBizException(ResManager.loadKDString("请选择集成方案。",
                        "ReportMultiExportPlugin_34", "fi-bcm-formplugin", new Object[0]));
            }
            // INI rules use their own dialog form instead of bcm_filesheetnamerule.
            fp.setFormId("bcm_isinienamerule");
            List<String> selectList = new LinkedList<>();
            QFilter pf = new QFilter("scheme", "=", schemeid);
            DynamicObjectCollection datas = QueryServiceHelper.query("bcm_iniruledata", "value", new QFilter[]{pf}, "ordernum asc");
            // A scheme without saved INI rule rows defaults to enterprise code followed by report
            // type code.
            if (!datas.isEmpty()){
                for(DynamicObject data : datas){
                    selectList.add(data.getString("value"));
                }
            }else {
                selectList.add(RpaIniFileEnum.ENTERPRISECODE.getCode());
                selectList.add(RpaIniFileEnum.REPORTTYPECODE.getCode());
            }

            params.put("defaultruleselect", selectList);
            fp.setCaption(ResManager.loadKDString("久其组织编码规则", "ISDimMemberAndComSettingPlugin_28", "fi-bcm-formplugin", new Object[0]));
        }
        fp.setCustomParams(params);
        getView().showForm(fp);
    }

    /**
     * Hides the currency field and defaults it to the model's DC member, falling back to EC. If
     * neither exists, currency is set to null. It then fills the report data combo and selects its
     * first item.
     */
    public void initDataScheme() {
        getView().setVisible(false, new String[]{"currency"});
        QFBuilder qfBuilder = new QFBuilder("model", "=", Long.valueOf(getModelId()));
        qfBuilder.add("number", "=", "DC");
        DynamicObject cyDy = BusinessDataServiceHelper.loadSingle("bcm_currencymembertree", "id,number,name", qfBuilder.toArray());
        if (cyDy == null) {
            qfBuilder = new QFBuilder("model", "=", Long.valueOf(getModelId()));
            qfBuilder.add("number", "=", "EC");
            cyDy = BusinessDataServiceHelper.loadSingle("bcm_currencymembertree", "id,number,name", qfBuilder.toArray());
        }
        getModel().setValue("currency", cyDy);
        ComboEdit combo = (ComboEdit) getView().getControl("reportdata");
        List<ComboItem> comboItems = getShortcutSelectItems();
        combo.setComboItems(comboItems);
        getView().updateView("reportdata");
        // With no export items, reportdata is left unset.
        if (comboItems.isEmpty()) {
            return;
        }
        getModel().setValue("reportdata", comboItems.get(0).getValue());
    }

    private List<ComboItem> getShortcutSelectItems() {
        List<ComboItem> list = new ArrayList<>();
        ReportDataSelectScheme rdss = ReportDataSchemeUtil.getReportDataSelectScheme(
            new SchemeContext(getModelId()), "2");
        list.addAll(rdss.getExportComboItems());
        // Caches the selection scheme in the page cache so later steps can read it back.
        rdss.cacheReportDataSelectScheme(getPageCache());
        return list;
    }

    public boolean isReport = false;

    /**
     * Value "3" selects the integration export path with its extra checks and mapping validation.
     */
    String excelfiletype;
    List<FYPeriodPair> fyPeriodPairs;
    Map<String, DynamicObject> auditMap = new HashMap<>(16);
    Map<String, DynamicObject> processMap = new HashMap<>(16);
    String rptType = null;
    protected DynamicObject startYear;
    protected DynamicObject endYear;
    protected DynamicObject startPeriod;
    protected DynamicObject endPeriod;
    protected DynamicObjectCollection tempDoc;
    protected DynamicObjectCollection orgDoc;
    protected String sourcestyle = "1"; //数据来源, 模板原始值
    protected String floatdisplay = "0"; //浮点显示
    protected String filetype = "3"; //文件类型
    protected static final String defalutDataType = "ERpt#ATTotal";
    protected String reportDataType = defalutDataType; // 数据源
    protected String watermark;
    protected Map<String, List<Map<String, DynamicObject>>> defDimNum2ItemsMap = new HashMap<>(16);

    public void initAndRefreshSpeadReport() {
        // Clears the downloaded marker so a new run starts without the result of the previous one.
        getPageCache().remove("downloaded");

        orgDoc = checkCommonFilterNullValue();
        filetype = (String) getModel().getValue("filetype");

        if(getModel().getValue("scenario") == null) {
        	// Each rejection hides the loading mask before throwing, so the view is not left
        	// loading after an error.
        	getView().hideLoading();
        	throw new KDBizException(ResManager.loadKDString("请选择情景。","ReportListPlugin_78", "fi-bcm-formplugin", new Object[0]));
        }
        // A null or empty list means the selected years and periods give no fiscal range to
        // export.
        fyPeriodPairs = initAllFYPeriodPair();
        if (fyPeriodPairs == null || fyPeriodPairs.isEmpty()) {
            getView().hideLoading();
            throw new KDBizException(ResManager.loadKDString("没有有效财年期间范围。",
                    "ReportMultiExportPlugin_17", "fi-bcm-formplugin", new Object[0]));
        }
        tempDoc = getModel().getEntryEntity("reportentry");
        if (orgDoc.isEmpty()) {
            getView().hideLoading();
            throw new KDBizException(ResManager.loadKDString("组织不可为空。",
                    "ReportMultiExportPlugin_16", "fi-bcm-formplugin", new Object[0]));
        }
        if (tempDoc.isEmpty()) {
            getView().hideLoading();
            throw new KDBizException(ResManager.loadKDString("模板不可为空。",
                    "ReportMultiExportPlugin_32", "fi-bcm-formplugin", new Object[0]));
        }
        startYear = (DynamicObject) getModel().getValue("startyear");
        endYear = (DynamicObject) getModel().getValue("endyear");
        startPeriod = (DynamicObject) getModel().getValue("startperiod");
        endPeriod = (DynamicObject) getModel().getValue("endperiod");
        excelfiletype = (String) getModel().getValue("excelfiletype");
        reportDataType = (String) getModel().getValue("reportdata");
        if(this instanceof ReportMultiPrintPlugin) {
            watermark = (String) getModel().getValue("watermark");
        }
        if ("3".equals(excelfiletype)) {  // 集成导出文件
            // Integration export covers a single period only: start and end year numbers and start
            // and end period numbers must both match.
            if (!startYear.getString("number").equals(endYear.getString("number"))
                    || !startPeriod.getString("number").equals(endPeriod.getString("number"))) {
                getView().hideLoading();
                throw new KDBizException(ResManager.loadKDString("暂不支持跨期间导出。",
                        "ReportMultiExportPlugin_45", "fi-bcm-formplugin", new Object[0]));
            }
            if (StringUtils.isEmpty((String) getModel().getValue("schemename"))) {
                getView().hideLoading();
                throw new KDBizException(ResManager.loadKDString("请选择集成方案。",
                        "ReportMultiExportPlugin_34", "fi-bcm-formplugin", new Object[0]));
            }
            DynamicObject isscheme = BusinessDataServiceHelper.loadSingle(getModel().getValue("schemename"),
                "bcm_isscheme");
            // Status "0" means the integration scheme is disabled.
            if ("0".equals(isscheme.getString("status"))) {
                getView().hideLoading();
                throw new KDBizException(ResManager.loadKDString("选择的集成方案已经禁用，请检查。", 
                        "ReportMultiExportPlugin_46", "fi-bcm-formplugin", new Object[0]));
            }
            entityflowstatus = (String) getModel().getValue("entityflowstatus");
            if (StringUtils.isEmpty(entityflowstatus)) {
                getView().hideLoading();
                throw new KDBizException(ResManager.loadKDString("请选择组织流程状态。", 
                        "ReportMultiExportPlugin_40", "fi-bcm-formplugin", new Object[0]));
            }
            // dates[0] and dates[1] are the start and end dates of the start period. The scheme's
            // key start period must cover them.
            Date[] dates = PeriodUtils.calcStartAndEndDate(getModelId(), startYear.getString("number"),
                startPeriod.getString("number"));
            // 校验开始期间在集成方案KEY开始期间 的最大最小期间之内
            if (!TemplateStartPeriodUtil.isRangeForStartPeriod(getModelId(), dates[0], dates[1], isscheme, EntityVersioningUtil.getPeriodFilter(startPeriod.getLong("id")), null)) {
                getView().hideLoading();
                throw new KDBizException(ResManager.loadKDString("当前报表导出期间没有有效集成方案，请检查后再导出。", "ReportMultiExportPlugin_51",
                    "fi-bcm-formplugin", new Object[0]));
            }
            isFormatEnum = isscheme.getBoolean("formatenum");

            checkOrgForJQ(orgDoc);
            isPackDownload = true;
            Long isSchemeId = getIsSchemeId();
            DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache(isSchemeId, "bcm_isscheme");

            // When the filetype control is absent from this form, the export is never CSV.
            boolean isExportCsv = getView().getControl("filetype") == null ? false : "4".equals(getModel().getValue("filetype"));
            if (!isExportCsv){
                // 校验文件保存地址必填且格式正确
                fileAddress = (String) getModel().getValue("fileaddress");
                // The path must be a drive letter and colon, then backslash-separated segments
                // without |><?*":/, and no trailing backslash. For example, "D:\RPA" passes and
                // "D:\RPA\" is rejected by the lookbehind.
                String pattern = "^[A-z]:(\\\\[^|><?*\":\\/]*)*(?<!\\\\)$";
                if (StringUtils.isEmpty(fileAddress)) {
                    getView().hideLoading();
                    throw new KDBizException(ResManager.loadKDString("请输入文件保存地址。", 
                            "ReportMultiExportPlugin_35", "fi-bcm-formplugin", new Object[0]));
                }
                if (!fileAddress.matches(pattern)) {
                    getView().hideLoading();
                    throw new KDBizException(String.format(ResManager.loadKDString("文件保存地址格式不正确，可以参照例子，例如：%s。",
                                    "ReportMultiExportPlugin_36", "fi-bcm-formplugin", new Object[0]), "D:\\RPA"));
                }
                // INI creation and merging apply only to schemes whose source number is JQ.
                // Otherwise both flags are false.
                isExportINI  = "JQ".equals(scheme.get("issrc.number")) && (Boolean)getModel().getValue("createinifile");
                isMergeINI   = "JQ".equals(scheme.get("issrc.number")) && (Boolean)getModel().getValue("mergeinifile");
            }else{
                // 导出CSV
                isExportXml = true;
            }

            // Fills jqOrgMappingsingleMap and reportData2OrgMap for the chosen scheme. Both maps
            // are fields, so entries left from an earlier run in this instance are not cleared
            // here.
            IsRpaSchemeUtil.buildJqExportParamMap(isSchemeId, jqOrgMappingsingleMap, reportData2OrgMap);
        }

        cyObj_view = (DynamicObject) getModel().getValue("currency");
        scene_view = (DynamicObject) getModel().getValue("scenario");
        cslScheme_view = (DynamicObject) getModel().getValue("cslscheme");
        unweave = (boolean) getModel().getValue("box_unweave");
        rptType = String.valueOf(getModel().getValue("reportdata"));
        // Whether this is a consolidation export depends on the parent form id, compared against
        // bcm_cslreport_list.
        isCsl = isCsl("bcm_cslreport_list", getView().getFormShowParameter().getParentFormId());
        initCurrencyDy();
        initAuditMember(auditMap);
        initSceneDy();
        initProcessMember(processMap);

        fileruleStr = getPageCache().get("filerule");
        sheetruleStr = getPageCache().get("sheetrule");
        filetxt = getPageCache().get("fileruletxt");
        sheettxt = getPageCache().get("sheetruletxt");
        if(getPageCache().get("iniruleselect") != null){
            // When no INI rule has been picked, iniRuleCode keeps its previous value, which starts
            // as the empty string.
            iniRuleCode = (String) deSerializedBytes(getPageCache().get("iniruleselect"));
        }
        isPackDownload = (boolean) getModel().getValue("pack_download");
        floatdisplay = (String) getModel().getValue("floatdisplay");
        sourcestyle = (String) getModel().getValue("stylesource");

        ReportMultiExportService service = getTaskComsumerService();
        // The service reads its settings from this plugin's fields, so every field assignment
        // above must happen before buildService runs. Setting a field afterwards has no effect on
        // this export.
        service.setKeepSomeSetting(false);
        ExportServiceConstructor.buildService(service, this);

        DynamicObjectCollection reportDoc = getModel().getEntryEntity("reportentry");
        // Every report entry row must hold a report_number, or the stream fails.
        service.setrNumbers(reportDoc.stream().map(r -> r.getDynamicObject("report_number").getString("number")).collect(Collectors.toList()));
        boolean canDispatch = true;

        if ("3".equals(excelfiletype)) {
            // 校验当前期间 算表版本对应的方案 是否存在映射
            TempReportInfo tempReportInfo = service.getTempReportInfo(getOrgDoc(), getFyPeriodPairs());
            Map<Object, DynamicObject> templateInfo = tempReportInfo.getAllTemps();
            // Template ids come back as Object keys and are used here as Long.
            Set<Long> templateIds = templateInfo.keySet().stream().map(id -> (Long) id).collect(Collectors.toSet());
            Map<Long, Long> id2Right = TemplateUtil.getRightTplIdByVersioned(getModelId(), startYear.getLong("id"),
                    startPeriod.getLong("id"), templateIds);
            Set<String> templates = new HashSet<>(16);
            for (DynamicObject template : templateInfo.values()) {
                String number = template.getString("number");
                templates.add(number);
            }
            // p1 maps template number to its mapped version numbers. p2 maps sheet name to the
            // number+version keys mapped onto it; p2 is trimmed in the loop below.
            Pair<Map<String, List<String>>, Map<String, Set<String>>> pair = queryMapTemplateVersion(templates);
            Map<String, List<String>> templateVersionMap = pair.p1;
            Map<String, Set<String>> sheetTemplate = pair.p2;
            List<String> templateNums = new ArrayList<>(10);
            for (DynamicObject template : templateInfo.values()) {
                String number = template.getString("number");
                String versionNum = template.getString("versionnumber");
                // Templates whose id is not among the id2Right values are not the version valid
                // for the start year and period. Their number+version keys are removed from every
                // sheet set first, so the duplicate-sheet check below ignores old versions.
                if (!id2Right.containsValue(template.getLong("id"))) {
                    // 删除非当前版本模板的映射数据
                    sheetTemplate.values().forEach(set -> set.remove(number + versionNum));
                    continue;
                }
                List<String> versions = templateVersionMap.get(number);
                // The current version is already mapped in the scheme, so it is not listed as
                // blocking.
                if (versions != null && versions.contains(versionNum)) {
                    continue;
                }
                templateNums.add(number);
            }
            String message = null;
            if (!templateNums.isEmpty()) {
                message = String.format(ResManager.loadKDString("当前期间报表模板%s对应版本未在集成方案映射，不能导出，是否继续？",
                        "ReportMultiExportPlugin_48", "fi-bcm-formplugin", new Object[0]), String.join("、", templateNums));
            }
            // A sheet mapped to more than one number+version key replaces the unmapped-template
            // message. Only the first such sheet is reported.
            for (Map.Entry<String, Set<String>> entry : sheetTemplate.entrySet()) {
                if (entry.getValue().size() > 1) {
                    message = String.format(ResManager.loadKDString(
                            "当前期间%s sheet页可能映射了不同模板，是否继续？", "ReportMultiExportPlugin_49",
                            "fi-bcm-formplugin", new Object[0]), entry.getKey());
                    break;
                }
            }
            if (StringUtils.isNotEmpty(message)) {
                getView().showConfirm(message, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("templateversion_confirm", this));
                canDispatch = false;
                // Dispatch waits for the user's answer. The built service is serialized into the
                // page cache under "service" so the "templateversion_confirm" callback can
                // dispatch it without rebuilding.
                getPageCache().put("service", toByteSerialized(service));
            }
        }
        if(canDispatch) {
            dispatch(service);
        }
    }
}
