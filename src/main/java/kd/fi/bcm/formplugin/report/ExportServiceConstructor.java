/*
 * Copies export settings from one holder to the next along the export path: from the export form
 * plugin into a ReportMultiExportService, and from a NewReportMultiExportService into a
 * ReportExportOneFileTaskService. Both methods are static, and the class cannot be instantiated.
 * Each method makes one pass of setter calls, or of direct field assignments, and has no logic
 * beyond one file-type mapping and one conditional page source. Values are taken as the source
 * holds them at the moment of the call. The source must therefore be fully prepared first: the
 * plugin must already have read the form values, and the batch service must already be
 * initialised.
 */
package kd.fi.bcm.formplugin.report;

import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.formplugin.report.export.ReportExportOneFileTaskService;

/**
 * 把导出界面上的设置交给导出服务；或把批量导出服务的设置交给导出单个文件的服务
 */
public class ExportServiceConstructor {

    /**
     * The constructor is private, so the class is only used through its static buildService
     * overloads.
     */
    private ExportServiceConstructor() {
    }

    /**
     * 按导出界面（已读入界面值的插件字段）设置导出服务
     */
    public static void buildService(ReportMultiExportService service, ReportMultiExportPlugin plugin) {
        // The model id is read once and used twice: it is stored directly, and it is also resolved
        // to the model number that becomes the cube.
        long modelId = plugin.getModelId();
        service.setModelId(modelId);
        service.setCube(MemberReader.findModelNumberById(modelId));
        service.setSchemeId(plugin.getSchemeId());
        service.setIsSchemeId(plugin.getIsSchemeId());
        service.setJQExport(plugin.isJQ());
        // Some plugin state is read straight from public fields rather than through getters, so
        // the service receives the very map objects the plugin holds. Later changes made through
        // either side are visible to the other.
        service.setJqOrgMappingsingleMap(plugin.jqOrgMappingsingleMap);
        service.setReportData2OrgMap(plugin.reportData2OrgMap);
        service.setIniRuleCode(plugin.getIniRuleCode());
        service.setAudittrial(plugin.getAudittrial());
        service.setProcess(plugin.getProcess());
        service.setScene(plugin.getScene());
        service.setScene_view(plugin.getScene_view());
        service.setCslscheme_view(plugin.getCslScheme_view());
        service.setCyNumber2Dy(plugin.cyNumber2Dy);
        service.setFloat(plugin.isFloat());
        service.setSaveByDim(plugin.isSaveByDim());
        service.setReport(plugin.isReport());
        // 集成导出文件（"3"）与机器人导出一样，按财年期间与组织各出一个文件（服务的 "0"）
        service.setExcelfiletype("3".equals(plugin.getExcelfiletype()) ? "0" : plugin.getExcelfiletype());
        service.setUnweave(plugin.isUnweave());
        service.setFyPeriodPairs(plugin.getFyPeriodPairs());
        service.setAuditMap(plugin.auditMap);
        service.setProcessMap(plugin.processMap);
        service.setViewDataunit(plugin.getViewDataunit());
        service.setDivisor(plugin.getDivisor());
        service.setScaleStr(plugin.getScaleStr());
        service.setScale(plugin.getScale());
        service.setCsl(plugin.isCsl());
        service.setCyObj_view(plugin.getCyObj_view());
        service.setRptType(plugin.getRptType());
        service.setFileruleStr(plugin.getFileruleStr());
        service.setSheetruleStr(plugin.getSheetruleStr());
        service.setFiletxt(plugin.getFiletxt());
        service.setSheettxt(plugin.getSheettxt());
        service.setReportStatus(plugin.getReportStatus());
        service.setStartYear(plugin.getStartYear());
        service.setEndYear(plugin.getEndYear());
        service.setStartPeriod(plugin.getStartPeriod());
        service.setEndPeriod(plugin.getEndPeriod());
        service.setTempDoc(plugin.getTempDoc());
        service.setOrgDoc(plugin.getOrgDoc());
        service.setExportINI(plugin.isExportINI());
        service.setMergeINI(plugin.isMergeINI());
        service.setExportXml(plugin.isExportXml());
        service.setFormatEnum(plugin.isFormatEnum());
        service.setFileAddress(plugin.getFileAddress());
        service.setPackDownload(plugin.isPackDownload());
        service.setSourcestyle(plugin.getSourcestyle());
        service.setDefDimNum2ItemsMap(plugin.defDimNum2ItemsMap);
        service.setFloatdispay(plugin.getFloatdisplay());
        service.setFiletype(plugin.getFiletype());
        service.setSchemeName(plugin.getSchemeName());
        service.setWatermark(plugin.getWatermark());
        // The page source is set only for work-paper exports. Otherwise the setter is not called,
        // and the service keeps whatever page source it already had.
        if (plugin.isFromWorkPaper()) {
            service.setPageSourceEnum(kd.fi.bcm.common.enums.ExportPageSourceEnum.WORKPAPER);
        }
    }

    /**
     * 导出单个文件的服务沿用批量导出服务的全部设置与已算好的导出内容
     */
    public static void buildService(NewReportMultiExportService src, ReportExportOneFileTaskService dst) {
        // The page source is copied here without a condition, so the single-file service inherits
        // whatever the batch service held, including the work-paper source set by the first
        // overload.
        dst.setModelId(src.getModelId());
        dst.setCube(src.getCube());
        dst.setSchemeId(src.getSchemeId());
        dst.setIsSchemeId(src.getIsSchemeId());
        dst.setPageSourceEnum(src.getPageSourceEnum());
        dst.setJQExport(src.isJQExport());
        dst.setIniRuleCode(src.getIniRuleCode());
        // The task consumer is handed over, so the single-file service reports through the same
        // consumer as the batch service that created it.
        dst.setTaskConsumer(src.getTaskConsumer());
        dst.setKeepSomeSetting(src.isKeepSomeSetting());
        dst.setrNumbers(src.getrNumbers());
        dst.setCompleteSheet(src.getCompleteSheet());
        dst.setAudittrial(src.getAudittrial());
        dst.setProcess(src.getProcess());
        dst.setScene(src.getScene());
        dst.setScene_view(src.getScene_view());
        dst.setCslscheme_view(src.getCslscheme_view());
        dst.setCyNumber2Dy(src.getCyNumber2Dy());
        dst.setFloat(src.isFloat());
        dst.setSaveByDim(src.isSaveByDim());
        dst.setReport(src.isReport());
        dst.setExcelfiletype(src.getExcelfiletype());
        dst.setUnweave(src.isUnweave());
        dst.setFyPeriodPairs(src.getFyPeriodPairs());
        dst.setAuditMap(src.getAuditMap());
        dst.setProcessMap(src.getProcessMap());
        dst.setViewDataunit(src.getViewDataunit());
        dst.setDivisor(src.getDivisor());
        dst.setScaleStr(src.getScaleStr());
        dst.setScale(src.getScale());
        dst.setDataTypeMap(src.getDataTypeMap());
        dst.setCsl(src.isCsl());
        dst.setCyObj_view(src.getCyObj_view());
        dst.setRptType(src.getRptType());
        dst.setFileruleStr(src.getFileruleStr());
        dst.setSheetruleStr(src.getSheetruleStr());
        dst.setFiletxt(src.getFiletxt());
        dst.setSheettxt(src.getSheettxt());
        dst.setReportStatus(src.getReportStatus());
        dst.setStartYear(src.getStartYear());
        dst.setEndYear(src.getEndYear());
        dst.setStartPeriod(src.getStartPeriod());
        dst.setEndPeriod(src.getEndPeriod());
        dst.setTempDoc(src.getTempDoc());
        dst.setOrgDoc(src.getOrgDoc());
        dst.setTempReportInfo(src.getTempReportInfo());
        dst.setExportINI(src.isExportINI());
        dst.setMergeINI(src.isMergeINI());
        dst.setExportXml(src.isExportXml());
        dst.setFormatEnum(src.isFormatEnum());
        dst.setUnExportOrgs(src.getUnExportOrgs());
        dst.setMcStatus(src.getMcStatus());
        dst.setFileNm2OrgMap(src.getFileNm2OrgMap());
        dst.setNexusMap(src.getNexusMap());
        dst.setFileAddress(src.getFileAddress());
        dst.setFileList(src.getFileList());
        dst.setNoEffectiveOrg(src.getNoEffectiveOrg());
        dst.setFileNm2UrlMap(src.getFileNm2UrlMap());
        dst.setZipFileName(src.getZipFileName());
        dst.setPackDownload(src.isPackDownload());
        dst.setSourcestyle(src.getSourcestyle());
        dst.setDimNum2Items(src.getDimNum2Items());
        dst.setDefDimNum2Items(src.getDefDimNum2Items());
        dst.setDefDimNum2ItemsMap(src.getDefDimNum2ItemsMap());
        dst.setFloatdispay(src.getFloatdispay());
        dst.setFiletype(src.getFiletype());
        dst.setCurrentFileInfo(src.getCurrentFileInfo());
        dst.setSchemeName(src.getSchemeName());
        dst.setWatermark(src.getWatermark());
        dst.setFilterEfftiveOrg(src.isFilterEfftiveOrg());
        dst.setNeedCheckOrgPerm(src.isNeedCheckOrgPerm());
        dst.setFromAEF(src.isFromAEF());
        dst.setCurrentSheetMsg(src.getCurrentSheetMsg());
        // Public fields are assigned directly, so both services refer to the same map instances
        // rather than to separate ones.
        dst.jqOrgMappingsingleMap = src.jqOrgMappingsingleMap;
        dst.reportData2OrgMap = src.reportData2OrgMap;
        // Entries are merged into the destination's existing map instead of replacing it. Keys
        // already in dst stay, and a duplicate key takes src's value.
        dst.getSrcTmp2RightId().putAll(src.getSrcTmp2RightId());
        dst.setNumbers(src.getNumbers());
        dst.setFileUrls(src.getFileUrls());
        dst.setCache(src.getCache());
        // 批量导出服务初始化时算好的：维度编码、报表自定义编码与名称、模板转换好的 Excel 缓存
        dst.dimNums = src.dimNums;
        dst.rptNum2Defined = src.rptNum2Defined;
        dst.rptName2Defined = src.rptName2Defined;
        dst.excelCache = src.excelCache;
    }
}
