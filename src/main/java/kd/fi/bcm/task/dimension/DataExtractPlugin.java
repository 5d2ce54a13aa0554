/*
 * Provides the settings sub-page for a scheduled data-extraction task, where the user picks a push
 * scheme and a cover flag. The scheme lookup only offers schemes of the current model whose
 * exprtype is "0". sendConfig writes the choices as a JSON map of strings. In EDIT status,
 * afterCreateNewData reads that same map back into the fields, so the keys written and read must
 * stay the same. The model id put in the page cache is the value the scheme lookup filter uses.
 */
package kd.fi.bcm.task.dimension;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.task.common.IScheduleSubPage;

import org.jetbrains.annotations.Nullable;

public class DataExtractPlugin extends AbstractBaseFormPlugin implements IScheduleSubPage {
    public static final String DATA_PUSH_SCHEME = "datapushscheme";
    public static final String IS_COVER = "iscover";

    /**
     *  单据绑定事件
     * */
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // Registers this plugin for the scheme field's lookup, so beforeF7Select below runs when
        // the user opens it.
        BasedataEdit dataPushScheme = getControl(DATA_PUSH_SCHEME);
        dataPushScheme.addBeforeF7SelectListener(this);
    }

    /**
     * 初始化给字段赋值
     *
     */
    @Override
    public void afterCreateNewData(EventObject evt) {
        super.afterCreateNewData(evt);
        // Runs before anything else so that the model id is cached for the lookup filter in both
        // new and edit status.
        getPageCache().put("KEY_MODEL_ID",this.getFormCustomParam("model").toString());
        OperationStatus status = this.getView().getFormShowParameter().getStatus();

        if (OperationStatus.EDIT == status) {
            String param = getConfigFromFormShowParameter();
            // The saved config holds every value as a string, as sendConfig writes it.
            Map<String, String> dimMap = SerializationUtils.fromJsonString(param, Map.class);

            // The scheme id is parsed back to a Long so it can be set on the base-data field. For
            // example, "123" selects the record with id 123, and a missing key clears the field.
            this.getModel().setValue(DATA_PUSH_SCHEME, dimMap.get(DATA_PUSH_SCHEME) == null ? null : Long.parseLong(dimMap.get(DATA_PUSH_SCHEME)));
            this.getModel().setValue(IS_COVER, dimMap.get(IS_COVER) == null ? null : dimMap.get(IS_COVER));
        }
    }

    /**
     * 处理过滤条件
     *
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        super.beforeF7Select(evt);
        String name = evt.getProperty().getName();
        if (DATA_PUSH_SCHEME.equals(name)) {
            ListShowParameter listParam = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter listFilterParam = listParam.getListFilterParameter();
            // Limits the scheme list to the model cached when the page was created, and adds the
            // exprtype "0" condition to the same filter.
            QFilter qFilter = new QFilter("model", QCP.equals, getModelId());
            qFilter.and("exprtype", QCP.equals, "0");
            listFilterParam.getQFilters().add(qFilter);
        }
    }

    /**
     *发送配置
     *
     */
    @Nullable
    @Override
    public String sendConfig() {
        IDataModel model = this.getModel();

        DynamicObject dataPushSch = (DynamicObject) model.getValue(DATA_PUSH_SCHEME);
        if (dataPushSch == null) {
            // Stops the save with a message when no scheme is chosen, so the config never lacks a
            // scheme id.
            throw new KDBizException(ResManager.loadKDString("请选择数据提取方案。", "DispatchParamSettingPlugin_12", "fi-bcm-formplugin", new Object[0]));
        }
        Map<String, String> data = new HashMap(16);
        // The scheme is stored by id as a string, which is the form afterCreateNewData parses
        // back.
        data.put(DATA_PUSH_SCHEME, dataPushSch.getString("id"));
        data.put(IS_COVER, model.getValue(IS_COVER).toString());
        // The app id of the shown form is sent along with the two field values.
        data.put("appid", this.getView().getFormShowParameter().getAppId());

        return SerializationUtils.toJsonString(data);
    }

    /**
     *发送场景
     *
     */
    @Nullable
    @Override
    public Long sendScene() {
        // This page selects no scenario, so the caller receives null.
        return null;
    }
}
