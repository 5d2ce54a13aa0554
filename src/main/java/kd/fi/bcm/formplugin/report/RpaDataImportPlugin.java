/*
 * Lets a user upload an Excel workbook, choose an enabled Excel-sourced integration scheme that is
 * assigned to the current organisation, give row ranges for each float and extension area of the
 * matched report templates, and start a background import job. The caller's form custom parameters
 * supply the model, entity, scenario, year, period and currency context. The page cache holds the
 * stored file path under "urls" and a "lastScheme" flag. Uploading a file or changing the scheme
 * calls refreshEntryEntity, which reads the workbook's sheet names, finds the mapped templates and
 * rebuilds the two entry grids. Importing validates those grids, saves them as the user's config
 * for that scheme (which the last-scheme button reloads later), dispatches the job and reports its
 * outcome when the progress form closes.
 */
package kd.fi.bcm.formplugin.report;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.integration.di.util.DIIntegrationUtil;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.intergration.scheme.handle.CellMappingHandle;
import kd.fi.bcm.formplugin.spread.SpreadBasePlugin;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.OfficeXmlFileException;
import org.apache.poi.util.RecordFormatException;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**** 
 * Excel文件导入到模板
 *
 */
public class RpaDataImportPlugin extends SpreadBasePlugin implements UploadListener{

    // 普通浮动区域
    private static final String CTL_IMPORTINFO = "importinfo";

    // 拓展区域
    private static final String CTL_IMPORTINFO_EXT = "importinfo_ext";

    /**
     * Field key for the number property, used in the queries and rows for sources, schemes,
     * members and templates.
     */
    protected static final String NUMBER = "number";

    protected static final String MODEL = "model";

    // 方案下拉框
    protected static final String SCHEME_NAME_COMBOITEM = "schemename";

   
    /**
     * Registers this plugin for the button clicks handled in click and for the attachment panel's
     * upload events, so afterUpload and afterRemove run when the user adds or removes the
     * workbook.
     */
    @Override
    public void initialize() {
        addClickListeners("btn_supload","btn_lastscheme", "btn_import", "btn_resetfile");
        AttachmentPanel attachmentPanel = (AttachmentPanel) this.getView().getControl("attachment");
        attachmentPanel.addUploadListener(this);
    }
    
    /**
     * On a new form no file path is cached yet, so refreshEntryEntity only empties both grids; the
     * scheme list is then loaded for the model id passed in by the caller.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        refreshEntryEntity();
        loadSchemeComboItem((Long) this.getFormCustomParam("modelId"));
    }
    
    /***
     * 过滤源为Excel  且启用的方案  
     * 
     * @param modelId
     */
    private void loadSchemeComboItem(Long modelId) {
       // 源为EXCEL实体
        DynamicObject excelSource = QueryServiceHelper.queryOne("bcm_isproduct",
            "id", new QFilter[] {new QFilter(NUMBER, "=", "EXCEL")});
        // The organisation's number is what each scheme assignment range is matched against in the
        // loop below.
        Long entityId = (Long)this.getFormCustomParam("entityId");
        DynamicObject org = BusinessDataServiceHelper.loadSingle(entityId, "bcm_entitymembertree", NUMBER);
        // Without an EXCEL source record, no combo items are set and no scheme can be chosen.
        if (excelSource == null) {
            return;
        }
        long id = excelSource.getLong("id");
        //过滤源为Excel 且启用的方案  
        DynamicObjectCollection schemeList = QueryServiceHelper.query("bcm_isscheme",
            "id,number,name,versionnumber",
            new QFilter[] {new QFilter("model", "=", modelId), new QFilter("issrc", "=", id),
                    new QFilter("status", "=", "1"),
                    new QFilter("id", "not in", DIIntegrationUtil.getCurrentUserNoPermDIScheme(modelId))});
        // The ids of the candidate schemes restrict the assignment query, so only assignments of
        // enabled Excel schemes the user may use are read.
        List<Long> schemeIds = schemeList.stream().map(scheme -> scheme.getLong("id")).collect(Collectors.toList());
        // 过滤本组织 
        DynamicObjectCollection entityAssign =
            QueryServiceHelper.query("bcm_isschemeassignentity",
                "entity.id,entity.number,range,scheme,property,propertyvalue.id,propertyvalue.number,applytype",
                new QFilter[] {new QFilter("model", "=", modelId),
                        new QFilter("scheme", "in", schemeIds)},
                "scheme,applytype desc");

        // Maps scheme id to its query row so that the captions can be built from the number, name
        // and version.
        Map<Long, DynamicObject> schemeMap = schemeList.stream()
            .collect(Collectors.toMap(scheme -> scheme.getLong("id"), scheme -> scheme));
        
        //存放下拉框数值
        Map<Long, DynamicObject> schemeResultMap = new HashMap<>(16);
        // Assignment rows arrive sorted by scheme and then by applytype descending, so for one
        // scheme every applying row ("1") is handled before any excluding row ("0"), and an
        // exclusion that covers the organisation wins. Example: scheme 7 has an applying row and
        // an excluding row whose ranges both include the organisation; the loop puts 7 into the
        // map, then removes it.
        for (DynamicObject dynObj : entityAssign) {
            Set<String> entityNums = new HashSet<>(10);
            boolean isCustom = false;
            Long mId;
            String mnumber;
            // A row without an entity is assigned through a property value, so that member becomes
            // the range root and the range is treated as custom.
            if (dynObj.get("entity.number") == null) {
                isCustom = true;
                mId = dynObj.getLong("propertyvalue.id");
                mnumber = dynObj.getString("propertyvalue.number");
            }
            else {
                mId = dynObj.getLong("entity.id");
                mnumber = dynObj.getString("entity.number");
            }
            // Expands the assigned member by its range code into the matching entity member
            // numbers, collected in entityNums. The range is parsed as an int, so a non-numeric
            // value throws NumberFormatException.
            new MembRangeItem("bcm_entitymembertree", mId, mnumber,
                Integer.parseInt(dynObj.getString("range")), isCustom, modelId)
                    .matchItems(item -> entityNums.add(item.number));
            //应用类型 0-不应用 1-应用
            String applytype = dynObj.getString("applytype");
            //是否包含本组织
            if (entityNums.contains(org.getString("number"))) {
                Long schemeId = dynObj.getLong("scheme");
                // An excluding row drops the scheme even when an earlier applying row added it; a
                // later applying row for the same scheme cannot occur because of the sort order.
                if ("0".equals(applytype)) {
                    //不适用
                    schemeResultMap.remove(schemeId);
                    continue;
                }
                // The put is keyed by scheme id, so several applying rows for one scheme leave a
                // single entry.
                schemeResultMap.put(schemeId, schemeMap.get(schemeId));
            }
        }
        
        // 过滤 有效日期
        Set<Long> schemeIdSet = new HashSet<>(schemeResultMap.size());
        // A copy of the ids goes to filterSchemeByDate with the form's period and year, and only
        // the ids left in it afterwards become combo items; schemeResultMap itself keeps all of
        // them.
        schemeIdSet.addAll(schemeResultMap.keySet());
        IntegrationUtil.filterSchemeByDate(modelId, (String)this.getFormCustomParam("periodNum"), (String)this.getFormCustomParam("yearNum"), schemeIdSet);
        //下拉框内容
        List<ComboItem> comboItems = new ArrayList<>(schemeResultMap.size());
        for (Map.Entry<Long, DynamicObject> entry : schemeResultMap.entrySet()) {
            if (schemeIdSet.contains(entry.getKey())) {
                ComboItem comboItem = new ComboItem();
                DynamicObject dynObj = entry.getValue();
                // Caption is number, name and version joined by dashes; for example, number S01,
                // name Sales and version 2 give "S01-Sales-V2".
                comboItem.setCaption(new LocaleString(
                    dynObj.get(NUMBER) + "-" + dynObj.get("name") + "-V" + dynObj.get("versionnumber")));
                // The value is the scheme id as a string; getLastScheme, buildImportParam and
                // savesexcelimport turn it back into a Long with LongUtil.toLong.
                comboItem.setValue(dynObj.get("id").toString());
                comboItems.add(comboItem);
            }
        }
        ComboEdit comboEdit = this.getControl(SCHEME_NAME_COMBOITEM);
        comboEdit.setComboItems(comboItems);
        // Auto-selection tests the size of schemeResultMap, the count taken before the date
        // filter. Setting the value raises the schemename change handled in propertyChanged, which
        // rebuilds the grids for that scheme.
        if (schemeResultMap.size() == 1) {
            Iterator it = schemeResultMap.keySet().iterator();
            while (it.hasNext()) {
                this.getModel().setValue(SCHEME_NAME_COMBOITEM, it.next());
            }
        }
    }
    

    /**
     * 刷新实体行
     */
    private void refreshEntryEntity() {
        // Rows are rebuilt only when both a cached file path and a selected scheme exist;
        // otherwise both grids are emptied, which is how afterRemove and the first load clear
        // them.
        IDataModel model = this.getModel();
        String url = (String)this.getPageCache().get("urls");
        if (StringUtils.isEmpty(url)) {
            model.deleteEntryData(CTL_IMPORTINFO);
            model.deleteEntryData(CTL_IMPORTINFO_EXT);
            return;
        }
        String scheme = (String) this.getModel().getValue(SCHEME_NAME_COMBOITEM);
        if (StringUtils.isEmpty(scheme)) {
            model.deleteEntryData(CTL_IMPORTINFO);
            model.deleteEntryData(CTL_IMPORTINFO_EXT);
            return;
        }
        // The old rows are dropped before the template lookup, so an empty lookup leaves both
        // grids empty.
        model.deleteEntryData(CTL_IMPORTINFO);
        model.deleteEntryData(CTL_IMPORTINFO_EXT);
        Long schemeId = LongUtil.toLong(scheme);
        // Can throw KDBizException when the workbook cannot be read; by then the grids are already
        // empty.
        DynamicObject[] templates = getTemplateIdsBySheet(url, schemeId);
        if (templates == null || templates.length == 0) {
            return;
        }
        String rptData = null;
        SpreadManager spread = null;
        int index = 0;
        int extIndex = 0;
        Map<String, List<String>> areaMap = null;
        // First pass only counts areas across all templates, so each grid can be created in one
        // batch and its tab shown or hidden. The inner loops add one per listed range, so index
        // ends equal to the total number of "float" ranges and extIndex to the total number of
        // "extFloat" ranges.
        for (DynamicObject template : templates) {
            rptData = template.getString("rptdata");
            spread = JsonSerializerUtil.toSpreadManager(rptData);
            areaMap = CellMappingHandle.getFloatArea(spread, true);
            List<String> areaRangeList = areaMap.get("float");
            if (areaRangeList != null && !areaRangeList.isEmpty()) {
                for (int i = 0; i < areaRangeList.size(); i++) {
                    index++;
                }
            }
            
            List<String> areaExtRangeList = areaMap.get("extFloat");
            if (areaExtRangeList != null && !areaExtRangeList.isEmpty()) {
                for (int i = 0; i < areaExtRangeList.size(); i++) {
                    extIndex++;
                }
            }
        }
        // A tab with no areas is hidden and its grid stays empty, so no row is created for it.
        if (index > 0) {
            this.getView().setVisible(true, "tabpageap");
            this.getModel().batchCreateNewEntryRow(CTL_IMPORTINFO, index);
        } else {
            this.getView().setVisible(false, "tabpageap");
        }
        if (extIndex > 0) {
            this.getView().setVisible(true, "tabpageap1");
            this.getModel().batchCreateNewEntryRow(CTL_IMPORTINFO_EXT, extIndex);
        } else {
            this.getView().setVisible(false, "tabpageap1");
        }
        // Second pass parses every template again and fills the rows created above in the same
        // order. count and extCount run across all templates, while the area number restarts at 1
        // per template. Example: template A with two float areas and B with one give rows 0, 1 and
        // 2 with floatareanum 1, 2 and 1.
        int count = 0;
        int extCount = 0;
        for (DynamicObject template : templates) {
            rptData = template.getString("rptdata");
            spread = JsonSerializerUtil.toSpreadManager(rptData);
            areaMap = CellMappingHandle.getFloatArea(spread, true);
            List<String> areaRangeList = areaMap.get("float");
            if (areaRangeList != null && !areaRangeList.isEmpty()) {
                for (int i = 0; i < areaRangeList.size(); i++) {
                    model.setValue("templatename", template.get("name"), count);
                    model.setValue("templatenum", template.get(NUMBER), count);
                    model.setValue("templateid", template.getLong("id"), count);
                    // The caption shows the 1-based area number; floatareanum stores the same
                    // number and is the key getLastScheme and getFloatConfig use.
                    model.setValue("floatarea", String.format(ResManager.loadKDString("第%s浮动区域",
                            "RpaDataImportPlugin_1", "fi-bcm-formplugin"), (i + 1)), count);
                    model.setValue("floatareanum", i + 1, count);
                    count++;
                }
            }

            // 拓展区域
            List<String> areaExtRangeList = areaMap.get("extFloat");
            if (areaExtRangeList != null && !areaExtRangeList.isEmpty()) {
                for (int i = 0; i < areaExtRangeList.size(); i++) {
                    model.setValue("templatename_ext", template.get("name"), extCount);
                    model.setValue("templatenum_ext", template.get(NUMBER), extCount);
                    model.setValue("templateid_ext", template.getLong("id"), extCount);
                    // Extension rows follow the same scheme as the float rows, written into the
                    // _ext fields of the second grid.
                    model.setValue("floatarea_ext", String.format(ResManager.loadKDString("第%s拓展区域",
                            "RpaDataImportPlugin_15", "fi-bcm-formplugin"), (i + 1)), extCount);
                    model.setValue("floatareanum_ext", i + 1, extCount);
                    extCount++;
                }
            }
        }
        // 设置最新方案查询标识 false
        this.getPageCache().put("lastScheme", Boolean.FALSE.toString());
    }
    
    /***
     * 获取上传的excel页签名称，建立与模板的关系
     * 
     * @param url
     * @param schemeId
     * @return
     */
    private DynamicObject[] getTemplateIdsBySheet(String url, Long schemeId) {
        FileService service = FileServiceFactory.getAttachmentFileService();
        try (InputStream inputStream = service.getInputStream(url)) {
            // Only sheet names are read: .xls files through HSSF and .xlsx files through XSSF. A
            // path with neither ending leaves the name list empty.
            ArrayList<String> sheetNames = new ArrayList<>();
            if (url.endsWith("xls")) {
                HSSFWorkbook wb = new HSSFWorkbook(inputStream);
                for (int i = 0; i < wb.getNumberOfSheets(); i++) {
                    sheetNames.add(wb.getSheetAt(i).getSheetName());
                }
            }
            else if (url.endsWith("xlsx")) {
                XSSFWorkbook wb = new XSSFWorkbook(inputStream);
                for (int i = 0; i < wb.getNumberOfSheets(); i++) {
                    sheetNames.add(wb.getSheetAt(i).getSheetName());
                }
            }
            // Sheet mappings must belong to the scheme, name one of the workbook's sheets, and be
            // both mapped and in effect (status "1").
            QFBuilder qfSheet = new QFBuilder("scheme", "=", schemeId);
            qfSheet.add("sheetname", "in", sheetNames);
            qfSheet.add("mappingstatus", "=", "1");
            qfSheet.add("effectstatus", "=", "1");
            DynamicObjectCollection dyns = QueryServiceHelper.query("bcm_issheetmapping",
                    "sheetname,template.id,template.name,template.number,template.rptdata", qfSheet.toArray());
            Set<Long> templateIds = dyns.stream().map(temp -> temp.getLong("template.id")).collect(Collectors.toSet());
            Long modelId = (Long) this.getFormCustomParam("modelId");
            Long yearId = (Long) this.getFormCustomParam("yearId");
            Long periodId = (Long) this.getFormCustomParam("periodId");
            // Maps each mapped template id to the template version that applies to the form's year
            // and period. The second query adds these ids to the same filter, so it returns only
            // mappings whose template is that applicable version.
            Map<Long, Long> id2Right = TemplateUtil.getRightTplIdByVersioned(modelId, yearId, periodId, templateIds);
            qfSheet.add("template", "in", id2Right.values());
            dyns = QueryServiceHelper.query("bcm_issheetmapping",
                    "sheetname,template.id,template.name,template.number,template.rptdata", qfSheet.toArray());
            // Each mapping row becomes a bcm_templateentity object with only id, number, name and
            // rptdata set, which is all that callers read. There is one object per mapping row, so
            // a template mapped from two sheets appears twice.
            DynamicObject[] tempaltes = new DynamicObject[dyns.size()];
            int index = 0;
            DynamicObject template;
            for (DynamicObject dyn : dyns) {
                template = BusinessDataServiceHelper.newDynamicObject("bcm_templateentity");
                template.set("id", dyn.get("template.id"));
                template.set(NUMBER, dyn.get("template.number"));
                template.set("name", dyn.get("template.name"));
                template.set("rptdata", dyn.get("template.rptdata"));
                tempaltes[index] = template;
                index++;
            }
            return tempaltes;
        } catch (Exception e) {
            // Every exception raised inside the try, including ones from the queries, is logged
            // and turned into a KDBizException. POI's record-size limit and format-mismatch errors
            // get their own messages; anything else gets the generic file-format message.
            log.error(e);
            if (e instanceof RecordFormatException) {
                throw new KDBizException(String.format(ResManager.loadKDString(
                        "读取文件超过org.apache.poi的100,000,000个数组限制,请更换上传的文件后重试。",
                        "ISSchemeSheetMappingListPlugin_31", "fi-bcm-formplugin")));
            }
            if (e instanceof OfficeXmlFileException) {
                throw new KDBizException(ResManager.loadKDString(
                        "文件格式异常，非原始.xlsx或者.xls，请更换上传的文件后重试。",
                        "ISSchemeSheetMappingListPlugin_33", "fi-bcm-formplugin"));
            }
            throw new KDBizException(
                    ResManager.loadKDString("文件格式异常，请更换上传的文件后重试。",
                            "ISSchemeSheetMappingListPlugin_34", "fi-bcm-formplugin"));
        }
    }

    /**
     * Only one upload is kept per user: earlier attachments of this bill type are removed first,
     * and only the first entry of the event's urls is used.
     */
    @Override
    public void afterUpload(UploadEvent evt) {
        // 清除之前上传的文件
        removeUploadFile();
        List<Object> urls = new ArrayList<>(10);
        Collections.addAll(urls, evt.getUrls());
        @SuppressWarnings("unchecked")
        LinkedHashMap<String, Object> url1map = (LinkedHashMap<String, Object>) evt.getUrls()[0];
        String url = url1map.get("url").toString();
        String filename = url1map.get("name").toString();
        // 生成临时tempfile的id
        Long pkId = System.currentTimeMillis();
        String fbilltype = "bcm_isscheme_excell";
        // Moves the temporary upload into the file service under the bcm app and this bill type
        // and returns the stored path.
        String urlstr = AttachmentServiceHelper.saveTempToFileService(url, "bcm", fbilltype, pkId, filename);
        this.saveAttachment(url1map, pkId.toString(), urlstr);
        // 如果文件服务器有Excel文件，用文件服务器里面的excel
        if (!urlstr.endsWith(".xls") && !urlstr.endsWith(".xlsx")) {
            urlstr = FileServiceExtFactory.getAttachFileServiceExt().getRealPath(urlstr);
        }
        // The cached path is what refreshEntryEntity, getLastScheme and importData read; the file
        // name is cached alongside it.
        this.getPageCache().put("urls", urlstr);
        this.getPageCache().put("filename", filename);
        // 刷新实体行
        refreshEntryEntity();
    }

    /**
     * 保存附件
     *
     * @param url1map
     * @param pkId
     * @param urlstr
     */
    private void saveAttachment(LinkedHashMap<String, Object> url1map, String pkId, String urlstr) {
        // 附件维护时使用的单据标识和附件面板的标识
        DynamicObject dynObj = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
        // Records the uploaded file as a bos_attachment row owned by the current user, under the
        // bill type that removeUploadFile filters on. The uid, name, type, size and the two dates
        // come from the upload map; fInterID is the time-based id and fFileId the stored path.
        String fbilltype = "bcm_isscheme_excell";
        dynObj.set("fBillType", fbilltype);
        dynObj.set("fnumber", url1map.get("uid"));
        dynObj.set("fInterID", pkId);
        dynObj.set("fFileId", urlstr);
        dynObj.set("fAttachmentName", url1map.get("name"));
        dynObj.set("fExtName", url1map.get("type"));
        dynObj.set("fAttachmentSize", url1map.get("size"));
        dynObj.set("FBillStatus", "A");
        dynObj.set("fCreateMen_Id", Long.valueOf(getUserId()));
        dynObj.set("fCreateTime", url1map.get("createdate"));
        dynObj.set("fModifyMen_Id", Long.valueOf(getUserId()));
        dynObj.set("fModifyTime", url1map.get("lastModified"));
        dynObj.set("fattachmentpanel", "attachmentpanelap");

        // Saved at once, so the record exists even if the user never imports.
        SaveServiceHelper.save(new DynamicObject[] {dynObj});
    }

    /**
     * Clearing the cached path makes refreshEntryEntity empty both grids; the stored attachment
     * records stay until the next upload runs removeUploadFile.
     */
    @Override
    public void afterRemove(UploadEvent evt) {
        this.getPageCache().put("urls", null);
        // 刷新实体
        refreshEntryEntity();
    }

    @Override
    public void click(EventObject evt) {
        // Keys are compared ignoring case, and only the import and last-scheme buttons act here.
        String eventKey = ((Control) evt.getSource()).getKey();
        if ("btn_import".equalsIgnoreCase(eventKey)) {
            // 导入数据
            importData();
        } else if ("btn_lastscheme".equalsIgnoreCase(eventKey)) {
            this.getLastScheme();
        }
    }
    
    /**
     * Restores the user's saved row ranges and amount unit for a scheme onto the rows built from
     * the current file. Configs are read for this model and user, the current organisation must
     * still be assigned to the scheme, and saved configs are matched to grid rows by template id
     * and area number.
     */
    private void getLastScheme() {
        Long modelId = (Long) this.getFormCustomParam("modelId");
        String url = (String) this.getPageCache().get("urls");
        Long userId = LongUtil.toLong(RequestContext.get().getUserId());

        // Without an uploaded file there are no grid rows to fill, so the user is asked to upload
        // first.
        if (StringUtils.isBlank(url)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请上传数据文件后操作。", "RpaDataImportPlugin_4", "fi-bcm-formplugin"));
            return;
        }
        // Two filters are kept so that ordinary and extension configs can be narrowed differently
        // below.
        QFilter qf = new QFilter("modelid", "=", modelId);
        QFilter extqf = new QFilter("modelid", "=", modelId);
        qf.and("creatorid", "=", userId);
        extqf.and("creatorid", "=", userId);
        Long fschemeid = LongUtil.toLong(this.getModel().getValue("schemename"));
        // A value of 0 is treated as no scheme selected; then the scheme of the user's newest
        // saved config, by createdate descending, is used.
        if (fschemeid == 0L) {
            // 如果未选择方案，默认获取用户上次使用的导入方案
            DynamicObjectCollection schemeids = QueryServiceHelper.query("bcm_isexcelimport_config",
                    "id,schemeid,dataunit", qf.toArray(), "createdate desc");
            if (schemeids == null || schemeids.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("当前无可选择方案。", "RpaDataImportPlugin_7", "fi-bcm-formplugin"));
                return;
            }
            fschemeid = schemeids.get(0).getLong("schemeid");
            qf.and("schemeid", "=", fschemeid);
            extqf.and("schemeid", "=", fschemeid);
        } else {
            qf.and("schemeid", "=", fschemeid);
            extqf.and("schemeid", "=", fschemeid);
        }
        //获取上次使用的普通浮动区域的方案
        qf.and("extendarea", "=", 0);
        // Ordinary configs are picked by extendarea 0 and extension configs by floatarea 0,
        // matching the one area field savesexcelimport sets on each kind; both lists are ordered
        // by seqnum.
        DynamicObject[] isexcelimports = BusinessDataServiceHelper.load("bcm_isexcelimport_config",
                "modelid,templateid,floatarea,startline,endline,seqnum,schemeid,dataunit,extendarea",
                qf.toArray(), "seqnum");
        //获取上次使用的拓展区域的方案
        extqf.and("floatarea", "=", 0);
        DynamicObject[] isexcelimportsext = BusinessDataServiceHelper.load("bcm_isexcelimport_config",
                "modelid,templateid,floatarea,startline,endline,seqnum,schemeid,dataunit,extendarea",
                extqf.toArray(), "seqnum");
        
        if (isexcelimports.length == 0 && isexcelimportsext.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("当前无可选择方案。", "RpaDataImportPlugin_7", "fi-bcm-formplugin"));
            return;
        } else {
            // 优先取普通浮动区域配置的金额单位
            String dataunit = null;
            // Both kinds are saved with the same amount unit, so the first ordinary config is
            // read, or the first extension config when there is no ordinary one.
            if (isexcelimports.length > 0) {
                dataunit = isexcelimports[0].getString("dataunit");
            } else if (isexcelimportsext.length > 0) {
                dataunit = isexcelimportsext[0].getString("dataunit");
            }
            this.getModel().setValue("dataunit", dataunit);
        }
        // Same sort as in loadSchemeComboItem: with applytype descending, excluding rows come
        // last, so their members are removed after the applying rows have added them. Here member
        // ids are collected instead of numbers.
        DynamicObjectCollection entityAssign = QueryServiceHelper.query("bcm_isschemeassignentity",
                "entity.id,entity.number,range,scheme,property,propertyvalue.id,propertyvalue.number,applytype",
                new QFilter[] {new QFilter("model", "=", modelId), new QFilter("scheme", "=", fschemeid)},
                "applytype desc");
        Set<Long> entityIds = new HashSet<>(10);
        for (DynamicObject dynObj : entityAssign) {
            boolean isCustom = false;
            Long mId;
            String mnumber;
            if (dynObj.get("entity.number") == null) {
                isCustom = true;
                mId = dynObj.getLong("propertyvalue.id");
                mnumber = dynObj.getString("propertyvalue.number");
            }
            else {
                mId = dynObj.getLong("entity.id");
                mnumber = dynObj.getString("entity.number");
            }
            new MembRangeItem("bcm_entitymembertree", mId, mnumber,
                Integer.parseInt(dynObj.getString("range")), isCustom, modelId)
                    .matchItems(item -> {
                        //应用类型 0-不应用 1-应用
                        if ("0".equals(dynObj.getString("applytype"))) {
                            entityIds.remove(LongUtil.toLong(item.id));
                        } else {
                            entityIds.add(LongUtil.toLong(item.id));
                        }
                    });
        }
        // The organisation from the form parameters must remain in the set; otherwise nothing is
        // restored and the scheme is not changed.
        if (!entityIds.contains(this.getFormCustomParam("entityId"))) {
            this.getView().showTipNotification(ResManager.loadKDString("当前无可选择方案。", "RpaDataImportPlugin_7", "fi-bcm-formplugin"));
            return;
        }
        //上次方案    
        Map<Long, DynamicObject> lastSchemeMap = Arrays.stream(isexcelimports)
                .collect(Collectors.toMap(isexcell -> isexcell.getLong("id"), isexcell -> isexcell));
        Map<Long, DynamicObject> extlastSchemeMap = Arrays.stream(isexcelimportsext)
                .collect(Collectors.toMap(isexcell -> isexcell.getLong("id"), isexcell -> isexcell));
        
        List<DynamicObject> resultlist = new ArrayList<>(10);
        List<DynamicObject> extresultlist = new ArrayList<>(10);
        // Templates are looked up again from the current file, so saved configs for templates that
        // no sheet of this file maps to are ignored.
        DynamicObject[] templates = getTemplateIdsBySheet(url, fschemeid);
        for (DynamicObject dyo : templates) {
            Long templateId = dyo.getLong("id");
            //对上次方案筛选确定最新结果列表
            for (Map.Entry<Long, DynamicObject> entry : lastSchemeMap.entrySet()) {
                DynamicObject excellImportDyo = entry.getValue();
                if (excellImportDyo.get("templateid.id") != null && excellImportDyo.get("templateid.id").equals(templateId)) {
                    resultlist.add(entry.getValue());
                }
            }
            for (Map.Entry<Long, DynamicObject> entry : extlastSchemeMap.entrySet()) {
                DynamicObject excellImportDyo = entry.getValue();
                if (excellImportDyo.get("templateid.id") != null && excellImportDyo.get("templateid.id").equals(templateId)) {
                    extresultlist.add(entry.getValue());
                }
            }
        }
        
        //实体数据
        DynamicObjectCollection importinfos = this.getModel().getEntryEntity(CTL_IMPORTINFO);
        DynamicObjectCollection extimportinfos = this.getModel().getEntryEntity(CTL_IMPORTINFO_EXT);
        // Each grid row takes the values of a saved config with the same template id and area
        // number; the row index is its seq minus 1 because seq starts at 1.
        if (importinfos == null && extimportinfos == null) {
            return;
        } else {
            if (importinfos != null) {
                for (DynamicObject importInfo : importinfos) {
                    if (!resultlist.isEmpty()) {
                        for (DynamicObject dyn : resultlist) {
                            // 筛选上次方案和数据实体模板id和区域id（floatareanum）相同的内容
                            if (importInfo.getLong("templateid") == dyn.getLong("templateid.id")
                                    && importInfo.getInt("floatareanum") == dyn.getInt("floatarea")) {
                                int index = importInfo.getInt("seq") - 1;
                                // For area number 0 the caption and line fields are left alone,
                                // while the template fields are still written.
                                if (dyn.getInt("floatarea") != 0) {
                                    this.getModel().setValue("floatarea", String.format(ResManager.loadKDString("第%s浮动区域",
                                            "RpaDataImportPlugin_1", "fi-bcm-formplugin"), dyn.getInt("floatarea")), index);
                                    this.getModel().setValue("startline", dyn.get("startline"), index);
                                    this.getModel().setValue("endline", dyn.get("endline"), index);
                                    this.getModel().setValue("floatareanum", dyn.getInt("floatarea"), index);
                                }
                                this.getModel().setValue("templatenum", dyn.get("templateid.number"), index);
                                this.getModel().setValue("templateid", dyn.get("templateid.id"), index);
                                this.getModel().setValue("templatename", dyn.get("templateid.name"), index);
                            }
                        }
                    } else {
                        // When no ordinary config matched, the restore stops with a tip only if no
                        // extension config matched either; otherwise the ordinary rows keep their
                        // current values.
                        if (extresultlist.isEmpty()) {
                            this.getView().showTipNotification(
                                ResManager.loadKDString("当前无可选择方案。", "RpaDataImportPlugin_7", "fi-bcm-formplugin"));
                            return;
                        }
                    }
                }
            }
            if (extimportinfos != null) {
                // 拓展区域
                for (DynamicObject extimportInfo : extimportinfos) {
                    // Extension rows are matched on extendarea instead of floatarea and written
                    // into the _ext fields.
                    if (!extresultlist.isEmpty()) {
                        for (DynamicObject dyn : extresultlist) {
                            if (extimportInfo.getLong("templateid_ext") == dyn.getLong("templateid.id")
                                    && extimportInfo.getInt("floatareanum_ext") == dyn.getInt("extendarea")) {
                                int index = extimportInfo.getInt("seq") - 1;
                                if (dyn.getInt("extendarea") != 0) {
                                    this.getModel().setValue("floatarea_ext", String.format(ResManager.loadKDString("第%s拓展区域",
                                            "RpaDataImportPlugin_15", "fi-bcm-formplugin"), dyn.getInt("extendarea")),
                                            index);
                                    this.getModel().setValue("startline_ext", dyn.get("startline"), index);
                                    this.getModel().setValue("endline_ext", dyn.get("endline"), index);
                                    this.getModel().setValue("floatareanum_ext", dyn.getInt("extendarea"), index);
                                }
                                this.getModel().setValue("templatenum_ext", dyn.get("templateid.number"), index);
                                this.getModel().setValue("templateid_ext", dyn.get("templateid.id"), index);
                                this.getModel().setValue("templatename_ext", dyn.get("templateid.name"), index);
                            }
                        }
                    }
                }
            }
            //查询上次方案标识符赋值
            this.getPageCache().put("lastScheme", Boolean.TRUE.toString());
            // The flag is set to "true" before the scheme is selected so that propertyChanged,
            // seeing it, skips refreshEntryEntity and the rows just restored are kept; the flag is
            // removed afterwards.
            this.getModel().setValue("schemename", fschemeid.toString());
            this.getPageCache().remove("lastScheme");
        }
    }

    /***
     * 导入数据
     */
    private void importData() {
        // Checks run in order: a cached file, a selected scheme, an amount unit; the first one
        // missing shows a tip and stops.
        String url = (String) this.getPageCache().get("urls");
        if (StringUtils.isBlank(url)) {
            this.getView().showTipNotification(ResManager.loadKDString("请上传数据文件后操作。", "RpaDataImportPlugin_4", "fi-bcm-formplugin"));
            return;
        }
        String scheme = (String) this.getModel().getValue(SCHEME_NAME_COMBOITEM);
        if (StringUtils.isBlank(scheme)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择导入方案。", "RpaDataImportPlugin_3", "fi-bcm-formplugin"));
            return;
        }
        String dataunit = (String) this.getModel().getValue("dataunit");
        if (StringUtils.isBlank(dataunit)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择导入金额单位。", "RpaDataImportPlugin_10", "fi-bcm-formplugin"));
            return;
        }
        // 构建导入参数
        Map<String, Object> param1 = this.buildImportParam(url);
        // null means a row-range check failed and a tip has already been shown, so nothing is
        // saved or dispatched.
        if (param1 == null) {
            return;
        }
        // 保存excel导入记录
        this.savesexcelimport();
        // The user's config is saved before dispatch, so it is kept even if the job fails. The
        // task receives a map whose "ctx" entry is a one-element list holding the parameter map.
        List<Map<String, Object>> ctxs = new ArrayList<>(1);
        ctxs.add(param1);
        Map<String, Object> param = new HashMap<>(2);
        param.put("ctx", ctxs);
        // 调度导入任务
        this.dispatchImport(param);
        // The operation log is written once the job has been handed to the scheduler, not when it
        // ends.
        OperationLogUtil.writeOperationLog(
            ResManager.loadKDString("导入", "RpaDataImportPlugin_13", "fi-bcm-formplugin"),
            ResManager.loadKDString("执行导入", "RpaDataImportPlugin_14", "fi-bcm-formplugin"),
            this.getModelId(), "bcm_rpadataimport");
    }

    /**
     * Clears every attachment of this bill type created by the current user: first the stored
     * files through AttachmentServiceHelper by fInterID and fnumber, then the bos_attachment rows
     * themselves.
     */
    private void removeUploadFile() {
        String fbilltype = "bcm_isscheme_excell";
        DynamicObjectCollection dynObj = QueryServiceHelper.query("bos_attachment", "fnumber,fInterID",
                new QFilter[] {new QFilter("fbilltype", "=", fbilltype),
                        new QFilter("fCreateMen_Id", "=", Long.valueOf(getUserId()))});
        if (dynObj != null && !dynObj.isEmpty()) {
            // 文件服务器
            for (DynamicObject obj : dynObj) {
                AttachmentServiceHelper.remove(fbilltype, obj.getString("fInterID"), obj.getString("fnumber"));
            }
        }
        // 删除附件记录
        QFilter attachFilter = new QFilter("fCreateMen_Id", "=", Long.valueOf(getUserId())).and("fBillType", "=",
                fbilltype);
        DeleteServiceHelper.delete("bos_attachment", new QFilter[] {attachFilter});
    }

    /**
     * Collects the context as id-and-number pairs from the form parameters, plus the selected
     * scheme, amount unit, file path, user and both area configs, into one map for the import
     * task.
     */
    private Map<String, Object> buildImportParam(String url) {
        Map<String, Object> param = new HashMap<>(16);
        Long modelId = (Long) this.getFormCustomParam("modelId");
        String modelNum = (String) this.getFormCustomParam("modelNum");
        Long scenarioId = (Long) this.getFormCustomParam("scenarioId");
        String scenarioNum = (String) this.getFormCustomParam("scenarioNum");
        Long yearId = (Long) this.getFormCustomParam("yearId");
        String yearNum = (String) this.getFormCustomParam("yearNum");
        Long periodId = (Long) this.getFormCustomParam("periodId");
        String periodNum = (String) this.getFormCustomParam("periodNum");
        Long currencyId = (Long) this.getFormCustomParam("currencyId");
        String currencyNum = (String) this.getFormCustomParam("currencyNum");
        Long entityId = (Long) this.getFormCustomParam("entityId");
        String entityNum = (String) this.getFormCustomParam("entityNum");
        // all4Import arrives as a JSON string in the form parameters and is parsed with fastjson
        // into a HashMap.
        Map<Long, String> all4Import = JSON
                .parseObject((String) this.getFormCustomParam("all4Import"), HashMap.class);
        Long fschemeid = LongUtil.toLong(this.getModel().getValue("schemename"));
        String dataunit = (String) this.getModel().getValue("dataunit");
        Pair<Long, String> model = Pair.onePair(modelId, modelNum);
        Pair<Long, String> org = Pair.onePair(entityId, entityNum);
        Pair<Long, String> scene = Pair.onePair(scenarioId, scenarioNum);
        Pair<Long, String> year = Pair.onePair(yearId, yearNum);
        Pair<Long, String> period = Pair.onePair(periodId, periodNum);
        Pair<Long, String> currency = Pair.onePair(currencyId, currencyNum);
        // 构建浮动区域信息
        Map<String, Map<Integer, Pair<Integer, Integer>>> floatConfig = this.getFloatConfig();
        // 构建拓展区域信息
        Map<String, Map<Integer, Pair<Integer, Integer>>> extendConfig = this.getExtFloatConfig();

        // Both configs are built before this check, so invalid rows in both grids can each raise a
        // tip; either one failing aborts the import.
        if (floatConfig == null || extendConfig == null) {
            return null;
        }
        param.put("model", model);
        param.put("org", org);
        param.put("scene", scene);
        param.put("year", year);
        param.put("period", period);
        param.put("currency", currency);
        param.put("floatConfig", floatConfig);
        param.put("extendConfig", extendConfig);
        param.put("all4Import", all4Import);
        param.put("scheme", fschemeid);
        param.put("dataunit", dataunit);
        param.put("url", url);
        param.put("userId", LongUtil.toLong(this.getUserId()));
        return param;
    }
    
    /**
     * Starts a realtime scheduled job in the CM app, run by the named task class with these
     * parameters. A random UUID gives each run its own job id, and JobForm shows progress and
     * calls back with action id "taskcloseback" when closed.
     */
    private void dispatchImport(Map<String, Object> param) {
        JobInfo job = new JobInfo();
        job.setAppId(ApplicationTypeEnum.CM.appnum);
        job.setJobType(JobType.REALTIME);
        job.setName(ResManager.loadKDString("任务执行进度", "RpaDataImportPlugin_11", "fi-bcm-formplugin"));
        job.setNumber("JobRPARptImport");
        job.setId(UUID.randomUUID().toString());
        job.setTaskClassname("kd.fi.bcm.formplugin.report.excelrptimport.RpaExcelRptImportTask");
        job.setParams(param);
        CloseCallBack closeCallBack = new CloseCallBack(this, "taskcloseback");
        JobForm.dispatch(job, getView(), closeCallBack);
    }

    /**
     * Only the close of the task progress form is handled here; other action ids need nothing
     * beyond the base handling done by super.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        switch (actionId) {
            case "taskcloseback":
                taskCallBack(evt.getReturnData());
                break;
            default:
                break;
        }
    }
    
    /**
     * The job result is a map whose "taskinfo" is a serialized TaskInfo, and results are shown
     * only once the task has ended. errorMsg takes precedence; otherwise failRpts decides, and
     * when neither key is present nothing is shown.
     */
    private void taskCallBack(Object returnData) {
        if (returnData == null) {
            return;
        }
        if (returnData instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> result = (Map<String, Object>) returnData;
            if (result.containsKey("taskinfo")) {
                String taskInfoStr = (String) result.get("taskinfo");
                if (StringUtils.isNotBlank(taskInfoStr)) {
                    TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                    if (taskInfo.isTaskEnd()) {
                        String data = taskInfo.getData();
                        JSONObject jsonObject = JSONObject.parseObject(data);
                        if (jsonObject.containsKey("errorMsg")) {
                            String errorMsg = (String) jsonObject.get("errorMsg");
                            this.getView().showErrorNotification(errorMsg);
                            return;
                        }
                        if (jsonObject.containsKey("failRpts")) {
                            @SuppressWarnings("unchecked")
                            List<Map<String, Object>> failRpts = (List<Map<String, Object>>) jsonObject
                                    .get("failRpts");
                            // Success requires every entry to be an empty map, which also holds
                            // for an empty list. Example: [{}, {}] gives the success message,
                            // while a list with one non-empty map gives the tip pointing to the
                            // collection log.
                            if (failRpts.stream().noneMatch(r -> r.size() > 0)) {
                                this.getView().showSuccessNotification(
                                    ResManager.loadKDString("导入成功。", "RpaDataImportPlugin_5", "fi-bcm-formplugin"));
                            } else {
                                this.getView().showTipNotification(
                                    ResManager.loadKDString("导入完成，存在导入失败情况，详情请查看日志。集成日志路径为：报表编报>集成取数>采集日志。", "RpaDataImportPlugin_6", "fi-bcm-formplugin"));
                            }
                        }
                    }
                }
            }
        }
    }
    
    /***
     * 保存导入配置
     */
    private void savesexcelimport() {
        // Replaces the current user's saved config for this model and scheme with one record per
        // grid row, ordinary rows first and extension rows after them.
        DynamicObjectCollection importinfos = this.getModel().getEntryEntity(CTL_IMPORTINFO);
        Long modelid = (Long) this.getFormCustomParam("modelId");
        Long fschemeid = LongUtil.toLong(this.getModel().getValue("schemename"));
        // The unit is stored as text; importData has already checked that it is not blank.
        String dataunit = String.valueOf(this.getModel().getValue("dataunit"));
        Long userId = LongUtil.toLong(RequestContext.get().getUserId());
        // 先删除上次使用方案
        QFilter qf = new QFilter("modelid", "=", modelid);
        qf.and("schemeid", "=", fschemeid);
        qf.and("creatorid", "=", userId);
        // Deleting first keeps a single set per user, model and scheme, so getLastScheme never
        // mixes rows from earlier imports.
        DeleteServiceHelper.delete("bcm_isexcelimport_config", qf.toArray());

        // 保存方案到数据库
        List<DynamicObject> list = new ArrayList<>(10);
        DynamicObject dynamicObject;
        if (importinfos != null) {
            for (DynamicObject importInfo : importinfos) {
                dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_isexcelimport_config");
                dynamicObject.set("modelid", modelid);
                // Ordinary rows store their area number in floatarea and leave extendarea unset;
                // getLastScheme tells the two kinds apart by these fields.
                dynamicObject.set("templateid", importInfo.getLong("templateid"));
                dynamicObject.set("schemeid", fschemeid);
                dynamicObject.set("dataunit", dataunit);
                dynamicObject.set("floatarea", importInfo.get("floatareanum"));
                dynamicObject.set("startline", importInfo.get("startline"));
                dynamicObject.set("endline", importInfo.get("endline"));
                // seqnum is the grid's 1-based seq, which getLastScheme orders by and uses to find
                // the row to fill.
                dynamicObject.set("seqnum", importInfo.get("seq"));
                dynamicObject.set("creatorid", userId);
                dynamicObject.set("modifierid", userId);
                dynamicObject.set("modifiydate", this.getCurrentSysTime());
                dynamicObject.set("createdate", this.getCurrentSysTime());
                list.add(dynamicObject);
            }
        }
        //拓展区域收集
        DynamicObjectCollection extimportinfos = this.getModel().getEntryEntity(CTL_IMPORTINFO_EXT);
        DynamicObject extdynamicObject;
        if (extimportinfos != null) {
            for (DynamicObject extimportInfo : extimportinfos) {
                extdynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_isexcelimport_config");
                extdynamicObject.set("modelid", modelid);
                extdynamicObject.set("templateid", extimportInfo.getLong("templateid_ext"));
                extdynamicObject.set("schemeid", fschemeid);
                extdynamicObject.set("dataunit", dataunit);
                // Extension rows store their area number in extendarea and leave floatarea unset.
                extdynamicObject.set("extendarea", extimportInfo.get("floatareanum_ext"));
                extdynamicObject.set("startline", extimportInfo.get("startline_ext"));
                extdynamicObject.set("endline", extimportInfo.get("endline_ext"));
                extdynamicObject.set("seqnum", extimportInfo.get("seq"));
                extdynamicObject.set("creatorid", userId);
                extdynamicObject.set("modifierid", userId);
                extdynamicObject.set("modifiydate", this.getCurrentSysTime());
                extdynamicObject.set("createdate", this.getCurrentSysTime());
                list.add(extdynamicObject);
            }
        }
        // All records are saved in one call after the delete above.
        SaveServiceHelper.save(list.toArray(new DynamicObject[list.size()]));
    }

    /***
     * 获取浮动区域配置 key:templateNum value:startline，endline
     */
    private Map<String, Map<Integer, Pair<Integer, Integer>>> getFloatConfig() {
        // Builds template number to (area number to zero-based start and end line) for the
        // ordinary grid, or returns null after a tip when the rows are inconsistent. Rows with
        // area number 0 are ignored in both passes.
        Map<String, Map<Integer, Pair<Integer, Integer>>> map = new HashMap<>(10);
        DynamicObjectCollection importinfos = this.getModel().getEntryEntity("importinfo");
        // 按模板获取浮动区域的参数
        Map<Long, Boolean> floatTemplate = new HashMap<>(16);
        if (importinfos != null) {
            for (DynamicObject importInfo : importinfos) {
                if (importInfo.getInt("floatareanum") == 0) {
                    continue;
                }
                int floatareanum = importInfo.getInt("floatareanum");
                Long templateId = importInfo.getLong("templateid");
                int startline = importInfo.getInt("startline");
                int endline = importInfo.getInt("endline");
                if (floatareanum == 1) {
                    if (startline == 0 && endline == 0) {
                        floatTemplate.put(templateId, false);
                    } else if (startline == 0 || endline == 0) {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString(
                                "%1$s浮动区域开始行结束行填写不完整。", "RpaDataImportPlugin_8", "fi-bcm-formplugin"),
                                importInfo.getString("templatename")));
                        return null;
                    } else {
                        if (startline > endline) {
                            this.getView().showTipNotification(String.format(ResManager.loadKDString(
                                    "%1$s开始行必须小于或等于结束行。", "RpaDataImportPlugin_9", "fi-bcm-formplugin"),
                                    importInfo.getString("templatename")));
                            return null;
                        }
                        floatTemplate.put(templateId, true);
                    }
                }
            }
            for (DynamicObject importInfo : importinfos) {
                if (importInfo.getInt("floatareanum") == 0) {
                    continue;
                }
                String templateNum = importInfo.getString("templatenum");
                Long templateId = importInfo.getLong("templateid");
                int startline = importInfo.getInt("startline");
                int endline = importInfo.getInt("endline");
                int floatareanum = importInfo.getInt("floatareanum");
                if (!floatTemplate.containsKey(templateId)) {
                    continue;
                }
                if (!floatTemplate.get(templateId)) {
                    if (startline == 0 && endline == 0) {
                        continue;
                    } else {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString(
                                "%1$s浮动区域请填写开始行结束行再导入。", "RpaDataImportPlugin_12", "fi-bcm-formplugin"),
                                importInfo.getString("templatename")));
                        return null;
                    }
                } else {
                    if (startline == 0 || endline == 0) {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString(
                                "%1$s浮动区域开始行结束行填写不完整。", "RpaDataImportPlugin_8", "fi-bcm-formplugin"),
                                importInfo.getString("templatename")));
                        return null;
                    }
                    if (startline > endline) {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString(
                                "%1$s开始行必须小于或等于结束行。", "RpaDataImportPlugin_9", "fi-bcm-formplugin"),
                                importInfo.getString("templatename")));
                        return null;
                    }
                }
                // Lines are entered 1-based and stored 0-based: start 5 and end 10 give the pair
                // (4, 9). Example: template T01 with area 1 at 3 to 7 and area 2 at 10 to 12
                // yields {T01: {1: (2, 6), 2: (9, 11)}}.
                Pair<Integer, Integer> floatLine = Pair.onePair(startline - 1, endline - 1);
                if (map.containsKey(templateNum)) {
                    map.get(templateNum).put(floatareanum, floatLine);
                } else {
                    Map<Integer, Pair<Integer, Integer>> importinfoMap = new HashMap<>(10);
                    importinfoMap.put(floatareanum, floatLine);
                    map.put(templateNum, importinfoMap);
                }
            }
        }
        // An empty map, from no rows or only templates without ranges, is a valid result; only a
        // failed check returns null.
        return map;
    }

    /***
     * 获取拓展区域配置 key:templateNum value:startline，endline
     * 
     */
    private Map<String, Map<Integer, Pair<Integer, Integer>>> getExtFloatConfig() {
        // Mirrors getFloatConfig on the extension grid and its _ext fields, with extension-area
        // messages, so the same two-pass mode rule and 1-based to 0-based conversion apply.
        Map<String, Map<Integer, Pair<Integer, Integer>>> map = new HashMap<>(10);

        // 拓展区域
        DynamicObjectCollection extimportinfos = this.getModel().getEntryEntity("importinfo_ext");
        // 按模板获取拓展区域的参数
        Map<Long, Boolean> extFloatTemplate = new HashMap<>(16);
        if (extimportinfos != null) {
            for (DynamicObject extImportInfo : extimportinfos) {
                if (extImportInfo.getInt("floatareanum_ext") == 0) {
                    continue;
                }
                int extfloatareanum = extImportInfo.getInt("floatareanum_ext");
                Long templateId = extImportInfo.getLong("templateid_ext");
                int startline = extImportInfo.getInt("startline_ext");
                int endline = extImportInfo.getInt("endline_ext");
                if (extfloatareanum == 1) {
                    if (startline == 0 && endline == 0) {
                        extFloatTemplate.put(templateId, false);
                    } else if (startline == 0 || endline == 0) {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString(
                                "%1$s拓展区域开始行结束行填写不完整。", "RpaDataImportPlugin_16", "fi-bcm-formplugin"),
                                extImportInfo.getString("templatename_ext")));
                        return null;
                    } else {
                        if (startline > endline) {
                            this.getView().showTipNotification(String.format(ResManager.loadKDString(
                                    "%1$s开始行必须小于或等于结束行。", "RpaDataImportPlugin_9", "fi-bcm-formplugin"),
                                    extImportInfo.getString("templatename_ext")));
                            return null;
                        }
                        extFloatTemplate.put(templateId, true);
                    }
                }
            }
            // Templates without an area 1 row are skipped; false templates must have no lines on
            // any area, true templates need a complete, ordered pair on every area.
            for (DynamicObject extImportInfo : extimportinfos) {
                if (extImportInfo.getInt("floatareanum_ext") == 0) {
                    continue;
                }
                String templateNum = extImportInfo.getString("templatenum_ext");
                Long templateId = extImportInfo.getLong("templateid_ext");
                int startline = extImportInfo.getInt("startline_ext");
                int endline = extImportInfo.getInt("endline_ext");
                int floatareanum = extImportInfo.getInt("floatareanum_ext");
                if (!extFloatTemplate.containsKey(templateId)) {
                    continue;
                }
                if (!extFloatTemplate.get(templateId)) {
                    if (startline == 0 && endline == 0) {
                        continue;
                    } else {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString(
                                "%1$s拓展区域请填写开始行结束行再导入。", "RpaDataImportPlugin_17", "fi-bcm-formplugin"),
                                extImportInfo.getString("templatename_ext")));
                        return null;
                    }
                } else {
                    if (startline == 0 || endline == 0) {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString(
                                "%1$s拓展区域开始行结束行填写不完整。", "RpaDataImportPlugin_16", "fi-bcm-formplugin"),
                                extImportInfo.getString("templatename_ext")));
                        return null;
                    }
                    if (startline > endline) {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString(
                                "%1$s开始行必须小于或等于结束行。", "RpaDataImportPlugin_9", "fi-bcm-formplugin"),
                                extImportInfo.getString("templatename_ext")));
                        return null;
                    }
                }
                Pair<Integer, Integer> floatLine = Pair.onePair(startline - 1, endline - 1);
                if (map.containsKey(templateNum)) {
                    map.get(templateNum).put(floatareanum, floatLine);
                } else {
                    Map<Integer, Pair<Integer, Integer>> importinfoMap = new HashMap<>(10);
                    importinfoMap.put(floatareanum, floatLine);
                    map.put(templateNum, importinfoMap);
                }
            }
        }
        return map;
    }

    /**
     * Changing the scheme rebuilds the grids from the cached file unless the "lastScheme" flag
     * reads true, which getLastScheme sets around its own scheme change; the flag is removed when
     * seen. refreshEntryEntity leaves it as "false", which does not block later refreshes.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if ("schemename".equals(key)) {
            String lastScheme = (String) this.getPageCache().get("lastScheme");
            if (StringUtils.isNotEmpty(lastScheme)) {
                if (Boolean.parseBoolean(lastScheme)) {
                    this.getPageCache().remove("lastScheme");
                    return;
                }
            }
            refreshEntryEntity();
        }
    }
}
