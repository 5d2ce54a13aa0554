/*
 * Declares the control fields of common entry templates, each with a field key and a multilingual
 * caption, and turns them into list columns. getListColumn builds one column per constant, in
 * declaration order. Each column uses the field key as its column key, field name and list field
 * key, and takes a caption resolved in the current language at call time.
 */
package kd.fi.bcm.common.enums.adjust;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * 通用分录模板的控制字段：在底稿模板列表上作为列显示（字段名、列名）
 */
public enum AdjustTemplateControlEnum {

    BUSSNESSTYPE("bussnesstype", new MultiLangEnumBridge("业务类型", "AdjustTemplateControlEnum_0", "fi-bcm-common")),
    EXECUTEORDER("executeorder", new MultiLangEnumBridge("执行顺序", "AdjustTemplateControlEnum_1", "fi-bcm-common"));

    private final String number;
    private final MultiLangEnumBridge bridge;

    AdjustTemplateControlEnum(String number, MultiLangEnumBridge bridge) {
        this.number = number;
        this.bridge = bridge;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        // The caption is resolved through the bridge on each call, so it follows the current
        // language.
        return bridge.loadKDString();
    }

    /** 各控制字段的列表列（可见） */
    public static List<IListColumn> getListColumn() {
        // The list is sized to the constant count because exactly one column is added per
        // constant.
        List<IListColumn> columns = new ArrayList<>(values().length);
        for (AdjustTemplateControlEnum control : values()) {
            ListColumn column = new ListColumn();
            column.setKey(control.getNumber());
            column.setFieldName(control.getNumber());
            column.setListFieldKey(control.getNumber());
            column.setCaption(new LocaleString(control.getName()));
            column.setVisible(11);
            columns.add(column);
        }
        return columns;
    }
}
