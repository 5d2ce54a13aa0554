/*
 * Per-row save result tied to the row's batch position. success sets the member id and the saved
 * tree object with no message, while error keeps only the message, with id 0. isErr depends solely
 * on whether a message is present.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.helper;

import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 一行的保存结果：成功时为成员 id 与保存后的成员树对象，失败时为失败信息；index 为行在本批中的位置
 */
public class ImportResultEntry {

    private final long id;
    private final String errMsg;
    private final int index;
    /**
     * Not final; only success sets it, so error entries return an empty Optional.
     */
    private DynamicObject importedMemTreeDy;

    public ImportResultEntry(long id, String errMsg, int index) {
        this.id = id;
        this.errMsg = errMsg;
        this.index = index;
    }

    public static ImportResultEntry success(long id, DynamicObject memTreeDy, int index) {
        ImportResultEntry entry = new ImportResultEntry(id, null, index);
        entry.importedMemTreeDy = memTreeDy;
        return entry;
    }

    public static ImportResultEntry error(String errMsg, int index) {
        return new ImportResultEntry(0L, errMsg, index);
    }

    public static ImportResultEntry error(Exception e, int index) {
        // Uses the unexpected-error prefix and up to two levels of causes.
        return error(ImportHelper.buildExceptionMsg(e, 2, true), index);
    }

    public boolean isErr() {
        return errMsg != null;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public int getIndex() {
        return index;
    }

    public Optional<DynamicObject> getImportedMemTreeDy() {
        return Optional.ofNullable(importedMemTreeDy);
    }
}
