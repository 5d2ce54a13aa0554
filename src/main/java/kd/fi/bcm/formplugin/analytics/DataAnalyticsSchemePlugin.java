/*
 * Drives the dialog for creating or editing an analytics scheme and hands the entered values back
 * to the calling view. When the dialog opens, afterCreateNewData caches the model id from the show
 * parameters and then either loads an existing scheme by id or presets a new one. That cached id
 * must be in place before beforeF7Select can filter the extend-model lookup. While the user edits,
 * changes to the query type and the permission range enable or disable the extend model and
 * permission class fields and set whether they are required. The OK button runs validate and, on
 * success, returns a map of field values to the parent and closes.
 */
package kd.fi.bcm.formplugin.analytics;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.util.DataQueryAnalyticsHelper;
import kd.fi.bcm.common.enums.AnalyticsQueryTypeEnum;
import kd.fi.bcm.common.enums.CslSchemeScopeEnum;
import kd.fi.bcm.common.enums.ExtendDimGroupType;
import kd.fi.bcm.common.enums.PermRangeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

public class DataAnalyticsSchemePlugin extends AbstractBaseFormPlugin {
    protected static final String MODEL_DY = "model";
    protected static final String NUMBER = "number";
    protected static final String COMBO_FIELD = "combofield";
    protected static final String EXT_MODEL = "extmodel";
    protected static final String PERM_RANGE = "permrange";
    protected static final String PERM_CLASS = "permclass";
    /**
     * Used with matches(), so the whole number must be one or more ASCII letters, digits or
     * underscores.
     */
    private static Pattern pattern = Pattern.compile("[A-Za-z0-9_]+");
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //扩展模型
        BasedataEdit extendModel = (BasedataEdit) this.getControl(EXT_MODEL);
        // Makes beforeF7Select run when the extend model lookup is opened.
        extendModel.addBeforeF7SelectListener(this);
        this.addClickListeners("btnok");
        // Restricts the permission class lookup to the model passed in the custom param "model";
        // the cast means that param must be a Long or absent.
        PermClassEntityHelper.setPermClassFilter((BasedataEdit) this.getControl(PERM_CLASS),
                (Long)this.getView().getFormShowParameter().getCustomParam(MODEL_DY));
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        //扩展模型
        BasedataEdit control = (BasedataEdit) evt.getSource();
        String key = control.getKey();
        // Only the extend-model lookup is narrowed; other lookups keep their default lists.
        if (EXT_MODEL.equals(key)) {
            // Reads the id stored by afterCreateNewData; Long.parseLong throws if nothing was
            // cached or if the cached text is "null".
            String modelId = (String) this.getPageCache().get("KEY_MODEL_ID");
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            // Both filters must hold: rows of the same model, and an extends group type from the
            // non-equity list.
            showParameter.setListFilterParameter(new ListFilterParameter(Arrays.asList(
                    new QFilter(MODEL_DY, "=", Long.parseLong(modelId)),
                    new QFilter("extendsgroup.grouptype", "in", getNoEquityExtendGroupType())
            ), null));
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter param = this.getView().getFormShowParameter();
        // Stored as text because the page cache holds strings; when the param is absent,
        // String.valueOf yields "null".
        this.getPageCache().put("KEY_MODEL_ID", String.valueOf((Long) param.getCustomParam(MODEL_DY)));

        Object schemeId = param.getCustomParam("schemeId");
        // An id of 0 counts as no id, so the dialog is set up for a new scheme.
        if (null != schemeId && (Long) schemeId != 0) {
            // 编辑
            queryAndSetValue((Long) schemeId);
        } else {
            String sign = (String) param.getCustomParam("sign");
            // Save-as path: the query type and extend model are taken from the caller and locked
            // against change.
            if ("saveasscheme".equals(sign)) {
                this.getModel().setValue(COMBO_FIELD, param.getCustomParam(COMBO_FIELD));
                this.getModel().setValue(EXT_MODEL, param.getCustomParam(EXT_MODEL));

                this.getView().setEnable(Boolean.FALSE, COMBO_FIELD, EXT_MODEL);
            } else {
                Object value = this.getModel().getValue(COMBO_FIELD);
                // For a plain new scheme, the extend model is editable only when the default query
                // type is the ExtData index.
                this.getView().setEnable(AnalyticsQueryTypeEnum.ExtData.getIndex().equals(value), EXT_MODEL);
            }
            // Permission class starts disabled for new schemes; propertyChanged enables it once
            // the range becomes PERMCLASS.
            this.getView().setEnable(Boolean.FALSE, PERM_CLASS);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            // validate returns "" when every check passes, otherwise the message of the first
            // failed check.
            String msg = validate();
            if (StringUtils.isNotEmpty(msg)) {
                this.getView().showTipNotification(msg);
                return;
            }
            // 保存
            Map<String, Object> returnData = new HashMap<>(16);
            IDataModel model = this.getModel();
            returnData.put(NUMBER, model.getValue(NUMBER));
            returnData.put("name", model.getValue("name"));
            returnData.put(COMBO_FIELD, model.getValue(COMBO_FIELD));
            returnData.put(EXT_MODEL, model.getValue(EXT_MODEL));
            returnData.put(PERM_RANGE, model.getValue(PERM_RANGE));
            returnData.put(PERM_CLASS, model.getValue(PERM_CLASS));
            returnData.put("description", model.getValue("description"));
            // Data is handed to the parent before close so the parent's close callback can read
            // it.
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // ExtData makes the extend model editable and required; any other type disables it and
        // clears the required flag but leaves its value in place.
        if (COMBO_FIELD.equals(name)) {
            String value = (String) this.getModel().getValue(COMBO_FIELD);
            if (AnalyticsQueryTypeEnum.ExtData.getIndex().equals(value)) {
                this.getView().setEnable(Boolean.TRUE, EXT_MODEL);
                // 设置必填
                BasedataEdit basedataEdit = (BasedataEdit) this.getControl(EXT_MODEL);
                basedataEdit.setMustInput(Boolean.TRUE);
            } else {
                this.getView().setEnable(Boolean.FALSE, EXT_MODEL);
                // 设置必填
                BasedataEdit basedataEdit = (BasedataEdit) this.getControl(EXT_MODEL);
                basedataEdit.setMustInput(Boolean.FALSE);
            }
        } else if (PERM_RANGE.equals(name)) {
            String value = (String) this.getModel().getValue(PERM_RANGE);
            // The same toggle for the permission class: it is editable and required only when the
            // range equals PERMCLASS.
            if (PermRangeEnum.PERMCLASS.getValue().equals(value)) {
                this.getView().setEnable(Boolean.TRUE, PERM_CLASS);
                // 设置必填
                BasedataEdit basedataEdit = (BasedataEdit) this.getControl(PERM_CLASS);
                basedataEdit.setMustInput(Boolean.TRUE);
            } else {
                this.getView().setEnable(Boolean.FALSE, PERM_CLASS);
                // 设置必填
                BasedataEdit basedataEdit = (BasedataEdit) this.getControl(PERM_CLASS);
                basedataEdit.setMustInput(Boolean.FALSE);
            }
        }
    }

    /**
     * Index strings of every ExtendDimGroupType except EQUITY, in enum order, used as the "in"
     * list for the lookup.
     */
    private List<String> getNoEquityExtendGroupType() {
        return Arrays.stream(ExtendDimGroupType.values())
                .filter(value -> value != ExtendDimGroupType.EQUITY)
                .map(ExtendDimGroupType::getIndex)
                .collect(Collectors.toList());
    }

    private String validate() {
        // Needed only by the write-permission check in the "list" branch.
        long modelId = getModelId();
        // 保存参数验证
        DynamicObject dyObj = this.getModel().getDataEntity();
        String number = dyObj.getString(NUMBER);
        String name = dyObj.getString("name");
        // A number of only spaces is rejected the same as an empty one.
        if (StringUtils.isEmpty(number) || StringUtils.isEmpty(number.trim())) {
            return ResManager.loadKDString("请填写编码。", "EADataPushSchemBasePlugin_1", "fi-bcm-formplugin", new Object[]{});
        }

        // Outside "list" mode, the number must not already exist anywhere in
        // bcm_analyticsscheme_base, since the filter has no model condition. In "list" mode, the
        // current user instead needs write permission on the scheme given by the schemeId param.
        if (!("list".equals(this.getView().getFormShowParameter().getCustomParam("sign")))) {
            QFilter qf = new QFilter(NUMBER, "=", number);
            if (QueryServiceHelper.exists("bcm_analyticsscheme_base", qf.toArray())) {
                return ResManager.loadKDString("编码已存在。", "DataAnalyticsSchemePlugin_1", "fi-bcm-formplugin", new Object[]{});
            }
        } else {
            // 校验方案的编辑权限
            Object schemeId = this.getView().getFormShowParameter().getCustomParam("schemeId");
            if (!DataQueryAnalyticsHelper.isHavePermOfSchemeOfWrite((Long) schemeId, modelId, RequestContext.get().getCurrUserId())) {
                return ResManager.loadKDString("无该方案的编辑权限，不能保存。", "DataAnalyticsSchemePlugin_2", "fi-bcm-formplugin", new Object[]{});
            }
        }
        if (StringUtils.isEmpty(name) || StringUtils.isEmpty(name.trim())) {
            return ResManager.loadKDString("请填写名称。", "EADataPushSchemBasePlugin_2", "fi-bcm-formplugin", new Object[]{});
        }

        // Checks run in order: number, uniqueness or permission, name, extend model, permission
        // class, then format. For example, "A-1" passes every earlier check and fails only here at
        // the end.
        if (AnalyticsQueryTypeEnum.ExtData.getIndex().equals(dyObj.getString(COMBO_FIELD)) && dyObj.get("extmodel") == null) {
            return ResManager.loadKDString("请选择拓展模型。", "DataQueryAnalyticsPlugin_2", "fi-bcm-formplugin", new Object[]{});
        }

        if (PermRangeEnum.PERMCLASS.getValue().equals(dyObj.getString(PERM_RANGE)) && dyObj.get(PERM_CLASS) == null) {
            return ResManager.loadKDString("请选择权限类。", "DataAnalyticsSchemePlugin_0", "fi-bcm-formplugin", new Object[]{});
        }

        // For example, "AB_1" passes, while "AB-1" or "AB 1" is rejected.
        if (!formatYes(number)) {
            return ResManager.loadKDString("编码不可包含数字，字母和下划线以外的字符。", "EADataPushSchemBasePlugin_5", "fi-bcm-formplugin", new Object[]{});
        }
        return "";
    }

    /**
     * Returns true only when the whole number matches the pattern, contains no "..", and does not
     * start with a dot.
     */
    private boolean formatYes(String number) {
        Matcher matcher = pattern.matcher(number);
        if (!matcher.matches()) {
            return false;
        }
        if (number.contains("..") || (number.startsWith("."))) {
            return false;
        }
        return true;
    }


    /**
     * Loads the scheme only if it belongs to the current model; if no row matches, the fields stay
     * blank and keep their default enablement.
     */
    private void queryAndSetValue(long schemeId) {
        QFilter qf = new QFilter(MODEL_DY, "=", getModelId());
        qf.and("id", "=", schemeId);

        // The permission class is not one of these fields; it comes from the separate link table
        // read by getPermClass.
        String selectedFields = "id, number, name, combofield, extmodel, permrange, description";
        DynamicObject[] results = BusinessDataServiceHelper.load("bcm_analyticsscheme_base", selectedFields, qf.toArray());
        if (results.length > 0) {
            DynamicObject dy = results[0];
            this.getModel().setValue(NUMBER, dy.get(NUMBER));
            this.getModel().setValue("name", dy.get("name"));
            this.getModel().setValue(COMBO_FIELD, dy.get(COMBO_FIELD));
            this.getModel().setValue(EXT_MODEL, dy.get(EXT_MODEL));
            this.getModel().setValue(PERM_RANGE, dy.get(PERM_RANGE));
            this.getModel().setValue("description", dy.get("description"));

            // 权限类
            DynamicObject permClass = getPermClass(getModelId(), schemeId);
            if (permClass != null) {
                // The link row is read by queryOne with the selected field "permclass.id", so that
                // name is used as the key here.
                this.getModel().setValue(PERM_CLASS, permClass.getLong("permclass.id"));
            }

            // When editing, the number, query type and extend model are fixed; the permission
            // class is editable only when CslSchemeScopeEnum says the stored range is
            // class-controlled.
            this.getView().setEnable(Boolean.FALSE, COMBO_FIELD, EXT_MODEL, NUMBER);
            this.getView().setEnable(CslSchemeScopeEnum.isPermClassControl(dy.getString(PERM_RANGE)), PERM_CLASS);
        }
    }

    /**
     * Finds the permission-class link row whose entityid is this scheme and whose entityname is
     * bcm_analyticsscheme_base within the model; queryOne returns that row or null.
     */
    public DynamicObject getPermClass(Object modelId, long schemeId) {
        QFilter qf = new QFilter(MODEL_DY, "=", LongUtil.toLong(modelId));
        qf.and("entityid", "=", schemeId);
        qf.and("entityname", "=", "bcm_analyticsscheme_base");

        return QueryServiceHelper.queryOne("bcm_permclass_entity", "permclass.id", qf.toArray());
    }
}
