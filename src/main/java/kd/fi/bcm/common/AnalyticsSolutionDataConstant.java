/*
 * Supplies the localized "more" label text for the multidimensional analysis page from the
 * fi-bcm-common resource set.
 */
package kd.fi.bcm.common;

import kd.bos.dataentity.resource.ResManager;

/**
 * 多维查询分析（分析方案数据页）常量
 */
public class AnalyticsSolutionDataConstant {

    private AnalyticsSolutionDataConstant() {
    }

    /**
     * 成员过多时分批展开，剩余成员折叠为“更多”单元格，单元格文本为 "+  " / "-  " 加此文字
     */
    public static String getMoreMessage() {
        return ResManager.loadKDString("更多", "AnalyticsSolutionDataConstant_0", "fi-bcm-common");
    }
}
