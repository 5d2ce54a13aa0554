/*
 * Runs a form that queries model data in one of two modes, chosen by the query type field. The
 * extended-data mode fills a report list and an embedded pivot from an extended model; the OLAP
 * mode generates one member field per dimension and opens its results in a tab. Modal member F7s
 * return selections through closedCallBack, which stores them in the page cache as JSON under each
 * field key and, for OLAP, also as DimensionScope objects in one serialized map. The query button
 * validates these selections, resolves members with permission and advanced-filter narrowing, and
 * builds the views. Saved schemes hold the query type, extended model, member ranges and advanced
 * filter, and selecting one clears the current selections before restoring the scheme's.
 */
package kd.fi.bcm.formplugin.analytics;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ColumnStyle;
import kd.bos.entity.report.DecimalReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.org.model.StatusEnum;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.DataRuleResult;
import kd.bos.permission.api.DataRuleSingleResult;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.report.ReportList;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.extdata.model.DimFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtField;
import kd.fi.bcm.business.extdata.model.ExtFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.model.FieldEntry;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.page.model.TextEditElement;
import kd.fi.bcm.business.permission.cache.BcmPermSingleModel;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.util.DataQueryAnalyticsHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AnalyticsQueryTypeEnum;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ExtendDimGroupType;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.dimension.FieldTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.BCMBaseFunction;
import kd.fi.bcm.formplugin.dataquery.QueryDataTabManger;
import kd.fi.bcm.formplugin.dataquery.QueryDataTabMangerCache;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.formplugin.intergration.util.EADataPushUtil;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 功能：拓展数据查询、Olap多维分析报表
 *
 */
public class DataQueryAnalyticsPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener, BCMBaseFunction, DynamicPage, MainPage {
    /**
     * Logger used only to record a failure of selecting all rows in the report list before the
     * extended-data query; that failure is logged and the query goes on.
     */
    private final static WatchLogger LOG = BcmLogFactory.getWatchLogInstance(DataQueryAnalyticsPlugin.class);
    /**
     * Prefix of the generated OLAP member field keys and their page cache entries: "multi" plus
     * the lowercase dimension number, so "Year" becomes "multiyear". Its five characters are why
     * click, closedCallBack and setDyListValues strip keys with substring(5).
     */
    private static final String SING_PREFIX = "multi";
    /**
     * Prefix of the fixed extended-data member fields in MULTI_DIM_KEYS. Removing it leaves the
     * lowercase dimension number, for example "mulperiod" becomes "period", which
     * getAllMembersOfScope, verifyExtQuery and getMappedToCol rely on.
     */
    private static final String MUL_PRE = "mul";
    /**
     * Suffix of report list column keys for the fixed dimensions, so the year column key is
     * "year_fix". queryAndPackageExtDataColumns creates these columns and getMappedToCol maps them
     * back to dimension numbers for display.
     */
    private static final String FIX_SUF = "_fix";
    private static final String STRETCH_BTN = "stretch";
    private static final String RETRACT_BTN = "retract";
    private static final String RESET_BTN = "reset";
    private static final String QUERY_BTN = "query";
    private static final String REFERSH_BTN = "refresh";
    private static final String EXPORT_EXCEL = "exportexcel";
    private static final String SCHEME_LIST = "schemelist";
    private static final String ADD_SCHEME = "addscheme";
    private static final String SAVE_SCHEME = "savescheme";
    private static final String SAVE_AS_SCHEME = "saveasscheme";
    protected static final String ORG = "org";
    protected static final String MODEL_DY = "model";
    protected static final String FILTER_SCHEME = "filterscheme";
    protected static final String COMBO_FIELD = "combofield";
    protected static final String EXT_MODEL = "extmodel";
    protected static final String FILTER_AP = "filterap";
    protected static final String OLAP_PANEL_AP = "olappanelap";
    protected static final String OLAP_FILTER_AP = "olapfilterap";
    protected static final String EXT_FILTER_AP = "extfilterap";
    protected static final String LIGHT_ANALYTICS_AP = "lightanalyticsap";
    protected static final String REPORT_LIST_AP = "reportlistap";
    protected static final String LIST_AP = "listap";
    protected static final String OPEN_AP = "openap";
    protected static final String CLOSE_AP = "cloap";
    protected static final String OPEN_LABLE_AP = "openlabelap";
    protected static final String CLO_LABLE_AP = "clolabelap";
    protected static final String HEIG_FILTER_AP = "highfilterap";
    protected static final String MUL_SCENE_F7 = "mulscenario";
    protected static final String MUL_YEAR_F7 = "mulyear";
    protected static final String MUL_PERIOD_F7 = "mulperiod";
    protected static final String MUL_CURRENCY_F7 = "mulcurrency";
    protected static final String MUL_ENTITY_F7 = "mulentity";
    protected static final String AUDITTRAIL_F7 = "audittrail";
    protected static final String PROCESS_F7 = "process";
    protected static final String LIST_MODEL = "listmodel";
    protected static final String ANALYSIS_MODEL = "analysismodel";
    /**
     * Page cache key of the serialized map from OLAP field sign to DimensionScope. createMutiF7
     * writes a fresh map, the F7 callbacks and scheme loading update scopes in it, and
     * clearDimValuesAndCache removes it. The OLAP query and setDyListValues read it, so it must
     * exist before any OLAP query.
     */
    private static final String f7MapCACHEKEY = "f7MapCacheKey";
    private static final String FILTER_GRID_AP = "filtergridap";
    private static final String FMONEY = "FMONEY";
    private static final String RESULT_PANEL_AP = "resultpanelap";
    /**
     * Page cache key of the id of the scheme now shown, stored as a string. An empty value or "0"
     * makes saveExistScheme and refreshFilterScheme do nothing.
     */
    private static final String SCHEME_ID_KEY = "scheme_id_key";
    /**
     * Page cache key of the serialized, dseq-ordered dimension rows of the current model.
     * getAllDimensions fills it, and handlePageCache removes it when the model or scheme changes,
     * so the next read reloads the rows.
     */
    private static final String BCM_DIMENSION_DATA = "bcm_dimension_data";
    /**
     * Entry collection on a saved scheme that holds one row per selected member range: dimension
     * id, member id, range and parent id.
     */
    private static final String ENTRY_ENTITY = "commembentry";
    /**
     * Single-select member fields for process and audit trail. initialize registers them as common
     * single-member F7s, and beforeF7Select limits their lists to checked, enabled members of the
     * current model.
     */
    private static final List<String> SINGLE_TREE_F7 = Lists.newArrayList(AUDITTRAIL_F7, PROCESS_F7);
    /**
     * Fixed member fields of the extended-data mode, each "mul" plus a lowercase dimension number.
     * As a HashSet its iteration order is not defined, so the missing dimension verifyExtQuery
     * names first, and the order of the fixed report columns, follow the set's order.
     */
    private static final Set<String> MULTI_DIM_KEYS = Sets.newHashSet(MUL_SCENE_F7, MUL_YEAR_F7, MUL_PERIOD_F7, MUL_CURRENCY_F7, MUL_ENTITY_F7);
    /**
     * Dimension numbers that must have members in OLAP mode. createMutiF7 marks their fields as
     * must-input, verifyOlapQuery checks that their fields are not empty, and
     * queryAndPackageOlapDataColumns stops when permission filtering leaves any of them without
     * members.
     */
    private static final List<String> MUSTINPUT = Arrays.asList("Entity", "Account", "Scenario", "Year", "Period");
    /**
     * Lazily filled map from report data field to dimension number, used to add member names in
     * packageData and preProcessExportData. It lives on this instance: getMappedToCol builds it on
     * first use, and updateFilterGrid empties it so the next use picks up the current extended
     * model.
     */
    private Map<String, String> mappedToCol = new HashMap<>(16);
    /**
     * Compare type ids that filterCondition keeps in each advanced filter column; every other
     * compare type is removed from the grid's choices.
     */
    private Set<String> conditions = Sets.newHashSet("67","17","59");

    //TabMnager
    private QueryDataTabManger queryDataTabManger;
    /**
     * Wrapper over the page cache that stores the result tab manager between requests. It is
     * created in initialize and used through getQueryDataTabManger and cacheQueryDataTabManger.
     */
    protected QueryDataTabMangerCache queryDataTabMangerCache;

    /**
     * Runs on every request for this form. It registers the single-member F7 types and the click
     * listeners of the list and analysis vectors, rebinds the control mapping of the dynamic page
     * when one was stored, and rebuilds the tab manager cache wrapper.
     */
    @Override
    public void initialize() {
        super.initialize();
        Map<String, SingleF7TypeEnum> map = new HashMap<>();
        asMapF7toType(SINGLE_TREE_F7, SingleF7TypeEnum.COMMON, map);
        initSingleMemberF7(map);
        Vector listModel = (Vector) this.getControl(LIST_MODEL);
        listModel.addClickListener(this);
        Vector analysisModel = (Vector) this.getControl(ANALYSIS_MODEL);
        analysisModel.addClickListener(this);
        // The page stored by createMutiF7 holds the generated OLAP member fields; rebinding its
        // controls on each request lets those generated keys resolve to controls again.
        if (getPage(getView()) != null) {
            getPage(getView()).bindCtrlMapping(getView());
        }
        // OlapTab
        queryDataTabMangerCache = new QueryDataTabMangerCache(getPageCache());
    }

    /**
     * Hooks F7 filtering for model, extended model, process and audit trail, item clicks on the
     * toolbar, and clicks on the fixed member fields, panel toggles and the query and reset
     * buttons. Clicks on generated OLAP fields are wired in onGetControl instead.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit basedataEdit = (BasedataEdit) this.getControl(MODEL_DY);
        basedataEdit.addBeforeF7SelectListener(this);

        BasedataEdit extendModel = (BasedataEdit) this.getControl(EXT_MODEL);
        // The extended model control is null-checked before use, unlike the other controls
        // registered here.
        if (extendModel != null) {
            extendModel.addBeforeF7SelectListener(this);
        }
        BasedataEdit proBdData = (BasedataEdit) this.getControl(PROCESS_F7);
        proBdData.addBeforeF7SelectListener(this);
        BasedataEdit audiBdData = (BasedataEdit) this.getControl(AUDITTRAIL_F7);
        audiBdData.addBeforeF7SelectListener(this);
        this.addItemClickListeners("toolbarap");
        this.addClickListeners(MUL_SCENE_F7, MUL_YEAR_F7, MUL_PERIOD_F7, MUL_CURRENCY_F7,
                MUL_ENTITY_F7, OPEN_AP, CLOSE_AP, STRETCH_BTN, RETRACT_BTN, RESET_BTN, QUERY_BTN, OPEN_LABLE_AP, CLO_LABLE_AP);
    }

    /**
     * Supplies controls for keys that belong to the dynamic page. A text edit element gets a new
     * TextEdit bound to this model and view, with this plugin as click listener, so a click on a
     * generated OLAP member field reaches the last branch of click and opens its member F7. Any
     * other element provides its own control, and keys not on the page keep the control from the
     * base class.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        if (getPage(getView()) != null) {
            Element c = getPage(getView()).findElementBySign(e.getKey());
            if (c != null && TextEditElement.class.isAssignableFrom(c.getClass())) {
                TextEdit edit = new TextEdit();
                edit.setKey(e.getKey());
                edit.setModel(getModel());
                edit.setView(getView());
                edit.addClickListener(this);
                e.setControl(edit);
            } else {
                if (c != null) {
                    e.setControl(c.getControl(getView()));
                }
            }
        }
    }


    /**
     * Narrows each F7 list before it opens, chosen by the key of the field that raised it. Keys
     * other than the four handled here pass through with no added filter.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = ((BasedataEdit) evt.getSource()).getKey();
        if (MODEL_DY.equals(key)) {
            if (StringUtils.isNotEmpty(MODEL_DY) && getControl(MODEL_DY) != null) {
                // The model list keeps any filters already on the field and adds those ModelUtil
                // gives for this view.
                ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
                List<QFilter> qFilterList = ((BasedataEdit) getControl(MODEL_DY)).getQFilters();
                if (qFilterList == null) {
                    qFilterList = new ArrayList<>();
                }
                qFilterList.addAll(ModelUtil.getModelFilter(this.getView()));
                showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
            }
        } else if (EXT_MODEL.equals(key)) {
            // The extended model list is only usable once a model is chosen; otherwise the F7 is
            // cancelled with a tip. The list is limited to that model's extended models whose
            // group type is not equity, the same rule getDefaultExtendModel applies.
            Object model = this.getModel().getValue(MODEL_DY);
            if (model == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "ExtendDataRptFormPlugin_0", "fi-bcm-formplugin", new Object[0]));
                evt.setCancel(true);
            } else {
                ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
                showParameter.setListFilterParameter(new ListFilterParameter(Arrays.asList(new QFilter("model", "=", ((DynamicObject) model).getLong("id")),
                        new QFilter("extendsgroup.grouptype", "in", getNoEquityExtendGroupType())), null));
            }
        } else if (PROCESS_F7.equals(key) || AUDITTRAIL_F7.equals(key)) {
            // Process and audit trail lists are limited to members of the current model that are
            // checked and enabled.
            List<QFilter> customQFilters = evt.getCustomQFilters();
            QFilter qf = new QFilter(MODEL_DY, "=", getModelId());
            qf.and("status", "=", StatusEnum.Checked.toString());
            qf.and("enable", "=", "1");
            customQFilters.add(qf);
        }
    }

    /**
     * Restores the model the user last chose. With no saved model, or an id of "0", the form stays
     * without a model and the rest of the setup is skipped. Otherwise the id is cached under
     * KEY_MODEL_ID, the panels are hidden and the scheme combo is loaded with its first scheme
     * selected.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), MODEL_DY);
        if (modelId == null || modelId.equals("0")) {
            return;
        }
        this.getModel().setValue(MODEL_DY, modelId);
        this.getPageCache().put("KEY_MODEL_ID", modelId);
        this.setVisiableOfPanelAp();
        this.setCombsValueOfScheme(null);
    }


    @Override
    public void beforeBindData(EventObject e) {
        // When the model has schemes, the query type and extended model of the selected scheme are
        // read before binding and set without raising property changes, so setHighFilter below
        // configures the grid for that scheme's mode.
        if (Boolean.TRUE.toString().equals(this.getPageCache().get("isHaveScheme"))) {
            QFilter qf = new QFilter(MODEL_DY, "=", getModelId());
            qf.and("number", "=", this.getModel().getValue(FILTER_SCHEME));
            DynamicObject dyn = QueryServiceHelper.queryOne("bcm_analyticsscheme_base", "id, combofield, extmodel",
                    qf.toArray());
            if (dyn != null) {
                this.updateFieldValueNoProperty(COMBO_FIELD, dyn.getString(COMBO_FIELD));
                // An extended model id of 0 is how setDyValues and saveExistScheme store a scheme
                // with no extended model, so in that case the field is left as it is.
                if (dyn.getLong(EXT_MODEL) != 0)
                    this.updateFieldValueNoProperty(EXT_MODEL, dyn.getLong(EXT_MODEL));
            }
        }
        this.setHighFilter();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // With a scheme, its member ranges and advanced filter are applied through
        // overValueByScheme. Without one, the default extended model is set, the list view is
        // marked as chosen, and the OLAP fields and the grid are built.
        if (Boolean.TRUE.toString().equals(this.getPageCache().get("isHaveScheme"))) {
            this.overValueByScheme((String) this.getModel().getValue(FILTER_SCHEME));
            this.getView().updateView(EXT_FILTER_AP);
        } else {
            DynamicObject defaultExtendModel = getDefaultExtendModel(String.valueOf(getModelId()));
            if (defaultExtendModel != null) {
                // This setValue is not wrapped in beginInit and endInit, so it can raise
                // propertyChanged for the extended model, which rebuilds the filter grid.
                this.getModel().setValue(EXT_MODEL, defaultExtendModel);
            }
            this.getPageCache().put("choise_model", LIST_MODEL);
            createMutiF7();
            setHighFilter();
            setFilterGridName();
        }
    }

    /**
     * Rewrites each report row before it is shown: every field in getMappedToCol that holds a
     * member number found in the current model gets the member name appended. An entity value
     * containing "_" gets the parent name and member name joined by "_", so "P_C" becomes "P_C |
     * <parent name>_<member name>", while other values become "number | name". Unknown numbers and
     * empty fields stay unchanged.
     */
    @Override
    public void packageData(PackageDataEvent packageDataEvent) {
        super.packageData(packageDataEvent);
        DynamicObject rowData = packageDataEvent.getRowData();//获取分录行数据包
        Map<String, String> mappedToCol = getMappedToCol();
        for (Map.Entry<String, String> entry : mappedToCol.entrySet()) {
            String field = entry.getKey();
            String entityNum = entry.getValue();
            // The model number depends on neither the row nor the field, but it is looked up again
            // for each field of each row.
            String modelNum = MemberReader.findModelNumberById(this.getModelId());
            if (StringUtils.isNotEmpty(rowData.getString(field))) {
                IDNumberTreeNode member = MemberReader.findMemberByNumber(modelNum, entityNum, rowData.getString(field));
                if (member != IDNumberTreeNode.NotFoundTreeNode) {
                    if (entityNum.equals(SysDimensionEnum.Entity.getNumber()) && rowData.getString(field).contains("_")) {
                        rowData.set(field, rowData.getString(field) + " | " + member.getParent().getName() + "_" + member.getName());
                    } else {
                        rowData.set(field, rowData.getString(field) + " | " + member.getName());
                    }
                }

            }

        }
    }


    /**
     * Toolbar dispatch. Outside EPM the permission check runs before any action. Add scheme and
     * save as share addScheme and are told apart by the item key, which also becomes the close
     * callback id.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String opkey = evt.getItemKey();
        if (!isEPM()) {
            this.checkPerm(opkey);
        }
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case REFERSH_BTN:
                refresh();
                break;
            case EXPORT_EXCEL:
                exportExcel();
                break;
            case SCHEME_LIST:
                showSchemeList(itemKey);
                break;
            case ADD_SCHEME:
                addScheme(itemKey);
                break;
            case SAVE_SCHEME:
                saveExistScheme();
                break;
            case SAVE_AS_SCHEME:
                addScheme(itemKey);
                break;
            default:
                break;
        }
    }

    /**
     * Handles clicks on the fixed member fields, the list and analysis vectors, the query and
     * reset buttons and the panel toggles; the final branch handles the generated OLAP member
     * fields.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (MULTI_DIM_KEYS.contains(key)) {
            // The fixed member F7s need an extended model first; without one the click only shows
            // a tip.
            if (this.getModel().getValue(EXT_MODEL) == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择拓展模型。",
                        "DataQueryAnalyticsPlugin_0", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            openDimF7View(key);
        } else if (LIST_MODEL.equals(key)) {
            jumpIntoAnalysis(LIST_MODEL);
        } else if (ANALYSIS_MODEL.equals(key)) {
            jumpIntoAnalysis(ANALYSIS_MODEL);
        } else if (QUERY_BTN.equals(key)) {
            // Only the extended-data index selects queryExtData; any other query type value,
            // including none, runs the OLAP query.
            String value = (String) this.getModel().getValue(COMBO_FIELD);
            // 拓展版
            if (AnalyticsQueryTypeEnum.ExtData.getIndex().equals(value)) {
                queryExtData();
            } else { //Olap版
                queryOlapData();
            }
        } else if (RESET_BTN.equals(key)) {
            // Reset empties the advanced filter and rebuilds its fields and captions; member
            // selections are kept.
            updateFilterGrid();
        } else if (OPEN_AP.equals(key) || OPEN_LABLE_AP.equals(key)) {
            // The open and close icons and their labels show or hide the filter area and swap
            // which icon is visible; stretch and retract do the same for the high filter area.
            this.getView().setVisible(Boolean.TRUE, FILTER_AP, CLOSE_AP);
            this.getView().setVisible(Boolean.FALSE, OPEN_AP);
        } else if (CLOSE_AP.equals(key) || CLO_LABLE_AP.equals(key)) {
            this.getView().setVisible(Boolean.FALSE, FILTER_AP, CLOSE_AP);
            this.getView().setVisible(Boolean.TRUE, OPEN_AP);
        } else if (STRETCH_BTN.equals(key)) {
            this.getView().setVisible(Boolean.TRUE, HEIG_FILTER_AP, RETRACT_BTN);
            this.getView().setVisible(Boolean.FALSE, STRETCH_BTN);
        } else if (RETRACT_BTN.equals(key)) {
            this.getView().setVisible(Boolean.FALSE, HEIG_FILTER_AP, RETRACT_BTN);
            this.getView().setVisible(Boolean.TRUE, STRETCH_BTN);
        } else {
            // Any other key is taken as a generated OLAP field. substring(5) drops "multi", and
            // the rest is matched to a dimension number ignoring case, so "multiyear" finds
            // "Year". Keys with no matching dimension are ignored.
            List<String> dimNums = (List<String>) getDims().get("dimsUpperCase");
            String dimLowNum = key.substring(5);
            Optional<String> dimOp = dimNums.stream().filter(x -> x.equalsIgnoreCase(dimLowNum)).findFirst();
            if (dimOp.isPresent()) {
                showExtMultiF7(key, dimOp.get());
            }
        }
    }

    /**
     * Routes a closed child form by its action id, which is the key given to its CloseCallBack.
     * The id can name a fixed member field, "close" from the analysis form, one of the two scheme
     * forms, the scheme list, or a generated OLAP field.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        if (MULTI_DIM_KEYS.contains(actionId)) {
            this.getAndSetExtF7Value(actionId, evt);
        } else if ("close".equals(actionId)) {
            // When the embedded analysis form closes with "close", this form closes too.
            this.getView().close();
        } else if (ADD_SCHEME.equals(actionId) || SAVE_AS_SCHEME.equals(actionId)) {
            handleSaveScheme(evt, actionId);
        } else if (SCHEME_LIST.equals(actionId)) {
            this.schemeListCloseBackEvt(evt);
        } else {
            List<String> dimNums = (List<String>) getDims().get("dimsUpperCase");
            // Strips "multi" the same way click does; if the rest names a dimension, the callback
            // came from a generated OLAP field's F7.
            String dimLowNum = actionId.substring(5);
            Optional<String> dimOp = dimNums.stream().filter(x -> x.equalsIgnoreCase(dimLowNum)).findFirst();
            if (dimOp.isPresent()) {
                getAndSetOlapF7Value(actionId, evt);
            } else {
                // Any other action id is expected to return a map with a status. "ok" resets the
                // query type to "0", anything else closes this form, and no return data does
                // nothing.
                Object returnData = evt.getReturnData();
                if (returnData == null) {
                    return;
                }
                Map<String, String> map = (Map) evt.getReturnData();
                if ("ok".equals(map.get("status"))) {
                    this.getModel().setValue("combofield", "0");
                } else {
                    this.getView().close();
                }
            }
        }
    }


    /**
     * 成员F7 在选择值的时候，如果没有选择值，而是删除值时，需要清除单个维度的pagecache
     */
    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        super.beforePropertyChanged(e);
        String name = e.getProperty().getName();
        // The generated field signs are "multi" plus each lowercase dimension number, matching the
        // keys built in createMutiF7.
        Set<String> dimNums = ((List<String>) getDims().get("dims")).stream().map(x -> SING_PREFIX + x)
                .collect(Collectors.toSet());
        Object newValue = e.getChangeSet()[0].getNewValue();
        // Only a change to an empty value is handled here; any non-empty new value returns at
        // once.
        if (newValue != null && !StringUtils.isEmpty(newValue.toString())) {
            return;
        }
        if (MULTI_DIM_KEYS.contains(name)) {
            // A cleared fixed field drops its cached JSON selection, so verifyExtQuery will report
            // that dimension as missing.
            getPageCache().remove(name);
        } else if (dimNums.contains(name)) {
            String f7MapCache = getPageCache().get(f7MapCACHEKEY);
            if (StringUtils.isEmpty(f7MapCache)) {
                return;
            }
            Map<String, DimensionScope> multiF7Map = (Map) deSerializedBytes(f7MapCache);
            if (multiF7Map == null) {
                return;
            }
            DimensionScope dimensionScope = multiF7Map.get(name);
            if (dimensionScope == null) {
                return;
            }
            // A cleared OLAP field empties its DimensionScope and drops its JSON selection. The
            // map is written back so later requests see the empty scope.
            dimensionScope.clear();
            getPageCache().remove(name);
            getPageCache().put(f7MapCACHEKEY, toByteSerialized(multiF7Map));
        }
    }

    /**
     * Reacts to changes raised outside beginInit and endInit. A model change resets caches and
     * schemes, an extended model change rebuilds the filter grid, a query type change switches
     * modes, and a scheme change applies that scheme.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        switch (name) {
            case MODEL_DY:
                updateModel(e);
                break;
            case EXT_MODEL:
                updateFilterGrid();
                break;
            case COMBO_FIELD:
                propertyChangedOfCombField();
                break;

            case FILTER_SCHEME:
                overValueByScheme((String) this.getModel().getValue(FILTER_SCHEME));
                break;
            default:
                break;
        }

    }

    /**
     * Shapes data for export. Rows are trimmed to the selection only when some rows are selected
     * and the selection size differs from the page row count; with nothing selected, or a full
     * page selected, every row is exported. For example, with 50 rows per page and selRows [1, 3],
     * only the rows whose fseq is 1 or 3 remain.
     */
    public void preProcessExportData(List<AbstractReportColumn> exportColumns, DynamicObjectCollection data,
                                     NumberFormatProvider numberFormatProvider) {
        ReportList reportList = (ReportList) this.getControl(REPORT_LIST_AP);
        ArrayList selRows = (ArrayList) reportList.getEntryState().get("selRows");
        int pageRows = reportList.getEntryState().getPageRows();
        if (!data.isEmpty() && !selRows.isEmpty() && pageRows != selRows.size()) {
            Iterator<DynamicObject> rowIterator = data.iterator();
            while (rowIterator.hasNext()) {
                DynamicObject dyo = rowIterator.next();
                int fseq = (int) dyo.get("fseq");
                if (!selRows.contains(fseq)) {
                    rowIterator.remove();
                }
            }
        }
        // Unlike packageData, mapped member fields are replaced by the member's own number and
        // name, "number | name", with no parent name for entity values.
        Map<String, String> mappedToCol = getMappedToCol();
        for (DynamicObject dyo : data) {
            for (Map.Entry<String, String> entry : mappedToCol.entrySet()) {
                String field = entry.getKey();
                String entityNum = entry.getValue();
                String modelNum = MemberReader.findModelNumberById(this.getModelId());
                if (StringUtils.isNotEmpty(dyo.getString(field))) {
                    IDNumberTreeNode member = MemberReader.findMemberByNumber(modelNum, entityNum, dyo.getString(field));
                    if (member != IDNumberTreeNode.NotFoundTreeNode) {
                        dyo.set(field, member.getNumber() + " | " + member.getName());
                    }
                }
            }
        }
        // The export is logged after the data has been shaped.
        writeLog(ResManager.loadKDString("导出", "ExtendDataRptFormPlugin_7", "fi-bcm-formplugin", new Object[0]),
                ResManager.loadKDString("导出拓展数据成功", "ExtendDataRptFormPlugin_8", "fi-bcm-formplugin", new Object[0]));
    }


    /**
     * After the report query, a value stored in the thread cache under "amount" is copied to the
     * page cache as "total", and the query is logged.
     */
    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
        Object amount = ThreadCache.get("amount");
        if (amount != null) {
            this.getPageCache().put("total", amount.toString());
        }
        writeLog(ResManager.loadKDString("查询", "ExtendDataRptFormPlugin_9", "fi-bcm-formplugin",
                new Object[0]),
                ResManager.loadKDString("查询拓展数据成功",
                        "ExtendDataRptFormPlugin_10", "fi-bcm-formplugin", new Object[0]));
    }


    /**
     * Builds the custom parameters of the extended-data report query: the extended model, each
     * fixed dimension's selection expanded into members, the process and audit trail numbers, and
     * the model. It reads the extended model, process and audit trail without null checks;
     * queryExtData runs verifyExtQuery first, which rejects any of them being empty.
     */
    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        Map<String, Object> customParam = queryParam.getCustomParam();
        customParam.put("extendsModel", getExtendsModel(((DynamicObject) this.getModel().getValue(EXT_MODEL)).getLong("id")));
        Map<String, Object> dim2Mems = new HashMap<>(16);
        // Each fixed field with a cached JSON selection is expanded into members. Fields without
        // one add nothing, and an expansion that yields no members throws.
        for (String multiDimKey : MULTI_DIM_KEYS) {
            String multiStr = this.getPageCache().get(multiDimKey);
            if (StringUtils.isNotEmpty(multiStr)) {
                List<Map<String, String>> results = (List<Map<String, String>>) SerializationUtils.fromJsonString(multiStr, List.class);
                getAllMembersOfScope(multiDimKey, getModelId(), results, dim2Mems);
            }
        }
        //维度的过程、审计追踪由F7选择获取
        dim2Mems.put(PROCESS_F7, ((DynamicObject) this.getModel().getValue(PROCESS_F7)).getString("number"));
        // Process and audit trail each add just the number of the single member chosen in their
        // F7.
        dim2Mems.put(AUDITTRAIL_F7, ((DynamicObject) this.getModel().getValue(AUDITTRAIL_F7)).getString("number"));
        customParam.put("dim2Mems", dim2Mems);
        customParam.put("model", this.getModel().getValue(MODEL_DY));
        //重构高级过滤的表达式
        QFilter highFilter = getExtHighQFilter();
        // When a filter is built, it replaces any filters already on the query parameter with this
        // single permission and advanced filter.
        if (highFilter != null) {
            //自定义的qfilter
            queryParam.getFilter().setQFilters(Collections.singletonList(highFilter));
        }
    }


    /************************************************public methods**********************************************************/

    /**
     * 体系改变后，获取默认的拓展模型
     *
     * @param modelId
     * @return
     */
    private DynamicObject getDefaultExtendModel(String modelId) {
        // An empty id gives null. Otherwise a non-numeric id makes parseLong throw; callers pass
        // an F7 id or String.valueOf of the cached model id.
        DynamicObject defaultExtendModel = null;
        if (StringUtils.isNotEmpty(modelId)) {
            defaultExtendModel = BusinessDataServiceHelper.loadSingle("bcm_extendsmodel", "id,number,name",
                    new QFilter("model", "=", Long.parseLong(modelId)).and("extendsgroup.grouptype", "in", getNoEquityExtendGroupType()).toArray());
        }
        return defaultExtendModel;
    }


    /**
     * 体系修改，获取动态字段值、缓存体系值
     *
     * @param e 体系值改变后的事件源
     */
    private void updateModel(PropertyChangedArgs e) {
        // A change that clears the model puts the old value back. A real change saves the user's
        // choice, caches the new id, and drops both query flags, so the list and analysis views
        // need a new query. It also clears cached mappings and selections and reloads the scheme
        // combo.
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        //体系改成空值时，恢复原值
        if (newValue == null) {
            this.setValue(MODEL_DY, oldValue);
        } else {
            String modelId = UserSelectUtil.getF7SelectId(this.getView(), MODEL_DY);
            UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
            this.getPageCache().put("KEY_MODEL_ID", modelId);
            this.getPageCache().remove("ext_query");
            this.getPageCache().remove("olap_query");
            handlePageCache(modelId);
            setCombsValueOfScheme(null);
            // Only when the new model has no schemes is the default layout built here. When it has
            // schemes, selecting one in setCombsValueOfScheme can raise the scheme change that
            // applies it.
            if (Boolean.FALSE.toString().equals(this.getPageCache().get("isHaveScheme"))) {
                String queryType = (String) this.getModel().getValue(COMBO_FIELD);
                if (AnalyticsQueryTypeEnum.OlapData.getIndex().equals(queryType)) {
                    createMutiF7();
                } else {
                    // In extended mode the new model's default extended model is set; it may be
                    // null when the model has none.
                    DynamicObject defaultExtendModel = getDefaultExtendModel(modelId);
                    this.getModel().setValue(EXT_MODEL, defaultExtendModel);
                }

            }

        }
    }

    /**
     * 拓展版本获取维度成员，放入dim2Mems
     *
     * @param dimNum
     * @param modelId
     * @param results
     * @param dim2Mems
     */
    private void getAllMembersOfScope(String dimNum, long modelId, List<Map<String, String>> results, Map<String, Object> dim2Mems) {
        // Expands the cached selection of one fixed field into member numbers. The key names the
        // dimension: "mulyear" minus "mul" is "year", which picks the member tree entity through
        // SysDimensionEnum. Entries without a parent id, or with "0", go through
        // getAllMemsByScope; entries with one go through the defined-range helper into ids and
        // then numbers.
        List<String> memNums = new ArrayList<>(10);
        List<String> entIds = new ArrayList<>(10);
        Map<Long, String> id2Nums = new HashMap<>(16);
        String entityName = SysDimensionEnum.getEnumByNumberIgnoreCase(dimNum.replace(MUL_PRE, "")).getMemberTreemodel();
        for (Map<String, String> map : results) {
            String pid = map.get("pid");
            if (StringUtils.isEmpty(pid) || "0".equals(pid)) {
                getAllMemsByScope(map, memNums, entIds, id2Nums, entityName);
                continue;
            }
            Set<Long> memIds = QueryMemberDetailsHelper.getMemberIdsByDefinedRange(entityName,
                    Long.valueOf(Long.parseLong(map.get("id"))),
                    Integer.parseInt(map.get("scope")),
                    Long.toString(modelId),
                    DetailTypeEnum.OTHERS);
            getAllNumsByIds(memIds, memNums, id2Nums, entityName);
        }
        // An empty result throws with the dimension's name, which stops the report query.
        if (id2Nums.size() == 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("当前选择的范围下，%s维度的成员不存在。", "DataQueryAnalyticsPlugin_1", "fi-bcm-formplugin", new Object[0]),
                    DimTypesEnum.getDimTypesEnumByNumber(dimNum.replace(MUL_PRE, "")).getName()));
        }
        // The entity field stores a map from member id to number. Every other field stores a list
        // of numbers, which can hold a number more than once when the ranges of its entries
        // overlap.
        if (MUL_ENTITY_F7.equals(dimNum)) {
            dim2Mems.put(dimNum, id2Nums);
        } else {
            dim2Mems.put(dimNum, memNums);
        }
    }

    /**
     * Opens the modal member F7 for a generated OLAP field; the intercompany dimension uses its
     * own form. The dimension's dseq, the field key as sign, the field's current JSON selection
     * from the page cache and a flag to hide the local radio are passed in. The field key is also
     * the callback id, which closedCallBack matches back to the dimension.
     */
    private void showExtMultiF7(String key, String dimNum) {
        DynamicObject dim = QueryDimensionServiceHelper.getMsgByNumber(this.getModelId(), dimNum);
        FormShowParameter para = new FormShowParameter();
        if (dimNum.equalsIgnoreCase(DimTypesEnum.INTERCOMPANY.getNumber())) {
            para.setFormId("bcm_mulmemberf7_tem_ic");
        } else {
            para.setFormId("bcm_mulmemberf7base_tem");
        }
        para.getOpenStyle().setShowType(ShowType.Modal);
        getPageCache().put("KEY_MODEL_ID", String.valueOf(this.getModelId()));
        Map<String, Object> params = new HashMap<>();
        params.put("dimension",dim.getInt("dseq")+"");
        params.put("sign",key);
        params.put(key, this.getPageCache().get(key));
        params.put("isHiddenLocalradio", Boolean.TRUE.toString());
        para.setCustomParams(params);
        para.setCaption(String.format(ResManager.loadKDString("%s - 成员选择", "ConvertDiffRangePlugin_11", "fi-bcm-formplugin", new Object[0]), dim.getString("name")));
        CloseCallBack closeCallBack = new CloseCallBack(this, key);
        para.setCloseCallBack(closeCallBack);
        this.getView().showForm(para);
    }


    /**
     * 查询类型改变，切换拓展版与多维版界面
     */
    private void propertyChangedOfCombField() {
        // Switching the query type needs a model; without one it only shows a tip and leaves the
        // panels as they are.
        Object value = this.getModel().getValue(MODEL_DY);
        if (value == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "ExtendDataRptFormPlugin_0", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // Selections of both modes are cleared before switching, so no member range from the other
        // mode stays in the page cache.
        clearDimValuesAndCache();
        String queryType = (String) this.getModel().getValue(COMBO_FIELD);
        if (AnalyticsQueryTypeEnum.ExtData.getIndex().equals(queryType)) {
            // Extended mode shows the extended panels and report list, sets the default extended
            // model without raising a change, and rebuilds the grid once explicitly.
            this.getView().setVisible(Boolean.TRUE, EXT_MODEL, EXT_FILTER_AP, REPORT_LIST_AP);
            this.getView().setVisible(Boolean.FALSE, OLAP_PANEL_AP, RESULT_PANEL_AP);
            //设置初始值
            DynamicObject defaultExtendModel = getDefaultExtendModel(String.valueOf(getModelId()));
            if (defaultExtendModel != null) {
                this.updateFieldValueNoProperty(EXT_MODEL, defaultExtendModel);
            }
            this.updateFilterGrid();
            // 初始化报表控件
            ((ReportList) this.getControl(REPORT_LIST_AP)).initEmptyGrid();
        } else {
            // OLAP mode regenerates the member fields with empty scopes and tells the result page
            // to clear its data.
            this.getView().setVisible(Boolean.FALSE, EXT_MODEL, EXT_FILTER_AP, REPORT_LIST_AP);
            this.getView().setVisible(Boolean.TRUE, OLAP_PANEL_AP, RESULT_PANEL_AP);
            this.updateFilterGrid();
            createMutiF7();
            // 通知结果页面清空数据
            CommandParam com = new CommandParam("bcm_dataqueryanalytics", "bcm_query_result", "clearData");
            this.sendMsg(this.getView(), com);
        }
        // The scheme selection is cleared without raising a change, so overValueByScheme does not
        // run and re-apply a scheme of the old type.
        this.updateFieldValueNoProperty(FILTER_SCHEME, null);
    }

    /**
     * 动态生成 多选MEMER F7
     */
    private void createMutiF7() {
        // Rebuilds the OLAP member fields from the model's dimensions in dseq order, one text
        // field per dimension, each with a new empty DimensionScope, so any earlier selection in
        // these fields is dropped.
        long modelId = this.getModelId();
        // A model id of 0 means no model is chosen; nothing is built and the cached scope map
        // stays as it was.
        if (modelId == 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString(
                            "请选择体系。",
                            "ExtendDataRptFormPlugin_0",
                            "fi-bcm-formplugin",
                            new Object[0]));
            return;
        }
        List<DynamicObject> cols = getAllDimensions();
        List<Pair<String, String>> dimensions = new ArrayList<>(10);
        cols.forEach(p -> dimensions.add(Pair.onePair(p.getString("number"), p.getString("name"))));
        Area area = new Area(OLAP_FILTER_AP);
        Map<String, String> sign2DimNumber = new HashMap<>(8);
        Map<String, DimensionScope> f7DimModels = new HashMap<>(8);
        SchemeContext schemeContext = new SchemeContext(modelId);
        dimensions.stream().forEach(p -> {
            // For "Year" the sign is "multiyear"; that sign keys the field, its scope in
            // f7DimModels and its JSON selection in the page cache.
            String sign = SING_PREFIX + p.p1.toLowerCase(Locale.ENGLISH);
            f7DimModels.put(sign, new DimensionScope(String.valueOf(modelId), schemeContext.getDimensionByNumber(p.p1)));
            sign2DimNumber.put(sign, p.p1);
            TextEditElement element = new TextEditElement(p.p2, sign, DimensionServiceHelper.getDimMembEntityNumByDimNum(p.p1));
            Style style = element.getStyle();
            Margin margin = new Margin();
            margin.setTop("1px");
            margin.setBottom("10px");
            margin.setRight("30px");
            style.setMargin(margin);
            // Dimensions in MUSTINPUT get a must-input field; the others may stay empty.
            if (MUSTINPUT.contains(p.p1)) {
                element.setMustInput(true);
            }
            element.setCustomStyle(filap -> {
                FieldAp newfilap = (FieldAp) filap;
                newfilap.setBackColor("#fafafa");
            });
            element.setNumber(p.p1);
            element.setFontSize(12);
            element.setLabelWidth(new LocaleString("50px"));
            element.setWidth(new LocaleString("12%"));
            area.addElement(element);
        });
        // The new map replaces the cached one, so every scope starts empty.
        this.getPageCache().put(f7MapCACHEKEY, toByteSerialized(f7DimModels));
        Page page = new Page();
        page.addArea(area);
        // The page is stored against the view so initialize and onGetControl can find the
        // generated fields on later requests, and then it is pushed to the client.
        this.setPage(getView(), page);
        page.updatePage(this.getView());
    }

    /**
     * 弹出multiple member f7
     *
     * @param key
     */
    private void openDimF7View(String key) {
        // Opens the member F7 of a fixed field. "mul" is removed from the key and the rest is
        // matched to the model's dimensions ignoring case; a key with no dimension does nothing.
        String dimNum = key.replace(MUL_PRE, "");
        Optional<DynamicObject> opDimDy = MemberReader.getDimDyoByModelId(this.getModelId()).values().stream().
                filter(x -> dimNum.equalsIgnoreCase(x.getString("number"))).findFirst();
        if (!opDimDy.isPresent())
            return;
        DynamicObject dimDy = opDimDy.get();
        String name = dimDy.getString("name");
        FormShowParameter para = new FormShowParameter();
        // The internal company dimension uses its own form and gets a sign with the intercompany
        // number appended. A dimension dseq of 0 or less is passed as "-1".
        if ("InternalCompany".equalsIgnoreCase(dimNum)) {
            para.setFormId("bcm_mulmemberf7_tem_ic");
            para.setCustomParam("sign",key+"_"+DimTypesEnum.INTERCOMPANY.getNumber());
        } else {
            para.setFormId("bcm_mulmemberf7base_tem");
            para.setCustomParam("sign",key);
        }
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setCustomParam("dimensionid",dimDy.getLong("id"));
        para.setCustomParam("dimension",dimDy.getInt("dseq")>0?dimDy.getInt("dseq"):"-1");
        para.setCustomParam("KEY_MODEL_ID", this.getPageCache().get("KEY_MODEL_ID"));
        para.setCustomParam("isHiddenLocalradio", Boolean.TRUE.toString());
        para.setCaption(String.format(ResManager.loadKDString("成员选择 - %s", "ExtDimMemberEdit_06", "fi-bcm-formplugin", new Object[0]), name));
        // The field key is the callback id, so closedCallBack routes the result to
        // getAndSetExtF7Value.
        CloseCallBack closeCallBack = new CloseCallBack(this, key);
        para.setCloseCallBack(closeCallBack);
        this.getView().showForm(para);
    }

    /**
     * 设置过滤grid
     **/
    private void setHighFilter() {
        // Any query type other than the extended-data index, including none, configures the OLAP
        // grid.
        String value = (String) this.getModel().getValue(COMBO_FIELD);
        // 拓展版
        if (AnalyticsQueryTypeEnum.ExtData.getIndex().equals(value)) {
            setExtHighFilter();
        } else { // Olap版本高级过滤
            setOlapHighFilter();
        }
    }

    /**
     * Olap版高级过滤
     */
    private void setOlapHighFilter() {
        // Points the grid at the extended data entity and offers one field per dimension, in
        // dimension order, using the positional mapping from getMappedOfDimensions.
        FilterGrid filterGrid = (FilterGrid) this.getView().getControl(FILTER_GRID_AP);
        filterGrid.setEntityNumber("random");
        filterGrid.setEntityNumber("bcm_extenddata");
        List<String> dimNums = (List<String>) (getDims().get("dimsUpperCase"));
        BiMap<String, String> dimNum2Fields = getMappedOfDimensions("bcm_extenddata", dimNums);
        List<String> keys = new ArrayList<>(10);
        for (String dimNum : dimNums) {
            keys.add(dimNum2Fields.get(dimNum));
        }
        filterGrid.setFilterFieldKeys(keys);
    }

    /**
     * Pairs each dimension, in list order, with the first String property of the entity (by
     * lowercase name) that is not yet taken. With dimensions [Entity, Account] and String
     * properties a, b, c in property order, Entity gets a and Account gets b. A dimension left
     * without a property gets no entry.
     */
    private BiMap<String, String> getMappedOfDimensions(String entityName, List<String> dimNums) {
        long modelId = this.getModelId();
        // The result is cached per model only, not per entity; handlePageCache removes it when the
        // model or scheme changes.
        String fieldMappedCache = this.getPageCache().get("field_mapped" + modelId);
        if (StringUtils.isNotEmpty(fieldMappedCache))
            return (BiMap<String, String>) deSerializedBytes(fieldMappedCache);
        DataEntityPropertyCollection properties = EntityMetadataCache.getDataEntityType(entityName).getProperties();
        BiMap<String, String> dimNum2Fields = HashBiMap.create();
        Set<String> sets = new HashSet<>(10);
        for (String dimNum : dimNums) {
            for (IDataEntityProperty property : properties) {
                String name = property.getName().toLowerCase(Locale.ENGLISH);
                // The set lets each property name go to one dimension only. The BiMap needs this,
                // since it rejects a value already bound to another key, and its inverse view is
                // used elsewhere to map fields back to dimensions.
                if (property.getPropertyType() == String.class && sets.add(name)) {
                    dimNum2Fields.put(dimNum, name);
                    break;
                }
            }
        }
        this.getPageCache().put("field_mapped" + modelId, toByteSerialized(dimNum2Fields));
        return dimNum2Fields;
    }


    /**
     * Configures the grid for the chosen extended model; with none chosen, the grid is left
     * unchanged.
     */
    private void setExtHighFilter() {
        Object extendmodel = this.getModel().getValue(EXT_MODEL);
        if (extendmodel != null) {
            FilterGrid filterGrid = (FilterGrid) this.getView().getControl("filtergridap");
            long extendModelId = ((DynamicObject) extendmodel).getLong("id");
            ExtendsModel extendsModel = new ExtendsModel(extendModelId);
            // An equity extended model is cleared from the field and nothing else is set.
            if (ExtendDimGroupType.EQUITY.getIndex().equals(extendsModel.getExtendsGroupType())) {
                this.getModel().setValue(EXT_MODEL, null);
                return;
            }
            // The model is cached under "extendsModel_" plus its id. setExtFilterGridName and
            // getMappedToCol read that entry without loading it, so this method or getExtendsModel
            // must have cached it first.
            this.getView().getPageCache().put("extendsModel_" + extendModelId, toByteSerialized(extendsModel));
            String extendDataEntity = "bcm_extenddata";
            // Extended models of the transaction group type keep their data in the business
            // variant of the extended data entity.
            if (ExtendDimGroupType.TRANSACTION.getIndex().equals(extendsModel.getExtendsGroupType())) {
                extendDataEntity = "bcm_extenddata_bus";
            }
            filterGrid.setEntityNumber("random");
            filterGrid.setEntityNumber(extendDataEntity);

            List<FieldEntry> fieldEntries = extendsModel.getFieldEntry();
            Map<String, String> dimFieldMapped = getDimFieldMapped();
            List<String> keys = new ArrayList<>(10);
            // Dimension fields use the model's dimension-to-column mapping, and extended fields
            // use their own mapped column; field entries of any other type add no key.
            for (FieldEntry fieldEntry : fieldEntries) {
                if (FieldTypeEnum.DIM_FIELD.getType() == fieldEntry.getFieldType()) {
                    String dataField = dimFieldMapped.get(fieldEntry.getDimension().getNumber());
                    keys.add(dataField);
                } else if (FieldTypeEnum.EXT_FIELD.getType() == fieldEntry.getFieldType()) {
                    String dataField = fieldEntry.getExtField().getMapped();
                    keys.add(dataField);
                }
            }
            filterGrid.setFilterFieldKeys(keys);
        }
    }


    /**
     * Removes, in place, the compare types of each filter column whose id is not in conditions. An
     * entry can be a CompareTypeDto or a LinkedHashMap with an "id" key, and both forms are
     * checked.
     */
    private void filterCondition(List<Map<String, Object>> filterColumns) {
        for (Map<String, Object> map : filterColumns) {
            ArrayList compareTypes = (ArrayList) map.get("compareTypes");
            Iterator iterator = compareTypes.iterator();
            while (iterator.hasNext()) {
                Object obj = iterator.next();
                if (obj instanceof CompareTypeDto) {
                    CompareTypeDto compareType = (CompareTypeDto) obj;
                    if (!this.conditions.contains(compareType.getId())) {
                        iterator.remove();
                    }
                } else {
                    if (!this.conditions.contains(((LinkedHashMap) obj).get("id"))) {
                        iterator.remove();
                    }
                }
            }
        }
    }

    /**
     * 根据拓展模型获得维度字段的映射信息
     */
    private Map<String, String> getDimFieldMapped() {
        // Maps each dimension number of the model to its data column. The query result is cached
        // per model under "dimMapping_" plus the id. A dimension with no mapped column falls back
        // to the sign of its system dimension enum, and "org" always maps to itself.
        Map<String, String> fieldMapped = Maps.newLinkedHashMap();
        long modelId = this.getModelId();
        QFilter filter = new QFilter(MODEL_DY, "=", modelId);
        String mappingStr = this.getPageCache().get("dimMapping_" + modelId);
        Map<String, String> dimsLoadMap;
        if (StringUtils.isEmpty(mappingStr)) {
            // Collectors.toMap throws if two rows share a number.
            dimsLoadMap = QueryServiceHelper.query("bcm_dimension", "number, fieldmapped", new QFilter[]{filter}).stream()
                    .collect(Collectors.toMap(dynamicObject -> dynamicObject.getString("number"),
                            dynamicObject -> dynamicObject.getString("fieldmapped")));
            this.getPageCache().put("dimMapping_" + modelId, toByteSerialized(dimsLoadMap));
        } else
            dimsLoadMap = (Map<String, String>) deSerializedBytes(mappingStr);
        dimsLoadMap.forEach((k, v) -> {
            String mapped = v;
            if (StringUtils.isEmpty(v)) {
                mapped = SysDimensionEnum.getEnumByNumber(k).getSign();
            }
            fieldMapped.put(k, mapped);
        });
        fieldMapped.put(ORG, ORG);
        return fieldMapped;
    }

    /**
     * 过滤grid 维度设置对应的中文
     *
     * @param
     * @return void
     */
    private void setFilterGridName() {
        // Uses the same mode choice as setHighFilter. It must run after the grid's fields are set,
        // because it renames the columns the grid then offers.
        String value = (String) this.getModel().getValue(COMBO_FIELD);
        // 拓展版
        if (AnalyticsQueryTypeEnum.ExtData.getIndex().equals(value)) {
            setExtFilterGridName();
        } else { // Olap版
            setOlapFilterGridName();
        }
    }

    /**
     * 多维分析-高级过滤显示维度字段名和编码
     */
    private void setOlapFilterGridName() {
        // Captions each OLAP filter column as "number-name" of its dimension, for example
        // "Account-" followed by that dimension's name. A column's field is mapped back to its
        // dimension through the inverse of getMappedOfDimensions; columns that map to no dimension
        // keep their caption.
        Map<String, Object> dims = getDims();
        List<Pair<String, String>> allDimensions = (List<Pair<String, String>>) (dims.get("dimNum2Names"));
        List<String> dimNums = (List<String>) dims.get("dimsUpperCase");
        Map<String, String> markToNumber = new HashMap<>(16);
        for (Pair<String, String> dim : allDimensions) {
            markToNumber.put(dim.p1, dim.p1 + "-" + dim.p2);
        }
        FilterGrid filterGrid = (FilterGrid) this.getView().getControl("filtergridap");
        BiMap<String, String> dimNum2Fields = getMappedOfDimensions("bcm_extenddata", dimNums);
        BiMap<String, String> field2dimNums = dimNum2Fields.inverse();
        List<Map<String, Object>> filterColumns = filterGrid.getFilterColumns();
        for (Map<String, Object> col : filterColumns) {
            // compute returns the field name unchanged; it is used only to run setColName for each
            // column.
            col.compute("fieldName", (kFN, vFN) -> {
                String value = markToNumber.get(field2dimNums.get(vFN));
                if (value != null) {
                    setColName(col, value);
                }
                return vFN;
            });
        }
        this.filterCondition(filterColumns);
    }

    /**
     * 拓展模型-高级过滤显示字段名和编码
     */
    private void setExtFilterGridName() {
        // Captions each extended filter column with the field number and name, worded as a
        // dimension member number for dimension columns and as an extended field value otherwise.
        // It reads the extended model from the page cache entry setExtHighFilter writes.
        Object extendmodel = this.getModel().getValue(EXT_MODEL);
        if (extendmodel != null) {
            long extendModelId = ((DynamicObject) extendmodel).getLong("id");
            ExtendsModel extendsModel = (ExtendsModel) deSerializedBytes(this.getPageCache().get("extendsModel_" + extendModelId));
            List<FieldEntry> fieldEntries = extendsModel.getFieldEntry();
            Map<String, String> dimFieldMapped = this.getDimFieldMapped();
            Map<String, String> markToNumber = new HashMap<>(16);
            for (FieldEntry fieldEntry : fieldEntries) {
                String dataField = "";
                if (FieldTypeEnum.DIM_FIELD.getType() == fieldEntry.getFieldType()) {
                    dataField = dimFieldMapped.get(fieldEntry.getDimension().getNumber());
                } else if (FieldTypeEnum.EXT_FIELD.getType() == fieldEntry.getFieldType()) {
                    dataField = fieldEntry.getExtField().getMapped();
                }
                markToNumber.put(dataField, fieldEntry.getNumber() + "-" + fieldEntry.getName());
            }

            FilterGrid filterGrid = (FilterGrid) this.getView().getControl(FILTER_GRID_AP);
            List<Map<String, Object>> filterColumns = filterGrid.getFilterColumns();
            for (Map<String, Object> col : filterColumns) {
                col.compute("fieldName", (kFN, vFN) -> {
                    String value = markToNumber.get(vFN);
                    if (value != null) {
                        // A column counts as a dimension column when its field is one of the
                        // mapped dimension columns.
                        setColName(col, dimFieldMapped.containsValue(vFN) ? String.format(ResManager.loadKDString("%s 维度成员编码", "ExtendDataRptFormPlugin_1", "fi-bcm-formplugin", new Object[0]),
                                value) : String.format(ResManager.loadKDString("%s 拓展字段值", "ExtendDataRptFormPlugin_2", "fi-bcm-formplugin", new Object[0]), value));
                    }
                    return vFN;
                });
            }
            this.filterCondition(filterColumns);

        }
    }


    /**
     * 根据高级过滤条件和数据权限构造QFilter
     *
     * @param filterGridName 高级过滤控件名称
     * @param entityName     实体名称
     * @param userId         用户id
     * @param appNum         当前应用ID
     * @return QFilter
     */
    private QFilter getQFilterByFilterCondition(String filterGridName, String entityName, long userId, String appNum) {
        // Turns the grid's filter rows into a data rule, lets the permission utility build the
        // QFilter for the user and app, and then adapts it to the entity. With no rows, the rule
        // string stays empty. Callers check the result for null and, in OLAP mode, also for an
        // empty string.
        FilterGrid filterGrid = (FilterGrid) this.getControl(filterGridName);
        FilterCondition fc = filterGrid.getFilterGridState().getFilterCondition();
        String ruleStr = "";
        if (fc != null && !CollectionUtils.isEmpty(fc.getFilterRow())) {
            ruleStr = SerializationUtils.toJsonString(fc);
        }

        DataRuleResult dataRuleResult = new DataRuleResult();
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
        String checkPermOrgKey = PermCommonUtil.getCheckPermOrg(dataEntityType);
        // An entity with no permission org key is marked as needing no dimension control.
        if (StringUtils.isEmpty(checkPermOrgKey)) {
            dataRuleResult.setNeedDimCtrl(false);
        }
        DataRuleSingleResult drsr = new DataRuleSingleResult();
        drsr.setFilterJson(ruleStr);
        dataRuleResult.getSingleResultList().add(drsr);
        QFilter qfilter = PermCommonUtil.convertDataRuleResultToQFilter(dataRuleResult, userId, appNum, entityName);
        return PermCommonUtil.convertQFilter(entityName, qfilter);
    }

    /**
     * 动态构造报表列
     *
     * @return
     */
    private ReportColumn addDefineColumn(String label, LocaleString localeString, String type) {
        // Builds a centered report column 100px wide. A "decimal" column becomes a
        // DecimalReportColumn with scale 16, zero scale hidden and summary type 1; "text" and
        // "date" columns stay plain ReportColumns.
        ReportColumn reportColumn = new ReportColumn();
        if ("decimal".equals(type)) {
            reportColumn = new DecimalReportColumn();
            reportColumn.setScale(16);
            reportColumn.setNoDisplayScaleZero(true);
            ((DecimalReportColumn) reportColumn).setSummary(1);
        }
        reportColumn.setCaption(localeString);
        reportColumn.setWidth(new LocaleString("100px"));
        reportColumn.setFieldKey(label);
        reportColumn.setFieldType(type);
        ColumnStyle columnStyle = new ColumnStyle();
        columnStyle.setTextAlign("center");
        reportColumn.setStyle(columnStyle);
        return reportColumn;
    }

    /**
     * 获取非股权组类型的扩展模型
     *
     * @return 组类型标识
     */
    private List<String> getNoEquityExtendGroupType() {
        // Index values of every group type except equity, used to keep equity extended models out
        // of both the F7 list and the default choice.
        return Arrays.stream(ExtendDimGroupType.values()).filter(value -> value != ExtendDimGroupType.EQUITY)
                .map(ExtendDimGroupType::getIndex).collect(Collectors.toList());
    }

    /**
     * 初始化界面的一些框，刚进界面时不显示
     */
    private void setVisiableOfPanelAp() {
        // Hides the extended panels, light analysis, high filter, open icon, retract button and
        // report list on first load; the click and mode handlers show them again.
        this.getView().setVisible(Boolean.FALSE, EXT_MODEL, EXT_FILTER_AP, LIGHT_ANALYTICS_AP, HEIG_FILTER_AP, OPEN_AP, RETRACT_BTN, REPORT_LIST_AP);
    }


    private void setColName(Map<String, Object> col, String name) {
        // Replaces the column caption with the locale value of a LocaleString built from the text.
        col.compute("fieldCaption", (kFC, vFC) -> {
            return new LocaleString(name).getLocaleValue();
        });
    }


    @Override
    public AbstractFormPlugin getPlugin() {
        return this;
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // This class implements DynamicPage, so this branch is always taken: the form gets a clone
        // of the original entity type rather than the original itself, and a failed clone becomes
        // a RuntimeException.
        if (this instanceof DynamicPage) {
            try {
                MainEntityType copy = (MainEntityType) e.getOriginalEntityType().clone();
                e.setNewEntityType(copy);
            } catch (CloneNotSupportedException ex) {
                throw new RuntimeException(ex);
            }
        } else {
            super.getEntityType(e);
        }
    }


    @Override
    public boolean needCache() {
        return Boolean.FALSE;
    }

    /**
     * 获取拓展字段信息
     *
     * @param extId
     * @return
     */
    private ExtendsModel getExtendsModel(long extId) {
        // Loads the extended model once per id into the page cache and always returns a copy
        // deserialized from that cache, so changes made to the returned object are not kept.
        String extStr = this.getView().getPageCache().get("extendsModel_" + extId);
        if (StringUtils.isEmpty(extStr)) {
            ExtendsModel extendsModel = new ExtendsModel(extId);
            this.getView().getPageCache().put("extendsModel_" + extId, toByteSerialized(extendsModel));
        }
        return (ExtendsModel) deSerializedBytes(this.getView().getPageCache().get("extendsModel_" + extId));
    }


    /**
     * 根据不同的范围获取所有的成员，包含成员id 和 编码
     *
     * @param memScope 维度id和范围
     */
    private void getAllMemsByScope(Map<String, String> memScope, List<String> entNums, List<String> entIds, Map<Long, String> id2Nums, String entityName) {
        // A scope of "10" adds only the listed member itself, taken straight from the map. Any
        // other scope asks QueryMemberDetailsHelper for the members in that range and adds its
        // numbers, ids and id-to-number map.
        String scopeValue = memScope.get("scope");
        if ("10".equals(scopeValue)) {
            String number = memScope.get("number");
            Long id = Long.parseLong(memScope.get("id"));
            entNums.add(memScope.get("number"));
            entIds.add(memScope.get("id"));
            id2Nums.put(id, number);
        } else {
            Map<String, Object> result = QueryMemberDetailsHelper.getMemberInfoByRange(entityName, Long.parseLong(memScope.get("id")),
                    memScope.get("number"), Integer.parseInt(scopeValue), String.valueOf(this.getModelId()));
            entNums.addAll((Set<String>) (result.get("numbers")));
            entIds.addAll((Set<String>) (result.get("ids")));
            id2Nums.putAll((Map<Long, String>) (result.get("id2Nums")));
        }
    }

    /**
     * 根据成员id获取所有编码
     *
     * @param entIds
     * @param entNums
     * @param id2Nums
     */
    private void getAllNumsByIds(Set<Long> entIds, List<String> entNums, Map<Long, String> id2Nums, String entityName) {
        // Looks up the numbers of the given ids and adds each to the number list and the id map;
        // ids with no row add nothing.
        QFilter qf = new QFilter("id", "in", entIds);
        // The id lookup reads the member tree of the given dimension.
        DynamicObjectCollection result = QueryServiceHelper.query(entityName, "id, number, storagetype", qf.toArray());
        result.forEach(x -> {
            String number = x.getString("number");
            Long id = x.getLong("id");
            entNums.add(number);
            id2Nums.put(id, number);
        });
    }

    /**
     * 写系统日志
     *
     * @param opName        操作名称
     * @param opDescription 操作详情
     */
    private void writeLog(String opName, String opDescription) {
        // Builds a log entry for the current model and this form's entity and hands it to the log
        // service.
        ILogService logService = ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescription, getModelId(),
                this.getModel().getDataEntityType().getName());
        logService.addLog(logInfo);
    }

    /**
     * 获取维度成员字段与前台字段映射
     *
     * @return 维度成员字段与前台字段映射
     */
    private Map<String, String> getMappedToCol() {
        // Built only when empty, so it keeps the mapping of the extended model that was current
        // when it was built, until updateFilterGrid clears it.
        if (mappedToCol.isEmpty()) {
            Map<String, String> dimFieldMapped = getDimFieldMapped();
            Object extendmodel = this.getModel().getValue(EXT_MODEL);
            // Each dimension field of the cached extended model maps its data column to the
            // dimension number; this needs the page cache entry for the extended model to exist.
            if (extendmodel != null) {
                long extendModelId = ((DynamicObject) extendmodel).getLong("id");
                ExtendsModel extendsModel = (ExtendsModel) deSerializedBytes(this.getPageCache().get("extendsModel_" + extendModelId));
                List<DimFieldEntry> dimFieldEntry = extendsModel.getDimFieldEntry();
                for (DimFieldEntry fieldEntry : dimFieldEntry) {
                    String mapped = dimFieldMapped.get(fieldEntry.getDimension().getNumber());
                    mappedToCol.put(mapped, fieldEntry.getDimension().getNumber());
                }
            }
            // Both org columns hold entity member numbers.
            mappedToCol.put("src_entity", DimTypesEnum.ENTITY.getNumber());
            mappedToCol.put(ORG, DimTypesEnum.ENTITY.getNumber());
            // Each fixed dimension other than entity maps its "_fix" column: "mulyear" becomes
            // "year", then "year_fix", which maps to the system dimension number.
            for (String dimKey : MULTI_DIM_KEYS) {
                dimKey = dimKey.replace(MUL_PRE, "");
                if (dimKey.equals(DimTypesEnum.ENTITY.getNumber().toLowerCase(Locale.ENGLISH))) {
                    continue;
                }
                if (SysDimensionEnum.getEnumByLowerCaseNumber(dimKey) != null) {
                    mappedToCol.put(dimKey.toLowerCase(Locale.ENGLISH) + FIX_SUF, SysDimensionEnum.getEnumByLowerCaseNumber(dimKey).getNumber());
                }

            }
        }
        return mappedToCol;
    }


    /**
     * 获取ext的高级过滤条件
     *
     * @return 组织权限+高级过滤
     */
    private QFilter getExtHighQFilter() {
        // Picks the extended data entity of the chosen extended model (the business variant for
        // the transaction group) and builds the permission and advanced filter for the current
        // user on it. An extended model must be set.
        DynamicObject extDy = (DynamicObject) this.getModel().getValue(EXT_MODEL);
        long extendModelId = extDy.getLong("id");
        ExtendsModel extModel = getExtendsModel(extendModelId);
        String extendDataEntity = "bcm_extenddata";
        if (ExtendDimGroupType.TRANSACTION.getIndex().equals(extModel.getExtendsGroupType())) {
            extendDataEntity = "bcm_extenddata_bus";
        }
        //添加权限限制 当前用户只能看有权限的实体的数据（权限+高级过滤）
        return getQFilterByFilterCondition(FILTER_GRID_AP, extendDataEntity, RequestContext.get().getCurrUserId(), getApplicationType().getAppnum());
    }


    /**
     * 根据高级过滤条件缩小olap报表各维度的成员值集合
     *
     * @param qFilter query filter from advanced query filter
     * @param paramValues query params
     */
    private void setOlapHighQFilter(QFilter qFilter, Map<String, Object> paramValues) {
        // Narrows the member sets in paramValues by reading the filter string as groups of four
        // space-separated tokens: field, operator, value and joiner. Each field is mapped back to
        // its dimension through the inverse of getMappedOfDimensions.
        String[] arrays = qFilter.toString().split(" ");
        //解析高级过滤条件
        if (arrays.length > 0) {
            List<String> dimNums = (List<String>) getDims().get("dimsUpperCase");
            BiMap<String, String> fields2Dims = getMappedOfDimensions("bcm_extenddata", dimNums).inverse();
            // For "f1 = 'A' AND f2 IN ('B','C')" the steps are i = 0 with f1, "=" and 'A', then i
            // = 4 with f2, "IN" and ('B','C'); the joiner token is skipped.
            for (int i = 0; i < arrays.length; i += 4) {
                /* 全部成员，检索过滤成员，缩小范围 */
                Set<String> nums = (Set<String>) paramValues.get(fields2Dims.get(arrays[i]));
                // A dimension with no selection starts from every cached member of its tree, or
                // from an empty set when none are cached; an empty set is left as it is.
                if (CollectionUtils.isEmpty(nums)) {
                    String entityNumber = SysDimensionEnum.getMemberTreemodelByNumber(fields2Dims.get(arrays[i]));
                    Map<Long, IDNumberTreeNode> allNodeFromCache = MemberReader.getAllNodeFromCache(entityNumber, getModelId());
                    if (allNodeFromCache != null) {
                        nums = allNodeFromCache.values().stream().map(x -> x.getNumber()).collect(Collectors.toSet());
                    } else {
                        nums = new HashSet<>(0);
                    }
                }
                if (nums.size() > 0) {
                    //"=","like","in"
                    String logic = arrays[i + 1];
                    // The equal operator keeps members equal to the value ignoring case. IN strips
                    // the parentheses, splits on commas, removes quotes and keeps exact matches,
                    // so ('B','C') keeps only B and C. Any other operator strips quotes and
                    // percent signs and keeps members containing the value.
                    if ("=".equalsIgnoreCase(logic)) {
                        String value = arrays[i + 2].replace("'", "");
                        paramValues.put(fields2Dims.get(arrays[i]), nums.stream().filter(x -> x.equalsIgnoreCase(value)).collect(Collectors.toSet()));
                    } else if ("IN".equalsIgnoreCase(logic)) {
                        String value = arrays[i + 2];
                        Set<String> values = Sets.newHashSet(value.substring(1, value.length() - 1).split(","));
                        Set<String> trueValues = values.stream().map(x -> x.replace("\'", "")).collect(Collectors.toSet());
                        paramValues.put(fields2Dims.get(arrays[i]), nums.stream().filter(x -> trueValues.contains(x)).collect(Collectors.toSet()));
                    } else {
                        String value = arrays[i + 2].replace("\'", "").replace("%", "");
                        paramValues.put(fields2Dims.get(arrays[i]), nums.stream().filter(x -> x.contains(value)).collect(Collectors.toSet()));
                    }
                }
            }
        }

    }


    /**
     * 设置拓展维度成员的值、修改pagecache
     */
    private void getAndSetExtF7Value(String actionId, ClosedCallBackEvent evt) {
        // No return data means the F7 was closed without a result, so the field keeps its value.
        Object returnData = evt.getReturnData();
        if (returnData == null)
            return;

        DynamicObjectCollection memScopes = (DynamicObjectCollection) evt.getReturnData();
        setAndCacheExtDimsValue(actionId, memScopes);
    }

    /**
     * 拓展版本，由于user控件的变更，修改this.pageCache和view视图值，用于刷新视图显示
     *
     * @param actionId  维度的标识
     * @param memScopes 维度成员范围
     */
    private void setAndCacheExtDimsValue(String actionId, DynamicObjectCollection memScopes) {
        // An empty result clears the field and caches an empty string, which verifyExtQuery treats
        // as no selection.
        if (memScopes == null || memScopes.size() == 0) {
            this.getModel().setValue(actionId, "");
            this.getPageCache().put(actionId, "");
        } else {
            StringBuilder sb = new StringBuilder();
            List<Map<String, String>> list = new ArrayList<>(10);
            for (DynamicObject dot : memScopes) {
                Map<String, String> map = new HashMap<>(16);
                // Returned rows are read by position: 2 is number, 3 name, 4 id, 5 scope and 6
                // parent id. Each row becomes one JSON map, with the field key added.
                map.put("id", dot.get(4).toString());
                map.put("scope", dot.get(5).toString());
                map.put("number", dot.get(2).toString());
                map.put("name", dot.get(3).toString());
                map.put("pid", dot.get(6).toString());
                buildPageViewShowName(sb, dot.get(3).toString(), dot.getInt(5));
                map.put("dimKey", actionId);
                list.add(map);

            }
            // The display text lists the names separated by commas, with the last comma removed,
            // for example "A,B" for two single members. A member with another range gets the range
            // name after it.
            if (StringUtils.isEmpty(sb.toString())) {
                this.getModel().setValue(actionId, sb.toString());
                this.getPageCache().remove(actionId);
            } else {
                this.getModel().setValue(actionId, sb.substring(0, sb.length() - 1));
                this.getPageCache().put(actionId, SerializationUtils.toJsonString(list));
            }
        }
    }

    /**
     * 设置olap版本的维度多选按钮显示效果以及将多选范围缓存
     *
     * @param actionId 维度标识
     * @param doc      选择成员后的返回动态对象集合
     */
    private void setAndCacheOlapDimValue(String actionId, DynamicObjectCollection doc) {
        // Reads the scope map from the cache, so createMutiF7 must have run for this model; the
        // field's scope is emptied before the new ranges are added.
        Map<String, DimensionScope> f7DimModels = (Map<String, DimensionScope>) deSerializedBytes(this.getPageCache().get(f7MapCACHEKEY));
        DimensionScope dimScope = f7DimModels.get(actionId);
        //先清空之前的缓存范围
        dimScope.clear();
        if (doc == null || doc.size() == 0) {
            this.getModel().setValue(actionId, "");
            this.getPageCache().put(actionId, "");
        } else {
            List<Map<String, String>> list = new ArrayList<>(10);
            for (DynamicObject dyn : doc) {
                // Each returned row adds its id and scope to the DimensionScope, and the field
                // shows the scope's text after each addition, so it ends showing all ranges. The
                // same rows go to the page cache as JSON.
                long id = dyn.getLong(4);
                int scope = dyn.getInt(5);
                dimScope.addDimeMemRange(id, scope);
                this.getModel().setValue(actionId, dimScope.toString());
                Map<String, String> map = new HashMap<>(16);
                map.put("id", dyn.get(4).toString());
                map.put("scope", dyn.get(5).toString());
                map.put("number", dyn.get(2).toString());
                map.put("name", dyn.get(3).toString());
                map.put("pid", dyn.get(6).toString());
                list.add(map);
            }
            if (list.size() == 0) {
                this.getPageCache().remove(actionId);
            } else {
                this.getPageCache().put(actionId, SerializationUtils.toJsonString(list));
            }
            // The map is written back so the query sees the new scope.
            this.getPageCache().put(f7MapCACHEKEY, toByteSerialized(f7DimModels));
        }
    }

    private void getAndSetOlapF7Value(String actionId, ClosedCallBackEvent evt) {
        // The result is applied only when the thread cache holds "okbtn" in this request;
        // otherwise the field keeps its value.
        if (ThreadCache.get("okbtn") == null) {
            return;
        }
        DynamicObjectCollection doc = (DynamicObjectCollection) evt.getReturnData();
        setAndCacheOlapDimValue(actionId, doc);
    }

    /**
     * 拓展版本数据查询
     */
    private void queryExtData() {
        // Checks the inputs, builds the report columns and starts the search, opens the analysis
        // view, and finally sets the flag jumpIntoAnalysis needs before it allows switching views.
        String msg = verifyExtQuery();
        if (StringUtils.isNotEmpty(msg)) {
            this.getView().showTipNotification(msg);
            return;
        }
        queryAndPackageExtDataColumns();
        this.showAnalysisView();
        this.getPageCache().put("ext_query", Boolean.TRUE.toString());
    }

    /**
     * 拓展数据查询数据分析
     */
    private void showAnalysisView() {
        // Opens the pivot form inside the light analysis panel for the extended data. Its
        // dimensions are the fixed fields plus "mul" and each lowercase dimension number of the
        // extended model, so a dimension numbered Dept becomes "muldept". Fields without a cached
        // selection get an empty range list.
        ExtendsModel extendsModel = getExtendsModel(((DynamicObject) this.getModel().getValue(EXT_MODEL)).getLong("id"));
        Set<String> multiDims = Sets.newHashSet(MULTI_DIM_KEYS);
        List<DimFieldEntry> dimFieldEntry = extendsModel.getDimFieldEntry();
        for (DimFieldEntry fieldEntry : dimFieldEntry) {
            multiDims.add(MUL_PRE + fieldEntry.getDimension().getNumber().toLowerCase(Locale.ENGLISH));
        }
        Map<String, Object> dimMap = getDimMap(multiDims, true);
        FormShowParameter fs = new FormShowParameter();
        fs.setFormId("far_pivot");
        fs.getOpenStyle().setShowType(ShowType.InContainer);
        fs.getOpenStyle().setTargetKey(LIGHT_ANALYTICS_AP);
        fs.setCustomParam("onlyAnalysis", Boolean.TRUE);
        QFilter highFilter = getExtHighQFilter();
        if (highFilter != null)
            fs.setCustomParam("filter", highFilter.toSerializedString());
        fs.setCustomParam("modelId", getModelId());
        fs.setCustomParam("dimMap", dimMap.get("dim"));
        fs.setCustomParam("dproMap", dimMap.get("pro"));
        List<ExtFieldEntry> extFieldEntries = extendsModel.getExtFieldEntry();
        // The measure set passed to the pivot is the numbers of the extended model's extended
        // fields.
        fs.setCustomParam("fmoney", extFieldEntries.stream().map(x -> ((ExtField) x.get("extfield")).get("number").toString()).collect(Collectors.toSet()));
        fs.setCustomParam("extendsModelId", extendsModel.getId());
        fs.setCustomParam("extendsModelNumber", extendsModel.getNumber());
        fs.setCustomParam("type", AnalyticsQueryTypeEnum.ExtData.getIndex());
        // Closing the pivot returns "close", which closes this form as well.
        fs.setCloseCallBack(new CloseCallBack(this, "close"));
        this.getView().showForm(fs);
    }

    /**
     * 获取拓展版本报表列以及导数据显示
     */
    private void queryAndPackageExtDataColumns() {
        // Adds the report columns for this query and then asks the report filter to search. The
        // columns are org, source org, one "_fix" column per fixed dimension except entity, and
        // one column per field entry of the extended model.
        DynamicObject extDy = (DynamicObject) this.getModel().getValue(EXT_MODEL);
        long extendModelId = extDy.getLong("id");
        ReportList reportList = (ReportList) this.getControl(REPORT_LIST_AP);
        try {
            // A failure to select all rows is logged and does not stop the query.
            reportList.setSelectedAll(true);
        } catch (Throwable e) {
            LOG.error(e.getMessage(), e);
        }
        List<AbstractReportColumn> columns = reportList.getColumns();
        ExtendsModel extendsModel = getExtendsModel(extendModelId);
        Map<String, String> dimFieldMapped = getDimFieldMapped();
        columns.add(addDefineColumn(ORG, new LocaleString(ResManager.loadKDString("组织",
                "ExtendDataRptFormPlugin_11", "fi-bcm-formplugin", new Object[0])), "text"));
        columns.add(addDefineColumn("src_entity", new LocaleString(ResManager.loadKDString("来源组织",
                "ExtendDataRptFormPlugin_4", "fi-bcm-formplugin", new Object[0])), "text"));

        for (String dimKey : MULTI_DIM_KEYS) {
            dimKey = dimKey.replace(MUL_PRE, "");
            if (dimKey.equals(DimTypesEnum.ENTITY.getNumber().toLowerCase(Locale.ENGLISH))) {
                continue;
            }
            columns.add(addDefineColumn(dimKey.toLowerCase(Locale.ENGLISH) + FIX_SUF,
                    new LocaleString(MemberReader.getDimensionNameById(MemberReader.getDimensionIdByNum(getModelId(), DimEntityNumEnum.getNumberByLowercaseNumber(dimKey)))),
                    "text"));
        }
        //添加组件Column
        for (FieldEntry fieldEntry : extendsModel.getFieldEntry()) {
            ReportColumn reportColumn;
            if (FieldTypeEnum.DIM_FIELD.getType() == fieldEntry.getFieldType()) {
                String name = fieldEntry.getDimension().getName();
                reportColumn = addDefineColumn(dimFieldMapped.get(fieldEntry.getDimension().getNumber()), new LocaleString(name), "text");
            } else {
                ExtField extField = fieldEntry.getExtField();
                // An extended field's column type follows its mapped column name: names containing
                // "numext" become decimal, names containing "dateext" become date, and all others
                // become text.
                if (extField.getMapped().contains("numext")) {
                    reportColumn = addDefineColumn(extField.getMapped(), new LocaleString(extField.getName()), "decimal");
                } else if (extField.getMapped().contains("dateext")) {
                    reportColumn = addDefineColumn(extField.getMapped(), new LocaleString(extField.getName()), "date");
                } else {
                    reportColumn = addDefineColumn(extField.getMapped(), new LocaleString(extField.getName()), "text");
                }
            }
            columns.add(reportColumn);
        }
        ReportFilter filter = (ReportFilter) this.getControl("reportfilterap");
        filter.search();
    }


    /**
     * 查询时候，判断必填值是否填写
     */
    private String verifyExtQuery() {
        // Returns the first failed check as a message, or an empty string when all pass. The
        // checks run in order: model, extended model, a selection in every fixed field, process,
        // audit trail, and no two extended fields mapped to the same column.
        Object model = this.getModel().getValue(MODEL_DY);
        if (model == null) {
            return ResManager.loadKDString("请选择体系。", "ExtendDataRptFormPlugin_0",
                    "fi-bcm-formplugin", new Object[0]);
        }

        Object extModel = this.getModel().getValue(EXT_MODEL);
        if (extModel == null) {
            return ResManager.loadKDString("请选择拓展模型。", "DataQueryAnalyticsPlugin_2", "fi-bcm-formplugin", new Object[0]);
        }
        for (String ele : MULTI_DIM_KEYS) {
            if (StringUtils.isEmpty(this.getPageCache().get(ele))) {
                ele = ele.replace(MUL_PRE, "");
                return String.format(ResManager.loadKDString("请选择%s", "ExtendDataRptFormPlugin_3",
                        "fi-bcm-formplugin", new Object[0]), DimTypesEnum.getDimTypesEnumByNumber(ele).getName());
            }
        }
        if (this.getModel().getValue(PROCESS_F7) == null) {
            return String.format(ResManager.loadKDString("请选择%s", "ExtendDataRptFormPlugin_3",
                    "fi-bcm-formplugin", new Object[0]), DimTypesEnum.PROCESS.getName());
        }
        if (this.getModel().getValue(AUDITTRAIL_F7) == null) {
            return String.format(ResManager.loadKDString("请选择%s", "ExtendDataRptFormPlugin_3",
                    "fi-bcm-formplugin", new Object[0]), DimTypesEnum.AUDITTRIAL.getName());
        }
        ExtendsModel extendsModel = getExtendsModel(((DynamicObject) this.getModel().getValue(EXT_MODEL)).getLong("id"));
        Object extendmodel = this.getModel().getValue(EXT_MODEL);
        if (extendmodel != null) {
            List<FieldEntry> fieldEntries = extendsModel.getFieldEntry();
            Set<String> fieldMaps = new HashSet<>();
            for (FieldEntry fieldEntry : fieldEntries) {
                if (FieldTypeEnum.EXT_FIELD.getType() == fieldEntry.getFieldType()) {
                    // For example, two extended fields both mapped to the same data column fail
                    // here.
                    if (!fieldMaps.add(fieldEntry.getExtField().getMapped())) {
                        return ResManager.loadKDString("拓展模型字段与后台物理表字段映射存在重复错误。", "ExtendDataRptFormPlugin_5", "fi-bcm-formplugin", new Object[0]);
                    }
                }
            }
        }
        return "";
    }

    /**
     * 多维分析报表查询
     */
    private void queryOlapData() {
        // Checks the inputs, opens the pivot before building the result tab, and marks the OLAP
        // query as done for jumpIntoAnalysis.
        String msg = verifyOlapQuery();
        if (StringUtils.isNotEmpty(msg)) {
            this.getView().showTipNotification(msg);
            return;
        }
        this.showAnalysisViewOfOlap();
        this.queryAndPackageOlapDataColumns();
        this.getPageCache().put("olap_query", Boolean.TRUE.toString());
    }

    /**
     * 校验查询值，若不满足条件，则给出提示信息
     *
     * @return 若不满足条件，返回提示信息
     */
    private String verifyOlapQuery() {
        // Checks only the model and the text of each MUSTINPUT field ("multi" plus the lowercase
        // number); members are resolved later.
        if (this.getModel().getValue(MODEL_DY) == null) {
            return ResManager.loadKDString("请选择体系。", "ExtendDataRptFormPlugin_0",
                    "fi-bcm-formplugin", new Object[0]);
        }
        for (String dim : MUSTINPUT) {
            String value = (String) this.getModel().getValue(SING_PREFIX + dim.toLowerCase(Locale.ENGLISH));
            if (StringUtils.isEmpty(value)) {
                return String.format(ResManager.loadKDString("请选择%s", "ExtendDataRptFormPlugin_3",
                        "fi-bcm-formplugin", new Object[0]), DimTypesEnum.getDimTypesEnumByNumber(dim).getName());
            }

        }
        return "";
    }

    /**
     * getOLAP版本查询数据并封装显示数据
     */
    private void queryAndPackageOlapDataColumns() {
        // Resolves each dimension's selection into permitted member numbers and stops with a tip
        // if a MUSTINPUT dimension ends up empty. It then narrows the sets by the advanced filter,
        // adds the fixed query settings and opens them as a new result tab.
        long modelId = getModelId();
        List<String> dimNums = (List<String>) (getDims().get("dimsUpperCase"));
        Map<String, DynamicObject> dimDyMaps = MemberReader.getDimDyoByModelId(modelId);
        //获取用户选择的成员
        Map<String, DimensionScope> f7DimModels = (Map<String, DimensionScope>) deSerializedBytes(this.getPageCache().get(f7MapCACHEKEY));
        Map<String, Object> paramValues = getDimParamValues(modelId, dimNums, dimDyMaps, f7DimModels);
        QFilter qFilter = getQFilterByFilterCondition(FILTER_GRID_AP, "bcm_extenddata", RequestContext.get().getCurrUserId(),
                getApplicationType().getAppnum());
        // This check runs after permission filtering, so a selection whose members are all hidden
        // from the user stops the query here.
        for (String dim : MUSTINPUT) {
            Set<String> numbers = (Set<String>) paramValues.get(dim);
            if (CollectionUtils.isEmpty(numbers)) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("维度 %s 没有找到有效成员，请重新选择。", "DataQueryAnalyticsPlugin_5", "fi-bcm-formplugin", new Object[0]),
                        DimTypesEnum.getDimTypesEnumByNumber(dim).getName()));
                return;
            }
        }
        if (qFilter != null && StringUtils.isNotEmpty(qFilter.toString())) {
            this.setOlapHighQFilter(qFilter, paramValues);
        }
        paramValues.put("model", MemberReader.findModelNumberById(modelId));
        paramValues.put("excludeDynaData", this.getModel().getValue("excludedynadata"));
        paramValues.put("includeCalType", false);
        paramValues.put("excludeNullData", this.getModel().getValue("excludeNullData"));
        paramValues.put("measures", FMONEY);
        paramValues.put("hidetabandbtn", Boolean.TRUE);
        List<String> dimensionKey = new ArrayList<>(10);
        dimNums.forEach(p -> {
            dimensionKey.add(p);
        });
        paramValues.put("dimensionKey", dimensionKey);
        // The tab manager is reset before the new tab is added, and it is cached afterwards so the
        // next request finds it.
        getQueryDataTabManger().resetOlapExcute(this.getView());
        getQueryDataTabManger().addOlapQueryDataTabInfo(getPageIdAndCache(getPageCache(), "bcm_query_result"),
                        ResManager.loadKDString("多维查询结果", "OlapQueryDataPlugin_3", "fi-bcm-formplugin", new Object[0]), paramValues)
                .showTabView(this.getView());
        this.cacheQueryDataTabManger();
    }

    /**
     * 过滤掉无权限的成员
     *
     * @param ids         当前选中的成员id
     * @param numbers     当前选中的成员编码
     * @param dimDyMaps   当前体系下所有维度信息
     * @param dimNum      当前判断无权限的维度编码
     * @param modelId     当前体系id
     * @return 若有不可见成员，则返回true，否则返回false
     */
    private boolean filterNoPermMembers(Set<Long> ids, Set<String> numbers, Map<String, DynamicObject> dimDyMaps, String dimNum, long modelId) {
        // Throws when the dimension is unknown or when some selected id is missing from the cached
        // member tree.
        DynamicObject dynamicObject = dimDyMaps.get(dimNum);
        if (dynamicObject == null) {
            throw new KDBizException("the dimension is not found");
        }
        long dimId = dynamicObject.getLong("id");
        String entityName = dynamicObject.getString("membermodel");
        //获取当前所有成员信息，用以构造成员树
        List<IDNumberTreeNode> members = new ArrayList<>(MemberReader.getAllNodeFromCache(entityName, modelId).values())
                .stream().filter(x -> ids.contains(x.getId())).collect(Collectors.toList());
        Map<Long, String> id2Nums = members.stream().collect(Collectors.toMap(x -> x.getId(), y -> y.getNumber()));
        if (id2Nums.size() != ids.size()) {
            throw new KDBizException("the member ids size not equal numbers size");
        }
        Map<Long, List<Long>> relationMap = buildPCRelation(members);
        int formerSize = ids.size();
        delNoPermMember(id2Nums, relationMap, ids, numbers, modelId, dimId);
        // The sets are changed in place; the returned flag only tells whether any member was
        // removed.
        if (ids.size() != formerSize) {
            return Boolean.TRUE;
        } else {
            return Boolean.FALSE;
        }
    }

    /**
     * 整理成员树，构造父子关系
     *
     * @param members
     * @return
     */
    private Map<Long, List<Long>> buildPCRelation(List<IDNumberTreeNode> members) {
        // Maps each parent id to the ids of its children among the given members; roots and nodes
        // without a found parent add nothing. A parent id can be a key even when the parent itself
        // is not in the list.
        Map<Long, List<Long>> relationMap = new HashMap<>();
        members.forEach(p -> {
            long id = p.getId();
            IDNumberTreeNode parent = p.getParent();
            if (parent != null && parent != IDNumberTreeNode.NotFoundTreeNode) {
                long parentId = parent.getId();
                if (relationMap.get(parentId) != null) {
                    relationMap.get(parentId).add(id);
                } else {
                    List<Long> children = new ArrayList<>();
                    children.add(id);
                    relationMap.put(parentId, children);
                }
            }
        });
        return relationMap;
    }

    /**
     * 判断成员是否可见，不可见则从selectedIds和selectedNumbers中删除
     *
     * @param id2Nums     成员id和编码关系
     * @param relationMap id与父id的映射
     * @param ids         当前选中输入框所有的成员id
     * @param numbers     当前选中输入框所有的成员编码
     * @param modelId     体系id
     * @param dimId       当前判断的维度id
     */
    private void delNoPermMember(Map<Long, String> id2Nums, Map<Long, List<Long>> relationMap,
                                 Set<Long> ids, Set<String> numbers, long modelId, long dimId) {
        // Administrators keep every member. For others, each member the permission service says
        // cannot be shown is removed from the id map, the id set and the number set together.
        PermissionService service = PermissionServiceImpl.getInstance(modelId);
        if (service.isAdmin()) {
            return;
        }
        Iterator<Map.Entry<Long, String>> iterator = id2Nums.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, String> next = iterator.next();
            Long memId = next.getKey();
            String memNum = next.getValue();
            //不可见成员直接删除
            if (!service.memberCanShow(dimId, memId, relationMap)) {
                iterator.remove();
                ids.remove(memId);
                numbers.remove(memNum);
            }
        }
    }

    protected QueryDataTabManger getQueryDataTabManger() {
        // Returns the manager held on this instance; failing that, the one cached in the page;
        // failing that, a new one. Whichever is found is kept on the instance.
        if (this.queryDataTabManger != null) {
            return this.queryDataTabManger;
        } else {
            this.queryDataTabManger = this.queryDataTabMangerCache.getQueryDataTabManger();
            if (this.queryDataTabManger == null) {
                this.queryDataTabManger = new QueryDataTabManger();
            }
            return this.queryDataTabManger;
        }
    }

    protected void cacheQueryDataTabManger() {
        // Writes the manager back to the page cache when ObjectUtils does not find it empty.
        if (!ObjectUtils.isEmpty(this.getQueryDataTabManger())) {
            this.queryDataTabMangerCache.cacheQueryDataTabManger(this.getQueryDataTabManger());
        }
    }

    /**
     * 导出数据
     */
    private void exportExcel() {
        // Extended mode exports the report list itself after the same checks as a query and logs
        // the export. OLAP mode checks its inputs and then asks the result page, by message, to
        // export.
        if (AnalyticsQueryTypeEnum.ExtData.getIndex().equals(this.getModel().getValue(COMBO_FIELD))) {
            String message = verifyExtQuery();
            if (StringUtils.isNotEmpty(message)) {
                this.getView().showTipNotification(message);
                return;
            }

            ReportList reportList = (ReportList) this.getControl(REPORT_LIST_AP);
            String url = reportList.exportExcel();
            this.downloadFile(url, "bcm_dataqueryanalytics", "1G2FW/G3YIL8");
            String opName = ResManager.loadKDString("导出拓展数据", "DataQueryAnalyticsPlugin_15", "fi-bcm-formplugin", new Object[0]);
            String opDes = ResManager.loadKDString("导出拓展数据成功", "DataQueryAnalyticsPlugin_16", "fi-bcm-formplugin", new Object[0]);
            writeLog(opName, opDes);
        } else {
            String message = verifyOlapQuery();
            if (StringUtils.isNotEmpty(message)) {
                this.getView().showTipNotification(message);
                return;
            }
            CommandParam com = new CommandParam("bcm_dataqueryanalytics", "bcm_query_result", "exportOlapData", "bcm_dataqueryanalytics",
                    "1G2FW/G3YIL8");
            this.sendMsg(this.getView(), com);


        }
    }

    /**
     * 刷新数据
     */
    private void refresh() {
        // Routes by query type exactly as the query button does.
        String value = (String) this.getModel().getValue(COMBO_FIELD);
        // 拓展版
        if (AnalyticsQueryTypeEnum.ExtData.getIndex().equals(value)) {
            queryExtData();
        } else {
            queryOlapData();
        }

    }

    private void jumpIntoAnalysis(String key) {
        // Switching between list and analysis is allowed only after a query in the current mode
        // has set its flag to "true"; updateModel removes both flags when the model changes.
        if (AnalyticsQueryTypeEnum.ExtData.getIndex().equals(this.getModel().getValue(COMBO_FIELD))) {
            String extQuery = this.getPageCache().get("ext_query");
            if (!StringUtils.isNotEmpty(extQuery) || !Boolean.TRUE.toString().equals(extQuery)) {
                this.getView().showTipNotification(ResManager.loadKDString("请查询数据后再执行该操作。", "DataQueryAnalyticsPlugin_6", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            setVisibleOfAnalysis(key);
        } else {
            // 多维版本，有了查询标记后才能切换
            String olapQuery = this.getPageCache().get("olap_query");
            if (!StringUtils.isNotEmpty(olapQuery) || !Boolean.TRUE.toString().equals(olapQuery)) {
                this.getView().showTipNotification(ResManager.loadKDString("请查询数据后再执行该操作。", "DataQueryAnalyticsPlugin_6", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            setVisibleOfAnalysis(key);
        }
    }

    private void setVisibleOfAnalysis(String key) {
        // Shows exactly one of the list and analysis panels and remembers which was chosen.
        boolean flag = LIST_MODEL.equals(key);
        this.getView().setVisible(flag, LIST_AP);
        this.getView().setVisible(!flag, LIGHT_ANALYTICS_AP);
        this.getPageCache().put("choise_model", key);
    }

    /**
     * 多维版本数据查询分析
     */
    private void showAnalysisViewOfOlap() {
        // Without an advanced filter, the pivot gets the raw scopes of the cached F7 selections.
        // With one, each dimension's selection is resolved into permitted members, narrowed by the
        // filter and passed as single members, with no extra required entries.
        long modelId = getModelId();
        List<String> dimNums = (List<String>) getDims().get("dimsUpperCase");
        Map<String, DynamicObject> dimDyMaps = MemberReader.getDimDyoByModelId(modelId);
        //获取用户选择的成员
        Map<String, DimensionScope> f7DimModels = (Map<String, DimensionScope>) deSerializedBytes(this.getPageCache().get(f7MapCACHEKEY));
        QFilter qFilter = getQFilterByFilterCondition(FILTER_GRID_AP, "bcm_extenddata", RequestContext.get().getCurrUserId(),
                getApplicationType().getAppnum());

        Map<String, Object> map = new HashMap<>(16);
        if (qFilter == null || StringUtils.isEmpty(qFilter.toString())) {
            // Here the keys are the "multi" field signs, so getDimMap strips five characters from
            // each.
            map = getDimMap(f7DimModels.keySet(), false);
        } else {
            Map<String, Object> paramValues = getDimParamValues(modelId, dimNums, dimDyMaps, f7DimModels);
            this.setOlapHighQFilter(qFilter, paramValues);
            // At this point paramValues holds only dimension sets, which addSelfOfAllMembers needs
            // because it casts each value to a set.
            map.put("dim", addSelfOfAllMembers(paramValues));
            map.put("pro", Lists.newArrayList());
        }

        FormShowParameter fs = new FormShowParameter();
        fs.setFormId("far_pivot");
        fs.getOpenStyle().setShowType(ShowType.InContainer);
        fs.getOpenStyle().setTargetKey(LIGHT_ANALYTICS_AP);
        fs.setCustomParam("onlyAnalysis", Boolean.TRUE);
        fs.setCustomParam("modelId", getModelId());
        fs.setCustomParam("dimMap", map.get("dim"));
        fs.setCustomParam("dproMap", map.get("pro"));
        fs.setCustomParam("excludeDynaData", this.getModel().getValue("excludedynadata"));
        fs.setCustomParam("excludeNullData", this.getModel().getValue("excludeNullData"));
        fs.setCustomParam("fmoney", FMONEY);
        fs.setCustomParam("type", AnalyticsQueryTypeEnum.OlapData.getIndex());
        fs.setCloseCallBack(new CloseCallBack(this, "close"));
        this.getView().showForm(fs);
    }

    /**
     * 构造数据分析的维度和必录维度值
     *
     * @param multiDimKeys 所有多选的维度
     * @param isExt        是否是拓展版
     * @return key=dim的维度成员范围、key=pro的其他必须录入成员值
     */
    private Map<String, Object> getDimMap(Set<String> multiDimKeys, boolean isExt) {
        // Builds the pivot's dimension map keyed by dimension short number; isExt sets the prefix
        // length, three for "mul" or five for "multi". A cached selection whose first entry has no
        // parent id becomes number and range pairs. One with a parent id goes to "pro" with its
        // source dimension, and the dimension gets an empty list; a key with no cached selection
        // also gets an empty list.
        Map<String, Object> map = new HashMap<>(16);
        Map<String, List<Map<String, String>>> dimMap = new HashMap<>(16);
        List<Map<String, String>> dproLists = new ArrayList<>(10);
        MemberReader.findModelNumberById(getModelId());
        //该体系下所有的维度，key: 小写编码;value: 缩写
        Collection<DynamicObject> values = MemberReader.getDimDyoByModelId(getModelId()).values();
        Map<String, String> num2ShortNum = values.stream().collect(
                Collectors.toMap(x -> x.getString("number").toLowerCase(Locale.ENGLISH), y -> y.getString("shortnumber")));
        Map<String, String> lowNum2Num = values.stream().collect(
                Collectors.toMap(x -> x.getString("number").toLowerCase(Locale.ENGLISH), y -> y.getString("number")));
        int preIndex = isExt ? MUL_PRE.length() : SING_PREFIX.length();
        for (String multiDimKey : multiDimKeys) {
            String multiStr = this.getPageCache().get(multiDimKey);
            String dimLowNum = multiDimKey.substring(preIndex);
            if (StringUtils.isNotEmpty(multiStr)) {
                List<Map<String, String>> results = (List<Map<String, String>>) SerializationUtils.fromJsonString(multiStr, List.class);
                List<Map<String, String>> list = new ArrayList<>(10);
                // Only the first entry's parent id decides the form of the whole list.
                if (StringUtils.isEmpty(results.get(0).get("pid"))) {
                    for (Map<String, String> memMap : results) {
                        Map<String, String> rangeMap = new HashMap<>(16);
                        rangeMap.put("number", memMap.get("number"));
                        rangeMap.put("range", memMap.get("scope"));
                        list.add(rangeMap);
                    }
                    dimMap.put(num2ShortNum.get(dimLowNum), list);
                } else {
                    String dimNum = lowNum2Num.get(dimLowNum);
                    for (Map<String, String> memMap : results) {
                        Map<String, String> rangeMap = new HashMap<>(16);
                        rangeMap.put("number", memMap.get("number"));
                        rangeMap.put("name", memMap.get("name"));
                        rangeMap.put("source", dimNum);
                        dproLists.add(rangeMap);
                    }
                    dimMap.put(num2ShortNum.get(dimLowNum), Lists.newArrayList());
                }
            } else {
                dimMap.put(num2ShortNum.get(dimLowNum), Lists.newArrayList());
            }

        }
        // In extended mode, the chosen process and audit trail each add one single-member range
        // under their short numbers.
        if (isExt) {
            Map<String, String> proRangeMap = new HashMap<>(16);
            proRangeMap.put("number", ((DynamicObject) this.getModel().getValue(PROCESS_F7)).getString("number"));
            proRangeMap.put("range", String.valueOf(RangeEnum.VALUE_10.getValue()));
            dimMap.put(SysDimensionEnum.Process.getShortnumber(), Collections.singletonList(proRangeMap));
            Map<String, String> audiRangeMap = new HashMap<>(16);
            audiRangeMap.put("number", ((DynamicObject) this.getModel().getValue(AUDITTRAIL_F7)).getString("number"));
            audiRangeMap.put("range", String.valueOf(RangeEnum.VALUE_10.getValue()));
            dimMap.put(SysDimensionEnum.AuditTrail.getShortnumber(), Collections.singletonList(audiRangeMap));
        }
        map.put("dim", dimMap);
        map.put("pro", dproLists);
        return map;
    }

    /**
     * 将各维度成员编码转换为按维度缩写分组的明细范围
     *
     * @param paramValues 维度编码与成员编码集合
     * @return 维度缩写与成员范围列表
     */
    private Map<String, List<Map<String, String>>> addSelfOfAllMembers(Map<String, Object> paramValues) {
        // Turns each dimension's number set into range entries of "10" under the dimension's short
        // number, so {Year: {FY1}} becomes {<Year short number>: [{number: FY1, range: 10}]}. Keys
        // must be exact dimension numbers, as getDimParamValues gives them.
        Map<String, List<Map<String, String>>> map = new HashMap<>(16);
        Collection<DynamicObject> values = MemberReader.getDimDyoByModelId(getModelId()).values();
        Map<String, String> num2ShortNum = values.stream().collect(
                Collectors.toMap(x -> x.getString("number"),  y -> y.getString("shortnumber")));
        Iterator<Map.Entry<String, Object>> iterator = paramValues.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> next = iterator.next();
            String key = next.getKey();
            Set<String> value = (Set<String>) next.getValue();
            List<Map<String, String>> list = new ArrayList<>(10);
            for (String member : value) {
                Map rangeMap = new HashMap<>(16);
                rangeMap.put("number", member);
                rangeMap.put("range", "10");
                list.add(rangeMap);
            }
            String shortNum = num2ShortNum.get(key);
            map.put(shortNum, list);
        }
        return map;
    }

    /**
     * 获得查询分析必要的维度信息
     *
     * @param modelId    体系主键
     * @param dimNums    维度编码
     * @param dimDyMaps  维度动态对象
     * @param f7DimModel 维度成员范围信息
     * @return 维度成员信息
     */
    private Map<String, Object> getDimParamValues(long modelId, List<String> dimNums, Map<String, DynamicObject> dimDyMaps, Map<String, DimensionScope> f7DimModel) {
        // For each dimension number, resolves the numbers in its field's DimensionScope, found
        // under "multi" plus the lowercase number, and drops members the user may not see. Every
        // dimension needs a scope in the map.
        return dimNums.stream().collect(Collectors.toMap(dimNum -> dimNum, dimNum -> {
            Set<String> numbers = f7DimModel.get(SING_PREFIX + dimNum.toLowerCase(Locale.ENGLISH)).getResolveScopes(); //维度范围内数据
            Set<Long> ids = f7DimModel.get(SING_PREFIX + dimNum.toLowerCase(Locale.ENGLISH)).getResolveScopeIds();
            if (CollectionUtils.isNotEmpty(numbers)) {
                filterNoPermMembers(ids, numbers, dimDyMaps, dimNum, modelId);
            }
            // For Entity, the selected numbers are widened with a "parent_child" entry for every
            // non-temp-saved member whose number or parent number is selected. For example,
            // selecting P adds "P_C" for each child C of P. The extra entries are checked by the
            // permission filter too, and only permitted members are added.
            if ("Entity".equals(dimNum)) {
                QFilter qf = new QFilter(MODEL_DY, "=", modelId);
                qf.and(new QFilter("parent.number", "in", numbers).or("number", "in", numbers));
                qf.and("status", "!=", StatusEnum.TempSave.toString()); // 不为暂存
                DynamicObjectCollection rows = QueryServiceHelper.query("bcm_entitymembertree", "id, parent.number, number", qf.toArray());
                Set<Long> rowIds = rows.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
                Set<String> rowNums = rows.stream().map(e -> e.getString("number")).collect(Collectors.toSet());
                if (!rowIds.isEmpty()) {
                    filterNoPermMembers(rowIds, rowNums, dimDyMaps, dimNum, modelId);
                }
                rows.stream().filter(e -> rowIds.contains(e.getLong("id")))
                        .forEach(e -> numbers.add(e.getString("parent.number") + "_" + e.getString("number")));
            }
            return numbers;
        }));
    }

    /**
     * 打开方案列表
     *
     * @param itemKey 按钮编码
     */
    private void showSchemeList(String itemKey) {
        // Opens the scheme list for the current model as a modal; its callback id is the item key,
        // so schemeListCloseBackEvt handles the result.
        Object modelDy = this.getModel().getValue(MODEL_DY);
        if (modelDy == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "ExtendDataRptFormPlugin_0",
                            "fi-bcm-formplugin", new Object[0]));
            return;
        }
        FormShowParameter param = new ListShowParameter();
        param.setFormId("bcm_analyticsscheme_list");
        param.setCustomParam("model", ((DynamicObject) modelDy).getLong("id"));
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCloseCallBack(new CloseCallBack(this, itemKey));
        this.getView().showForm(param);
    }

    /**
     * 添加方案
     *
     * @param itemKey 按钮编码
     */
    private void addScheme(String itemKey) {
        Object modelDy = this.getModel().getValue(MODEL_DY);
        if (modelDy == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "ExtendDataRptFormPlugin_0",
                    "fi-bcm-formplugin", new Object[0]));
            return;
        }
        FormShowParameter param = new FormShowParameter();
        // Save as passes the current query type and, in extended mode, the extended model, which
        // must be chosen. A plain add passes only the model and sign.
        if (SAVE_AS_SCHEME.equals(itemKey)) {
            Object querytype = this.getModel().getValue(COMBO_FIELD);
            Object extModel = this.getModel().getValue(EXT_MODEL);
            if (AnalyticsQueryTypeEnum.ExtData.getIndex().equals(querytype)) {
                if (extModel == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择拓展模型。",
                            "DataQueryAnalyticsPlugin_0", "fi-bcm-formplugin", new Object[0]));
                    return;
                } else {
                    param.setCustomParam("extmodel", ((DynamicObject) extModel).getLong("id"));
                }
            }
            param.setCustomParam("combofield", querytype);
        }
        param.setFormId("bcm_analyticsscheme");
        param.setCustomParam("model", ((DynamicObject) modelDy).getLong("id"));
        param.setCustomParam("sign", itemKey);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCloseCallBack(new CloseCallBack(this, itemKey));
        this.getView().showForm(param);
    }


    /**
     * 设置pagrCache的值，主要场景体系变更、添加维度成员
     *
     * @param modelId
     */
    private void handlePageCache(String modelId) {
        // Drops the cached field mapping and dimension list so they are reloaded for the model,
        // then clears every member selection of both modes.
        getPageCache().remove("field_mapped" + modelId);
        getPageCache().remove(BCM_DIMENSION_DATA);
        //获取拓展维度，或者olap维度
        clearDimValuesAndCache();
    }

    /**
     * 清空缓存、清空拓展维度、OLAP维度
     */
    private void clearDimValuesAndCache() {
        // Clears each generated OLAP field and its JSON selection and removes the scope map, then
        // clears the fixed fields, process and audit trail. The values are set to null through the
        // model, which can raise beforePropertyChanged for each field.
        String olapDims = getPageCache().get(f7MapCACHEKEY);
        if (StringUtils.isNotEmpty(olapDims)) {
            Map<String, DimensionScope> f7DimModels = (Map<String, DimensionScope>) deSerializedBytes(olapDims);
            getPageCache().remove(f7MapCACHEKEY);
            Set<String> olapDimSets = f7DimModels.keySet();
            for (String mulDim : olapDimSets) {
                this.getModel().setValue(mulDim, null);
                this.getPageCache().remove(mulDim);
            }
        }
        //清空拓展版本
        for (String multiDimKey : MULTI_DIM_KEYS) {
            this.getPageCache().remove(multiDimKey);
            this.getModel().setValue(multiDimKey, null);
            this.getModel().setValue(PROCESS_F7, null);
            this.getModel().setValue(AUDITTRAIL_F7, null);
        }
    }

    /**
     * 新增方案
     *
     * @param evt 选择方案返回结果
     */
    private void handleSaveScheme(ClosedCallBackEvent evt, String actionId) {
        // No return data means the scheme form was closed without saving.
        Map<String, Object> returnData = (Map<String, Object>) evt.getReturnData();
        if (returnData != null) {
            saveScheme(returnData, actionId);
        }
    }

    private void saveScheme(Map<String, Object> returnData, String actionId) {
        // Creates a scheme record inside a transaction. A save-as also stores the current member
        // selections as entries, while a plain add stores only header fields. Any error marks the
        // transaction for rollback and is rethrown.
        boolean isAddScheme = ADD_SCHEME.equals(actionId);
        String opName = isAddScheme ? ResManager.loadKDString("新增方案成功。",
                "DataQueryAnalyticsPlugin_3", "fi-bcm-formplugin", new Object[0])
                : ResManager.loadKDString("另存方案成功。",
                "DataQueryAnalyticsPlugin_4", "fi-bcm-formplugin", new Object[0]);
        try (TXHandle tx = TX.required("bcm_analyticsscheme_base")) {
            try {
                DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("bcm_analyticsscheme_base");
                setDyValues(scheme, returnData);
                if (!isAddScheme) {
                    // 必录维度存表
                    setDyListValues(scheme, (String) returnData.get("combofield"));
                }
                // The saved record's key is used to store the permission class when one was
                // chosen, and it is cached as the current scheme id.
                Object[] result = SaveServiceHelper.save(new DynamicObject[]{scheme});
                Object schemeId = ((DynamicObject) result[0]).getPkValue();
                //处理权限
                Object permclass = returnData.get("permclass");
                if (permclass != null) {
                    PermClassEntityHelper.savePermClass("bcm_analyticsscheme_base", schemeId, getModelId(), permclass);
                }
                this.getPageCache().put(SCHEME_ID_KEY, String.valueOf(schemeId));
                this.getView().showSuccessNotification(opName);
                String ope = isAddScheme ? ResManager.loadKDString("新增方案", "DataQueryAnalyticsPlugin_7", "fi-bcm-formplugin", new Object[0]) :
                        ResManager.loadKDString("另存方案", "DataQueryAnalyticsPlugin_8", "fi-bcm-formplugin", new Object[0]);
                String opDes = isAddScheme ? ResManager.loadKDString("新增%s方案成功", "DataQueryAnalyticsPlugin_17", "fi-bcm-formplugin",
                        new Object[]{scheme.getString("number")}) :
                        ResManager.loadKDString("另存%s方案成功", "DataQueryAnalyticsPlugin_18", "fi-bcm-formplugin",
                                new Object[]{scheme.getString("number")});
                writeLog(ope, opDes);
            } catch (Throwable e) {
                tx.markRollback();
                throw e;
            }
        }
        // 存好方案后，修改方案值
        this.setCombsValueOfScheme((String) returnData.get("number"));
    }


    /**
     * 初始单选值
     */
    private void setCombsValueOfScheme(String number) {
        // Fills the scheme combo, in dseq order, with the model's schemes the user has permission
        // for, selecting the given number or else the first item. The "isHaveScheme" flag written
        // here, "true" or "false", steers beforeBindData, afterBindData, updateModel and
        // refreshFilterScheme.
        long modelId = this.getModelId();
        QFilter qf = new QFilter(MODEL_DY, "=", modelId);
        DynamicObjectCollection schemeList = QueryServiceHelper.query("bcm_analyticsscheme_base", "id, number, name",
                qf.toArray(), "dseq");
        Set<Long> havePermSchemeIds = DataQueryAnalyticsHelper.getHavePermSchemeIds(modelId, RequestContext.get().getCurrUserId());
        List<DynamicObject> havePermSchemeList = schemeList.stream().filter(x -> havePermSchemeIds.contains(x.getLong("id"))).
                collect(Collectors.toList());
        ComboEdit comboEdit = (ComboEdit) this.getControl(FILTER_SCHEME);
        if (CollectionUtils.isNotEmpty(havePermSchemeList)) {
            List<ComboItem> items = new ArrayList<>(havePermSchemeList.size());
            for (DynamicObject dynamicObject : havePermSchemeList) {
                String name = dynamicObject.getString("name");
                String num = dynamicObject.getString("number");
                ComboItem comboItem = new ComboItem(new LocaleString(name), num);
                items.add(comboItem);
            }
            comboEdit.setComboItems(items);
            String schemeNum = StringUtils.isEmpty(number) ? items.get(0).getValue() : number;
            // The value is set through the model outside init, so it can raise the scheme change
            // that overValueByScheme handles.
            this.getModel().setValue(FILTER_SCHEME, schemeNum);
            this.getView().updateView(FILTER_SCHEME);
            this.getView().setEnable(Boolean.TRUE, SAVE_SCHEME);
            this.getPageCache().put("isHaveScheme", "true");
        } else {
            comboEdit.setComboItems(null);
            this.getModel().setValue(FILTER_SCHEME, null);
            this.getView().setEnable(Boolean.FALSE, SAVE_SCHEME);
            this.getPageCache().put("isHaveScheme", "false");
        }
    }

    /**
     * 设置必录维度动态列表值
     *
     * @param scheme
     */
    private void setDyListValues(DynamicObject scheme, String queryType) {
        // Replaces all member entries of the scheme with the current selections. Each entry stores
        // dimension id, member id, range and parent id, with 0 when the parent id is empty.
        DynamicObjectCollection coll = scheme.getDynamicObjectCollection(ENTRY_ENTITY);
        coll.clear();
        Map<String, DynamicObject> dimNum2DimDys = MemberReader.getDimDyoByModelId(getModelId());
        DynamicObjectType dyType = coll.getDynamicObjectType();
        if (AnalyticsQueryTypeEnum.ExtData.getIndex().equals(queryType)) {
            for (String multiDimKey : MULTI_DIM_KEYS) {
                String multiStr = this.getPageCache().get(multiDimKey);
                if (StringUtils.isNotEmpty(multiStr)) {
                    String dimNum = multiDimKey.replace(MUL_PRE, "");
                    // findFirst().get() throws when the model has no dimension matching the key.
                    String dimKey = dimNum2DimDys.keySet().stream().filter(x -> x.equalsIgnoreCase(dimNum)).findFirst().get();
                    long dimId = dimNum2DimDys.get(dimKey).getLong("id");
                    List<Map<String, String>> results = (List<Map<String, String>>) SerializationUtils.fromJsonString(multiStr, List.class);
                    for (Map<String, String> map : results) {
                        String pid = (map.get("pid") == null ? null : map.get("pid").trim());
                        Long mid = Long.valueOf((map.get("id")));
                        int range = Integer.parseInt(map.get("scope"));
                        DynamicObject entry = new DynamicObject(dyType);
                        entry.set("comdimension", dimId);
                        entry.set("commembid", mid);
                        entry.set("range", range);
                        entry.set("pid", StringUtils.isEmpty(pid) ? 0L : pid);
                        coll.add(entry);
                    }
                }
            }
            // 单选维度处理：过程、审计追踪
            if (this.getModel().getValue(PROCESS_F7) != null) {
                //添加一行
                DynamicObject entryPro = new DynamicObject(dyType);
                // Process and audit trail each add one entry, with range "10" and parent 0, when
                // they are chosen.
                entryPro.set("comdimension", dimNum2DimDys.get(DimTypesEnum.PROCESS.getNumber()).getLong("id"));
                entryPro.set("commembid", ((DynamicObject) this.getModel().getValue(PROCESS_F7)).getLong("id"));
                entryPro.set("range", "10");
                entryPro.set("pid", 0L);
                coll.add(entryPro);
            }
            if (this.getModel().getValue(AUDITTRAIL_F7) != null) {
                DynamicObject entryAudi = new DynamicObject(dyType);
                entryAudi.set("comdimension", dimNum2DimDys.get(DimTypesEnum.AUDITTRIAL.getNumber()).getLong("id"));
                entryAudi.set("commembid", ((DynamicObject) this.getModel().getValue(AUDITTRAIL_F7)).getLong("id"));
                entryAudi.set("range", "10");
                entryAudi.set("pid", 0L);
                coll.add(entryAudi);
            }
        } else { //OLAP
            // In OLAP mode the entries come from each generated field's JSON selection; the
            // dimension is the key minus its five-character "multi" prefix.
            String olapDims = getPageCache().get(f7MapCACHEKEY);
            if (StringUtils.isNotEmpty(olapDims)) {
                Map<String, DimensionScope> f7DimModels = (Map<String, DimensionScope>) deSerializedBytes(olapDims);
                Set<String> multiDims = f7DimModels.keySet();
                for (String multiDim : multiDims) {
                    String dimMemStr = this.getPageCache().get(multiDim);
                    String dimNum = multiDim.substring(5);
                    String dimKey = dimNum2DimDys.keySet().stream().filter(x -> x.equalsIgnoreCase(dimNum)).findFirst().get();
                    long dimId = dimNum2DimDys.get(dimKey).getLong("id");
                    if (StringUtils.isNotEmpty(dimMemStr)) {
                        List<Map<String, String>> list = (List<Map<String, String>>) SerializationUtils.fromJsonString(dimMemStr, List.class);
                        for (Map<String, String> map : list) {
                            String pid = (map.get("pid") == null ? null : map.get("pid").trim());
                            Long mid = Long.valueOf((map.get("id")));
                            int range = Integer.parseInt(map.get("scope"));
                            DynamicObject entry = new DynamicObject(coll.getDynamicObjectType());
                            entry.set("comdimension", dimId);
                            entry.set("commembid", mid);
                            entry.set("range", range);
                            entry.set("pid", StringUtils.isEmpty(pid) ? 0L : pid);
                            coll.add(entry);
                        }
                    }
                }
            }
        }


    }

    /**
     * 设置方案动态对象值
     *
     * @param scheme     方案动态对象
     * @param returnData 方案数据
     */
    private void setDyValues(DynamicObject scheme, Map<String, Object> returnData) {
        // Fills a new scheme from the form's return data and the current form state; an absent
        // extended model is stored as 0.
        scheme.set("name", returnData.get("name"));
        scheme.set("number", returnData.get("number"));
        scheme.set("combofield", returnData.get("combofield"));
        scheme.set("description", returnData.get("description"));
        scheme.set(EXT_MODEL, returnData.get("extmodel") == null ? 0 : returnData.get("extmodel"));
        scheme.set("permrange", returnData.get("permrange"));
        scheme.set("enable", "1");
        scheme.set(MODEL_DY, getModelId());

        String userId = RequestContext.get().getUserId();
        Date nowDate = TimeServiceHelper.now();
        scheme.set("creator", userId);
        scheme.set("createtime", nowDate);
        QFilter filter = new QFilter(MODEL_DY, "=", getModelId());
        // dseq follows the highest existing one of the model: with existing values up to 4 the new
        // scheme gets 5, and the first scheme of a model gets 0.
        DynamicObjectCollection dseqs = QueryServiceHelper.query("bcm_analyticsscheme_base", "dseq", filter.toArray(), "dseq desc");
        if (CollectionUtils.isEmpty(dseqs)) {
            scheme.set("dseq", 0);
        } else {
            scheme.set("dseq", new AtomicInteger(dseqs.get(0).getInt("dseq")).incrementAndGet());
        }
        scheme.set("modifier", userId);
        scheme.set("modifytime", nowDate);
        String extendDataEntity = "bcm_extenddata";
        // In extended mode the return data must hold the extended model as a DynamicObject; OLAP
        // schemes instead store the two exclude flags.
        if (AnalyticsQueryTypeEnum.ExtData.getIndex().equals(returnData.get("combofield"))) {
            DynamicObject extDy = (DynamicObject) returnData.get(EXT_MODEL);
            long extendModelId = extDy.getLong("id");
            ExtendsModel extModel = getExtendsModel(extendModelId);
            if (ExtendDimGroupType.TRANSACTION.getIndex().equals(extModel.getExtendsGroupType())) {
                extendDataEntity = "bcm_extenddata_bus";
            }
        } else {
            scheme.set("excludeNullData", this.getModel().getValue("excludeNullData"));
            scheme.set("excludedynadata", this.getModel().getValue("excludedynadata"));
        }

        FilterCondition filterCondition = ((FilterGrid) this.getControl(FILTER_GRID_AP)).getFilterGridState().getFilterCondition();
        // A grid with no rows is stored as a single space rather than as JSON.
        scheme.set("highfilter", filterCondition.getFilterRow().size() == 0 ? " " : SerializationUtils.toJsonString(filterCondition));
    }

    /**
     * 根据选择的方案
     *
     * @param value
     */
    private void overValueByScheme(String value) {
        // An empty scheme number only disables saving and clears the scheme id.
        if (StringUtils.isEmpty(value)) {
            this.getView().setEnable(Boolean.FALSE, SAVE_SCHEME);
            this.getPageCache().put(SCHEME_ID_KEY, "");
            return;
        }
        long modelId = this.getModelId();
        // Before the scheme is applied, cached mappings and all member selections are cleared, so
        // only the scheme's selections remain.
        handlePageCache(String.valueOf(modelId));
        QFilter qf = new QFilter(MODEL_DY, "=", modelId);
        qf.and("number", "=", String.valueOf(value));
        long schemeId = QueryServiceHelper.queryOne("bcm_analyticsscheme_base", "id", qf.toArray()).getLong("id");
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(schemeId, "bcm_analyticsscheme_base");
        if (dynamicObject == null) {
            return;
        }


        // The query type is set without raising a change, so propertyChangedOfCombField does not
        // clear the selections that changeScheme is about to fill.
        this.updateFieldValueNoProperty("combofield", dynamicObject.getString("combofield"));
        this.changeScheme(dynamicObject);
        this.getView().setEnable(Boolean.TRUE, SAVE_SCHEME);
    }

    /**
     * 更新数据后，修改界面不触发事件
     *
     * @param sign
     * @param value
     */
    private void updateFieldValueNoProperty(String sign, Object value) {
        //界面修改，是否触发事件（默认true 触发）
        this.getModel().beginInit();
        // Used wherever a value must change without running propertyChanged, such as the query
        // type and extended model while a scheme is applied.
        this.getModel().setValue(sign, value);
        this.getView().updateView(sign);
        this.getModel().endInit();
    }

    /**
     * 对应change事件
     *
     * @param dynamicObject 方案动态对象
     */
    private void changeScheme(DynamicObject dynamicObject) {
        // Applies a loaded scheme. It shows the panels of the scheme's mode and rebuilds the grid
        // before setting values, because updateFilterGrid clears the grid's conditions. In OLAP
        // mode createMutiF7 must run first, since setOlapDimAndHighFilterValues reads the scope
        // map it writes.
        String queryType = dynamicObject.getString("combofield");
        if (AnalyticsQueryTypeEnum.ExtData.getIndex().equals(queryType)) {
            this.getView().setVisible(Boolean.TRUE, EXT_MODEL, EXT_FILTER_AP, REPORT_LIST_AP);
            this.getView().setVisible(Boolean.FALSE, OLAP_PANEL_AP, RESULT_PANEL_AP);
            // 先初始化拓展模型
            this.updateFieldValueNoProperty(EXT_MODEL, dynamicObject.get(EXT_MODEL));
            this.updateFilterGrid();

            this.setExtDimAndHighFilterValues(dynamicObject);
        } else {
            this.getView().setVisible(Boolean.FALSE, EXT_MODEL, EXT_FILTER_AP, REPORT_LIST_AP);
            this.getView().setVisible(Boolean.TRUE, OLAP_PANEL_AP, RESULT_PANEL_AP);
            this.updateFilterGrid();
            createMutiF7();
            this.setOlapDimAndHighFilterValues(dynamicObject);
        }
        this.getPageCache().put(SCHEME_ID_KEY, dynamicObject.getString("id"));
    }

    /**
     * 设置Olap方案多维值
     *
     * @param schemeDy
     */
    private void setOlapDimAndHighFilterValues(DynamicObject schemeDy) {
        // Each key of the built F7 data, prefixed with "multi", must be a generated field sign.
        // Each dimension's scope is emptied and refilled from the scheme rows, and the field and
        // JSON cache are updated. With no rows at all, the method returns before the advanced
        // filter is set.
        Map<String, List<Map<String, String>>> f7data = EADataPushUtil.buildDefaultF7Data(schemeDy, getModelId());
        if (f7data.size() < 1) {
            return;
        }
        Map<String, DimensionScope> f7DimModels = (Map<String, DimensionScope>) deSerializedBytes(this.getPageCache().get(f7MapCACHEKEY));
        Iterator<Map.Entry<String, List<Map<String, String>>>> iterator = f7data.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, List<Map<String, String>>> next = iterator.next();
            String key = SING_PREFIX + next.getKey();
            DimensionScope dimScope = f7DimModels.get(key);
            dimScope.clear();
            List<Map<String, String>> list = next.getValue();
            if (CollectionUtils.isNotEmpty(list)) {
                StringBuilder sb = new StringBuilder();
                for (Map<String, String> map : list) {
                    int scope = Integer.parseInt(map.get("scope"));
                    buildPageViewShowName(sb, map.get("name"), scope);
                    long id = Long.parseLong(map.get("id"));
                    dimScope.addDimeMemRange(id, scope);
                    this.getModel().setValue(key, dimScope.toString());
                }
                this.getPageCache().put(key, SerializationUtils.toJsonString(list));
                this.getView().updateView(key);
            }
        }
        this.getPageCache().put(f7MapCACHEKEY, toByteSerialized(f7DimModels));
        this.overrideHightFilter(schemeDy.getString("highfilter"));
    }

    /**
     * 设置拓展方案model值
     *
     * @param schemeDy
     */
    private void setExtDimAndHighFilterValues(DynamicObject schemeDy) {
        // Keys that become a fixed field once "mul" is added, such as "year" to "mulyear", get the
        // member names and JSON selection. Other keys set the field of that name to the first
        // row's id. With no rows at all, the advanced filter is not set either.
        Map<String, List<Map<String, String>>> f7data = EADataPushUtil.buildDefaultF7Data(schemeDy, getModelId());
        if (f7data.size() < 1) {
            return;
        }
        Iterator<Map.Entry<String, List<Map<String, String>>>> iterator = f7data.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, List<Map<String, String>>> next = iterator.next();
            String key = next.getKey();
            String action = MUL_PRE + next.getKey();
            List<Map<String, String>> list = next.getValue();
            if (CollectionUtils.isNotEmpty(list)) {
                if (MULTI_DIM_KEYS.contains(action)) {
                    StringBuilder sb = new StringBuilder();
                    for (Map<String, String> map : list) {
                        this.buildPageViewShowName(sb, map.get("name"), Integer.parseInt(map.get("scope")));
                    }
                    if (StringUtils.isEmpty(sb.toString())) {
                        this.getModel().setValue(action, sb.toString());
                        this.getPageCache().remove(action);
                    } else {
                        this.getModel().setValue(action, sb.substring(0, sb.length() - 1));
                        this.getPageCache().put(action, SerializationUtils.toJsonString(list));
                    }
                } else {
                    this.getModel().setValue(key, list.get(0).get("id"));
                }
            }
        }
        this.overrideHightFilter(schemeDy.getString("highfilter"));
    }

    /**
     * 重写高级过滤
     *
     * @param highfilter
     */
    private void overrideHightFilter(String highfilter) {
        // Restores the grid from the stored JSON condition; an empty string leaves the grid as
        // updateFilterGrid rebuilt it.
        if (StringUtils.isEmpty(highfilter)) {
            return;
        }
        FilterGrid filterGrid = (FilterGrid) this.getControl(FILTER_GRID_AP);
        FilterCondition condition = (FilterCondition) SerializationUtils.fromJsonString(highfilter, FilterCondition.class);
        filterGrid.SetValue(condition);
        this.getView().updateView(FILTER_GRID_AP);
    }


    /**
     * 当前方案存在时，按钮保存
     */
    private void saveExistScheme() {
        // Saves the current state over the selected scheme after checking, in order, for a
        // selected scheme, a model, a cached scheme id, a stored record and write permission. Any
        // failed check returns, some with a tip.
        Object value = this.getModel().getValue(FILTER_SCHEME);
        if (value == null) {
            return;
        }
        Object modelDy = this.getModel().getValue(MODEL_DY);
        if (modelDy == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "ExtendDataRptFormPlugin_0",
                    "fi-bcm-formplugin", new Object[0]));
            return;
        }
        String schemeId = this.getPageCache().get(SCHEME_ID_KEY);
        if (StringUtils.isEmpty(schemeId) || "0".equals(schemeId)) {
            return;
        }
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(Long.parseLong(schemeId), "bcm_analyticsscheme_base");
        if (dynamicObject == null) {
            return;
        }
        if (!DataQueryAnalyticsHelper.isHavePermOfSchemeOfWrite(Long.parseLong(schemeId), this.getModelId(), RequestContext.get().getCurrUserId())) {
            this.getView().showTipNotification(ResManager.loadKDString("无该方案的编辑权限，不能保存。", "DataAnalyticsSchemePlugin_2", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        String combField = (String) this.getModel().getValue(COMBO_FIELD);
        dynamicObject.set(COMBO_FIELD, combField);
        boolean isExtData = AnalyticsQueryTypeEnum.ExtData.getIndex().equals(combField);
        // An OLAP scheme stores 0 as its extended model, which beforeBindData treats as none.
        dynamicObject.set(EXT_MODEL, isExtData ? this.getModel().getValue(EXT_MODEL) : 0L);
        FilterCondition filterCondition = ((FilterGrid) this.getControl(FILTER_GRID_AP)).getFilterGridState().getFilterCondition();
        dynamicObject.set("highfilter", filterCondition.getFilterRow().size() == 0 ? " " : SerializationUtils.toJsonString(filterCondition));
        // Member entries are replaced by the current selections of the current mode.
        setDyListValues(dynamicObject, (String) this.getModel().getValue(COMBO_FIELD));
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "DataAnalyticsSchemeListPlugin_0",
                "fi-bcm-formplugin", new Object[0]));
        String opName = ResManager.loadKDString("保存方案", "DataQueryAnalyticsPlugin_9", "fi-bcm-formplugin", new Object[0]);
        String opDes = ResManager.loadKDString("保存%s方案成功", "DataQueryAnalyticsPlugin_10", "fi-bcm-formplugin", new Object[]{dynamicObject.getString("number")});
        writeLog(opName, opDes);

    }

    /**
     * 方案
     *
     * @param evt 事件源
     */
    private void schemeListCloseBackEvt(ClosedCallBackEvent evt) {
        // The combo is reloaded before the return data is checked, so it is refreshed even when
        // the list closes without a choice.
        refreshFilterScheme();
        Object returnData = evt.getReturnData();
        if (returnData == null) {
            return;
        }
        String type = (String) ((Map) returnData).get("type");
        // Only a "btnok" return carrying a scheme id that still loads applies that scheme.
        if ("btnok".equals(type)) {
            Object schemeId = ((Map) returnData).get("schemeId");
            if (schemeId == null)
                return;
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(schemeId, "bcm_analyticsscheme_base");
            if (dynamicObject == null) {
                return;
            }
            // 先修改filterscheme, 再修改combofield
            this.updateFieldValueNoProperty(FILTER_SCHEME, dynamicObject.getString("number"));
            this.updateFieldValueNoProperty(COMBO_FIELD, dynamicObject.getString("combofield"));
            this.changeScheme(dynamicObject);
        }

    }

    /**
     * 刷新方案
     */
    private void refreshFilterScheme() {
        // Reloads the combo, keeping the current scheme selected. If that scheme no longer exists,
        // its number is null and the first item is selected. Nothing happens when there is no
        // cached scheme id or the model had no schemes.
        String schemeId = this.getPageCache().get(SCHEME_ID_KEY);
        if (StringUtils.isEmpty(schemeId) || "0".equals(schemeId)) {
            return;
        }
        QFilter qf = new QFilter("id", "=", Long.parseLong(schemeId));
        DynamicObject schemeDy = QueryServiceHelper.queryOne("bcm_analyticsscheme_base", "number", qf.toArray());
        if (Boolean.TRUE.toString().equals(this.getPageCache().get("isHaveScheme"))) {
            String schemNum = schemeDy == null ? null : schemeDy.getString("number");
            this.setCombsValueOfScheme(schemNum);
        }
    }

    /**
     * 批量设置拓展维度值的前台展示信息
     *
     * @param sb   展示信息
     * @param name 维度名称
     * @param val  维度组织范围
     */
    private void buildPageViewShowName(StringBuilder sb, String name, int val) {
        // Appends one name and a comma. A range of "10" adds just the name; any other range adds
        // the name, a connector and the range name. Callers drop the final comma.
        if (RangeEnum.getRangeByVal(val) == RangeEnum.VALUE_10) {
            sb.append(name).append(',');
        } else {
            sb.append(name).append(ResManager.loadKDString("的", "EADataPushBillPlugin_9", "fi-bcm-formplugin", new Object[0]))
                    .append(RangeEnum.getRangeByVal(val).getName()).append(",");
        }
    }

    /**
     * 从缓存获取维度数据
     *
     * @return
     */
    private Map<String, Object> getDims() {
        // Derives parallel lists from the dseq-ordered dimensions: lowercase numbers, numbers as
        // stored, ids, member entities and number-name pairs. It is rebuilt on every call from the
        // cached dimension rows.
        Map<String, Object> mapData = new HashMap<>(16);
        List<String> dims = new ArrayList<>(10);
        List<String> dimsUpperCase = new ArrayList<>(10);
        List<String> dimsIdList = new ArrayList<>(10);
        List<String> dimsMemberModelList = new ArrayList<>(10);
        List<Pair<String, String>> dimNum2Names = new ArrayList<>(10);
        List<DynamicObject> dyObjectList = getAllDimensions();
        dyObjectList.forEach(dyObj -> {
            dimsIdList.add(dyObj.getString("id"));
            dims.add(dyObj.getString("number").toLowerCase(Locale.ENGLISH));
            dimsUpperCase.add(dyObj.getString("number"));
            dimsMemberModelList.add(dyObj.getString("membermodel"));
            dimNum2Names.add(Pair.onePair(dyObj.getString("number"), dyObj.getString("name")));
        });
        mapData.put("dims", dims);
        mapData.put("dimsUpperCase", dimsUpperCase);
        mapData.put("dimsIdList", dimsIdList);
        mapData.put("dimsMemberModelList", dimsMemberModelList);
        mapData.put("dimNum2Names", dimNum2Names);
        return mapData;
    }

    /**
     * 从缓存中获取所有维度，若缓存失效，则重新加载
     *
     * @return 体系下的所有维度（排序）
     */
    private List<DynamicObject> getAllDimensions() {
        // Reads the model's dimensions in dseq order from the page cache, querying and caching
        // them when the entry is missing.
        String dimStr = this.getPageCache().get(BCM_DIMENSION_DATA);
        if (StringUtils.isEmpty(dimStr)) {
            QFilter qFilter = new QFilter(MODEL_DY, "=", getModelId());
            DynamicObjectCollection dims = QueryServiceHelper.query("bcm_dimension",
                    "id,name,number,shortnumber,issysdimension,membermodel,dseq",
                    qFilter.toArray(), "dseq");
            this.getPageCache().put(BCM_DIMENSION_DATA, ObjectSerialUtil.toByteSerialized(dims));
            return dims;
        }
        return (List<DynamicObject>) ObjectSerialUtil.deSerializedBytes(dimStr);
    }

    /**
     * 每换模型必更新一次高级过滤
     */
    private void updateFilterGrid() {
        // Empties the grid's conditions, sets its fields for the current mode and refreshes it.
        // mappedToCol is cleared so its next use reflects the current extended model, and captions
        // are set last, after the fields.
        FilterGrid filterGrid = (FilterGrid) this.getView().getControl(FILTER_GRID_AP);
        filterGrid.getFilterGridState().getFilterCondition().getFilterRow().clear();
        filterGrid.SetValue(new FilterCondition());

        this.setHighFilter();
        this.getView().updateView(FILTER_GRID_AP);

        mappedToCol.clear();
        //换模型必更新一次高级过滤显示名称
        setFilterGridName();
    }

    /**
     * Does nothing when no permission pair is configured for the item. A BGMD app id is checked as
     * EB; the pair is checked for the model first, then the linked permissions.
     */
    public void checkPerm(String opkey) {
        // 权限点
        String[] perm = this.getPerm(opkey, getView().getEntityId());
        if (perm == null) {
            return;
        }
        // 校验单据权限
        // eb bgmd
        String bizAppId = this.getView().getFormShowParameter().getAppId();
        if (ApplicationTypeEnum.BGMD.appnum.equalsIgnoreCase(bizAppId)) {
            bizAppId = ApplicationTypeEnum.EB.appnum;
        }
        this.doCheckPermission(perm[0], perm[1], this.getModelId(), bizAppId);

        // 单据间联动权限
        this.doCheckUnionPerm(perm);
    }

    /**
     * 权限key-reportId
     *
     * @param opkey
     * @return
     */
    protected String[] getPerm(String opkey, String entityId) {
        // Looks up the configured permission string of the item for this entity and splits it at
        // "@", so "a@b" gives ["a", "b"]. A missing entry, or a string with no "@", gives null.
        Map<String /*弹窗、list、Report*/, Map<String/*具体op*/, String>> permitem = BcmPermSingleModel.getInstance().getPermitem();
        Map<String, String> map = permitem.get(entityId);
        if (map == null || map.get(opkey) == null) {
            return null;
        }
        String[] perm = map.get(opkey).split("@");
        if (perm.length < 2) {
            return null;
        }
        return perm;
    }
}
