/*
 * Picks the number of decimal places for amounts and rounds values to it. A positive scale on the
 * account member wins over the currency member's scale. A missing or non-positive scale at either
 * level falls back to DEFAULT_SCALE. Every lookup is a database query scoped by model and runs on
 * each call.
 */
package kd.fi.bcm.business.olap.scale;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 金额精度：币种成员的精度(scale)，科目成员设置了精度时以科目为准
 */
public class CurrencyScaleHandler {

    /** 未设置精度时的默认小数位 */
    public static final int DEFAULT_SCALE = 2;

    private CurrencyScaleHandler() {
    }

    /**
     * 情景下币种的精度
     */
    public static Integer getCurrencyScale(String sceneNumber, String currencyNumber, String modelNumber) {
        // The query matches on the model number and the currency number only.
        DynamicObject currency = QueryServiceHelper.queryOne("bcm_currencymembertree", "id,scale",
                new QFilter[]{new QFilter("model.number", "=", modelNumber), new QFilter("number", "=", currencyNumber)});
        // A scale of 0 or below counts as unset: stored scale 0 returns 2, while stored scale 4
        // returns 4.
        if (currency == null || currency.getInt("scale") <= 0) {
            return DEFAULT_SCALE;
        }
        return currency.getInt("scale");
    }

    /**
     * 科目的精度优先，科目未设置时取币种精度
     */
    public static Integer getNewCurrencyScale(Long modelId, String sceneNumber, String currencyNumber, String accountNumber) {
        // Looks up a single account through the batch method; the map holds null for it when no
        // positive scale is stored.
        Integer accountScale = getAccountScale(modelId, java.util.Collections.singleton(accountNumber)).get(accountNumber);
        if (accountScale != null) {
            return accountScale;
        }
        // The currency lookup filters by model number, so the model id is resolved first; an
        // unknown id passes an empty model number instead of failing.
        DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "number", new QFilter[]{new QFilter("id", "=", modelId)});
        return getCurrencyScale(sceneNumber, currencyNumber, model == null ? "" : model.getString("number"));
    }

    /**
     * 设置了精度的科目：编码 -> 精度；未设置的科目值为 null
     */
    public static Map<String, Integer> getAccountScale(Long modelId, Set<String> accountNumbers) {
        Map<String, Integer> result = new HashMap<>(accountNumbers.size());
        // Every requested number is pre-filled with null, so accounts that are absent or have no
        // scale still appear in the map as null.
        accountNumbers.forEach(number -> result.put(number, null));
        QueryServiceHelper.query("bcm_accountmembertree", "number,scale",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "in", accountNumbers)})
                .forEach(row -> {
                    // Only positive scales overwrite the null placeholder.
                    if (row.getInt("scale") > 0) {
                        result.put(row.getString("number"), row.getInt("scale"));
                    }
                });
        return result;
    }

    /**
     * 按精度四舍五入
     */
    public static BigDecimal handleByScaleEnum(BigDecimal value, Integer scale) {
        if (value == null) {
            return null;
        }
        // Rounds half up: 1.005 at scale 2 becomes 1.01, and 2.5 at scale 0 becomes 3; a null
        // scale uses DEFAULT_SCALE.
        return value.setScale(scale == null ? DEFAULT_SCALE : scale, RoundingMode.HALF_UP);
    }
}
