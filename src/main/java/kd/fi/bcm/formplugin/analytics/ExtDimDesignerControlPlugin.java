/*
 * Drives a designer form that lays out an analytics solution built on an extended-data model.
 * Ordinary dimensions, extension dimensions, a measure element ("extfmoney") and a
 * source-organisation element ("resourceorg") are placed across page, row and column areas, and a
 * filter entry grid sits beside them. buildUpdatePage reads the current solution, caches lookup
 * maps in the page cache, appends model fields the solution lacks as page dimensions, renders the
 * three areas and fills their values. Drop events, clicks and closed pickers then edit that page.
 * applySolution writes the layout and filters back into the solution and sends it out as a
 * command. Several handlers read page-cache keys written earlier, such as "extendsGroup",
 * "numberNums", "numberId2name" and the measure id lists kept under each measure sign plus
 * "Cache".
 */
package kd.fi.bcm.formplugin.analytics;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.Style;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.dimension.basedata.MultiF7Results;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.extdata.ExtDataUtil;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.BaseEditElement;
import kd.fi.bcm.business.page.model.ComboEditElement;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.page.model.PageBasicInfo;
import kd.fi.bcm.business.page.model.TextEditElement;
import kd.fi.bcm.business.page.model.util.DragUtil;
import kd.fi.bcm.business.template.model.DynaEntityObject;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsSolutionService;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ExtDimDesignerControlPlugin extends DimDesignerControlPlugin {

    /**
     * Field name of the owning model. It serves both as the QFilter property for every query here
     * and as the custom-parameter key that applySolution copies into the solution.
     */
    private static final String model = "model";

    /**
     * Area signs. Page dimension elements are signed with the bare lowercased dimension number,
     * while row and column elements append the area sign, e.g. "entity" becomes "entityrowpanel".
     * Extension elements add "|ext" in every area.
     */
    private static final String pagePanel = "pagepanel";
    private static final String rowPanel = "rowpanel";
    private static final String colPanel = "colpanel";
    /**
     * Names of the solution's entry collections that hold the saved page, row and column entries.
     * buildUpdatePage reads them and buildSaveDim4extSolution rewrites them.
     */
    private static final String pageDim = "pagedim";
    private static final String rowDim = "rowdim";
    private static final String colDim = "coldim";

    /**
     * User-object keys on extension elements: the saved member number shown on the page and the
     * extension dimension number.
     */
    private static final String MEMBER_NUM = "memberNum";
    private static final String DIM_NAME = "dimName";
    private static final String DIM_NUYBER = "dimNumber";

    /**
     * Measure element signs per area are "extfmoney" + area + "|ext", e.g.
     * "extfmoneyrowpanel|ext". EXT_RESOURCEORG is the filter-grid field value for source
     * organisation, not an element sign.
     */
    private static final String EXT_FMONEY = "extfmoney|ext";
    private static final String EXT_RESOURCEORG = "resourceorg|ext";
    private static final String EXT_FMONEY_COL = "extfmoneycolpanel|ext";
    private static final String EXT_FMONEY_ROW = "extfmoneyrowpanel|ext";
    private static final String EXT_FMONEY_PAGE = "extfmoneypagepanel|ext";
    /**
     * Suffix for the page-cache key that holds a measure element's selected structure ids as a
     * serialized list. cacheFmoney4RowCol writes the same list under all three measure keys.
     */
    private static final String CACHE_SUF = "Cache";
    // 情景/过程/审计线索
    private static final List<String> CANT_DRAG_DIMS = Arrays.asList("scenario", DimTypesEnum.PROCESS.getNumber().toLowerCase(), DimTypesEnum.AUDITTRIAL.getNumber().toLowerCase());

    /**
     * Filter grid keys. "field" holds the chosen dimension, "value" the stored condition string,
     * and "condition" the text shown to the user, which is also the clickable cell.
     */
    protected static final String ENTRYENTITY_SHOW_CONDITION = "condition";
    protected static final String ENTRYENTITY_VALUE = "value";
    protected static final String ENTRYENTITY = "entryentity";
    protected static final String ENTRYENTITY_FIELD = "field";

    /**
     * After base initialization, stores under "f7Key2Dim" a serialized map that sends each area's
     * source-organisation F7 key to the Entity dimension number.
     */
    @Override
    public void initialize() {
        super.initialize();
        Map<String, String> f7Key2Dim = new HashMap<>();
        f7Key2Dim.put("resourceorgpagepanel|ext", DimTypesEnum.ENTITY.getNumber());
        f7Key2Dim.put("resourceorgrowpanel|ext", DimTypesEnum.ENTITY.getNumber());
        f7Key2Dim.put("resourceorgcolpanel|ext", DimTypesEnum.ENTITY.getNumber());
        getPageCache().put("f7Key2Dim", toByteSerialized(f7Key2Dim));
    }

    /**
     * Registers every dimension key of the model, plus the page-area source-organisation key, as
     * single-member tree F7s of type ROOT. Nothing is registered when the model yields no
     * dimension map.
     */
    @Override
    protected void registerTreeF7() {
        Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
        Map<String, String> dimIgnoreCaseMap = DimensionUtil.getDimIgnoreCaseMapByModelId(getModelId());
        if(dimIgnoreCaseMap != null) {
            ArrayList<String> dims = Lists.newArrayList(dimIgnoreCaseMap.keySet());
            dims.add("resourceorgpagepanel|ext");
            asMapF7toType(dims, SingleF7TypeEnum.ROOT, map);
            initSingleMemberF7(map);
        }
    }

    /**
     * For the row and column measure F7s only, adds a filter on the current model and on the
     * parent id read from the page cache under "extModelid". The filter is added after the base
     * handler has run.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String key = ((BasedataEdit) beforeF7SelectEvent.getSource()).getKey();
        if (EXT_FMONEY_COL.equals(key) || EXT_FMONEY_ROW.equals(key)) {
            long modelId = getModelId();
            QFilter qf = new QFilter(model, "=", modelId);
            qf.and("parent", "=", this.getView().getPageCache().get("extModelid"));
            beforeF7SelectEvent.getCustomQFilters().add(qf);
        }
    }


    /**
     * Rebuilds the designer from the current solution in a fixed order: cache the lookup maps,
     * append missing fields, sort the saved lists, clear the measure cache, render the areas, fill
     * their values, then restore the filter grid. Any exception is logged and shown as an error
     * notification, and the page stays as far as it got.
     */
    @Override
    protected void buildUpdatePage() {
    	try {
            long modelId = getModelId();
            DynamicObject solution = getCurrentAnalyticsSolution();
            // The extension model's group id ("extendsGroup") is the parent value that later
            // queries use to restrict extension structures to this solution's model.
            long extModelid = solution.getLong("extmodel.id");
            this.getView().getPageCache().put("extmodelid", String.valueOf(extModelid));

            ExtendsModel extendsModel = new ExtendsModel().getExtendsModel(extModelid);
            long extendsGroup = extendsModel.getExtendsGroup();
            this.getPageCache().put("extendsGroup", String.valueOf(extendsGroup));

            Map<String, DynaEntityObject> rowCols = new LinkedHashMap<>(16);
            Set<String> dimFields = new HashSet<>(16);
            Set<String> extFields = new HashSet<>(16);
            Map<String, String> dimFields2name = new HashMap<>(16);
            Map<String, String> extdimFields2name = new HashMap<>(16);
            // collectFields fills the field sets and the number-to-name maps from the extension
            // model. The two name maps are cached because setComboItems builds the filter field
            // list from them.
            AnalyticsSolutionService.getAnalyticsSolutionService().collectFields(extendsModel, rowCols, dimFields, extFields, dimFields2name, extdimFields2name);
            getPageCache().put("dimFields2name", toByteSerialized(dimFields2name));
            getPageCache().put("extdimFields2name", toByteSerialized(extdimFields2name));
            //度量可选的扩展维度编码
            Set<String> numberNums = AnalyticsSolutionService.getAnalyticsSolutionService().collectNumExtDimNum(modelId, extendsModel, extFields);
            getPageCache().put("numberNums", toByteSerialized(numberNums));
            // Queries the measure-capable structures of this model and group whose number is in
            // numberNums.
            QFilter qFilter = new QFilter(model, "=", modelId).and("parent", "=", extendsGroup)
                    .and(new QFilter("number", "in", numberNums));
            DynamicObjectCollection numExtDims = QueryServiceHelper.query("bcm_structofextend", "id,number,name",
                    new QFilter[]{qFilter});
            // The id-to-name map keeps the first name when an id repeats. It is cached for
            // genFmoneyComBo, which turns it into the items of the page measure combo.
            Map<String, String> numberId2name = numExtDims.stream().collect(Collectors.toMap(e->e.getString("id"), e->e.getString("name"),(v1,v2)->v1));
            getPageCache().put("numberId2name", toByteSerialized(numberId2name));

            //方案中保存的维度
            HashSet<String> existDims = new HashSet<>(16);
            HashSet<String> existExtDims = new HashSet<>(16);
            // Gathers the numbers of dimensions and extension dimensions already saved in any
            // area, so addNewDimInPage appends only fields the model has but the solution lacks.
            collectExistDimNum(solution.getDynamicObjectCollection(pageDim), existDims, existExtDims,"dimid", "extdimid");
            collectExistDimNum(solution.getDynamicObjectCollection(rowDim), existDims, existExtDims,"rowdimid", "rowextdimid");
            collectExistDimNum(solution.getDynamicObjectCollection(colDim), existDims, existExtDims,"columndimid", "columnextdimid");

            // This runs before the entry lists are read below, so any page entries it appends to
            // the solution are rendered too.
            addNewDimInPage(modelId, solution, extendsModel, rowCols, dimFields, extFields, numberNums, existDims, existExtDims);

            DynamicObjectCollection pageDimList = solution.getDynamicObjectCollection("pagedim");
            DynamicObjectCollection rowDimList = solution.getDynamicObjectCollection("rowdim");
            DynamicObjectCollection colDimList = solution.getDynamicObjectCollection("coldim");
            // Each list is sorted with the comparator for its own order-index key, so elements
            // appear in the order buildSaveDim4extSolution numbered them.
            pageDimList.sort(SearchHelper.getCompareMethod("orderindex_id"));
            rowDimList.sort(SearchHelper.getCompareMethod("roworderindex_id"));
            colDimList.sort(SearchHelper.getCompareMethod("colorderindex_id"));

            //清除度量缓存
            clearFmoneyCache();

            // The page is built only after the measure cache has been cleared, because building a
            // row or column measure re-caches its saved ids. The page area passes an empty measure
            // property since its measure is a combo holding a single id.
            Page page = new Page();
            //构建页面维度
            buildUpdateAreaPanelWithExt(pageDimList, page, pagePanel, "dimid", "menberid", "dimmem", "extdimid", "datatype","");
            buildUpdateAreaPanelWithExt(rowDimList, page, rowPanel, "rowdimid", "rowmenberid", "rowdimmem", "rowextdimid", "rowdatatype","rowextdims");
            buildUpdateAreaPanelWithExt(colDimList, page, colPanel, "columndimid", "columnmenberid", "coldimmem", "columnextdimid", "coldatatype","colextdims");
            // The page is stored on the view first so later handlers can get it back with getPage.
            // It is then rendered, and drag handling is attached to the rendered elements.
            this.setPage(this.getView(), page);
            page.updatePage(this.getView());
            // 拖拽
            DragUtil.allDrag(this.getView(), page);
            this.setValue("solutionnumber", solution.getString("solutionnumber"));
            this.setValue("solutionname", solution.getString("solutionname"));

            // Values are filled only after rendering, because each fill writes into controls that
            // updatePage created.
            this.fillPageElementValue(pagePanel);
            this.fillPageElementValue(rowPanel);
            this.fillPageElementValue(colPanel);

            // Restores each saved filter into a new grid row. For extension fields other than
            // source organisation, the condition is shown as stored. For ordinary dimensions and
            // source organisation, which is looked up as Entity, it is split on commas and turned
            // into display text through MultiF7Results.
            DynamicObjectCollection filters = solution.getDynamicObjectCollection("filter");
            if (CollectionUtils.isNotEmpty(filters)) {
                IDataModel model  = this.getModel();
                // The returned row indices match the filters by position, so filter i is written
                // into row rows[i].
                int[] rows = model.batchCreateNewEntryRow(ENTRYENTITY, filters.size());
                for (int i = 0; i < filters.size(); i++) {
                    int rowNum = rows[i];
                    DynamicObject filter = filters.get(i);
                    String number = filter.getString("number");
                    model.setValue(ENTRYENTITY_FIELD, number, rowNum);
                    String condition = filter.getString("condition");
                    if (!StringUtils.isEmpty(condition)) {
                        this.getModel().setValue(ENTRYENTITY_VALUE, condition, rowNum);
                        if (number.endsWith("|ext") && !EXT_RESOURCEORG.equals(number)) {
                            this.getModel().setValue(ENTRYENTITY_SHOW_CONDITION, condition, rowNum);
                        } else {
                            String[] split = condition.split(",");
                            if(EXT_RESOURCEORG.equals(number)) {
                                number = "Entity";
                            }
                            MultiF7Results multiF7Results = MultiF7Results.buildMultiF7Results(split, getModelId(), number);
                            this.getModel().setValue(ENTRYENTITY_SHOW_CONDITION, multiF7Results.getShowText(), rowNum);
                        }
                    }
                }
            }
            // Caches the serialized solution, which now includes any page entries appended above.
            AnalyticsSolutionService.getAnalyticsSolutionService().cacheAnalyticsSolutionSerial(getPageCache(), solution);
    	} catch (Exception e) {
    		log.error(e);
    		this.getView().showErrorNotification(e.getMessage());
    	}

    }

    /**
     * Appends to the solution the model fields that no saved area references. Measure-selectable
     * extension numbers are excluded, as they appear only as measure choices. Indexing starts at
     * the current page-entry count. The index returned by the dimension step is passed to the
     * extension step, and that step runs only when something remains to add.
     */
    private static void addNewDimInPage(long modelId, DynamicObject solution, ExtendsModel extendsModel, Map<String, DynaEntityObject> rowCols, Set<String> dimFields, Set<String> extFields, Set<String> numberNums, HashSet<String> existDims, HashSet<String> existExtDims) {
        Set<String> needAddDims = new HashSet<>(dimFields);
        needAddDims.removeAll(existDims);

        Set<String> needAddExtDims = new HashSet<>(extFields);
        needAddExtDims.removeAll(existExtDims);
        needAddExtDims.removeAll(numberNums);

        int index = solution.getDynamicObjectCollection(pageDim).size();
        if(CollectionUtils.isNotEmpty(needAddDims)) {
            index = AnalyticsSolutionService.getAnalyticsSolutionService().addPageDim4extSolution(modelId, solution, new HashMap<>(16), needAddDims, index);
        }

        if (CollectionUtils.isNotEmpty(needAddExtDims)) {
            AnalyticsSolutionService.getAnalyticsSolutionService().addExtDim4extSolution(modelId, solution, extendsModel, rowCols, numberNums, index, needAddExtDims);
        }
    }
    /**
     * Removes the cached measure id lists of all three areas, which share one selection.
     */
    private void clearFmoneyCache() {
        this.getPageCache().remove(EXT_FMONEY_COL + CACHE_SUF);
        this.getPageCache().remove(EXT_FMONEY_ROW+ CACHE_SUF);
        this.getPageCache().remove(EXT_FMONEY_PAGE + CACHE_SUF);
    }
    /**
     * Records, for each saved entry, the number of the referenced dimension and of the referenced
     * extension dimension. A property whose value is not a DynamicObject is skipped, so one entry
     * can add to both sets, one set or neither.
     */
    private void collectExistDimNum(DynamicObjectCollection dims, HashSet<String> existDims, HashSet<String> existExtDims, String dimidProperty, String extdimProperty) {
        for(DynamicObject dy : dims) {
            Object dim = dy.get(dimidProperty);
            if(dim instanceof DynamicObject) {
                existDims.add(((DynamicObject) dim).getString("number"));
            }
            Object extdim = dy.get(extdimProperty);
            if(extdim instanceof DynamicObject) {
                existExtDims.add(((DynamicObject) extdim).getString("number"));
            }
        }
    }
    /**
     * Builds one area from saved entries. A saved dimension always gives an ordinary dimension
     * element. Without one, an extension dimension with a datatype other than "1" gives an
     * extension-dimension element. Every remaining entry goes to genOtherExtDimElement, which
     * treats "2" as source organisation and anything else as the measure. Entries with an empty or
     * "0" datatype and no references are skipped. Example: datatype "1" with an extension
     * dimension gives a measure element.
     */
    protected void buildUpdateAreaPanelWithExt(DynamicObjectCollection dimList, Page page, String areaPanel, String dimIdProperty, String memIdProperty, String memNumProperty,String extDimProperty,String typeProperty,String fmoneyProperty) {
        Area area = new Area(areaPanel);
        Style sl = SearchHelper.getStyle();
        for (DynamicObject dimDy : dimList) {
            DynamicObject dim = dimDy.getDynamicObject(dimIdProperty);
            DynamicObject extDim = dimDy.getDynamicObject(extDimProperty);
            String dataType = dimDy.getString(typeProperty);
            // 普通维度没建，扩展维度/度量/组织没建，不导入
            if (((StringUtils.isEmpty(dataType) || "0".equals(dataType)) && dim == null) && extDim == null ) {
                continue;
            }
            Element element = null;
            if(dim != null){
                element = genDimElement4extSolution(areaPanel, dimDy.getString(memIdProperty), sl, dim.getString("number"), dim.getString("shortnumber"), dim.getLong("id"));
            } else{
                if(extDim != null && !"1".equals(dataType)){
                    element = genExtDimElement(areaPanel, dimDy.getString(memNumProperty), sl, extDim.getString("number"), extDim.getString("name"), extDim.getLong("id"));
                }else{
                    // Page measures ignore the saved id list, because on the page the measure is
                    // one combo value. A missing extension dimension is passed as id 0.
                    String fmoneyIds = pagePanel.equals(areaPanel) ? "" : dimDy.getString(fmoneyProperty);
                    long extDimId = extDim != null ? extDim.getLong("id") : 0L;
                    element = genOtherExtDimElement(areaPanel, sl, dataType, fmoneyIds, dimDy.getLong(memIdProperty), extDimId);
                }
            }
            if(element != null){
                area.addElement(element);
            }

        }
        page.addArea(area);
    }

    /**
     * Creates an ordinary dimension element. On the page it is a base-data edit bound to the
     * dimension's member entity. In rows and columns it is a locked base-data edit over
     * bcm_dimension. The comma-split member scope and the dimension id are attached as user
     * objects, and an empty scope splits into a single empty string.
     */
    protected Element genDimElement4extSolution(String areaPanel,String memIdScope, Style sl, String dimNumber, String shortNum, Long dimId) {
        Element element;
        if (pagePanel.equals(areaPanel)) {
            element = genDimElement4Page(shortNum, dimNumber, dimNumber.toLowerCase(Locale.ENGLISH), DimEntityNumEnum.getEntieyNumByNumber(dimNumber));
        } else {
            element = genDimElement4RowCol(shortNum, dimNumber, "bcm_dimension", dimNumber.toLowerCase(Locale.ENGLISH)+areaPanel);
        }
        String[] memList = memIdScope.split(",");
        element.addUserObject("memList", memList);
        element.addUserObject("id", dimId);
        setStyle(areaPanel, sl, element);
        return element;
    }
    /**
     * Page base-data edit that shows number and name. It is marked must-input when its sign equals
     * any entry of ExtDataUtil.fixDims, ignoring case.
     */
    private Element genDimElement4Page(String name, String number, String sign, String dimEntity){
        Element element = new BaseEditElement(name, sign, dimEntity);
        ((BaseEditElement) element).setDisplayProp("number,name");
        ((BaseEditElement) element).setNumber(number);
        element.setLabelWidth(new LocaleString("70px"));
        if (ExtDataUtil.fixDims.stream().anyMatch(sign::equalsIgnoreCase)) {
            element.setMustInput(true);
        }
        return element;
    }
    /**
     * Extension dimensions are text fields signed lowercased number + area + "|ext". On the page
     * the label is the name and the edit style is 0. In rows and columns the text reads "number
     * name" and is a locked placeholder. The member number, dimension number and id are attached
     * for filling and saving.
     */
    private Element genExtDimElement(String areaPanel,String memNum, Style sl, String extDimNum, String extDimName, Long extDimId) {
        Element element;
        if (pagePanel.equals(areaPanel)) {
            String sign = extDimNum.toLowerCase(Locale.ENGLISH)+areaPanel+"|ext";
            element = new TextEditElement(extDimName, sign, "");
            ((TextEditElement) element).setNumber(extDimNum);
            ((TextEditElement) element).setEditStyle(0);
        } else {
            String sign = extDimNum.toLowerCase(Locale.ENGLISH)+areaPanel+"|ext";
            element = new TextEditElement(extDimNum + " " + extDimName, sign, "");
            dealTextElement4RowColStyle(extDimNum, element);
        }
        element.addUserObject(MEMBER_NUM, memNum);
        element.addUserObject(DIM_NUYBER, extDimNum);
        element.addUserObject("id", extDimId);
        setStyle(areaPanel, sl, element);
        return element;
    }

    /**
     * Row and column text elements act as locked captions with no title or label.
     * fillPageElementValue later writes the element name into them.
     */
    private void dealTextElement4RowColStyle(String extDimNum, Element element) {
        ((TextEditElement) element).setNumber(extDimNum);
        ((TextEditElement) element).setFieldStyle(0);
        ((TextEditElement) element).setLock("new");
        ((TextEditElement) element).setShowTitle(false);
        element.setShowLabel(false);
    }

    /**
     * Hides the page control named by the lowercased number when the dimension's hide-default pair
     * exists and its p1 is true. It has no effect for row or column areas.
     */
    private void hidePageDim(String areaPanel, Map<Long, Pair<Boolean, String>> dimHideDefaultMap, long dimId, String number) {
        Pair<Boolean, String> pair = dimHideDefaultMap.get(dimId);
        // 页签维度按默认项隐藏
        if (pagePanel.equals(areaPanel) && (pair != null && pair.p1)) {
            this.getView().setVisible(false, number.toLowerCase(Locale.ENGLISH));
        }
    }

    /**
     * Row and column dimension elements are locked, label-less base-data edits that show "number
     * name". fillPageElementValue later sets them to the dimension id.
     */
    private Element genDimElement4RowCol(String name, String number, String dimEntity, String sign) {
        Element element = new BaseEditElement(name, sign, dimEntity);
        ((BaseEditElement) element).setDisplayProp("number name");
        ((BaseEditElement) element).setNumber(number);
        ((BaseEditElement) element).setShowTitle(false);
        element.setShowLabel(false);
        element.setLock("new");
        return element;
    }
    /**
     * Builds the source-organisation element (dataType "2") or the measure element (any other
     * value). On the page, organisation is an entity-tree edit holding memberId, and the measure
     * is a combo holding dimId. In rows and columns both are locked text placeholders. A row or
     * column measure parses its saved JSON id list and caches it for every area, and a parse
     * failure is only logged.
     */
    private Element genOtherExtDimElement(String tarAreaSign,Style sl,String dataType,String fmoneyDimIds,long memberId,long dimId) {
        Element element;
        String number = "2".equals(dataType)?"resourceorg":"extfmoney";
        if (pagePanel.equals(tarAreaSign)) {
            String sign = number.toLowerCase(Locale.ENGLISH)+tarAreaSign+"|ext";
            if("2".equals(dataType)){
                element = genDimElement4Page(ResManager.loadKDString("来源组织", "ExtDimDesignerControlPlugin_1", "fi-bcm-formplugin", new Object[0]), number, sign, "bcm_entitymembertree");
                element.setLabelWidth(new LocaleString("70px"));
                element.addUserObject("memberid",memberId);
            }else{
                element = this.genFmoneyComBo(tarAreaSign,ResManager.loadKDString("度量", "ExtDimDesignerControlPlugin_2", "fi-bcm-formplugin", new Object[0]), sl);
                element.addUserObject("memberid",dimId);
            }
        } else {
            if("2".equals(dataType)){
                String sign = number.toLowerCase(Locale.ENGLISH)+tarAreaSign+"|ext";
                element = new TextEditElement(ResManager.loadKDString("SourceEntity 来源组织", "ExtDimDesignerControlPlugin_11", "fi-bcm-formplugin", new Object[0]), sign, "");
                dealTextElement4RowColStyle(number, element);
            } else{
                String sign = number.toLowerCase(Locale.ENGLISH)+tarAreaSign+"|ext";
                element = new TextEditElement(ResManager.loadKDString("度量", "ExtDimDesignerControlPlugin_2", "fi-bcm-formplugin", new Object[0]), sign, "bcm_structofextend");
                element.setNumber(number);
                element.setShowLabel(false);
                // With no saved ids the cache is left as it is, and setFmoneyValue4RowCol later
                // shows "#" if nothing else was cached.
                if(StringUtils.isNotEmpty(fmoneyDimIds)) {
                    try {
                        List dimIds = JSON.parseObject(fmoneyDimIds,List.class);
                        if(dimIds != null) {
                            cacheFmoney4RowCol(toByteSerialized(dimIds));
                        }
                    } catch (Exception e) {
                        log.error(e);
                    }
                }
            }
        }
        element.addUserObject("dimNumber",number);
        setStyle(tarAreaSign, sl, element);
        return element;
    }

    /**
     * Page elements are 250px wide and row or column elements 260px. All get a height of 28px,
     * font size 12, left-aligned text and a 60px label width. Because this runs last, the 60px
     * overrides the 70px set earlier on page base-data and source-organisation elements.
     */
    private void setStyle(String areaPanel, Style sl, Element element) {
        if (pagePanel.equals(areaPanel)) {
            element.setWidth(new LocaleString("250px"));
        } else {
            element.setWidth(new LocaleString("260px"));
        }
        element.setStyle(sl);
        element.setHeight(new LocaleString("28px"));
        element.setFontSize(12);
        element.setFieldTextAlign("left");
        element.setLabelWidth(new LocaleString("60px"));

    }

    /**
     * Writes each element's initial value by kind. Page dimension elements go through fillDimMem
     * with the hide-default and number-to-id maps. Measures get the combo id on the page or the
     * cached names elsewhere. Source organisation gets its member id on the page or its caption
     * elsewhere. Other extension dimensions get the saved member number on the page or their
     * caption elsewhere. Row and column dimensions get their dimension id. A missing area returns
     * quietly.
     */
    protected void fillPageElementValue(String areaPanel) {
        Map<Long, Pair<Boolean, String>> dimHideDefaultMap = QueryDimensionServiceHelper.getDimensionHideDefaultItem(modelId);
        Map<String, Long> numberAndDimIDMap = QueryDimensionServiceHelper.getNumberAndDimIDMap(modelId);
        Area areaBySign = getPage(getView()).findAreaBySign(areaPanel);
        if(areaBySign == null){
            return;
        }
        for (Element e : areaBySign.getElementListList()) {
            String sign = e.getSign();
            if (!sign.endsWith("|ext") && pagePanel.equals(areaPanel)) {
                this.fillDimMem(areaPanel, dimHideDefaultMap, numberAndDimIDMap, e, sign);
            } else if (sign.endsWith("|ext")) {
                if("extfmoney".equals(e.getNumber())) {
                    if (pagePanel.equals(areaPanel)) {
                        setValue(sign, e.getUserObject("memberid"));
                    }else{
                        setFmoneyValue4RowCol(sign);
                    }
                } else if("resourceorg".equals(e.getNumber())) {
                    if (pagePanel.equals(areaPanel)) {
                        setValue(sign, e.getUserObject("memberid"));
                    }else{
                        setValue(sign, e.getName());
                    }
                } else{
                    if (pagePanel.equals(areaPanel)) {
                        Object value = e.getUserObject(MEMBER_NUM);
                        setValue(sign, value);
                    } else {
                        setValue(sign, e.getName());
                    }
                }
            } else {
                long dimId = (long) e.getUserObject("id");
                setValue(sign, dimId);
            }
        }

    }

    /**
     * Shows the measure selection as the names of the cached ids joined by commas, in query order;
     * two cached ids give "nameA,nameB". "#" is shown when the cache key is missing or holds an
     * empty list.
     */
    private void setFmoneyValue4RowCol(String sign) {
        String idsStr = getPageCache().get(sign + CACHE_SUF);
        if(StringUtils.isNotEmpty(idsStr)){
            List<Long> ids = deSerializedBytes(idsStr);
            if(CollectionUtils.isNotEmpty(ids)){
                DynamicObjectCollection dys = QueryServiceHelper.query("bcm_structofextend", "name",new QFilter[]{new QFilter("id","in",ids)});
                String name = (String) dys.stream().map(d -> d.getString("name")).collect(Collectors.joining(","));
                setValue(sign,name);
            }else{
                setValue(sign,"#");
            }
        }else{
            setValue(sign,"#");
        }

    }


    /**
     * Clicks on the filter grid's shown-condition cell are routed to click, which opens the
     * matching picker.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(ENTRYENTITY_SHOW_CONDITION);
    }

    /**
     * The filter field choices are set up once the new data exists.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setComboItems();
    }
    /**
     * Fills the filter-field combo in four groups: model dimension fields from the cached name
     * map, then Entity, Year, Period and Currency, then source organisation, then extension fields
     * with "|ext" appended. The "|ext" suffix is how click and buildUpdatePage tell extension
     * fields apart. Nothing happens without the control, and a missing cache entry drops only its
     * group.
     */
    private void setComboItems() {
        ComboEdit memberFields = (ComboEdit) this.getControl(ENTRYENTITY_FIELD);
        if (memberFields != null) {
            List<ComboItem> comboItems = new ArrayList<>(16);
            String dimFields2nameStr = getPageCache().get("dimFields2name");
            String extdimFields2nameStr = getPageCache().get("extdimFields2name");
            if (StringUtils.isNotEmpty(dimFields2nameStr)) {
                Map<String, String> num2name = (Map<String, String>) deSerializedBytes(dimFields2nameStr);
                for (Map.Entry<String, String> entry : num2name.entrySet()) {
                    comboItems.add(new ComboItem(new LocaleString(entry.getValue()),entry.getKey()));
                }
            }
            comboItems.add(new ComboItem(new LocaleString(DimEntityNumEnum.ENTITY.getName()),DimEntityNumEnum.ENTITY.getNumber()));
            comboItems.add(new ComboItem(new LocaleString(DimEntityNumEnum.YEAR.getName()),DimEntityNumEnum.YEAR.getNumber()));
            comboItems.add(new ComboItem(new LocaleString(DimEntityNumEnum.PERIOD.getName()),DimEntityNumEnum.PERIOD.getNumber()));
            comboItems.add(new ComboItem(new LocaleString(DimEntityNumEnum.CURRENCY.getName()),DimEntityNumEnum.CURRENCY.getNumber()));

            comboItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("来源组织", "ExtDimDesignerControlPlugin_1", "fi-bcm-formplugin", new Object[0])),EXT_RESOURCEORG));
            if (StringUtils.isNotEmpty(extdimFields2nameStr)) {
                Map<String, String> num2name = (Map<String, String>) deSerializedBytes(extdimFields2nameStr);
                for (Map.Entry<String, String> entry : num2name.entrySet()) {
                    comboItems.add(new ComboItem(new LocaleString(entry.getValue()),entry.getKey()+"|ext"));
                }
            }
            memberFields.setComboItems(comboItems);
        }
    }
    /**
     * Clearing any measure field drops the cached ids for all three areas, since they share one
     * list. Clearing the filter field or the shown condition of the first selected row also blanks
     * that row's shown condition and stored value. The grid part does nothing when no row is
     * selected.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if(EXT_FMONEY_COL.equals(key) || EXT_FMONEY_PAGE.equals(key)|| EXT_FMONEY_ROW.equals(key) ) {
            ChangeData[] data = e.getChangeSet();
            Object newValue = data[0].getNewValue();
            if(newValue == null || StringUtils.isEmpty(newValue.toString())) {
                clearFmoneyCache();
            }
        }
        EntryGrid conditions = this.getControl(ENTRYENTITY);
        int[] selectRows = conditions.getSelectRows();
        if ((ENTRYENTITY_FIELD.equals(key) || ENTRYENTITY_SHOW_CONDITION.equals(key)) && selectRows.length > 0) {
            int selectRow = selectRows[0];
            IDataModel model = this.getView().getModel();
            Object newValue = e.getChangeSet()[0].getNewValue();
            Object oldValue = e.getChangeSet()[0].getOldValue();
            if (newValue == null || StringUtils.isBlank(newValue.toString())) {
                model.setValue(ENTRYENTITY_SHOW_CONDITION, "", selectRow);
                model.setValue(ENTRYENTITY_VALUE, "", selectRow);
            }
        }
    }
    /**
     * Handles three kinds of click. OK writes an apply-query log entry against the parent view,
     * when there is one, and applies the solution. A shown-condition click opens the condition
     * form for extension fields and a multi-member F7 otherwise. A measure-field click opens a
     * modal multi-select list of measure structures.
     */
    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        // 点击确定按钮进行应用命令
        if ("btn_ok".equals(key)) {
            if (this.getView().getParentView() != null) {
                OperationLogUtil.writeOperationLog(this.getView().getParentView(), OpItemEnum.APPLY.getName() + OpItemEnum.QUERY.getName(),
                        OpItemEnum.QUERY.getName() + ResultStatusEnum.SUCCESS.getName(), getModelId());
            }
            applySolution();
        }else if(ENTRYENTITY_SHOW_CONDITION.equals(key)) {
            EntryGrid grid = getControl(ENTRYENTITY);
            int index = grid.getSelectRows()[0];
            Object v = getModel().getValue(ENTRYENTITY_FIELD, index);
            if (v == null){
                return;
            }
            String rowValue = v.toString();

            // Source organisation is excluded here because it picks Entity members. For other
            // extension fields "|ext" is cut off for the form caption, e.g. "abc|ext" becomes
            // "abc".
            if (rowValue.endsWith("|ext") && !EXT_RESOURCEORG.equals(rowValue)) {
                Object value = getModel().getValue(ENTRYENTITY_VALUE, index);
                int indexOf = rowValue.indexOf("|ext");
                if(indexOf != -1){
                    rowValue = rowValue.substring(0, indexOf);
                }
                // A row without a stored condition opens the form with an empty condition.
                this.openConditionForm(rowValue,value == null ? "" : value.toString());
            }else{
                this.openMultiF7(rowValue);
            }
        } else if ((EXT_FMONEY_COL.equals(key) || EXT_FMONEY_PAGE.equals(key)|| EXT_FMONEY_ROW.equals(key)) && getPage(getView()) != null) {
            Element element = getPage(getView()).findElementBySign(key);
            if(element != null) {
                ListShowParameter para = new ListShowParameter();
                para.setLookUp(true);
                para.setCaption(ResManager.loadKDString("拓展维成员`选择", "ExtDimDesignerControlPlugin_5", "fi-bcm-formplugin", new Object[0]));
                para.setFormId("bos_listf7");
                para.setBillFormId("bcm_structofextend");
                para.setShowUsed(true);
                para.setMultiSelect(true);
                // Candidates are structures of this model under the cached extension group whose
                // number is among the cached measure-selectable numbers. With nothing cached, the
                // number set is empty.
                QFilter qf= new QFilter(model, "=", getModelId());
                String numberNums = this.getPageCache().get("numberNums");
                HashSet<String> numbers = new HashSet<>(16);
                if(StringUtils.isNotEmpty(numberNums)){
                    numbers.addAll((Collection<String>) deSerializedBytes(numberNums));
                }
                qf.and("parent", "=", LongUtil.toLong(this.getView().getPageCache().get("extendsGroup")));
                qf.and("number", "in", numbers);
                para.setListFilterParameter(new ListFilterParameter(Collections.singletonList(qf),null));
                para.setShowTitle(false);
                StyleCss css = new StyleCss();
                css.setHeight("580");
                css.setWidth("960");
                para.getOpenStyle().setInlineStyleCss(css);
                para.setHasRight(true);
                para.getOpenStyle().setShowType(ShowType.Modal);
                para.setShowApproved(true);
                ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
                // Previously chosen ids are preselected. The callback action id is the clicked
                // sign, which lets closedCallBack know which measure field to write.
                String idsStr = this.getView().getPageCache().get(key + CACHE_SUF);
                if(StringUtils.isNotEmpty(idsStr)) {
                    List<Long> ids = deSerializedBytes(idsStr);
                    for (Long id : ids) {
                        ListSelectedRow selectedRow = new ListSelectedRow(id);
                        selectedRows.add(selectedRow);
                    }
                }
                para.setListSelectedRowCollection(selectedRows);
                para.setCloseCallBack(new CloseCallBack(this, key));
                this.getView().showForm(para);
            }
        }
    }
    /**
     * Writes the designer state back into the current solution. It stamps the update user and
     * time, copies the model custom parameter, and loads all dimensions and extension structures
     * into maps keyed by number for lookups. It then rebuilds the three area collections in layout
     * order, rebuilds the filters from the grid, and sends the serialized solution as a
     * CommandParam through sendMsg.
     */
    private void applySolution() {
        DynamicObject so = getCurrentAnalyticsSolution();
        Date now = TimeServiceHelper.now();
        so.set("updateuserid", Long.valueOf(this.getUserId()));
        so.set("updatetime", now);
        so.set(model, this.getView().getFormShowParameter().getCustomParam(model));

        QFilter qFilter = new QFilter(model, "=", getModelId());
        DynamicObjectCollection dims = QueryServiceHelper.query("bcm_dimension", "id,number,name,shortnumber,issysdimension", new QFilter[]{qFilter}, "number desc");
        Map<String, DynamicObject> allDimMap = new HashMap<>(16);
        for (DynamicObject dim : dims) {
            allDimMap.put(dim.getString("number"), dim);
        }
        // qFilter is extended in place, so the extension query uses the same model condition plus
        // the cached extension group.
        qFilter.and("parent", "=", LongUtil.toLong(this.getView().getPageCache().get("extendsGroup")));
        DynamicObjectCollection extDims = QueryServiceHelper.query("bcm_structofextend", "id,number,name",
                new QFilter[]{qFilter}, "number desc");
        Map<String, DynamicObject> allExtDimMap = new HashMap<>(16);
        for (DynamicObject dim : extDims) {
            allExtDimMap.put(dim.getString("number"), dim);
        }

        // 页签维度
        buildSaveDim4extSolution(so, pageDim, pagePanel, "dimid", "menberid", "dimmem", "extdimid", "datatype", "", "orderindex",allDimMap, allExtDimMap);
        // 行维度
        buildSaveDim4extSolution(so, rowDim, rowPanel, "rowdimid", "rowmenberid", "rowdimmem", "rowextdimid", "rowdatatype","rowextdims", "roworderindex", allDimMap, allExtDimMap);
        // 列维度
        buildSaveDim4extSolution(so, colDim, colPanel, "columndimid", "columnmenberid", "coldimmem", "columnextdimid", "coldatatype","colextdims",  "colorderindex", allDimMap, allExtDimMap);

        // 筛选条件 主要是要保存筛选的值
        DynamicObjectCollection filter = so.getDynamicObjectCollection("filter");
        filter.clear();
        EntryGrid grid = getControl(ENTRYENTITY);
        // Rows with no field or no value are skipped. seq keeps the grid index, so skipped rows
        // leave gaps: saving only rows 0 and 2 gives seq 0 and 2.
        int size = grid.getEntryData().getEndIndex();
        for (int index = 0; index < size; index++) {
            Object field = getModel().getValue("field", index);
            Object v = getModel().getValue("value", index);
            if (field == null || v == null){
                continue;
            }
            DynamicObject dy = filter.addNew();
            dy.set("number",field);
            dy.set("condition",v);
            dy.set("seq",index);
        }

        CommandParam commandParam = new CommandParam("bcm_analyticsextdesign", "bcm_analyticssolutiondata", "dimdesigner",
                toByteSerialized(so), "1");
        // 发送消息
        sendMsg(getView(), commandParam);

    }

    /**
     * Opens the multi-member picker for a dimension. Source organisation is mapped to Entity with
     * its own caption prefix, and otherwise the dimension's name is the prefix. Intercompany uses
     * its own form. The selected row's stored value is split on commas and cached as JSON under
     * the dimension number. The callback action is that number, which the final branch of
     * closedCallBack handles.
     */
    private void openMultiF7(String dim) {
        FormShowParameter para = new FormShowParameter();
        String captionPrefix = "";
        if(EXT_RESOURCEORG.equals(dim)){
            dim = DimTypesEnum.ENTITY.getNumber();
            captionPrefix = ResManager.loadKDString("来源组织", "ExtDimDesignerControlPlugin_1", "fi-bcm-formplugin", new Object[0]);
        }
        Long dimensionId = MemberReader.getDimensionIdByNum(getModelId(), dim);
        DynamicObject dimensionDynById = MemberReader.getDimensionDynById(dimensionId);
        captionPrefix = "".equals(captionPrefix)?dimensionDynById.getString("name"):captionPrefix;
        if (DimTypesEnum.INTERCOMPANY.getNumber().equals(dim)) {
            para.setFormId("bcm_mulmemberf7_tem_ic");
        } else {
            para.setFormId("bcm_mulmemberf7base_tem");
        }
        para.getOpenStyle().setShowType(ShowType.Modal);
        getPageCache().put("KEY_MODEL_ID",String.valueOf(getModelId()));
        Map<String, Object> params = new HashMap<>(16);
        params.put("KEY_MODEL_ID",String.valueOf(getModelId()));
        params.put("dimensionid",String.valueOf(dimensionId));
        params.put("sign", dim);
        para.setCustomParams(params);

        para.setCaption(String.format(ResManager.loadKDString("%s - 成员选择", "ExtDimDesignerControlPlugin_3", "fi-bcm-formplugin", new Object[0]), captionPrefix));
        CloseCallBack closeCallBack = new CloseCallBack(this, dim);
        para.setCloseCallBack(closeCallBack);
        EntryGrid grid = getControl(ENTRYENTITY);
        if (grid.getSelectRows().length > 0) {
            int index = grid.getSelectRows()[0];
            Object value = getModel().getValue(ENTRYENTITY_VALUE, index);
            if (value == null || StringUtils.isEmpty(value.toString())) {
                this.getPageCache().put(dim, null);
            } else {
                String[] split = value.toString().split(",");
                MultiF7Results multiF7Results = MultiF7Results.buildMultiF7Results(split, getModelId(), dim);
                this.getPageCache().put(dim,  SerializationUtils.toJsonString(multiF7Results.toList()));
            }
        }
        getView().showForm(para);
    }
    /**
     * Opens the modal condition form with the row's current condition. Its result comes back under
     * the action id "bcm_analysisconditon".
     */
    private void openConditionForm(String name,String condition) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("bcm_analysisconditon");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParam("condition",condition);
        fsp.setCaption(String.format(ResManager.loadKDString("%s 条件设置", "ExtDimDesignerControlPlugin_4", "fi-bcm-formplugin", new Object[0]), name));
        fsp.setCloseCallBack(new CloseCallBack(this, "bcm_analysisconditon"));
        getView().showForm(fsp);
    }
    /**
     * Clears one area collection and adds one entry per layout element, numbered 1, 2, 3 in layout
     * order. Ordinary dimensions get type "0", the dimension looked up by number and, on the page,
     * the chosen member id. Measures get type "1". Source organisation gets type "2" and extension
     * id 0. Other extension dimensions get type "0", the structure and, on the page, the typed
     * member number. An empty page field is cleared on the form. An entry is still added when a
     * lookup fails, carrying only type and order.
     */
    protected void buildSaveDim4extSolution(DynamicObject solution, String dimPanel, String areaPanel,
                                            String dimIdProperty, String memIdProperty, String memNumProperty,String extDimProperty,String typeProperty,String fmoneyProperty, String orderIndexName, Map<String, DynamicObject> allDimMap, Map<String, DynamicObject> allExtDimMap) {
        DynamicObjectCollection dimCol = solution.getDynamicObjectCollection(dimPanel);
        dimCol.clear();
//        保存的顺序根据布局顺序
        int orderIndex = 1;
        for (Element e : getPage(getView()).findAreaBySign(areaPanel).getElementListList()) {
            DynamicObject dimMember = dimCol.addNew();
            String sign = e.getSign();
            if (!sign.endsWith("|ext")) {
                DynamicObject dim = allDimMap.get(e.getNumber());
                if (dim != null) {
                    dimMember.set(dimIdProperty, dim);
                    if (pagePanel.equals(areaPanel)) {
                        DynamicObject col = (DynamicObject) getValue(sign);
                        if (col != null) {
                            dimMember.set(memIdProperty, col.getLong("id"));
                        } else {
                            clearValue(sign);
                        }
                    }
                }
                dimMember.set(typeProperty, "0");
            } else {
                String number = e.getNumber();
                if("extfmoney".equals(number)) {
                    if (pagePanel.equals(areaPanel)) {
                        String extId  = (String) getValue(sign);
                        if(StringUtils.isNotEmpty(extId)) {
                            // The page combo holds a structure id as a string, and it is matched
                            // against the id of each queried structure. When nothing matches, no
                            // extension dimension is set.
                            DynamicObject ext  = allExtDimMap.values().stream().filter(d->extId.equals(d.getString("id"))).findFirst().orElse(null);
                            dimMember.set(extDimProperty, ext);
                        }else{
                            clearValue(sign);
                        }
                    }else{
                        // Row and column measures save the cached id list as JSON. Without a cache
                        // entry the property is left unset.
                        String idsStr = this.getPageCache().get(sign + CACHE_SUF);
                        if(StringUtils.isNotEmpty(idsStr)){
                            List<Long> ids = deSerializedBytes(idsStr);
                            dimMember.set(fmoneyProperty,JSON.toJSONString(ids));
                        }
                    }
                    dimMember.set(typeProperty, "1");
                }  else if("resourceorg".equals(number)) {
                    dimMember.set(extDimProperty, 0);
                    if (pagePanel.equals(areaPanel)) {
                        DynamicObject col = (DynamicObject) getValue(e.getSign());
                        if (col != null) {
                            dimMember.set(memIdProperty, col.getLong("id"));
                        } else {
                            clearValue(sign);
                        }
                    }
                    dimMember.set(typeProperty, "2");
                }else{
                    DynamicObject extDim = allExtDimMap.get(number);
                    if (extDim != null) {
                        dimMember.set(extDimProperty, extDim);
                        if (pagePanel.equals(areaPanel)){
                            Object value = getValue(sign);
                            if(value != null){
                                dimMember.set(memNumProperty, getValue(sign));
                            } else {
                                clearValue(sign);
                            }
                        }
                    }
                    dimMember.set(typeProperty, "0");
                }
            }
            dimMember.set(orderIndexName, orderIndex);
            orderIndex++;
        }
    }

    /**
     * Sets the field to null and refreshes it so the form shows the cleared value.
     */
    private void clearValue(String sign) {
        setValue(sign, null);
        getView().updateView(sign);
    }

    /**
     * Measure elements get a text control with this plugin as click listener, so clicking them
     * reaches click and opens the measure list.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        if (this.getPage(getView()) != null) {
            Element c = getPage(getView()).findElementBySign(e.getKey());
            if (c != null) {
                String sign = c.getSign();
                if (EXT_FMONEY_COL.equals(sign) || EXT_FMONEY_PAGE.equals(sign)|| EXT_FMONEY_ROW.equals(sign) ) {
                    TextEdit edit = new TextEdit();
                    edit.setKey(e.getKey());
                    edit.setModel(this.getModel());
                    edit.setView(this.getView());
                    edit.addClickListener(this);
                    e.setControl(edit);
                }
            }
        }
    }
    /**
     * Measure list results for the row and column actions set the field to the comma-joined names
     * and cache the ids for all areas. Every other callback applies to the first selected filter
     * row and does nothing without a selection. A condition form result is stored as both the
     * shown condition and the stored value. An empty multi-member result clears the row and its
     * cache. A non-empty one stores display text and member setting, and caches the member-scope
     * JSON under the action id.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent cb) {
        String key = cb.getActionId();
        if (EXT_FMONEY_COL.equals(key) || EXT_FMONEY_ROW.equals(key)) {
            if(cb.getReturnData() != null) {
                Object returnData = cb.getReturnData();
                if(returnData instanceof ListSelectedRowCollection) {
                    List<Long> ids = new ArrayList<>(16);
                    List<String> names = new ArrayList<>(16);
                    for(ListSelectedRow returnDatum : (ListSelectedRowCollection) returnData) {
                        ids.add(LongUtil.toLong(returnDatum.getPrimaryKeyValue()));
                        names.add(returnDatum.getName());
                    }
                    this.setValue(key,String.join(",",names));
                    cacheFmoney4RowCol(toByteSerialized(ids));

                }
            }

        } else {
            EntryGrid grid = getControl(ENTRYENTITY);
            if (grid.getSelectRows().length > 0) {
                int index = grid.getSelectRows()[0];
                if (key.equals("bcm_analysisconditon") && Objects.nonNull(cb.getReturnData())) {
                    getView().getModel().setValue(ENTRYENTITY_SHOW_CONDITION, cb.getReturnData(), index);
                    getView().getModel().setValue(ENTRYENTITY_VALUE, cb.getReturnData(), index);
                } else if(cb.getReturnData() != null) {
                    DynamicObjectCollection doc = (DynamicObjectCollection) cb.getReturnData();
                    MultiF7Results mps = MultiF7Results.buildParam(doc);
                    IDataModel model = getModel();
                    if (doc.isEmpty()) {
                        model.setValue(ENTRYENTITY_SHOW_CONDITION, null, index);
                        model.setValue(ENTRYENTITY_VALUE, null, index);
                        this.getPageCache().remove(key);
                    } else {
                        model.setValue(ENTRYENTITY_SHOW_CONDITION, mps.getShowText(), index);
                        String memScope = SerializationUtils.toJsonString(mps.toList());
                        // 这种类型是成员的
                        model.setValue(ENTRYENTITY_VALUE, mps.getMemberSettingForMDQA(), index);
                        this.getPageCache().put(key, memScope);
                    }
                }
            }
        }
    }
    /**
     * The same list goes under all three measure keys, so a measure dragged into another area
     * still finds its selection through setFmoneyValue4RowCol.
     */
    private void cacheFmoney4RowCol(String idsStr) {
        this.getPageCache().put(EXT_FMONEY_COL + CACHE_SUF, idsStr);
        this.getPageCache().put(EXT_FMONEY_ROW + CACHE_SUF, idsStr);
        this.getPageCache().put(EXT_FMONEY_PAGE + CACHE_SUF, idsStr);
    }
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);
    }

    /**
     * Only "drop" events are handled. Any failure while rebuilding is logged and shown as an error
     * notification.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        String name = e.getEventName();
        try {
            if ("drop".equals(name)) {
                String eventArgs = e.getEventArgs();
                Page page = getPage(getView());
                this.buildPage4drag(page, eventArgs);
            }
        } catch (Exception ex) {
            log.error(ex);
            this.getView().showErrorNotification(ex.getMessage());
        }
    }
    /**
     * Message index 0 is the target sign and index 1 the source sign. A drop onto an area appends,
     * and a drop onto an element inserts at that element's position. The source is removed from
     * both areas and replaced by a new element generated for the target area, so its sign changes,
     * e.g. "entity" becomes "entityrowpanel". The page is restyled, stored, re-rendered and made
     * draggable again. A target outside the page then gets its value.
     */
    protected void buildPage4drag(Page page, String command) {
        String[] msg = DragUtil.translateMessage(command);
        PageBasicInfo target = page.seaechSign(msg[0]);
        Element source = (Element) page.seaechSign(msg[1]);
        String sourceSign = source.getSign();
        Area sourceArea = source.getArea();
        boolean targetIsArea = true;
        Area targetArea;

        if (target instanceof Area) {
            targetArea = (Area) target;
        } else {
            targetArea = ((Element) target).getArea();
            targetIsArea = false;
        }
        String sourceAreaSign = sourceArea.getSign();
        String targetAreaSign = targetArea.getSign();
        boolean canDrop = checkDimCanDrag(sourceSign, sourceAreaSign, targetAreaSign);
        if (canDrop) {
            Element dropElement = this.genDropElement(targetArea.getSign(), source);
            setValue(sourceSign, null);
            targetArea.removeElememt(sourceSign);
            sourceArea.removeElememt(sourceSign);
            setValue(sourceSign, null);
            if (targetIsArea) {
                targetArea.addElement(dropElement);
            } else {
                // The index is found after the source was removed, so within one area it reflects
                // the shortened list.
                int i = targetArea.getElementListList().indexOf(target);
                dropElement.setArea(targetArea);
                targetArea.getElementListList().add(i, dropElement);
            }

            setStyle(page, SearchHelper.getStyle());
            setPage(this.getView(), page);
            page.updatePage(this.getView());
            // 拖拽
            DragUtil.allDrag(this.getView(), page);
            //放到非固定维则处理赋值
            if (!pagePanel.equals(targetAreaSign)) {
                String sign = dropElement.getSign();
                if (EXT_FMONEY_COL.equals(sign) || EXT_FMONEY_PAGE.equals(sign)|| EXT_FMONEY_ROW.equals(sign) ) {
                    setFmoneyValue4RowCol(sign);
                }else if (sign.endsWith("|ext")) {
                    this.setValue(sign, dropElement.getName());
                }else{
                    Object id = dropElement.getUserObject("id");
                    if (id != null) {
                        setValue(sign, id);
                        getView().updateView(sign);
                    }
                }
            }
        }
    }
    /**
     * Only moves from the page to rows or columns are checked. Page signs are bare lowercased
     * numbers, so a sign such as "scenario" matches the list directly; a refused move shows a tip
     * and changes nothing.
     */
    protected boolean checkDimCanDrag(String sign, String sourcePanel, String targetPanel) {
        // 情景/过程/审计线索维度不能拖拽到行列维度上
        if(pagePanel.equals(sourcePanel) && (rowPanel.equals(targetPanel) || colPanel.equals(targetPanel))
                && CANT_DRAG_DIMS.contains(sign)){
            this.getView().showTipNotification(ResManager.loadKDString("情景/过程/审计线索维度不能移动至行列维上。",
                    "DimDesignerControlPlugin_12", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        return true;
    }
    /**
     * Recreates the dragged element for the target area. Ordinary dimensions keep their number,
     * get an empty member scope and take their id from MemberReader. Measure and organisation
     * elements start empty. Other extension dimensions are looked up under the cached group to
     * refresh id and name, and fall back to the element's name and id 0 when not found.
     */
    protected Element genDropElement(String tarAreaSign, Element sourceElement) {
        String sourceElementSign = sourceElement.getSign();
        Style sl = SearchHelper.getStyle();
        String dimNumber = sourceElement.getNumber();
        Element element;
        if (!sourceElementSign.endsWith("|ext")) {
            Long dimId = MemberReader.getDimensionIdByNum(getModelId(), dimNumber);
            element = this.genDimElement4extSolution(tarAreaSign, "", sl, dimNumber, sourceElement.getName(), dimId);
        } else {
            if ("extfmoney".equals(dimNumber) || "resourceorg".equals(dimNumber)) {
                String dataType = "extfmoney".equals(dimNumber) ? "1" : "2";
                element = this.genOtherExtDimElement(tarAreaSign, sl,dataType, "", 0L, 0L);
            } else {
                long dimId = 0L;
                QFilter modelQf = new QFilter(model, "=", getModelId());
                modelQf.and("parent", "=", LongUtil.toLong(this.getView().getPageCache().get("extendsGroup")));
                modelQf.and("number", "=", dimNumber);
                DynamicObject extDim = QueryServiceHelper.queryOne("bcm_structofextend", "id,name", new QFilter[]{modelQf});
                String name = sourceElement.getName();
                if(extDim != null) {
                    dimId = extDim.getLong("id");
                    name = extDim.getString("name");
                }
                element = genExtDimElement(tarAreaSign, "", sl, dimNumber, name, dimId);
            }
        }
        return element;
    }

    /**
     * Builds the required page measure combo. Its items come from the cached structure id-to-name
     * map, so the value is a structure id. The number "extfmoney" is how fillPageElementValue and
     * buildSaveDim4extSolution recognise it.
     */
    private Element genFmoneyComBo(String tarAreaSign, String name, Style sl) {
        String sign = "extfmoney".toLowerCase(Locale.ENGLISH)+tarAreaSign+"|ext";
        Element element = new ComboEditElement(sign, name, Lists.newArrayList());
        String numberId2nameStr = this.getPageCache().get("numberId2name");
        HashMap<String, String> numId2Name = new HashMap<>(16);
        if(StringUtils.isNotEmpty(numberId2nameStr)) {
            Object o = deSerializedBytes(numberId2nameStr);
            if(o instanceof Map) {
                numId2Name.putAll((Map<? extends String, ? extends String>) o);
            }
        }
        for(Map.Entry<String, String> num2name : numId2Name.entrySet()) {
            ((ComboEditElement) element).getItems().add(new ComboItem(new LocaleString(num2name.getValue()),num2name.getKey()));
        }
        ((ComboEditElement) element).setMustinput(Boolean.TRUE);
        element.setNumber("extfmoney");
        setStyle(tarAreaSign, sl, element);
        return element;
    }

    /**
     * A "btn_ok" command received from another page applies the solution as the OK button does,
     * but without writing the operation log.
     */
    @Override
    public void dealMsg(CommandParam com) {
        String operation = com.getOperation();
        if ("btn_ok".equals(operation)) {
            applySolution();
        }
    }
}
