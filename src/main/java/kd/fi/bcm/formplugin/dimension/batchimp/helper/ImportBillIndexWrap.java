/*
 * Pairs an import row with its position in the batch list so that per-row results can be matched
 * back to their rows by index.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.plugin.impt.ImportBillData;

/**
 * 引入行及其在本批中的位置（结果按位置与行对应）
 */
public class ImportBillIndexWrap {

    private final ImportBillData bill;
    private final int listIndex;

    public ImportBillIndexWrap(ImportBillData bill, int listIndex) {
        this.bill = bill;
        this.listIndex = listIndex;
    }

    public ImportBillData getBill() {
        return bill;
    }

    public int getListIndex() {
        return listIndex;
    }

    /**
     * 按列表顺序包装，位置从 0 开始
     */
    public static List<ImportBillIndexWrap> buildWrapList(List<ImportBillData> bills) {
        List<ImportBillIndexWrap> wraps = new ArrayList<>(bills.size());
        // The index equals the position in the input list; the third row gets 2.
        for (int i = 0; i < bills.size(); i++) {
            wraps.add(new ImportBillIndexWrap(bills.get(i), i));
        }
        return wraps;
    }
}
