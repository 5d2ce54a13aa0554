/*
 * Debug page that shows and saves the debug switches and clears caches on demand. When a new form
 * is created, the three switch checkboxes are loaded from the stored settings and the cache type
 * list is filled from every cache type enum name. The confirm toolbar item saves a fresh switcher
 * built from the three checkboxes. Each clear button checks its own input, clears one kind of
 * cache, writes a log line and ends with a success message. A failed check throws a business
 * error, so neither clearing nor the message follows.
 */
package kd.fi.bcm.formplugin.debug;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.mq.consumer.MQMessagePublisherServiceHelper;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.common.enums.CacheTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.DebugServiceHelper;
import kd.fi.bcm.common.log.DebugSwitcher;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * Debug开关页面
 */
public class DebugSwitcherPlugin extends AbstractBaseFormPlugin {

    /**
     * Every setting change and cache clear is written through this logger at error level, together
     * with the values or keys involved.
     */
    private final static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, DebugSwitcherPlugin.class);


    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners("toolbarap");
        addClickListeners("btn_localcache","btn_redisclear","btn_tmpldispenseclear","btn_entitydataclear","btn_tmplmodelcacheclear");
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        DebugSwitcher ds = DebugServiceHelper.getDebugSwitcher();
        getModel().setValue("invelim_switcher", ds.isDebug_InvElim());
        getModel().setValue("log_switcher", ds.isDebug_Log());
        getModel().setValue("sql_switcher", ds.isDebugDML());
        // Each combo item uses the enum name as both caption and value, so the stored cachetype
        // can later be turned back into the enum with valueOf.
        ComboEdit combo = (ComboEdit) this.getControl("cachetype");
        List<ComboItem> items = new ArrayList<>(10);
        for (CacheTypeEnum item : CacheTypeEnum.values()) {
            items.add(new ComboItem(new LocaleString(item.name()), item.name()));
        }
        combo.setComboItems(items);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String opkey = evt.getItemKey();
        if ("confirm".equals(opkey)) {
            // A new switcher is filled from the three checkboxes, so the saved state is exactly
            // what is on screen and is not merged with the stored one.
            DebugSwitcher ds = new DebugSwitcher();
            boolean invlim = getModel().getDataEntity().getBoolean("invelim_switcher");
            boolean logs = getModel().getDataEntity().getBoolean("log_switcher");
            boolean sql = getModel().getDataEntity().getBoolean("sql_switcher");
            ds.setDebug_InvElim(invlim);
            ds.setDebug_Log(logs);
            ds.setDebugDML(sql);
            DebugServiceHelper.saveDebugSwitcher(ds);
            log.error(String.format("Debug switch setting. invelim_switcher:%s,log_switcher:%s,sql_switcher:%s.", invlim, logs, sql));
            this.getView().showSuccessNotification(ResManager.loadKDString("设置成功", "DebugSwitcherPlugin_0", "fi-bcm-formplugin", new Object[0]));
        }
    }

    @Override
    public void click(EventObject evt) {
        String opkey = ((Control) evt.getSource()).getKey();
        if ("btn_localcache".equals(opkey)) {
            String cacheType = getModel().getDataEntity().getString("cachetype");
            // The double negation means the code throws when the cache type is null or empty.
            if (!StringUtils.isNotEmpty(cacheType)) {
                throw new KDBizException(ResManager.loadKDString("缓存类型不能为空。", "DebugSwitcherPlugin_1", "fi-bcm-formplugin", new Object[0]));
            }
            // Clearing is published as a message for the chosen type. valueOf matches because the
            // combo values are enum names.
            MQMessagePublisherServiceHelper.publishClearAllCacheByType(CacheTypeEnum.valueOf(cacheType));
            log.error(String.format("Local Cache clean,cacheType:%s.", cacheType));
        } else if ("btn_redisclear".equals(opkey)) {
            String key = getModel().getDataEntity().getString("txt_key");
            if (!StringUtils.isNotEmpty(key)) {
                throw new KDBizException(ResManager.loadKDString("请填写key。", "DebugSwitcherPlugin_2", "fi-bcm-formplugin", new Object[0]));
            }
            // The key all, in any letter case, clears the whole app cache; any other text removes
            // just that one key. For example, typing ALL empties everything.
            if ("all".equalsIgnoreCase(key)) {
                AppCacheServiceHelper.clear();
            } else {
                AppCacheServiceHelper.remove(key);
            }
            log.error(String.format("Redis Cache clean,key:%s.", key));
        } else if ("btn_entitydataclear".equals(opkey)) {
            String key = getModel().getDataEntity().getString("txt_tablekey");
            if (!StringUtils.isNotEmpty(key)) {
                throw new KDBizException(ResManager.loadKDString("请填写key。", "DebugSwitcherPlugin_2", "fi-bcm-formplugin", new Object[0]));
            }
            // The typed entity number is trimmed before lookup. An unknown number yields no data
            // entity type and is reported using the text the user typed.
            IDataEntityType dt = EntityMetadataCache.getDataEntityType(key.trim());
            if (dt == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("根据编码“%s”找不到具体的实体。", "DebugSwitcherPlugin_3", "fi-bcm-formplugin", new Object[0]), key));
            }
            // Data cached for that entity type is dropped through the ORM cache manager built for
            // the type.
            DataEntityCacheManager cacheManager = new DataEntityCacheManager(dt);
            cacheManager.removeByDt();
            log.error(String.format("Entity Cache clean,key:%s.", key));
        } else if ("btn_tmpldispenseclear".equals(opkey)) {
            if (getModel().getValue("model") == null) {
                throw new KDBizException(ResManager.loadKDString("体系不能为空", "DebugSwitcherPlugin_4", "fi-bcm-formplugin", new Object[0]));
            }
            // model is a multi-select field in which each row wraps the chosen model in
            // fbasedataid. The template dispense cache is cleared by each model's number.
            DynamicObjectCollection models = getModel().getDataEntity().getDynamicObjectCollection("model");
            for (DynamicObject model : models) {
                AppCacheServiceHelper.removeTemplateDispenseCache(model.getDynamicObject("fbasedataid").getString("number"));
            }

            log.error(String.format("Template Cache clean,opkey:%s.", opkey));
        } else if ("btn_tmplmodelcacheclear".equals(opkey)) {
            if (getModel().getValue("model4template") == null) {
                throw new KDBizException(ResManager.loadKDString("体系不能为空", "DebugSwitcherPlugin_4", "fi-bcm-formplugin", new Object[0]));
            }
            DynamicObjectCollection models = getModel().getDataEntity().getDynamicObjectCollection("model4template");
            for (DynamicObject model : models) {
                // For each chosen model, the ids of its template entities are queried and each id
                // is removed from the app cache as a key. A model with no templates removes
                // nothing but is still logged.
                DynamicObjectCollection tmpls = QueryServiceHelper.query("bcm_templateentity", "id", new QFilter("model", "=", model.getDynamicObject("fbasedataid").getLong("id")).toArray());
                for (DynamicObject d : tmpls) {
                    AppCacheServiceHelper.remove(d.getString("id"));
                }
                log.error(String.format("Template Cache clean,opkey:%s.", opkey));
            }
        }
        // This line is reached after any branch that did not throw, so every handled button ends
        // with a success message.
        this.getView().showSuccessNotification(ResManager.loadKDString("清理成功", "DebugSwitcherPlugin_5", "fi-bcm-formplugin", new Object[0]));
    }

}
