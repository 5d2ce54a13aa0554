package kd.fi.bcm.formplugin.analytics;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.BaseEditElement;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsDimMemService;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsSolutionService;
import kd.fi.bcm.formplugin.analytics.service.MultiDimQAStyleService;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.datatrace.DataTraceHelper;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

public class MultiDimQueryAnalysisPlugin extends AbstractTemplateBasePlugin implements DynamicPage, MainPage{

	protected boolean isModified;

    protected boolean isCacheSpreadModel = false;


	@Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first entry of the change set is examined, so this assumes a single-row change;
        // a null new value means the user cleared the field rather than picked a member.
        if (e.getChangeSet()[0].getNewValue() == null) {
            // a cleared member is put back to the previous one
            DynamicObject obj = (DynamicObject) e.getChangeSet()[0].getOldValue();
            if (obj!=null){
                // Writing the old id back fires propertyChanged again with a non-null value, which
                // then falls through to the refresh branch below.
                setValue(e.getProperty().toString(), obj.getLong("id"));
            }

        } else {
            // Switching model discards everything cached for the previous model, including the
            // chosen solution, before any rebuild starts.
            if ("model".equalsIgnoreCase(e.getProperty().getName())) {
                clearPageCache();
                getPageCache().remove("solution_serial");
                getPageCache().remove("solutionId");
                // The "queryData" marker is set for the whole rebuild so that property changes
                // fired while the page is rebuilt skip the per-member refresh in the last branch;
                // it is removed only after the designer is shown again.
                getPageCache().put("queryData","queryData");
                DynamicObject newModel = (DynamicObject) getModel().getValue("model");
                long modelId = newModel.getLong("id");
                UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), String.valueOf(modelId));
                updateModelCache(modelId);
                showToolBtn(modelId);
                // The solution serial passed in when the form opened belongs to the old model, so
                // it is dropped before initParam reads the parameters again.
                this.getView().getFormShowParameter().setCustomParam("solutionSerial", null);
                initParam();
                hideAllMenu(modelId);
                buildAllData();
                getPageCache().remove("designer");
                showDimDesigner();
                getPageCache().remove("queryData");
                forcePushCache();
                // An analysis helper page opened for the old model is closed and its close action
                // sent to the client, then its id is forgotten.
                String aHPageId = getPageCache().get("AnalysisHelperPageId");
                if (StringUtils.isNotEmpty(aHPageId) && Objects.nonNull(this.getView().getView(aHPageId))){
                    IFormView view = this.getView().getView(aHPageId);
                    view.close();
                    this.getView().sendFormAction(view);
                    getPageCache().remove("AnalysisHelperPageId");
                }
            } else if("filteragg".equalsIgnoreCase(e.getProperty().getName())
                    || "filternodatamember".equals(e.getProperty().getName())
                    || "filterperm".equals(e.getProperty().getName())) {
                // The three filter switches change which rows and columns exist, so they trigger a
                // full rebuild instead of a value reload; nothing happens when checkModel reports
                // a problem.
                if (checkModel(false)) {
                    return;
                }
                refreshAndRebuildData();
            } else {
                // From here a page dimension member has changed; the cache is pushed first so the
                // checks below read current values.
                forcePushCache();
                // Skipped while a full rebuild is in progress, because that rebuild already loads
                // the data.
                if(getPageCache().get("queryData") == null){
                    // Changes raised by an entity refresh are ignored here, so the sheet is not
                    // rebuilt twice.
                    Object bList = ThreadCache.get("from_entity_refresh");
                    if(bList != null){
                        return;
                    }
                    // Data is reloaded only when every page dimension has a member; the check is
                    // silent, so a partly filled filter gives no message.
                    if(checkPageDimAllSelect(false)){
                        if(isOpenFliterNoDataMmeber()){
                            // rows and columns depend on the data, so the whole sheet is rebuilt
                            clearSpreadModel();
                            // The spread model is cleared before this check, so a refresh button
                            // press leaves an empty model and its own handler rebuilds it.
                            if(ThreadCache.get("from_btn_refresh") != null){
                                return;
                            }
                            DynamicObject so = AnalyticsSolutionService.getAnalyticsSolutionService().getAnalyticsSolutionDynamicObject(this.getView(),getPageCache());
                            DynamicObjectCollection rowDimList = so.getDynamicObjectCollection("rowdim");
                            DynamicObjectCollection colDimList = so.getDynamicObjectCollection("coldim");
                            // Row and column dimensions are sorted by their order index before the
                            // dimension number lists are built, so positions match the layout of
                            // the solution.
                            rowDimList.sort(SearchHelper.getCompareMethod("roworderindex_id"));
                            colDimList.sort(SearchHelper.getCompareMethod("colorderindex_id"));
                            AnalyticsDimMemService.getAnalyticsDimMemService().buildRowColDimNumberList(getPageCache(),rowDimList,colDimList);
                            // Members without data are filtered out of the rows and columns before
                            // the spread is built from them.
                            firstFilterRCMember(rowDimList,colDimList);
                            buildSpreadAndData(rowDimList,colDimList,getModelId());
                            bindCellF7Mapping();
                            // This only flags the model; it is saved when the page is destroyed.
                            cacheSpreadModel();
                            MultiDimQAStyleService.cutSheetCell(getClientViewProxy(), "report",this.getEffectiveSheet());
                        } else {
                            // With no sheet content there is no data range whose values can be
                            // reloaded.
                            if(isEmptySheet(false)) {
                                return;
                            }
                            // only the values of the current data range are reloaded
                            Sheet sheet = getEffectiveSheet();
                            MDQADataQueryHelper.cleanValueForDataRange(this.getClientViewProxy(),"report",sheet);
                            // The flag is set before the reload so that null results do not
                            // overwrite cells; it lives in the thread cache, so it lasts for the
                            // current request only.
                            ThreadCache.put("null_value_notupdate", true);
                            RangeWindow curLastWindow = this.getRangeWindow();
                            // Only the range window currently shown is queried again, and the
                            // layout is kept.
                            buildSpreadData(curLastWindow,sheet,true);
                            setReportStatusBar();
                        }
                    }
                }
            }
        }
    }

    /**
     * Same marker pattern as the model switch: "queryData" stops the member branch of
     * propertyChanged from reacting while buildAllData runs.
     */
    private void refreshAndRebuildData() {
        clearPageCache();
        getPageCache().put("queryData", "queryData");
        this.buildAllData();
        getPageCache().remove("queryData");
        forcePushCache();
    }

    /**
     * Hides three spread context menu entries on the "report" control; the model id parameter is
     * not used.
     */
    public void hideAllMenu(long modelId) {
    	List<Map<String, Object>> MenuItems = new ArrayList<>(10);
		MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), "linkAndForm",
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), "unfoldAllDescendants",
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), "fetchCellInfo",
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
		SpreadClientInvoker.invokeHideContextMenuItems(getClientViewProxy(), "report", MenuItems);
	}

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        initSpreadListener();
        addClickListeners(new String[]{"btn_hide", "btn_float"});
    }

    @Override
    protected void initBasedataEditSingleMemberF7(String f7Key, BasedataEditSingleMemberF7 f7) {
        super.initBasedataEditSingleMemberF7(f7Key, f7);
        // These custom values go to every single-member F7 on this page, so its member picker can
        // show exchange rates and PC currency.
        Map<String, Object> customParam = new HashMap<>(16);
        customParam.put("queryExchangeRate", "true");
        customParam.put("showCurrencyPC", "true");
        customParam.put("from", "DimDesignerControlPlugin");

        f7.setCustomData(customParam);
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();

        // Both buttons do nothing when checkModel reports a problem.
        if (checkModel(false)) {
            return;
        }
        switch (key) {
            case "btn_hide": {
                this.getView().setVisible(Boolean.FALSE, "designerpanel");
                // The embedded designer page id is removed from the cache before the page is
                // closed, so a later showPageDim will display the page dimension panel.
                if (this.getPageCache().get("designer") != null) {
                    String pageId = this.getPageCache().get("designer");
                    this.getPageCache().remove("designer");
                    IFormView childFormView = this.getView().getView(pageId);
                    childFormView.close();
                    getView().sendFormAction(childFormView);
                }
                showPageDim(false);
                break;
            }
            case "btn_float":{
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setCustomParam("model", getModelId());
                showParameter.setCustomParam("modelNumber",getModelNumber());
                showParameter.setFormId("bcm_analyticsdimdesign");
                showParameter.setCloseCallBack(new CloseCallBack(this,"dimcfgcallback"));
                showParameter.getOpenStyle().setShowType(ShowType.Floating);
                FormConfig formConfig = FormMetadataCache.getFormConfig("bcm_analyticsdimdesign");
                formConfig.setHeight(new LocaleString("500px"));
                showParameter.setFormConfig(formConfig);
                // The page id is taken from the page cache, so reopening the floating designer
                // uses the same id.
                String pageId = getPageIdAndCache(getPageCache(),"bcm_analyticsdimdesign");
                showParameter.setPageId(pageId);
                showParameter.setCaption(ResManager.loadKDString("\u8bbe\u8ba1\u5668","MultiDimQueryAnalysisPlugin_41","fi-bcm-formplugin",new Object[0]));
                this.getView().showForm(showParameter);

                this.getView().setVisible(Boolean.FALSE, "designerpanel");
                if (this.getPageCache().get("designer") != null) {
                    String designPageId = this.getPageCache().get("designer");
                    this.getPageCache().remove("designer");
                    // Here the embedded designer is looked up through the main view, unlike the
                    // "btn_hide" case, which uses this view; a null main view would fail here.
                    IFormView childFormView = this.getView().getMainView().getView(designPageId);
                    childFormView.close();
                    getView().sendFormAction(childFormView);
                }
				break;
			}
			default:
				break;

		}
	}


	@Override

    public void showFormulaPanel(int row,int col){
        this.getView().showTipNotification(ResManager.loadKDString("\u672c\u9875\u9762\u6682\u4e0d\u652f\u6301\u516c\u5f0f\u5411\u5bfc\u3002","MultiDimQueryAnalysisPlugin_44", "fi-bcm-formplugin",new Object[0]));
    }

    protected void hidePageDim() {
        SplitContainer splitContainer = this.getControl("splitcontainerap");
        splitContainer.hidePanel(SplitDirection.up, true);
    }

    /**
     * When the flag is true the embedded designer is closed first and the panel becomes a flexible
     * floating panel 270px wide; otherwise the fields are 150px wide.
     */
    private void showPageDim(boolean width) {
        if(width && this.getPageCache().get("designer") != null) {

            this.getView().setVisible(Boolean.FALSE, "designerpanel");
            if (this.getPageCache().get("designer") != null) {
                String pageId = this.getPageCache().get("designer");
                // The designer may be registered on the main view or on this view, depending on
                // whether a main view exists.
                IFormView childFormView = this.getView().getMainView() == null ? (IFormView) this.getView().getView(pageId) :
                        (IFormView) this.getView().getMainView().getView(pageId);
                childFormView.close();
                getView().sendFormAction(childFormView);
                this.getPageCache().remove("designer");
            }
        }
        // The panel is shown only when no "POV" entry is cached and no designer is embedded.
        if (this.getPageCache().get("POV") == null
                && this.getPageCache().get("designer") == null ) {
            // show the page dimension panel as a draggable floating panel
            SplitContainer splitContainer = this.getControl("splitcontainerap");
            splitContainer.hidePanel(SplitDirection.up, false);
            Map<String, Object> prop = new HashMap(16);
            prop.put("k", "pagedimpanel");
            prop.put("floatDrag",true);
            if(width) {
                prop.put("isFlexDragFloat",true);
            }
            prop.put("floatFlexTitle",ResManager.loadKDString("\u7b5b\u9009\u5668","MultiDimQueryAnalysisPlugin_45", "fi-bcm-formplugin",new Object[0]));
            Map<String,Integer> winStyle = new HashMap(16);
            winStyle.put("h",5);
            prop.put("docWinStyle",winStyle);
            IClientViewProxy proxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
            proxy.addAction("u", prop);
            if(width) {
                setPageDimF7Width("pagedimpanel", 270);
            }else {
                setPageDimF7Width("pagedimpanel", 150);
            }
        }
    }

    @Override
    public void customEvent(CustomEventArgs e){
        String key = e.getKey();
        String eventName = e.getEventName();
        // Field widths follow the floating panel: 290px while it is dragged, and back to 150px
        // when it is dropped or closed.
        if("flexpanelDrag".equals(eventName)){
            setPageDimF7Width(key,290);
        }
        if("flexpanelDrop".equals(eventName) || "flexpanelClose".equals(eventName)){
            setPageDimF7Width(key,150);
        }
    }

    /**
     * Every element in the area is cast to BaseEditElement, so a non-edit element in the area
     * would throw ClassCastException.
     */
    private void  setPageDimF7Width(String key,int width){
        Page page = getPage(getView());
        Area area = (Area) page.seaechSign(key);
        List<Element> elementList = area.getElementListList();
        BaseEditElement baseEditElement;
        for(Element element : elementList) {
           baseEditElement = (BaseEditElement)element;
           baseEditElement.setStyle(SearchHelper.getStyleForQueryPanel());
           baseEditElement.setWidth(new LocaleString(width+"px"));
       }
        page.updatePage(getView());
    }

    protected void showToolBtn(long modelId) {
        // The save data button is visible only when model parameter "CM008" is true.
        getView().setVisible(ConfigServiceHelper.getBoolParam(Long.valueOf(modelId), "CM008"), new String[]{"btn_savedata"});
    }

    public void openDataTrace(){
        OPDescMultiLangEnumBridge result = new OPDescMultiLangEnumBridge("\u8054\u67e5\u6210\u529f","MultiDimQueryAnalysisPlugin_39","fi-bcm-formplugin", null);
        // the extended data trace is tried first, then the header mode trace
        if (!DataTraceHelper.openExtDataTrace(getModelId(), getEffectiveSheet(), getView(), getPageDimMemDyoMap(), getPageDimValueNumberMap(), getSpreadSelector(),
                ResManager.loadKDString("\u591a\u7ef4\u67e5\u8be2\u5206\u6790\uff1a\u8054\u67e5\u62d3\u5c55\u6570\u636e","MultiDimQueryAnalysisPlugin_59", "fi-bcm-formplugin",new Object[0]), null, null)) {
            // The header mode trace is tried only when the extended trace returns false; the log
            // records failure only when both return false.
            if (!DataTraceHelper.openDataTraceFromHeaderMode(getModelId(), getEffectiveSheet(), getView(), getPageDimMemDyoMap(), getPageDimValueNumberMap(), getSpreadSelector(),
                    ResManager.loadKDString("\u5373\u5e2d\u5206\u6790\uff1a\u6570\u636e\u8ffd\u6eaf","MultiDimQueryAnalysisPlugin_47","fi-bcm-formplugin",new Object[0]), null, null)) {
                result = new OPDescMultiLangEnumBridge("\u8054\u67e5\u5931\u8d25", "WorkPaperQueryAnalysisPlugin_8", "fi-bcm-formplugin", null);
            }
        }

        writeMultiLangLog(new OpNameMultiLangEnumBridge("\u8054\u67e5", "MultiDimQueryAnalysisPlugin_29", "fi-bcm-formplugin", "linkdata"), result);
    }

    public void newLinkData() {
        OPDescMultiLangEnumBridge result = new OPDescMultiLangEnumBridge("\u5e95\u7a3f\u5f0f\u8ffd\u6eaf\u6210\u529f","MultiDimQueryAnalysisPlugin_63", "fi-bcm-formplugin", null);
        if (!DataTraceHelper.openLinkData(getModelId(), getEffectiveSheet(), getView(), getPageDimMemDyoMap(), getPageDimValueNumberMap(), getSpreadSelector(),
                ResManager.loadKDString("\u591a\u7ef4\u67e5\u8be2\u5206\u6790\uff1a\u5e95\u7a3f\u5f0f\u8ffd\u6eaf","MultiDimQueryAnalysisPlugin_60", "fi-bcm-formplugin",new Object[0]), null)) {
            result = new OPDescMultiLangEnumBridge("\u5e95\u7a3f\u5f0f\u8ffd\u6eaf\u5931\u8d25","MultiDimQueryAnalysisPlugin_64", "fi-bcm-formplugin", null);
        }

        writeMultiLangLog(new OpNameMultiLangEnumBridge("\u5e95\u7a3f\u5f0f\u8ffd\u6eaf", "MultiDimQueryAnalysisPlugin_65", "fi-bcm-formplugin", "Script Traceability"), result);
    }

    public void linkDataSource() {
        DataTraceHelper.openLinkDataSource(getModelId(), getEffectiveSheet(), getView(), getPageDimMemDyoMap(), getPageDimValueNumberMap(), getSpreadSelector(),
                ResManager.loadKDString("\u5373\u5e2d\u5206\u6790\uff1a\u8054\u67e5\u660e\u7ec6\u6765\u6e90","MultiDimQueryAnalysisPlugin_61","fi-bcm-formplugin",new Object[0]), null, null);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Closing is cancelled while the data is modified, and the answer is handled by the
        // "btn_close_cf" confirm callback.
        if(isModified()){
            this.getView().showConfirm(ResManager.loadKDString("\u6570\u636e\u5df2\u7ecf\u53d1\u751f\u53d8\u5316,\u662f\u5426\u8fdb\u884c\u4fdd\u5b58\uff1f","MultiDimQueryAnalysisPlugin_7","fi-bcm-formplugin",new Object[0]),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener("btn_close_cf", this));
            e.setCancel(true);
        }

    }

    @Override
    public void cacheSpreadModel() {
        // Saving the spread model is deferred to beforeDestroy, so it is written once however
        // often this is called.
        isCacheSpreadModel = true;
    }

    @Override
    protected void beforeDestroy() {
        if(isCacheSpreadModel){
            cacheSpreadModel(this.getSpreadModel());
        }
        // The flag is reset after saving so a later destroy does not cache the model again.
        isCacheSpreadModel = false;
    }

    private boolean checkPageDimAllSelect(boolean isShowMsg) {
        Page page = getPage(getView());
        List<Element> elementList = page.findAreaBySign("pagedimpanel").getElementListList();
        // false as soon as one page dimension has no member selected
        boolean isNotSelectDim =  elementList.stream().anyMatch(element -> Objects.isNull(getValue(element.getSign())));
        if (isNotSelectDim) {
            if (isShowMsg) {
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u7ed9\u6240\u6709\u7684\u8fc7\u6ee4\u6761\u4ef6\u9009\u62e9\u8fc7\u6ee4\u5185\u5bb9\u3002","AnalyticsCheckService_1",
                        "fi-bcm-formplugin",new Object[0]));
            }
            return false;
        }
        return true;
    }

    private void openSolutionList() {
        AnalyticsSolutionService.getAnalyticsSolutionService().openSolutionList(this.getView(),getModelId(), new CloseCallBack(this, "selectNewSolutionCallback"));
    }

    public void openAddOrSaveOtherPage(String key){
        AnalyticsSolutionService.getAnalyticsSolutionService().openAddOrSaveOtherPage(this.getView(),getPageCache(),
                new CloseCallBack(this, "bar_info".equals(key)?"save_other_info":"save_other"),key,getPageDimValueMap(),getModelId());
    }

    public void saveSolution(){
        AnalyticsSolutionService.getAnalyticsSolutionService().
                saveSolution(this.getView(),getPageCache(),getModelId(),getBizEntityNumber(),getPageDimValueMap());
    }

    private Map<Long, Object> getPageDimValueMap() {
        Map<Long, Object> dimValueMap = new HashMap<>(16);
        List<Element> pageDimElementList = getPage(getView()).findAreaBySign("pagedimpanel").getElementListList();
        for (Element e : pageDimElementList) {
            Object memberId = null;
            DynamicObject col = (DynamicObject) getValue(e.getSign());
            if (col != null) {
                // Page dimensions with no member selected are still put in the map, with a null
                // value.
                memberId = col.getLong("id");
            }
            // The key is the dimension id stored on the element; elements with the same id
            // overwrite each other.
            dimValueMap.put((Long)e.getUserObject("id"), memberId);
        }
        return dimValueMap;
    }

    /**
     * Only state derived from the current solution is removed; "solution_serial" and "solutionId"
     * are left in place, and the model switch removes them itself.
     */
    private void clearPageCache() {
        getPageCache().remove("saveDataFlag");
        getPageCache().remove("rowColDimNumberList");
        getPageCache().remove("rowColDimNameList");
        getPageCache().remove("rowDimSize");
        getPageCache().remove("colDimSize");
        getPageCache().remove("hidecol");
        getPageCache().remove("hiderow");
        getPageCache().remove("checkTableHeadCount");
        getPageCache().remove("queryData");
        getPageCache().remove("AnalysisHelperPageId");
        getPageCache().remove("is_modify");
        getPageCache().remove("disableorgIds");
        getPageCache().remove("ishide");
        getPageCache().remove("solutiontype");
    }
}
