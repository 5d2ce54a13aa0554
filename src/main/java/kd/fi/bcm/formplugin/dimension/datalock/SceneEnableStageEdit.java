/*
 * Edit form for a scenario enable-stage record, a pairing of a scenario and a stage number within
 * one model. A new record takes its model from the KEY_MODEL_ID parameter. Scenario selection is
 * limited to leaf members of that model. Before any operation, the form checks the number format,
 * that the number is not used by another record of the model (ignoring case), and that the
 * scenario and stage pair is not already taken. After any operation, it drops the model's cached
 * scene list.
 */
package kd.fi.bcm.formplugin.dimension.datalock;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.util.BCMNumberRule;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.util.LongUtil;

/**
 * 情景启用阶段编辑插件
 */
public class SceneEnableStageEdit extends AbstractBasePlugIn implements BeforeF7SelectListener {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit sceneEdit = this.getControl("scenario");
        // This form itself handles the scenario field's selection event, in beforeF7Select.
        sceneEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        if (OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())) {
            //新增时给模型赋值
            this.getModel().setValue("model", LongUtil.toLong(this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID")));
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Depends on the model field being filled, which afterCreateNewData does for new records.
        long modelId = ((DynamicObject) this.getModel().getValue("model")).getLong("id");
        ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
        param.getListFilterParameter().getQFilters().add(new QFilter("model", "=", modelId).and("isleaf", "=", true));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // No operation key is checked, so these validations run before every operation of the
        // form.
        long modelId = ((DynamicObject) this.getModel().getValue("model")).getLong("id");
        long pkId = (long) this.getModel().getValue("id");
        String number = (String) this.getModel().getValue("number");
        //校验编码
        if (!BCMNumberRule.checkNumber(number)) {
            this.getView().showTipNotification(ResManager.loadKDString("\u7f16\u7801\u4e0d\u53ef\u5305\u542b\u534a\u89d2\u6570\u5b57\u3001\u534a\u89d2\u5b57\u6bcd\u3001\u534a\u89d2\u5c0f\u6570\u70b9\u3001\u534a\u89d2\u6a2a\u7ebf\u548c\u534a\u89d2\u4e0b\u5212\u7ebf\u4ee5\u5916\u7684\u5b57\u7b26\uff0c\u4e0d\u53ef\u4ee5\u534a\u89d2\u5c0f\u6570\u70b9\u3001\u534a\u89d2\u6a2a\u7ebf\u548c\u534a\u89d2\u4e0b\u5212\u7ebf\u5f00\u5934\uff0c\u5c0f\u6570\u70b9\u4e4b\u95f4\u5fc5\u987b\u6709\u5176\u4ed6\u5b57\u7b26\uff0c\u8bf7\u4fee\u6539\u540e\u91cd\u8bd5\u3002", "RptAdjustBasicInfoPlugin_12", "fi-bcm-formplugin"));
            args.setCancel(true);
            return;
        }
        DynamicObject scene = (DynamicObject) this.getModel().getValue("scenario");
        // The stage value is parsed from its string form, so a stored "2" compares as the integer
        // 2 below.
        int stage = Integer.parseInt(this.getModel().getValue("stage").toString());
        //获取本模型下其他数据
        QFilter filter = new QFilter("model", "=", modelId);
        // Excluding the record's own id keeps an edited record from clashing with its stored
        // version.
        filter.and("id", "!=", pkId);
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_datalockscene", "number,scenario.id,stage", filter.toArray());
        doc.forEach(d -> {
            //校验编码重复
            if (number.equalsIgnoreCase(d.getString("number"))) {
                this.getView().showTipNotification(ResManager.loadKDString("\u7f16\u7801\u4e0d\u80fd\u91cd\u590d\u3002", "EnumItemEdit_9", "fi-bcm-formplugin"));
                args.setCancel(true);
                // This return only leaves the lambda for the current record: the loop goes on, the
                // pair check for this record is skipped, and later clashes can add more
                // notifications.
                return;
            }
            // A clash needs both the same scenario id and the same stage. When no scenario is
            // chosen, only the number check applies.
            if (scene != null && scene.getLong("id") == d.getLong("scenario.id") && stage == d.getInt("stage")) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("%1$s\u60c5\u666f\u5df2\u5b58\u5728%2$s\u9636\u6bb5\u3002", "SceneEnableStageList_6", "fi-bcm-formplugin"), scene.getString("name"), stage));
                args.setCancel(true);
            }
        });

    }

    /**
     * 事件:执行操作之后
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        long modelId = ((DynamicObject) this.getModel().getValue("model")).getLong("id");
        // Invalidating the cache after every operation makes readers of the getDataLockScene entry
        // reload this model's scenes.
        GlobalCacheServiceHelper.getCommonCache().invalidateByKey("getDataLockScene#" + modelId);
    }

}
