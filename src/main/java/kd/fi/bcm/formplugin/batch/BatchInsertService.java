/*
 * Appends many rows to a form entry in one model call. Each item is turned into a value array by
 * the caller's function, and the arrays are matched by position to the field keys given at
 * construction.
 */
package kd.fi.bcm.formplugin.batch;

import java.util.Collection;
import java.util.function.Function;

import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;

/**
 * 批量向分录追加行：每个数据按字段顺序转成一行的值
 */
public class BatchInsertService<T> {

    private final String entryKey;
    private final String[] fields;

    public BatchInsertService(String entryKey, String[] fields) {
        this.entryKey = entryKey;
        this.fields = fields;
    }

    public int[] batchCreateNewEntryRow(IFormView view, Collection<T> data, Function<T, Object[]> rowValues) {
        TableValueSetter setter = new TableValueSetter(fields);
        for (T item : data) {
            // Each array must list its values in the same order as the fields array.
            setter.addRow(rowValues.apply(item));
        }
        return view.getModel().batchCreateNewEntryRow(entryKey, setter);
    }
}
