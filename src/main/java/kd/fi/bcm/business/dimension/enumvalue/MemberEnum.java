/*
 * Pairs an enum item with the data type of its values, so callers read both from one map entry.
 * The item's value list starts empty and is filled after construction, which is how
 * EnumItemServiceHelper appends values in dseq order.
 */
package kd.fi.bcm.business.dimension.enumvalue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.common.enums.DataTypeEnum;

/**
 * 枚举类型成员的枚举设置：枚举项（及其枚举值），枚举值的数据类型
 */
public class MemberEnum implements Serializable {

    private static final long serialVersionUID = 1L;

    private final DataTypeEnum dataType;
    private final EnumItem enumItem;

    public MemberEnum(DataTypeEnum dataType, EnumItem enumItem) {
        this.dataType = dataType;
        this.enumItem = enumItem;
    }

    /** 枚举值的数据类型（枚举项的 datatype） */
    public DataTypeEnum getDataType() {
        return dataType;
    }

    public EnumItem getEnumItem() {
        return enumItem;
    }

    /** 枚举项：编码、名称及按顺序的枚举值 */
    public static class EnumItem implements Serializable {

        private static final long serialVersionUID = 1L;

        private final long id;
        private final String number;
        /**
         * getEnumvalues returns this list itself, so additions through the getter change the item.
         */
        private final List<Enumvalue> enumvalues = new ArrayList<>(8);

        public EnumItem(long id, String number) {
            this.id = id;
            this.number = number;
        }

        public long getId() {
            return id;
        }

        public String getNumber() {
            return number;
        }

        public List<Enumvalue> getEnumvalues() {
            return enumvalues;
        }
    }
}
