/*
 * Drives the editing page of the report workbench on top of the inherited consolidation report
 * processing. It adds a side tab of report, cell and attachment details, show/hide toggles for
 * those panels, and attachment upload, download and removal. It also fills a status bar with check
 * status, data collection status and data unit, builds a dimension filter panel split into common
 * and "more" dimensions, and resets a report by deleting its record and reloading it from the
 * template. The selected side tab is kept in the page cache under BASETABAP_SELECT, so later
 * refreshes (report tab switch, area add/remove, status bar update) reload only the tab being
 * viewed. Messages to the workbench go through SubPage unless a command is flagged as a main-page
 * message.
 */
package kd.fi.bcm.formplugin.report.workBench;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.VectorAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.url.UrlService;
import kd.fi.bcm.business.chkcheck.model.DimensionCombination;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckStatusHelper;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.ReportRecordHelper;
import kd.fi.bcm.business.template.model.BaseEntry;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataCollectRecordEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkStatusEnum;
import kd.fi.bcm.common.enums.report.AttachmentTypeEnum;
import kd.fi.bcm.common.enums.report.WorkBenchButtonEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.SubPage;
import kd.fi.bcm.formplugin.report.csl.CslReportProcessPlugin;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;
import kd.fi.bcm.formplugin.report.style.CellControlerByAttachment;
import kd.fi.bcm.formplugin.report.workBench.util.AttachmentUtil;
import kd.fi.bcm.formplugin.report.workBench.util.ReportWorkBenchUtil;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.util.FormShowParameterUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.ViewPointDimDomain;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.StatusBarModel;
import kd.fi.bcm.spread.util.ReportSourceUtil;
import kd.fi.bcm.spread.util.SpreadMemberUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @Description 报表编制工作台-编制
 */
public class WorkBenchReportEditPlugin extends CslReportProcessPlugin implements SubPage {

    /**
     * Keys of the detail controls in the cell tab; CELLMSG and FORMULAMSG are code editors written
     * through updateCodeEdit, DATASOURCE is a model field, TEMPLATEDES is the rich text editor
     * holding the template description, and each key is also the target of a show/hide toggle pair
     * in click.
     */
    private static final String CELLMSG = "cellmsg";
    private static final String FORMULAMSG = "formulamsg";
    private static final String DATASOURCE = "datasource";
    private static final String TEMPLATEDES = "templatedes";

    /**
     * Entry grid listing the report's areas, one row per area with its range string and an ismd
     * flag that loadAreaMsg always sets to 1.
     */
    private static final String ENTRYENTITY = "entryentity";
    private static final String ENTRYENTITY_ISMD = "ismd";
    private static final String ENTRYENTITY_AREA = "area";

    /**
     * Entry grid listing each viewpoint dimension name with the name of its selected member,
     * filled by loadViewEntryEntity.
     */
    private static final String VIEWENTRYENTITY = "viewentryentity";
    private static final String VIEWENTRYENTITY_DIM = "dim";
    private static final String VIEWENTRYENTITY_MEMBER = "member";

    /**
     * Only used as the target of the HIDEIN/SHOWIN toggle pair.
     */
    private static final String INDICATORNAME = "indicatorname";

    /**
     * Attachment buttons and the attachment grid; the grid's uid column links rows back to stored
     * attachment records.
     */
    private static final String UPLOADREPORTATT = "uploadreportatt";
    private static final String UPLOADCELLATT = "uploadcellatt";
    private static final String REMOVEATT = "removeatt";
    private static final String DOWNATT = "downatt";
    private static final String ATTENTRYENTITY = "attentryentity";

    /**
     * Refresh button that is added to the filter panel at runtime and is therefore also handled in
     * onGetControl.
     */
    private static final String REFRESH_CURRENTPAGE = "refresh_currentpage";

    /**
     * Side tab container with its report, cell and attachment tabs; BASETABAP_SELECT is the page
     * cache key remembering which of them is open.
     */
    private static final String BASETABAP = "basetabap";
    private static final String TABAPREPORT = "tabapreport";
    private static final String TABAPCELL = "tabapcell";
    private static final String TABAPATT = "tabapatt";
    private static final String BASETABAP_SELECT = "basetabap_select";

    /**
     * Show/hide button pairs; after any click on one button of a pair, that button is hidden and
     * its partner is shown.
     */
    private static final String HIDEAREA = "hidearea";
    private static final String SHOWAREA = "showarea";
    private static final String HIDEVIEW = "hideview";
    private static final String SHOWVIEW = "showview";
    private static final String HIDEEDIT = "hideedit";
    private static final String SHOWEDIT = "showedit";
    private static final String HIDECELLMSG = "hidecellmsg";
    private static final String SHOWCELLMSG = "showcellmsg";
    private static final String HIDEFORMULA = "hideformula";
    private static final String SHOWFORMULA = "showformula";
    private static final String HIDEIN = "hidein";
    private static final String SHOWIN = "showin";
    private static final String HIDEDS = "hideds";
    private static final String SHOWDS = "showds";

    @Override
    public void registerListener(EventObject e) {
        // The parent listeners are registered first, then the workbench buttons, including the
        // batch note button.
        super.registerListener(e);
        addClickListeners(UPLOADCELLATT, UPLOADREPORTATT, REMOVEATT,
                DOWNATT, REFRESH_CURRENTPAGE, HIDEAREA, SHOWAREA, HIDEVIEW, SHOWVIEW,
                HIDEEDIT, SHOWEDIT,HIDECELLMSG, SHOWCELLMSG, HIDEFORMULA, SHOWFORMULA, HIDEIN, SHOWIN, HIDEDS, SHOWDS,
                "btn_batchnote"
        );
        // Both grids need hyperlink listeners so that hyperLinkClick receives clicks on the area
        // column and the attname column.
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        entryGrid.addHyperClickListener(this);
        EntryGrid attEntryGrid = this.getControl(ATTENTRYENTITY);

        attEntryGrid.addHyperClickListener(this);
        Tab baseTab =this.getControl(BASETABAP);
        // The tab listener is only added when the form contains the side tab.
        if (baseTab != null) {
            baseTab.addTabSelectListener(this::baseTabSelected);
        }
    }

    private void baseTabSelected(TabSelectEvent e) {
        String tabKey = e.getTabKey();
        // The key is cached before loading so that other refresh paths can tell which tab is open;
        // keys other than the three tabs are cached but load nothing.
        getPageCache().put(BASETABAP_SELECT,tabKey);
        switch (tabKey){
            case TABAPREPORT:
                loadReportMsg();
                break;
            case TABAPCELL:
                loadCellMsg();
                break;
            case TABAPATT:
                loadAttMsg();
                break;
            default:
                break;
        }
    }


    @Override
    public void onGetControl(OnGetControlArgs e) {
        String ctrlKey =  e.getKey();
        if ("show_more".equals(ctrlKey) || "show_less".equals(ctrlKey) || REFRESH_CURRENTPAGE.equals(ctrlKey)){
            VectorAp btnMore = new VectorAp();
            btnMore.setKey(ctrlKey);
            btnMore.setForeColor("#0000ff");
            e.setControl(btnMore.buildRuntimeControl());
            return;
        }
        super.onGetControl(e);
    }

    @Override
    public void click(EventObject evt) {
        // Action keys act directly, while toggle keys only set sign, isShow and otherKey for the
        // visibility step after the switch. For example, HIDEAREA gives sign "entryentity", isShow
        // false and otherKey SHOWAREA, so the area grid and HIDEAREA are hidden and SHOWAREA is
        // shown.
        String key = ((Control) evt.getSource()).getKey();
        String sign ="";
        String otherKey = "";
        boolean isShow =false;
        switch (key){
            case UPLOADREPORTATT:
                uploadAtt(true);
                break;
            case UPLOADCELLATT:
                uploadAtt(false);
                break;
            case REMOVEATT:
                removeAtt();
                break;
            case DOWNATT:
                downLoadAtt(null);
                break;
            case "refresh_currentpage":
                //刷新当前页面
                itemClickFresh();
                break;
            case HIDEAREA:
            case SHOWAREA:
                sign = ENTRYENTITY;
                isShow =SHOWAREA.equals(key);
                otherKey = isShow?HIDEAREA:SHOWAREA;
                break;
            case HIDEVIEW:
            case SHOWVIEW:
                sign = VIEWENTRYENTITY;
                isShow =SHOWVIEW.equals(key);
                otherKey = isShow?HIDEVIEW:SHOWVIEW;
                break;
            case HIDEEDIT:
            case SHOWEDIT:
                sign = TEMPLATEDES;
                isShow =SHOWEDIT.equals(key);
                otherKey = isShow?HIDEEDIT:SHOWEDIT;
                break;
            case HIDECELLMSG:
            case SHOWCELLMSG:
                sign = CELLMSG;
                isShow =SHOWCELLMSG.equals(key);
                otherKey = isShow?HIDECELLMSG:SHOWCELLMSG;
                break;
            case HIDEFORMULA:
            case SHOWFORMULA:
                sign = FORMULAMSG;
                isShow =SHOWFORMULA.equals(key);
                otherKey = isShow?HIDEFORMULA:SHOWFORMULA;
                break;
            case HIDEIN:
            case SHOWIN:
                sign = INDICATORNAME;
                isShow =SHOWIN.equals(key);
                otherKey = isShow?HIDEIN:SHOWIN;
                break;
            case HIDEDS:
            case SHOWDS:
                sign = DATASOURCE;
                isShow =SHOWDS.equals(key);
                otherKey = isShow?HIDEDS:SHOWDS;
                break;
            case "btn_batchnote":
                //批量编辑批注前校验权限
                doCheckPermission("bcm_report_list","13X5JXHMW=OF", getModelId(), getBizAppId());
                batchNote();
                break;
            default:
                break;
        }

        // Only the toggle cases set sign, so action keys skip the visibility step.
        if(StringUtils.isNotEmpty(sign)){
            this.getView().setVisible(isShow,new String[]{sign});
            this.getView().setVisible(false,new String[]{key});
            this.getView().setVisible(true,new String[]{otherKey});
        }
        // The parent click runs for every key, after any local handling.
        super.click(evt);
    }

    @Override
    public void dealMsg(CommandParam com) {
        String operation = com.getOperation();
        if("toolbarap".equals(operation)){
            this.itemClick((ItemClickEvent) com.getParam().get(0));
        }
    }


    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        // The parent handler runs first for every hyperlink.
        super.hyperLinkClick(event);
        String col = event.getFieldName();
        Object object  = this.getModel().getValue(col,event.getRowIndex());
        // A click on an empty cell does nothing.
        if(object==null){
            return;
        }
        if("attname".equals(col)){
            // A click on an attachment name downloads only that row's attachment.
            DynamicObject dyo =  (DynamicObject) this.getModel().getEntryRowEntity(ATTENTRYENTITY,event.getRowIndex());
            this.downLoadAtt(dyo);
        }else if("area".equals(col)){
            String value =  (String) object;
            RangeModel rangeModel = new RangeModel(value);
            SpreadClientInvoker.invokeSetSelectionsMethod(this.getClientViewProxy(), "report",
                    SpreadEasyInvoker.packRangeFeature(rangeModel.getY_start(), rangeModel.getX_start(),
                            rangeModel.getRowSize(),rangeModel.getColSize()));
            SpreadSelector selector = new SpreadSelector(rangeModel.getY_start(), rangeModel.getX_start(), rangeModel.getY_end(), rangeModel.getX_end());
            this.setSelector(selector);
            this.getPageCache().put("spread_selector", ObjectSerialUtil.toByteSerialized(selector));
            Tab baseTab =this.getControl(BASETABAP);
            if (TABAPCELL.equals(baseTab.getCurrentTab())) {
                this.loadCellMsg();
            }
        }
    }

    private void downLoadAtt(DynamicObject dyo) {
        // With a row given, only that row's uid is used; without one, the uids of all selected
        // grid rows are collected, rows that return no entity are skipped, and no filter at all
        // leads to the "select a row first" tip.
        QFilter qFilter = null;
        if(dyo!=null){
            qFilter = new QFilter("uid","=",dyo.getString("uid"));

        }else {
            EntryGrid entry = this.getControl(ATTENTRYENTITY);
            int[] selectRows = entry.getSelectRows();
            if(selectRows.length>0){
                Set<String> uids = new HashSet<>(16);
                Arrays.stream(selectRows).forEach(i->{
                    DynamicObject object = (DynamicObject)this.getModel().getEntryRowEntity(ATTENTRYENTITY, i);
                    if(object!=null){
                        uids.add(object.getString("uid"));
                    }
                });
                if(CollectionUtils.isNotEmpty(uids)){
                    qFilter = new QFilter("uid","in",uids);
                }
            }
        }
        if(qFilter==null){
            getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。",
                    "ReportListPlugin_29", "fi-bcm-formplugin"));
            return;
        }
        // Each attachment URL is downloaded separately; a failure on one is logged by its message
        // only and the loop goes on with the next.
        for(String url : AttachmentUtil.getAttUrls(qFilter)) {
            //下载
            try{
                String fullUrl = UrlService.getAttachmentFullUrl(url);
                downloadFile(fullUrl,"bcm_report_list","47150e89000000ac");
            }catch (Exception e){
                log.error(e.getMessage());
            }
        }
    }

    /**
     * attType true uploads a report-level attachment and false a cell-level one; beforeCheckAtt
     * rejects the cell case unless the selected cell is multidimensional.
     */
    private void uploadAtt(boolean attType) {
        if(!beforeCheckAtt(attType)){
            return;
        }
        // The record filter is extended with the template id so that the attachment form can
        // locate the report record.
        Map<String,Long> recordFilter =  this.getRecordFilter();
        recordFilter.put("bcm_templateentity",getTemplateId());
        Map<String,Object> map = new HashMap<>(16);
        map.put("modelid",getModelId());
        // The cell filter matches stored attachments by dimension string against every dimension
        // combination string of the report's cells, and is serialized because the form parameters
        // carry bytes.
        map.put("cellFilter",ObjectSerialUtil.toByteSerialized(new QFilter("dimensionstr", "in",this.getReportCellsCombineStr())));
        map.put("reportCellFilter",recordFilter);
        map.put("attachmenttype",attType);
        DimensionCombination combination =  this.pakageDimensionCombination();
        // The dimension combination is only passed when one can be built.
        if(combination!=null){
            map.put("dimensioncombination",ObjectSerialUtil.toByteSerialized(combination));
        }
        // The form opens non-modally; its close is handled in closedCallBack under the
        // "markcellAttachment" action id.
        this.getView().showForm(FormShowParameterUtil.getFormShowParameter("bcm_attachment_view", ShowType.NonModal, "", new CloseCallBack(this, "markcellAttachment"),
                null, map));
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // Nothing happens when the attachment form closes without return data.
        if("markcellAttachment".equals(evt.getActionId())
                && evt.getReturnData()!=null){
            // The return data is a serialized Boolean; when it is false the attachment corner
            // styles are reapplied, and in both cases the attachment list is reloaded.
            boolean isMark =  (Boolean) ObjectSerialUtil.deSerializedBytes(evt.getReturnData().toString());
            if(!isMark){
                CellControlerByAttachment controler = new CellControlerByAttachment(this);
                controler.controlStyle();
            }
            this.loadAttMsg();
        }
    }

    /**
     * Sets the attachment corner mark on the selected cell's model and pushes the mark to the
     * client. When clearing, the caller clears the model flag on the attachment cells, while
     * the client mark is applied to every range in rangeList.
     */
    private void markCellAttachment(List<Map<String, Object>> rangeList,boolean isMark) {
        Cell cell = this.getEffectiveSheet()
                .getCell(this.getSelectorStartRow(), this.getSelectorStartCol());
        // "A" is the corner mark text when marking and an empty string when clearing.
        String text = isMark?"A":"";
        if(isMark){
            cell.setUserObject("setCornerMark",true);
        }
        // The spread model is cached after the user object changes so that the corner mark flag
        // survives into later requests, where loadCellAttachment reads it to find attachment
        // cells.
        this.cacheSpreadModel();
        CellControlerByAttachment.setAttachmentMark(this.getClientViewProxy(),rangeList,text,isMark);
    }

    private void removeAtt() {
        // Removal uses the report-level checks, so the multidimensional-cell check is not applied
        // here.
        if(!beforeCheckAtt(true)){
            return;
        }
        EntryGrid entry = this.getControl(ATTENTRYENTITY);
        int[] selectRows = entry.getSelectRows();
        if(selectRows.length == 0){
            getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。",
                    "ReportListPlugin_29", "fi-bcm-formplugin"));
            return;
        }
        Map<Long, Set<String>> map = new HashMap<>(16);
        boolean flag = false;
        Set<String> allUids = new HashSet<>(16);
        Set<String> cells = new HashSet<>(16);
        // flag becomes true once any selected row is a cell attachment, and stays true for the
        // rest of the loop.
        for (int selectRow : selectRows) {
            DynamicObject dyo =  (DynamicObject) this.getModel().getEntryRowEntity(ATTENTRYENTITY,selectRow);
            if(!flag){
                flag = AttachmentTypeEnum.CELL.getNumber().equals(dyo.getString("atttype"));
            }
            // cellatt holds the positions of all cells sharing the attachment, joined by a
            // full-width comma in updateEntryEntity, so splitting on the same comma gives one
            // position per cell.
            String cellMsg = dyo.getString("cellatt");
            if(StringUtils.isNotEmpty(cellMsg)){
                String[] split = cellMsg.split("，");
                cells.addAll(Arrays.asList(split));
            }
            allUids.add(dyo.getString("uid"));
        }
        QFilter qFilter = new QFilter("uid", "in",allUids);
        // Stored attachment records are grouped by their note info id, because the platform
        // removal call needs the owning note info id with each uid.
        AttachmentUtil.getAttachmentDynamicObjects(qFilter).forEach(d->{
            long noteId = d.getLong("noteinfo.id");
            map.computeIfAbsent(noteId,k->new HashSet<>(16)).add(d.getString("uid"));
        });
        // Records and files are deleted, and grid rows removed, only when stored records exist;
        // otherwise the grid rows stay.
        if(MapUtils.isNotEmpty(map)){
            // The attachment records are deleted first, then each file is removed from the
            // platform attachment store of its note info.
            DeleteServiceHelper.delete("bcm_chkattachment",new QFilter[]{qFilter});
            //调用平台删除服务删除数据
            map.forEach((k,v)->{
                v.forEach(v1->{
                    AttachmentServiceHelper.remove("bcm_chknoteinfo",k,v1);
                });
            });
            this.getModel().deleteEntryRows(ATTENTRYENTITY,selectRows);
        }
        // For cell attachments the corner mark flag is removed from each listed cell, and a
        // one-by-one range per cell is collected so the client mark can be cleared in a single
        // call.
        if(flag && CollectionUtils.isNotEmpty(cells)){
            List<Map<String,Object>> rangeList = new ArrayList<>(16);
            cells.forEach(c->{
                RangeModel rangeModel = new RangeModel(c);
                this.getEffectiveSheet().getCell(rangeModel.getY_start(), rangeModel.getX_start()).removeUserObject("setCornerMark");
                rangeList.add(SpreadEasyInvoker.packRangeFeature(rangeModel.getY_start(), rangeModel.getX_start(), 1, 1));
            });
            this.markCellAttachment(rangeList,false);
        }


    }


    private boolean beforeCheckAtt(boolean attType) {
        // Checks run in a fixed order, each showing its own tip and stopping at the first failure:
        // committed report, completed report, non-multidimensional cell for cell attachments, then
        // read-only or query templates outside EPM.
        if (ReportStatusEnum.COMMIT.status().equals(this.getCurrentReportStatus())) {
            getView().showTipNotification(ResManager.loadKDString("报表已上报，不可修改数据。",
                    "CHKMultiTabReportProcessPlugin_011", "fi-bcm-formplugin"));
            return false;
        }
        if (ReportStatusEnum.COMPLETE.status().equals(this.getCurrentReportStatus())) {
            getView().showTipNotification(ResManager.loadKDString("报表已编制完成，不可修改数据。",
                    "CHKMultiTabReportProcessPlugin_013", "fi-bcm-formplugin"));
            return false;
        }
        if(!attType && !this.getEffectiveSheet().
                getCell(getSelectorStartRow(),this.getSelectorStartCol()).isMdDataDomain()){
            getView().showTipNotification(ResManager.loadKDString("仅支持多维单元格关联附件。",
                    "CHKMultiTabReportProcessPlugin_0", "fi-bcm-formplugin"));
            return false;
        }

        if((isOnlyReadTemplate() || this.isUsageQueryTemplate()) && !this.isEPM() ){
            getView().showTipNotification(ResManager.loadKDString("当前报表为只读或查询用途的报表，不可修改当前报表任何单元格的内容。",
                    "AbstractMultiReportPlugin_47", "fi-bcm-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * 隐藏编制页面多余的维度
     */
    public void hide() {
        //隐藏视点维度及页面维中的通用维度
        Set<String> hideDims = new HashSet<>(16);
        this.getSpreadModel().getFilter().getViewPointDomain().getDimensions().forEach(d->{
            String entityNumber = DimEntityNumEnum.getEntieyNumByNumber(d.getNumber());
            hideDims.add(sugarF7Key(entityNumber, d.getNumber()));
        });
        this.getSpreadModel().getFilter().getPageDomain().getDimensions().forEach(d->{
            if(!ReportWorkBenchUtil.COMMONDIM.contains(d.getNumber())){
                // Returning inside the lambda only skips page dimensions outside the common set.
                return;
            }
            String entityNumber = DimEntityNumEnum.getEntieyNumByNumber(d.getNumber());
            hideDims.add(sugarF7Key(entityNumber, d.getNumber()));
        });
        this.getView().setVisible(false,hideDims.toArray(new String[0]));
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    protected void reportTabSelected(TabSelectEvent evt) {
        // The "tabselect" flag is written before the parent handler runs.
        this.getPageCache().put("tabselect", "checkkreport");
        super.reportTabSelected(evt);
        // Dimensions are hidden after the parent has reloaded the report tab.
        this.hide();

        // The previously cached side tab, or the report tab when none is cached, is selected,
        // activated and clicked again so that the detail panels follow the newly selected report.
        String tabselect = TABAPREPORT;
        Tab reporttab = this.getControl(BASETABAP);
        if(StringUtils.isNotEmpty(this.getPageCache().get(BASETABAP_SELECT))){
            tabselect = getPageCache().get(BASETABAP_SELECT);
        }
        reporttab.selectTab(tabselect);
        reporttab.activeTab(tabselect);
        reporttab.click();
        // When the template yields no common dimensions, both show more and show less buttons are
        // hidden.
        if(CollectionUtils.isEmpty(this.getDimsForFlexPanelAp())){
            this.getView().setVisible(false,"show_more","show_less");
        }
    }


    /**
     * 刷新报表状态栏
     */
    @Override
    protected void updateReportStausBar() {
        // The override of setReportStausBar does not read the event, so null is passed.
        this.setReportStausBar(null);
    }

    /**
     * 刷新报表状态栏
     * @param e 通知事件
     */
    @Override
    protected void setReportStausBar(NotifyEvent e) {
        try {
            /*
              填充状态栏信息
             */
            StatusBarModel statusBarModel = new StatusBarModel();
            // Status details are only filled when the report style is shown; otherwise an empty
            // status bar model is still sent to the client.
            if (this.isReportStyleShow()) {
                long modelId = this.getModelId();
                Map<DimTypesEnum, Object> commonParam = this.getCurrentReportCommonParam("id");
                long orgId = LongUtil.toLong(commonParam.get(DimTypesEnum.ENTITY));
                //存在复制来源组织时取复制来源组织
                IDNumberTreeNode node = BcmThreadCache.findNodeById(MemberReader.findModelNumberById(modelId),DimTypesEnum.ENTITY.getNumber(), orgId);
                // When the organization was copied from another one, the source organization is
                // used for status lookups; for example, org 100 copied from org 50 is looked up as
                // 50.
                if (node != IDNumberTreeNode.NotFoundTreeNode) {
                    orgId = node.getCopyfromId() != 0 ? node.getCopyfromId() : orgId;
                }
                long scenarioId = LongUtil.toLong(commonParam.get(DimTypesEnum.SCENARIO));
                long fyId = LongUtil.toLong(commonParam.get(DimTypesEnum.YEAR));
                long periodId = LongUtil.toLong(commonParam.get(DimTypesEnum.PERIOD));
                long currencyId;

                long templateId = this.getTemplateId();
                String templateNum = this.getTemplateModel().getNumber();
                long cslschemeId = this.getCslschemeId();

                //币种
                Map<String, String> commonMemberMap = this.getCommonMemberMap();
                // dealCurrency is applied to the common member map before the currency number is
                // read from it to find the currency id.
                dealCurrency(commonMemberMap);
                IDNumberTreeNode cyNode = MemberReader.findCurrencyMemberByNum(this.getModelNumber(),commonMemberMap.get(DimTypesEnum.CURRENCY.getNumber()));
                currencyId = cyNode.getId();
                //取校验状态
                ChkStatusEnum chkStatusEnum = ReportWorkBenchUtil.getChkStatusEnum(modelId,orgId,scenarioId,fyId,periodId,currencyId,templateNum,cslschemeId);
                // The same check status gives its display text with false and its color with true.
                statusBarModel.setChkStatus(chkStatusEnum.getText(false));
                //获取控件颜色
                statusBarModel.setChkStatusColor(chkStatusEnum.getText(true));
                //取数状态
                DataCollectRecordEnum dataCollectStatus = ReportWorkBenchUtil.getDataCollectStatus(modelId,orgId,scenarioId,fyId,periodId,templateId);
                String dcStatus = dataCollectStatus.getValue();
                // Only the executed state is shown with the localized "data collected" label;
                // every other state shows the enum's own value.
                if(DataCollectRecordEnum.EXECUTED == dataCollectStatus){
                    dcStatus = ResManager.loadKDString("已取数",
                            "WorkBenchReportEditPlugin_0", "fi-bcm-formplugin");
                }
                statusBarModel.setDataCollectStatus(dcStatus);

                loadDataUnit(statusBarModel);
            }
            // 更新显示状态栏信息
            SpreadClientInvoker.invokeSetDisplayContent(this.getClientViewProxy(), "report", statusBarModel, true);
            Tab baseTab  = this.getControl(BASETABAP);
            if (TABAPCELL.equals(baseTab.getCurrentTab())) {
                this.loadCellMsg();
            }
        } catch (Exception exp) {
            log.error(exp);
        }
    }

    private void loadDataUnit(StatusBarModel statusBarModel) {
        //数据单位名称
        String unitName = "";
        // Report unit values without a case leave the unit name empty, so only the currency name
        // is shown.
        switch (this.getReportUnitInfo()) {
            // 千
            case 3:
                unitName = ResManager.loadKDString("千", "AbstractMultiReportPlugin_167",
                        "fi-bcm-formplugin");
                break;
            // 万
            case 4:
                unitName = ResManager.loadKDString("万", "AbstractMultiReportPlugin_168",
                        "fi-bcm-formplugin");
                break;
            // 百万
            case 6:
                unitName = ResManager.loadKDString("百万", "AbstractMultiReportPlugin_169",
                        "fi-bcm-formplugin");
                break;
            // 千万
            case 7:
                unitName = ResManager.loadKDString("千万", "AbstractMultiReportPlugin_237",
                        "fi-bcm-formplugin");
                break;
            // 亿
            case 8:
                unitName = ResManager.loadKDString("亿", "AbstractMultiReportPlugin_170",
                        "fi-bcm-formplugin");
                break;
            // 百亿
            case 10:
                unitName = ResManager.loadKDString("百亿", "AbstractMultiReportPlugin_171",
                        "fi-bcm-formplugin");
                break;
            default:
                break;
        }
        // The currency number is resolved through getConcreteCY before its member is looked up by
        // number.
        String number   = getConcreteCY(this.getCurrentReportCommonParam("number").get(DimTypesEnum.CURRENCY).toString());
        IDNumberTreeNode memberByNum = MemberReader.findCurrencyMemberByNum(this.getModelNumber(),number);
        String cyName = memberByNum.getName();
        // The renminbi currency name is replaced by the yuan unit; for example, unit 4 with
        // renminbi gives "万元", inserted into the "%s表" template as "万元表".
        if (ResManager.loadKDString("人民币", "AbstractMultiReportPlugin_146", "fi-bcm-formplugin").
                equals(cyName)) {
            cyName = ResManager.loadKDString("元", "AbstractMultiReportPlugin_147", "fi-bcm-formplugin");
        }
        cyName = unitName + cyName;
        statusBarModel.setConvertStatus(String.format(ResManager.loadKDString("%s表",
                "WorkBenchReportEditPlugin_3", "fi-bcm-formplugin"),cyName));
    }


    /**
     * 刷新工作台中的报表列表中的状态
     * 以工作台内部消息（非主页面消息）发送
     */
    @Override
    protected void updateReportStatusToMainPage() {
        // Flagged as not a main-page message, so sendMsg routes it through the SubPage channel to
        // the workbench list.
        CommandParam param = new CommandParam("bcm_workbenchreport", "bcm_report_workbenchback", "updateReportToMainPage", this.getCurrentReportTabInfo());
        param.setAsMainPage(false);
        this.sendMsg(this.getView(),param);
    }

    /**
     * 工作台内部的消息发送
     * @param curview 视图
     * @param com 命令
     */
    @Override
    public void sendMsg(IFormView curview, CommandParam com) {
        // Main-page commands use the parent plugin's sending, every other command uses SubPage's
        // default.
        if(com.isAsMainPage()){
            super.sendMsg(curview,com);
        }else{
            SubPage.super.sendMsg(curview,com);
        }
    }

    /**
     * 加载选取的单元格信息
     */
    private void loadCellMsg() {
       // Every detail refers to the start cell of the current selection.
       Cell cell = this.getEffectiveSheet().getCell(this.getSelectorStartRow(),this.getSelectorStartCol());
        String formula = "";
        // Cells without a formula clear the formula editor with an empty string.
        if(cell.hasFormula()){
            formula = cell.getFormula();
        }
        this.updateCodeEdit(FORMULAMSG,formula);
        Map<String, Object> cellInfo = this.getCellInfo(true, true);
       String dimCellMsg = "";
        // When no cell information is returned, the cell message editor is cleared.
        if(cellInfo!=null){
            dimCellMsg = cellInfo.get("infoText").toString();
        }
        this.updateCodeEdit(CELLMSG,dimCellMsg);

        // The data source name is derived from the cell's dimension members through the model
        // number.
        Map<String, String> sourcecombo = getCellDimMemberMap(this.getEffectiveSheet().
                getCell(this.getSelectorStartRow(), this.getSelectorStartCol()), true);
        String dataSource = OlapSourceEnum.getName(
                ReportSourceUtil.getSource(MemberReader.findModelNumberById(this.modelId),sourcecombo));
        this.getModel().setValue(DATASOURCE,dataSource);
    }


    private void updateCodeEdit(String key, String value) {
        // Missing code editors are skipped, so layouts without these controls do not fail.
        CodeEdit edit = this.getControl(key);
        if(edit!=null){
            edit.setText(value);
        }

    }


    /**
     * 加载报表信息
     */
    private void loadReportMsg() {
        // Areas and viewpoint members are reloaded before the template description.
        this.loadAreaMsg();
        this.loadViewEntryEntity();
        long tempId = this.getTemplateId();
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("id","=",tempId);
        // The template description is read from the template entity by the current template id.
        DynamicObject temp = QueryServiceHelper.queryOne("bcm_templateentity","description",qfBuilder.toArray());
        RichTextEditor rap =this.getControl(TEMPLATEDES);
        rap.setText(temp.getString("description"));
    }

    private void loadViewEntryEntity() {
        long modelId = this.getModelId();
        ViewPointDimDomain viewPointDomain = this.getSpreadModel().getFilter().getViewPointDomain();
        // When there is no viewpoint domain, the grid is rebuilt empty.
        List<Map<String,Object>> pairs = new ArrayList<>(16);
        if(viewPointDomain!=null){
            // Dimension names are looked up by dimension number once for all members.
            Map<String, String> numberMapNameById = MemberReader.getDimNumberMapNameById(modelId);
            for(IDimMember dimMember : viewPointDomain.getAllMembers()){
                String dimNum = dimMember.getDimension().getNumber();
                String p1 =  numberMapNameById.get(dimNum);
                String p2 = "";
                IDNumberTreeNode node = BcmThreadCache.findMemberByNum(MemberReader.findModelNumberById(modelId),dimNum, dimMember.getNumber());
                // Members that cannot be found keep an empty name rather than being left out.
                if(node != IDNumberTreeNode.NotFoundTreeNode){
                    p2 = node.getName();
                }
                pairs.add(MapInitHelper.ofMap(VIEWENTRYENTITY_DIM,p1,VIEWENTRYENTITY_MEMBER,p2));
            }
        }
        this.updateEntryEntity(pairs,VIEWENTRYENTITY);
    }

    private void loadAreaMsg() {
        List<Map<String,Object>> pairs = new ArrayList<>(16);
        Set<PositionInfo> postionInfoSet = this.getSpreadModel().getAreaManager().getPostionInfoSet();
        if(CollectionUtils.isNotEmpty(postionInfoSet)){
            //行列排序
            Comparator<PositionInfo> comparator = new Comparator<PositionInfo>() {
                @Override
                public int compare(PositionInfo o1, PositionInfo o2) {
                    Point point1 = ExcelUtils.pos2Point(o1.getStartPosition());
                    Point point2 = ExcelUtils.pos2Point(o2.getStartPosition());
                    int y = point1.y - point2.y;
                    if(y!=0){
                        return y;
                    }else {
                        return point1.x - point2.x;
                    }
                }
            };
            for(PositionInfo info : postionInfoSet.stream().sorted(comparator).collect(Collectors.toList())){
                pairs.add(MapInitHelper.ofMap(ENTRYENTITY_AREA,info.getAreaRange(),ENTRYENTITY_ISMD,1));
            }
        }
        this.updateEntryEntity(pairs,ENTRYENTITY);
    }

    private void updateEntryEntity(List<Map<String, Object>> pairs, String entityName) {
        // beginInit and endInit wrap the rebuild so the row edits are made as initialization;
        // updateView then refreshes the grid on the client.
        this.getModel().beginInit();
        // Existing rows are always cleared, so an empty list leaves an empty grid.
        this.getModel().deleteEntryData(entityName);
        if(CollectionUtils.isNotEmpty(pairs)){
            this.getModel().batchCreateNewEntryRow(entityName,pairs.size());
            for (int i = 0; i < pairs.size(); i++) {
                for(Map.Entry<String,Object> entry : pairs.get(i).entrySet()){
                    Object value = entry.getValue();
                    String key = entry.getKey();
                    // A cell attachment shared by several cells carries its positions as a list,
                    // which is joined with a full-width comma for display and split on the same
                    // comma in removeAtt.
                    if("cellatt".equals(key)&& value instanceof List) {
                        //处理存在多个单元格相同附件的情况
                        value = String.join("，", (List) value);
                    }
                    this.getModel().setValue(key, value, i);
                }
            }
        }
        this.getModel().endInit();
        this.getView().updateView(entityName);
    }

    private void loadAttMsg() {
        List<Map<String,Object>> pairs = new ArrayList<>(16);
        // Report-level rows are added before cell-level rows, so report attachments are listed
        // first.
        this.loadReportAttachment(pairs);
        this.loadCellAttachment(pairs);
        this.updateEntryEntity(pairs,ATTENTRYENTITY);
    }

    private void loadReportAttachment(List<Map<String, Object>> pairs) {
        QFilter qFilter = new QFilter("noteinfo.model","=", this.getModelId());
        // Restricts the report attachments to the current report record and template.
        qFilter.and(AttachmentUtil.getAttachmentReportFilter(this.getRecordFilter(),this.getTemplateId(),true));
        String reportAtt = AttachmentTypeEnum.REPORT.getNumber();
        AttachmentUtil.getAttachmentDynamicObjects(qFilter).forEach(o->{
            pairs.add(AttachmentUtil.getAttachmentRow(o,"",reportAtt));
        });
    }


    private void loadCellAttachment(List<Map<String, Object>> pairs) {
        //查询单元格附件
        long modelId = this.getModelId();
        // All cell attachments of the model are read once and grouped by their dimension string,
        // so each cell needs only a map lookup.
        QFilter qFilter = new QFilter("noteinfo.model","=",modelId);
        qFilter.and("noteinfo.attachmenttype","=",AttachmentTypeEnum.CELL.getNumber());
        Map<String,Set<DynamicObject>> cellMap = new HashMap<>(16);
        AttachmentUtil.getAttachmentDynamicObjects(qFilter).forEach(o->{
            String dimMemStr = o.getString("noteinfo.dimensionstr");
            cellMap.computeIfAbsent(dimMemStr,k->new HashSet<>(16)).add(o);
        });
        if(MapUtils.isNotEmpty(cellMap)){
            SpreadManager spreadModel = this.getSpreadModel();
            Map<String, String> pageMemberMap = new HashMap<>(16);
            // Page dimension members are filled into pageMemberMap and the organization number is
            // returned for building each cell's member map.
            String orgNum = SpreadMemberUtil.fillPageDimMembers(modelId, spreadModel, pageMemberMap);
            Map<DimTypesEnum, Object> commonParam = this.getCurrentReportCommonParam("number",true);
            // One combination object is reused for all cells; putAll overwrites the members of
            // each cell's dimensions before the combination string is built.
            DimensionCombination dimCombination = new DimensionCombination(modelId);
            String cellAtt = AttachmentTypeEnum.CELL.getNumber();
            Map<Long,Map<String,Object>> idMap = new HashMap<>(16);
            // Only cells of the first sheet inside a report area are checked.
            spreadModel.getAreaManager().getPostionInfoSet().forEach(e->{
                spreadModel.getBook().getSheet(0)
                        .iteratorRangeCells(new RangeModel(e.getAreaRange()),cell->{
                            // Cells that are not multidimensional or carry no corner mark flag are
                            // skipped.
                            if(!cell.isMdDataDomain() || !(Boolean) cell.getUserObject("setCornerMark",false)){
                                return;
                            }
                            Map<String, String> cellDimMemberMap = SpreadMemberUtil.getCellDimMemberMap(pageMemberMap, orgNum, commonParam, cell, modelId,false);
                            if(MapUtils.isNotEmpty(cellDimMemberMap)){
                                SpreadMemberUtil.dealCellOrgDimMemMap(cellDimMemberMap);
                                dimCombination.putAll(cellDimMemberMap);
                                String combineStr = dimCombination.getDimensionCombineStr();
                                Set<DynamicObject> objects = cellMap.get(combineStr);
                                if(CollectionUtils.isNotEmpty(objects)){
                                    objects.forEach(o->{
                                        long id =  o.getLong("id");
                                        // Rows are keyed by attachment id so that one attachment
                                        // matched by several cells yields a single row; for
                                        // example, attachment 7 found at B2 and then at C2 gets
                                        // one row whose cell list grows to B2 and C2.
                                        Map<String, Object> result = idMap.computeIfAbsent(id, k -> new HashMap<>(16));
                                        if(MapUtils.isNotEmpty(result) && result.get("cellatt")!=null){
                                            List<String> cells = (List<String>)result.get("cellatt");
                                            if(CollectionUtils.isNotEmpty(cells)){
                                                cells.add(ExcelUtils.xy2Pos(cell.getCol(),cell.getRow()));
                                            }
                                         }else{
                                            // The first match creates the row with the cell's
                                            // position and adds it to the output list; later
                                            // matches only append positions to that row's list.
                                            result = AttachmentUtil.getAttachmentRow(o,ExcelUtils.xy2Pos(cell.getCol(),cell.getRow()),cellAtt);
                                            idMap.put(id,result);
                                            pairs.add(result);
                                        }
                                    });
                                }
                            }
                        });
            });
        }
    }

    private FlexPanelAp getFlexPanelAp(String key, int grow, String name, String overflow) {
        // Builds an empty flexible panel definition with the given key, grow factor, display name
        // and overflow mode.
        FlexPanelAp flexPanelAp  = new FlexPanelAp();
        flexPanelAp.setKey(key);
        flexPanelAp.setGrow(grow);
        flexPanelAp.setName(new LocaleString(name));
        flexPanelAp.setOverflow(overflow);
        return flexPanelAp;
    }

    @Override
    protected void initNewStylePageViewPanel() {
        //常用维度与其余维度分别用两个flexpanelap控制显示
        FlexPanelAp fieldsetpanelap = this.getFlexPanelAp("fieldsetpanelap", 0,
                ResManager.loadKDString("视点页面维",
                        "AbstractMultiReportPlugin_36", "fi-bcm-formplugin"), "visible");
        this.addReportDataFieldAp(fieldsetpanelap);
        FlexPanelAp morefieldsetpanelap = this.getFlexPanelAp("morefieldsetpanel", 0,
                ResManager.loadKDString("更多信息","AbstractMultiReportPlugin_37", "fi-bcm-formplugin"),
                "visible");

        List<String> dims = getDimsForFlexPanelAp();
        //不在常用维度中的放到更多面板中
        addDimF7Display(fieldsetpanelap, morefieldsetpanelap,false,
                this.getTemplateModel().getPageDimensionEntries(),dims);
        addDimF7Display(fieldsetpanelap, morefieldsetpanelap,false,
                this.getTemplateModel().getPagePropEntries(),dims);
        // Viewpoint dimensions are the only entries whose F7 fields are locked for new, edit and
        // view.
        addDimF7Display(fieldsetpanelap, morefieldsetpanelap,true,
                this.getTemplateModel().getViewPointDimensionEntries(),dims);
        addDimF7Display(fieldsetpanelap, morefieldsetpanelap,false,
                this.getTemplateModel().getFilterDimensionEntries(),dims);


        Style style = getStyle();
        VectorAp btnMore = createVectorAp(style, REFRESH_CURRENTPAGE, "kdfont kdfont-shuaxin4");
        fieldsetpanelap.getItems().add(btnMore);
        getView().updateControlMetadata("fieldsetpanelap", fieldsetpanelap.createControl());

        getView().updateControlMetadata("morefieldsetpanel", morefieldsetpanelap.createControl());

        // The "more" panel's visibility comes from the cached flag, and the flag is cached again
        // so later requests read the same value.
        boolean isDisplayMore = isTrueFlagInCache("has_display_more");
        getView().setVisible(isDisplayMore, "morefieldsetpanel");
        cacheTrueOrFalseFlag("has_display_more", isDisplayMore);

        // Keys of fields in either panel that pass the prefix check are stored in the page cache
        // as a semicolon-separated list; for example, keys k1 and k2 give "k1;k2" after the
        // trailing semicolon is removed.
        StringBuilder sb = new StringBuilder();
        for(ControlAp<?> ap : fieldsetpanelap.getItems()) {
            if(checkControlKeyPrefix(getView(), ap.getKey())) {
                sb.append(ap.getKey()).append(';');
            }
        }
        for(ControlAp<?> ap : morefieldsetpanelap.getItems()) {
            if(checkControlKeyPrefix(getView(), ap.getKey())) {
                sb.append(ap.getKey()).append(';');
            }
        }
        if(sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        getPageCache().put("f7MapFields", sb.toString());
    }

    private List<String> getDimsForFlexPanelAp() {
        // Common dimension numbers come from the template model through ReportWorkBenchUtil.
        return ReportWorkBenchUtil.getDimsForFlexPanelAp(this.getTemplateModel());
    }

    @Override
    protected void initEntryFieldStyle(FieldAp f7Field) {
        super.initEntryFieldStyle(f7Field);
    }

    /**
     * 添加维度f7控件
     *
     * @param fieldsetpanelap     常用维度面板
     * @param morefieldsetpanelap 更多维度面板
     * @param locked              是否锁定
     * @param entries             维度条目
     * @param dims                常规维度
     */
    private void addDimF7Display(FlexPanelAp fieldsetpanelap, FlexPanelAp morefieldsetpanelap, boolean locked,
                                 List<? extends BaseEntry> entries, List<String> dims) {
        for (BaseEntry e : entries) {
            EntryFieldAp f7Field = new EntryFieldAp();
            f7Field.setQuickAddNew(false);
            BasedataField baseDataField = new BasedataField();
            baseDataField.setViewDetail(false);
            f7Field.setName(new LocaleString(e.getDimension().getName()));
            f7Field.setLabelDirection("h");
            // The F7 key is formed from the member entity number and the dimension number.
            f7Field.setKey(sugarF7Key(e.getDimension().getMemberEntityNumber(),
                    e.getDimension().getNumber()));
            initEntryFieldStyle(f7Field);
            if (locked) {
                f7Field.setLock("new,edit,view");
            }
            f7Field.setWidth(new LocaleString("200px"));
            // Label width is twelve pixels per character of the dimension name, matching the
            // 12-pixel font; for example, a four-character name gives 48px.
            int labelSize = e.getDimension().getName().length();
            f7Field.setLabelWidth(new LocaleString(12 * labelSize + "px"));
            f7Field.setFieldFontSize(12);
            f7Field.setFontSize(12);
            baseDataField.setKey(e.getDimension().getMemberEntityNumber());
            baseDataField.setBaseEntityId(e.getDimension().getMemberEntityNumber());
            f7Field.setField(baseDataField);
            // Dimensions in the common list go to the main panel, every other dimension to the
            // "more" panel.
            if (dims.contains(e.getDimension().getNumber())) {
                fieldsetpanelap.getItems().add(f7Field);
            } else {
                morefieldsetpanelap.getItems().add(f7Field);
            }
        }
    }

    private Style getStyle() {
        // Shared margin for the buttons in the filter panels, with a negative right margin.
        Style style = new Style();
        Margin margin = new Margin();
        margin.setBottom("10px");
        margin.setLeft("10px");
        margin.setTop("5px");
        margin.setRight("-10px");
        style.setMargin(margin);
        return style;
    }

    private VectorAp createVectorAp(Style style, String key, String fontClass) {
        // Builds a blue icon button of font size 12 with the given key, style and icon font class.
        VectorAp vectorAp = new VectorAp();
        vectorAp.setKey(key);
        vectorAp.setStyle(style);
        vectorAp.setForeColor("#0000ff");
        vectorAp.setfontClass(fontClass);
        vectorAp.setFontSize(12);
        return vectorAp;
    }

    private void addReportDataFieldAp(FlexPanelAp fieldsetpanelap) {
        Style style = getStyle();

        VectorAp btnMore = createVectorAp(style, "show_more", "kdfont kdfont-shouqi7");
        fieldsetpanelap.getItems().add(btnMore);

        VectorAp btnLess = createVectorAp(style, "show_less", "kdfont kdfont-zhankai4");
        fieldsetpanelap.getItems().add(btnLess);

        // Only one of the show more/show less buttons stays visible: show_more is hidden while the
        // "more" panel is displayed, and show_less otherwise.
        boolean isDisplayMore = isTrueFlagInCache("has_display_more");
        getView().setVisible(false, isDisplayMore ? "show_more" : "show_less");

        FieldAp comboEntryField = new FieldAp();
        ComboField comboField = new ComboField();
        comboField.setKey("shortcut_select");
        comboField.setName(new LocaleString(ResManager.loadKDString("报表数据",
                "AbstractMultiReportPlugin_38", "fi-bcm-formplugin")));
        comboField.setMustInput(false);

        comboEntryField.setName(new LocaleString(ResManager.loadKDString("报表数据",
                "AbstractMultiReportPlugin_38", "fi-bcm-formplugin")));
        comboEntryField.setKey("shortcut_select");
        // The report data combo fires update events, so selecting a value is reported back to the
        // server.
        comboEntryField.setFireUpdEvt(true);
        comboEntryField.setLabelDirection("h");
        comboField.setMustInput(true);

        initEntryFieldStyle(comboEntryField);
        comboEntryField.setFieldFontSize(12);
        comboEntryField.setFontSize(12);
        comboEntryField.setField(comboField);
        fieldsetpanelap.getItems().add(comboEntryField);
    }


    @Override
    protected void invokeAddOrRemove(NotifyEvent e) {
        // After the parent adds or removes areas, the area list is rebuilt only if the report tab
        // is the cached side tab.
        super.invokeAddOrRemove(e);
        if (TABAPREPORT.equals(this.getPageCache().get(BASETABAP_SELECT))){
            this.loadAreaMsg();
        }
    }

    @Override
    protected boolean isWorkBench(){
        return true;
    }


    protected boolean checkReportIsChange(String key) {
        // Returns true, after showing a tip, only for known buttons that modify data while the
        // report has unsaved changes; the check-up button is exempt, and unknown keys return
        // false.
        WorkBenchButtonEnum buttonEnum = WorkBenchButtonEnum.getEnumByNumber(key);
        if (buttonEnum != null && WorkBenchButtonEnum.BTN_CHECKUPCHK != buttonEnum && buttonEnum.isModifyData() && isModified()) {
            getView().showTipNotification(ResManager.loadKDString("当前选中的报表未保存，请先保存。", "WorkBenchReportEditPlugin_4", "fi-bcm-formplugin"));
            return true;
        }
        return false;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        try {
            // Save and clear-all skip both the unsaved-change check and the loading mask.
            if(!WorkBenchButtonEnum.BTN_SAVE.getNumber().equals(evt.getItemKey()) && !WorkBenchButtonEnum.BTN_ALLCLEAN.getNumber().equals(evt.getItemKey())) {
                if(checkReportIsChange(evt.getItemKey())) {
                    return;
                }
                this.getView().showLoading(new LocaleString(ResManager.loadKDString("处理中...",
                        "AbstractMultiReportPlugin_144", "fi-bcm-formplugin")));
            }
            super.itemClick(evt);
            // The reset confirmation for the delete button is started after the parent has handled
            // the click.
            if(WorkBenchButtonEnum.BTN_DELETE.getNumber().equals(evt.getItemKey())){
                this.actionDelete();
            }
        } catch (Exception e) {
            // Business exceptions show their own message; anything else shows a generic message
            // and logs up to 20 levels of trace.
            if (e instanceof KDBizException){
                getView().showTipNotification(e.getMessage());
            } else {
                getView().showTipNotification("Internal system exception, please contact operations for handling.");
                log.error(ThrowableHelper.generatekernelMessageInfo(e, 20));
            }
        } finally {
            // The loading mask is hidden in every case, including the paths that never showed it.
            this.getView().hideLoading();
        }

    }

    private void actionDelete() {
        ReportTabInfo tabInfo = this.getCurrentReportTabInfo();
        // A reset needs a report with a compiled record; without a report id only a tip is shown.
        if(tabInfo == null || tabInfo.getReportId() == null){
            this.getView().showTipNotification(ResManager.loadKDString("不存在有编制记录的报表。",
                    "WorkBenchReportEditPlugin_5", "fi-bcm-formplugin"));
            return;
        }
        // When the model's fact table has the data lock measure, a committed report cannot be
        // reset.
        boolean isDataLockOpen = OlapServiceHelper.checkMeasure(
                MemberReader.findModelNumberById(this.getModelId()),
                FacTabFieldDefEnum.FIELD_LOCK.getField());
        if (isDataLockOpen) {
            QFilter filter = new QFilter("id","=",LongUtil.toLong(tabInfo.getReportId()));
            filter.and("reportstatus","=",ReportStatusEnum.COMMIT.status());
            if(QueryServiceHelper.exists("bcm_reportlistentity", filter.toArray())){
                this.getView().showTipNotification(ResManager.loadKDString("已上报的报表不允许执行状态重置。",
                        "ReportListPlugin_164", "fi-bcm-formplugin"));
                return;
            }
        }
        // The confirmation uses the delete button number as callback id, which confirmCallBack
        // matches before running the reset.
        this.getView().showConfirm(ResManager.loadKDString("确定对已选报表状态重置（按模板设置更新报表）？\r\n"
                        + "有维度报表：编制中的报表会被重置为未编制状态；编制完成和已上报的报表不会更新报表状态，但会更新表样设置、保留维度数据。\r\n"
                        + "无维度报表：编制中的报表会被重置为未编制状态，更新表样设置、清空表样数据；编制完成和已上报的报表不允许状态重置。",
                "ReportListPlugin_35", "fi-bcm-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(WorkBenchButtonEnum.BTN_DELETE.getNumber()));
    }



    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        // The reset runs only for this callback id and a Yes answer.
        if (WorkBenchButtonEnum.BTN_DELETE.getNumber().equals(callBackId) && MessageBoxResult.Yes == e.getResult()) {
            this.doActionDelete();
        }
    }

    /**
     * Resets the report from its template after the user confirms. The report record is deleted
     * first, so a failure in any later step still leaves it deleted. Any exception is logged,
     * shown to the user and turns the operation log entry into a failure.
     */
    private void doActionDelete() {
        //重置是按模板更新
        boolean isSuccess = true;
        try {
            ReportRecordHelper.delReportRecord(LongUtil.toLong(this.getCurrentReportTabInfo().getReportId()));
            // The check status is reset only when the model's parameter for deleting check results
            // on reset is on.
            boolean deleteChkReportWithReset = ConfigServiceHelper.getBoolParam(this.getModelId(), "isDeleteChkReportWithReset");
            if (deleteChkReportWithReset) {
                //重置校验
                this.resetChkCheckStatus();
            }
            // The report is reloaded and the workbench list updated only after the record has been
            // deleted.
            this.reLoadReport();
            this.updateReportStatusToMainPage();
        } catch (Exception e) {
            isSuccess = false;
            if (e instanceof KDBizException){
                getView().showTipNotification(e.getMessage());
            } else {
                getView().showTipNotification("Internal system exception, please contact operations for handling.");
            }
            log.error(ThrowableHelper.generatekernelMessageInfo(e, 20));
        }
        // The operation log is written whether the reset succeeded or failed.
        this.writeWorkBenchLog(OpNameMultiLangEnumBridge.genOpNameBridge(WorkBenchButtonEnum.BTN_DELETE.getBridge(), WorkBenchButtonEnum.BTN_DELETE.getNumber()), isSuccess);
    }

    private void writeWorkBenchLog(OpNameMultiLangEnumBridge opBridge,boolean isSuccess) {
        // Organization number and name are read directly as strings.
        String orgNumber = (String) this.getCurrentReportCommonParam("number").get(DimTypesEnum.ENTITY);
        String orgName = (String) this.getCurrentReportCommonParam("name").get(DimTypesEnum.ENTITY);
        String yearName = null;
        String periodName = null;
        // Year and period names can come back as a map instead of a string; the failed cast is
        // caught and the map is turned into one locale name.
        try {
            yearName = (String) this.getCurrentReportCommonParam("name").get(DimTypesEnum.YEAR);
        } catch (Throwable e) {
            Map  yearMap = (Map) this.getCurrentReportCommonParam("name").get(DimTypesEnum.YEAR);
            yearName = getCommonLocaleName(yearName, yearMap);

        }
        try {
            periodName = (String) this.getCurrentReportCommonParam("name").get(DimTypesEnum.PERIOD);
        } catch (Throwable e) {
            Map  periodMap = (Map) this.getCurrentReportCommonParam("name").get(DimTypesEnum.PERIOD);
            periodName = getCommonLocaleName(periodName, periodMap);
        }
        // The log line holds organization number and name, year, period, template number and name,
        // the operation description and the success or failure text.
        this.writeMultiLangLog(opBridge,
                new OPDescMultiLangEnumBridge("%1$s %2$s %3$s %4$s %5$s %6$s,%7$s%8$s",
                        "AbstractMultiReportPlugin_125", "fi-bcm-formplugin",
                        new String[]{
                                orgNumber, orgName, yearName, periodName,
                                this.getTemplateModel().getNumber(),
                                this.getTemplateModel().getName(),
                                opBridge.getDescription(),
                                isSuccess ? ResultStatusEnum.SUCCESS.getName() : ResultStatusEnum.FAIL.getName()}));

    }


    private void reLoadReport() {
        //记录上一次的维度视点过滤
        this.rememberPageViewDimFilter();

        // A selected report data value is passed on through the thread cache for the reload.
        if (this.getModel().getValue("shortcut_select") != null) {
            ThreadCache.put("shortcut_select_callclean", this.getModel().getValue("shortcut_select"));
        }
        ReportTabInfo tabInfo = this.getCurrentReportTabInfo();
        if (tabInfo != null) {
            // When no valid template can be set for the tab, the reload stops without loading the
            // spreadsheet.
            boolean flag = this.setRightTempalteId(tabInfo);
            if(!flag){
                return;
            }
            // The record fields are cleared so the tab is treated as a report without a record,
            // and the tab manager is cached with that state.
            tabInfo.setReportListModifier(0L);
            tabInfo.setReportListModifytime(null);
            tabInfo.setReportListId(0L);
            tabInfo.setReportId(null);
            this.cacherReportTabManager();
        }

        this.loadSpread();
    }

    private void resetChkCheckStatus() {
        // Each pair holds a member id in p1 and a member number in p2; without the parameters only
        // a warning is logged.
        Map<String, Pair<Long, String>> param4Pair = this.getCurrentReportCommonParam4Pair();
        if (param4Pair == null) {
            log.warn("getCurrentReportCommonParam4Pair return null!");
            return;
        }
        ICalContext ctx = new CalContext(this.getModelNumber(), this.getModelId(), param4Pair.get(DimTypesEnum.YEAR.getNumber()).p1
                , param4Pair.get(DimTypesEnum.PERIOD.getNumber()).p1, param4Pair.get(DimTypesEnum.SCENARIO.getNumber()).p1);
        ctx.setProperty("currencyId",param4Pair.get(DimTypesEnum.CURRENCY.getNumber()).p1);
        // Maps the organization number to a one-element list holding the current template number.
        ctx.setProperty("org2TempNums",MapInitHelper.ofMap(param4Pair.get(DimTypesEnum.ENTITY.getNumber()).p2, Lists.newArrayList(this.getTemplateModel().getNumber())));
        ctx.setProperty("currency",param4Pair.get(DimTypesEnum.CURRENCY.getNumber()).p2);
        ctx.setProperty("year",param4Pair.get(DimTypesEnum.YEAR.getNumber()).p2);
        ctx.setProperty("period",param4Pair.get(DimTypesEnum.PERIOD.getNumber()).p2);
        // Errors roll back the transaction and are logged but not rethrown, so the reset carries
        // on to reload the report.
        try (TXHandle tx = TX.required()) {
            try {
                ChkCheckStatusHelper.resetCheckStatus(ctx);
            } catch (Throwable e2) {
                tx.setRollback(true);
                log.error("resetCheckStatus error!", e2);
            }
        }
    }

}
