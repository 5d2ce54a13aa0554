/*
 * Bundles one organization's McStatus with two maps, one for default-currency data and one for
 * converted-currency data, each seeded with a "currency" entry from the constructor. The getters
 * return the live maps, so callers add further entries by writing into them directly.
 */
package kd.fi.bcm.business.allinone.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 组织在情景、财年、期间下的合并控制数据：状态（本位币、折算币流程，归档）及两种币种的数据（币种编码 currency）
 */
public class MergeData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final McStatus mergeStatus;
    private final Map<String, Object> ecData = new HashMap<>(2);
    private final Map<String, Object> pcData = new HashMap<>(2);

    public MergeData(McStatus mergeStatus, String ecCurrency, String pcCurrency) {
        this.mergeStatus = mergeStatus;
        ecData.put("currency", ecCurrency);
        pcData.put("currency", pcCurrency);
    }

    public McStatus getMergeStatus() {
        return mergeStatus;
    }

    /** 本位币的数据 */
    public Map<String, Object> getEcData() {
        return ecData;
    }

    /** 折算币的数据 */
    public Map<String, Object> getPcData() {
        return pcData;
    }
}
