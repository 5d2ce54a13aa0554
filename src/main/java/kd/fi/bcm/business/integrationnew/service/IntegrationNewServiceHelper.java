/*
 * Formats an elapsed time in milliseconds as localized text, splitting it into hours, minutes,
 * seconds and milliseconds and appending only the parts above zero.
 */
package kd.fi.bcm.business.integrationnew.service;

import kd.bos.dataentity.resource.ResManager;

/**
 * 数据集成（新）的公共服务
 */
public class IntegrationNewServiceHelper {

    private IntegrationNewServiceHelper() {
    }

    /**
     * 耗时（毫秒）的显示文本：时、分、秒、毫秒，为 0 的部分不显示，全为 0 时为 "0 秒"
     */
    public static StringBuilder calculate(Long spend) {
        // spend must not be null because it is unboxed; for 3723456 ms the parts are 1 hour, 2
        // minutes, 3 seconds and 456 ms.
        long mi = spend % 1000;
        long se = spend / 1000 % 60;
        long min = spend / 1000 / 60 % 60;
        // Hours are not wrapped, so 90000000 ms gives 25 hours.
        long hour = spend / 1000 / 60 / 60;
        StringBuilder sb = new StringBuilder();
        if (hour > 0) {
            sb.append(hour).append(ResManager.loadKDString(" 小时 ", "IntegrationNewServiceHelper_0", "fi-bcm-business", new Object[0]));
        }
        if (min > 0) {
            sb.append(min).append(ResManager.loadKDString(" 分钟 ", "IntegrationNewServiceHelper_1", "fi-bcm-business", new Object[0]));
        }
        if (se > 0) {
            sb.append(se).append(ResManager.loadKDString(" 秒 ", "IntegrationNewServiceHelper_2", "fi-bcm-business", new Object[0]));
        }
        if (mi > 0) {
            sb.append(mi).append(ResManager.loadKDString(" 毫秒 ", "IntegrationNewServiceHelper_3", "fi-bcm-business", new Object[0]));
        }
        // Reached when every part is zero or negative, e.g. for 0 or -500 ms.
        if (sb.length() == 0) {
            sb.append(ResManager.loadKDString("0 秒", "IntegrationNewServiceHelper_4", "fi-bcm-business", new Object[0]));
        }
        return sb;
    }
}
