/*
 * Backs a search form for equity-ratio sheet change logs. It scopes each selector to the model
 * chosen on the form and fills model, scenario, year, period and entity from the form's custom
 * parameters. On query it turns the form values into a list of (field, operator, value) triples
 * and opens a result tab over entity type bcm_invlimsheetlog. initialize must create the two
 * OrgF7Com helpers before registerListener registers their filters. afterCreateNewData fills the
 * operation combo and the defaults, and the toolbar dispatches reset and query. Model, scenario,
 * year, period and entity are required, and buildFilter throws KDBizException when any is empty.
 */
package kd.fi.bcm.formplugin.invest.sheet;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.invest.componet.OrgF7Com;
import kd.fi.bcm.common.constant.invest.invsheet.InvLimSheetLogConstant;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.enums.ExtendDimGroupType;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.dataquery.MainQueryPlugin;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Triple;

/**
 * 股比变更日志查询创建plugin
 *
 */
public class InvLimSheetLogSearchPlugin extends MainQueryPlugin implements SingleMemberF7Util.ISingleMemberF7Handle {
    /**
     * Serves as the form field key, the custom parameter key and the filter field name for the
     * model.
     */
    public static final String MODEL = "model";
    /**
     * These three keys are set up as leaf-only single-member selectors in initialize, and
     * initBasedataEditSingleMemberF7 checks the same names again by literal.
     */
    protected static final List<String> dimKeys = Arrays.asList("scenario", "year", "period");
    /**
     * Maps log field keys to column captions; its keys match the field names that buildFilter puts
     * in its triples, such as operation, username, opdate and traceid.
     */
    private static final Map<String, String> newOperationLogMap;

    static {
        // A LinkedHashMap keeps the put order, and Java serialization of it in doQuery keeps that
        // order too.
        newOperationLogMap = new LinkedHashMap<>(16);
        newOperationLogMap.put("operation",
                ResManager.loadKDString("\u64cd\u4f5c\u7c7b\u578b", "InvLimSheetLogSearchPlugin_1", "fi-bcm-formplugin", new Object[0]));
        newOperationLogMap.put("username",
                ResManager.loadKDString("\u64cd\u4f5c\u7528\u6237", "InvLimSheetLogSearchPlugin_2", "fi-bcm-formplugin", new Object[0]));
        newOperationLogMap.put("opdate",
                ResManager.loadKDString("\u64cd\u4f5c\u65f6\u95f4", "InvLimSheetLogSearchPlugin_3", "fi-bcm-formplugin", new Object[0]));
        // The only entry whose caption is the raw key rather than a localized string.
        newOperationLogMap.put("traceid", "traceid");
        newOperationLogMap.put("templatenumber",
                ResManager.loadKDString("\u6a21\u677f", "InvLimSheetLogSearchPlugin_4", "fi-bcm-formplugin", new Object[0]));
        newOperationLogMap.put("datamodel",
                ResManager.loadKDString("\u62d3\u5c55\u7ef4\u6a21\u578b", "InvLimSheetLogSearchPlugin_5", "fi-bcm-formplugin", new Object[0]));
        newOperationLogMap.put("categorized",
                ResManager.loadKDString("\u80a1\u6bd4\u7c7b\u578b\u5206\u7c7b", "InvLimSheetLogSearchPlugin_6", "fi-bcm-formplugin", new Object[0]));
        newOperationLogMap.put("relationtype",
                ResManager.loadKDString("\u80a1\u6bd4\u7c7b\u578b", "InvLimSheetLogSearchPlugin_7", "fi-bcm-formplugin", new Object[0]));
        newOperationLogMap.put("merge",
                ResManager.loadKDString("\u5408\u5e76\u8282\u70b9", "InvLimSheetLogSearchPlugin_20", "fi-bcm-formplugin", new Object[0]));
        newOperationLogMap.put("shareholder",
                ResManager.loadKDString("\u6295\u8d44\u5355\u4f4d", "InvLimSheetLogSearchPlugin_8", "fi-bcm-formplugin", new Object[0]));
        newOperationLogMap.put("investeecompany",
                ResManager.loadKDString("\u88ab\u6295\u8d44\u5355\u4f4d", "InvLimSheetLogSearchPlugin_9", "fi-bcm-formplugin", new Object[0]));
        newOperationLogMap.put("account",
                ResManager.loadKDString("\u62d3\u5c55\u5b57\u6bb5", "InvLimSheetLogSearchPlugin_10", "fi-bcm-formplugin", new Object[0]));
        newOperationLogMap.put("changetype",
                ResManager.loadKDString("\u6570\u636e\u53d8\u52a8\u7c7b\u578b", "InvLimSheetLogSearchPlugin_11", "fi-bcm-formplugin", new Object[0]));
        newOperationLogMap.put("value",
                ResManager.loadKDString("\u503c", "InvLimSheetLogSearchPlugin_12", "fi-bcm-formplugin", new Object[0]));
    }

    /**
     * Built in initialize and given its filters in registerListener, so it is null until
     * initialize has run.
     */
    private OrgF7Com investedCompanyF7;
    private OrgF7Com orgUnitF7;
    private static final String TRACE_ID = "traceid";
    private static final String INVESTED_COMPANY = "investeecompany";
    private static final String ENTITY = "entity";
    private static final String SHAREHOLDER = "shareholder";
    private static final String TOOL_BAR = "toolbarap";
    private static final String DATA_MODEL = "datamodel";
    private static final String RELATION_TYPE = "relationtype";
    private static final String GET_LOOK_UP_LIST = "getLookUpList";
    private static final String SET_ITEM_BY_ID_FROM_CLIENT = "setItemByIdFromClient";
    private static final String ACCOUNT = "account";
    private static final String BTN_RESET = "btn_reset";
    private static final String BTN_QUERY = "btn_query";

    /**
     * Holds the combo key "opertype", while the log field it filters on is "operation".
     */
    private static final String OPEREATION_TYPE = "opertype";
    private static final String START_TIME = "startoptime";
    private static final String END_TIME = "endoptime";
    private static final String USER = "user";
    private static final String TYPE = "type";
    private static final String FILTER = "filter";
    private static final String COL_NAMES = "colNames";
    private static final String ENTITY_TYPE = "entityType";
    /**
     * Read from the form and passed through unchanged into the query parameters.
     */
    private static final String LIMIT = "limit";

    @Override
    public void initialize() {
        super.initialize();
        // Every key in dimKeys is mapped to LEAF, so the scenario, year and period selectors offer
        // only leaf members.
        Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
        asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
        initSingleMemberF7(map);
        investedCompanyF7 = new OrgF7Com(this.getView(), Lists.newArrayList(INVESTED_COMPANY));
        // One helper serves both the entity and merge controls, so both get the same registered
        // filters.
        orgUnitF7 = new OrgF7Com(this.getView(), Lists.newArrayList(ENTITY, "merge"));
        // Registering shareholder as a custom control lets onGetControl supply the single-member
        // F7 that backs it.
        this.getView().addCustomControls(new String[] {SHAREHOLDER});

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(TOOL_BAR);
        // The invested company selector also gets the independent filter, which the org unit
        // selector does not.
        investedCompanyF7.addModelFilter(MODEL).addPermFilter(MODEL).addExchangeRateFilter().addIndependentFilter()
            .registerFilters();
        orgUnitF7.addModelFilter(MODEL).addPermFilter(MODEL).addExchangeRateFilter()
            .registerFilters();
        // The merge node selector only offers non-leaf members, the reverse of the shareholder
        // selector, which only offers leaves.
        BasedataEdit entityControl = (BasedataEdit) getView().getControl("merge");
        entityControl.addBeforeF7SelectListener(
            beforeF7SelectEvent -> beforeF7SelectEvent.addCustomQFilter(new QFilter("isleaf", "=", false)));
        BasedataEdit dataModelControl = (BasedataEdit) getView().getControl(DATA_MODEL);
        dataModelControl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // getModelId() is read on each selection, so changing the model on the form changes
            // the data models offered.
            QFBuilder filter = new QFBuilder(MODEL, "=", getModelId());
            filter.add("enable", "=", true);
            // 仅获取股权类型的拓展维度
            filter.add("extendsgroup.grouptype", "=", ExtendDimGroupType.EQUITY.getIndex());
            beforeF7SelectEvent.setCustomQFilters(filter.toList());
        });
        BasedataEdit relationTypeControl = (BasedataEdit) getView().getControl(RELATION_TYPE);
        relationTypeControl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // The category filter is skipped for lookup-list and set-by-id calls, so values typed
            // or set from the client can resolve to any category, while the opened picker lists
            // only the relation category.
            if (!GET_LOOK_UP_LIST.equals(beforeF7SelectEvent.getSourceMethod())
                && !SET_ITEM_BY_ID_FROM_CLIENT.equals(beforeF7SelectEvent.getSourceMethod())) {
                beforeF7SelectEvent.addCustomQFilter(
                    new QFilter("categorized", "=", InvRelationTypeConstant.CatalogEnum.relation.getCode()));
            }
            FormShowParameter formShowParameter = beforeF7SelectEvent.getFormShowParameter();
            // The picker form receives the current model id as a custom parameter.
            formShowParameter.setCustomParam(MODEL, getModelId());
        });
        // Unlike the listeners above, this filter reads getModelId() once, when the listeners are
        // registered.
        relationTypeControl.setQFilter(new QFilter(MODEL, "=", getModelId()));
        BasedataEdit accountControl = (BasedataEdit) getView().getControl(ACCOUNT);
        // Extension fields are limited to the model chosen when the selector opens.
        accountControl.addBeforeF7SelectListener(
            beforeF7SelectEvent -> beforeF7SelectEvent.addCustomQFilter(new QFilter(MODEL, "=", getModelId())));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The combo items are set before setDefaultValue fills the remaining fields.
        initAdjustOperTypeList();
        setDefaultValue();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Any other toolbar item is handled only by the parent class.
        if (BTN_RESET.equals(itemKey)) {
            doReset();
        } else if (BTN_QUERY.equals(itemKey)) {
            doQuery();
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        if (SHAREHOLDER.equals(key)) {
            // Builds the shareholder selector over the InternalCompany dimension; its
            // before-select step delegates to the handle built from the dimension keys held in
            // cache.
            BasedataEditSingleMemberF7 f7 = SingleMemberF7Util
                .getBasedataEditSingleMemberF7(getView(), this.getModel(), this.getModelId(), "InternalCompany",
                    SHAREHOLDER, ev -> getSingleMemberF7Handle(Lists.newArrayList(getDimKeysFromCache().keySet()))
                        .beforeSingleMemberF7Select(ev), false, SingleF7TypeEnum.LEAF);
            // 只显示名称属性
            f7.setDisplayProp("name");
            // The leaf test compares isleaf with the string "1", alongside the model restriction.
            f7.setCustomFilter(new QFilter(MODEL, "=", getModelId()).and(new QFilter("isleaf", "=", "1")));
            e.setControl(f7);
        }
    }

    @Override
    protected void setMsg(String msg) {

    }

    @Override
    public void beforeSingleMemberF7Select(BeforeF7SelectEvent event) {

    }

    @Override
    protected void initBasedataEditSingleMemberF7(String f7Key, BasedataEditSingleMemberF7 f7) {
        super.initBasedataEditSingleMemberF7(f7Key, f7);
        // Only the three period-related selectors get the isNotPermFilterF7 marker; all others
        // keep the parent's setup.
        if (f7Key.equals("scenario") || f7Key.equals("year") || f7Key.equals("period")) {
            f7.setCustomData(MapInitHelper.ofMap("isNotPermFilterF7", "1"));
        }
    }

    // 日志类型
    private void initAdjustOperTypeList() {
        // Each item shows the enum name and stores the code as a string, and buildFilter passes
        // that string to the operation field.
        ComboEdit typeControl = (ComboEdit) getControl(OPEREATION_TYPE);
        typeControl.setComboItems(Arrays.stream(InvLimSheetLogConstant.Operation.values()).map(
                logEnum -> new ComboItem(new LocaleString(logEnum.getName()), String.valueOf(logEnum.getCode())))
            .collect(Collectors.toList()));
    }

    private void doReset() {
        // Model, scenario, year, period and entity are restored from the custom parameters, not
        // cleared, so a reset form can still be queried.
        setDefaultValue();
        setValue(OPEREATION_TYPE, null);
        setValue(USER, null);
        // 拓展维模型
        setValue(DATA_MODEL, null);
        // 股比类型
        setValue(RELATION_TYPE, null);
        // 合并节点
        setValue("merge", null);
        // 投资单位
        setValue(SHAREHOLDER, null);
        // 被投资单位
        setValue(INVESTED_COMPANY, null);
        // 拓展字段
        setValue(ACCOUNT, null);

        // 操作时间-开始
        setValue(START_TIME, null);
        // 操作时间-结束
        setValue(END_TIME, null);

        // The trace id is cleared along with the other optional filters.
        setValue(TRACE_ID, null);

        // 查询页签置空
        resetSqlPage();

    }

    private void doQuery() {
        // 先清空页签
        resetSqlPage();
        // Throws KDBizException when a required field is empty, after the result page has already
        // been cleared, so a failed query leaves no tab.
        List<Triple<String, String, Object>> filter = this.buildFilter();
        // The tab key is the decimal text of a random UUID's hash code, for example "-1583021457".
        String tabKey = String.valueOf(UUID.randomUUID().hashCode());
        String tabName =
            ResManager.loadKDString("\u6570\u636e\u67e5\u8be2\u7ed3\u679c", "InvLimSheetLogSearchPlugin_14", "fi-bcm-formplugin", new Object[0]);

        Map<String, Object> paramMap = new HashMap<>(5);
        paramMap.put(TYPE, 3);
        paramMap.put(FILTER, filter);
        // The column caption map travels as a Base64 string rather than as a map object.
        paramMap.put(COL_NAMES, SerializationUtils.serializeToBase64(newOperationLogMap));
        paramMap.put(ENTITY_TYPE, "bcm_invlimsheetlog");
        paramMap.put(LIMIT, getValue(LIMIT));
        // Adds the tab description, shows it in the bcm_invlimsheetlogresult view, and only then
        // caches the tab manager so that it holds the new tab.
        this.getQueryDataTabManger().addSqlQueryDataTabInfo(tabKey, tabName, paramMap)
            .showTabView(this.getView(), "bcm_invlimsheetlogresult");
        cacheQueryDataTabManger();

    }

    /**
     * 设置默认值
     */
    private void setDefaultValue() {
        // A form opened without these custom parameters leaves the fields null, and buildFilter
        // then rejects the query.
        setValue(MODEL, getFormCustomParam(MODEL));
        setValue("scenario", getFormCustomParam("scenario"));
        setValue("year", getFormCustomParam("year"));
        setValue("period", getFormCustomParam("period"));
        setValue(ENTITY, getFormCustomParam(ENTITY));
    }

    /**
     * Builds the triples in a fixed order, the five required equality checks first, then the
     * optional ones. For example, model shownumber M1, scenario S1, year Y1, period P1 and entity
     * E1 give (model,=,M1), (scenario,=,S1), (year,=,Y1), (period,=,P1), (orgunit,=,E1).
     */
    private List<Triple<String, String, Object>> buildFilter() {
        List<Triple<String, String, Object>> filter = new LinkedList<>();
        // filter.add returns true, so the chain stays non-empty once the triple is added, and
        // orElseThrow fires only when the value or its shownumber is null.
        Optional.ofNullable(getValue(MODEL)).map(DynamicObject.class::cast)
            .map(dy -> dy.getString("shownumber"))
            .map(number -> filter.add(Triple.of(MODEL, "=", number))).orElseThrow(() -> new KDBizException(
                ResManager.loadKDString("\u4f53\u7cfb\u4e0d\u80fd\u4e3a\u7a7a\u3002", "InvLimSheetLogSearchPlugin_15", "fi-bcm-formplugin", new Object[0])));
        Optional.ofNullable(getValue("scenario")).map(DynamicObject.class::cast)
            .map(dy -> dy.getString("number")).map(number -> filter.add(Triple.of("scenario", "=", number)))
            .orElseThrow(() -> new KDBizException(
                ResManager.loadKDString("\u60c5\u666f\u4e0d\u80fd\u4e3a\u7a7a\u3002", "InvLimSheetLogSearchPlugin_16", "fi-bcm-formplugin", new Object[0])));
        Optional.ofNullable(getValue("year")).map(DynamicObject.class::cast)
            .map(dy -> dy.getString("number")).map(number -> filter.add(Triple.of("year", "=", number)))
            .orElseThrow(() -> new KDBizException(
                ResManager.loadKDString("\u8d22\u5e74\u4e0d\u80fd\u4e3a\u7a7a\u3002", "InvLimSheetLogSearchPlugin_17", "fi-bcm-formplugin", new Object[0])));
        Optional.ofNullable(getValue("period")).map(DynamicObject.class::cast)
            .map(dy -> dy.getString("number")).map(number -> filter.add(Triple.of("period", "=", number)))
            .orElseThrow(() -> new KDBizException(
                ResManager.loadKDString("\u671f\u95f4\u4e0d\u80fd\u4e3a\u7a7a\u3002", "InvLimSheetLogSearchPlugin_18", "fi-bcm-formplugin", new Object[0])));

        // The entity field is stored in the log under the name orgunit.
        Optional.ofNullable(getValue(ENTITY)).map(DynamicObject.class::cast)
            .map(dy -> dy.getString("number")).map(number -> filter.add(Triple.of("orgunit", "=", number)))
            .orElseThrow(() -> new KDBizException(
                ResManager.loadKDString("\u6240\u5c5e\u7ec4\u7ec7\u4e0d\u80fd\u4e3a\u7a7a\u3002", "InvLimSheetLogSearchPlugin_22", "fi-bcm-formplugin", new Object[0])));

        //合并节点
        Optional.ofNullable(getValue("merge")).map(DynamicObject.class::cast)
            .ifPresent(dy -> filter.add(Triple.of("merge", "=", dy.getString("number"))));
        // 用户
        Optional.ofNullable(getValue(USER)).map(DynamicObject.class::cast).map(dy -> dy.getString("name"))
            .ifPresent(name -> filter.add(Triple.of("username", "=", name)));
        //拓展维模型
        Optional.ofNullable(getValue(DATA_MODEL)).map(DynamicObject.class::cast)
            .map(dy -> dy.getString("number")).ifPresent(number -> filter.add(Triple.of(DATA_MODEL, "=", number)));
        // Optional fields add a triple only when a value is set, and an empty field adds nothing.
        Optional.ofNullable(getValue(SHAREHOLDER)).map(DynamicObject.class::cast)
            .map(dy -> dy.getString("number")).ifPresent(number -> filter.add(Triple.of(SHAREHOLDER, "=", number)));
        Optional.ofNullable(getValue(INVESTED_COMPANY)).map(DynamicObject.class::cast)
            .map(dy -> dy.getString("number"))
            .ifPresent(number -> filter.add(Triple.of(INVESTED_COMPANY, "=", number)));
        //拓展字段
        Optional.ofNullable(getValue(ACCOUNT)).map(DynamicObject.class::cast)
            .map(dy -> dy.getString("number")).ifPresent(number -> filter.add(Triple.of(ACCOUNT, "=", number)));
        //股比类型分类
        Optional.ofNullable(getValue(RELATION_TYPE)).map(DynamicObject.class::cast).ifPresent(dy -> {
            // One relation type adds two triples, its number and its own category, so results
            // match both.
            String number = dy.getString("number");
            String categorized = dy.getString("categorized");
            filter.add(Triple.of(RELATION_TYPE, "=", number));
            filter.add(Triple.of("categorized", "=", categorized));
        });
        // 操作类型
        String operType = (String) getValue(OPEREATION_TYPE);
        // A blank or unset operation type adds no condition.
        if (StringUtils.isNotBlank(operType)) {
            filter.add(Triple.of("operation", "=", operType));
        }
        // 操作时间
        Optional.ofNullable(getValue(START_TIME)).ifPresent(obj -> filter.add(Triple.of("opdate", ">=", obj)));
        // Both time bounds are inclusive, and either can be set without the other.
        Optional.ofNullable(getValue(END_TIME)).ifPresent(obj -> filter.add(Triple.of("opdate", "<=", obj)));

        // A non-blank trace id is matched with the ftlike operator instead of equality.
        Optional.ofNullable(getValue(TRACE_ID)).map(String.class::cast).filter(StringUtils::isNotBlank)
            .ifPresent(obj -> filter.add(Triple.of(TRACE_ID, "ftlike", obj)));
        // The returned list keeps the order in which the triples were added.
        return filter;
    }

}
