/*
 * Builds, for one set of merge conditions, the buyer-side fields of the chosen template keyed by
 * field number, along with the numbers of those marked unique. All work runs in the constructor
 * through a single query on the template id, so both collections are complete once the object
 * exists and are never refreshed.
 */
package kd.fi.bcm.business.innertrade.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.innertrade.report.QueryIntrDataHelper;

/**
 * 内部交易底稿合并的上下文：由合并条件得到模板的采购方字段（编码 -> 字段）与其中的唯一键字段编码
 */
public class IntrMergeContext {

    private final IntrMergeParam param;
    /**
     * LinkedHashMap keeps query order; if a number repeats, the later field replaces the earlier
     * one but keeps the earlier position.
     */
    private final Map<String, IntrField> buyerFieldMap = new LinkedHashMap<>(16);
    /**
     * Filled by appending, so a number returned twice with unique set appears twice here while the
     * map keeps one entry.
     */
    private final List<String> buyerUniqueKeys = new ArrayList<>(8);

    public IntrMergeContext(IntrMergeParam param) {
        this.param = param;
        for (IntrField field : QueryIntrDataHelper.queryBuyerFields(param.getTemplateId())) {
            buyerFieldMap.put(field.getNumber(), field);
            if (field.isUnique()) {
                buyerUniqueKeys.add(field.getNumber());
            }
        }
    }

    public IntrMergeParam getParam() {
        return param;
    }

    public Map<String, IntrField> getBuyerFieldMap() {
        return buyerFieldMap;
    }

    public List<String> getBuyerUniqueKeys() {
        return buyerUniqueKeys;
    }
}
