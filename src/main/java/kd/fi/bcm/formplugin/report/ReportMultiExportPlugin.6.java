package kd.fi.bcm.formplugin.report;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integration.di.util.DIIntegrationUtil;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.integration.ExportFileRuleEnum;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * @Description 多维报表模板导出上下文格式
 */
public class ReportMultiExportPlugin extends AbstractBaseFormPlugin {

    /**
     * LinkedHashMap iteration follows insertion order, which sets the order of the file type
     * options. The field is static, so every instance of the plugin shares it.
     */
    protected static final Map<String,String> fileTypeMap = new LinkedHashMap<>(3);

    // 方案ComboItems
    private void setSchemeComboItem() {
        // Without a "JQ" product record, the scheme combo is not touched at all.
        DynamicObject JQSource = QueryServiceHelper.queryOne("bcm_isproduct", "id", new QFilter[] {new QFilter("number", "=", "JQ")});
        if(JQSource==null){
            return;
        }
        long id = JQSource.getLong("id");
        List<ComboItem> comboItems =new ArrayList<>();
        // Only enabled schemes (status "1") of the current model sourced from "JQ" are listed.
        // Schemes the current user has no permission for are excluded.
        DynamicObjectCollection schemeList = QueryServiceHelper.query("bcm_isscheme", "id,number,name,versionnumber",
                new QFilter[] {new QFilter("model", "=", Long.valueOf(getModelId())),
                        new QFilter("issrc", "=", Long.valueOf(id)),
                        new QFilter("status", "=", "1"),
                        new QFilter("id", "not in", DIIntegrationUtil.getCurrentUserNoPermDIScheme(Long.valueOf(getModelId())))});
        for (DynamicObject dynObj : schemeList) {
            ComboItem comboItem = new ComboItem();
            // For example, number S01, name Plan and version 2 give the caption "S01-Plan-V2". The
            // item value is the scheme id as a string.
            comboItem.setCaption(new LocaleString(dynObj.get("number") + "-" + dynObj.get("name") + "-V" + dynObj.get("versionnumber")));
            comboItem.setValue(dynObj.get("id").toString());
            comboItems.add(comboItem);
        }
        ComboEdit comboEdit = getControl("schemename");
        comboEdit.setComboItems(comboItems);
    }

    /**
     * 根据导出方式加载文件类型下拉框
     */
    private void loadFileTypeCombo(String excelFileType) {
        List<ComboItem> comboItems = new ArrayList<>();
        // In context mode "0" is placed first, and the loop below skips "0" so it is not listed
        // twice. Outside context mode, "4" is left out and "0" keeps its place in the map order.
        if ("3".equals(excelFileType)) { // 上下文时先加上 默认格式
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(fileTypeMap.get("0")));
            comboItem.setValue("0");
            comboItems.add(comboItem);
        }

        fileTypeMap.forEach((k,v)->{
            if(!"3".equals(excelFileType) && "4".equals(k))
                return;

            if("3".equals(excelFileType) && "0".equals(k))
                return;

            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(v));
            comboItem.setValue(k);
            comboItems.add(comboItem);
        });

        ComboEdit comboEdit = (ComboEdit) getControl("filetype");
        // When the form has no "filetype" control, no items are set and the value is not reset.
        if (comboEdit != null) {
            comboEdit.setComboItems(comboItems);
            // Leaving context mode with "4" or "0" selected falls back to "3", because "4" is no
            // longer offered. "0" stays in the list and can be picked again. A null value matches
            // neither and is left as it is.
            if("4".equals(getModel().getValue("filetype")) || "0".equals(getModel().getValue("filetype"))){
                if(!"3".equals(excelFileType)){
                    getModel().setValue("filetype","3");
                }
            }
        }
    }

    private void setControlVisible() {
        String excelFileType = (String) getModel().getValue("excelfiletype");
        String fileType = (String) getModel().getValue("filetype");
        if ("3".equals(excelFileType)) {
            getView().setVisible(Boolean.TRUE, "schemename", "entityflowstatus");
            // Everything else is hidden first, then shown again below depending on the file type.
            getView().setVisible(Boolean.FALSE, "createinifile", "mergeinifile", "inientitycoderule", "iniclick", "reportdata","pack_download");
            if("4".equals(fileType)){
                // File type "4" only shows the entity code rule. The file name, sheet name and
                // file address settings stay hidden.
                getView().setVisible(true,"inientitycoderule", "iniclick");
                getView().setVisible(false,"createinifile", "mergeinifile", "labelap21221","fileclick", "labelap2122","sheetclick","fileaddress");
            }else{
                getView().setVisible(true,"createinifile", "mergeinifile", "inientitycoderule", "iniclick","labelap21221","fileclick","labelap2122", "sheetclick","fileaddress");
            }
        } else {
            if("0".equals(fileType)){
                getView().showTipNotification(ResManager.loadKDString("97-2003格式版本较旧，仅作为导出久其格式报表使用，非必要请勿选择。", "ReportMultiExportPlugin_55", "fi-bcm-formplugin"), 3000);
            }
            // The multi-print form never offers packed download.
            if (getView().getFormShowParameter().getFormId().equals("bcm_reportlistmultiprint")){
                getView().setVisible(Boolean.FALSE, "pack_download");
                getView().setVisible(Boolean.TRUE, "sheetclick", "fileclick","reportdata", "labelap2122","labelap21221");
            }else{
                getView().setVisible(Boolean.TRUE, "sheetclick", "fileclick","reportdata", "labelap2122","labelap21221","pack_download");
            }

            getView().setVisible(Boolean.FALSE, "schemename", "entityflowstatus", "createinifile", "mergeinifile", "inientitycoderule", "iniclick","fileaddress");
        }
    }

    /**
     * 刷新模板数据
     */
    private void refreshTempWithJQ(List<Object> tempList) {
        // The "org" custom parameter must be present as a JSONArray of ids. A missing parameter
        // fails here, before the null check below is reached.
        Long[] orgIds = ((JSONArray)getView().getFormShowParameter().getCustomParam("org")).stream().toArray(Long[]::new);
        Object[] tempIds = tempList.toArray();
        Map<Object, DynamicObject> map = TemplateServiceHelper.getTemplates(tempIds);
        // When no template is found, the existing report rows are left untouched.
        if (map.size() > 0) {
            // Rebuilds the map in the order of tempList, so rows match the caller's order whatever
            // order getTemplates returns. An id missing from the result still gets a row with a
            // null value. Duplicate ids collapse into one row.
            Map<Object, DynamicObject> sortMap = new LinkedHashMap<>(16);
            for (Object id : tempIds) {  // 排序
                sortMap.put(id, map.get(id));
            }
            EntryGrid reportEntryGrid = this.getView().getControl("reportentry");
            // Rows are cleared and then recreated to exactly sortMap.size(), so initEntryModel
            // fills rows by position.
            reportEntryGrid.getModel().deleteEntryData("reportentry");

            reportEntryGrid.getModel().batchCreateNewEntryRow("reportentry", sortMap.size());
            //初始化报表节点明细
            this.initEntryModel("report_number", reportEntryGrid, sortMap.size(), sortMap, null);
        }
        // 这里有一个机构就传第一个组织了
        if ((orgIds != null) && orgIds.length > 0) {
            long entityBaseMemberId = TreeStructureServiceHelper.getEntityBaseMemberId(orgIds[0]);
            Map<Object, DynamicObject> orgMap = getBaseOrgMap(new Object[] {entityBaseMemberId});
            this.getView().setVisible(Boolean.TRUE, "cynumber");
            this.getView().setVisible(Boolean.TRUE, "org_ec");
            EntryGrid orgEntryGrid = this.getView().getControl("orgentry");
            orgEntryGrid.getModel().deleteEntryData("orgentry");
            orgEntryGrid.getModel().batchCreateNewEntryRow("orgentry", orgMap.size());
            this.initEntryModel("org_number", orgEntryGrid, orgMap.size(), orgMap, null);
            initShowFiledControl();
            DynamicObjectCollection doc = getModel().getEntryEntity("orgentry");
            for (DynamicObject value : doc) {
                // Organizations without a currency keep an empty cynumber instead of failing.
                if(value.getDynamicObject("org_number").getDynamicObject("currency")==null){
                    continue;
                }
                String cyNumber = value.getDynamicObject("org_number").getDynamicObject("currency").getString("number");
                value.set("cynumber", cyNumber);
            }
            // The currency numbers were set on the entry objects directly, so the grid is
            // refreshed to show them.
            this.getView().updateView("orgentry");
        }
    }

    /**
     * 全选
     */
    private void setAllCheckbox(boolean value) {
        // Targets one checkbox per ReportStatusEnum value, keyed "box_" plus the enum number.
        for (ReportStatusEnum reportStatusEnum : ReportStatusEnum.values()) {
            this.setCheckbox("box_" + reportStatusEnum.number(), value);
        }
    }

    private void setCheckbox(String key, boolean value) {
        DataEntityPropertyCollection properties = this.getModel().getDataEntityType().getProperties();
        IDataEntityProperty iDataEntityProperty = properties.get(key);
        // Keys with no matching property on the form are skipped, so status values without a
        // checkbox are ignored.
        if (iDataEntityProperty != null) {
            this.getModel().setValue(key, value);
            this.getView().updateView(key);
        }
    }

    /**
     * Each export type fixes default rule keys. File rule keys are joined with "_", sheet rule
     * keys with "". For type "0" that gives "yearname_periodname_orgnumber" and "reportname". Any
     * other type changes nothing.
     */
    private void setLabelName(String excelfiletype) {
        Label sheetclicklabel = (Label) this.getView().getControl("sheetclick");
        Label fileclicklabel = (Label) this.getView().getControl("fileclick");
        if ("0".equals(excelfiletype)) {
            List<String> sheetRuleNumbers = Lists.newArrayList("reportname");
            List<String> fileRuleNumbers = Lists.newArrayList("yearname","periodname","orgnumber");
            Map<String,String> caches = new HashMap<>(16);
            // The page cache keeps both the serialized key list and the joined rule string. Both
            // are written together so they stay in step.
            caches.put("fileruleselect",toByteSerialized(fileRuleNumbers));
            caches.put("sheetruleselect",toByteSerialized(sheetRuleNumbers));
            caches.put("filerule",String.join("_",fileRuleNumbers));
            caches.put("sheetrule",String.join("",sheetRuleNumbers));
            getPageCache().put(caches);

            String fileClick = ResManager.loadKDString("财年名称_期间名称_组织编码", "ReportMultiExportPlugin_0","fi-bcm-formplugin");
            String sheetClick = ResManager.loadKDString("报表名称", "ReportMultiExportPlugin_1","fi-bcm-formplugin");
            fileclicklabel.setText(fileClick);
            sheetclicklabel.setText(sheetClick);
            saveFileNameRule("filerule","_",fileRuleNumbers,"",fileClick);
            saveFileNameRule("sheetrule","",sheetRuleNumbers,"",sheetClick);
        } else if ("1".equals(excelfiletype)) {
            List<String> sheetRuleNumbers = Lists.newArrayList("orgnumber");
            List<String> fileRuleNumbers = Lists.newArrayList("yearname","periodname","reportname");
            Map<String,String> caches = new HashMap<>(16);
            caches.put("fileruleselect",toByteSerialized(fileRuleNumbers));
            caches.put("sheetruleselect",toByteSerialized(sheetRuleNumbers));
            caches.put("filerule",String.join("_",fileRuleNumbers));
            caches.put("sheetrule",String.join("",sheetRuleNumbers));
            getPageCache().put(caches);

            String fileClick = ResManager.loadKDString("财年名称_期间名称_报表名称", "ReportMultiExportPlugin_8","fi-bcm-formplugin");
            String sheetClick = ResManager.loadKDString("组织编码", "ReportMultiExportPlugin_9","fi-bcm-formplugin");
            fileclicklabel.setText(fileClick);
            sheetclicklabel.setText(sheetClick);
            saveFileNameRule("filerule","_",fileRuleNumbers,"",fileClick);
            saveFileNameRule("sheetrule","",sheetRuleNumbers,"",sheetClick);
        } else if ("2".equals(excelfiletype)) {
            List<String> sheetRuleNumbers = Lists.newArrayList("yearname","periodname");
            List<String> fileRuleNumbers = Lists.newArrayList("orgnumber","reportname");
            Map<String,String> caches = new HashMap<>(16);
            caches.put("fileruleselect",toByteSerialized(fileRuleNumbers));
            caches.put("sheetruleselect",toByteSerialized(sheetRuleNumbers));
            caches.put("filerule",String.join("_",fileRuleNumbers));
            caches.put("sheetrule",String.join("",sheetRuleNumbers));
            getPageCache().put(caches);

            String fileClick = ResManager.loadKDString("组织编码_报表名称", "ReportMultiExportPlugin_10","fi-bcm-formplugin");
            String sheetClick = ResManager.loadKDString("财年名称期间名称", "ReportMultiExportPlugin_11","fi-bcm-formplugin");
            fileclicklabel.setText(fileClick);
            sheetclicklabel.setText(sheetClick);
            saveFileNameRule("filerule","_",fileRuleNumbers,"",fileClick);
            saveFileNameRule("sheetrule","",sheetRuleNumbers,"",sheetClick);
        } else if ("3".equals(excelfiletype)) { //上下文
            List<String> sheetRuleNumbers = Lists.newArrayList("reportname");
            List<String> fileRuleNumbers = Lists.newArrayList(ExportFileRuleEnum.ORG_NAME.getCode(),ExportFileRuleEnum.REPORTDATATYPE.getCode());
            Map<String,String> caches = new HashMap<>(16);
            caches.put("fileruleselect",toByteSerialized(fileRuleNumbers));
            // Only context mode stores the connector "_" in the cache.
            caches.put("connectstr","_");
            caches.put("sheetruleselect",toByteSerialized(sheetRuleNumbers));
            caches.put("filerule",String.join("_",fileRuleNumbers));
            caches.put("sheetrule",String.join("",sheetRuleNumbers));
            getPageCache().put(caches);

            String fileClick = ResManager.loadKDString("组织名称_报表数据","ReportMultiExportPlugin_41","fi-bcm-formplugin");
            String sheetClick = ResManager.loadKDString("报表名称", "ReportMultiExportPlugin_1","fi-bcm-formplugin");

            fileclicklabel.setText(fileClick);
            sheetclicklabel.setText(sheetClick);
            saveFileNameRule("filerule","_",fileRuleNumbers,"",fileClick);
            saveFileNameRule("sheetrule","",sheetRuleNumbers,"",sheetClick);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("bar_confirm".equals(key)) {
            this.getView().showLoading(new LocaleString(ResManager.loadKDString("导出中", "ReportMultiExportPlugin_7","fi-bcm-formplugin")));
            // The report is refreshed only when the model parameter isExportV0 is off. The loading
            // mask is shown and hidden within this same call.
            if(!ConfigServiceHelper.getBoolParam(Long.valueOf(getModelId()), "isExportV0")){
                initAndRefreshSpeadReport();
            }
            this.getView().hideLoading();
        } else if ("filterdim".equals(key)) { // 单独过滤维度
            int[] selectIndexs = ((EntryGrid) this.getView().getControl("reportentry")).getSelectRows();
            // Nothing happens without a selected row.
            if (selectIndexs == null || selectIndexs.length == 0) {
                return;
            }
            if (getModel().getEntryEntity("reportentry") == null || getModel().getEntryEntity("reportentry").size() == 0) {
                return;
            }
            // Only the first selected row is used. An id of 0 means the row's template reference
            // no longer resolves.
            long tempId = ((DynamicObject) getModel().getEntryEntity("reportentry").get(selectIndexs[0])).getLong("report_number.id");
            if (tempId == 0) {
                getView().showErrorNotification(ResManager.loadKDString("该模板已被删除。", "ReportMultiExportPlugin_53","fi-bcm-formplugin"));
                return;
            }
            String filterdimdata = ((DynamicObject) getModel().getEntryEntity("reportentry").get(selectIndexs[0])).getString("filterdimdata");
            FormShowParameter fp = new FormShowParameter();
            fp.setFormId("bcm_rptfilterdimsetting");
            fp.setCustomParam("KEY_MODEL_ID", getModelId());
            fp.setCustomParam("tempid", tempId);
            fp.setCustomParam("filterdimdata", filterdimdata);
            fp.getOpenStyle().setShowType(ShowType.Modal);
            // The button key is passed as the callback id so the close handler can tell which
            // dialog returned.
            CloseCallBack closeCallBack = new CloseCallBack(this, key);
            fp.setCloseCallBack(closeCallBack);
            getView().showForm(fp);
        } else if ("filtercommdim".equals(key)) { // 多实体 多维为过滤字段设置值
            int[] selectIndexs = ((EntryGrid) this.getView().getControl("reportentry")).getSelectRows();
            if (selectIndexs == null || selectIndexs.length == 0) {
                return;
            }
            long tempId = ((DynamicObject) getModel().getEntryEntity("reportentry").get(selectIndexs[0])).getLong("report_number.id");
            if (tempId == 0) {
                getView().showErrorNotification(ResManager.loadKDString("该模板已被删除。", "ReportMultiExportPlugin_53","fi-bcm-formplugin"));
                return;
            }
            String number =((DynamicObject) getModel().getEntryEntity("reportentry").get(selectIndexs[0])).getString("report_number.number");
            String name = ((DynamicObject) getModel().getEntryEntity("reportentry").get(selectIndexs[0])).getString("report_number.name");
            FormShowParameter fp = new FormShowParameter();
            fp.setFormId("bcm_rptfiltercommdimset");
            fp.setCustomParam("KEY_MODEL_ID", getModelId());
            fp.setCustomParam("tempid", tempId);
            fp.setCustomParam("number", number);
            fp.setCustomParam("name", name);
            // The dialog opens with the report data currently chosen on this form.
            fp.setCustomParam("defaultCombo", getModel().getValue("reportdata"));
            List<ComboItem> comboItems = getShortcutSelectItems();
            // The shortcut items are passed as a JSON string in the custom parameter.
            fp.setCustomParam("comboItems", SerializationUtils.toJsonString(comboItems));
            fp.getOpenStyle().setShowType(ShowType.Modal);
            CloseCallBack closeCallBack = new CloseCallBack(this, key);
            fp.setCloseCallBack(closeCallBack);
            getView().showForm(fp);
        }else{
            // Any other clicked key is handed over as a file or sheet name rule click.
            showFileSheetNameRuleView(key);
        }
    }
}
