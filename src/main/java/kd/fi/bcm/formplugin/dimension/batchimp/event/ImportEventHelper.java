/*
 * Sends a member's import-finish event to the registry of waiting rows. A failure goes to
 * FailLogSubscriber. A success looks the member up by number, fills its id into the waiting rows,
 * and saves that id as ctrlorg on the members already stored, unless the import is a dry run.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.event;

import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.persist.PersistProxy;

/**
 * 成员引入结束事件的分发：成功时把该成员的 id 回写到等待它作控股组织的成员；失败时记下受影响的行
 */
public class ImportEventHelper {

    private ImportEventHelper() {
    }

    public static void sendImportFinishEvent(ImportFinishEvent event) {
        // An event without a number is ignored.
        if (event.getNumber() == null) {
            return;
        }
        if (event.getStatus() == ImportFinishEvent.ImportStatus.FAIL) {
            FailLogSubscriber.onImportFail(event);
            return;
        }
        // If no non-shared member with this number is found, the rows waiting for it stay
        // registered.
        Optional<DynamicObject> member = PersistProxy.instance.getNonShareMember(event.getNumber(), false);
        if (!member.isPresent()) {
            return;
        }
        long ctrlOrgId = member.get().getLong("id");
        List<Long> waitingIds = CtrlOrgImportSuccessSubscriber.onCtrlOrgImported(event.getModelId(), event.getDimensionId(), event.getNumber(), ctrlOrgId);
        // In a dry run the waiting rows' data has already been updated by onCtrlOrgImported, but
        // nothing is saved.
        if (waitingIds.isEmpty() || ImportContextHolder.isDryRun()) {
            return;
        }
        // Loads the waiting members from the entity being imported, sets ctrlorg on each, and
        // saves them in one call.
        DynamicObject[] waitingMembers = BusinessDataServiceHelper.load(ImportContextHolder.getEntityName(), "id,ctrlorg",
                new QFilter[]{new QFilter("id", "in", waitingIds)});
        for (DynamicObject waiting : waitingMembers) {
            waiting.set("ctrlorg", ctrlOrgId);
        }
        SaveServiceHelper.save(waitingMembers);
    }
}
