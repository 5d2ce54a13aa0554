/*
 * Builds the settings for a batch export of adjustment entries to Excel from a form, saves and
 * reloads those settings as plans, and passes a finished plan to an export service. When the form
 * is created, the model's default plan fills it through refreshPage. That step sets the header
 * fields, the file and sheet naming labels, the organisation grid, the status checkboxes and three
 * field-selection grids. The selected rows of those grids are kept in three instance lists:
 * initFieldConfig fills them and afterBindData applies them again. The page cache carries the
 * current plan id, the model id and the naming rules from one event to the next.
 * getPlanByCurrentView reads the form and cache back into a plan and throws a business exception
 * on missing input. Child forms for member picking, naming rules, plan editing and the plan list
 * return through closedCallBack, keyed by the action id given when each was opened.
 */
package kd.fi.bcm.formplugin.adjust.export;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.FourTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.model.export.AdjustExportConstant;
import kd.fi.bcm.business.adjust.model.export.QueryOrgRange;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.util.dynamicobject.DynamicObjectCollectionUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ExportPageSourceEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.innertrade.IntrDimDisplayModeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.report.export.FYPeriodPair;
import kd.fi.bcm.formplugin.template.model.SpreadDataModel;

/** 
* @Description: 调整分录导出
*/
public class AdjustBatchExportPlugin extends AbstractBaseFormPlugin {
    /**
     * Page-cache key for the id of the loaded plan. It is written when the default plan has an id
     * and after the save and plan-list dialogs close. It is read by refreshPage(null) and by
     * savePlan(false).
     */
    private final static String KEY_EXPORTPLAN_ID = "key_exportplan_id";

    protected static final String SPLITSTR = "|";
    protected static final String SHEETRULE = "sheetrule";
    protected static final String FILERULE = "filerule";
    protected static final String SHEETRULESELECT = "sheetruleselect";
    protected static final String FILERULESELECT = "fileruleselect";
    protected static final String START_YEAR = "startyear";
    protected static final String END_YEAR = "endyear";
    public static final String BASE_FIELD_ENTITY = "basefieldentity";
    public static final String DIME_NTITY = "dimentity";
    public static final String AMOUNT_ENTITY = "amountentity";
    public static final String START_PERIOD = "startperiod";
    public static final String BASE_FIELD_NUM = "basefieldnum";
    public static final String AMOUNT_FIELD_NUM = "amountfieldnum";
    /**
     * Key of the period F7 the framework asked for most recently in onGetControl. It starts as the
     * start period and is returned by getPeriodLogo.
     */
    protected String periodKey = START_PERIOD;
    public static final String END_PERIOD = "endperiod";
    /**
     * F7 fields that initialize registers as single-member pickers limited to leaf members.
     */
    protected final static List<String> dimKeys = Lists.newArrayList("scenario", START_YEAR, START_PERIOD, END_YEAR, END_PERIOD);
    protected final static String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    protected static final String MODEL = "model";
    protected final static String NUMBER = "number";
    protected final static String ORG_ENTRY = "orgentry";
    protected final static String ORG_NUMBER = "org_number";
    protected final static String SHEET_CLICK = "sheetclick";
    protected final static String FILE_CLICK = "fileclick";
    protected final static String CONNECT_STR = "connectstr";
    private final static String DOWNLOADED = "downloaded";
    protected final static String FILETYPE = "filetype";
    protected final static String DEFINEDPROP_NUMBER = "definedprop_number";
    //基础字段选项
    private List<Integer> baseFieldSelected = new ArrayList<>(16);
    //维度字段选项
    private List<Integer> dimFieldSelected = new ArrayList<>(16);
    //金额字段选项
    private List<Integer> amountFieldSelected = new ArrayList<>(16);

    /**
     * Click listeners go to the two naming-rule labels and the confirm control, and item clicks to
     * the toolbar. The consolidation-scheme F7 gets a list filter before it opens.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("sheetclick", "fileclick", "bar_confirm");
        this.addItemClickListeners("toolbarap");
        BasedataEdit edit = this.getView().getControl("cslscheme");
        edit.addBeforeF7SelectListener((evt) -> {
            ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
            // Leaves the scheme numbered DefaultRateScheme out of the consolidation-scheme
            // selection list.
            QFilter qf = new QFilter("number", "!=", "DefaultRateScheme");
            listShowParameter.getListFilterParameter().setFilter(qf);
        });
    }

    /**
     * Adds the spread service and sets up the single-member F7s. It also stores, serialized in the
     * page cache under "f7Key2Dim", a map from each F7 field key to its dimension number.
     */
    public void initialize() {
        super.initialize();
        this.getView().addService(ISpreadAction.class, new SpreadDataModel(this));
        Map<String, SingleF7TypeEnum> map = new HashMap(16);
        asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
        this.initSingleMemberF7(map);
        Map<String, String> f7Key2Dim = new HashMap<>();
        // Start and end year both map to the year dimension and both period fields to the period
        // dimension, so each pair is looked up in the same dimension.
        f7Key2Dim.put(START_YEAR, DimTypesEnum.YEAR.getNumber());
        f7Key2Dim.put(START_PERIOD, DimTypesEnum.PERIOD.getNumber());
        f7Key2Dim.put(END_YEAR, DimTypesEnum.YEAR.getNumber());
        f7Key2Dim.put(END_PERIOD, DimTypesEnum.PERIOD.getNumber());
        f7Key2Dim.put("scenario", "scenario");
        getPageCache().put("f7Key2Dim", toByteSerialized(f7Key2Dim));
    }

    /**
     * Reads the model id from the opener's KEY_MODEL_ID parameter, stores it in the page cache and
     * the model field, sets default label texts, then loads the model's default plan into the
     * form.
     */
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long modelId = LongUtil.toLong(this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
        this.getPageCache().put("KEY_MODEL_ID", modelId.toString());
        this.getModel().setValue("model", modelId);
        Label sheetclicklabel = (Label)this.getView().getControl("sheetclick");
        Label fileclicklabel = (Label)this.getView().getControl("fileclick");
        fileclicklabel.setText(ResManager.loadKDString("财年名称_期间名称", "AdjustBatchExportPlugin_1", "fi-bcm-formplugin", new Object[0]));
        sheetclicklabel.setText(ResManager.loadKDString("组织名称", "AdjustBatchExportPlugin_2", "fi-bcm-formplugin", new Object[0]));
        AdjustBatchExportPlan defaultExportPlan = AdjustBatchExportPlanHelper.getDefaultExportPlan(getModelId());
        // The plan id is cached only when the default plan has one, so an unsaved default leaves
        // KEY_EXPORTPLAN_ID absent from the cache.
        if (defaultExportPlan.getId() != null) {
            getPageCache().put(KEY_EXPORTPLAN_ID, defaultExportPlan.getId().toString());
        }

        refreshPage(defaultExportPlan);
    }

    @Override
    public void afterBindData(EventObject e) {
        // Selects again the rows recorded by initFieldConfig after the data is bound. The three
        // selection lists are the shared state that carries those choices across the binding step.
        super.afterBindData(e);
        EntryGrid baseentry = (EntryGrid)getView().getControl(BASE_FIELD_ENTITY);
        baseentry.selectRows(baseFieldSelected.stream().mapToInt(j -> j).toArray(), 0);
        EntryGrid dimentry = (EntryGrid)getView().getControl(DIME_NTITY);
        dimentry.selectRows(dimFieldSelected.stream().mapToInt(j -> j).toArray(), 0);
        EntryGrid amountentry = (EntryGrid)getView().getControl(AMOUNT_ENTITY);
        amountentry.selectRows(amountFieldSelected.stream().mapToInt(j -> j).toArray(), 0);
    }

    /**
     * 通过导出方案填充页面
     *
     * @param exportPlan 导出方案
     */
    private void refreshPage(AdjustBatchExportPlan exportPlan) {
        // A null plan means "reload": closedCallBack passes null after a plan is saved or picked.
        // The plan is then fetched by the cached id, and if that lookup gives null, the model's
        // default plan is used.
        if (exportPlan == null) {
            exportPlan = AdjustBatchExportPlanHelper.getExportPlanById(LongUtil.toLong(this.getPageCache().get(KEY_EXPORTPLAN_ID)));
            if (exportPlan == null) {
                exportPlan = AdjustBatchExportPlanHelper.getDefaultExportPlan(getModelId());
            }
        }

        // currentplan is overwritten only by a non-empty name, so an unnamed plan leaves the field
        // as it was.
        if (StringUtils.isNotEmpty(exportPlan.getName())) {
            this.getModel().setValue("currentplan", exportPlan.getName());
        }

        // Opener parameters fill scheme, scenario, years and periods only when the parameter is
        // non-zero and the field is still empty. Values already on the form survive when a plan is
        // reloaded.
        Long cslSchemeId = LongUtil.toLong(this.getView().getFormShowParameter().getCustomParam("cslscheme"));
        if (cslSchemeId.longValue() != 0L && this.getModel().getValue("cslscheme") == null) {
            this.getModel().setValue("cslscheme", cslSchemeId);
        }

        Long scenarioId = LongUtil.toLong(this.getView().getFormShowParameter().getCustomParam("scenario"));
        if (scenarioId.longValue() != 0L && this.getModel().getValue("scenario") == null) {
            this.getModel().setValue("scenario", scenarioId);
        }

        // One year parameter seeds both start and end year, so an opener that passes only one year
        // gets a range that starts and ends in that year.
        Long yearId = LongUtil.toLong(this.getView().getFormShowParameter().getCustomParam("year"));
        if (yearId.longValue() != 0L && this.getModel().getValue("startyear") == null) {
            this.getModel().setValue("startyear", yearId);
        }

        if (yearId.longValue() != 0L && this.getModel().getValue("endyear") == null) {
            this.getModel().setValue("endyear", yearId);
        }

        // One period parameter seeds both start and end period, in the same way as the year.
        Long periodId = LongUtil.toLong(this.getView().getFormShowParameter().getCustomParam("period"));
        if (yearId.longValue() != 0L && this.getModel().getValue("startperiod") == null) {
            this.getModel().setValue("startperiod", periodId);
        }

        if (yearId.longValue() != 0L && this.getModel().getValue("endperiod") == null) {
            this.getModel().setValue("endperiod", periodId);
        }

        this.getModel().setValue("excelfiletype", exportPlan.getExcelFileType());
        // When the plan has no stored naming data, setLabelName builds the default rules for its
        // file type. Otherwise the labels take the stored "sheetclick" and "fileclick" texts and
        // every stored entry is copied into the page cache.
        Map<String, String> fileAndSheetCache = exportPlan.getFileAndSheetCache();
        if (fileAndSheetCache == null) {
            setLabelName(exportPlan.getExcelFileType());
        } else {
            Label sheetclicklabelx = (Label)this.getView().getControl("sheetclick");
            Label fileclicklabelx = (Label)this.getView().getControl("fileclick");
            sheetclicklabelx.setText((String)fileAndSheetCache.get("sheetclick"));
            fileclicklabelx.setText((String)fileAndSheetCache.get("fileclick"));
            this.getPageCache().put(fileAndSheetCache);
        }

        this.getModel().setValue("filetype", exportPlan.getFileType());
        this.getModel().setValue("pack_download", exportPlan.isPackDownload());
        this.initOrgEntry(exportPlan);
        this.getModel().setValue("isincludelink", exportPlan.isIncludeLink());
        this.getModel().setValue("isrepeathead", exportPlan.isRepeatHead());
        // BOX_STATUS maps each checkbox key to a status value. A box is ticked when the plan's
        // status set contains its value. box_all is ticked only when the set contains every value.
        Set<String> selectStatus = exportPlan.getSelectStatus();
        AdjustBatchExportPlanHelper.BOX_STATUS.forEach((k, v) -> {
            this.getModel().setValue(k, selectStatus.contains(v));
        });
        this.getModel().setValue("box_all", selectStatus.containsAll(AdjustBatchExportPlanHelper.BOX_STATUS.values()));

        // Field grids are rebuilt last, after the header, naming and organisation parts have been
        // filled.
        initFieldConfig(exportPlan);
    }

    /**
     * 初始化字段配置
     *
     * @param exportPlan 导出方案
     */
    private void initFieldConfig(AdjustBatchExportPlan exportPlan) {
        // Emptied first so that selections from an earlier plan do not point at rows that are
        // rebuilt and may be reordered below.
        baseFieldSelected.clear();
        dimFieldSelected.clear();
        amountFieldSelected.clear();

        //基础字段
        Map<String, Pair<String, Boolean>> baseFieldMap = AdjustExportConstant.getBaseFields();
        // Each value is a pair of (display name, selected), put in the order the plan's stored
        // list gives. Row index i matches position in this map; for example, if the third entry is
        // flagged true, row 2 is recorded as selected.
        baseFieldMap = AdjustBatchExportPlanHelper.orderFieldMapByConfig(baseFieldMap, exportPlan.getAllBaseFieldList());
        getModel().deleteEntryData("basefieldentity");
        // Old rows are dropped, then exactly one new row is created per map entry, so index i in
        // the loop addresses each new row in turn.
        getModel().batchCreateNewEntryRow("basefieldentity", baseFieldMap.size());
        int i = 0;
        for (Map.Entry<String, Pair<String, Boolean>> kv : baseFieldMap.entrySet()) {
            getModel().setValue(BASE_FIELD_NUM, kv.getKey(), i);
            getModel().setValue("basefieldname", kv.getValue().p1, i);
            if (kv.getValue().p2) {
                baseFieldSelected.add(i);
            }
            i++;
        }
        //维度字段
        Map<String, Tuple<String, String, Boolean>> dimFieldMap = new SchemeContext(getModelId()).getDimensions().stream().collect(
                Collectors.toMap(Dimension::getFieldmapped,
                        v -> Tuple.create(v.getName(), IntrDimDisplayModeEnum.NUMBERANDNAME.value, true),
                        (e1, e2) -> e2, LinkedHashMap::new));
        // Dimension rows start from the scheme's dimensions, keyed by mapped field with (name,
        // number-and-name display mode, selected). A repeated key keeps the later dimension, and
        // LinkedHashMap keeps scheme order before the plan reorders them.
        dimFieldMap = AdjustBatchExportPlanHelper.orderDimFieldMapByConfig(dimFieldMap, exportPlan);
        getModel().deleteEntryData("dimentity");
        getModel().batchCreateNewEntryRow("dimentity", dimFieldMap.size());
        i = 0;
        for (Map.Entry<String, Tuple<String, String, Boolean>> kv : dimFieldMap
                .entrySet()) {
            // Tuple parts: p1 is the dimension name, p2 the display mode and p3 the selected flag.
            getModel().setValue("dimnum", kv.getKey(), i);
            getModel().setValue("dimname", kv.getValue().p1, i);
            getModel().setValue("display", kv.getValue().p2, i);
            if (kv.getValue().p3) {
                dimFieldSelected.add(i);
            }
            i++;
        }
        //金额字段
        Map<String, Pair<String, Boolean>> amountFieldMap = AdjustExportConstant.getAmountFields();
        // Amount fields follow the same (name, selected) layout and ordering as the base fields.
        amountFieldMap = AdjustBatchExportPlanHelper.orderFieldMapByConfig(amountFieldMap, exportPlan.getAllAmountFieldList());
        getModel().deleteEntryData("amountentity");
        getModel().batchCreateNewEntryRow("amountentity", amountFieldMap.size());
        i = 0;
        for (Map.Entry<String, Pair<String, Boolean>> kv : amountFieldMap.entrySet()) {
            getModel().setValue("amountfieldnum", kv.getKey(), i);
            getModel().setValue("amountfieldname", kv.getValue().p1, i);
            if (kv.getValue().p2) {
                amountFieldSelected.add(i);
            }
            i++;
        }
        // Applies the selections at once. afterBindData does it again once binding is done.
        EntryGrid baseentry = (EntryGrid)getView().getControl(BASE_FIELD_ENTITY);
        baseentry.selectRows(baseFieldSelected.stream().mapToInt(j -> j).toArray(), 0);
        EntryGrid dimentry = (EntryGrid)getView().getControl(DIME_NTITY);
        dimentry.selectRows(dimFieldSelected.stream().mapToInt(j -> j).toArray(), 0);
        EntryGrid amountentry = (EntryGrid)getView().getControl(AMOUNT_ENTITY);
        amountentry.selectRows(amountFieldSelected.stream().mapToInt(j -> j).toArray(), 0);
    }

    /**
     * Fills the organisation grid from the plan. A row map that contains "pid" is a
     * defined-property value and goes to definedprop_number; any other row is an organisation
     * member in org_number. This mirrors getOrgList, which writes "pid" only for defined-property
     * rows.
     */
    public void initOrgEntry(AdjustBatchExportPlan exportPlan) {
        EntryGrid orgEntryGrid = (EntryGrid)this.getView().getControl("orgentry");
        orgEntryGrid.getModel().deleteEntryData("orgentry");
        if (!exportPlan.getOrgList().isEmpty()) {
            orgEntryGrid.getModel().batchCreateNewEntryRow("orgentry", exportPlan.getOrgList().size());

            for (int row = 0; row < exportPlan.getOrgList().size(); ++row) {
                Map<String, String> rowData = (Map) exportPlan.getOrgList().get(row);
                if (rowData.containsKey("pid")) {
                    orgEntryGrid.getModel().setValue("definedprop_number", LongUtil.toLong(rowData.get("id")), row);
                } else {
                    orgEntryGrid.getModel().setValue("org_number", LongUtil.toLong(rowData.get("id")), row);
                }

                // "scope" holds the member-range code, which getEffectOrgs later reads as an int
                // to expand the member.
                orgEntryGrid.getModel().setValue("membrange", rowData.get("scope"), row);
            }
        } else {
            // If the plan has no organisations, the opener's "org" and "orgscope" parameters seed
            // one row. Both must be present; the member is loaded by id from the entity member
            // tree cache.
            Object orgStr = this.getView().getFormShowParameter().getCustomParam("org");
            Object orgscope = this.getView().getFormShowParameter().getCustomParam("orgscope");
            if (orgStr != null && orgscope != null) {
                Long orgId = LongUtil.toLong(orgStr);
                DynamicObject orgDyn = BusinessDataServiceHelper.loadSingleFromCache("bcm_entitymembertree", "number,name,isleaf,currency.number", new QFilter[]{new QFilter("id", "=", orgId)});
                orgEntryGrid.getModel().batchCreateNewEntryRow("orgentry", 1);
                orgEntryGrid.getModel().setValue(ORG_NUMBER, orgDyn, 0);
                orgEntryGrid.getModel().setValue("membrange", orgscope, 0);
            }
        }

        // Display columns such as number, name, type and currency are derived only after the id
        // columns are set.
        this.initShowFiledControl();
        this.getView().updateView("orgentry");
    }

    /**
     * Records which period F7 is being built so getPeriodLogo can report start or end period.
     * Other keys leave periodKey as it is.
     */
    public void onGetControl(OnGetControlArgs e) {
        String key = e.getKey();
        if (key.equals(START_PERIOD) || key.equals(END_PERIOD)) {
            this.periodKey = key;
        }

        super.onGetControl(e);
    }

    public String getPeriodLogo() {
        return this.periodKey;
    }

    /**
     * Routes toolbar items by key; keys not listed do nothing.
     */
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        ListShowParameter showParameter;
        switch (key) {
        case "bar_confirm":
            this.exportExcel();
            break;
        case "bar_download":
            showParameter = new ListShowParameter();
            showParameter.setBillFormId("bcm_exporturllist");
            OpenStyle openStyle = showParameter.getOpenStyle();
            openStyle.setShowType(ShowType.Modal);
            StyleCss css = new StyleCss();
            css.setWidth("960");
            css.setHeight("580");
            openStyle.setInlineStyleCss(css);
            showParameter.setMultiSelect(true);
            showParameter.setShowTitle(true);
            showParameter.setLookUp(false);
            showParameter.setCustomParam("modelId", this.getModelId());
            // The download list shows only records of this model, created by the current user and
            // of the adjustment export type. The same type index is passed as ExportPageSource.
            ArrayList<QFilter> filters = Lists.newArrayList(new QFilter[]{new QFilter("model", "=", this.getModelId())});
            filters.add(new QFilter("creater", "=", this.getUserId()));
            int type = ExportPageSourceEnum.ADJUST.getIndex();
            filters.add(new QFilter("type", "=", Integer.toString(type)));
            showParameter.setCustomParam("ExportPageSource", Integer.toString(type));
            showParameter.getListFilterParameter().setQFilters(filters);
            showParameter.setCaption(ResManager.loadKDString("分录导出下载清单", "AdjustBatchExportPlugin_31", "fi-bcm-formplugin", new Object[0]));
            this.getView().showForm(showParameter);
            break;
        case "bar_plansave":
            this.savePlan(false);
            break;
        case "bar_plansaveas":
            this.savePlan(true);
            break;
        case "bar_planlist":
            this.openPlanList();
        }

    }

    /**
     * Opens the plan list modally with callback id "openPlanList". closedCallBack expects a Map
     * with an "id" back and reloads that plan.
     */
    private void openPlanList() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
        parameter.setCloseCallBack(new CloseCallBack(this, "openPlanList"));
        parameter.setFormId("bcm_adjustexportplanlist");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(parameter);
    }

    /**
     * The plan is built from the form first, so a missing or invalid field throws before any
     * dialog opens.
     */
    private void savePlan(boolean isNew) {
        AdjustBatchExportPlan plan = this.getPlanByCurrentView();
        if (isNew) {
            // For save-as, id, name and description are cleared and the apply scope is set to "1"
            // before the plan goes to the edit form. A plain save keeps the cached plan id.
            plan.setId(0L);
            plan.setName("");
            plan.setDescription("");
            plan.setApplyScope("1");
        } else {
            Long id = LongUtil.toLong(this.getPageCache().get(KEY_EXPORTPLAN_ID));
            plan.setId(id);
        }

        FormShowParameter parameter = new FormShowParameter();
        // The plan travels to the edit form as JSON. Its callback "savePlan" returns the saved id,
        // which closedCallBack caches and reloads.
        parameter.setCustomParam("plan", ObjectSerialUtil.toJson(plan));
        parameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
        parameter.setCloseCallBack(new CloseCallBack(this, "savePlan"));
        parameter.setFormId("bcm_adjustexportedit");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(parameter);
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate)args.getSource();
        String operateKey = source.getOperateKey();
        // Every new-row operation is cancelled, so no row is ever added straight to a grid. Only
        // "orgnewentry" goes on to open the member picker.
        if (args.getSource() instanceof NewEntry) {
            args.setCancel(true);
            if ("orgnewentry".equals(operateKey)) {
                this.showSelectOrgView();
            }
        }

    }

    /**
     * Opens the multi-member picker for the entity dimension, with callback id "selectmember". The
     * current rows are passed as JSON under "Entity", or an empty list when the grid is empty, so
     * the picker receives the present selection.
     */
    private void showSelectOrgView() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_mulmemberf7base_tem");
        formShowParameter.setCustomParam("dimension", "1");
        formShowParameter.setCaption(ResManager.loadKDString("成员选择 - 组织", "DistributionPlugin_15", "fi-bcm-formplugin", new Object[0]));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("isFilterRateScheme", Boolean.TRUE);
        formShowParameter.setCustomParam("sign", "Entity");
        formShowParameter.setCustomParam("isUpDownBtn", true);
        List<Map<String, String>> orgList = this.getOrgList();
        if (orgList != null) {
            formShowParameter.setCustomParam("Entity", SerializationUtils.toJsonString(orgList));
        } else {
            formShowParameter.setCustomParam("Entity", SerializationUtils.toJsonString(new ArrayList(10)));
        }

        Object cslscheme = this.getModel().getValue("cslscheme");
        // A chosen consolidation scheme is passed with lockcslscheme set, so the picker gets the
        // form's scheme.
        if (cslscheme != null) {
            formShowParameter.setCustomParam("cslscheme", ((DynamicObject)cslscheme).getLong("id"));
            formShowParameter.setCustomParam("lockcslscheme", true);
        }

        formShowParameter.setParentFormId(this.getView().getFormShowParameter().getFormId());
        CloseCallBack closeCallBack = new CloseCallBack(this, "selectmember");
        formShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Turns the organisation grid into maps of id, scope, number and name. It returns null, not an
     * empty list, when the grid has no rows. Callers such as showSelectOrgView check for null.
     */
    private List<Map<String, String>> getOrgList() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("orgentry");
        if (entryEntity.size() > 0) {
            List<Map<String, String>> maps = new ArrayList(entryEntity.size());
            // The kind of every row is judged from row 0 alone. The two fill-back methods each
            // replace the whole grid with a single kind, which keeps this test consistent for rows
            // they write.
            if (((DynamicObject)entryEntity.get(0)).get(ORG_NUMBER) != null) {
                for (DynamicObject object : entryEntity) {
                    Map<String, String> m = new HashMap(10);
                    m.put("id", Long.toString(object.getLong("org_number_id")));
                    m.put("scope", object.getString("membrange"));
                    m.put("number", object.getString("org_number.number"));
                    m.put("name", object.getString("org_number.name"));
                    maps.add(m);
                }
            } else {
                for (DynamicObject object : entryEntity) {
                    Map<String, String> m = new HashMap(10);
                    m.put("id", Long.toString(object.getLong("definedprop_number_id")));
                    m.put("scope", object.getString("membrange"));
                    // For defined-property rows, number and name come from the row's own columns,
                    // which initShowFiledControl fills as "property:value". "pid" is the property
                    // id that marks the row's kind for initOrgEntry.
                    m.put("number", object.getString("number"));
                    m.put("name", object.getString("name"));
                    m.put("pid", object.getDynamicObject("definedprop_number").getString("propertyid.id"));
                    maps.add(m);
                }
            }

            return maps;
        } else {
            return null;
        }
    }

    /**
     * Dispatches on the action id set when each child form was opened. Plan callbacks act only
     * when the returned data is a Map.
     */
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionKey = e.getActionId();
        if ("selectmember".equals(actionKey)) {
            this.fillBackOrgEntrys(e);
        } else if ("sheetclick".equals(actionKey)) {
            this.setClickLable(e, "sheetclick", "sheetrule");
        } else if ("fileclick".equals(actionKey)) {
            this.setClickLable(e, "fileclick", "filerule");
        } else if ("taskcloseback".equals(actionKey)) {
            AdjustBatchExportPlanHelper.taskCompleteCallback(e, this, getModelId());
        } else if (("savePlan".equals(actionKey) || "openPlanList".equals(actionKey)) && e.getReturnData() != null && e.getReturnData() instanceof Map) {
            // The returned id replaces the cached plan id, and refreshPage(null) then reloads that
            // plan by it.
            String id = (String)((Map)e.getReturnData()).get("id");
            this.getPageCache().put(KEY_EXPORTPLAN_ID, id);
            this.refreshPage(null);
        }

    }

    /**
     * The picker returns a DynamicObjectCollection. An empty pid1 on the first row marks the whole
     * selection as organisation members; otherwise all rows are treated as defined-property
     * values.
     */
    public void fillBackOrgEntrys(ClosedCallBackEvent e) {
        if (e.getReturnData() != null) {
            DynamicObjectCollection newdoc = (DynamicObjectCollection)e.getReturnData();
            if (newdoc != null && !newdoc.isEmpty()) {
                Object pid1 = ((DynamicObject)newdoc.get(0)).get("pid1");
                if (org.apache.commons.lang3.StringUtils.isEmpty(pid1 == null ? null : pid1.toString())) {
                    this.fillBackOrgProp(newdoc);
                } else {
                    this.fillBackDefinedProp(newdoc);
                }

                this.initShowFiledControl();
            }
        }

    }

    /**
     * Picker rows carry the member id in mid1 and its range in filltypevalue1. Collectors.toMap
     * throws IllegalStateException if two rows share one mid1.
     */
    private void fillBackOrgProp(DynamicObjectCollection newdoc) {
        List<Long> ids = DynamicObjectCollectionUtil.getPKList(newdoc, "mid1");
        Map<Long, String> id2Ranges = (Map)newdoc.stream().collect(Collectors.toMap((k) -> {
            return k.getLong("mid1");
        }, (v) -> {
            return v.getString("filltypevalue1");
        }));
        QFBuilder qf = new QFBuilder("id", "in", ids);
        Map<Object, DynamicObject> id2newDys = BusinessDataServiceHelper.loadFromCache("bcm_entitymembertree", "number,name,isleaf,currency.number", qf.toArray());
        int newSize = ids.size();
        // Old rows are removed before loading, so a selection whose ids all fail to load leaves
        // the grid empty.
        this.getModel().deleteEntryData("orgentry");
        if (newSize > 0 && id2newDys != null && !id2newDys.isEmpty()) {
            // One row is created per selected id, but i moves on only for ids found in the cache.
            // Found members fill rows from the top in selection order; with three ids and one not
            // found, the third row gets no member.
            int[] rows = this.getModel().batchCreateNewEntryRow("orgentry", newSize);
            // Rows are written in the model's init mode and the grid is refreshed once after
            // endInit.
            this.getModel().beginInit();
            int i = 0;

            for (Long id : ids) {
                DynamicObject object = (DynamicObject)id2newDys.get(id);
                if (object != null) {
                    this.getModel().setValue(ORG_NUMBER, object, rows[i]);
                    this.getModel().setValue("org_number_id", object.getLong("id"), rows[i]);
                    this.getModel().setValue("membrange", id2Ranges.get(id), rows[i]);
                    ++i;
                }
            }

            this.getModel().endInit();
            this.getView().updateView("orgentry");
        }

    }

    /**
     * Same steps as fillBackOrgProp, but the ids are loaded as defined-property values and stored
     * in definedprop_number.
     */
    private void fillBackDefinedProp(DynamicObjectCollection newdoc) {
        List<Long> ids = DynamicObjectCollectionUtil.getPKList(newdoc, "mid1");
        Map<Long, String> id2Ranges = (Map)newdoc.stream().collect(Collectors.toMap((k) -> {
            return k.getLong("mid1");
        }, (v) -> {
            return v.getString("filltypevalue1");
        }));
        QFBuilder qf = new QFBuilder("id", "in", ids);
        Map<Object, DynamicObject> id2newDys = BusinessDataServiceHelper.loadFromCache("bcm_definedpropertyvalue", "id,number,name,propertyid.number,propertyid.name", qf.toArray());
        int newSize = ids.size();
        this.getModel().deleteEntryData("orgentry");
        if (newSize > 0 && id2newDys != null && !id2newDys.isEmpty()) {
            int[] rows = this.getModel().batchCreateNewEntryRow("orgentry", newSize);
            this.getModel().beginInit();
            int i = 0;

            for (Long id : ids) {
                DynamicObject object = (DynamicObject)id2newDys.get(id);
                if (object != null) {
                    this.getModel().setValue(DEFINEDPROP_NUMBER, object, rows[i]);
                    this.getModel().setValue("definedprop_number_id", object.getLong("id"), rows[i]);
                    this.getModel().setValue("membrange", id2Ranges.get(id), rows[i]);
                    ++i;
                }
            }

            this.getModel().endInit();
            this.getView().updateView("orgentry");
        }

    }

    /**
     * Derives the display columns of every organisation row. number, name, basetype and cynumber
     * are set, and membrange is editable only on organisation rows. basetype "0" or "1" is what
     * getEffectOrgs later reads to pick the id column.
     */
    private void initShowFiledControl() {
        DynamicObjectCollection doc = this.getModel().getEntryEntity("orgentry");
        int count = this.getModel().getEntryRowCount("orgentry");
        this.getModel().beginInit();
        Map<Long, DynamicObject> id2PropDys = new HashMap(16);
        // Property records are queried in one batch only when row 0 is a defined-property row.
        // Their number and name become prefixes for the values.
        if (count > 0) {
            Object pid1 = ((DynamicObject)doc.get(0)).getDynamicObject(DEFINEDPROP_NUMBER);
            if (pid1 != null) {
                List<Long> pids = (List)doc.stream().filter((d) -> {
                    return d.getDynamicObject(DEFINEDPROP_NUMBER) != null;
                }).map((d) -> {
                    return d.getDynamicObject(DEFINEDPROP_NUMBER).getLong("propertyid_id");
                }).collect(Collectors.toList());
                QFBuilder qfBuilder = new QFBuilder("id", "in", pids);
                DynamicObjectCollection customs = QueryServiceHelper.query("bcm_definedproperty", "id,number,name", qfBuilder.toArray());
                for (DynamicObject custom : customs) {
                    id2PropDys.put(custom.getLong("id"), custom);
                }
            }
        }

        for(int i = 0; i < count; ++i) {
            if (((DynamicObject)doc.get(i)).get(ORG_NUMBER) != null) {
                Object org_number = this.getModel().getValue(ORG_NUMBER, i);
                if (org_number != null) {
                    this.getModel().setValue(NUMBER, ((DynamicObject)org_number).getString("number"), i);
                    this.getModel().setValue("name", ((DynamicObject)org_number).getString("name"), i);
                    this.getModel().setValue("basetype", "0", i);
                    this.getModel().setValue("cynumber", ((DynamicObject)org_number).getString("currency.number"), i);
                    this.getView().setEnable(true, i, new String[]{"membrange"});
                }
            } else {
                Object definedprop_number = this.getModel().getValue(DEFINEDPROP_NUMBER, i);
                if (definedprop_number != null) {
                    DynamicObject definedpropDy = (DynamicObject)definedprop_number;
                    DynamicObject propertyidId = (DynamicObject)id2PropDys.get(definedpropDy.getLong("propertyid_id"));
                    String propNumber = propertyidId != null ? propertyidId.getString("number") : "";
                    String propName = propertyidId != null ? propertyidId.getString("name") : "";
                    // A value "V2" under property "P1" shows as "P1:V2". If its property record
                    // was not loaded, the prefix is empty, giving ":V2".
                    this.getModel().setValue(NUMBER, propNumber + ":" + definedpropDy.getString("number"), i);
                    this.getModel().setValue("name", propName + ":" + definedpropDy.getString("name"), i);
                    this.getModel().setValue("basetype", "1", i);
                    // Defined-property rows have no currency, so "-" is shown, and their range
                    // cell is disabled.
                    this.getModel().setValue("cynumber", "-", i);
                    this.getView().setEnable(false, i, new String[]{"membrange"});
                }
            }
        }

        this.getModel().endInit();
        this.getView().updateView("orgentry");
    }

    /**
     * Stores the result of the naming-rule dialog. ruleNumbers joined with the joiner become the
     * rule string under cacheKey; for example, ["yearname","periodname"] with "_" gives
     * "yearname_periodname".
     */
    private void setClickLable(ClosedCallBackEvent e, String ctrlKey, String cacheKey) {
        if (e.getReturnData() == null) {
            return;
        }

        if ("sheetclick".equals(ctrlKey) || "fileclick".equals(ctrlKey)) {
            Map<String, Object> returnData = (Map)e.getReturnData();
            String joiner = (String)returnData.get("joiner");
            List<String> ruleNumbers = (List)returnData.get("ruleNumbers");
            List<String> ruleNames = (List)returnData.get("ruleNames");
            String fixvalue = (String)returnData.get("txt");
            this.getPageCache().put(cacheKey, String.join(joiner, ruleNumbers));
            if ("sheetclick".equals(ctrlKey)) {
                // Sheet and file rules keep their serialized selection and their joiner under
                // separate keys. showFileSheetNameRuleView reads these to open the dialog with the
                // current choice.
                this.getPageCache().put("sheetruleselect", toByteSerialized(ruleNumbers));
                this.getPageCache().put("sheetconectstr", joiner);
            } else if ("fileclick".equals(ctrlKey)) {
                this.getPageCache().put("fileruleselect", toByteSerialized(ruleNumbers));
                this.getPageCache().put("connectstr", joiner);
            }

            // The fixed text goes under cacheKey + "txt", that is "fileruletxt" or "sheetruletxt",
            // where the dialog opener and getPlanByCurrentView read it.
            this.getPageCache().put(cacheKey + "txt", fixvalue);
            Label label = (Label)this.getView().getControl(ctrlKey);
            // The label and the page-cache entry under the control key both show the rule names
            // joined with the same joiner.
            label.setText(String.join(joiner, ruleNames));
            this.getPageCache().put(ctrlKey, String.join(joiner, ruleNames));
        }

    }

    /**
     * Page-cache keys that getFileAndSheetCache copies into a plan.
     */
    public static List<String> fileAndSheetKeys = Arrays.asList("sheetruleselect", "fileruleselect",
            "sheetconectstr", "connectstr", "sheetruletxt", "fileruletxt");

    /**
     * Collects the naming settings for storage in a plan and skips keys whose value is empty. The
     * two serialized rule lists are decoded and stored again as JSON under sheetRuleList and
     * fileRuleList; other keys are copied unchanged.
     */
    private Map<String, String> getFileAndSheetCache() {
        Map<String, String> map = new HashMap(16);
        fileAndSheetKeys.forEach((key) -> {
            String value = (String)this.getPageCache().get(key);
            if (StringUtils.isNotEmpty(value)) {
                if ("sheetruleselect".equals(key)) {
                    List<String> sheetRuleList = (List)deSerializedBytes(value);
                    map.put("sheetRuleList", ObjectSerialUtil.toJson(sheetRuleList));
                } else if ("fileruleselect".equals(key)) {
                    List<String> fileRuleList = (List)deSerializedBytes(value);
                    map.put("fileRuleList", ObjectSerialUtil.toJson(fileRuleList));
                } else {
                    map.put(key, value);
                }
            }

        });
        return map;
    }

    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
    }

    /**
     * Reacts to field edits. A change of Excel file type resets the naming rules and labels to
     * that type's defaults. A change of pack_download writes the value back through setCheckbox.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        if ("excelfiletype".equals(propertyName)) {
            String excelfiletype = (String)e.getChangeSet()[0].getNewValue();
            this.setLabelName(excelfiletype);
        } else if ("pack_download".equals(propertyName)) {
            boolean value = (Boolean)e.getChangeSet()[0].getNewValue();
            this.setCheckbox("pack_download", value);
        } else if (AdjustBatchExportPlanHelper.BOX_STATUS.containsKey(propertyName)) {
            boolean value = AdjustBatchExportPlanHelper.BOX_STATUS.keySet().stream().allMatch((item) -> {
                return (boolean)this.getModel().getValue(item);
            });
            this.getModel().beginInit();
            this.setCheckbox("box_all", value);
            this.getModel().endInit();
        } else if ("box_all".equals(propertyName)) {
            boolean value = (boolean)this.getModel().getValue(propertyName);
            this.getModel().beginInit();
            AdjustBatchExportPlanHelper.BOX_STATUS.keySet().forEach((item) -> {
                this.setCheckbox(item, value);
            });
            this.getModel().endInit();
        }

    }

    /**
     * Writes and refreshes the field only when the form's entity type has a property with that
     * key. Other keys are ignored.
     */
    private void setCheckbox(String key, boolean value) {
        DataEntityPropertyCollection properties = this.getModel().getDataEntityType().getProperties();
        IDataEntityProperty iDataEntityProperty = (IDataEntityProperty)properties.get(key);
        if (iDataEntityProperty != null) {
            this.getModel().setValue(key, value);
            this.getView().updateView(key);
        }

    }

    /**
     * Sets default naming rules for an Excel file type and caches them under the same keys
     * setClickLable uses. Values other than "1" and "2" change nothing.
     */
    private void setLabelName(String excelfiletype) {
        Label sheetclicklabel = (Label)this.getView().getControl("sheetclick");
        Label fileclicklabel = (Label)this.getView().getControl("fileclick");
        if ("1".equals(excelfiletype)) {
            // Type "1": file name yearname_periodname joined by "_", sheet name the organisation
            // number with an empty joiner.
            List<String> sheetRuleNumbers = Lists.newArrayList("orgnumber");
            List<String> fileRuleNumbers = Lists.newArrayList("yearname", "periodname");
            Map<String, String> caches = new HashMap(16);
            caches.put("fileruleselect", toByteSerialized(fileRuleNumbers));
            caches.put("sheetruleselect", toByteSerialized(sheetRuleNumbers));
            caches.put("filerule", String.join("_", fileRuleNumbers));
            caches.put("sheetrule", String.join("", sheetRuleNumbers));
            caches.put("connectstr", "_");
            caches.put("sheetconectstr", "");
            String fileClick = ResManager.loadKDString("财年名称_期间名称", "AdjustBatchExportPlugin_1", "fi-bcm-formplugin", new Object[0]);
            String sheetClick = ResManager.loadKDString("组织编码", "ReportMultiExportPlugin_9", "fi-bcm-formplugin", new Object[0]);
            fileclicklabel.setText(fileClick);
            sheetclicklabel.setText(sheetClick);
            caches.put("sheetclick", sheetClick);
            caches.put("fileclick", fileClick);
            this.getPageCache().put(caches);
        } else if ("2".equals(excelfiletype)) {
            // Type "2" swaps them: file name orgnumber_orgname, sheet name yearname and periodname
            // joined with no separator, for example "yearnameperiodname".
            List<String> sheetRuleNumbers = Lists.newArrayList("yearname", "periodname");
            List<String> fileRuleNumbers = Lists.newArrayList("orgnumber", "orgname");
            Map<String, String> caches = new HashMap(16);
            caches.put("fileruleselect", toByteSerialized(fileRuleNumbers));
            caches.put("sheetruleselect", toByteSerialized(sheetRuleNumbers));
            caches.put("filerule", String.join("_", fileRuleNumbers));
            caches.put("sheetrule", String.join("", sheetRuleNumbers));
            caches.put("connectstr", "_");
            caches.put("sheetconectstr", "");
            String fileClick = ResManager.loadKDString("组织编码_组织名称", "AdjustBatchExportPlugin_3", "fi-bcm-formplugin", new Object[0]);
            String sheetClick = ResManager.loadKDString("财年名称期间名称", "ReportMultiExportPlugin_11", "fi-bcm-formplugin", new Object[0]);
            fileclicklabel.setText(fileClick);
            sheetclicklabel.setText(sheetClick);
            caches.put("sheetclick", sheetClick);
            caches.put("fileclick", fileClick);
            this.getPageCache().put(caches);
        }

    }

    /**
     * The confirm control exports behind a loading mask. Any other registered click comes from one
     * of the two naming labels and opens the rule dialog for it.
     */
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        if ("bar_confirm".equals(key)) {
            this.getView().showLoading(new LocaleString(ResManager.loadKDString("导出中", "ReportMultiExportPlugin_7", "fi-bcm-formplugin", new Object[0])));
            this.exportExcel();
            this.getView().hideLoading();
        } else {
            this.showFileSheetNameRuleView(key);
        }

    }

    /**
     * Opens the naming-rule dialog with the label key as callback id, so closedCallBack sends the
     * result to setClickLable with the matching cache key. The current file style, joiner, fixed
     * text and previous selection are passed in.
     */
    public void showFileSheetNameRuleView(String key) {
        FormShowParameter fp = new FormShowParameter();
        fp.setFormId("bcm_adjexportfilerule");
        fp.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, key);
        fp.setCloseCallBack(closeCallBack);
        Map<String, Object> params = new HashMap(16);
        params.put("filestyle", this.getModel().getValue("excelfiletype"));
        if ("fileclick".equals(key)) {
            String connetStr = (String)this.getPageCache().get("connectstr");
            // With no cached joiner, the file name defaults to "_" and the sheet name, below, to
            // an empty joiner, the same defaults setLabelName uses.
            params.put("connectstr", connetStr == null ? "_" : connetStr);
            params.put("txt", this.getPageCache().get("fileruletxt") == null ? "" : this.getPageCache().get("fileruletxt"));
            params.put("defaultruleselect", this.getPageCache().get("fileruleselect"));
            params.put("issheetclick", Boolean.FALSE);
            fp.setCaption(ResManager.loadKDString("文件命名规则-文件名", "ReportMultiExportPlugin_12", "fi-bcm-formplugin", new Object[0]));
        } else if ("sheetclick".equals(key)) {
            String sheetconectstr = (String)this.getPageCache().get("sheetconectstr");
            params.put("connectstr", sheetconectstr == null ? "" : sheetconectstr);
            params.put("txt", this.getPageCache().get("sheetruletxt") == null ? "" : this.getPageCache().get("sheetruletxt"));
            params.put("defaultruleselect", this.getPageCache().get("sheetruleselect"));
            params.put("issheetclick", Boolean.TRUE);
            fp.setCaption(ResManager.loadKDString("文件命名规则-文件内sheet工作表名", "ReportMultiExportPlugin_13", "fi-bcm-formplugin", new Object[0]));
        }

        fp.setCustomParams(params);
        this.getView().showForm(fp);
    }

    /**
     * Clears the cached "download" entry, builds the plan from the form (which may throw), wraps
     * it in an export service and passes the service to the helper's dispatch.
     */
    public void exportExcel() {
        this.getPageCache().remove("download");
        AdjustBatchExportPlan plan = this.getPlanByCurrentView();
        AdjustBatchExportService service = new AdjustBatchExportService(plan);
        AdjustBatchExportPlanHelper.dispatch(service, this);
    }

    /**
     * 根据当前界面数据填充分录导出方案
     */
    private AdjustBatchExportPlan getPlanByCurrentView() {
        // Builds a plan from the form and cache after checks in this order: scenario, the four
        // year and period fields, statuses, base fields, dimension fields, amount fields,
        // year-period pairs and organisations. The first failing check throws.
        AdjustBatchExportPlan plan = new AdjustBatchExportPlan();
        plan.setModelId(this.getModelId());
        if (this.getModel().getValue("scenario") == null) {
            // Each check hides the loading mask before throwing, because click shows the mask and
            // its own hideLoading is not reached when exportExcel throws.
            this.getView().hideLoading();
            throw new KDBizException(ResManager.loadKDString("情景不可为空。", "AdjustBatchExportPlugin_33", "fi-bcm-formplugin", new Object[0]));
        }
        plan.setScenarioId(((DynamicObject)this.getModel().getValue("scenario")).getLong("id"));
        if (this.getModel().getValue("cslscheme") != null) {
            plan.setCslSchemeId(((DynamicObject)this.getModel().getValue("cslscheme")).getLong("id"));
        }

        // All four year and period fields are required; if any is empty, the else branch at the
        // end throws.
        if (this.getModel().getValue("startyear") != null && this.getModel().getValue("endyear") != null && this.getModel().getValue(START_PERIOD) != null && this.getModel().getValue(END_PERIOD) != null) {
            this.getPageCache().remove("downloaded");
            //选中的状态
            Set<String> selectStatus = this.getAdjStatus();
            if (CollectionUtils.isEmpty(selectStatus)) {
                this.getView().hideLoading();
                throw new KDBizException(ResManager.loadKDString("至少选择一个分录状态。", "AdjustBatchExportPlugin_24", "fi-bcm-formplugin", new Object[0]));
            }

            plan.setSelectStatus(selectStatus);
            plan.setIncludeLink((Boolean)this.getModel().getValue("isincludelink"));
            //选中的基础字段
            List<Pair<String, Boolean>> tmpBaseFieldList = this.getFileds(BASE_FIELD_ENTITY, BASE_FIELD_NUM, false);
            // The selected base fields must include "number" or "name", compared without regard to
            // case.
            if (tmpBaseFieldList.stream().noneMatch((item) -> {
                return NUMBER.equalsIgnoreCase((String)item.p1) || "name".equalsIgnoreCase((String)item.p1);
            })) {
                this.getView().hideLoading();
                throw new KDBizException(ResManager.loadKDString("基本信息必须包含“单据编号”或者“名称”。", "AdjustBatchExportPlugin_20", "fi-bcm-formplugin", new Object[0]));
            }

            // Each selected base key is paired with its display name from the constant base-field
            // map.
            plan.setBaseFieldList(tmpBaseFieldList.stream().map((e) -> {
                return Pair.onePair(e.p1, AdjustExportConstant.getBaseFields().get(e.p1).p1);
            }).collect(Collectors.toList()));
            //所有基础字段及是否选中
            plan.setAllBaseFieldList(this.getFileds(BASE_FIELD_ENTITY, BASE_FIELD_NUM, true));
            //选中的维度字段
            List<Tuple<String, String, String>> dimFieldList = (List)this.getDimFileds(false).stream().map((e) -> {
                // Selected dimensions become (field, name, display mode); the check below needs at
                // least one.
                return Tuple.create(e.item1, e.item2, e.item3);
            }).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(dimFieldList)) {
                this.getView().hideLoading();
                throw new KDBizException(ResManager.loadKDString("至少需要选择一个维度字段。", "AdjustBatchExportPlugin_22", "fi-bcm-formplugin", new Object[0]));
            }

            plan.setDimFieldList(dimFieldList);
            //所有维度字段及是否选中
            plan.setAllDimFieldList((List)this.getDimFileds(true).stream().map((e) -> {
                // The full list keeps (field, display mode, selected) for every row, leaving out
                // the name, so the plan can restore order and selection later.
                return Tuple.create(e.item1, e.item3, e.item4);
            }).collect(Collectors.toList()));
            //选中的金额字段
            List<Pair<String, Boolean>> amountfieldnum = this.getFileds(AMOUNT_ENTITY, AMOUNT_FIELD_NUM, false);
            // The selected amount fields must include "debit-credit" or "summoney".
            if (amountfieldnum.stream().noneMatch((item) -> {
                return "debit-credit".equalsIgnoreCase((String)item.p1) || "summoney".equalsIgnoreCase((String)item.p1);
            })) {
                this.getView().hideLoading();
                throw new KDBizException(ResManager.loadKDString("金额信息必须包含“借贷”或者“金额”。", "AdjustBatchExportPlugin_21", "fi-bcm-formplugin", new Object[0]));
            }

            plan.setAllAmountFieldList(this.getFileds(AMOUNT_ENTITY, AMOUNT_FIELD_NUM, true));
            plan.setAmountFieldList(AdjustBatchExportPlanHelper.getAmountField(amountfieldnum));
            plan.setFileType((String)this.getModel().getValue(FILETYPE));
            plan.setStartYearId(((DynamicObject)this.getModel().getValue(START_YEAR)).getLong("id"));
            plan.setEndYearId(((DynamicObject)this.getModel().getValue(END_YEAR)).getLong("id"));
            plan.setStartPeriodId(((DynamicObject)this.getModel().getValue(START_PERIOD)).getLong("id"));
            plan.setEndPeriodId(((DynamicObject)this.getModel().getValue(END_PERIOD)).getLong("id"));
            //所有财年期间对
            List<FYPeriodPair> fyPeriodPairs = AdjustBatchExportPlanHelper.getFyPeriodPairs(plan);
            if (fyPeriodPairs.isEmpty()) {
                this.getView().hideLoading();
                throw new KDBizException(ResManager.loadKDString("没有有效财年期间范围。", "ReportMultiExportPlugin_17", "fi-bcm-formplugin", new Object[0]));
            }

            // Organisation rows are expanded by their ranges; if no organisation id results, the
            // plan is rejected.
            Pair<Set<Long>, QueryOrgRange> effectOrgsPair = this.getEffectOrgs();
            if (((Set) effectOrgsPair.p1).isEmpty()) {
                this.getView().hideLoading();
                throw new KDBizException(ResManager.loadKDString("没有解析出组织，请检查组织的选择配置。", "AdjustBatchExportPlugin_23", "fi-bcm-formplugin", new Object[0]));
            }

            plan.setEffectOrgs((Set) effectOrgsPair.p1);
            plan.setOrgRange((QueryOrgRange) effectOrgsPair.p2);
            String excelFileType = (String)this.getModel().getValue("excelfiletype");
            plan.setExcelFileType(excelFileType);
            plan.setExcelFileType((String)this.getModel().getValue("excelfiletype"));
            // Rule strings and fixed texts are read from the page cache as setClickLable or
            // setLabelName left them. A key never written gives null.
            plan.setFileruleStr((String)this.getPageCache().get("filerule"));
            plan.setSheetruleStr((String)this.getPageCache().get("sheetrule"));
            plan.setFiletxt((String)this.getPageCache().get("fileruletxt"));
            plan.setSheettxt((String)this.getPageCache().get("sheetruletxt"));
            plan.setFileAndSheetCache(this.getFileAndSheetCache());
            plan.setOrgList(this.getOrgList());
            plan.setPackDownload((Boolean)this.getModel().getValue("pack_download"));
            plan.setRepeatHead((Boolean)this.getModel().getValue("isrepeathead"));
            return plan;
        } else {
            this.getView().hideLoading();
            throw new KDBizException(ResManager.loadKDString("财年期间不可为空。", "ReportMultiExportPlugin_15", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * 获取状态复选框的选中项
     *
     * @return 选中项
     */
    private Set<String> getAdjStatus() {
        // Gathers the status value of each ticked box in BOX_STATUS. With none ticked the set is
        // empty, which getPlanByCurrentView rejects.
        Set<String> status = new HashSet<>(5);
        for (Map.Entry<String, String> kv : AdjustBatchExportPlanHelper.BOX_STATUS.entrySet()) {
            if ((boolean)getModel().getValue(kv.getKey())) {
                status.add(kv.getValue());
            }
        }
        return status;
    }

    /**
     * 获取基础信息或金额信息字段
     *
     * @param fieldEntity 分录标识
     * @param fileNum     字段编码标识
     * @param isGetAll    是否获取全部行
     * @return 字段编码及是否选中
     */
    private List<Pair<String, Boolean>> getFileds(String fieldEntity, String fileNum, boolean isGetAll) {
        // Reads a field grid's key column together with the grid's current row selection. With
        // isGetAll, every row comes back in grid order with its selected flag; otherwise only the
        // selected rows come back, each flagged true.
        List<Pair<String, Boolean>> result = new ArrayList<>(16);

        EntryGrid baseentry = (EntryGrid)getView().getControl(fieldEntity);
        Set<Integer> selectRows = Arrays.stream(baseentry.getSelectRows()).boxed().collect(Collectors.toSet());
        if (isGetAll) {
            DynamicObjectCollection fields = this.getModel().getEntryEntity(fieldEntity);
            for (int i = 0; i < fields.size(); i++) {
                result.add(Pair.onePair(((DynamicObject)fields.get(i)).getString(fileNum), (selectRows.contains(i))));
            }
        } else {
            for (int selectRow : selectRows) {
                result.add(Pair.onePair(this.getModel().getValue(fileNum, selectRow).toString(), true));
            }
        }
        return result;
    }

    /**
     * 获取维度信息（维度字段，名称，展示方式，是否选中）
     *
     * @param isGetAll 是否获取全部行
     * @return 信息
     */
    private List<FourTuple<String, String, String, Boolean>> getDimFileds(boolean isGetAll) {
        // Same as getFileds for the dimension grid, but each item carries field key, name, display
        // mode and selected flag.
        List<FourTuple<String, String, String, Boolean>> result = new ArrayList<>(16);

        EntryGrid baseentry = (EntryGrid)getView().getControl(DIME_NTITY);
        Set<Integer> selectRows = Arrays.stream(baseentry.getSelectRows()).boxed().collect(Collectors.toSet());
        if (isGetAll) {
            DynamicObjectCollection fields = this.getModel().getEntryEntity(DIME_NTITY);
            for (int i = 0; i < fields.size(); i++) {
                result.add(new FourTuple(
                        ((DynamicObject)fields.get(i)).getString("dimnum"),
                        ((DynamicObject)fields.get(i)).getString("dimname"),
                        ((DynamicObject)fields.get(i)).getString("display"),
                        selectRows.contains(i)));
            }
        } else {
            for (int selectRow : selectRows) {
                result.add(new FourTuple(
                        this.getModel().getValue("dimnum", selectRow).toString(),
                        this.getModel().getValue("dimname", selectRow).toString(),
                        this.getModel().getValue("display", selectRow).toString(),
                        true));
            }
        }
        return result;
    }

    /**
     * 获取要查询的组织范围
     *
     * @return 组织范围
     */
    private Pair<Set<Long>, QueryOrgRange> getEffectOrgs() {
        // Turns each organisation row into a member id and range code, then expands it with
        // MembRangeItem against the entity member tree. Ids are collected in a set, so overlapping
        // ranges count once.
        DynamicObjectCollection orgs = this.getModel().getEntryEntity("orgentry");
        Set<Long> effectOrgIds = new HashSet(16);
        boolean isCustom = false;
        List<Pair<Long, Integer>> rangeItems = new ArrayList<>(orgs.size());
        for (DynamicObject org : orgs) {
            long mid = 0L;
            String number = "";
            // basetype "1", set by initShowFiledControl, marks a defined-property row, whose id
            // and number come from definedprop_number.
            if ("1".equals(org.getString("basetype"))) {
                //自定义属性成员
                mid = org.getLong("definedprop_number_id");
                number = org.getDynamicObject("definedprop_number").getString(NUMBER);
                // isCustom is never reset, so once a defined-property row is seen it stays true
                // for every later row and for the returned range.
                isCustom = true;
            } else {
                mid = org.getLong("org_number_id");
                number = org.getDynamicObject(ORG_NUMBER).getString(NUMBER);
            }
            rangeItems.add(Pair.onePair(mid, org.getInt("membrange")));
            (new MembRangeItem("bcm_entitymembertree", mid, number, org.getInt("membrange"), isCustom, this.getModelId())).matchItems((e) -> {
                effectOrgIds.add(e.getId());
            });
        }
        // Returns the expanded ids together with the raw (id, range) items and the custom flag,
        // and getPlanByCurrentView stores both in the plan.
        return Pair.onePair(effectOrgIds, new QueryOrgRange(isCustom, rangeItems));
    }

    /**
     * Hides any loading mask before the form is torn down.
     */
    public void destory() {
        this.getView().hideLoading();
        super.destory();
    }
}
