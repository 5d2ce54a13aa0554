/*
 * Backs the parameter form for shareholding relation queries, scoped to the model chosen in the
 * "model" field. When new data is created, or when the model changes, it refills the flag fields
 * and four entry grids from helper services: relation type definitions, controlling-entity drill
 * settings, share-case mappings and change-type order. Changing the consolidation scheme reloads
 * only the drill grid. Saving first validates the flags and grids, then writes relation type
 * statuses, query flags, drill settings, share-case mappings and change-type sequence inside one
 * executeWithTX call. Closing with unsaved edits is held back by a confirm dialog whose answer
 * comes back through confirmCallBack.
 */
package kd.fi.bcm.formplugin.invest;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.helper.InvRelationSetHelper;
import kd.fi.bcm.business.invest.helper.InvRelationTypeHelper;
import kd.fi.bcm.business.invest.helper.InvShareCaseSetHelper;
import kd.fi.bcm.business.invest.model.ChangeTypeModel;
import kd.fi.bcm.business.invest.model.CtrlHoldingCompanyScheme;
import kd.fi.bcm.business.invest.model.CtrlOrgPeekPool;
import kd.fi.bcm.business.invest.model.InvShareCaseSet;
import kd.fi.bcm.business.invest.service.InvShareCaseF7Com;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.BlackListUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

/**
 * 持股关系查询参数界面
 *
 */
public class InvrelationSearchSetPlugin extends AbstractBaseListPlugin {


    // 不主动引入的持股类型
    public static List<String> noIntroduceInvType = Arrays.asList(
            OrgBizChangeTypeEnum.unchangedControlIncre.getValue(),
            OrgBizChangeTypeEnum.unchangedControlBuy.getValue(),
            OrgBizChangeTypeEnum.unchangedControlManage.getValue(),
            OrgBizChangeTypeEnum.unchangedControlDecre.getValue(),
            OrgBizChangeTypeEnum.unchangedControlChange.getValue(),
            OrgBizChangeTypeEnum.sameControlParentDisposal.getValue(),
            OrgBizChangeTypeEnum.sameControlParentNewlyAdded.getValue());
    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    private static final String MODEL = "model";
    private static final String SHARE_CASE_SET_ENTITY = "sharecaseset";
    private static final String RELATION_DEFINE = "relationdefine";
    /**
     * Fields listed here are set up as single-member F7s of type LEAF in initialize.
     */
    private static final List<String> dimKeys = Lists.newArrayList("scenario");
    /**
     * Fields listed here are set up as single-member F7s of type COMMON; the entity F7 also gets a
     * non-leaf filter in beforeF7Select.
     */
    private static final List<String> NO_LEAF_KEYS = Lists.newArrayList("entity");
    private static final String SHARE_CASE = "sharecase";
    private static final String SCENARIO = "scenario";
    private static final String ENTIRY = "entity";
    private static final String RANGE = "range";
    /**
     * Fields copied by name from each InvShareCaseSet into the same-named columns of a share-case
     * entry row.
     */
    private static final String[] BILL_FIELD = new String[]{ENTIRY, RANGE, SCENARIO, SHARE_CASE, "creator", "createdate"};
    /**
     * Created in initialize and used in registerListener to add the model-scoped filter to the
     * share-case F7, so registerListener relies on initialize having run first.
     */
    private InvShareCaseF7Com invShareCaseF7Com;

    @Override
    public void initialize() {
        super.initialize();
        // Hides panel flexpanelap2 when BlackListUtils reports feature CMOther for this
        // deployment.
        if (BlackListUtils.hasFeatureInCm("CMOther")) {
            getView().setVisible(false, "flexpanelap2");
        }
        // Builds a field key to F7 type map (scenario to LEAF, entity to COMMON), which
        // initSingleMemberF7 uses to configure those fields.
        Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
        asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
        asMapF7toType(NO_LEAF_KEYS, SingleF7TypeEnum.COMMON, map);
        initSingleMemberF7(map);
        this.invShareCaseF7Com = new InvShareCaseF7Com(getView());
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // When no model id is found, none of the fields or grids are filled, but the view log
        // below is still written.
        String modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), MODEL);
        if (StringUtils.isNotEmpty(modelId)) {
            getModel().setValue(MODEL, modelId);
            // Order matters: loadCtrlOrgSetting reads cslscheme_id, so the scheme must be set by
            // initCslschemeValue first, and getModelId reads the model_id set on the line above.
            fillRelationSearchParam(Long.parseLong(modelId));
            initCslschemeValue(this.getModelId() + "", false);
            loadCtrlOrgSetting();
            loadChangeTypeSortSetting();
            loadInvShareCaseSetting();
        }
        writeMultiLangLog(
                new OpNameMultiLangEnumBridge("查看", "InvrelationSearchSetPlugin_0", FI_BCM_FORMPLUGIN, "view"),
                new OPDescMultiLangEnumBridge("查看成功。", "InvrelationSearchSetPlugin_1", FI_BCM_FORMPLUGIN));
    }

    /**
     * 加载持股类型排序配置参数
     */
    private void loadChangeTypeSortSetting() {
        // Clearing the grid first means a reload after a model change replaces rows instead of
        // appending to them.
        getModel().deleteEntryData("changetypesortset");
        Map<String, ChangeTypeModel> changeTypeModelMap = InvestServiceHelper.getInvChangetypeModel(this.getModelId());
        // The counter lives in an AtomicInteger because the lambda cannot change a local int. It
        // advances only for inserted rows, so excluded types leave no gaps: for types A, B
        // (excluded) and C, the grid gets row 0 for A and row 1 for C. Row order follows the map's
        // iteration order.
        AtomicInteger row = new AtomicInteger(0);
        changeTypeModelMap.forEach((number, changeModel) -> {
            if (!noIntroduceInvType.contains(changeModel.number())) {
                getModel().insertEntryRow("changetypesortset", row.get());
                getModel().setValue("number", number, row.get());
                getModel().setValue("name", changeModel.name(), row.get());
                getModel().setValue("isdefault", changeModel.isdefault(), row.get());
                row.incrementAndGet();
            }
        });
    }


    private void loadInvShareCaseSetting() {
        getModel().deleteEntryData(SHARE_CASE_SET_ENTITY);
        long modelId = getModelId();
        List<InvShareCaseSet> invShareCaseSets = InvShareCaseSetHelper.queryBy(modelId);
        for (int i = 0; i < invShareCaseSets.size(); i++) {
            InvShareCaseSet invShareCaseSet = invShareCaseSets.get(i);
            // Row index i keeps grid order equal to the order of the list returned by queryBy.
            getModel().insertEntryRow(SHARE_CASE_SET_ENTITY, i);
            for (String field : BILL_FIELD) {
                getModel().setValue(field, invShareCaseSet.get(field), i);
            }
        }
    }

    /**
     * 加载合并体系对应的直属控制法人方案
     */
    private void loadCtrlOrgSetting() {
        // 清空显示分录
        getModel().deleteEntryData("ctrlpeeksetting");
        Long cslId = (Long) getModel().getValue("cslscheme_id");
        // With no scheme the grid stays empty, because it was cleared just above.
        if (cslId == null) return;
        CtrlHoldingCompanyScheme ctrlHoldingCompanyScheme = new CtrlHoldingCompanyScheme(this.getModelId(), cslId);
        Map<String, CtrlOrgPeekPool> ctrl2MergePoolMap = ctrlHoldingCompanyScheme.getCtrlPeekConfigSetting();
        // A single counter shared by both loops numbers rows consecutively across all controlling
        // orgs. For example, org X with two merge orgs and org Y with one produce rows 0, 1 and 2.
        AtomicInteger row = new AtomicInteger(0);
        // 合并组织 , 支持下钻开关的集合
        ctrl2MergePoolMap.forEach((ctrlorg, peekPool) -> {
            // 直属控制法人下存在多个合并组织
            peekPool.getNum2peekMap().forEach((mergeNum, isPeek) -> {
                getModel().insertEntryRow("ctrlpeeksetting", row.get());
                getModel().setValue("ctrlorg", ctrlorg, row.get());
                getModel().setValue("mergeorg", mergeNum, row.get());
                getModel().setValue("ispeek", isPeek, row.get());
                row.incrementAndGet();
            });
        });
    }

    /**
     * 参数赋值
     *
     * @param modelId
     */
    private void fillRelationSearchParam(Long modelId) {
        // The callback may receive null when nothing is stored for the model; every flag then
        // becomes false and accuracy falls back to "2", the same default actionSave uses.
        InvRelationSetHelper.consumeBy(modelId, invParams -> {
            boolean isEmpty = invParams == null;
            IDataModel iDataModel = getModel();
            iDataModel.setValue("directeown", !isEmpty && invParams.getBoolean("directeown"));
            iDataModel.setValue("indireownsum", !isEmpty && invParams.getBoolean("indireownsum"));
            iDataModel.setValue("indireownmul", !isEmpty && invParams.getBoolean("indireownmul"));
            iDataModel.setValue("inshareeown", !isEmpty && invParams.getBoolean("inshareeown"));
            iDataModel.setValue("intrashareeown", !isEmpty && invParams.getBoolean("intrashareeown"));
            iDataModel.setValue("showinvalidentity", !isEmpty && invParams.getBoolean("showinvalidentity"));
            iDataModel.setValue("supportruleexc", !isEmpty && invParams.getBoolean("supportruleexc"));
            iDataModel.setValue("includesameparent", !isEmpty && invParams.getBoolean("includesameparent"));
            iDataModel.setValue("totalscore", !isEmpty && invParams.getBoolean("totalscore"));
            iDataModel.setValue("accuracy", !isEmpty ? invParams.getString("accuracy").trim() : "2");
        });
        // Relation type definitions are reloaded whether or not stored parameters were found.
        loadRelationDefine();
    }

    /**
     * 回显 加载持股关系类型显示定义
     */
    private void loadRelationDefine() {
        getModel().deleteEntryData(RELATION_DEFINE);
        // The helper supplies the row index with each static relation type, so rows are inserted
        // at the positions it gives.
        InvRelationTypeHelper.consumeStaticRelationsType(this.getModelId(), (number, name, isUse, row) -> {
            getModel().insertEntryRow(RELATION_DEFINE, row);
            getModel().setValue("typenumber", number, row);
            getModel().setValue("typename", name, row);
            getModel().setValue("status", isUse, row);
        });
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar clicks are routed to itemClick, which acts only on btn_save.
        addItemClickListeners("toolbarap");

        BasedataEdit cslscheme = this.getControl("cslscheme");
        // The F7 listener is added to the scheme field only if that control exists on the form.
        if (cslscheme != null) {
            cslscheme.addBeforeF7SelectListener(this);
        }
        BasedataEdit entity = this.getControl(ENTIRY);
        entity.addBeforeF7SelectListener(this);
        this.invShareCaseF7Com.registerF7Filter(this.getModelId());
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String f7Key = beforeF7SelectEvent.getProperty().getName();
        if (ENTIRY.equals(f7Key)) {
            // Limits the entity F7 to members of the current model that are non-leaf (isleaf '0')
            // and whose number is not "Entity". The same filter is set on the control and added to
            // the event's filters.
            QFilter qFilters = new QFilter("model", "=", this.getModelId());
            qFilters.and("isleaf", "=", '0');
            qFilters.and("number", "!=", "Entity");
            BasedataEditSingleMemberF7 entityEdit = this.getControl(ENTIRY);
            entityEdit.setCustomFilter(qFilters);
            beforeF7SelectEvent.getCustomQFilters().add(qFilters);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "btn_save":
                actionSave();
                break;
            default:
                break;
        }
    }

    /**
     * 保存参数
     */
    private void actionSave() {
        long model = getModelId();
        // A zero model id stops the save before any flag or grid is read.
        if (model == 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("体系不能为空",
                            "InvrelationSearchSetPlugin_3", FI_BCM_FORMPLUGIN));
            return;
        }
        IDataModel iDataModel = getModel();
        Boolean directeown = (Boolean) iDataModel.getValue("directeown");
        Boolean indireownsum = (Boolean) iDataModel.getValue("indireownsum");
        Boolean indireownmul = (Boolean) iDataModel.getValue("indireownmul");
        Boolean inshareeown = (Boolean) iDataModel.getValue("inshareeown");
        Boolean intrashareeown = (Boolean) iDataModel.getValue("intrashareeown");
        Boolean showinvalidentity = (Boolean) iDataModel.getValue("showinvalidentity");
        Boolean supportruleexc = (Boolean) iDataModel.getValue("supportruleexc");
        Boolean includesameparent = (Boolean) iDataModel.getValue("includesameparent");
        // An empty accuracy is saved as "2", which matches the default fillRelationSearchParam
        // uses when loading.
        String accuracy = StringUtils.isNotEmpty((String) iDataModel.getValue("accuracy"))
                ? (String) iDataModel.getValue("accuracy") : "2";
        Boolean totalscore = (Boolean) iDataModel.getValue("totalscore");

        DynamicObjectCollection relationDefine = (DynamicObjectCollection) this.getModel().getDataEntity(true)
                .getDynamicObjectCollection(RELATION_DEFINE);

        // Maps each relation type number to its name and enabled flag from the grid; these values
        // are applied to stored types after the built-in flags are set.
        Map<String, Pair<OrmLocaleValue, Boolean>> relationDefineMap = new HashMap<>(32);
        boolean haveCheck = false;
        for (DynamicObject dynamicObject : relationDefine) {
            String number = dynamicObject.getString("typenumber");
            OrmLocaleValue typename = (OrmLocaleValue) dynamicObject.get("typename");
            boolean check = dynamicObject.getBoolean("status");
            // An enabled row whose name is blank in the current locale aborts the save before
            // anything is written.
            if (check && StringUtils.isBlank(typename.getLocaleValue())) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("启用自定义持股类型请填写名称。",
                                "InvrelationSearchSetPlugin_4", FI_BCM_FORMPLUGIN));
                return;
            }
            relationDefineMap.put(number, Pair.onePair(typename, check));
            // Becomes true once any grid row is enabled, so one enabled custom type is enough to
            // pass the check below.
            haveCheck = haveCheck || check;
        }

        // At least one of the five relation flags or one custom row must be checked;
        // showinvalidentity, supportruleexc, includesameparent and totalscore do not count. For
        // example, with only showinvalidentity ticked, a tip is shown, a failure log is written
        // and nothing is saved.
        if (!directeown && !indireownsum && !indireownmul && !inshareeown && !intrashareeown && !haveCheck) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("不允许全空，至少需勾选1项", "InvrelationSearchSetPlugin_7",
                            FI_BCM_FORMPLUGIN));
            writeMultiLangLog(
                    new OpNameMultiLangEnumBridge("保存", "InvrelationSearchSetPlugin_6", FI_BCM_FORMPLUGIN, "save"),
                    new OPDescMultiLangEnumBridge("保存失败", "InvrelationSearchSetPlugin_8", FI_BCM_FORMPLUGIN));
            return;
        }

        // Every write below runs inside this executeWithTX callback, including the success
        // notification and the reset of the changed flag.
        PlatUtil.executeWithTX(tx -> {
            // 更新自定义关系类型参数设置
            InvRelationTypeHelper.updateStaticRelationsType(model, dataMap -> {
                Map<String, DynamicObject> number2Dy = (Map<String, DynamicObject>) dataMap;
                // Each of the five built-in relation types gets its status from the matching flag,
                // but only if the stored map holds that type.
                Optional.ofNullable(number2Dy.get(InvRelaTypeEnum.DirectRelaType.getType())).ifPresent(p -> p.set("status", directeown));
                Optional.ofNullable(number2Dy.get(InvRelaTypeEnum.INDirectRelaType.getType())).ifPresent(p -> p.set("status", indireownsum));
                Optional.ofNullable(number2Dy.get(InvRelaTypeEnum.MultiRelaType.getType())).ifPresent(p -> p.set("status", indireownmul));
                Optional.ofNullable(number2Dy.get(InvRelaTypeEnum.SameLevelRelaType.getType())).ifPresent(p -> p.set("status", inshareeown));
                Optional.ofNullable(number2Dy.get(InvRelaTypeEnum.MinRelaType.getType())).ifPresent(p -> p.set("status", intrashareeown));
                // Grid values are applied after the flags, so a grid row whose number matches a
                // built-in type overrides the status set from its flag.
                relationDefineMap.forEach((key, pair) -> {
                    Optional<DynamicObject> dynamicObject = Optional.ofNullable(number2Dy.get(key));
                    dynamicObject.ifPresent(p -> p.set("name", pair.p1));
                    dynamicObject.ifPresent(p -> p.set("status", pair.p2));
                });
            });

            // saveParamData builds the parameter object from the eight boolean flags; totalscore
            // and accuracy are then set on the returned object before doSave receives it.
            InvRelationSetHelper.doSave(model, () -> {
                DynamicObject invParam = InvRelationSetHelper.saveParamData(getModelId(),
                        directeown, indireownsum,
                        indireownmul, inshareeown,
                        intrashareeown, showinvalidentity,
                        supportruleexc, includesameparent);

                invParam.set("totalscore", totalscore);
                invParam.set("accuracy", accuracy);
                return invParam;
            });
            // Drill settings, share-case mappings and change-type order are then saved in that
            // order; a share-case validation error is thrown from inside this callback.
            saveRelationPeekParam();

            saveInvShareCaseSetting();
            saveChangeTypeSortParam();
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "InvrelationSearchSetPlugin_5", FI_BCM_FORMPLUGIN));
            // Clearing the changed flag keeps beforeClosed from asking about unsaved data after a
            // successful save.
            this.getModel().setDataChanged(false);
        });

        // The success log is written only when the validation above has not returned early.
        writeMultiLangLog(
                new OpNameMultiLangEnumBridge("保存", "InvrelationSearchSetPlugin_6", FI_BCM_FORMPLUGIN, "save"),
                new OPDescMultiLangEnumBridge("保存成功。", "InvrelationSearchSetPlugin_5", FI_BCM_FORMPLUGIN));
    }

    /**
     * 保存持股类型排序参数
     */
    private void saveChangeTypeSortParam() {
        Map<String, DynamicObject> resultMap = new HashMap<>(16);
        // Loads the model's enabled change types ordered by "model desc"; computeIfAbsent keeps
        // only the first object for each number.
        DynamicObject[] invChangeTypes = BusinessDataServiceHelper.load("bcm_invchangetype", "id,number,dseq",
                new QFBuilder("model", "=", this.getModelId()).and("enable", "=", "1").toArray(),
                "model desc");
        for (DynamicObject invChangeType : invChangeTypes) {
            resultMap.computeIfAbsent(invChangeType.getString("number"),
                    key -> invChangeType);
        }
        DynamicObjectCollection setting = this.getModel().getDataEntity(true).getDynamicObjectCollection("changetypesortset");
        // Each grid row's type gets dseq equal to its 1-based position, so the third row gets 3.
        // Types missing from the grid, such as those in noIntroduceInvType, keep their dseq but
        // are still included in the batch save.
        for (int i = 0; i < setting.size(); i++) {
            DynamicObject invChangeType = resultMap.get(setting.get(i).getString("number"));
            if (invChangeType != null) {
                invChangeType.set("dseq", i + 1);
            }
        }
        // 批量更新
        SaveServiceHelper.save(resultMap.values().toArray(new DynamicObject[0]));
        // 清空缓存
        InvestServiceHelper.clearInvChangetypeSettingCache(this.getModelId());
    }


    private void saveInvShareCaseSetting() {
        DynamicObjectCollection setting = getModel().getDataEntity(true).getDynamicObjectCollection(SHARE_CASE_SET_ENTITY);
        // Validation runs only when rows exist; saveBatch is called even for an empty grid.
        if (!setting.isEmpty()) checkShareCase(setting);
        InvShareCaseSetHelper.saveBatch(setting, this.getModelId());
    }

    /**
     * Throws KDBizException on the first row that lacks scenario, share case, entity or range, or
     * whose key repeats an earlier row. The key joins entity number, scenario number, share case
     * number and range with "#"; for example, entity E1, scenario S1, case C1 and range value r
     * give "E1#S1#C1#r".
     */
    private void checkShareCase(DynamicObjectCollection dynamicObjects) {
        Iterator<DynamicObject> iterator = dynamicObjects.iterator();
        Map<String, DynamicObject> caseMap = new HashMap<>(16);
        while (iterator.hasNext()) {
            DynamicObject next = iterator.next();
            Object scenario = next.get(SCENARIO);
            Object shareCase = next.get(SHARE_CASE);
            Object entity = next.get(ENTIRY);
            Object range = next.get(RANGE);
            if (Objects.isNull(scenario) || Objects.isNull(shareCase)
                    || Objects.isNull(entity) || Objects.isNull(range)) {
                throw new KDBizException(
                        ResManager.loadKDString("股权方案映射必录校验不通过。",
                                "InvrelationSearchSetPlugin_15", FI_BCM_FORMPLUGIN));
            }
            StringJoiner casesetStr = new StringJoiner("#");
            casesetStr.add(((DynamicObject) entity).getString("number"));
            casesetStr.add(((DynamicObject) scenario).getString("number"));
            casesetStr.add(((DynamicObject) shareCase).getString("number"));
            casesetStr.add(String.valueOf(range));
            if (caseMap.containsKey(casesetStr.toString())) {
                throw new KDBizException(
                        ResManager.loadKDString("股权方案映射配置重复。",
                                "InvrelationSearchSetPlugin_16", FI_BCM_FORMPLUGIN));
            }
            caseMap.put(casesetStr.toString(), next);
        }
    }

    /**
     * 保存直属控制法人配置参数
     */
    private void saveRelationPeekParam() {
        Long cslId = (Long) getModel().getValue("cslscheme_id");
        // A null or zero scheme skips this step, leaving stored drill records unchanged.
        if (cslId == null || 0 == cslId) return;

        DynamicObjectCollection configsettings = (DynamicObjectCollection) this.getModel()
                .getDataEntity(true).getDynamicObjectCollection("ctrlpeeksetting");

        // An empty grid returns before the delete below, so stored records for this model and
        // scheme are kept.
        if (configsettings.isEmpty()) {
            return;
        }

        // New records are built from the grid before the transaction, one per row, stamped with
        // the current model and scheme.
        List<DynamicObject> toAddNewList = new ArrayList<>(configsettings.size());
        for (DynamicObject config : configsettings) {
            DynamicObject ctrlConfig = BusinessDataServiceHelper.newDynamicObject("bcm_ctrlorgsetting");
            ctrlConfig.set("model", this.getModelId());
            ctrlConfig.set("cslscheme", cslId);
            ctrlConfig.set("ctrlorg", config.get("ctrlorg"));
            ctrlConfig.set("mergeorg", config.get("mergeorg"));
            ctrlConfig.set("ispeek", config.get("ispeek"));
            toAddNewList.add(ctrlConfig);
        }
        PlatUtil.executeWithTX(tx -> {
            QFBuilder ctrlOrgQb = new QFBuilder("model", "=", this.getModelId());
            ctrlOrgQb.add("cslscheme", "=", cslId);
            // Deletes every stored record for this model and scheme, then inserts the grid rows,
            // so the stored set matches the grid exactly.
            DeleteServiceHelper.delete("bcm_ctrlorgsetting", ctrlOrgQb.toArray());

            // 在保存之前都进行基数据删除， 确保实际的保存记录数量与界面一致
            if (toAddNewList.size() > 0) {
                SaveServiceHelper.save(toAddNewList.toArray(new DynamicObject[0]));
            }
        });

    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        Object resultObj = messageBoxClosedEvent.getResult();
        // Only a Yes answer to the "beforeClosed" prompt closes the form. The changed flag is
        // cleared first so that close does not trigger the prompt in beforeClosed again.
        if ("beforeClosed".equals(callBackId) && MessageBoxResult.Yes == resultObj) {
            this.getModel().setDataChanged(false);
            this.getView().close();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        // The old value is captured so the model can be restored if it is cleared.
        Object oldValue = e.getChangeSet()[0].getOldValue();
        if (MODEL.equals(fieldKey)) {
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (newValue != null) {
                // Stores the new model id as the user's bcm_invrelation_set setting, clearing the
                // old setting first, and then reloads everything in the same order used by
                // afterCreateNewData.
                String modelId = newValue.getString("id");
                // 清除用户个人配置
                UserConfigServiceHelper.clearSetting(Long.parseLong(RequestContext.get().getUserId()), "bcm_invrelation_set");
                // 更新用户个人配置
                UserConfigServiceHelper.setSetting(Long.parseLong(RequestContext.get().getUserId()),
                        "bcm_invrelation_set", newValue.getString("id"));
                // 重置合并体系下方案
                this.initCslschemeValue(this.getModelId() + "", false);
                // 回显该体系下保存的持股查询参数设置
                this.fillRelationSearchParam(Long.valueOf(modelId));

                // 加载合并体系对应的直属控制法人及合并组织
                this.loadCtrlOrgSetting();
                loadInvShareCaseSetting();
                loadChangeTypeSortSetting();
                // Reloading fills many fields and grids, so the changed flag is reset to keep
                // those loads from counting as unsaved edits.
                getModel().setDataChanged(false);
            } else {
                // Clearing the model puts the previous value back, so the form does not stay
                // without a model.
                getModel().setValue(MODEL, oldValue);
            }
        } else if ("cslscheme".equals(fieldKey)) {
            // A scheme change reloads only the drill grid, because only that grid depends on
            // cslscheme_id.
            this.loadCtrlOrgSetting();
        }
    }

    @Override
    public long getModelId() {
        return (long) this.getModel().getValue("model_id");
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // When there are unsaved changes, the close is cancelled and a confirm dialog is shown;
        // the answer is handled in confirmCallBack under the id "beforeClosed".
        boolean ischanged = getModel().getDataChanged();
        if (ischanged){
            e.setCancel(true);
            String msg=ResManager.loadKDString("有未保存的数据，是否继续退出操作？", "InvrelationSearchSetPlugin_13", FI_BCM_FORMPLUGIN);
            getView().showConfirm(msg, MessageBoxOptions.OKCancel,new ConfirmCallBackListener("beforeClosed", this));
        }
    }


}
