/*
 * Keeps the permission items a role had when its edit form was bound and, after a save, logs the
 * items added and removed since then. afterBindData gathers the non-blank permitem values of the
 * entry rows and stores them in the page cache as a JSON list. writePermLogs reads that list back
 * and diffs it against the rows now on the form. It writes at most one multilingual log for each
 * direction, then stores the current items as the new baseline. Subclasses supply the entity
 * number that both log writers record as the business object.
 */
package kd.fi.bcm.formplugin.perm;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.service.ServiceFactory;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.formplugin.IOperationLog;

/**
 * 角色编辑插件基类：记录打开时的权限项，保存后把新增、移除的权限项写入操作日志
 */
public abstract class CommonRoleEditPlugin extends AbstractFormPlugin implements IOperationLog {

    protected static final String PERM_ENTRY = "entryentity";
    protected static final String PERM_ITEM = "permitem";
    /**
     * Page-cache key of the JSON item list that writePermLogs diffs against; both the bind step
     * and every logged save rewrite it.
     */
    private static final String PERM_SNAPSHOT = "perm_snapshot";

    /**
     * 角色实体编码，日志的业务对象
     */
    protected abstract String getPageNumber();

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The snapshot is taken after the super call so it reflects the rows just loaded. The set
        // is copied into an ArrayList because writePermLogs reads the JSON back as a List.
        getPageCache().put(PERM_SNAPSHOT, SerializationUtils.toJsonString(new ArrayList<>(currentPermItems())));
    }

    private Set<String> currentPermItems() {
        // Reads permitem from each entry row and skips null and empty strings. LinkedHashSet drops
        // duplicate items but keeps row order, so logged lists follow the grid order.
        Set<String> items = new LinkedHashSet<>(16);
        for (DynamicObject row : getModel().getEntryEntity(PERM_ENTRY)) {
            String item = row.getString(PERM_ITEM);
            if (item != null && !item.isEmpty()) {
                items.add(item);
            }
        }
        return items;
    }

    /**
     * 保存成功后：与打开时相比新增、移除的权限项各写一条日志，并以当前权限项作为新的基准
     */
    @SuppressWarnings("unchecked")
    protected void writePermLogs() {
        String snapshot = getPageCache().get(PERM_SNAPSHOT);
        // With no snapshot in the cache, the baseline is empty and every current item counts as
        // added. Example: before [a, b] and now [b, c] give added [c] and removed [a].
        Set<String> before = snapshot == null ? new LinkedHashSet<>() : new LinkedHashSet<>(SerializationUtils.fromJsonString(snapshot, List.class));
        Set<String> now = currentPermItems();
        Set<String> added = new LinkedHashSet<>(now);
        added.removeAll(before);
        Set<String> removed = new LinkedHashSet<>(before);
        removed.removeAll(now);
        // The role number fills %1$s in both descriptions, and the items joined with commas fill
        // %2$s, e.g. "c" or "a,d".
        String role = getModel().getDataEntity().getString("number");
        if (!added.isEmpty()) {
            writeMultiLangLog(new OpNameMultiLangEnumBridge("分配权限", "CommonRoleEditPlugin_0", "fi-bcm-formplugin", "assign permission"),
                    new OPDescMultiLangEnumBridge("角色“%1$s”新增权限：%2$s。", "CommonRoleEditPlugin_1", "fi-bcm-formplugin", OPDescMultiLangEnumBridge.genBridgeArgs(role, String.join(",", added))));
        }
        if (!removed.isEmpty()) {
            writeMultiLangLog(new OpNameMultiLangEnumBridge("取消权限", "CommonRoleEditPlugin_2", "fi-bcm-formplugin", "remove permission"),
                    new OPDescMultiLangEnumBridge("角色“%1$s”取消权限：%2$s。", "CommonRoleEditPlugin_3", "fi-bcm-formplugin", OPDescMultiLangEnumBridge.genBridgeArgs(role, String.join(",", removed))));
        }
        // Resetting the baseline to the saved state means a second save without further edits
        // finds no differences and logs nothing.
        getPageCache().put(PERM_SNAPSHOT, SerializationUtils.toJsonString(new ArrayList<>(now)));
    }

    @Override
    public String getBizEntityNumber() {
        return getPageNumber();
    }

    @Override
    public String getBizAppId() {
        return getView().getFormShowParameter().getAppId();
    }

    @Override
    @Deprecated
    public void writeLog(String opName, String opDescriotion) {
        // The log is built with id 0L and the page number as business object; the log service is
        // looked up from ServiceFactory on every call.
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescriotion, 0L, getPageNumber());
        ServiceFactory.getService(ILogService.class).addLog(logInfo);
    }

    @Override
    public void writeMultiLangLog(OpNameMultiLangEnumBridge opNameBridge, OPDescMultiLangEnumBridge opDescBridge) {
        // Same construction as writeLog, but the name and description are passed as multilingual
        // bridges instead of fixed strings.
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opNameBridge, opDescBridge, 0L, getPageNumber());
        ServiceFactory.getService(ILogService.class).addLog(logInfo);
    }
}
