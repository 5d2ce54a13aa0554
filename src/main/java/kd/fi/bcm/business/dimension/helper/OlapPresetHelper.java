/*
 * Builds the cube position code of a shared member.
 */
package kd.fi.bcm.business.dimension.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 立方体成员预置：共享成员在立方体中的位置成员(“上级编码_成员编码”)
 */
public class OlapPresetHelper {

    private OlapPresetHelper() {
    }

    public static String getDeriveNum(DynamicObject member, String parentNumber) {
        // For example, parent P1 and member M1 give P1_M1.
        return parentNumber + "_" + member.getString("number");
    }
}
