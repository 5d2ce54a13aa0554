/*
 * Drives the dialog that builds or edits an XGETCOLSUM formula, which sums one field of an
 * extended data model over chosen context members, dimension member scopes and field conditions.
 * On open, afterCreateNewData parses any incoming formula back into the form fields, the condition
 * grid and a dimension-scope map, then refreshArea embeds the member-scope panel in the
 * mdfieldpanel container. Choosing an extended model caches that model's field and dimension
 * entries in the page cache; F7 filters and getMDFields read them from there. Confirm runs
 * beforeClick validation, then click asks the embedded panel for its scopes. dealMsg then
 * assembles the XDM script and the XGETCOLSUM text, returns them to the parent and closes.
 */
package kd.fi.bcm.formplugin.intergration.formula;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.bizrule.BizRuleUtil;
import kd.fi.bcm.business.extdata.model.DimFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.formula.calculate.XGetColSum;
import kd.fi.bcm.business.formula.express.ExpressParser;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.business.script.CommonFormulaModel;
import kd.fi.bcm.business.script.XdmExpressionGenerator;
import kd.fi.bcm.business.util.dynamicobject.DynamicObjectCollectionUtil;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.ParamConstant;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.spread.formula.EncoderService;

import org.apache.commons.lang.StringUtils;

/**
 * 按列汇总公式设置
 */
public class GetColSumFormulaPlugin extends AbstractBaseFormPlugin implements MainPage {

    /**
     * Keys of the header fields and controls of this form, used with getModel().getValue/setValue,
     * F7 names and the panel container.
     */
    public static final String EXTENDS_MODEL = "extendsmodel";
    public static final String EXTENDS_FIELD = "extendsfield";
    public static final String SCENARIO = "scenario";
    public static final String YEAR = "year";
    public static final String PERIOD = "period";
    public static final String ENTITY = "entity";
    public static final String CURRENCY = "currency";
    public static final String PROCESS = "process";
    public static final String AUDIT_TRAIL = "audittrail";
    public static final String ENTRY_ENTITY = "entryentity";
    public static final String MD_FILED_PANEL = "mdfieldpanel";

    /**
     * beforeClick rejects any condition row on a text-typed field whose method code is one of
     * these values.
     */
    public static final List<String> TEXT_FIELD_VALUES = Arrays.asList("5", "6", "7", "8");//文本字段不支持的判断方式值
    /**
     * pageCache 中拓展字段、维度字段的缓存键
     */
    private static String EXT_FIELDS = "EXT_FIELDS";
    /**
     * Both cache entries are written together in afterCreateNewData (parameter 0) and in
     * propertyChanged, and read back by getExtFields and getDimFields, which return an empty list
     * while they are absent.
     */
    private static String DIM_FIELDS = "DIM_FIELDS";
    /**
     * 拓展数据模型变更后需要清空内容的字段
     */
    public static final List<String> CLEAR_FILED = Arrays.asList(EXTENDS_FIELD, SCENARIO,
            YEAR, PERIOD, ENTITY, CURRENCY, PROCESS, AUDIT_TRAIL);

    /**
     * Fixes the order of the seven context arguments that getReturnFormulaData writes after the
     * model and field arguments; afterCreateNewData reads them back at parameter indexes 2 to 8 in
     * the same order.
     */
    public static final List<String> CTX_DIM = Arrays.asList(
            SysDimensionEnum.Scenario.getNumber(),
            SysDimensionEnum.Year.getNumber(),
            SysDimensionEnum.Period.getNumber(),
            SysDimensionEnum.Entity.getNumber(),
            SysDimensionEnum.Currency.getNumber(),
            SysDimensionEnum.Process.getNumber(),
            SysDimensionEnum.AuditTrail.getNumber());

    /**
     * Scenario, year, period and currency are mapped to the LEAF single-member F7 type, and
     * entity, process and audit trail to COMMON; the finished map goes to the inherited
     * initSingleMemberF7.
     */
    @Override
    public void initialize() {
        super.initialize();
        final Map<String, SingleF7TypeEnum> map = new HashMap<>();
        // 上下文维度单选
        asMapF7toType(Arrays.asList(SCENARIO, YEAR, PERIOD, CURRENCY), SingleF7TypeEnum.LEAF, map);
        asMapF7toType(Arrays.asList(ENTITY, PROCESS, AUDIT_TRAIL), SingleF7TypeEnum.COMMON, map);
        initSingleMemberF7(map);
    }

    /**
     * Rebuilds the form from the formula text passed in the "formula" custom parameter; with no
     * formula it only calls refreshArea, which does nothing until an extended model is set.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        String formula = (String) this.getView().getFormShowParameter().getCustomParam("formula");
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
        // Maps a dimension number to its member entries (id, scope, number, name, pid), the same
        // shape refreshArea hands to the panel as dimScope.
        Map<String, List<Map<String, String>>> dimScopes = new HashMap<>(16);
        String modelNum = MemberReader.findModelNumberById(this.getModelId());
        // Each tuple holds extended field number, method code and condition value (null when the
        // parentheses are empty); these become condition grid rows after parsing.
        List<Tuple<String, String, String>> extScopes = new ArrayList<>(10);
        if (StringUtils.isNotEmpty(formula)) {
            ExpressParser parser = new ExpressParser();
            //公式转换为xgetcolsum的fx
            Pair<String, List<IFormula>> pair;
            // A parse failure only logs the formula and returns, so refreshArea is skipped and the
            // scope panel is not shown.
            try {
                pair = parser.parse(formula, new EncoderService());
            } catch (Exception ex) {
                log.error("xgetcolsum:" + formula);
                return;
            }
            // Only XGETCOLSUM calls among the parsed formulas are read; any other function is
            // ignored.
            List<IFormula> formulas = new ArrayList<>(pair.p2);
            for (IFormula iformula : formulas) {
                if (iformula instanceof XGetColSum) {
                    ParamList paramList = iformula.getParamList();
                    // Only 9, 10 or 11 parameters are accepted: model, field, seven context
                    // members, then optional in-scope and except-scope lists. Any other count
                    // returns before refreshArea.
                    if (paramList.size() <= 8 || paramList.size() >= 12) {
                        return;
                    }
                    //上下文维度成员在模型中是否存在
                    IntStream.range(0, paramList.size()).forEach(index -> {
                        String param = paramList.get(index).toString().trim();
                        // Splits once on the first '.' or '@' and the cases below take the last
                        // piece as the member number, so "D.M1" gives "M1", while text without a
                        // separator is used whole.
                        String[] splits = param.split("[.@]", 2);
                        switch (index) {
                            case 0:
                                //拓展数据模型
                                //模板拓展模型编码
                                QFBuilder qfBuilder = new QFBuilder("number", "=", param).add("model.id", "=", getModelId());
                                // The extended model is looked up by its number within the current
                                // model.
                                DynamicObjectCollection model = QueryServiceHelper.query("bcm_extendsmodel", "id,name", qfBuilder.toArray());
                                if (model.size() == 0) {
                                    this.getView().showErrorNotification(ResManager.loadKDString("模型编码不存在。", "GetColSumFormulaPlugin_1", "fi-bcm-formplugin"));
                                    // This return only leaves the lambda for index 0; the later
                                    // parameters are still processed, but the field caches stay
                                    // unset.
                                    return;
                                }
                                this.getModel().setValue(EXTENDS_MODEL, model.get(0).getLong("id"));
                                ExtendsModel extendsModel = new ExtendsModel(model.get(0).getLong("id"));
                                // Caching the field entries here lets getQFilter and getMDFields
                                // work for a formula that was loaded instead of picked.
                                this.getPageCache().put(EXT_FIELDS, toByteSerialized(extendsModel.getExtFieldEntry()));
                                this.getPageCache().put(DIM_FIELDS, toByteSerialized(extendsModel.getDimFieldEntry()));
                                break;
                            case 1:
                                // 拓展数据字段单选
                                IDNumberTreeNode extNode = MemberReader.findMemberByNumber(modelNum, DimEntityNumEnum.EXTENDS.getNumber(), param);
                                // A missing data field only warns; the field stays empty and
                                // beforeClick will later block confirm.
                                if (extNode == IDNumberTreeNode.NotFoundTreeNode) {
                                    this.getView().showTipNotification(ResManager.loadKDString("数据字段不存在。", "GetColSumFormulaPlugin_2", "fi-bcm-formplugin"));
                                    break;
                                } else {
                                    this.getModel().setValue(EXTENDS_FIELD, extNode.getId());
                                    break;
                                }
                            case 2:
                                // 场景
                                IDNumberTreeNode scenarioNode = MemberReader.findMemberByNumber(modelNum, DimEntityNumEnum.SCENARIO.getNumber(), splits[splits.length - 1]);
                                // Context members that are not found are skipped silently and
                                // leave the field empty.
                                if (scenarioNode != IDNumberTreeNode.NotFoundTreeNode) {
                                    this.getModel().setValue(SCENARIO, scenarioNode.getId());
                                }
                                break;
                            case 3:
                                // 年度
                                IDNumberTreeNode yearNode = MemberReader.findMemberByNumber(modelNum, DimEntityNumEnum.YEAR.getNumber(), splits[splits.length - 1]);
                                if (yearNode != IDNumberTreeNode.NotFoundTreeNode) {
                                    this.getModel().setValue(YEAR, yearNode.getId());
                                }
                                break;
                            case 4:
                                // 账期
                                IDNumberTreeNode periodNode = MemberReader.findMemberByNumber(modelNum, DimEntityNumEnum.PERIOD.getNumber(), splits[splits.length - 1]);
                                if (periodNode != IDNumberTreeNode.NotFoundTreeNode) {
                                    this.getModel().setValue(PERIOD, periodNode.getId());
                                }
                                break;
                            case 5:
                                // 实体
                                IDNumberTreeNode entityNode = MemberReader.findMemberByNumber(modelNum, DimEntityNumEnum.ENTITY.getNumber(), splits[splits.length - 1]);
                                if (entityNode != IDNumberTreeNode.NotFoundTreeNode) {
                                    this.getModel().setValue(ENTITY, entityNode.getId());
                                }
                                break;
                            case 6:
                                // 币别
                                IDNumberTreeNode currencyNode = MemberReader.findMemberByNumber(modelNum, DimEntityNumEnum.CURRENCY.getNumber(), splits[splits.length - 1]);
                                if (currencyNode != IDNumberTreeNode.NotFoundTreeNode) {
                                    this.getModel().setValue(CURRENCY, currencyNode.getId());
                                }
                                break;
                            case 7:
                                // 流程
                                IDNumberTreeNode processNode = MemberReader.findMemberByNumber(modelNum, DimEntityNumEnum.PROCESS.getNumber(), splits[splits.length - 1]);
                                if (processNode != IDNumberTreeNode.NotFoundTreeNode) {
                                    this.getModel().setValue(PROCESS, processNode.getId());
                                }
                                break;
                            case 8:
                                // 审计次数
                                String member = splits[splits.length - 1];
                                // getReturnFormulaData writes an empty audit trail as two quotes,
                                // so the quotes are stripped and an empty result skips the lookup.
                                member = member.replace("\"", "");
                                if (StringUtils.isNotEmpty(member)) {
                                    IDNumberTreeNode auditTrialNode = MemberReader.findMemberByNumber(modelNum, DimEntityNumEnum.AUDITTRIAL.getNumber(), member);
                                    if (auditTrialNode != IDNumberTreeNode.NotFoundTreeNode) {
                                        this.getModel().setValue(AUDIT_TRAIL, auditTrialNode.getId());
                                    }
                                }
                                break;
                            case 9:
                                //判断范围
                                String inScopeStr = param;
                                Map<String, String> map = MemberReader.getDimensionShortNumber2NumberMap(modelNum);
                                // Commas that follow ')' or ']' become '|', so only commas ending
                                // a scope split the list; for example "D[M1],F.Fn(a)" yields
                                // "D[M1]" and "F.Fn(a)".
                                inScopeStr = inScopeStr.trim().replace("),", ")|").replace("],", "]|");
                                String[] scopes = inScopeStr.split("\\|");
                                for (String scope : scopes) {
                                    // Text with brackets is a dimension scope, "Dim[member]"
                                    // optionally followed by ".Range()"; text with a dot and
                                    // parentheses is a field condition instead.
                                    if (scope.contains("[") && scope.contains("]")) {
                                        //维度
                                        int start = scope.indexOf("[");
                                        int end = scope.indexOf("]");
                                        int range = 10;
                                        String dim = scope.substring(0, start).trim();
                                        // dimension[member]
                                        if (end == scope.length() - 1) {
                                            range = RangeEnum.VALUE_10.getValue();
                                        } else {
                                            String rangeName = scope.substring(end + 1);
                                            rangeName = rangeName.substring(rangeName.indexOf(".") + 1, rangeName.indexOf("("));
                                            RangeEnum rangeByNumber = RangeEnum.getRangeByNumber(rangeName);
                                            // An unknown range name keeps the initial range of 10.
                                            if (rangeByNumber != null) {
                                                range = rangeByNumber.getValue();
                                            }
                                        }
                                        // Dimensions are written as short numbers by
                                        // getReturnFormulaData; text that is neither a short
                                        // number nor a full number of this model is skipped.
                                        if (!map.containsKey(dim) && !map.containsValue(dim)) {
                                            continue;
                                        }
                                        if (map.containsKey(dim)) {
                                            dim = map.get(dim);
                                        }
                                        // 取出上下文维度成员
                                        String mem = scope.substring(start + 1, end).trim();
                                        IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, dim, mem);
                                        // Several members of one dimension collect in the same
                                        // list, in formula order.
                                        dimScopes.putIfAbsent(dim, new ArrayList<>(10));
                                        Map<String, String> memScope = new HashMap<>(8);
                                        memScope.put("id", node.getId().toString());
                                        memScope.put("scope", String.valueOf(range));
                                        memScope.put("number", node.getNumber());
                                        memScope.put("name", node.getName());
                                        memScope.put("pid", "");
                                        dimScopes.get(dim).add(memScope);
                                    } else if (scope.contains(".") && scope.contains("(") && scope.contains(")")) {
                                        String[] exts = scope.split("\\.", 2);
                                        String extNum = exts[0].trim();
                                        String input = exts[1].substring(0, exts[1].indexOf("("));
                                        ParamConstant.MethodEnum methodEnum = ParamConstant.MethodEnum.getInMethodEnumByInput(input);
                                        if (methodEnum == null) {
                                            // An unrecognised method name ends handling of this
                                            // whole parameter, so scopes after it in the list are
                                            // not read.
                                            return;
                                        }
                                        String value = null;
                                        String trim = exts[1].substring(exts[1].indexOf("(") + 1, exts[1].indexOf(")")).trim();
                                        if (trim.length() > 0) {
                                            value = trim;
                                        }
                                        extScopes.add(Tuple.create(extNum, methodEnum.getCode(), value));
                                    }
                                }
                                break;
                            case 10:
                                // 排除范围
                                String[] noScopes = param.replace("),", ")|").split("\\|");
                                if (param.contains(".") && param.contains("(") && param.contains(")")) {
                                    for (String scope : noScopes) {
                                        String[] exts = scope.split("\\.", 2);
                                        String extNum = exts[0].trim();
                                        String input = exts[1].substring(0, exts[1].indexOf("("));
                                        ParamConstant.MethodEnum methodEnum = ParamConstant.MethodEnum.getExceptMethodEnumByInput(input);
                                        if (methodEnum == null) {
                                            return;
                                        }
                                        String value = null;
                                        String trim = exts[1].substring(exts[1].indexOf("(") + 1, exts[1].indexOf(")")).trim();
                                        if (trim.length() > 0) {
                                            value = trim;
                                        }
                                        extScopes.add(Tuple.create(extNum, methodEnum.getCode(), value));
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    });
                }
            }
            if (extScopes.size() > 0) {
                // row counts the rows added here and is used as the grid row index when disabling
                // the value cell.
                int row = 0;
                for (Tuple<String, String, String> extScope : extScopes) {
                    // The extended-field value is built in memory from the member tree node's id,
                    // name and number rather than loaded from the database.
                    DynamicObject newDynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_structofextend");
                    IDNumberTreeNode extNode = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(getModelId()), DimEntityNumEnum.EXTENDS.getNumber(), extScope.p1);
                    newDynamicObject.set("id", extNode.getId());
                    newDynamicObject.set("name", extNode.getName());
                    newDynamicObject.set("number", extNode.getNumber());
                    DynamicObject dynamicObject = entryEntity.addNew();
                    dynamicObject.set("entryextendsfield", newDynamicObject);
                    dynamicObject.set("method", extScope.p2);
                    // Empty and not-empty checks take no value, so the value is cleared and its
                    // cell disabled, matching the rule beforeClick applies.
                    boolean isEmptyOrNotEmpty = extScope.p2.equals(ParamConstant.MethodEnum.IS_EMPTY.getCode()) || extScope.p2.equals(ParamConstant.MethodEnum.IS_NOT_EMPTY.getCode());
                    dynamicObject.set("conditionvalue", isEmptyOrNotEmpty ? "" : extScope.p3);
                    if (isEmptyOrNotEmpty) {
                        this.getView().setEnable(Boolean.FALSE, row, "conditionvalue");
                    }
                    row++;
                }
            }
        }
        // Runs whether or not a formula was given, so the panel opens with the parsed scopes
        // whenever an extended model was set.
        refreshArea(dimScopes);
    }

    /**
     * btn_add opens a modal multi-select list of extended fields limited by getQFilter; the chosen
     * rows return through closedCallBack under the action id "addRows".
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("btn_add".equals(itemKey)) {
            ListShowParameter param = new ListShowParameter();
            param.setFormId("bos_listf7");
            param.setBillFormId("bcm_structofextend");
            ListFilterParameter listFilter = new ListFilterParameter();
            param.setListFilterParameter(listFilter);
            listFilter.setFilter(getQFilter());
            param.getOpenStyle().setShowType(ShowType.Modal);
            StyleCss css = new StyleCss();
            css.setWidth("960px");
            css.setHeight("580px");
            param.setShowApproved(true);
            param.setShowUsed(true);
            param.setLookUp(true);
            param.setShowFilter(false);
            param.setShowQuickFilter(false);
            param.setShowTitle(false);
            param.setMultiSelect(true);
            param.getOpenStyle().setInlineStyleCss(css);
            param.setCloseCallBack(new CloseCallBack(this, "addRows"));
            this.getView().showForm(param);
        }
    }

    /**
     * getQFilter is evaluated here once, so the grid field's filter reflects the extended model
     * value at registration; with no model yet it lists nothing.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addBeforeF7Listener(ParamConstant.CONTEXT_DIMENSIONS);
        addBeforeF7Listener(ParamConstant.EXTEND_DIMENSIONS);
        addItemClickListeners("advcontoolbarap");
        EntryGrid entryentity = (EntryGrid) this.getControl(ENTRY_ENTITY);
        List<FieldEdit> fieldEdits = entryentity.getFieldEdits();
        for (FieldEdit fieldEdit : fieldEdits) {
            if (fieldEdit instanceof BasedataEdit && StringUtils.equals(fieldEdit.getFieldKey(), "entryextendsfield")) {
                BasedataEdit entryExtendsField = (BasedataEdit) fieldEdit;
                entryExtendsField.setQFilter(getQFilter());
            }
        }
        addClickListeners("confirm");
    }

    /**
     * Every key must belong to a BasedataEdit control, otherwise the cast throws
     * ClassCastException.
     */
    protected void addBeforeF7Listener(String... f7Keys) {
        for (String f7Key : f7Keys) {
            BasedataEdit control = (BasedataEdit) this.getControl(f7Key);
            control.addBeforeF7SelectListener(this);
        }
    }

    /**
     * Cancelling the confirm click here stops click from asking the panel for scopes, so nothing
     * is returned while a check fails.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("confirm".equals(key)) {
            // The model and the data field are both required because they become the first two
            // formula arguments.
            if (this.getModel().getValue(EXTENDS_MODEL) == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("拓展数据模型不允许为空。", "GetColSumFormulaPlugin_3", "fi-bcm-formplugin"));
                evt.setCancel(true);
                return;
            }
            if (this.getModel().getValue(EXTENDS_FIELD) == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("数据字段不允许为空。", "CheckExtendsFormulaFormPlugin_3", "fi-bcm-formplugin"));
                evt.setCancel(true);
                return;
            }
            DynamicObjectCollection conditions = this.getModel().getEntryEntity(ENTRY_ENTITY);
            for (DynamicObject condition : conditions) {
                // Each grid row needs a field and a method, and a value unless the method is
                // is-empty or is-not-empty; rows are checked in order and the first failure stops
                // the check.
                if (condition.get("entryextendsfield") == null || condition.get("method") == null
                        || (StringUtils.isEmpty(condition.getString("conditionvalue"))
                        && !condition.getString("method").equals(ParamConstant.MethodEnum.IS_EMPTY.getCode())
                        && !condition.getString("method").equals(ParamConstant.MethodEnum.IS_NOT_EMPTY.getCode()))) {
                    this.getView().showErrorNotification(ResManager.loadKDString("拓展字段成员范围设置每行不允许为空，请检查后填入或者删除行。", "CheckExtendsFormulaFormPlugin_1", "fi-bcm-formplugin"));
                    evt.setCancel(true);
                    return;
                } else if (((DynamicObject) condition.get("entryextendsfield")).getString("dataType").equals(DataTypeEnum.TXT.getOIndex())
                        && TEXT_FIELD_VALUES.contains(condition.get("method").toString())) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("拓展字段“%s”数据类型为文本，判断方式不能为“大于”、“大于等于”、“小于”、“小于等于”。", "CheckExtendsFormulaFormPlugin_4", "fi-bcm-formplugin"), ((DynamicObject) condition.get("entryextendsfield")).getString("name")));
                    evt.setCancel(true);
                    return;
                }
            }
        }
    }

    /**
     * Sends getDimScope to the embedded bcm_getcolsumpanel page; the formula is finished only in
     * dealMsg, which handles a sendDimScope message carrying the panel's scope map.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("confirm".equals(key)) {
            CommandParam com = new CommandParam("bcm_getcolsumformula", "bcm_getcolsumpanel", "getDimScope");
            sendMsg(this.getView(), com);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        // Every F7 on this form is first restricted to the current model.
        beforeF7SelectEvent.getCustomQFilters().add(new QFilter("model", "=", this.getModelId()));
        String name = beforeF7SelectEvent.getProperty().getName();
        if (EXTENDS_MODEL.equals(name)) {
            beforeF7SelectEvent.getCustomQFilters().add(new QFilter("enable", "=", "1"));
        } else if (EXTENDS_FIELD.equals(name)) {
            // The data field F7 needs a chosen extended model, since its filter is built from that
            // model's cached fields.
            if (Objects.isNull(this.getModel().getValue(EXTENDS_MODEL))) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择拓展数据模型。", "CheckExtendsFormulaFormPlugin_0", "fi-bcm-formplugin"));
                beforeF7SelectEvent.setCancel(true);
            } else {
                QFilter qFilter = getQFilter();
                beforeF7SelectEvent.getCustomQFilters().add(qFilter);
            }
        } else if (CURRENCY.equals(name)) {
            // The currency F7 hides the members numbered EC, PC and DC.
            beforeF7SelectEvent.getCustomQFilters().add(new QFilter("number", "not in", new String[]{"EC", "PC", "DC"}));
        }
    }

    /**
     * Changing the extended model makes every dependent value stale, so the dependent fields and
     * condition rows are reset here.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if (EXTENDS_MODEL.equals(key)) {
            ChangeData changeSet = e.getChangeSet()[0];
            Object oldValue = changeSet.getOldValue();
            Object newValue = changeSet.getNewValue();
            // Clearing the model is undone by restoring the old value, so once chosen it can be
            // replaced but not emptied.
            if (newValue == null) {
                this.getModel().setValue(EXTENDS_MODEL, oldValue);
            } else {
                //拓展数据模型变更，清空页面数据
                for (String fieldKey : CLEAR_FILED) {
                    this.getModel().setValue(fieldKey, null);
                }
                this.getModel().deleteEntryData(ENTRY_ENTITY);
                ExtendsModel extendsModel = new ExtendsModel(((DynamicObject) newValue).getLong("id"));
                // The cache is refilled before refreshArea so the new panel and later F7 filters
                // see the new model's fields.
                this.getPageCache().put(EXT_FIELDS, toByteSerialized(extendsModel.getExtFieldEntry()));
                this.getPageCache().put(DIM_FIELDS, toByteSerialized(extendsModel.getDimFieldEntry()));
                // 刷新面板
                refreshArea(Collections.emptyMap());
            }
        }
    }

    /**
     * Opens the scope panel inside the mdfieldpanel container, reusing the page id from
     * getPageIdAndCache so the same child page is addressed each time; without an extended model
     * nothing is shown.
     */
    private void refreshArea(Map<String, List<Map<String, String>>> dimScope) {
        if (this.getModel().getValue(EXTENDS_MODEL) != null) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
            formShowParameter.getOpenStyle().setTargetKey(MD_FILED_PANEL);
            formShowParameter.setFormId("bcm_getcolsumpanel");
            String childCache = getPageIdAndCache(this.getPageCache(), "bcm_getcolsumpanel");
            formShowParameter.setPageId(childCache);
            // The panel gets this form's own custom parameters plus the extended model id, and the
            // serialized scope map only when it has entries.
            formShowParameter.setCustomParams(this.getView().getFormShowParameter().getCustomParams());
            formShowParameter.setCustomParam("extModelId", ((DynamicObject) this.getModel().getValue(EXTENDS_MODEL)).getLong("id"));
            if (!dimScope.isEmpty()) {
                formShowParameter.setCustomParam("dimScope", toByteSerialized(dimScope));
            }
            // The child page id is stored under dyn_child_page_id so page messages can find the
            // panel.
            this.getPageCache().put("dyn_child_page_id", childCache);
            this.getView().showForm(formShowParameter);
        }
    }

    /**
     * Adds one condition row per extended field chosen in the btn_add list, in selection order.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String key = closedCallBackEvent.getActionId();
        if ("addRows".equals(key) && closedCallBackEvent.getReturnData() != null) {
            ListSelectedRowCollection lsc = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            List<Long> ids = DynamicObjectCollectionUtil.getMultiF7DyIds(lsc);
            if (!ids.isEmpty()) {
                // beginInit/endInit wrap the batch insert so setting the field on each new row
                // does not fire change handling per row; updateView then redraws the grid once.
                this.getModel().beginInit();
                int[] rows = this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, ids.size());
                IntStream.range(0, ids.size()).forEach(index -> this.getModel().setValue("entryextendsfield", ids.get(index), rows[index]));
                this.getModel().endInit();
                this.getView().updateView(ENTRY_ENTITY);
            }
        }
    }

    /**
     * Handles the panel's sendDimScope reply: its first parameter is the dimension-to-members map,
     * and the in-scope list gathers grid conditions, panel members and context members before both
     * builders and the returned text are produced.
     */
    @Override
    public void dealMsg(CommandParam com) {
        String operation = com.getOperation();
        if ("sendDimScope".equals(operation)) {
            Map<String, List<Map<String, String>>> res = (Map<String, List<Map<String, String>>>) com.getParam().get(0);
            DynamicObject extendsModel = (DynamicObject) this.getModel().getValue(EXTENDS_MODEL);
            String extModelNum = extendsModel.getString("number");
            DynamicObject extendsFieldModel = (DynamicObject) this.getModel().getValue(EXTENDS_FIELD);
            String extFieldNum = extendsFieldModel.getString("number");
            DynamicObjectCollection conditions = this.getModel().getEntryEntity(ENTRY_ENTITY);
            StringJoiner inScopeCondition = new StringJoiner(",");
            StringJoiner exceptScopeCondition = new StringJoiner(",");
            List<String> entryConditions = new ArrayList<>();
            conditions.forEach(condition -> {
                String entryExtFieldNum = ((DynamicObject) condition.get("entryextendsfield")).getString("number");
                String method = condition.getString("method");
                String conditionValue = condition.getString("conditionvalue");
                // Each row is also kept as "field@@method@@value" for getReturnFormulaData; an
                // is-empty row with value "" gives "F1@@code@@", which splits into two parts
                // there.
                entryConditions.add(String.format("%s@@%s@@%s", entryExtFieldNum, method, conditionValue));
                ParamConstant.MethodEnum methodEnum = ParamConstant.MethodEnum.getByCode(method);
                if (methodEnum != null) {
                    generateScopeCondition(entryExtFieldNum, methodEnum, conditionValue, inScopeCondition, exceptScopeCondition);
                }
            });
            for (Map.Entry<String, List<Map<String, String>>> entry : res.entrySet()) {
                List<Map<String, String>> list = entry.getValue();
                for (Map<String, String> map : list) {
                    String scope = map.get("scope");
                    String number = map.get("number");
                    RangeEnum rangeEnum = RangeEnum.getRangeByVal(Integer.parseInt(scope));
                    // VALUE_10 members become "Dim['number']"; other ranges add the function name
                    // BizRuleUtil returns for the scope value.
                    if (rangeEnum == RangeEnum.VALUE_10) {
                        inScopeCondition.add(String.format("%s['%s']", entry.getKey(), number));
                    } else {
                        inScopeCondition.add(String.format("%s['%s'].%s", entry.getKey(), number, BizRuleUtil.getFunctionNameByScope(rangeEnum.getValue())));
                    }
                }
            }
            // When the chosen process is an organisation-relation process, the entity scope uses
            // the entity node's virtual entity instead of the selected number.
            boolean isRelaProcess = OrgRelaProcessMembPool.isRelaProcess((String) getPropertyValue(PROCESS, "number"));
            for (int i = 0; i < ParamConstant.CONTEXT_DIMENSIONS_ENUM.length; i++) {
                DimTypesEnum dimTypesEnum = ParamConstant.CONTEXT_DIMENSIONS_ENUM[i];
                if (dimTypesEnum == DimTypesEnum.ENTITY && isRelaProcess) {
                    Long orgId = (Long) getPropertyValue(ParamConstant.CONTEXT_DIMENSIONS[i], "id");
                    IDNumberTreeNode node = MemberReader.findEntityMemberById(this.getModelId(), orgId);
                    if (node != IDNumberTreeNode.NotFoundTreeNode) {
                        inScopeCondition.add(String.format("%s['%s']", dimTypesEnum.getNumber(), node.getVirtualEntity()));
                    } else {
                        inScopeCondition.add(String.format("%s['%s']", dimTypesEnum.getNumber(), null));
                    }
                } else {
                    Object number = getPropertyValue(ParamConstant.CONTEXT_DIMENSIONS[i], "number");
                    inScopeCondition.add(String.format("%s['%s']", dimTypesEnum.getNumber(), number));
                }
            }
            // The scope expression is XDMScope over the in-scope list, plus an except call only
            // when some condition went to the except list.
            CommonFormulaModel scopeBuilder = new CommonFormulaModel();
            XdmExpressionGenerator.appendXdmModel(scopeBuilder, extModelNum);
            XdmExpressionGenerator.appendMethod(scopeBuilder, "XDMScope", inScopeCondition.toString());
            if (exceptScopeCondition.length() > 0) {
                XdmExpressionGenerator.appendMethod(scopeBuilder, "except", exceptScopeCondition.toString());
            }
            // 指定公式数据
            CommonFormulaModel scriptBuilder = createXdmScriptBuilder(extModelNum, extFieldNum, getMDFields(), scopeBuilder, res, entryConditions);
            new StringJoiner("!");
            // The text collected under the builder's stringBuilder condition is copied to
            // extendsFormula before the result goes back to the parent.
            StringBuilder builder = (StringBuilder) scriptBuilder.getCondition("stringBuilder");
            scriptBuilder.addCondition("extendsFormula", builder.toString());
            this.getView().returnDataToParent(getReturnFormulaData(scriptBuilder));
            this.getView().close();
        }
    }

    /**
     * Collects everything the returned formula needs in one CommonFormulaModel: context dimension
     * numbers, model and field numbers, panel dimensions, the getColSum call over the scope
     * expression, per-dimension member lists and raw grid conditions.
     */
    private CommonFormulaModel createXdmScriptBuilder(String extModelNum, String extFieldNum,
                                                      Collection<String> extendMdFields, CommonFormulaModel scopeBuilder,
                                                      Map<String, List<Map<String, String>>> res, List<String> entryConditions) {
        CommonFormulaModel xdmFormulaBuilder = new CommonFormulaModel();
        xdmFormulaBuilder.addDim(DimTypesEnum.SCENARIO.getNumber(), (String) getPropertyValue(SCENARIO, "number"));
        xdmFormulaBuilder.addDim(DimTypesEnum.YEAR.getNumber(), (String) getPropertyValue(YEAR, "number"));
        xdmFormulaBuilder.addDim(DimTypesEnum.PERIOD.getNumber(), (String) getPropertyValue(PERIOD, "number"));
        // Entity is added only when a member is chosen and found in the tree, and then as its
        // virtual entity; otherwise the entity dimension is left unset.
        if (getPropertyValue(ENTITY, "id") != null) {
            IDNumberTreeNode entityNode = MemberReader.findEntityMemberById(getCurModelNumber(), (Long) getPropertyValue(ENTITY, "id"));
            if (entityNode != IDNumberTreeNode.NotFoundTreeNode) {
                xdmFormulaBuilder.addDim(DimTypesEnum.ENTITY.getNumber(), entityNode.getVirtualEntity());
            }
        }
        xdmFormulaBuilder.addDim(DimTypesEnum.AUDITTRIAL.getNumber(), (String) getPropertyValue(AUDIT_TRAIL, "number"));
        xdmFormulaBuilder.addDim(DimTypesEnum.CURRENCY.getNumber(), (String) getPropertyValue(CURRENCY, "number"));
        xdmFormulaBuilder.addDim(DimTypesEnum.PROCESS.getNumber(), (String) getPropertyValue(PROCESS, "number"));
        xdmFormulaBuilder.addCondition(EXTENDS_MODEL, getPropertyValue(EXTENDS_MODEL, "number"));
        xdmFormulaBuilder.addCondition(EXTENDS_FIELD, getPropertyValue(EXTENDS_FIELD, "number"));
        xdmFormulaBuilder.addCondition("extendsmdfield", extendMdFields);

        XdmExpressionGenerator.appendXdmModel(xdmFormulaBuilder, extModelNum);
        // The getColSum arguments are the quoted field number followed by the scope expression
        // built from scopeBuilder.
        XdmExpressionGenerator.appendMethod(xdmFormulaBuilder, "getColSum", String.format("'%s',%s", extFieldNum, XdmExpressionGenerator.generateFormulaExpression(scopeBuilder)));
        for (Map.Entry<String, List<Map<String, String>>> entry : res.entrySet()) {
            // The sign is "mdfieldpanel" plus the dimension number in lower case;
            // getReturnFormulaData drops the 12-character prefix to recover the dimension, e.g.
            // "mdfieldpanelabc" gives "abc".
            String sign = buildF7Sign("mdfieldpanel",entry.getKey());
            Tuple<String, String, String> mdFieldTuple = Tuple.create(sign, "", SerializationUtils.toJsonString(entry.getValue()));
            // The tuple list is created on the first dimension and reused for the rest, one tuple
            // per dimension holding its member list as JSON.
            List<Tuple<String, String, String>> extendsMdFieldsValue = (List<Tuple<String, String, String>>)xdmFormulaBuilder.getCondition("extendsmdfieldvalue");
            if(extendsMdFieldsValue ==null){
                extendsMdFieldsValue =new ArrayList<>();
                xdmFormulaBuilder.addCondition("extendsmdfieldvalue",extendsMdFieldsValue);

            }
            extendsMdFieldsValue.add(mdFieldTuple);
        }
        xdmFormulaBuilder.addCondition("entryconditions", entryConditions);
        return xdmFormulaBuilder;
    }

    /**
     * Places one grid condition in the XDM scope: include, less-than and greater-than go to the
     * in-scope list, not-include, greater-or-equal and less-or-equal to the except list; like and
     * not-like wrap the value as '%v%', and is-empty/is-not-empty pass only the field.
     */
    private void generateScopeCondition(String entryExtFieldNum, ParamConstant.MethodEnum methodEnum,
                                        String conditionValue, StringJoiner inScopeCondition, StringJoiner exceptScopeCondition) {
        String expression = formatMethodExpression(entryExtFieldNum, methodEnum, conditionValue, "'", "'");
        switch (methodEnum) {
            case INCLUDE:
            case LESS_THAN:
            case GREATER_THAN: {
                inScopeCondition.add(expression);
                break;
            }
            case LIKE: {
                inScopeCondition.add(formatMethodExpression(entryExtFieldNum, methodEnum, conditionValue, "'%", "%'"));
                break;
            }
            case NOT_INCLUDE:
            case GREATER_THAN_EQUAL:
            case LESS_THAN_EQUAL: {
                exceptScopeCondition.add(expression);
                break;
            }
            case NOT_LIKE: {
                exceptScopeCondition.add(formatMethodExpression(entryExtFieldNum, methodEnum, conditionValue, "'%", "%'"));
                break;
            }
            case IS_NOT_EMPTY:
            case IS_EMPTY: {
                inScopeCondition.add(String.format(methodEnum.getExpression(), entryExtFieldNum));
                break;
            }
            default:
                break;
        }
    }

    /**
     * Fills the method's expression template with the field number and the value wrapped in prefix
     * and suffix, e.g. prefix "'%" and suffix "%'" turn "ab" into '%ab%'.
     */
    private String formatMethodExpression(String entryExtFieldNum, ParamConstant.MethodEnum methodEnum,
                                          String conditionValue, String prefix, String suffix) {
        return String.format(methodEnum.getExpression(), entryExtFieldNum, prefix + conditionValue + suffix);
    }


    /**
     * The check runs before super, so a missing extended model throws KDBizException and the
     * operation stops before inherited handling.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        validExtendModel();
        super.beforeDoOperation(args);
    }

    private void validExtendModel() {
        if (Objects.isNull(this.getModel().getValue(EXTENDS_MODEL))) {
            throw new KDBizException(ResManager.loadKDString("请先选择拓展数据模型。", "GetColSumFormulaPlugin_0", "fi-bcm-formplugin"));
        }
    }

    /**
     * 交叉表维度
     */
    protected List<String> getMDFields() {
        // Returns the dimension numbers of the cached dimension fields, or an empty list while no
        // extended model has been cached.
        return getDimFields().stream().map(field -> field.getDimension().getNumber()).collect(Collectors.toList());
    }

    /**
     * 目标值面板返回拼接高级公式
     */
    private Object getReturnFormulaData(CommonFormulaModel scriptBuilder) {
        // The resulting text follows the argument order afterCreateNewData parses: model, field,
        // seven context members, then an optional in-scope and an optional except-scope list, each
        // quoted.
        StringBuilder stringBuilder = new StringBuilder("XGETCOLSUM(");
        StringJoiner sj = new StringJoiner(",");
        sj.add("\"" + scriptBuilder.getCondition(EXTENDS_MODEL) + "\"");
        sj.add("\"" + scriptBuilder.getCondition(EXTENDS_FIELD) + "\"");
        Map<String, String> toShortMap = new HashMap<>(8);
        Map<String, String> lowerToNumMap = new HashMap<>(8);
        // toShortMap turns a full dimension number into its short number, and lowerToNumMap turns
        // a lower-cased number back into the real one.
        MemberReader.getDimensionShortNumber2NumberMap(MemberReader.findModelNumberById(getModelId())).forEach((key, val) -> {
            toShortMap.put(val, key);
            lowerToNumMap.put(val.toLowerCase(), val);
        });
        for (String dim : CTX_DIM) {
            String value = (String) scriptBuilder.getDim(dim);
            // A virtual entity number keeps only the part after its first underscore, so "A_B" is
            // written as "B".
            if (SysDimensionEnum.Entity.getNumber().equals(dim) && value != null && value.contains("_")) {
                value = value.split("_", 2)[1];
            }
            // A context dimension with a value is written as "short.value"; an empty one as two
            // quotes, which the parser reads back as no member.
            if (StringUtils.isNotEmpty(value)) {
                sj.add('"' + toShortMap.get(dim) + "." + value + '"');
            } else {
                sj.add("\"\"");
            }
        }
        StringJoiner scopeSj = new StringJoiner(",");
        StringJoiner noScopeSj = new StringJoiner(",");
        Object mdCondition = scriptBuilder.getCondition("extendsmdfieldvalue");
        if (mdCondition instanceof List) {
            List<Tuple<String, String, String>> list = (List<Tuple<String, String, String>>) mdCondition;
            for (Tuple<String, String, String> tuple : list) {
                if (StringUtils.isNotEmpty(tuple.p3)) {
                    // Drops the 12-character "mdfieldpanel" prefix added by buildF7Sign, leaving
                    // the lower-cased dimension number to map back.
                    String lowerDimStr = tuple.p1.substring(12);
                    String dimStr = lowerToNumMap.get(lowerDimStr);
                    if (dimStr != null) {
                        String shortNum = toShortMap.get(dimStr);
                        List<Map<String, String>> scopes = (List<Map<String, String>>) SerializationUtils.fromJsonString(tuple.p3, List.class);
                        for (Map<String, String> scope : scopes) {
                            StringBuilder temp = new StringBuilder(shortNum);
                            temp.append("[").append(scope.get("number")).append("]");
                            // Plain members (VALUE_10) are written as "Short[number]"; other
                            // ranges add ".RangeNumber()", which the parser's range lookup reads
                            // back.
                            RangeEnum rangeEnum = RangeEnum.getRangeByVal(Integer.parseInt(scope.get("scope")));
                            if (rangeEnum != null && rangeEnum != RangeEnum.VALUE_10) {
                                temp.append(".").append(rangeEnum.getNumber()).append("()");
                            }
                            scopeSj.add(temp);
                        }
                    }
                }
            }
        }
        Object extCondition = scriptBuilder.getCondition("entryconditions");
        if (extCondition instanceof List) {
            List<String> conditions = (List<String>) extCondition;

            for (String condition : conditions) {
                String[] splits = condition.split("@@");
                // Two parts means the value was empty, so the template gets only the field; three
                // parts fill field and value unquoted, unlike generateScopeCondition.
                if (splits.length == 2) {
                    String ext = splits[0];
                    ParamConstant.MethodEnum method = ParamConstant.MethodEnum.getByCode(splits[1]);
                    if (method != null) {
                        scopeSj.add(String.format(method.getExpression(), ext));
                    }
                } else if (splits.length == 3) {
                    String ext = splits[0];
                    String val = splits[2];
                    ParamConstant.MethodEnum method = ParamConstant.MethodEnum.getByCode(splits[1]);
                    if (method != null) {
                        // The same four methods that generateScopeCondition sends to the except
                        // list go to the except argument here; all others go to the in-scope
                        // argument.
                        if (method == ParamConstant.MethodEnum.NOT_INCLUDE
                                || method == ParamConstant.MethodEnum.GREATER_THAN_EQUAL
                                || method == ParamConstant.MethodEnum.LESS_THAN_EQUAL
                                || method == ParamConstant.MethodEnum.NOT_LIKE) {
                            noScopeSj.add(String.format(method.getExpression(), ext, val));
                        } else {
                            scopeSj.add(String.format(method.getExpression(), ext, val));
                        }
                    }
                }
            }
        }
        stringBuilder.append(sj);
        if (scopeSj.length() != 0) {
            stringBuilder.append(",\"").append(scopeSj).append("\"");
        }
        // When only except conditions exist, an empty in-scope argument is written first so the
        // except list lands at parameter index 10, where afterCreateNewData reads it.
        if (noScopeSj.length() > 0) {
            if (StringUtils.isEmpty(scopeSj.toString())) {
                stringBuilder.append(",\"").append(scopeSj).append("\"");
            }
            stringBuilder.append(",\"").append(noScopeSj).append("\"");
        }
        stringBuilder.append(")");
        return stringBuilder;
    }

    /**
     * Returns the extended fields cached for the chosen model, or an empty list before any model
     * has been cached.
     */
    public List<ExtFieldEntry> getExtFields() {
        if (StringUtils.isEmpty(this.getPageCache().get(EXT_FIELDS))) {
            return Collections.emptyList();
        }
        return (List<ExtFieldEntry>) deSerializedBytes(this.getPageCache().get(EXT_FIELDS));
    }

    /**
     * Returns the dimension fields cached for the chosen model, or an empty list before any model
     * has been cached.
     */
    public List<DimFieldEntry> getDimFields() {
        if (StringUtils.isEmpty(this.getPageCache().get(DIM_FIELDS))) {
            return Collections.emptyList();
        }
        return (List<DimFieldEntry>) deSerializedBytes(this.getPageCache().get(DIM_FIELDS));
    }

    /**
     * Limits extended-field F7s to the ids of the cached fields; with no model it compares 1 with
     * -1, so no rows are listed.
     */
    protected QFilter getQFilter() {
        if (this.getModel().getValue(EXTENDS_MODEL) != null) {
            List<Long> ids = getExtFields().stream().map(ext -> ext.getExtField().getId()).collect(Collectors.toList());
            return new QFilter("id", "in", ids);
        }
        return new QFilter("1", "=", -1);
    }

    /**
     * Lower-cases with the English locale so the sign does not change with the server's default
     * locale.
     */
    private String buildF7Sign(String type, String number) {
        return (type + number).toLowerCase(Locale.ENGLISH);
    }

    /**
     * Reads one property of a base-data field, returning null when the field is empty; the
     * unchecked cast means a wrong target type fails where the caller uses the value.
     */
    private <T> T getPropertyValue(String property, String key) {
        DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue(property);
        if (dynamicObject == null) {
            return null;
        }
        return (T) dynamicObject.get(key);
    }

}
