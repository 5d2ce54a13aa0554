package kd.fi.bcm.formplugin.report;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.FileNameUtils;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.integrationnew.util.IsRpaSchemeUtil;
import kd.fi.bcm.business.util.dynamicobject.DynamicObjectCollectionUtil;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

// 模板多维导出列表
public class ReportMultiExportPlugin extends AbstractBaseFormPlugin {
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // The base handler runs first, then the action id selects which entry or field to update.
        super.closedCallBack(e);
        String actionKey = e.getActionId();
        if ("reportnewentry".equals(actionKey)) {
            fillBackReportEntrys(e);
        } else if ("orgnewentry".equals(actionKey)) {
            //添加维度到分录
            this.setEntryGrid(e, "orgentry", "org_number", "bcm_entitymembertree", "number,name,isleaf,currency.number");
        } else if ("selectmember".equals(actionKey)) {
            fillBackOrgEntrys(e);
        } else if ("sheetclick".equals(actionKey)) {
            this.setClickLable(e,"sheetclick","sheetrule");
        } else if ("fileclick".equals(actionKey)) {
            this.setClickLable(e,"fileclick","filerule");
        } else if ("iniclick".equals(actionKey)) {
            this.setClickLable(e,"iniclick","inirule");
        } else if ("bar_plansave".equals(actionKey) || "bar_plansaveas".equals(actionKey)) {
            String planDetailId = getPageCache().get("planDetailId");
            Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
            if (returnData == null) {
                return ;
            }
            String planId = String.valueOf(returnData.get("planId"));
            if (planId != null) {
                getPageCache().put("planId", planId);
            }
            // planDetailId comes from the page cache and must refer to an existing plan detail for
            // its name to be read.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(planDetailId, "bcm_batchexportplandetail");
            this.getModel().setValue("currentplan", dynamicObject.getString("name"));
            // 保存“方案选择”界面
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ReportMultiExportPlugin_6", "fi-bcm-formplugin", new Object[0]));
        } else if ("bar_planlist".equals(actionKey)) {
            // 选择“方案选择”界面
            Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
            if (returnData != null) {
                Object planDetailId = returnData.get("planDetailId");
                Object planId = returnData.get("planId");
                this.getPageCache().put("planId", String.valueOf(planId));
                // 根据方案查询对应的导出文件命名规则
                if (planId != null) {
                    // The naming rule is looked up by planDetailId. ruleId changes only when a
                    // rule is found, so otherwise the earlier cached value stays.
                    DynamicObject planFileNameDy = QueryServiceHelper.queryOne("bcm_exportfilenamerule",
                            "id",
                            new QFilter[]{new QFilter("plan", "=", planDetailId)});
                    if (planFileNameDy != null) {
                        this.getPageCache().put("ruleId", planFileNameDy.getString("id"));
                    }
                }
                // initData fills the model inside beginInit/endInit. updateView then refreshes the
                // whole form.
                this.getModel().beginInit();
                this.initData(String.valueOf(planDetailId));
                this.getModel().endInit();
                this.getView().updateView();
            }
        } else if("taskcloseback".equals(actionKey)) {
            taskCompleteCallback(e);
        } else if ("filterdim".equals(actionKey)) {
            Object returnData = e.getReturnData();
            if(returnData == null){return;}
            JSONArray dims = (JSONArray)JSONObject.parse(String.valueOf(returnData));
            StringBuilder sb = new StringBuilder();
            if(dims != null){
                for (Object dim : dims) {
                    JSONObject dimObj = (JSONObject)dim;
                    sb.append(dimObj.getString("name"));
                    sb.append(":");
                    JSONArray membs = dimObj.getJSONArray("members");
                    if(membs!=null){
                        for (Object memb : membs) {
                            JSONObject membObj = (JSONObject)memb;
                            sb.append(membObj.getString("name"));
                            sb.append(",");
                        }
                    }
                    // Swaps the trailing separator for ';'. For example, a dimension "A" with
                    // members x and y builds "A:x," and then ends as "A:x,y;". A dimension with no
                    // members ends as "A;" because the colon is the char replaced.
                    sb.setCharAt(sb.length()-1,';');
                }
            }
            // At least one row must be selected in reportentry. Only the first selected row
            // receives the filter.
            int[] selectIndexs = ((EntryGrid) this.getView().getControl("reportentry")).getSelectRows();
            // The display text and the JSON are written together so the row keeps both in step.
            this.getModel().setValue("filterdim",sb.toString(),selectIndexs[0]);
            this.getModel().setValue("filterdimdata",JSONObject.toJSONString(dims),selectIndexs[0]);
        }else if("filtercommdim".equals(actionKey)){
            Object returnData = e.getReturnData();
            if(returnData==null){
                return;
            }
            JSONArray dims = (JSONArray)JSONObject.parse(String.valueOf(returnData));
            StringBuilder sb = new StringBuilder();
            if(dims != null){
                for (Object dim : dims) {
                    JSONObject dimObj = (JSONObject)dim;
                    sb.append(dimObj.getString("name"));
                    sb.append(":");
                    JSONArray membs = dimObj.getJSONArray("members");
                    if(membs!=null){
                        for (Object memb : membs) {
                            JSONObject membObj = (JSONObject)memb;
                            sb.append(membObj.getString("name"));
                            sb.append(",");
                        }
                    }
                    // As with filterdim, the last ',' or ':' of each dimension becomes ';', so
                    // [{name:A, members:[x]}] gives "A:x;".
                    sb.setCharAt(sb.length()-1,';');
                }
            }
            int[] selectIndexs = ((EntryGrid) this.getView().getControl("reportentry")).getSelectRows();
            // Common-dimension filters go to the same first selected row as filterdim.
            this.getModel().setValue("filtercommdim",sb.toString(),selectIndexs[0]);
            this.getModel().setValue("filtercommdimdata",JSONObject.toJSONString(dims),selectIndexs[0]);
        }
    }

    /**
     * 处理任务执行完成后的回调
     */
    public void taskCompleteCallback(ClosedCallBackEvent e){
        if(e.getReturnData() != null) {
            Object returnData = e.getReturnData();
            Map<String,Object> result = (Map<String, Object>)returnData;
            log.error("taskCompleteCallback" + result.toString());
            // Without taskinfo nothing can be downloaded here. The user is told to fetch the file
            // from the download list.
            if(!result.containsKey("taskinfo")){
                this.getView().showTipNotification(ResManager.loadKDString("执行完毕，环境异常无法自动下载文件，请在批量导出-下载列表界面选择对应文件手动下载。","ReportMultiExportPlugin_54", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            String taskInfoStr = (String)result.get("taskinfo");
            if(StringUtils.isNotEmpty(taskInfoStr)){
                TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                if(taskInfo.isTaskEnd()){
                    // The task id in the page cache marks this result as handled. A repeated
                    // callback for the same task then skips logging and downloading.
                    if(getPageCache().get(taskInfo.getId()) == null){
                        String data = taskInfo.getData();
                        JSONObject dataObj = (JSONObject)JSONObject.parse(data);
                        JSONArray urls = dataObj.getJSONArray("data");
                        String message = (String)dataObj.get("message");
                        // The marker is set before anything is downloaded, so a second callback
                        // stops here even if the steps below fail.
                        getPageCache().put(taskInfo.getId(),"1");

                        // A non-empty message means the task failed. It is logged and shown, but
                        // any files the task returned are still downloaded below.
                        if(StringUtils.isNotEmpty(message)) {
                            // 写日志
                            if (isFromWorkPaper()) {
                                writeMultiLangLog(
                                        OpNameMultiLangEnumBridge.genOpNameBridge(OpItemEnum.EXPORT_FROM_WORKPAPER.getMultiLangEnumBridge(), OpItemEnum.EXPORT_FROM_WORKPAPER.getCode()),
                                        new OPDescMultiLangEnumBridge("工作底稿批量导出失败", "ReportListPlugin_178", "fi-bcm-formplugin", new String[]{}));
                            }else {
                                writeMultiLangLog(
                                        OpNameMultiLangEnumBridge.genOpNameBridge(OpItemEnum.EXPORT.getMultiLangEnumBridge(), OpItemEnum.EXPORT.getCode()),
                                        new OPDescMultiLangEnumBridge("导出失败", "ReportListPlugin_176", "fi-bcm-formplugin", new String[]{}));
                            }
                            this.getView().showTipNotification(message);
                        } else {
                            //写日志，导出成功
                            if (isFromWorkPaper()) {
                                writeMultiLangLog(
                                        OpNameMultiLangEnumBridge.genOpNameBridge(OpItemEnum.EXPORT_FROM_WORKPAPER.getMultiLangEnumBridge(), OpItemEnum.EXPORT_FROM_WORKPAPER.getCode()),
                                        new OPDescMultiLangEnumBridge("工作底稿批量导出成功", "ReportListPlugin_177", "fi-bcm-formplugin", new String[]{}));
                            }else {
                                writeMultiLangLog(
                                        OpNameMultiLangEnumBridge.genOpNameBridge(OpItemEnum.EXPORT.getMultiLangEnumBridge(), OpItemEnum.EXPORT.getCode()),
                                        new OPDescMultiLangEnumBridge("导出成功", "ReportListPlugin_175", "fi-bcm-formplugin", new String[]{}));
                            }
                        }

                        // The export is logged before this check, so a run with no files is still
                        // logged as a success.
                        if(urls == null || urls.isEmpty()){
                            this.getView().showTipNotification(ResManager.loadKDString("无可导出的内容。","ReportMultiExportPlugin_52", "fi-bcm-formplugin", new Object[0]));
                            return;
                        }
                        for (Object url : urls.toArray()) {
                            // ispreview is read only when the form model defines it. Forms without
                            // it always download.
                            if(getModel().getDataEntityType().getProperties().containsKey("ispreview")
                                    && (Boolean)getModel().getValue("ispreview")){
                                previewPDF(url);
                            }else {
                                downloadFile(url.toString(),"bcm_report_list","47150e89000000ac");
                            }
                        }

                        String orgs = (String)dataObj.get("noEffOrgs");
                        if (StringUtils.isNotEmpty(orgs)){
                            // Organizations skipped by the integration scheme are listed as the
                            // message detail after the downloads start.
                            String detail = IsRpaSchemeUtil.getMessageDetail(orgs);
                            this.getView().showMessage(ResManager.loadKDString("执行完毕。部分组织未分配集成方案或未在集成方案维度组合映射中维护，导致未导出。","ReportMultiExportPlugin_38", "fi-bcm-formplugin", new Object[0]),detail,MessageTypes.Default);
                        }
                        return;
                    }
                }
            }

            // Also reached when taskinfo is empty, when the task has not ended, or when this task
            // id was already handled.
            this.getView().showTipNotification(ResManager.loadKDString("执行完毕，环境异常无法自动下载文件，请在批量导出-下载列表界面选择对应文件手动下载。","ReportMultiExportPlugin_54", "fi-bcm-formplugin", new Object[0]));
        }
    }

    private void previewPDF(Object o) {
        RequestContext rc = RequestContext.getOrCreate();
        String path = FileNameUtils.getExportFileName(rc.getTenantId(),rc.getAccountId(),
                this.getView().getFormShowParameter().getAppId(),this.getView().getFormShowParameter().getFormId() + UUID.randomUUID().toString(),
                "preview");
        // 将临时文件上传为PDF附件
        FileService service = FileServiceFactory.getAttachmentFileService();
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        InputStream inputStream = cache.getInputStream(o.toString());
        // The temp-file stream is uploaded as an attachment named from the form id plus a random
        // UUID, so repeated previews get distinct files.
        String pdfURL = service.upload(new FileItem("preview", path + ".pdf", inputStream));

        // 调用PDF预览控件显示
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_printpreview");
        // The preview opens in a new main tab, with the attachment preview URL passed as "src".
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setShowTitle(false);
        showParameter.getCustomParams().put("src", UrlService.getAttachmentPreviewUrl(pdfURL));
        this.getView().showForm(showParameter);
    }

    public void fillBackReportEntrys(ClosedCallBackEvent e) {
        if (e.getReturnData() != null) {
            ListSelectedRowCollection lsc = (ListSelectedRowCollection) e.getReturnData();
            List<Long> ids = DynamicObjectCollectionUtil.getMultiF7DyIds(lsc);
            //缓存已有的 报表模板 追加操作
            this.cacheTempidList(ids);
            QFBuilder qf = new QFBuilder("id", "in", ids);
            Map<Object, DynamicObject> id2newDys = BusinessDataServiceHelper.loadFromCache("bcm_templateentity", "name,templatecatalog.name", qf.toArray());
            int newSize = ids.size();
            //旧值Map
            DynamicObjectCollection  doc = getModel().getEntryEntity("reportentry");
            // Old rows are keyed by template number so their filter settings survive reselection.
            // Collectors.toMap throws if two rows share a number. Only filterdim and filterdimdata
            // are carried over.
            Map<String, DynamicObject> oldEntry = doc.stream().collect(Collectors.toMap(k -> k.getDynamicObject("report_number").getString("number"), v -> v));
            // The old rows must be captured in oldEntry before this delete, because the entry is
            // rebuilt from the new selection only.
            this.getModel().deleteEntryData("reportentry");
            if (newSize > 0 && id2newDys != null && !id2newDys.isEmpty()) {
                // One row is created per selected id, but i advances only for ids that loaded.
                // Loaded templates therefore fill rows in order from the first.
                int[] rows = this.getModel().batchCreateNewEntryRow("reportentry", newSize);
                int i = 0;
                for (Long id : ids) {
                    DynamicObject object = id2newDys.get(id);
                    DynamicObject oldObj = object != null ? oldEntry.get(object.getString("number")) : null;
                    if (object != null) {
                        this.getModel().setValue("report_number", object, rows[i]);
                        if (oldObj != null) {
                            this.getModel().setValue("filterdim",oldObj.getString("filterdim"),rows[i]);
                            this.getModel().setValue("filterdimdata",oldObj.getString("filterdimdata"), rows[i]);
                        }
                        ++i;
                    }
                }
                this.getView().updateView("reportentry");
            }
        }
    }

    private void cacheTempidList( List<Long> ids) {
        // An absent or empty cache stores ids as given. Otherwise new ids are appended in order
        // and ones already listed are skipped.
        List<Object> cacheTempIdList = SerializationUtils.fromJsonString(getPageCache().get("templateIdList"), List.class);
        if(CollectionUtils.isEmpty(cacheTempIdList)){
            getPageCache().put("templateIdList", SerializationUtils.toJsonString(ids));
        }else {
            int len = ids.size();
            for (int i = 0; i < len; i++) {
                if (!cacheTempIdList.contains(ids.get(i))) {
                    cacheTempIdList.add(ids.get(i));
                }
            }
            getPageCache().put("templateIdList", SerializationUtils.toJsonString(cacheTempIdList));
        }

    }



    public void fillBackOrgEntrys(ClosedCallBackEvent e) {
        if (e.getReturnData() != null) {
            DynamicObjectCollection newdoc = (DynamicObjectCollection) e.getReturnData();
            if (newdoc != null && !newdoc.isEmpty()) {
                // The first returned row decides the kind of the whole selection. An empty pid1
                // means organization members; otherwise it is a defined property.
                Object pid1 = newdoc.get(0).get("pid1");
                if (org.apache.commons.lang3.StringUtils.isEmpty((pid1==null?null:pid1.toString()))) {
                     fillBackOrgProp(newdoc);
                } else {
                    fillBackDefinedProp(newdoc);
                }
                this.initShowFiledControl();

            }
        }
    }

    private void initShowFiledControl() {
        DynamicObjectCollection doc = getModel().getEntryEntity("orgentry");
        int count = getModel().getEntryRowCount("orgentry");
        this.getModel().beginInit();
        Map<Long, DynamicObject> id2PropDys = new HashMap<>(16);
        if(count > 0){
            // Only the first row decides whether property definitions are loaded. If it has no
            // definedprop_number, every property row gets empty prefixes.
            Object pid1 = doc.get(0).getDynamicObject("definedprop_number");
            if(pid1 != null){
                // All property ids are fetched in one query and looked up per row from id2PropDys.
                List<Long> pids = doc.stream().filter(d->d.getDynamicObject("definedprop_number")!=null).map(d->d.getDynamicObject("definedprop_number").getLong("propertyid_id")).collect(Collectors.toList());
                QFBuilder qfBuilder = new QFBuilder("id","in",pids);
                DynamicObjectCollection customs = QueryServiceHelper.query("bcm_definedproperty", "id,number,name",qfBuilder.toArray());
                for (DynamicObject custom : customs) {
                    id2PropDys.put(custom.getLong("id"),custom);
                }
            }
        }
        for (int i = 0; i < count; i++) {
            // Rows holding an org member are organization rows; all others are treated as
            // defined-property rows.
            if (doc.get(i).get("org_number") != null) {
                //组织维度 设置number  名称  基类型标识  币种
                Object org_number = this.getModel().getValue("org_number", i);
                if (org_number != null) {
                    this.getModel().setValue("number", ((DynamicObject) org_number).getString("number"), i);
                    this.getModel().setValue("name", ((DynamicObject) org_number).getString("name"), i);
                    // basetype "0" marks an organization and "1" a defined property. membrange is
                    // editable only for organizations.
                    this.getModel().setValue("basetype", "0", i);
                    this.getModel().setValue("cynumber", ((DynamicObject) org_number).getString("currency.number"), i);
                    // 生效成员范围可编辑
                    this.getView().setEnable(Boolean.valueOf(true), i, new String[]{"membrange"});
                }
            } else {

                Object definedprop_number = this.getModel().getValue("definedprop_number", i);
                if (definedprop_number != null) {
                    DynamicObject definedpropDy = (DynamicObject)definedprop_number;
                    DynamicObject propertyidId = id2PropDys.get(definedpropDy.getLong("propertyid_id"));
                    // A property not found gives an empty prefix, so member P01 shows as ":P01".
                    String propNumber = propertyidId!=null ? propertyidId.getString("number") :"";
                    String propName = propertyidId!=null ? propertyidId.getString("name") : "";
                    this.getModel().setValue("number", propNumber + ":" + definedpropDy.getString("number"), i);
                    this.getModel().setValue("name", propName + ":" + definedpropDy.getString("name"), i);
                    this.getModel().setValue("basetype", "1", i);
                    // Defined properties carry no currency, so "-" is shown.
                    this.getModel().setValue("cynumber", "-", i);
                    // 生效成员范围不可编辑
                    this.getView().setEnable(Boolean.valueOf(false), i, new String[]{"membrange"});
                }
            }
        }
        this.getModel().endInit();
        this.getView().updateView("orgentry");
    }

    private void fillBackOrgProp(DynamicObjectCollection newdoc) {
        List<Long> ids = DynamicObjectCollectionUtil.getPKList(newdoc, "mid1");
        // Each mid1 must appear once, or Collectors.toMap throws. The value is the member range
        // shown in membrange.
        Map<Long, String> id2Ranges = newdoc.stream().collect(Collectors.toMap(k -> k.getLong("mid1"), v -> v.getString("filltypevalue1")));
        QFBuilder qf = new QFBuilder("id", "in", ids);
        Map<Object, DynamicObject> id2newDys = BusinessDataServiceHelper.loadFromCache("bcm_entitymembertree", "number,name,isleaf,currency.number", qf.toArray());
        int newSize = ids.size();
        // Existing org rows are cleared, so the grid shows only this selection.
        this.getModel().deleteEntryData("orgentry");
        if (newSize > 0 && id2newDys != null && !id2newDys.isEmpty()) {
            int[] rows = this.getModel().batchCreateNewEntryRow("orgentry", newSize);
            // Values are set inside beginInit/endInit, and updateView then refreshes the grid to
            // show them.
            this.getModel().beginInit();
            int i = 0;
            for (Long id : ids) {
                DynamicObject object = id2newDys.get(id);
                if (object != null) {
                    this.getModel().setValue("org_number", object, rows[i]);
                    this.getModel().setValue("org_number_id", Long.valueOf(object.getLong("id")), rows[i]);
                    this.getModel().setValue("membrange", id2Ranges.get(id), rows[i]);
                    this.getModel().setValue("cynumber", object.getString("currency.number"), rows[i]);
                    ++i;
                }
            }
            this.getModel().endInit();
            this.getView().updateView("orgentry");
        }

    }

}
