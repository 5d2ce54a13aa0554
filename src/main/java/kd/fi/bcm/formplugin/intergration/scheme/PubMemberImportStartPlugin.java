/*
 * Runs a dialog that imports public member mappings from an uploaded workbook. The flow is:
 * upload() stores the file in "filename"/"filepath", the optional "txttardimmapping" picker stores
 * the chosen mapping entry ids in the page cache, and btnok calls importData(). importData()
 * passes the file, the ids and the import mode to PubMemberMapImportImp, shows the outcome through
 * openTipsPage(), and then writes an operation log entry. btnok refuses to run until a file path
 * is set, so an upload must come before any import.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.ImportStartData;
import kd.bos.form.plugin.ImportStartPlugin;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.integration.model.ImportFailData;
import kd.fi.bcm.business.integrationnew.service.PubMemberMapExportImp;
import kd.fi.bcm.business.integrationnew.service.PubMemberMapImportImp;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.formplugin.BCMBaseFunction;
import kd.fi.bcm.formplugin.util.ImportAndExportUtil;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * @Description 公共成员导入启动插件
 */
public class PubMemberImportStartPlugin extends ImportStartPlugin implements BCMBaseFunction {

    /**
     * Written to only when building the download template fails.
     */
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(PubMemberImportStartPlugin.class);

    /**
     * Page-cache key for the selected mapping ids. closedCallBack writes it using the literal
     * "dimMappingIds" and importData reads it through this constant, so the two strings must stay
     * equal.
     */
    private static final String DIMMAPPINGIDS = "dimMappingIds";


    @Override
    public void initialize() {
        // "btnupload" is an Image rather than a clickable button, so it gets an upload listener
        // that routes finished uploads to upload().
        addClickListeners("btnok", "btndownload", "btnresetfile", "btnimgzipdelete","txttardimmapping");
        Image label = this.getControl("btnupload");
        label.addUploadListener(this);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        // The file panel stays hidden until upload() swaps it with the upload panel. The caller
        // must pass a "title" custom param, otherwise toString() on null throws.
        this.getView().setVisible(Boolean.FALSE, new String[]{"filepanel"});
        FormShowParameter showParam = this.getView().getFormShowParameter();
        String titleName = showParam.getCustomParam("title").toString();
        Label title = this.getControl("title");
        title.setText(titleName);
        // Defaulting to NEW makes importData delete existing data before saving, because only
        // OVERRIDENEW turns that off.
        this.getModel().setValue("importtype", ImportStartData.ImportStartTypeEnum.NEW.getType());
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control)evt.getSource()).getKey();
        switch (key){
            case "btnresetfile":{
                // 重新上传
                this.getModel().setValue("filename", "");
                this.getModel().setValue("filepath", "");
                this.getView().setVisible(Boolean.FALSE, new String[]{"filepanel"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"uploadpanel"});
                break;
            }
            case "btnok":{
                String filePath = (String)this.getModel().getValue("filepath");
                if(StringUtils.isBlank(filePath)){
                    this.getView().showErrorNotification(ResManager.loadKDString("请上传数据文件后操作。", "DIMemberImportStartPlugin3", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                importData();
                break;
            }
            case "btndownload":{
                // 下载导入模板
                FormShowParameter parameter = this.getView().getFormShowParameter();
                Long modelId = (Long)parameter.getCustomParam("modelId");
                String modelName = MemberReader.findModelSNumberById(modelId);
                PubMemberMapExportImp exportService = new PubMemberMapExportImp();
                XSSFWorkbook workbook = exportService.exportTemplate(modelId);
                try {
                    // The template file name is built from the model's number. An IOException is
                    // logged and rethrown as a KDBizException, so the user sees a failure message
                    // and no download starts.
                    String url = ImportAndExportUtil.writeFile(workbook, String.format(ResManager.loadKDString("%1$s_公共成员映射导出模板", "PubMemberMappingPlugin_3", "fi-bcm-formplugin", new Object[0]), modelName));
                    this.downloadFile(url, null, null);
                } catch (IOException e) {
                    logger.error(e.getMessage());
                    throw new KDBizException(ResManager.loadKDString("导出模板失败", "DIMemberImportStartPlugin2", "fi-bcm-formplugin", new Object[0]));
                }
                break;
            }
            case "txttardimmapping": {
                showDimMappingF7();
                break;
            }
            default:
                break;
        }
    }

    /**
     * 打开维度映射选择界面
     */
    private void showDimMappingF7() {
        // Opens the mapping-entry selector as a 960x580 modal, scoped to this form's modelId. Its
        // result comes back through closedCallBack under the action id "dimMapCallBack".
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_pubmappingselect");
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Long modelId = (Long)parameter.getCustomParam("modelId");
        showParameter.setCustomParam("modelId", modelId);
        OpenStyle openStyle = showParameter.getOpenStyle();
        openStyle.setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setWidth("960");
        css.setHeight("580");
        openStyle.setInlineStyleCss(css);
        showParameter.setShowTitle(false);
        showParameter.setCloseCallBack(new CloseCallBack(this, "dimMapCallBack"));
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Other action ids are handled only by the superclass. A null return, as when the selector
        // is closed without choosing, keeps the previous selection.
        if (actionId.equals("dimMapCallBack")) {
            List<Long> dimMapIds = (List)closedCallBackEvent.getReturnData();
            if (null == dimMapIds) {
                return;
            }
            List<String> names = this.getMappingSetByItemId(dimMapIds);
            // The names are shown joined with ";" (two entries A and B display as "A;B"), while
            // the ids go to the page cache as JSON for importData.
            String dimMappingNames = String.join(";",names);
            this.getModel().setValue("txttardimmapping",dimMappingNames);
            this.getPageCache().put("dimMappingIds", JSONObject.toJSONString(dimMapIds));
        }
    }


    /**
     * Loads one bcm_bdmapping bill matched on entry id. It then keeps, in entry order, the custom
     * names of only those entries whose id was selected, so entries outside the selection are
     * never named.
     */
    private List<String> getMappingSetByItemId(List<Long> dimMapIds) {
        QFilter filters = new QFilter("entryentity.id", "in", dimMapIds);
        DynamicObject mappingSet = BusinessDataServiceHelper.loadSingle("bcm_bdmapping", "entryentity.cusname, entryentity.id", filters.toArray());
        DynamicObjectCollection entryentity = mappingSet.getDynamicObjectCollection("entryentity");
        List<String> names= new ArrayList<String>(16);
        for (DynamicObject obj :entryentity) {
            if (dimMapIds.contains(obj.getLong("id"))) {
                names.add(obj.getString("cusname"));
            }
        }
        return names;
    }


    private void importData() {
        String url = (String)this.getModel().getValue("filepath");
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Long modelId = (Long) parameter.getCustomParam("modelId");
        String impType = this.getModel().getValue("importtype").toString();
        // Delete-before-save is true for every import type except OVERRIDENEW. With the default
        // NEW it is true.
        boolean deleteBeforeSave = !ImportStartData.ImportStartTypeEnum.OVERRIDENEW.getType().equals(impType);
        List<Long> selectedDimMappingIds;

        // 获取缓存中选择的维度映射
        if(!StringUtils.isEmpty(this.getPageCache().get(DIMMAPPINGIDS))
                && !StringUtils.isEmpty(this.getModel().getValue("txttardimmapping").toString())) {
            selectedDimMappingIds = JSONObject.parseObject(this.getPageCache().get(DIMMAPPINGIDS), List.class);
        }
        // 如果没有选择维度映射，所有的维度映射都导入
        else{
            // All entry ids of the model's mapping bill.
            selectedDimMappingIds = this.getDimMapIds(modelId);
        }
        // 没有可用的维度映射时提示先维护
        if (CollectionUtil.isEmpty(selectedDimMappingIds)) {
            getView().showTipNotification(ResManager.loadKDString("请先维护公共映射。", "PubMemberMappingPlugin_4", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        PubMemberMapImportImp importService = new PubMemberMapImportImp();
        // The service collects its failures and success count during this call, and both are read
        // right after it.
        importService.importData(url, selectedDimMappingIds, deleteBeforeSave,modelId);
        // 打开导入提示页面
        openTipsPage(importService.getErrorMsgs(), importService.getSuccessCount());
        MemberReader.findModelSNumberById(modelId);
        // The log entry is written whenever importData reaches this point, whatever the number of
        // failed rows.
        writeMultiLangLog(new OpNameMultiLangEnumBridge("导入公共成员映射", "AbstractMemMapSheetHandel_19", "fi-bcm-formplugin", "Import public member mapping"),
                new OPDescMultiLangEnumBridge("%s公共成员映射导入成功", "AbstractMemMapSheetHandel_20", "fi-bcm-formplugin", new String [] {""}));
    }

    /**
     * Logs against the model id from getModelId() and the "bcm_pubmemmapping" entity, through the
     * platform log service.
     */
    public void writeMultiLangLog(OpNameMultiLangEnumBridge opNameBridge, OPDescMultiLangEnumBridge opDescBridge) {
        long modelId = getModelId();
        ILogService logService = (ILogService) ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opNameBridge, opDescBridge, modelId, "bcm_pubmemmapping");
        logService.addLog(logInfo);
    }

    private String getOperationExport() {
        return ResManager.loadKDString("导入公共成员映射", "AbstractMemMapSheetHandel_19", "fi-bcm-formplugin",new Object[0]);
    }

    /**
     * A model with no mapping bill yields an empty list, which importData turns into the "maintain
     * mappings first" tip.
     */
    protected List<Long> getDimMapIds(Long modelId) {
        QFilter filters = new QFilter("model", "in", modelId);
        DynamicObject mappingSet = BusinessDataServiceHelper.loadSingle("bcm_bdmapping", "entryentity.id", filters.toArray());

        List<Long> ids= new ArrayList<>(16);
        if(mappingSet == null) {
            return ids;
        }
        DynamicObjectCollection entryentity = mappingSet.getDynamicObjectCollection("entryentity");
        for (DynamicObject obj :entryentity) {
            ids.add(obj.getLong("id"));
        }
        return ids;
    }

    private void openTipsPage(List<Object> errorMsgs, Integer successCount) {
        String titleInfo;
        // Any failure switches the title to the "succeeded N rows, expand for failures" text. For
        // example, 10 successes and 3 failures give a title with 10 that points to the details.
        if (errorMsgs.size() > 0) {
            titleInfo = String.format(ResManager.loadKDString("导入成功%1$s行，展开详情查看失败数据", "DIDeriveRuleStartPlugin_5", "fi-bcm-formplugin", new Object[0]), successCount);
        } else {
            titleInfo = String.format(ResManager.loadKDString("成功导入%1$s行。", "DIDeriveRuleStartPlugin_4", "fi-bcm-formplugin", new Object[0]), successCount);
        }

        String detailInfo = "";
        // 错误信息过多时只展示前面部分
        if (errorMsgs.size() > 2000) {
            detailInfo = errorMsgs.subList(0, 1999).stream().map(e -> ((ImportFailData)e).toMappingSetString()).collect(Collectors.joining(""));
        } else {
            detailInfo = errorMsgs.stream().map(e -> ((ImportFailData)e).toMappingSetString()).collect(Collectors.joining(""));
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("di_membmapimporttip");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("title", titleInfo);
        // isAllSuccess is true only when the error list is empty.
        showParameter.setCustomParam("isAllSuccess", errorMsgs.size() == 0);
        showParameter.setCustomParam("detail", detailInfo);
        this.getView().showForm(showParameter);
    }

    @Override
    public void upload(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        // Only the first uploaded URL is used. The file name is the part after the last "/"
        // (".../tmp/a.xlsx" gives "a.xlsx"), and a URL with no "/" is kept whole because
        // lastIndexOf returns -1.
        if (urls.length > 0) {
            String url = (String)urls[0];
            IFormView view = this.getView();
            view.setVisible(Boolean.TRUE, new String[]{"filepanel"});
            view.setVisible(Boolean.FALSE, new String[]{"uploadpanel"});
            IDataModel model = this.getModel();
            model.setValue("filename", url.substring(url.lastIndexOf("/") + 1));
            model.setValue("filepath", url);
        }

    }

    /**
     * Overridden with an empty body and no super call, so the inherited before-close handling does
     * not run for this dialog.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {

    }

    @Override
    public AbstractFormPlugin getPlugin() {
        // Returns this form plugin to the BCMBaseFunction helpers.
        return this;
    }
}
