/*
 * Base for dimension member edit pages; each subclass names the member tree entity. When a new
 * record is opened with an add action, afterCreateNewData copies model, dimension, parent and
 * level from the selected member, with the action name carried in the page cache from initialize.
 * On save, beforeDoOperation checks the number and derives longnumber and isleaf; after a
 * successful save, afterDoOperation clears the parent's leaf flag and writes a log. Further
 * helpers serve subclasses: associated-dimension F7 filtering, defined property lookup and
 * display, exchange style by data type, and log writing.
 */
package kd.fi.bcm.formplugin.dimensionnew;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.Save;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.upgrade.DimNodeType;
import kd.fi.bcm.business.util.BCMNumberRule;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.cache.prop.DefinedPropertyUtil;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.ExchangeEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * 维度成员编辑页基类。列表打开时传入所选成员 id 与操作 actionName(新增下级 baritemaddsub、新增平级 baritemaddlevel、
 * 新增共享 baritemaddshare)：新增时按所选成员定出上级、级次、体系与维度；保存前校验编码(规则、体系维度内不重复)，
 * 并补全长编码和末级标识；保存后把上级成员改为非末级并记日志。
 */
public abstract class DimensionMemberBaseEdit extends AbstractBaseFormPlugin {

    protected static final String KEY_MODEL_ID = "KEY_MODEL_ID";
    protected static final String ACTION_NAME = "actionName";
    protected static final String ASSO_DIMENSION = "assodimension";
    protected static final String ASSO_MEMBER = "assomember";
    /**
     * Members carry ten defined property fields, dpropertyid1 to dpropertyid10, which
     * queryProperty reads.
     */
    private static final int DEFINED_PROPERTY_COUNT = 10;

    /** 页面缓存：成员所属维度 id */
    protected static final String dimensionKey = "dimensionID";
    /** 页面缓存：当前选中的自定义属性 id */
    protected static final String definedpropertyKey = "definedpropertyID";

    /**
     * 成员编辑页表单编码：缺省为当前表单
     */
    protected String getModelType() {
        return getView().getFormShowParameter().getFormId();
    }

    /**
     * 成员树实体
     */
    protected abstract String getTreeModelType();

    @Override
    public void initialize() {
        super.initialize();
        // Toolbar item clicks reach this plugin through the toolbarap listener.
        addItemClickListeners("toolbarap");
        Object actionName = getView().getFormShowParameter().getCustomParam(ACTION_NAME);
        if (actionName != null) {
            // Cached so the action is still known in afterCreateNewData and in later requests of
            // the same page.
            getPageCache().put(ACTION_NAME, actionName.toString());
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String actionName = getPageCache().get(ACTION_NAME);
        Object selectedId = getView().getFormShowParameter().getCustomParam("id");
        // Only actions starting with baritemadd that come with a selected member are prefilled; a
        // plain new or an edit keeps the defaults.
        if (actionName == null || !actionName.startsWith("baritemadd") || selectedId == null) {
            return;
        }
        DynamicObject selected = QueryServiceHelper.queryOne(getTreeModelType(), "id,level,parent,parent.level,model,dimension",
                new QFilter("id", "=", LongUtil.toLong(selectedId)).toArray());
        if (selected == null) {
            return;
        }
        // Selected member id 100, parent 50, level 3: adding at the same level gives parent 50 and
        // level 3, while adding a sub or share member gives parent 100 and level 4.
        boolean addLevel = "baritemaddlevel".equals(actionName);
        getModel().setValue("model", selected.getLong("model"));
        getModel().setValue("dimension", selected.getLong("dimension"));
        getModel().setValue("parent", addLevel ? selected.getLong("parent") : selected.getLong("id"));
        getModel().setValue("level", addLevel ? selected.getInt("level") : selected.getInt("level") + 1);
        getModel().setValue("addtext", actionName);
        getModel().setValue("listselectedrowid", String.valueOf(selectedId));
        // Marked unchanged so these prefilled values alone do not count as user edits.
        getModel().setDataChanged(false);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only the Save operation is validated here; other operations pass untouched.
        if (!(args.getSource() instanceof Save)) {
            return;
        }
        String number = (String) getModel().getValue("number");
        if (number == null || number.trim().isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请输入编码。", "DimensionMemberBaseEdit_0", "fi-bcm-formplugin"));
            args.setCancel(true);
            return;
        }
        // BCMNumberRule decides validity; the message text spells out the accepted characters.
        if (!BCMNumberRule.checkNumber(number)) {
            getView().showTipNotification(ResManager.loadKDString("编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。", "RptAdjustBasicInfoPlugin_12", "fi-bcm-formplugin"));
            args.setCancel(true);
            return;
        }
        DynamicObject dimension = (DynamicObject) getModel().getValue("dimension");
        // The number must be unique in the current model, ignoring shared members (storagetype 3)
        // and this record's own id, and within the dimension when one is set.
        QFilter filter = new QFilter("model", "=", getModelId()).and("number", "=", number)
                .and("storagetype", "!=", "3").and("id", "!=", LongUtil.toLong(getModel().getValue("id")));
        if (dimension != null) {
            filter.and("dimension", "=", dimension.getLong("id"));
        }
        // A member being saved as shared (storagetype 3) skips the duplicate check entirely.
        if (!"3".equals(getModel().getValue("storagetype")) && QueryServiceHelper.exists(getTreeModelType(), filter.toArray())) {
            getView().showTipNotification(String.format(ResManager.loadKDString("编码“%s”已存在。", "DimensionMemberBaseEdit_1", "fi-bcm-formplugin"), number));
            args.setCancel(true);
            return;
        }
        DynamicObject parent = (DynamicObject) getModel().getValue("parent");
        String parentLongNumber = parent == null ? null : parent.getString("longnumber");
        // Parent longnumber "A!B" and number "C" give "A!B!C"; with no parent, or a parent with an
        // empty longnumber, the result is just "C".
        getModel().setValue("longnumber", parentLongNumber == null || parentLongNumber.isEmpty() ? number : parentLongNumber + "!" + number);
        // Only a new member is forced to leaf; an edited member keeps its current isleaf.
        if (OperationStatus.ADDNEW.equals(getView().getFormShowParameter().getStatus())) {
            getModel().setValue("isleaf", true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Continues only after a save whose result reports success.
        if (!"save".equals(e.getOperateKey()) || e.getOperationResult() == null || !e.getOperationResult().isSuccess()) {
            return;
        }
        DynamicObject parent = (DynamicObject) getModel().getValue("parent");
        // The parent is reloaded and saved only while the form's parent reference still says leaf,
        // so adding a later child to the same parent does not save it again.
        if (parent != null && parent.getBoolean("isleaf")) {
            DynamicObject parentMember = BusinessDataServiceHelper.loadSingle(parent.getLong("id"), getTreeModelType());
            parentMember.set("isleaf", false);
            SaveServiceHelper.save(new DynamicObject[]{parentMember});
        }
        // The log description carries the member number as it stands on the form after the save.
        writeMultiLangLog(new OpNameMultiLangEnumBridge("保存", "DimensionMemberBaseEdit_2", "fi-bcm-formplugin", "save"),
                new OPDescMultiLangEnumBridge("成员“%s”保存成功。", "DimensionMemberBaseEdit_3", "fi-bcm-formplugin",
                        OPDescMultiLangEnumBridge.genBridgeArgs(String.valueOf(getModel().getValue("number")))));
    }

    /**
     * 关联维度 F7 只列本体系的其他维度(不按数据类型过滤)
     */
    protected void addAssoBeforeF7SelectListenerNoDatatype(EventObject e) {
        // Registers this page as F7 listener only when the assodimension control exists; the event
        // argument is not used.
        BasedataEdit assoDimension = getControl(ASSO_DIMENSION);
        if (assoDimension != null) {
            assoDimension.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        super.beforeF7Select(evt);
        if (ASSO_DIMENSION.equals(((BasedataEdit) evt.getSource()).getKey())) {
            // The list is limited to the current model, and when the member has a dimension, that
            // dimension is excluded.
            QFilter filter = new QFilter("model", "=", getModelId());
            DynamicObject dimension = (DynamicObject) getModel().getValue("dimension");
            if (dimension != null) {
                filter.and("id", "!=", dimension.getLong("id"));
            }
            ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters().add(filter);
        }
    }

    /**
     * 选了关联维度才可以选关联成员(页面没有关联维度时不处理)
     */
    protected void setEnableOfAsso() {
        // Pages without an associated dimension control are left as they are.
        if (getControl(ASSO_DIMENSION) == null) {
            return;
        }
        // The associated member field is editable only while the associated dimension has a value.
        getView().setEnable(getModel().getValue(ASSO_DIMENSION) != null, ASSO_MEMBER);
    }

    /**
     * 当前成员的节点类型：存储类型为共享(3)的是共享节点，其余为存储节点
     */
    protected DimNodeType getNodeType() {
        return "3".equals(getModel().getValue("storagetype")) ? DimNodeType.SHARE : DimNodeType.STORE;
    }

    /**
     * 成员的自定义属性值(dpropertyid1..dpropertyid10)，一行；成员不存在时为空集合
     */
    protected DynamicObjectCollection queryProperty(String memberId) {
        StringBuilder fields = new StringBuilder();
        for (int i = 1; i <= DEFINED_PROPERTY_COUNT; i++) {
            // Builds "dpropertyid1,dpropertyid2,...,dpropertyid10", with no comma before the first
            // field.
            fields.append(i == 1 ? "" : ",").append("dpropertyid").append(i);
        }
        return QueryServiceHelper.query(getTreeModelType(), fields.toString(), new QFilter("id", "=", LongUtil.toLong(memberId)).toArray());
    }

    public void writeLogWithEntityNumber(String entityNumber, String opName, String opDescription) {
        // OperationLogUtil builds the entry against the current model and the given entity, and
        // the log service records it.
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescription, getModelId(), entityNumber);
        ServiceFactory.getService(ILogService.class).addLog(logInfo);
    }

    public void writeLogWithEntityNumber(String entityNumber, OpNameMultiLangEnumBridge opName, OPDescMultiLangEnumBridge opDescription) {
        writeMultiLangLogWithEntityNumber(entityNumber, opName, opDescription);
    }

    @Deprecated
    public void writeSuccessLogWithEntityNumber(String entityNumber, String opName, String objNumber) {
        // The localized pattern takes the object number first and the operation name second, e.g.
        // number M01 is followed by the operation name and the success word.
        writeLogWithEntityNumber(entityNumber, opName, String.format(ResManager.loadKDString("编号%1$s，%2$s成功", "DimensionMemberBaseEdit_4", "fi-bcm-formplugin"), objNumber, opName));
    }

    public void writeSuccessLogWithEntityNumber(String entityNumber, OpNameMultiLangEnumBridge opName, String objNumber) {
        // Same pattern as the string variant, with the number and the bridge's description passed
        // as multilingual arguments.
        writeLogWithEntityNumber(entityNumber, opName, new OPDescMultiLangEnumBridge("编号%1$s，%2$s成功", "DimensionMemberBaseEdit_4", "fi-bcm-formplugin",
                OPDescMultiLangEnumBridge.genBridgeArgs(objNumber, opName.getDescription())));
    }
    /**
     * 当前维度（页面缓存 dimensionKey）的自定义属性占用的成员字段
     */
    protected List<String> getDefinedProperty() {
        // Needs the dimension id already stored in the page cache under dimensionKey.
        return DefinedPropertyUtil.getDefinedProperty(LongUtil.toLong(getPageCache().get(dimensionKey)));
    }

    /**
     * 维度的自定义属性（id, number, name），按创建顺序
     */
    protected DynamicObjectCollection getProperty(String dimensionId) {
        // Results are sorted by id.
        return QueryServiceHelper.query("bcm_definedproperty", "id,number,name",
                new QFilter("dimension", "=", LongUtil.toLong(dimensionId)).toArray(), "id");
    }

    /**
     * 属性值列表（billlistap）列出当前自定义属性（页面缓存 definedpropertyKey）的值
     */
    protected void refreshMembers() {
        BillList list = getControl("billlistap");
        // Needs the current property id already stored in the page cache under definedpropertyKey.
        list.setFilter(new QFilter("propertyid", "=", LongUtil.toLong(getPageCache().get(definedpropertyKey))));
        list.refresh();
    }

    /**
     * 编辑时：成员已存的自定义属性值记入页面缓存 rowidList（rowid 为“值id,字段”，text 为值名称），并在 labelap 显示
     */
    protected void initDproperty() {
        Object memberId = getView().getFormShowParameter().getCustomParam("id");
        List<String> fields = getDefinedProperty();
        List<Map<String, String>> rowidList = new ArrayList<>(fields.size());
        StringBuilder text = new StringBuilder();
        // With no member id (a new record) or no property fields, the list stays empty and the
        // label is cleared.
        if (memberId != null && !fields.isEmpty()) {
            DynamicObject member = QueryServiceHelper.queryOne(getTreeModelType(), String.join(",", fields),
                    new QFilter("id", "=", LongUtil.toLong(memberId)).toArray());
            for (String field : fields) {
                // A missing member or an unset field (0) adds no row; each set field costs one
                // more query to fetch the value's name.
                long valueId = member == null ? 0L : member.getLong(field);
                DynamicObject value = valueId == 0L ? null : QueryServiceHelper.queryOne("bcm_definedpropertyvalue", "name",
                        new QFilter("id", "=", valueId).toArray());
                if (value != null) {
                    Map<String, String> row = new HashMap<>(2);
                    // Value 812 held in field dpropertyid2 gives rowid "812,dpropertyid2".
                    row.put("rowid", valueId + "," + field);
                    row.put("text", value.getString("name"));
                    rowidList.add(row);
                    // Names are each followed by a semicolon, e.g. two values give "A;B;".
                    text.append(value.getString("name")).append(';');
                }
            }
        }
        // Written even when empty, replacing any list left from before.
        getPageCache().put("rowidList", SerializationUtils.toJsonString(rowidList));
        Label label = getControl("labelap");
        if (label != null) {
            label.setText(text.toString());
        }
    }

    /**
     * 折算汇率：文本、日期、比例类型不折算（0，不可改）；其它类型可选，isInit 为 false 且未选时取期末汇率
     */
    protected void setExchangeStyle(String datatype, boolean isInit) {
        if (DataTypeEnum.TXT.getOIndex().equals(datatype) || DataTypeEnum.DATETP.getOIndex().equals(datatype)
                || DataTypeEnum.PROPORTION.getOIndex().equals(datatype)) {
            // These types take the NONE exchange index and the field is locked.
            getModel().setValue("exchange", ExchangeEnum.NONE.index);
            getView().setEnable(false, "exchange");
            return;
        }
        getView().setEnable(true, "exchange");
        Object exchange = getModel().getValue("exchange");
        // With isInit false, an empty or NONE exchange becomes TERMINAL; with isInit true, the
        // stored value is kept even when it is NONE.
        if (!isInit && (exchange == null || exchange.toString().isEmpty() || ExchangeEnum.NONE.index.equals(exchange))) {
            getModel().setValue("exchange", ExchangeEnum.TERMINAL.index);
        }
    }
}
