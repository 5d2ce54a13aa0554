/*
 * Maps each integration source-model kind to its stored app-type code, 1 to 3.
 */
package kd.fi.bcm.business.integrationnew.enums;

/**
 * 集成源体系（bcm_isngmodel / di_isngmodel 的应用 apptype）：合并体系、报表体系、预算数据集
 */
public enum NgModelTypeEnum {

    NGCMMODEL(1),
    NGFRMODEL(2),
    NGBGMODEL(3);

    /**
     * This is the value saved as apptype. The constant's name is not what gets stored.
     */
    private final Integer code;

    NgModelTypeEnum(Integer code) {
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }
}
