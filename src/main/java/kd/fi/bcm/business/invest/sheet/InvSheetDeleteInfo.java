/*
 * Carries what a sheet save should remove. The three lists start empty and the clearing flag
 * starts true; setters replace a list as a whole, so passing null leaves null for the getter.
 */
package kd.fi.bcm.business.invest.sheet;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.invest.extdim.model.ExtendExtUniqueKey;
import kd.fi.bcm.business.invest.extdim.model.InvEDSaveComInfo;

/**
 * 保存底稿时要清除的拓展数据：删掉的投资关系、拓展成员(项目)与清空的单元格
 */
public class InvSheetDeleteInfo {

    private boolean clearExtData = true;
    private List<InvEDSaveComInfo> deleteRelas = new ArrayList<>(0);
    private List<Long> deleteExts = new ArrayList<>(0);
    private List<ExtendExtUniqueKey> deleteCells = new ArrayList<>(0);

    /** 为 false 时删掉的投资关系、项目只从底稿去掉，拓展数据保留 */
    public boolean isClearExtData() {
        return clearExtData;
    }

    public void setClearExtData(Boolean clearExtData) {
        // Both null and TRUE give true; only Boolean.FALSE turns clearing off.
        this.clearExtData = !Boolean.FALSE.equals(clearExtData);
    }

    public List<InvEDSaveComInfo> getDeleteRelas() {
        return deleteRelas;
    }

    public void setDeleteRelas(List<InvEDSaveComInfo> deleteRelas) {
        this.deleteRelas = deleteRelas;
    }

    public List<Long> getDeleteExts() {
        return deleteExts;
    }

    public void setDeleteExts(List<Long> deleteExts) {
        this.deleteExts = deleteExts;
    }

    public List<ExtendExtUniqueKey> getDeleteCells() {
        return deleteCells;
    }

    public void setDeleteCells(List<ExtendExtUniqueKey> deleteCells) {
        this.deleteCells = deleteCells;
    }
}
