/*
 * Maps an extension member's data type index to the extension data column that stores its value.
 */
package kd.fi.bcm.business.invest.extdim;

import kd.fi.bcm.common.enums.DataTypeEnum;

/**
 * 底稿拓展数据的存储字段
 */
public class InvExtDataSaveService {

    private InvExtDataSaveService() {
    }

    /**
     * 拓展成员数据类型(DataTypeEnum 的 index)对应的值字段：文本、枚举为 textext，日期为 dateext，其余(金额、比例等)为 numext
     */
    public static String getValueField(String dataTypeIndex) {
        // Text and enum go to textext and date to dateext. Any other result from the lookup falls
        // through to numext.
        DataTypeEnum type = DataTypeEnum.getDataTypeEnumByIndex(dataTypeIndex);
        if (type == DataTypeEnum.TXT || type == DataTypeEnum.ENUMTP) {
            return "textext";
        }
        if (type == DataTypeEnum.DATETP) {
            return "dateext";
        }
        return "numext";
    }
}
