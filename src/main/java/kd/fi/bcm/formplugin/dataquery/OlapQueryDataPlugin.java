/*
 * Runs a multidimensional data query form. Choosing a model reads that model's dimensions in
 * sequence order and caches them. It then builds one member-selection text field per dimension and
 * stores a serialized map from each field key to a DimensionScope in the page cache. Clicking a
 * field opens a modal member picker, and its close callback rewrites that field's scope. The query
 * button resolves every scope into member numbers, drops members the user may not see, and passes
 * the parameters to the tab manager, which shows a result tab. Export reads that tab's rows back
 * into a workbook, and the execute button runs one of three server functions and shows the
 * returned text.
 */
package kd.fi.bcm.formplugin.dataquery;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.org.model.StatusEnum;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.dimension.util.ModelUtil;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.page.model.TextEditElement;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.util.ImportAndExportUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Form plugin for the query page that also listens for F7 selection; all its handlers share the
 * dimension list and the scope map cached by createF7Area.
 */
public class OlapQueryDataPlugin extends MainQueryPlugin implements AfterF7SelectListener {

    /**
     * Dimension numbers whose generated fields are marked must-input; the match is by exact,
     * case-sensitive number.
     */
    private static final List<String> MUSTINPUT = Arrays.asList("Entity", "Account", "Scenario", "Year", "Period");
    /**
     * Custom parameter key that passes the manager flag to the model picker list.
     */
    private static final String ISMANAGER = "ISMANAGER";
    /**
     * Optional custom parameter of this form; when present its value is used as the bill form id
     * for the manager check.
     */
    private final static String PARENTFORMID = "parentFormId";
    /**
     * Page-cache key of the serialized Map from field key to DimensionScope that holds each
     * dimension field's current selection.
     */
    private final static String f7MapCACHEKEY = "f7MapCacheKey";
    /**
     * Prefix added to the lower-cased dimension number to form one key, e.g. "Entity" gives
     * "mutilentity"; that key is the element sign, the model field name, the scope-map key and the
     * picker callback action id.
     */
    private final static String SING_PREFIX = "mutil";
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
        addClickListeners("excute");
        // Registers a click listener for each cached dimension field; getAllDimensions returns an
        // empty list when nothing is cached, so no field listeners are added then.
        getAllDimensions().stream().forEach(dimension-> this.addClickListeners(SING_PREFIX + dimension.p1.toLowerCase(Locale.ENGLISH)));
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String key = ((BasedataEdit) beforeF7SelectEvent.getSource()).getKey();
        // Only the model picker gets the manager flag; other F7 fields pass through unchanged.
        if ("model".equals(key)) {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            String billFormId = "";
            // The bill form id stays empty unless the opener supplied the parentFormId parameter.
            if(getView() != null && getView().getFormShowParameter().getCustomParams().containsKey(PARENTFORMID)){
                billFormId = (String)getView().getFormShowParameter().getCustomParam(PARENTFORMID);
            }
            ApplicationTypeEnum sign = ModelUtil.queryApp(getView());
            // The flag is computed from the current application type and that bill form id, then
            // handed to the list form as a custom parameter.
            showParameter.setCustomParam(ISMANAGER, MemberPermHelper.isManager(sign,billFormId));
        }
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent evt) {
        // A null input value means nothing was chosen, so the field is left as it is.
        if (evt.getInputValue() != null) {
            // 将选中的基础资料回填到字段
            BasedataEdit source = (BasedataEdit) evt.getSource();
            String f7Name = source.getFieldKey();
            // Reads the selected object from the field's data entity, sets it again through the
            // view's model and refreshes that field so the client shows the value.
            DynamicObject org = (DynamicObject) source.getModel().getDataEntity()
                    .getDynamicObject(f7Name);
            ((IDataModel) this.getView().getModel())
                    .setValue(f7Name, org);
            this.getView().updateView(f7Name);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //init function
        ComboEdit edit = getControl("function");
        if(edit != null){
            List<ComboItem> items = new ArrayList<>();
            // Each item's value is the function name that getFunctionResult switches on;
            // "getFactors" has no case of its own and goes to the default branch.
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("查询因子","OlapQueryDataPlugin_0","fi-bcm-formplugin", new Object[0] )), "getFactors"));
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("查询锁定范围名称","OlapQueryDataPlugin_8","fi-bcm-formplugin", new Object[0] )), "getCubeDataLockRuleNames"));
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("查询锁定范围明细","OlapQueryDataPlugin_9","fi-bcm-formplugin", new Object[0] )), "getCubeDataLockRule"));
            edit.setComboItems(items);
        }

        // 折叠条件
        foldConditonAdv(false);

        // 折叠结果
        AdvContainer containerResult = getControl("advconap1");
        // Results start collapsed; a query expands them again.
        containerResult.setCollapse(true);

        //默认带入模型
        Object modelId = getView().getFormShowParameter().getCustomParam("model_id");
        // When the opener passes no model or passes 0, the user's remembered model is used
        // instead.
        if(modelId == null || modelId.equals(0)){
            modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), "model");
        }
        if (modelId != null && !modelId.equals(0)) {
            getModel().setValue("model", modelId);
            // Building the F7 area fills the dimension list and the scope map, which later clicks,
            // queries and resets read.
            createF7Area();
            // Stored as a string so other steps can read the current model id from the page cache.
            getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // The execute button needs both a model and a function before the server call; each
        // missing value shows a tip and stops the handler.
        if ("excute".equals(key)) {
            if (this.getModel().getValue("model") == null){
                getView().showTipNotification(ResManager.loadKDString("请选择体系。", "OlapQueryDataPlugin_1", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            if (this.getModel().getValue("function") == null) {
                getView().showTipNotification(ResManager.loadKDString("方法不能为空。", "OlapQueryDataPlugin_11", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            setMsg(getFunctionResult());
        } else {
            // Any other click key is treated as a dimension field key; without a built page there
            // is nothing to look up.
            if (getPage(getView()) == null) {
                return;
            }
            // 弹多选F7
            Element c = getPage(getView()).findElementBySign(key);
            if (c != null && TextEditElement.class.isAssignableFrom(c.getClass())) {
                String number = ((TextEditElement) c).getNumber();
                DynamicObject dim = QueryDimensionServiceHelper.getMsgByNumber(getModelId(), number);
                FormShowParameter para = new FormShowParameter();
                // The intercompany dimension opens its own picker form; every other dimension uses
                // the shared base picker.
                if (number.equals(DimTypesEnum.INTERCOMPANY.getNumber())) {
                    para.setFormId("bcm_mulmemberf7_tem_ic");
                }else {
                    para.setFormId("bcm_mulmemberf7base_tem");
                }
                para.getOpenStyle().setShowType(ShowType.Modal);
                getPageCache().put("KEY_MODEL_ID", String.valueOf(getModelId()));
                Map<String, Object> params = new HashMap<>();
                // The picker receives the dimension sequence number as a string.
                params.put("dimension", dim.getInt("dseq") + "");
                params.put("sign",key);

                // 取缓存记录的成员,并传递到弹窗
                params.put(key, SerializationUtils.toJsonString(((Map<String, DimensionScope>) deSerializedBytes(getPageCache().get(f7MapCACHEKEY))).get(key).getdimMembers()));
                para.setCustomParams(params);
                para.setCaption(
                        String.format(ResManager.loadKDString("%s - 成员选择","ConvertDiffRangePlugin_11","fi-bcm-formplugin", new Object[0]),dim.getString("name")));
                // The callback action id is the field key, which closedCallBack uses to find the
                // element and its scope.
                CloseCallBack closeCallBack = new CloseCallBack(this, key);
                para.setCloseCallBack(closeCallBack);
                getView().showForm(para);
            }
        }
    }


    /**
     * 获取方法实现结果
     */
    private String getFunctionResult() {
        // Both values are read with toString, so the param and function fields must hold a value
        // here.
        String param = getModel().getValue("param").toString();// 参数
        String function = getModel().getValue("function").toString(); // 方法名称
        String result = null;
        // For example, "getCubeDataLockRule" with a blank param throws, while
        // "getCubeDataLockRuleNames" ignores the param completely.
        switch (function) {
            case "getCubeDataLockRuleNames":
                result = OlapServiceHelper.queryLockScope(getModelNumber());
                break;
            case "getCubeDataLockRule":
                if (StringUtils.isBlank(param)) {
                    throw new KDBizException(ResManager.loadKDString("参数不能为空。", "OlapQueryDataPlugin_10", "fi-bcm-formplugin", new Object[0]));
                }

                result = OlapServiceHelper.queryLockScopeDetail(getModelNumber(), param);
                break;
            default:
                if (StringUtils.isBlank(param)) {
                    throw new KDBizException(ResManager.loadKDString("参数不能为空。", "OlapQueryDataPlugin_10", "fi-bcm-formplugin", new Object[0]));
                }
                // Every other function name is sent as a custom function call with the model
                // number and the parameter text.
                result = OlapServiceHelper.excuteCustomFunction(getModelNumber(), function, param);
                break;
        }
        return result;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();// 字段标识
        switch (fieldKey) {
            case "model":
                // Only the first change-set entry is read, which gives the single new model value.
                Object newValue = e.getChangeSet()[0].getNewValue();
                if (newValue == null) {
                    // Clearing the model is undone by restoring the old value, so the form always
                    // keeps a model once one is set.
                    setValue("model", e.getChangeSet()[0].getOldValue());
                    getView().showTipNotification(ResManager.loadKDString("请填写体系值。", "OlapQueryDataPlugin_2", "fi-bcm-formplugin", new Object[0]));
                } else {
                    // 模型发生变化后，更新f7区域和查询结果区域
                    createF7Area();
                }
                // The user's model choice is saved in both branches, including after the old value
                // is restored.
                UserSelectUtil.saveUserSelectWhenModelChange(getView(), String.valueOf(getModelId()));
                break;
            case "measures":
                String measures = (String) getModel().getValue("measures");
                // The check is a substring match on the measures text. When the lock or source
                // field appears in it, the exclude-dynamic-data option is forced on and locked;
                // otherwise it is unlocked but keeps its value.
                if (measures != null && (measures.contains(FacTabFieldDefEnum.FIELD_LOCK.getField()) || measures
                        .contains(FacTabFieldDefEnum.FIELD_SOURCE.getField()))) {
                    getModel().setValue("excludedynadata", true);
                    getView().setEnable(false, "excludedynadata");
                } else {
                    getView().setEnable(true, "excludedynadata");
                }
                break;
            default:
        }
    }

    private void createF7Area() {
        // Dimensions of the current model are sorted by dseq, which sets the order of fields and
        // of the dimensionKey list sent with a query.
        QFilter qFilter = new QFilter("model", "=", getModelId());
        DynamicObjectCollection cols = QueryServiceHelper.query("bcm_dimension",
                "number,name",
                new QFilter[] {qFilter}, "dseq asc");
        // 记录模型维度信息
        List<Pair<String,String>> dimensions = new ArrayList<>(10);
        // Each pair holds the dimension number in p1 and its display name in p2.
        cols.forEach(p->dimensions.add(Pair.onePair(p.getString("number"), p.getString("name"))));
        // Cached under "dimensions", the key that getAllDimensions looks up.
        autoInCache("dimensions", dimensions);

        // 创建F7区域
        this.createMutiF7("flex_scrcondition",dimensions);

        // 展开条件
        foldConditonAdv(true);

        // 重置查询页面
        resetOlapPage();
    }

    private void createMutiF7(String areaidentity,List<Pair<String, String>> dimensions) {
        Area area = new Area(areaidentity);// 创建dimension区
        Map<String,String> sign2DimNumber = new HashMap<>(8);
        Map<String,DimensionScope> f7DimModels = new HashMap<>(8);
        long modelId = this.getModelId();
        // One scheme context serves every dimension of this model.
        SchemeContext schemeContext = new SchemeContext(modelId);
        dimensions.stream().forEach(p->{
            String sign = SING_PREFIX + p.p1.toLowerCase(Locale.ENGLISH);
            // Each dimension starts with a new, empty scope, so switching models drops all earlier
            // selections.
            f7DimModels.put(sign,new DimensionScope(String.valueOf(modelId),schemeContext.getDimensionByNumber(p.p1)));
            sign2DimNumber.put(sign,p.p1);
            // The element caption is the dimension name, its sign is the field key, and the third
            // argument is the member entity number looked up from the dimension number.
            TextEditElement element = new TextEditElement(p.p2,sign, DimensionServiceHelper.getDimMembEntityNumByDimNum(p.p1));
            Style style = element.getStyle();
            Margin margin = new Margin();
            margin.setTop("1px");
            margin.setBottom("10px");
            style.setMargin(margin);
            // Marks fields for Entity, Account, Scenario, Year and Period as must-input.
            if(MUSTINPUT.contains(p.p1)){
                // 必录维度设置成必录项
                element.setMustInput(true);
            }
            element.setNumber(p.p1);
            area.addElement(element);
        });
        // Replaces any earlier cached map, so only the current model's dimensions are present.
        getPageCache().put(f7MapCACHEKEY, toByteSerialized(f7DimModels));
        Page page = new Page();
        page.addArea(area);
        // The page is registered with the view before rendering, so later clicks and callbacks can
        // find elements by sign through getPage.
        setPage(getView(), page);
        page.updatePage(getView());
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            // Query and refresh share one path; both rebuild the result tab from the current
            // selections.
            case "btn_query":
            case "btn_refresh":
                if (this.getValue("model") == null) {
                    throw new KDBizException(ResManager.loadKDString("请选择体系。", "OlapQueryDataPlugin_1", "fi-bcm-formplugin", new Object[0]));
                }
                long modelId = this.getModelId();
                List<Pair<String, String>> dimensions = getAllDimensions();
                // Dimension objects are keyed by dimension number; filterNoPermMembers uses them
                // to get the dimension id and member entity name.
                Map<String, DynamicObject> dimDyMaps = MemberReader.getDimDyoByModelId(modelId);
                // 缓存所有的维度的对象model
                Map<String, DimensionScope> f7DimModels = (Map<String, DimensionScope>) deSerializedBytes(getPageCache().get(f7MapCACHEKEY));
                // A one-element array lets the lambda record that some member was filtered.
                boolean[] flag = {Boolean.FALSE};
                // Keys have the form "number=name", e.g. "Entity=<name>", and each value is the
                // set of member numbers for that dimension.
                Map<String, Object> paramValues = dimensions.stream().collect(Collectors.toMap(
                        dimension -> String.format("%s=%s", dimension.p1, dimension.p2),
                        dimension -> {
                            // The numbers and ids come from the same scope; filterNoPermMembers
                            // removes hidden members from both sets in place, so the returned
                            // numbers no longer contain them.
                            Set<String> numbers = f7DimModels.get(SING_PREFIX + dimension.p1.toLowerCase(Locale.ENGLISH)).getResolveScopes();
                            Set<Long> ids = f7DimModels.get(SING_PREFIX + dimension.p1.toLowerCase(Locale.ENGLISH)).getResolveScopeIds();
                            // 过滤掉无权限成员
                            if(CollectionUtils.isNotEmpty(numbers) && filterNoPermMembers(ids, numbers, dimDyMaps, dimension.p1,modelId))
                                flag[0] = Boolean.TRUE;
                            // 实体追加“父级编码_成员编码”组合
                            if("Entity".equals(dimension.p1)){
                                // 选择的所有实体及其下级节点
                                QFilter qf = new QFilter("model","=", modelId);
                                // Selects tree rows of this model that are either a chosen entity
                                // or a direct child of one, leaving out rows in temporary-save
                                // status.
                                qf.and(new QFilter("parent.number","in",numbers).or("number","in",numbers));
                                qf.and("status","!=", StatusEnum.TempSave.toString());
                                DynamicObjectCollection rows = QueryServiceHelper.query("bcm_entitymembertree", "id, parent.number, number", qf.toArray());
                                // The permission pass below removes hidden rows from rowIds, and
                                // the stream after it keeps only rows whose id is still there.
                                Set<Long> rowIds = rows.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
                                if(!rowIds.isEmpty())
                                    filterNoPermMembers(rowIds, rows.stream().map(e -> e.getString("number")).collect(Collectors.toSet()), dimDyMaps, dimension.p1, modelId);
                                rows.stream().filter(e -> rowIds.contains(e.getLong("id")))
                                        .forEach(e->{
                                            String parNumber = e.getString("parent.number");
                                            // For each visible row with a parent, adds
                                            // "parent_child"; e.g. parent E01 and member E0101
                                            // give "E01_E0101". Rows without a parent number add
                                            // nothing.
                                            if(StringUtils.isNotEmpty(parNumber))
                                                numbers.add(e.getString("parent.number") + "_" +e.getString("number"));
                                        });
                            }
                            // For Entity the set therefore mixes plain member numbers with
                            // parent_child combinations.
                            return numbers;
                        }));
                // One tip covers all dimensions, however many were filtered.
                if (flag[0]) {
                    this.getView().showTipNotification(ResManager.loadKDString("已过滤无权限的下级成员。", "OlapQueryDataPlugin_7", "fi-bcm-formplugin", new Object[0]));
                }
                // Adds the model number and the four option values next to the dimension entries.
                paramValues.put("model",getModelNumber());
                paramValues.put("excludeDynaData",getModel().getValue("excludedynadata"));
                paramValues.put("includeCalType",getModel().getValue("includecaltype"));
                paramValues.put("excludeNullData",getModel().getValue("excludeNullData"));
                paramValues.put("measures",getModel().getValue("measures"));
                List<String> dimensionKey = new ArrayList<>(10);
                dimensions.forEach(p->dimensionKey.add(p.p1));
                // The map keys carry no order, so this list keeps the dimensions in dseq order.
                paramValues.put("dimensionKey",dimensionKey);
                // 清除之前tab
                getQueryDataTabManger().resetOlapExcute(getView());
                // 添加MD查询页面信息
                getQueryDataTabManger().addOlapQueryDataTabInfo(
                        String.valueOf(UUID.randomUUID().hashCode()),
                        ResManager.loadKDString("多维查询结果", "OlapQueryDataPlugin_3", "fi-bcm-formplugin", new Object[0]),
                        paramValues).showTabView(getView());
                // Caches the tab manager after showing the tab, so a later export can find the
                // result tab key.
                cacheQueryDataTabManger();
                // 展开结果
                AdvContainer container = getControl("advconap1");
                container.setCollapse(false);
                break;
            case "btn_reset":
                // Resetting without a model shows a tip, because the fields and scope map come
                // from the model.
                Object model = getModel().getValue("model");
                if (Objects.isNull(model)) {
                    getView().showTipNotification(ResManager.loadKDString("请填写体系值。", "OlapQueryDataPlugin_2", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                resetOlapPage();
                break;
            case "btn_export":
                // The loading mask is removed in finally, including when a check below throws.
                getView().showLoading(
                        new LocaleString(ResManager.loadKDString("导出中", "ReportMultiExportPlugin_7", "fi-bcm-formplugin", new Object[0])));
                try {
                    // No tab info means no query has run yet.
                    if(getQueryDataTabManger().getQueryDataTabs() == null){
                        throw new KDBizException(ResManager.loadKDString("请先执行查询","OlapQueryDataPlugin_5","fi-bcm-formplugin", new Object[0] ));
                    }
                    String resultPageId = getQueryDataTabManger().getQueryDataTabs().getTabKey();
                    // The result page is found on the main view by the tab key.
                    IFormView resultView = this.getView().getMainView().getView(resultPageId);
                    IDataModel resultModel = resultView.getModel();
                    // 自动带出列信息
                    String colNameCache = resultView.getPageCache().get("colNames");
                    if (StringUtil.isEmptyString(colNameCache)) {
                        throw new KDBizException(ResManager.loadKDString("请先执行查询","OlapQueryDataPlugin_5","fi-bcm-formplugin", new Object[0] ));
                    }
                    List<String> colName = (List<String>) ObjectSerialUtil.deSerializedBytes(colNameCache);
                    // Rows are read from the result page's entry entity.
                    DynamicObjectCollection exportData =  resultModel.getEntryEntity("entryentity");
                    String url = this.handleExportData(exportData, colName);
                    // Download runs only when the workbook was written and a url was returned.
                    if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(url))
                        downloadFile(url, "bcm_query_mainpage", "47150e89000000ac");
                    //记录操作日志
                    OpNameMultiLangEnumBridge opName = new OpNameMultiLangEnumBridge("查询多维数据", "OlapQueryDataPlugin_12", "fi-bcm-formplugin", "queryOlapData");
                    OPDescMultiLangEnumBridge opDes = new OPDescMultiLangEnumBridge("导出成功", "OlapQueryDataPlugin_13", "fi-bcm-formplugin", null);
                    writeMultiLangLog(opName, opDes);
                } finally {
                    getView().hideLoading();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 过滤掉无权限的成员
     * @param ids 成员id
     * @param numbers 成员编码
     * @param dimDyMaps 模型下维度对象
     * @param dimNum 维度编码
     * @param modelId 模型id
     */
    private boolean filterNoPermMembers(Set<Long> ids, Set<String> numbers, Map<String, DynamicObject> dimDyMaps, String dimNum, long modelId) {
        // The dimension must be among this model's dimension objects, or the call throws.
        DynamicObject dynamicObject = dimDyMaps.get(dimNum);
        if(dynamicObject == null)
            throw new KDBizException("the dimension is not found");
        long dimId = dynamicObject.getLong("id");
        String entityName = dynamicObject.getString("membermodel");
        // Keeps only cached tree nodes whose id is in the selection, looked up by the dimension's
        // member entity name.
        List<IDNumberTreeNode> members = MemberReader.getAllNodeFromCache(entityName, modelId)
                .values().stream().filter(x->ids.contains(x.getId())).collect(Collectors.toList());
        Map<Long, String> id2Nums = members.stream().collect(Collectors.toMap(x -> x.getId(), y -> y.getNumber()));
        // Each selected id must match a cached node; if any is missing the sizes differ and the
        // call throws.
        if(id2Nums.size() != ids.size())
            throw new KDBizException("the member ids size not equal numbers size");
        // Builds the parent-child map from the selected members only, for use in the visibility
        // check.
        Map<Long,List<Long>> relationMap = buildPCRelation(members);
        // 通过权限 过滤ids和numbers
        int formerSize = ids.size();
        delNoPermMember(id2Nums, relationMap, ids, numbers, modelId, dimId);
        if(ids.size() != formerSize)
            return Boolean.TRUE;
        return Boolean.FALSE;
    }

    /**
     * 过滤掉无权限的成员
     */
    private void delNoPermMember(Map<Long, String> id2Nums, Map<Long, List<Long>> relationMap, Set<Long> ids, Set<String> numbers, long modelId, long dimId){
        PermissionService service = PermissionServiceImpl.getInstance(modelId);
        // An admin sees every member, so nothing is removed.
        if(service.isAdmin())
            return;
        Iterator<Map.Entry<Long, String>> iterator = id2Nums.entrySet().iterator();
        while (iterator.hasNext()){
            Map.Entry<Long, String> next = iterator.next();
            Long memId = next.getKey();
            String memNum = next.getValue();
            // Visibility is decided per member with the dimension id and the selected members'
            // parent-child map.
            if(! service.memberCanShow(dimId,memId,relationMap)){
                iterator.remove(); // 删除迭代器，非foreach循环，安全所以使用
                // Removes from the caller's sets in place; that is how filterNoPermMembers and the
                // query code see the result.
                ids.remove(memId);
                numbers.remove(memNum);
            }
        }
    }

    /**
     * Maps each parent id to the ids of its children among the given members; the parent itself
     * need not be in the list. For example, A with children B and C gives {A:[B,C]}.
     */
    private Map<Long, List<Long>> buildPCRelation(List<IDNumberTreeNode> members) {
        Map<Long,List<Long>> relationMap = new HashMap<>();
        members.forEach(p->{
            long id = p.getId();
            IDNumberTreeNode parent = p.getParent();
            // Members without a parent, or whose parent is the not-found node, add no entry.
            if(parent != null && parent != IDNumberTreeNode.NotFoundTreeNode){
                long parentId = parent.getId();
                if(relationMap.get(parentId) != null){
                    relationMap.get(parentId).add(id);
                }else {
                    List<Long> children = new ArrayList<>();
                    children.add(id);
                    relationMap.put(parentId, children);
                }
            }
        });
        return relationMap;
    }

    /**
     * 折叠或展开条件区域
     */
    private void foldConditonAdv(boolean flag) {
        // Expanding opens the condition area, shows the measure options, resets
        // exclude-dynamic-data to false and rebuilds the measures combo; collapsing closes the
        // area and hides those options.
        AdvContainer containerCondition = getControl("advconap");
        if (flag) {
            containerCondition.setCollapse(false);
            getView().setVisible(true, "measures", "excludedynadata", "includecaltype", "excludenulldata");
            getModel().setValue("excludedynadata", false);
            // The combo needs the current model id, so it is rebuilt only on expand.
            setCombo();
        } else {
            containerCondition.setCollapse(true);
            getView().setVisible(false, "measures", "excludedynadata", "includecaltype", "excludenulldata");
        }
    }

    private void setCombo() {
        // Offers only the fact table fields that checkMeasure accepts for this model number. Each
        // item's caption and value are the field name, the combo is must-input, and the money
        // field is selected by default.
        String modelNum = MemberReader.findModelNumberById(getModelId());
        ComboEdit comboEdit = (ComboEdit) getView().getControl("measures");
        List<ComboItem> items = new ArrayList<>(16);
        for (FacTabFieldDefEnum m : FacTabFieldDefEnum.values()){
            String field = m.getField();
            if(OlapServiceHelper.checkMeasure(modelNum, field))
                items.add(new ComboItem(new LocaleString(field), field));
        }
        comboEdit.setComboItems(items);
        comboEdit.setMustInput(true);
        getModel().setValue("measures", FacTabFieldDefEnum.FIELD_MONEY.getField());
    }

    @Override
    protected void setMsg(final String msg) {
        // Shows function results in the info text area.
        setValue("infomationtextarea", msg);
    }

    /**
     * 多维查询重置
     */
    @Override
    public void resetOlapPage() {
        super.resetOlapPage();
        // Clears every dimension field inside one init block.
        getModel().beginInit();
        getAllDimensions().stream().forEach(dimension-> this.setValue(SING_PREFIX + dimension.p1.toLowerCase(Locale.ENGLISH), null));
        getModel().endInit();
        // 清除缓存
        Map<String, DimensionScope> f7DimModels = (Map<String, DimensionScope>) deSerializedBytes(getPageCache().get(f7MapCACHEKEY));
        // The cache holds a serialized copy, so each scope is cleared and the map is written back;
        // changing the deserialized map alone would not change the cache.
        f7DimModels.forEach((k,v)-> v.clear());
        getPageCache().put(f7MapCACHEKEY, toByteSerialized(f7DimModels));
        // 更新页面
        this.getView().updateView("flex_scrcondition");
    }

    /**
     * Returns an empty list when no dimensions are cached, for example before any model is chosen.
     */
    private List<Pair<String, String>> getAllDimensions() {
        List<Pair<String, String>> dimensions = new ArrayList<>(10);
        String dimensionCache = queryDataTabMangerCache.get("dimensions");
        if(StringUtils.isNotEmpty(dimensionCache)){
            dimensions = (List<Pair<String, String>>) ObjectSerialUtil.deSerializedBytes(dimensionCache);
        }
        return dimensions;
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Hidden-SQL mode goes straight to the multidimensional tab; otherwise a login dialog is
        // shown and its callback decides whether the form stays open.
        if (isHideSql()) {
            hideSqlTabAndOlapItem();
        } else {
            showLoginView();
        }
    }

    /**
     * 多维查询不显示sql查询tab
     */
    private void hideSqlTabAndOlapItem() {
        //设置为非sql查询
        getModel().setValue("combofield", "0");
        getView().setVisible(false, "olapmethod");
        //隐藏导航
        getView().updateControlMetadata("tabap", new HashMap<String, Object>(16) {{
            put("hideNav", true);
        }});
        Tab tab = getControl("tabap");
        // Activates the multidimensional tab, since the navigation to switch tabs is hidden.
        tab.activeTab("tabpageap1");
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent cb) {
        super.closedCallBack(cb);
        String key = cb.getActionId();
        // An action id that matches a field sign comes from a member picker; any other id is
        // handled as the login dialog.
        Element c = getPage(getView()) == null ? null : getPage(getView()).findElementBySign(key);
        if (c != null && TextEditElement.class.isAssignableFrom(c.getClass())) {
            // 点击取消按钮后，直接返回不处理数据
            if (ThreadCache.get("okbtn") == null){
                return;
            }
            DynamicObjectCollection doc = (DynamicObjectCollection) cb.getReturnData();
            Map<String, DimensionScope> f7DimModels = (Map<String, DimensionScope>) deSerializedBytes(getPageCache().get(f7MapCACHEKEY));
            DimensionScope dimScope = f7DimModels.get(key);
            // The scope is cleared first so the returned rows replace the old selection instead of
            // adding to it.
            dimScope.clear();
            if (doc == null || doc.size() == 0) {
                // An empty or null return clears the field text, leaving the scope empty.
                getModel().setValue(key, "");
            } else {
                for (DynamicObject dyn : doc) {
                    // Member id and range type are read by position from columns 4 and 5 of each
                    // returned row.
                    long id = dyn.getLong(4);
                    int scope = dyn.getInt(5);
                    dimScope.addDimeMemRange(id, scope);
                    // The field text is set again for each row, so after the last row it shows
                    // every added range.
                    getModel().setValue(key, dimScope.toString());
                }
            }
            // Writes the updated map back to the cache so the query reads the new selection.
            getPageCache().put(f7MapCACHEKEY, toByteSerialized(f7DimModels));
        } else {
            Map<String, String> map = (Map<String, String>) cb.getReturnData();
            // A login result of "ok" keeps the form in non-SQL mode; any other status closes the
            // form.
            if ("ok".equals(map.get("status"))) {
                getModel().setValue("combofield", "0");
            } else {
                getView().close();
            }
        }
    }

    public void showLoginView() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_query_checklogin");
        // The callback action id "status" matches no field sign, so closedCallBack sends the
        // result to the login branch.
        showParameter.setCloseCallBack(new CloseCallBack(this, "status"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(showParameter);
    }

    ///////////////////////////////////下载列表相关逻辑///////////////////////////////////
    public String handleExportData(DynamicObjectCollection toExportData, List<String> headerList) {
        // Exporting no rows is refused with a business exception.
        if (toExportData == null || toExportData.size() == 0)
            throw new KDBizException(ResManager.loadKDString("没有可导出的数据", "OlapQueryDataPlugin_4", "fi-bcm-formplugin", new Object[0]));
        // try-with-resources closes the workbook, and an IOException is rethrown as a system
        // error.
        try (XSSFWorkbook workBook = new XSSFWorkbook()) {
            //创建样式对象
            XSSFCellStyle style = workBook.createCellStyle();
            style.setAlignment(HorizontalAlignment.LEFT);
            style.setVerticalAlignment(VerticalAlignment.CENTER);
            CellStyle headerStyle = workBook.createCellStyle();
            headerStyle.setAlignment(HorizontalAlignment.CENTER);
            headerStyle.setVerticalAlignment(VerticalAlignment.CENTER);
            headerStyle.setBorderTop(BorderStyle.THIN);
            headerStyle.setBorderRight(BorderStyle.THIN);
            headerStyle.setBorderBottom(BorderStyle.THIN);
            headerStyle.setBorderLeft(BorderStyle.THIN);
            headerStyle.setFillForegroundColor((short) 0);
            headerStyle.setBottomBorderColor((short) 0);
            headerStyle.setLocked(true);

            // 创建表格
            XSSFSheet xssfSheet = workBook.createSheet();

            // 写入表头
            int rowNum = 0;
            // Row 0 holds the headers, and data starts at row 1.
            XSSFRow headerRow1 = xssfSheet.createRow(rowNum);
            for (int i = 0; i < headerList.size(); i++) {
                XSSFCell cell = headerRow1.createCell(i, CellType.STRING);
                cell.setCellValue(headerList.get(i));
                cell.setCellStyle(headerStyle);
            }
            rowNum++;
            for (DynamicObject rowData : toExportData) {
                List<Object> row = Lists.newArrayListWithExpectedSize(headerList.size());
                for (int i = 0; i < headerList.size(); i++) {
                    // Each column key is also the property name read from the row, which keeps
                    // values in header order.
                    row.add(rowData.get(headerList.get(i)));
                }
                XSSFRow xssfRow = xssfSheet.createRow(rowNum);
                for (int j = 0; j < row.size(); j++) {
                    XSSFCell cell = xssfRow.createCell(j);
                    XSSFCellStyle rowStyle = style;
                    // Values are cast to String, so every data cell is written as text with the
                    // left-aligned style.
                    cell.setCellValue((String) row.get(j));
                    cell.setCellStyle(rowStyle);
                }
                rowNum++;
            }
            // Returns the url of the written file, named with the localized result caption.
            return ImportAndExportUtil.writeFile(workBook, ResManager.loadKDString("查询结果", "SqlQueryResultPlugin_5", "fi-bcm-formplugin", new Object[0]));
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.systemError);
        }
    }
    ///////////////////////////////////下载列表相关逻辑END///////////////////////////////////

    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        super.beforePropertyChanged(e);
        String name = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        // Clearing a dimension field resets its cached scope. The dimension whose sign matches the
        // field name gives the dimension number, e.g. "mutilentity" gives "Entity". This runs only
        // when a scope map has been cached.
        if (newValue == null || StringUtils.isEmpty(newValue.toString())) {
            // Removes any page-cache entry stored under the cleared field's name.
            getPageCache().remove(name);
            String f7Map = getPageCache().get(f7MapCACHEKEY);
            if (StringUtils.isNotEmpty(f7Map)) {
                Map<String, DimensionScope> stringDimensionScopeMap = (Map<String, DimensionScope>) deSerializedBytes(f7Map);
                long modelId = getModelId();
                SchemeContext schemeContext = new SchemeContext(modelId);
                // 按字段标识匹配维度得到维度编码，并重置该维度的选择范围
                String entitySign = getAllDimensions().stream().map(p -> p.p1)
                        .filter(n -> name.equals(SING_PREFIX + n.toLowerCase(Locale.ENGLISH))).findFirst().orElse(null);
                if (entitySign != null) {
                    stringDimensionScopeMap.put(name,
                            new DimensionScope(String.valueOf(modelId), schemeContext.getDimensionByNumber(entitySign)));
                }
                // The map is written back even when no dimension matched the field name, leaving
                // its content unchanged in that case.
                getPageCache().put(f7MapCACHEKEY, toByteSerialized(stringDimensionScopeMap));
            }
        }
    }
}
