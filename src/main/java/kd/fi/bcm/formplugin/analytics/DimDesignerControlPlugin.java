/*
 * Drives a dimension-layout panel for an analytics query, where each dimension of the model sits
 * in the page, row or column area and can be dragged between areas. On creation it deserializes
 * the current solution from the parent view's page cache. It then builds a Page holding one
 * single-select element per page dimension and one multi-select text element, whose sign ends in
 * mul, per row or column dimension, and fills in the saved members. A multi-select choice lives in
 * the page cache as a JSON list under its sign and as a member-setting string under the sign plus
 * Cache; saving, dragging and the selector callback all read and write these entries. Applying
 * validates the areas, writes the layout back into the solution and sends it as a dimdesigner
 * command to the peer page, while an is_modify flag shared with that page decides whether the user
 * is first asked to save.
 */
package kd.fi.bcm.formplugin.analytics;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.form.Style;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.basedata.MultiF7Result;
import kd.fi.bcm.business.dimension.basedata.MultiF7Results;
import kd.fi.bcm.business.dimension.data.DimensionMsgCache;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.BaseEditElement;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.page.model.PageBasicInfo;
import kd.fi.bcm.business.page.model.TextEditElement;
import kd.fi.bcm.business.page.model.util.DragUtil;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.pageinteraction.SubPage;

public class DimDesignerControlPlugin extends AbstractBaseFormPlugin  implements DynamicPage, SubPage {

    /**
     * Set from the model custom parameter when the data is created; buildUpdatePage and
     * setUpdateDimValue read this field directly rather than calling getModelId.
     */
    protected Long modelId;
    /**
     * Page-cache key under which the parent view keeps the serialized solution that this panel
     * edits.
     */
    protected final static String SOLUTION_SERIAL = "solution_serial";
    protected final static String model = "model";
    /**
     * Signs of the three areas. They also serve as the areaPanel argument, which switches between
     * page-area handling (a single member) and row/column handling (multiple members).
     */
    protected final static String pagePanel = "pagepanel";
    protected final static String rowPanel = "rowpanel";
    protected final static String colPanel = "colpanel";
    /**
     * Names of the solution's entry collections that hold the page, row and column dimensions.
     */
    protected final static String pageDim = "pagedim";
    protected final static String rowDim = "rowdim";
    protected final static String colDim = "coldim";


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        getPageCache().put("bcm_analyticssolutiondata", "true");
        // The model id must be known before buildAllData runs, because building the page and
        // looking up members both use it.
        modelId = (Long) getView().getFormShowParameter().getCustomParam(model);
        // Stored under KEY_MODEL_ID in this page's cache; showMulTiF7 writes the same key again
        // before it opens the selector.
        getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
        buildAllData();
        registerTreeF7();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the OK button is registered here; the multi-select text controls get their click
        // listener in onGetControl instead.
        addClickListeners("btn_ok");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String controlKey = e.getProperty().getName();
        // A new scenario makes any chosen period invalid. Both the single and the multi period
        // values are therefore cleared, in the model and in their page elements, and the page is
        // stored again so the cleared element values persist.
        if ("scenario".equals(controlKey)){
            DynamicPage dp = this;
            Page page = dp.getPage(this.getPlugin().getView());
            if (page != null) {
                Element ele = page.findElementBySign("period");
                Element elemul = page.findElementBySign("periodmul");
                if (ele != null) {
                    getModel().setValue("period", null);
                    ele.setValue(this.getPageCache(), null);
                    getView().updateView("period");
                }
                if (elemul != null) {
                    getModel().getDataEntity().set("periodmul", null);
                    elemul.setValue(this.getPageCache(), null);
                    getView().updateView("periodmul");
                }
                this.setPage(this.getView(), page);
            }
        }else  if(controlKey.toLowerCase(Locale.ENGLISH).endsWith("mul")){
            this.getPageCache().remove(controlKey);
            this.getPageCache().remove(controlKey + "Cache");
        }
    }

    /**
     * Registers every dimension number of the model with the ROOT single member selector type;
     * when the model yields no dimension map, nothing is registered.
     */
    protected void registerTreeF7() {
        Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
        Map<String,String> dimIgnoreCaseMap = DimensionUtil.getDimIgnoreCaseMapByModelId(getModelId());
        if (dimIgnoreCaseMap != null){
            ArrayList<String> numberList = Lists.newArrayList(dimIgnoreCaseMap.keySet());
            asMapF7toType(numberList,
                SingleF7TypeEnum.ROOT, map);
            initSingleMemberF7(map);
        }
    }

    @Override
    public void click(EventObject evt) {
        // Clicks other than OK come from the multi-select text controls built in onGetControl.
        // Their key equals the element sign, so the element found is a TextEditElement, and its
        // dimension number decides what the selector shows.
        String key = ((Control) evt.getSource()).getKey();
        if ("btn_ok".equals(key)) {
            applySolution();
        } else {
            if (this.getPage(this.getView()) != null) {
                Element c = this.getPage(this.getView()).findElementBySign(key);
                if (c != null) {
                    showMulTiF7(key, ((TextEditElement) c).getNumber());
                }
            }

        }
    }

    private void applySolution() {
        // CM008 is the model parameter that allows saving data; the log entry is written only when
        // a parent view exists.
        boolean canSaveData = ConfigServiceHelper.getBoolParam(getModelId(), "CM008");
        if (this.getView().getParentView() != null) {
            OperationLogUtil.writeOperationLog(this.getView().getParentView(),
                OpItemEnum.APPLY.getName() + OpItemEnum.QUERY.getName(),
                OpItemEnum.QUERY.getName() + ResultStatusEnum.SUCCESS.getName(), getModelId());
        }
        // With unsaved changes the user is asked first, and confirmCallBack continues under the id
        // btn_ok_cf; otherwise the layout is applied at once.
        if (isModified() && canSaveData) {
            this.getView().showConfirm(ResManager.loadKDString("数据已经发生变化,是否进行保存？", "DimDesignerControlPlugin_1", "fi-bcm-formplugin", new Object[0]),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener("btn_ok_cf", this));
        } else {
            doRefresh();
        }
    }

    protected void doRefresh() {
        // Validation shows its own tip, so a true result simply stops here and leaves the solution
        // unchanged.
        if (checkSaveContent()) {
            return;
        }
        DynamicObject solution = updateSolution();
        // The updated solution is serialized into a dimdesigner command for the peer page; nothing
        // is persisted by this method.
        CommandParam commandParam = new CommandParam("bcm_analyticsdimdesign", "bcm_analyticssolutiondata", "dimdesigner", toByteSerialized(solution));
        sendMsg(this.getView(), commandParam);
    }

    /**
     * Returns true when something is missing and the apply must stop, and false when all areas are
     * filled. The row and column areas must each hold at least one element, and every element in
     * them must show text; each page element must have a value. Any exception raised while
     * checking is logged and counts as passing.
     */
    protected boolean checkSaveContent() {
        try {
            boolean isExitNullRowMember = this.getPage(this.getView()).findAreaBySign(rowPanel).getElementListList()
                    .stream().anyMatch(t -> StringUtils.isEmpty((String) t.getValue(null)));
            if (this.getPage(this.getView()).findAreaBySign(rowPanel).getElementListList().isEmpty() || isExitNullRowMember) {
                this.getView().showTipNotification(ResManager.loadKDString("请给行维选择维度成员。", "DimDesignerControlPlugin_2", "fi-bcm-formplugin", new Object[0]));
                return true;
            }
            boolean isExitNullColMember = this.getPage(this.getView()).findAreaBySign(colPanel).getElementListList()
                    .stream().anyMatch(t -> StringUtils.isEmpty((String) t.getValue(null)));
            if (this.getPage(this.getView()).findAreaBySign(colPanel).getElementListList().isEmpty() || isExitNullColMember) {
                this.getView().showTipNotification(ResManager.loadKDString("请给列维选择维度成员。", "DimDesignerControlPlugin_3", "fi-bcm-formplugin", new Object[0]));
                return true;
            }
            boolean isExitNullPageMember = this.getPage(this.getView()).findAreaBySign(pagePanel).getElementListList()
                    .stream().anyMatch(t -> Objects.isNull(t.getValue(this.getPageCache())));
            if (!isExitNullPageMember) {
                return false;
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请给页面维选择维度成员。", "DimDesignerControlPlugin_4", "fi-bcm-formplugin", new Object[0]));
                return true;
            }
        } catch(Exception e) {
            log.error(e);
            return false;
        }
    }

    /**
     * Works on the solution deserialized from the parent's cache. It stamps the current user and
     * server time and the model id, then rebuilds all three dimension collections from the page in
     * their on-screen order.
     */
    protected DynamicObject updateSolution() {
        DynamicObject so = getCurrentAnalyticsSolution();
        Date now =TimeServiceHelper.now();
        so.set("updateuserid", this.getUserId());
        so.set("updatetime", now);
        so.set(model, this.getView().getFormShowParameter().getCustomParam(model));
        buildSaveDim(so, pageDim, pagePanel, "dimid", "menberid", "orderindex");
        buildSaveDim(so, rowDim, rowPanel, "rowdimid", "rowmenberid", "roworderindex");
        buildSaveDim(so, colDim, colPanel, "columndimid", "columnmenberid", "colorderindex");
        return so;
    }

    /**
     * Replaces the rows of one dimension collection with one row per element of the matching area.
     * The order index starts at 1 and follows the area order, so an area holding entity and then
     * account yields indexes 1 and 2. Page elements store the id of the selected member object;
     * row and column elements store the member-setting string cached under the sign plus Cache.
     */
    protected void buildSaveDim(DynamicObject obj, String dimPanel, String areaPanel, String dimIdName, String memberIdName, String orderIndexName) {
        DynamicObjectCollection dimCol = obj.getDynamicObjectCollection(dimPanel);
        // Clearing first makes the saved layout match the page exactly, including any dimensions
        // that were dragged to another area.
        dimCol.clear();
        int orderIndex = 1;
        DynamicObject col;
        String dimNumber;
        for (Element e : this.getPage(this.getView()).findAreaBySign(areaPanel).getElementListList()) {
            DynamicObject dimMember = dimCol.addNew();
            // Multi-select signs carry the mul suffix, so their stored dimension number is used
            // for the lookup instead of the sign.
            if (e instanceof TextEditElement) {
                dimNumber = ((TextEditElement) e).getNumber();
            } else {
                dimNumber = e.getSign();
            }
            // The dimension is looked up by number ignoring case, which also matches the lowercase
            // signs of single-select elements.
            DynamicObject dim = QueryDimensionServiceHelper.getMsgByNumberIgnoreCase(getModelId(), dimNumber);
            dimMember.set(dimIdName, dim);
            dimMember.set(orderIndexName, orderIndex);
            orderIndex++;
            if (pagePanel.equals(areaPanel)) {
                col = (DynamicObject) getValue(e.getSign());
                // An empty page element leaves the member column of its row unset.
                if (col != null) {
                    dimMember.set(memberIdName, col.getLong("id"));
                }
            } else {
                dimMember.set(memberIdName, getPageCache().get(e.getSign() + "Cache"));
            }
        }
    }

    protected void buildAllData() {
        buildUpdatePage();
    }

    protected DynamicObject getCurrentAnalyticsSolution() {
        // The parent view owns the solution. When its page cache lacks the solution, this panel
        // can neither build nor save and stops with a business exception.
        String solutionSerial = this.getView().getParentView().getPageCache().get(SOLUTION_SERIAL);
        if (StringUtils.isEmpty(solutionSerial)) {
            throw new KDBizException(ResManager.loadKDString("无法获取父页面缓存方案数据。", "DimDesignerControlPlugin_5", "fi-bcm-formplugin", new Object[0]));
        }
        return (DynamicObject) deSerializedBytes(solutionSerial);
    }

    protected void buildUpdatePage() {
        DynamicObject so = getCurrentAnalyticsSolution();
        DynamicObjectCollection pageDimList = so.getDynamicObjectCollection(pageDim);
        DynamicObjectCollection rowDimList = so.getDynamicObjectCollection(rowDim);
        DynamicObjectCollection colDimList = so.getDynamicObjectCollection(colDim);
        // Each collection is sorted with a comparator built from its own order-index key before
        // the areas are laid out, so elements appear in that order.
        pageDimList.sort(SearchHelper.getCompareMethod("orderindex_id"));
        rowDimList.sort(SearchHelper.getCompareMethod("roworderindex_id"));
        colDimList.sort(SearchHelper.getCompareMethod("colorderindex_id"));
        SearchHelper.dealNewDim(pageDimList, rowDimList, colDimList, modelId);
        Page page = new Page();
        buildUpdateAreaPanel(pageDimList, page, pagePanel, "dimid", "menberid");
        buildUpdateAreaPanel(rowDimList, page, rowPanel, "rowdimid", "rowmenberid");
        buildUpdateAreaPanel(colDimList, page, colPanel, "columndimid", "columnmenberid");
        // The page must be stored and rendered before any values are set, because
        // setUpdateDimValue finds its elements through getPage.
        this.setPage(this.getView(), page);
        page.updatePage(this.getView());
        // Enables dragging for the rendered elements; customEvent does the same again after each
        // successful drop.
        DragUtil.allDrag(this.getView(), page);
        setValue("solutionnumber", so.getString("solutionnumber"));
        setValue("solutionname", so.getString("solutionname"));
        setUpdateDimValue(pagePanel);
        setUpdateDimValue(rowPanel);
        setUpdateDimValue(colPanel);
    }

    /**
     * Loads the hide/default settings and the number-to-id map once per area, then fills each
     * element of the area from its saved member list.
     */
    protected void setUpdateDimValue(String areaPanel) {
        Map<Long, Pair<Boolean, String>> dimHideDefaultMap = QueryDimensionServiceHelper.getDimensionHideDefaultItem(modelId);
        Map<String, Long> numberAndDimIDMap = QueryDimensionServiceHelper.getNumberAndDimIDMap(modelId);
        for (Element e : this.getPage(this.getView()).findAreaBySign(areaPanel).getElementListList()) {
            String sign = e.getSign();
            fillDimMem(areaPanel, dimHideDefaultMap, numberAndDimIDMap, e, sign);
        }
    }

    /**
     * Writes the saved members of one element into the model. An empty first entry, such as
     * splitting an empty member string produces, leaves the element blank.
     */
    protected void fillDimMem(String areaPanel, Map<Long, Pair<Boolean, String>> dimHideDefaultMap,
                              Map<String, Long> numberAndDimIDMap, Element e, String sign) {
        Pair<Boolean, String> pair;
        DynamicObject parent;
        String code;
        DynamicObject org;
        String[] memList = (String[]) e.getUserObject("memList");
        if (memList[0].length() > 0) {
            if (pagePanel.equals(areaPanel)) {
                // The entity value is shown with its parent's number in front, so member B under
                // parent A displays as A_B; a member without a parent keeps its own number.
                if ("entity".equalsIgnoreCase(sign)) {
                    org = BusinessDataServiceHelper.loadSingle(Long.valueOf(memList[0]),
                            "bcm_entitymembertree");
                    parent = org.getDynamicObject("parent");
                    if (parent != null) {
                        code = parent.getString("number") + "_" + org.getString("number");
                        org.set("number", code);
                    }
                    setValue(sign, org);
                } else {
                    // Dimensions flagged as hidden by default get their default value p2 instead
                    // of the saved id; the lookup goes from the sign to the dimension id and then
                    // to the flag.
                    pair = dimHideDefaultMap.get(numberAndDimIDMap.get(sign));
                    if (pair != null && pair.p1) {
                        setValue(sign, pair.p2);
                    } else {
                        setValue(sign, Long.valueOf(memList[0]));
                    }
                }
            } else {
                // Row and column elements pass the whole list, for example ids 101 and 102,
                // through loadDataToPage.
                loadDataToPage(memList, sign, ((TextEditElement) e).getNumber());
            }
        }
    }

    protected void loadDataToPage(String[] memList, String sign,
                                  String dimNum) {
        setValueForRCDim(MultiF7Results.buildMultiF7Results(memList, getModelId(), dimNum), sign);
    }

    /**
     * Stores one multi-select choice in three places: the display text in the model, the JSON list
     * under the sign, and the member setting under the sign plus Cache. A null result clears the
     * text and stores an empty JSON list and a null setting. Only the first result's consolidation
     * scheme is examined, and it is cached as cslscheme when its id is non-zero.
     */
    protected void setValueForRCDim(MultiF7Results f7Results, String sign) {
        List<Map<String, String>> list = new ArrayList<>(16);
        String value = null;
        String ids = null;
        if (f7Results != null) {
            list = f7Results.toList();
            value = f7Results.getShowText(true);
            ids = f7Results.getMemberSettingForMDQA();
            if (!f7Results.getList().isEmpty()) {
                long id = ((MultiF7Result) f7Results.getList().get(0)).getCslscheme();
                if (id != 0)
                    this.getPageCache().put("cslscheme", Long.toString(id));
            }
        }
        setValue(sign, value);
        this.getPageCache().put(sign, SerializationUtils.toJsonString(list));
        this.getPageCache().put(sign + "Cache", ids);
    }

    /**
     * Builds one area, skipping entries whose dimension reference is empty, and adds it to the
     * page; all of its elements share one style.
     */
    protected void buildUpdateAreaPanel(DynamicObjectCollection pageDimList, Page page, String areaPanel, String dimIdName, String memIdName) {
        Area area = new Area(areaPanel);
        Style sl = SearchHelper.getStyle();
        Map<Long, Pair<Boolean, String>> dimHideDefaultMap = QueryDimensionServiceHelper.getDimensionHideDefaultItem(getModelId());
        for (DynamicObject obj : pageDimList) {
            DynamicObject dim = obj.getDynamicObject(dimIdName);
            if ( null == dim ) {
                continue;
            }
            addDimElement(areaPanel, obj.getString(memIdName), area, sl, dimHideDefaultMap, dim);
        }
        page.addArea(area);
    }

    /**
     * Page dimensions become single-select elements signed with the lowercase number; row and
     * column dimensions become multi-select text elements signed with the lowercase number plus
     * mul, such as entity and entitymul. The saved member string is split on commas, so 101,102
     * gives two ids. These ids are kept as memList, together with the dimension id, for later
     * filling and dragging.
     */
    protected void addDimElement(String areaPanel, String memIdScope, Area area, Style sl,
                                 Map<Long, Pair<Boolean, String>> dimHideDefaultMap, DynamicObject dim) {
        String number = dim.getString("number");
        Element f7;
        if (pagePanel.equals(areaPanel)) {
            String sign = number.toLowerCase(Locale.ENGLISH);
            f7 = new BaseEditElement(dim.getString("shortnumber"), sign, DimEntityNumEnum.getEntieyNumByNumber(number));
            ((BaseEditElement) f7).setDisplayProp("number,name");
            ((BaseEditElement) f7).setNumber(number);
        } else {
            String sign = number.toLowerCase(Locale.ENGLISH) + "mul";
            f7 = new TextEditElement(dim.getString("shortnumber"), sign, DimEntityNumEnum.getEntieyNumByNumber(number));
            ((TextEditElement) f7).setNumber(number);
        }
        String[] memList = memIdScope.split(",");
        f7.addUserObject("memList", memList);
        f7.addUserObject("id", dim.getLong("id"));
        f7.setLabelWidth(new LocaleString("30px"));
        f7.setHeight(new LocaleString("28px"));
        f7.setStyle(sl);
        f7.setWidth(new LocaleString("260px"));
        f7.setFontSize(12);
        f7.setFieldTextAlign("left");
        Pair<Boolean, String> pair = dimHideDefaultMap.get(dim.getLong("id"));
        // A dimension flagged as hidden by default is taken off screen only in the page area; its
        // control key is the lowercase number, which equals the element sign.
        if (pagePanel.equals(areaPanel) && pair != null && pair.p1) {
            this.getView().setVisible(false, new String[] { number.toLowerCase(Locale.ENGLISH) });
        }
        area.addElement(f7);
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        // Multi-select elements are served as plain text controls whose click opens the member
        // selector; after that, the period selector gets the permission filter.
        super.onGetControl(e);
        if (this.getPage(this.getView()) != null) {
            Element c = this.getPage(this.getView()).findElementBySign(e.getKey());
            if (c != null) {
                String sign = c.getSign();
                if (sign.toLowerCase(Locale.ENGLISH).endsWith("mul")) {
                    TextEdit edit = new TextEdit();
                    edit.setKey(e.getKey());
                    edit.setModel(this.getModel());
                    edit.setView(this.getView());
                    edit.addClickListener(this);
                    e.setControl(edit);
                }
            }
        }
        handleMemberAuthorityFilter(e, "period");
    }
    /**
     * 模糊搜索时按读写权限过滤维度成员
     */
    protected void handleMemberAuthorityFilter(OnGetControlArgs e, String... f7Keys) {
        // Only controls that are single member selectors and whose key is among f7Keys get the
        // listener. The first column of each fuzzy-search row is read as a member id, and only
        // rows whose id has read or write permission remain, so ids 1, 2 and 3 with permission on
        // 1 and 3 keep two rows.
        Control control = e.getControl();
        if (control instanceof BasedataEditSingleMemberF7 && Arrays.asList(f7Keys).contains(e.getKey())) {
            ((BasedataEditSingleMemberF7) control).addBasedataFuzzySearchListener(event -> {
                List<Object> queryData = event.getQueryData();
                long fModelId = this.getModelId();
                // The control key, such as period, names the system dimension whose dimension id
                // and member tree model the permission check uses.
                SysDimensionEnum entityEnum = SysDimensionEnum.getEnumByLowerCaseNumber(e.getKey());
                Set<Long> ids = new HashSet(queryData.size());
                queryData.stream().forEach(data -> ids.add(ConvertUtil.convertObjToLong(((List<Object>) data).get(0))));
                Set<Long> permission =
                        PermissionServiceImpl.getInstance(fModelId).matchReadOrWritePermMembers(DimensionUtil.getIdByNum("bcm_dimension",fModelId,entityEnum.getNumber()), entityEnum.getMemberTreemodel(), ids);
                queryData = queryData.stream().filter(data -> permission.contains(ConvertUtil.convertObjToLong(((List) data).get(0)))).collect(Collectors.toList());
                event.setQueryData(queryData);
            });
        }
    }

    /**
     * After the base setup, every single member selector gets the same custom data: exchange-rate
     * querying off, currency shown and this plugin named as the source.
     */
    @Override
    protected void initBasedataEditSingleMemberF7(String f7Key, BasedataEditSingleMemberF7 f7) {
        super.initBasedataEditSingleMemberF7(f7Key, f7);
        Map<String, Object> customParam = new HashMap<>(16);
        customParam.put("queryExchangeRate", "false");
        customParam.put("showCurrencyPC", "true");
        customParam.put("from","DimDesignerControlPlugin");
        f7.setCustomData(customParam);
    }

    /**
     * Opens the modal multi-member selector for one row or column element. The element sign
     * travels as the close callback id, so closedCallBack knows which element to fill. The
     * dimension is passed as its sequence number from the model's dimension cache.
     */
    protected void showMulTiF7(String key, String number) {
        FormShowParameter para = new FormShowParameter();
        DimensionMsgCache dmc = new DimensionMsgCache(getModelId());
        para.setFormId("bcm_mulmemberf7base_tem");
        para.getOpenStyle().setShowType(ShowType.Modal);
        getPageCache().put("KEY_MODEL_ID", String.valueOf(getModelId()));
        Map<String, Object> params = new HashMap<>(16);
        params.put("dimension", String.valueOf(dmc.getSeq(number)));
        params.put("sign", key);
        params.put("isUpDownBtn", true);
        params.put("isExchangeRate", "1");
        params.put("isfromDimDesigner", String.valueOf(true));
        params.put("f7modelId", getModelId());
        // For the entity dimension, the consolidation scheme cached by setValueForRCDim is passed
        // on, but only when one has been cached.
        if (DimTypesEnum.ENTITY.getNumber().equals(number) && StringUtils.isNotEmpty(getPageCache().get("cslscheme"))) {
            params.put("cslscheme", getPageCache().get("cslscheme"));
        }
        para.setCustomParams(params);
        para.setCustomParam("isincludeorg", ResManager.loadKDString("合并录入,个别报表,合并报表", "DimDesignerControlPlugin_7", "fi-bcm-formplugin", new Object[0]));
        //设定多选标题
        para.setCaption(String.format(ResManager.loadKDString("%s - 成员选择", "DimDesignerControlPlugin_8", "fi-bcm-formplugin", new Object[0]),
                dmc.getName(number)));
        CloseCallBack closeCallBack = new CloseCallBack(this, key);
        para.setCloseCallBack(closeCallBack);
        this.getView().showForm(para);
    }

    /**
     * Receives the selector's result: a map whose doc entry holds the chosen members and whose
     * optional cslscheme entry, when non-empty, is parsed to a long id, with 0 meaning none.
     * Closing without data leaves the element unchanged.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent cb) {
        super.closedCallBack(cb);
        String key = cb.getActionId();
        if (cb.getReturnData() != null) {
            Map<String, Object> map = (Map<String, Object>) cb.getReturnData();
            if (map != null) {
                long cslId = 0L;
                DynamicObjectCollection doc = (DynamicObjectCollection) map.get("doc");
                if (Objects.nonNull(map.get("cslscheme")) && StringUtils.isNotEmpty(map.get("cslscheme").toString())) {
                    cslId=LongUtil.toLong(map.get("cslscheme"));
                }
                setValueForRCDim(MultiF7Results.buildMultiF7Results(doc,cslId), key);
            }
        }
    }

    /**
     * Gives the model a clone of the original entity type instead of the original itself; a failed
     * clone is rethrown as an unchecked exception.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        try {
            e.setNewEntityType((MainEntityType) e.getOriginalEntityType().clone());
        }
        catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Handles drop events. rebuildPage moves the element, and when it reports a change the page is
     * restyled, rendered, stored and made draggable again. The value the dragged element held,
     * stashed by getDropElement under the EXCHANGE keys, is then written into the element in its
     * new form.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        String name = e.getEventName();
        try {
            if ("drop".equals(name)) {
                String eventArgs = e.getEventArgs();
                Page page = this.getPage(this.getView());
                boolean rebuildPageState = rebuildPage(page, eventArgs);
                if (rebuildPageState) {
                    setStyle(page, SearchHelper.getStyle());
                    page.updatePage(this.getView());
                    this.setPage(this.getView(), page);
                    DragUtil.allDrag(this.getView(), page);
                }
                String exchange = this.getPageCache().get("EXCHANGE");
                if (exchange != null) {
                    String[] msg = DragUtil.translateMessage(eventArgs);
                    // The second part of the message is the sign the dragged element had before
                    // the move.
                    String sign = msg[1];
                    // 多选之间交换，直接带回原多选值
                    if (this.getPageCache().get("EXCHANGE_MUL_VALUE_CACHE") != null
                            && this.getPageCache().get("EXCHANGE_MUL_VALUE") != null && exchange.equals("MulToMul")) {
                        // The element keeps its mul sign in this case, so the text, JSON list and
                        // member setting go back under the same keys they came from.
                        setValue(sign, this.getPageCache().get("EXCHANGE_MUL_ELEMEMT_VALUE"));
                        this.getPageCache().put(sign + "Cache", this.getPageCache().get("EXCHANGE_MUL_VALUE_CACHE"));
                        this.getPageCache().put(sign, this.getPageCache().get("EXCHANGE_MUL_VALUE"));
                        getView().updateView(sign);
                    } else {
                        String memberId = this.getPageCache().get("EXCHANGE_VALUE");
                        if (memberId != null) {
                            // A single member moved to a row or column becomes a one-entry list
                            // under the new mul sign. The dimension number comes from the
                            // ThreadCache entry set in getDropElement, or from the old sign when
                            // that entry is absent.
                            if (exchange.equals("SingleToMul")) {
                                String[] memList = { memberId };
                                String dimNum = (ThreadCache.get("selectdimnum") != null ? ThreadCache.get("selectdimnum").toString(): sign);
                                loadDataToPage(memList, sign + "mul",dimNum);
                            } else {
                                // SingleToSingle reuses the same element and has nothing to copy.
                                // A multi-to-single move keeps only the member id chosen in
                                // getDropElement, under the sign without mul, so entitymul becomes
                                // entity.
                                if (!exchange.equals("SingleToSingle")) {
                                    // 多选转单选，去掉mul后缀
                                    String newSign = sign.substring(0, sign.length() - 3);
                                    setValue(newSign, memberId);
                                }
                            }
                        }
                    }
                    // All exchange keys are cleared so the next drop starts without leftovers from
                    // this one.
                    this.getPageCache().remove("EXCHANGE");
                    this.getPageCache().remove("EXCHANGE_VALUE");
                    this.getPageCache().remove("EXCHANGE_MUL_VALUE");
                    this.getPageCache().remove("EXCHANGE_MUL_VALUE_CACHE");
                    this.getPageCache().remove("EXCHANGE_MUL_ELEMEMT_VALUE");
                    // When the sign changes form, both the old and the new control are refreshed.
                    if (exchange.equals("MulToSingle")) {
                        getView().updateView(sign.substring(0, sign.length() - 3));
                        getView().updateView(sign);
                    } else if (exchange.equals("SingleToMul")) {
                        getView().updateView(sign);
                        getView().updateView(sign + "mul");
                    }
                }
            }
        }
        catch (Exception ex) {
            // Any failure during a drop is only logged; the page keeps whatever state it had
            // reached.
            log.error("维度f7拖拽异常，不能移动，至少保留一个维度。", ex);
        }
    }

    /**
     * Applies one drop to the page model and returns whether the page changed. The message's first
     * part names the target, which is an area or an element; the second part names the dragged
     * element. The element is removed from both areas before insertion, so a move within one area
     * also works: dropping a onto c in [a, b, c] leaves [b, c], c sits at index 1, and a is
     * inserted there, giving [b, a, c]. A drop onto an area appends at the end.
     */
    protected boolean rebuildPage(Page page, String command) {
        String[] msg = DragUtil.translateMessage(command);
        PageBasicInfo target = page.seaechSign(msg[0]);
        Element source = (Element) page.seaechSign(msg[1]);
        String dropSign = source.getSign();
        Area sourceArea = source.getArea();
        boolean targetIsArea = true;
        Area targetArea ;
        if (target instanceof Area) {
            targetArea = (Area) target;
        } else {
            targetArea = ((Element) target).getArea();
            targetIsArea = false;
        }
        String sourceAreaSign = sourceArea.getSign();
        String targetAreaSign = targetArea.getSign();
        boolean canDrop= checkScenarioCanDrop(dropSign,sourceAreaSign,targetAreaSign);
        if (!canDrop) {
            return false;
        } else {
            Element dropElement = getDropElement(targetArea, source);
            targetArea.removeElememt(dropSign);
            sourceArea.removeElememt(dropSign);
            // A source area left empty refuses the move with a tip, because every area needs at
            // least one dimension.
            if (sourceArea.getElementListList().isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("无法移动，需保留至少一个维度。", "DimDesignerControlPlugin_11", "fi-bcm-formplugin", new Object[0]));
                return false;
            } else {
                // The old value under the dragged sign is cleared here; customEvent writes the
                // carried value into the new form afterwards.
                this.setValue(dropSign, null);
                if (targetIsArea) {
                    targetArea.addElement(dropElement);
                } else {
                    int i = targetArea.getElementListList().indexOf(target);
                    ((Element) dropElement).setArea(targetArea);
                    targetArea.getElementListList().add(i, (Element) dropElement);
                }
                return true;
            }
        }
    }

    /**
     * Blocks only one move, the scenario dimension from the page area to rows or columns; every
     * other move is allowed.
     */
    protected boolean checkScenarioCanDrop(String sign, String sourcePanel, String targetPanel) {
        if (pagePanel.equals(sourcePanel)
                && (rowPanel.equals(targetPanel) || colPanel.equals(targetPanel))) {
            if ("scenario".equals(sign)) {
                this.getView().showTipNotification(ResManager.loadKDString("情景维度不能移动至行列维上。", "DimDesignerControlPlugin_12", "fi-bcm-formplugin", new Object[0]));
                return false;
            }
        }
        return true;
    }

    /**
     * Builds the element that will sit in the target area and stashes the source's current value
     * in the page cache for customEvent. tar is the target area, so its sign decides the form: the
     * page area gets a single-select element, while row and column areas get a multi-select one.
     * The kind of conversion is recorded under EXCHANGE as SingleToSingle, MulToSingle,
     * SingleToMul or MulToMul.
     */
    protected Element getDropElement(PageBasicInfo tar, Element sou) {
        String number = sou.getSign();
        String dimNum = "";
        String memberId = null;
        Object oldValue = this.getValue(number);
        if (number.endsWith("mul")) {
            dimNum = ((TextEditElement)sou).getNumber();
            if (oldValue != null) {
                if (this.getPageCache().get(number) != null) {
                    // For a multi-to-multi move, the whole list, the member setting and the
                    // display text are kept; only the first entry supplies the single member id.
                    List<?> list = SerializationUtils.fromJsonStringToList(this.getPageCache().get(number), Map.class);
                    if (list != null && !list.isEmpty()) {
                        this.getPageCache().put("EXCHANGE_MUL_VALUE", this.getPageCache().get(number));
                        this.getPageCache().put("EXCHANGE_MUL_VALUE_CACHE", this.getPageCache().get(number + "Cache"));
                        this.getPageCache().put("EXCHANGE_MUL_ELEMEMT_VALUE", oldValue.toString());
                        Map<String, String> map = (Map<String, String>) list.get(0);
                        // 去掉子级
                        if (org.apache.commons.lang3.StringUtils.isNotEmpty(map.get("pid"))) {
                            // A first entry with a non-empty pid yields no member id, so a move to
                            // the page area leaves that element empty.
                            memberId = null;
                        } else {
                            memberId = map.get("id");
                        }
                    }
                }

                if(DimTypesEnum.ENTITY.getNumber().equals(dimNum)){
                    this.getPageCache().remove("cslscheme");//去掉合并方案
                }
            }
        } else {
            dimNum = ((BaseEditElement) sou).getNumber();
            if (oldValue instanceof DynamicObject) {
                DynamicObject value = (DynamicObject) oldValue;
                if (value != null) {
                    memberId = value.getString("id");
                }
            }
        }
        // Both values are written only when the source held a value. The dimension number goes
        // into ThreadCache for the SingleToMul branch of customEvent, and EXCHANGE_VALUE may hold
        // null.
        if (oldValue != null) {
            ThreadCache.put("selectdimnum", dimNum);
            this.getPageCache().put("EXCHANGE_VALUE", memberId);
        }
        Style style = SearchHelper.getStyle();
        if (tar.getSign().equals("pagepanel")) {
            if (sou instanceof TextEditElement) {
                // 将后3位mul去掉
                number = number.substring(0, number.length() - 3);
                // The new single-select element keeps the dimension id and gets the same size,
                // alignment and style settings as the elements built in addDimElement.
                BaseEditElement f7 = new BaseEditElement(sou.getName(), number.toLowerCase(Locale.ENGLISH), DimEntityNumEnum.getEntieyNumByNumber(number));
                f7.addUserObject("id", sou.getUserObject("id"));
                f7.setWidth(new LocaleString("260px"));
                f7.setHeight(new LocaleString("28px"));
                f7.setLabelWidth(new LocaleString("30px"));
                f7.setStyle(style);
                f7.setFontSize(12);
                f7.setFieldTextAlign("left");
                f7.setDisplayProp("number,name");
                f7.setNumber(dimNum);
                this.getPageCache().put("EXCHANGE", "MulToSingle");
                return f7;
            } else {
                this.getPageCache().put("EXCHANGE", "SingleToSingle");
                return sou;
            }
        } else {
            // 目标为行列维，转为多选元素
            if (number.endsWith("mul")) {
                // 去掉mul后缀
                number = number.substring(0, number.length() - 3);
            }
            if (sou instanceof BaseEditElement) {
                this.getPageCache().put("EXCHANGE", "SingleToMul");
            } else {
                this.getPageCache().put("EXCHANGE", "MulToMul");
            }
            // Rebuilt even for a MulToMul move, this element takes over the source's value through
            // the page cache and gets the same size and style settings as the others.
            TextEditElement exp_org = new TextEditElement(sou.getName(),
                    number.toLowerCase(Locale.ENGLISH) + "mul",DimEntityNumEnum.getEntieyNumByNumber(number));
            exp_org.setNumber(dimNum);
            exp_org.setWidth(new LocaleString("260px"));
            exp_org.setHeight(new LocaleString("28px"));
            exp_org.setLabelWidth(new LocaleString("30px"));
            exp_org.addUserObject("id", sou.getUserObject("id"));
            exp_org.setStyle(style);
            exp_org.setFontSize(12);
            exp_org.setFieldTextAlign("left");
            exp_org.setValue(this.getPageCache(), sou.getValue(this.getPageCache()));
            return exp_org;
        }
    }

    /**
     * Gives every element of every area the same style; used after a drop so that moved elements
     * match the rest.
     */
    protected void setStyle(Page page, Style sl) {
        page.getAreaList().forEach(a -> a.getElementListList().forEach(e -> e.setStyle(sl)));
    }

    /**
     * Handles commands from the peer page: setModified stores the flag it carries, refresh
     * reapplies the layout, and btn_ok follows the same path as the OK button.
     */
    @Override
    public void dealMsg(CommandParam com) {
        if ("setModified".equals(com.getOperation())) {
            List<Object> param = com.getParam();
            this.cacheTrueOrFalseFlag("is_modify", (Boolean) param.get(0));
        } else if ("refresh".equals(com.getOperation())) {
            doRefresh();
        } else if ("btn_ok".equals(com.getOperation())) {
            applySolution();
        }
    }

    /**
     * Keeps the modified flag in this page's cache and sends it to the peer page, so both sides
     * agree on whether unsaved data exists.
     */
    protected void setModified(boolean isModified) {
        this.cacheTrueOrFalseFlag("is_modify", isModified);
        CommandParam commandParam = new CommandParam("bcm_analyticsdimdesign", "bcm_analyticssolutiondata", "setModified", isModified);
        sendMsg(this.getView(), commandParam);
    }

    /**
     * True only when CM008 allows saving and the cached is_modify flag is set.
     */
    protected boolean isModified() {
        boolean canSaveData = ConfigServiceHelper.getBoolParam(getModelId(), "CM008");
        return canSaveData && this.isTrueFlagInCache("is_modify");
    }

    /**
     * Runs after the save prompt. Yes checks the save permission and asks the peer page to save
     * and refresh; No applies the layout without saving. Either way, the modified flag is reset
     * and sent to the peer page.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        switch (callBackId) {
            case "btn_ok_cf":
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    checkPerm("btn_savedata", "bcm_analyticssolutiondata");
                    CommandParam commandParam = new CommandParam("bcm_analyticsdimdesign", "bcm_analyticssolutiondata", "savedataAndRefresh");
                    sendMsg(this.getView(), commandParam);
                } else {
                    doRefresh();
                }
                setModified(false);
                break;
            default:
        }
    }
}
