/*
 * Helpers for form controls. One turns caption/value string pairs into combo items for a dropdown.
 * The other decides how a list action runs from the current selection. The action runs at once
 * only when rows are selected; otherwise the user gets either a tip or a Yes/No confirm whose
 * answer returns to the plugin's confirm callback under the given id.
 */
package kd.fi.bcm.formplugin.util;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;

/**
 * 表单通用操作
 */
public class FormUtils {

    private FormUtils() {
    }

    /**
     * 下拉框动态枚举：每项为 {显示名, 值}
     */
    public static void customDynamicEnum(List<String[]> captionAndValues, ComboEdit comboEdit) {
        List<ComboItem> items = new ArrayList<>(captionAndValues.size());
        for (String[] captionAndValue : captionAndValues) {
            ComboItem item = new ComboItem();
            // Each array needs at least two entries: index 0 is the caption and index 1 the value.
            // Extra entries are ignored, and a shorter array throws.
            item.setCaption(new LocaleString(captionAndValue[0]));
            item.setValue(captionAndValue[1]);
            items.add(item);
        }
        comboEdit.setComboItems(items);
    }

    /**
     * 列表操作前检查选择：有选中行时直接对选中行执行；未选中且列表无数据时提示 emptyTip；
     * 未选中但有数据时弹出确认(callBackId)，由插件的 confirmCallBack 对全部行执行。
     */
    public static void clickCheckBillListSelect(IFormPlugin plugin, IFormView view, String billListKey, String emptyTip,
                                                String confirmMsg, String callBackId, Consumer<ListSelectedRowCollection> selectedAction) {
        BillList billList = view.getControl(billListKey);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows != null && !selectedRows.isEmpty()) {
            selectedAction.accept(selectedRows);
            return;
        }
        // Checked only after the selection test, so an empty list with nothing selected gets the
        // tip instead of a confirm.
        if (billList.getCurrentListAllRowCollection().isEmpty()) {
            view.showTipNotification(emptyTip);
            return;
        }
        view.showConfirm(confirmMsg, MessageBoxOptions.YesNo, new ConfirmCallBackListener(callBackId, plugin));
    }
}
