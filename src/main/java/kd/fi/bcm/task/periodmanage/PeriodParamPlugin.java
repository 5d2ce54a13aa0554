/*
 * Form plugin for the schedule sub-page that edits period-management parameters: scenario, year,
 * period, a multi-selected list of entities with scopes, and an operation type. afterCreateNewData
 * loads a previously saved JSON config into the fields and the page cache. Clicking the entity
 * field opens a multi-member picker, and closedCallBack writes its selection into the field as
 * display text and into the page cache as a JSON list under "entity". sendConfig validates the
 * fields and serializes them, together with the cached list, into JSON using the keys
 * PeriodOperator reads. The entity field only shows text, so the page cache is the one source for
 * the selected entities.
 */
package kd.fi.bcm.task.periodmanage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.task.common.IScheduleSubPage;

public class PeriodParamPlugin extends AbstractBaseFormPlugin implements IScheduleSubPage {

    /**
     * initialize gives these fields single-member pickers restricted to leaf members.
     */
    private static final List<String> dimKeys = Arrays.asList(new String[] { "scenario", "year", "period" });

    @Override
    public void initialize() {
        super.initialize();
        Map<String, SingleF7TypeEnum> map = new HashMap<>();
        asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
        initSingleMemberF7(map);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("entity");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long modelId = (Long) getFormCustomParam("model");
        getModel().setValue("model", modelId);
        // The "initdata" custom parameter must be present; when it has a "scenario" entry, that
        // entry is a map whose "id" is a Long.
        Map<String, Object> sceneParam = (Map) getView().getFormShowParameter().getCustomParam("initdata");
        // scenario 当前环境过来的信息
        Long scenarioid = sceneParam.get("scenario") == null ? null : (Long) ((Map) sceneParam.get("scenario")).get("id");
        OperationStatus status = getView().getFormShowParameter().getStatus();
        // 初始化原有配置
        Map<String, Object> configMap = new HashMap<String, Object>(16);
        String configStr = getConfigFromFormShowParameter();
        if (!StringUtils.isBlank(configStr)) {
            configMap = SerializationUtils.fromJsonString(configStr, Map.class);
        }
        // The saved scenario is applied first. A nonzero scenario from the current environment
        // then overrides it and locks the field, and edit status locks the field whatever the
        // source.
        getModel().setValue("scenario", configMap.get("scenario"));
        // 初始化情景值
        if (scenarioid != null && scenarioid != 0l) {
            getModel().setValue("scenario", scenarioid);
            getView().setEnable(false, "scenario");
        }
        if (OperationStatus.EDIT == status) {
            getView().setEnable(false, "scenario");
        }

        getModel().setValue("year", configMap.get("year"));
        getModel().setValue("period", configMap.get("period"));
        Object entityObj = configMap.get("entity");
        // Only a list-typed saved value is restored; anything else leaves both the field and the
        // cache untouched.
        if (entityObj instanceof List) {
            List<Map<String, String>> multiEntitys = (List) entityObj;
            if (!CollectionUtil.isEmpty(multiEntitys)) {
                StringBuilder showName = new StringBuilder();
                for (Map<String, String> item : multiEntitys) {
                    buildPageViewShowName(showName, item);
                }
                // The last character of the joined display text is dropped before it is shown.
                getModel().setValue("entity", showName.substring(0, showName.length() - 1));
            }
            // The saved list is cached even when empty, so sendConfig can succeed without the
            // picker being reopened.
            getPageCache().put("entity", SerializationUtils.toJsonString(multiEntitys));
        }
        getModel().setValue("optype", configMap.get("optype"));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("entity".equals(key)) {
            showMultiMemberF7("Entity");
        }
    }

    private void buildPageViewShowName(StringBuilder sb, Map<String, String> map) {
        // A missing or non-numeric "scope" makes Integer.parseInt throw.
        buildMultiF7ShowName(sb, map.get("name"), map.get("number"), Integer.parseInt(map.get("scope")));
    }

    private void showMultiMemberF7(String number) {
        long modelId = getModelId();
        // The dimension is looked up by number within the current model; if none is found, no
        // picker opens.
        DynamicObject dim = MemberReader.getDimensionDynById(MemberReader.getDimensionIdByNum(modelId, number));
        if (dim == null) {
            return;
        }
        // Lowercasing gives "entity", which is sent as the "sign" parameter and used as the
        // callback action id. closedCallBack therefore caches under the same key that sendConfig
        // reads.
        number = number.toLowerCase(Locale.ENGLISH);
        FormShowParameter para = new FormShowParameter();
        para.setFormId("bcm_mulmemberf7base_tem");
        para.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("dimension", dim.getInt("dseq") + "");
        params.put("KEY_MODEL_ID", String.valueOf(modelId));
        params.put("sign", number);
        para.setCustomParams(params);
        para.setCaption(dim.getString("name"));
        IFormView view = getView();
        CloseCallBack closeCallBack = new CloseCallBack(this, number);
        para.setCloseCallBack(closeCallBack);
        view.showForm(para);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String keyName = e.getProperty().getName();
        // Property names are compared without case. Clearing the field also removes the cached
        // selection, so sendConfig then asks for an entity again.
        if ("Entity".equalsIgnoreCase(keyName)) {
            if (e.getChangeSet()[0].getNewValue() == null || e.getChangeSet()[0].getNewValue().toString().isEmpty()) {
                getPageCache().remove("Entity".toLowerCase(Locale.ENGLISH));
            }
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        Object returnData = evt.getReturnData();
        // A null return, as when the picker closes without a result, leaves both the field and the
        // cache as they were.
        if (returnData == null) {
            return;
        }
        String key = evt.getActionId();
        if ("Entity".equalsIgnoreCase(key)) {
            DynamicObjectCollection doc = (DynamicObjectCollection) evt.getReturnData();
            if (doc != null) {
                IDataModel model = getModel();
                // An empty selection clears the field and removes the cache entry, so they stay in
                // step.
                if (doc.isEmpty()) {
                    model.setValue(key, null);
                    getPageCache().remove(key);
                } else {
                    StringBuilder sb = new StringBuilder();
                    List<Map<String, String>> list = new ArrayList<Map<String, String>>(doc.size());
                    // Row columns are read by position: 4, 5, 2, 3 and 6 fill id, scope, number,
                    // name and pid. toString throws if any of them is null.
                    for (DynamicObject dynamicObject : doc) {
                        Map<String, String> map = new HashMap<String, String>();
                        map.put("id", dynamicObject.get(4).toString());
                        map.put("scope", dynamicObject.get(5).toString());
                        map.put("number", dynamicObject.get(2).toString());
                        map.put("name", dynamicObject.get(3).toString());
                        map.put("pid", dynamicObject.get(6).toString());
                        buildPageViewShowName(sb, map);
                        list.add(map);
                    }
                    // As in afterCreateNewData, the last character of the joined display text is
                    // cut off.
                    model.setValue(key, sb.substring(0, sb.length() - 1));
                    String s = SerializationUtils.toJsonString(list);
                    getPageCache().put(key, s);
                }
            }
        }
    }

    @Override
    public String sendConfig() {
        IDataModel model = getModel();
        DynamicObject sceneDyn = (DynamicObject) model.getValue("scenario");
        // Validation order is scenario, then the cached entities, then optype; the first failure
        // throws a KDBizException with a user-facing message.
        if (sceneDyn == null) {
            throw new KDBizException(ResManager.loadKDString("请选择情景。", "DispatchParamSettingPlugin_2", "fi-bcm-formplugin"));
        }
        // 获取组织
        String multiEntityStr = getPageCache().get("entity");
        if (StringUtils.isBlank(multiEntityStr)) {
            throw new KDBizException(ResManager.loadKDString("请选择组织。", "DispatchParamSettingPlugin_3", "fi-bcm-formplugin"));
        }
        String optype = (String) model.getValue("optype");
        if (StringUtils.isBlank(optype)) {
            throw new KDBizException(ResManager.loadKDString("请选择操作选项。", "PeriodParamPlugin_1", "fi-bcm-formplugin"));
        }

        Map<String, Object> result = new HashMap<>(16);
        result.put("scenario", getDynId(sceneDyn));
        // Year and period are optional here; an empty field is sent as 0 through getDynId.
        result.put("year", getDynId((DynamicObject) model.getValue("year")));
        result.put("period", getDynId((DynamicObject) model.getValue("period")));
        // The cached JSON text is parsed back into a List, so the output holds a JSON array rather
        // than a quoted string.
        result.put("entity", SerializationUtils.fromJsonString(multiEntityStr, List.class));
        result.put("optype", model.getValue("optype"));
        return SerializationUtils.toJsonString(result);
    }

    @Override
    public Long sendScene() {
        DynamicObject sceneDyn = (DynamicObject) getModel().getValue("scenario");
        // Returns 0 when no scenario is selected.
        return getDynId(sceneDyn);
    }

    private Long getDynId(DynamicObject dyn) {
        // A null object maps to 0 rather than null, so every id in the config is a number.
        return dyn != null ? dyn.getLong("id") : 0l;
    }

}
