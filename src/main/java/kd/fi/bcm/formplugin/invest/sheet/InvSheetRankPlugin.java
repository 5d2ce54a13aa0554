/*
 * Drives a dialog where an investment sheet template's spread type, show type, extension-dimension
 * model, shareholding relation types, relation consolidation schemes and float-field priority
 * order are chosen, then returned to the parent template page. afterCreateNewData seeds every
 * control from the parent's TemplateModel and caches the initial order-list selection in the page
 * cache, which afterBindData re-applies to the grid. Clicking btn_confirm runs confirm: it
 * validates the inputs, uses isNeedRebuild to compare them with the template, may refuse the
 * change through checkInvLimSheet or ask for rebuild confirmation, and finally returnDataCollect
 * sends a result map and closes the view. confirmCallBack resumes the flow after either dialog.
 */
package kd.fi.bcm.formplugin.invest.sheet;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.invest.helper.InvElimPaperHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.invsheet.InvSheetTemplateConstant.FloatFeildEnum;
import kd.fi.bcm.common.constant.invest.invsheet.InvSheetTemplateConstant.SpreadTypeEnum;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.enums.ExtendDimGroupType;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.json.JSONObjectUtil;
import kd.fi.bcm.common.util.KDAssert;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;

/**
 * Description:定义投资联表拓展维模型 持股比例类型 预设类型
 */
public class InvSheetRankPlugin extends AbstractTemplateBasePlugin implements DynamicPage {


    /**
     * Application key passed to every ResManager.loadKDString call in this class so the localized
     * texts resolve from the same resource bundle.
     */
    protected static final String CUR_APP = "fi-bcm-formplugin";
    /**
     * 拓展维度
     */
    private static final String EXTENDS_MODEL = "extendsmodel";

    /**
     * 排序列表
     */
    private static final String ORDER_LIST = "orderList";

    /**
     * 确认重新布局
     */
    private static final String PER_OR_SAVE = "perOrSave";

    /**
     * Callback id of the notice shown by checkInvLimSheet; confirmCallBack uses it to roll the
     * page back to the template's stored values.
     */
    private static final String CAN_NOT_CHANGE = "cannotChange";

    /**
     * Page-cache key holding the serialized list of order-list row indexes to select; written by
     * initOrderList and read back by afterBindData.
     */
    public static final String SELECT_ROWS = "selectRows";

    /**
     * Single localized header text; initOrderList applies each entry to the "field" column of the
     * order grid.
     */
    private final List<String> heardListName = Collections.singletonList(ResManager.loadKDString("浮动项字段", "InvSheetRankPlugin_11", CUR_APP));

    @Override
    public void afterCreateNewData(EventObject e) {
        // Loads every SpreadTypeEnum value as a combo item (description as caption, code as value)
        // before initSpreadType picks one, so the stored code has a matching option.
        super.afterCreateNewData(e);
        ComboEdit spreadType = (ComboEdit) this.getControl("spreadtype");
        SpreadTypeEnum[] spreadTypeEnums = SpreadTypeEnum.values();
        List<ComboItem> comboItems = new ArrayList<>(spreadTypeEnums.length);
        for (SpreadTypeEnum spreadTypeEnum : spreadTypeEnums){
            comboItems.add(new ComboItem(new LocaleString(spreadTypeEnum.getDesc()),
                    String.valueOf(spreadTypeEnum.getCode())));
        }
        spreadType.setComboItems(comboItems);
        TemplateModel templateModel = this.getTemplateModel();
        // Caches the model id as text under KEY_MODEL_ID in the page cache.
        this.getPageCache().put("KEY_MODEL_ID", templateModel.getModelId() + "");
        // Drops any rebuild flag left on the shared template model, so only the result map
        // produced by this dialog sets it again.
        this.getTemplateModel().remove("isNeedRebuild");
        if (!StringUtils.isBlank((CharSequence) templateModel.get("showtype"))) {
            this.getModel().setValue("showtype", templateModel.get("showtype"));
        }
        // Order matters: initOrderList must run here because it fills the SELECT_ROWS cache entry
        // that afterBindData reads.
        initSpreadType();
        initExtendModels(templateModel);
        initOrderList(templateModel);
        setInvRelationType(null,templateModel);
        setRelationCsl(null,templateModel);
        // The relation consolidation scheme field is shown only when the template's process member
        // is not one of the relation processes; confirm applies the same test before requiring
        // that field.
        String process = MemberReader.findProcessMemberById(getCurModelNumber(), (Long) getTemplateModel().get("process")).getNumber();
        getView().setVisible(!OrgRelaProcessMembPool.isRelaProcess(process), "relacslscheme");
    }

    private void setRelationCsl(DynamicObjectCollection relaCsl, TemplateModel templateModel) {
        //F7数据都是从模板设置界面传入的
        DynamicObjectCollection multi = (DynamicObjectCollection) templateModel.get("relacslscheme");
        //如果relaCsl不为空 以relaCsl为准
        relaCsl = relaCsl == null ? multi : relaCsl;
        // Entries whose fbasedataid is null are dropped before binding; when no collection is
        // passed in, this removal acts on the template model's own collection.
        if (relaCsl != null) {
            relaCsl.removeIf(dynamicObject -> Objects.isNull(dynamicObject.get("fbasedataid")));
            this.getModel().setValue("relacslscheme", relaCsl);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btn_confirm");

        MulBasedataEdit rlt = (MulBasedataEdit) getControl("invrelationtype");
        // Narrows the relation-type F7 list per process: always to the current model, and for a
        // non-relation process also to the direct relation type within the relation category, or
        // to change-type entries that must also match the "1" = 2 condition; both filters travel
        // to the F7 form as custom params.
        rlt.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            //添加过滤条件：持股比例的分类维
            String process = MemberReader.findProcessMemberById(getCurModelNumber(), (Long) getTemplateModel().get("process")).getNumber();
            FormShowParameter formShowParameter = beforeF7SelectEvent.getFormShowParameter();
            formShowParameter.setCustomParam("model", getTemplateModel().getModelId());
            formShowParameter.setCustomParam("process", process);
            QFilter modelFilter = new QFilter("model","=", getTemplateModel().getModelId());
            if(!OrgRelaProcessMembPool.isRelaProcess(process)) {
                QFilter relationFilter = new QFilter("categorized","=", InvRelationTypeConstant.CatalogEnum.relation.getCode()).and("number","=", InvRelaTypeEnum.DirectRelaType.getType());
                QFilter changeTypeFilter = new QFilter("categorized","=", InvRelationTypeConstant.CatalogEnum.change_type.getCode()).and("1","=",2);

                beforeF7SelectEvent.addCustomQFilter(modelFilter.and(relationFilter.or(changeTypeFilter)));
                formShowParameter.setCustomParam("relationFilter",relationFilter.recombine());
                formShowParameter.setCustomParam("changeTypeFilter",changeTypeFilter.recombine());
            }else{
                beforeF7SelectEvent.addCustomQFilter(modelFilter);
            }
        });
        MulBasedataEdit relaCsl = (MulBasedataEdit) getControl("relacslscheme");
        // The scheme numbered DefaultRateScheme is never offered in the relation consolidation
        // scheme picker.
        relaCsl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            beforeF7SelectEvent.addCustomQFilter(new QFilter("number", "!=","DefaultRateScheme"));
        });
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if ("btn_confirm".equals(key)) {
            this.confirm();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        EntryGrid orderList = (EntryGrid) this.getView().getControl(ORDER_LIST);
        // Re-selects the rows recorded by initOrderList; the first cached index is passed as the
        // focused row.
        String selectRowsStr = getPageCache().get(SELECT_ROWS);
        List<Integer> selectRows = (List<Integer>) ObjectSerialUtil.deSerializedBytes(selectRowsStr);
        Integer[] rows = selectRows.toArray(new Integer[0]);
        int[] ints = Arrays.stream(rows).mapToInt(Integer::intValue).toArray();
        orderList.selectRows(ints, ints[0]);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // Yes on the rebuild prompt finishes the confirm flow with needRebuild fixed to true,
        // re-reading every value from the page because confirm returned before collecting.
        if (e.getCallBackId().equals(PER_OR_SAVE) && e.getResult() == MessageBoxResult.Yes) {
            String spreadType = (String) this.getValueOnModel("spreadtype");
            String showType = (String) this.getValueOnModel("showtype");
            MulBasedataDynamicObjectCollection invRelation = (MulBasedataDynamicObjectCollection) this.getValueOnModel("invrelationtype");
            MulBasedataDynamicObjectCollection relaCslscheme = (MulBasedataDynamicObjectCollection) this.getValueOnModel("relacslscheme");
            String account = (String) this.getValueOnModel(EXTENDS_MODEL);
            EntryGrid control = (EntryGrid) this.getView().getControl(ORDER_LIST);
            returnDataCollect(spreadType, showType, invRelation, account, true, control,relaCslscheme);
        }else if (e.getCallBackId().equals(CAN_NOT_CHANGE)) {
            TemplateModel templateModel = this.getTemplateModel();
            Object extendsModel = templateModel.get("extdimid");
            DynamicObjectCollection dfRelationTypes = this.getDfRelationTypes(templateModel);
            getModel().setValue("invrelationtype",dfRelationTypes);
            getModel().setValue(EXTENDS_MODEL,extendsModel);
            this.initOrderList(templateModel);
        }
    }

    /**
     * Validation runs in this order, each failure raising KDBizException with its own message:
     * spread type, show type, relation types, relation schemes (non-relation processes only),
     * extension model, then at least one selected order row.
     */
    private void confirm() {
        String spreadType = (String) this.getValueOnModel("spreadtype");
        KDAssert.assertFalse(StringUtils.isEmpty(spreadType),() -> new kd.bos.exception.KDBizException(getInvSheetRankPlugin6()));
        String showType = (String) this.getValueOnModel("showtype");
        KDAssert.assertFalse(StringUtils.isEmpty(showType),() -> new kd.bos.exception.KDBizException(getInvSheetRankPlugin11()));
        MulBasedataDynamicObjectCollection invRelation = (MulBasedataDynamicObjectCollection) this.getValueOnModel("invrelationtype");
        KDAssert.assertFalse(invRelation.isEmpty(),() -> new kd.bos.exception.KDBizException(getInvSheetRankPlugin7()));
        String process = MemberReader.findProcessMemberById(getCurModelNumber(), (Long) getTemplateModel().get("process")).getNumber();
        MulBasedataDynamicObjectCollection relaCslscheme = (MulBasedataDynamicObjectCollection) this.getValueOnModel("relacslscheme");
        if (!OrgRelaProcessMembPool.isRelaProcess(process)) {
            KDAssert.assertFalse(relaCslscheme.isEmpty(),() -> new kd.bos.exception.KDBizException(ResManager.loadKDString("关联视图不能为空。", "InvSheetRankPlugin_15", CUR_APP)));
        }
        String extendModel = (String) this.getValueOnModel(EXTENDS_MODEL);
        long extendModelId;
        // A value that LongUtil cannot convert falls back to 0, which the next assertion treats
        // the same as an empty choice.
        try{
            extendModelId = LongUtil.toLong(extendModel);
        }catch (Throwable t){
            extendModelId = 0;
        }
        // The id must also exist in bcm_extendsmodel, so an id stored on the template for a
        // since-removed model is rejected.
        KDAssert.assertFalse(extendModelId == 0 || !QueryServiceHelper.exists("bcm_extendsmodel", extendModelId),
                () -> new kd.bos.exception.KDBizException(getInvSheetRankPlugin3()));
        EntryGrid control = (EntryGrid) this.getView().getControl(ORDER_LIST);
        int[] selectRows = control.getSelectRows();
        KDAssert.assertFalse(selectRows.length == 0,() -> new kd.bos.exception.KDBizException(getInvSheetRankPlugin4()));
        // Rebuild is needed whenever extension model, spread type or the set of relation numbers
        // differs from the template.
        boolean needRebuild = isNeedRebuild(spreadType, extendModel,invRelation);
        // checkInvLimSheet shows its own notice when it returns false, so confirm just stops and
        // waits for confirmCallBack.
        if (needRebuild && !checkInvLimSheet(extendModel, invRelation)) return;
        // A template with no stored spread type is treated as first-time setup and returns without
        // a prompt; otherwise the user must approve discarding the old layout via the PER_OR_SAVE
        // callback.
        if (needRebuild && Objects.nonNull(getTemplateModel().get("spreadtype"))) {
            this.getView().showConfirm(getInvSheetRankPlugin5(), MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener(PER_OR_SAVE));
            return;
        }
        returnDataCollect(spreadType, showType, invRelation, extendModel, needRebuild, control,relaCslscheme);
    }

    /**
     * 收集页面数据并返回给父页面
     *
     * @param spreadType   预设类型
     * @param invRelation  投资关系
     * @param account      拓展维
     * @param needRebuild  是否需要重新生成
     * @param control      排序
     */
    private void returnDataCollect(String spreadType, String showType, MulBasedataDynamicObjectCollection invRelation, String account
            , boolean needRebuild, EntryGrid control,MulBasedataDynamicObjectCollection relaCslscheme) {
        int[] selectRows = control.getSelectRows();
        List<Integer> selectRowsList = Arrays.stream(selectRows).boxed().collect(Collectors.toList());
        // Reads the grid's raw row data: position 5 is taken as the field number and position 0 as
        // the row index matched against the selection.
        List<List<Object>> rows = (List<List<Object>>) control.getEntryData().getData().get("rows");
        LinkedHashMap<String, Boolean> orderListMap = new LinkedHashMap<>(16);
        rows.stream().forEach(row -> {
            String number = (String) row.get(5);
            Integer index = (Integer) row.get(0);
            // The LinkedHashMap keeps grid order, so the JSON records priority order plus a
            // selected flag per field code; e.g. two rows with only row 0 selected give {"<first
            // code>":true,"<second code>":false}.
            orderListMap.put(FloatFeildEnum.getFloatFeildEnum(number).getCode(), selectRowsList.contains(index));
        });
        Map<String, Object> result = new HashMap<>(4);
        result.put("extdimid", account);
        result.put("spreadtype", spreadType);
        result.put("invrelationtype", invRelation);
        result.put("relacslscheme",relaCslscheme);
        result.put("showtype",showType);
        result.put("floatfieldorder", JSONObject.toJSONString(orderListMap));
        // The parent reads isNeedRebuild to decide whether to regenerate the template layout; the
        // same flag is removed in afterCreateNewData when the dialog reopens.
        result.put("isNeedRebuild", needRebuild);
        this.returnDataToParent(result);
        this.getView().close();
    }


    /**
     * 模板是否需要重新生成
     * 比较前端参数与模板的 预设类型 拓展维 投资关系 是否一致
     * 不一致说明数据有修改 需要重新生成
     *
     * @param spreadType 预设类型
     * @param account    拓展维
     * @return t or f
     */
    private boolean isNeedRebuild(String spreadType, String account, MulBasedataDynamicObjectCollection invRelation) {
        TemplateModel templateModel = this.getTemplateModel();
        // A template without an extension model yields the text "null" here, which never equals a
        // selected id, so the result is a rebuild.
        String srcAccount = String.valueOf((Long) templateModel.get("extdimid"));
        String srcSpreadType = (String) templateModel.get("spreadtype");
        DynamicObjectCollection srcInvRelation = (DynamicObjectCollection) templateModel.get("invrelationtype");
        // Only all three comparisons matching avoid a rebuild; showtype and the relation schemes
        // are not compared, so changing them alone returns false.
        if (StringUtils.equals(srcAccount, account) && StringUtils.equals(srcSpreadType, spreadType) && notChangedRelation(srcInvRelation, invRelation)) {
            return false;
        }
        return true;
    }

    /**
     * 判断关系类型是否改变
     * 比较关系编码是否一致就可以
     *
     * @param srcInvRelation 模板中的投资关系类型
     * @param invRelation    前端页面中的投资关系类型
     * @return t or f
     */
    private boolean notChangedRelation(DynamicObjectCollection srcInvRelation, MulBasedataDynamicObjectCollection invRelation) {
        // Numbers are sorted before joining, so order does not matter: template [B, A] and page
        // [A, B] both become "A;B" and count as unchanged.
        List<String> srcRelaList = srcInvRelation.stream().map(rela -> rela.getString("fbasedataid.number")).sorted().collect(Collectors.toList());
        String srcRelaStr = String.join(";", srcRelaList);
        List<String> relaList = invRelation.stream().map(rela -> rela.getString("fbasedataid.number")).sorted().collect(Collectors.toList());
        String relaStr = String.join(";", relaList);
        return StringUtils.equals(srcRelaStr, relaStr);
    }

    /**
     * 初始化 预设类型: 默认浮动列
     */
    private void initSpreadType() {
        TemplateModel templateModel = this.getTemplateModel();
        String spreadTypeValue = (String) templateModel.get("spreadtype");
        // New templates default to FLOAT_COL when nothing is stored.
        spreadTypeValue = spreadTypeValue == null ? SpreadTypeEnum.FLOAT_COL.getCode() : spreadTypeValue;
        this.getModel().setValue("spreadtype", spreadTypeValue);
    }

    private void setInvRelationType(DynamicObjectCollection invRelationType,TemplateModel templateModel){
        //F7数据都是从模板设置界面传入的
        DynamicObjectCollection multi = getDfRelationTypes(templateModel);
        //如果invRelation不为空 以invRelation为准
        invRelationType = invRelationType == null ? multi : invRelationType;
        if (invRelationType != null) {
            // Same cleanup as setRelationCsl: entries with a null fbasedataid are dropped before
            // the collection is bound to the field.
            invRelationType.removeIf(dynamicObject -> Objects.isNull(dynamicObject.get("fbasedataid")));
            this.getModel().setValue("invrelationtype", invRelationType);
        }
    }

    /**
     * 初始化 拓展维
     */
    private void initExtendModels(TemplateModel templateModel) {
        // The combo is rebuilt from a fresh query each time, so only enabled equity-group
        // extension models of the current model can be selected.
        List<ComboItem> accountComboItems = this.getAccountComboItems();
        ComboEdit comboEdit = (ComboEdit) this.getView().getControl(EXTENDS_MODEL);
        comboEdit.setComboItems(accountComboItems);


        Object account = templateModel.get("extdimid");
        // 模板保存的拓展维有效时取之，否则默认取第一个拓展模型
        if (Objects.nonNull(account) && LongUtil.isvalidLong(account)) {
            this.getModel().setValue(EXTENDS_MODEL, account);
        } else {
            // With no stored id the first combo item is chosen; with no items at all the field is
            // set to null and confirm later rejects it.
            this.getModel().setValue(EXTENDS_MODEL, accountComboItems.stream().findFirst().map(ComboItem::getValue).orElse(null));
        }
    }


    /**
     * 初始化 字段优先级排序列表
     * 数据取自模板的属性
     * @param templateModel
     */
    private void initOrderList(TemplateModel templateModel) {
        String floatFieldOrder = (String) templateModel.get("floatfieldorder");
        // Clears existing rows first, because confirmCallBack calls this method again on a page
        // that already has entries.
        this.getModel().deleteEntryData(ORDER_LIST);
        EntryGrid orderList = (EntryGrid) this.getView().getControl(ORDER_LIST);
        heardListName.stream().forEach(heard -> orderList.setColumnProperty("field", "header", new LocaleString(heard)));
        FloatFeildEnum[] floatFeildEnums = FloatFeildEnum.values();
        // One row is created for each FloatFeildEnum value; the stored order is written into these
        // rows starting at index 0.
        this.getModel().batchCreateNewEntryRow(ORDER_LIST, floatFeildEnums.length);
        int row = 0;
        List<Integer> selectRows = new ArrayList<>(16);
        // With a stored order, rows follow the stored JSON key order and every key whose value is
        // true is selected; otherwise rows follow enum declaration order and only row 0 is
        // selected.
        if (!StringUtils.isBlank(floatFieldOrder)) {
            LinkedHashMap<String, Boolean> floatFieldOrderMap = new LinkedHashMap<>(16);
            // parseObjectOrder is used so the JSON keys keep their saved sequence, which is the
            // priority order.
            JSONObject jsonObject = JSONObjectUtil.parseObjectOrder(floatFieldOrder);
            for (Map.Entry<String, Object> entry : jsonObject.entrySet()) {
                String k = entry.getKey();
                Object v = entry.getValue();
                floatFieldOrderMap.put(k, (Boolean) v);
            }
            // An AtomicInteger carries the row counter because a lambda cannot modify the local
            // int row.
            AtomicInteger finalRow = new AtomicInteger(row);
            floatFieldOrderMap.entrySet().forEach(fieldOrder -> {
                String key = fieldOrder.getKey();
                Boolean value1 = fieldOrder.getValue();
                // Stored codes are mapped back to the enum to show the description in "field" and
                // keep the code in "field1", the value returnDataCollect later converts back.
                FloatFeildEnum floatFeildEnum = FloatFeildEnum.getFloatFeildEnum(key);
                this.getModel().setValue("field", floatFeildEnum.getDesc(), finalRow.get());
                this.getModel().setValue("field1", floatFeildEnum.getCode(), finalRow.get());
                // 不可编辑
                this.getView().setEnable(false, finalRow.get(), "field", "field1");
                if (value1) {
                    selectRows.add(finalRow.get());
                }
                finalRow.getAndIncrement();
            });
        } else {
            for (FloatFeildEnum value : floatFeildEnums) {
                this.getModel().setValue("field", value.getDesc(), row);
                this.getModel().setValue("field1", value.getCode(), row);
                this.getView().setEnable(false, row, "field", "field1");
                // Default selection: only the first enum field, at row 0, is marked as used.
                if (row == 0) {
                    selectRows.add(row);
                }
                row++;
            }
        }
        // Saved so afterBindData can re-apply the same selection after data binding.
        this.getPageCache().put(SELECT_ROWS, ObjectSerialUtil.toByteSerialized(selectRows));
        Integer[] rows = selectRows.toArray(new Integer[0]);
        int[] ints = Arrays.stream(rows).mapToInt(Integer::intValue).toArray();
        // Selection is applied only when at least one index exists, since the focused row is taken
        // from the first element.
        if(ints.length > 0){
            orderList.selectRows(ints, ints[0]);
        }
    }

    /**
     * 获取模板的持股比例类型
     *
     * @return 持股比例类型
     */
    private DynamicObjectCollection getDfRelationTypes(TemplateModel templateModel) {
        return (DynamicObjectCollection) templateModel.get("invrelationtype");
    }

    /**
     * 获取拓展维
     *
     * @return 拓展维model
     */
    private List<ComboItem> getAccountComboItems() {
        // Lists enabled extension models of the current model whose group type is EQUITY, shown by
        // name with the id as the combo value.
        List<ComboItem> comboItems = new ArrayList<>();
        QFBuilder filter = new QFBuilder("model", "=", getModelId());
        filter.add("enable", "=", true);
        filter.add("extendsgroup.grouptype", "=", ExtendDimGroupType.EQUITY.getIndex());
        DynamicObjectCollection query = QueryServiceHelper.query("bcm_extendsmodel", "id, name", filter.toArray());
        Map<Long, String> id2NameMap = query.stream().collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getString("name")));
        // An empty result only shows a tip; the empty list is still returned and set on the combo.
        if (id2NameMap.isEmpty()) {
            this.getView().showTipNotification(getInvSheetRankPlugin8());
        }
        // Items are built from a HashMap, so their sequence follows that map's iteration rather
        // than the query order.
        id2NameMap.entrySet().forEach(entry -> comboItems.add(new ComboItem(new LocaleString(entry.getValue()),
                String.valueOf(entry.getKey()))));
        return comboItems;
    }

    // 校验是否能修改
    private boolean checkInvLimSheet(String extendsModel, MulBasedataDynamicObjectCollection relationType) {
        // 以前的数据
        TemplateModel templateModel = this.getTemplateModel();
        // Previous values are read from the template model so they can be compared against the
        // page's current choices.
        MulBasedataDynamicObjectCollection oRelationType = (MulBasedataDynamicObjectCollection) templateModel.get("invrelationtype");
        Object oExtendsModel = templateModel.get("extdimid");
        // An id of 0 marks an unsaved template, which is never blocked.
        long templateId = templateModel.getId();
        List<Object> templateIds = Lists.newArrayList(templateId);
        // 非新模板 && 已生成底稿 && （持股比例类型修改||拓展维模型修改）
        if (templateId != 0 && InvElimPaperHelper.isPaperGenerate(templateIds)
                && (relationTypeChanging(relationType, oRelationType)  || !LongUtil.toLong(extendsModel).equals(oExtendsModel))) {
            // 展示
            StringJoiner msg = new StringJoiner("\n");
            // Builds one line per generated paper, filling the scenario, year, period, org and
            // paper-number placeholders of the InvSheetRankPlugin_10 text.
            InvElimPaperHelper.getElimSheetLocate(templateIds, (scenario, year, period, org, number) ->
                    msg.add(String.format(getInvSheetRankPlugin10(), scenario, year, period, org, number)));
            // The notice uses the CAN_NOT_CHANGE callback, so closing it triggers the rollback in
            // confirmCallBack.
            this.getView().showConfirm(getInvSheetRankPlugin9(), msg.toString(), MessageBoxOptions.OK, ConfirmTypes.Default, new ConfirmCallBackListener(CAN_NOT_CHANGE,this));
            return false;
        }
        return true;
    }

    /**
     * 判断股权关系是否修改
     * @param relationType 当前股权关系
     * @param oRelationType 模板股权关系
     */
    private boolean relationTypeChanging(MulBasedataDynamicObjectCollection relationType, MulBasedataDynamicObjectCollection oRelationType) {
        // Unlike notChangedRelation this comparison is positional: same size with differing ids at
        // any index, or a different size, counts as a change; e.g. [1, 2] against [2, 1] returns
        // true.
        boolean sizeEqual = relationType.size() == oRelationType.size();
        if (sizeEqual) {
            for (int i = 0; i < relationType.size(); i++) {
                // Takes the referenced base-data object held at property index 1 of each entry and
                // compares its id.
                long relationTypeId= ((DynamicObject) relationType.get(i)).getDynamicObject(1).getLong("id");
                long oRelationTypeId = ((DynamicObject) oRelationType.get(i)).getDynamicObject(1).getLong("id");
                if (relationTypeId != oRelationTypeId) {
                    return true;
                }
            }
        }
        return !sizeEqual;
    }

    private String getInvSheetRankPlugin0() {return ResManager.loadKDString("拓展维模型", "InvSheetRankPlugin_0", CUR_APP);}

    private String getInvSheetRankPlugin2() {return ResManager.loadKDString("持股比例类型", "InvSheetRankPlugin_2", CUR_APP);}

    private String getInvSheetRankPlugin3() {return ResManager.loadKDString("拓展维模型不能为空。", "InvSheetRankPlugin_3", CUR_APP);}

    private String getInvSheetRankPlugin4() {return ResManager.loadKDString("浮动项优先级排序设置不能为空。", "InvSheetRankPlugin_4", CUR_APP);}

    private String getInvSheetRankPlugin5() {return ResManager.loadKDString("是否确认删除原配置并重新布局？", "InvSheetRankPlugin_5", CUR_APP);}

    private String getInvSheetRankPlugin6() {return ResManager.loadKDString("预设类型不能为空。", "InvSheetRankPlugin_6", CUR_APP);}

    private String getInvSheetRankPlugin11() {return ResManager.loadKDString("显示样式不能为空。", "InvSheetRankPlugin_12", CUR_APP);}

    private String getInvSheetRankPlugin7() {return ResManager.loadKDString("持股比例类型不能为空。", "InvSheetRankPlugin_7", CUR_APP);}

    private String getInvSheetRankPlugin8() {return ResManager.loadKDString("获取拓展维信息失败,请到维度界面新增拓展模型后重试。", "InvSheetRankPlugin_14", CUR_APP);}

    /**
     * Inserts the localized "extension model" and "shareholding ratio type" labels into the two
     * placeholders of the blocking message title.
     */
    private String getInvSheetRankPlugin9() {return String.format(ResManager.loadKDString("模板已生成底稿，不能修改%1$s和%2$s。", "InvSheetRankPlugin_13", CUR_APP), getInvSheetRankPlugin0(), getInvSheetRankPlugin2());}

    /**
     * Five positional placeholders, in the order checkInvLimSheet passes them: scenario, fiscal
     * year, period, consolidation node, paper.
     */
    private String getInvSheetRankPlugin10() {return ResManager.loadKDString("情景%1$s、财年%2$s、期间%3$s、合并节点%4$s、底稿%5$s", "InvSheetRankPlugin_10", CUR_APP);}


}
