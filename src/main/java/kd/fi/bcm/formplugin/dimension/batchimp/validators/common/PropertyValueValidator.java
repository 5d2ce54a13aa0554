/*
 * Checks two things on each row. The aggregation sign must equal some AggOprtEnum sign, and each
 * filled custom property column must name an existing value of its property. The dimension's
 * properties are loaded ordered by id, and column dpropertyid{i} is paired with the i-th of them.
 * Resolved value ids are stored on the row through RowDataExtUtil.addDefinedProps. The first
 * failure returns at once, so a row reports at most one property error.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.common;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

/**
 * 属性值：聚合算法须为已知算法；自定义属性列（dpropertyid{i}，第 i 个属性，按创建顺序）填写的属性值须是该属性下的值，
 * 属性根节点（编码即属性编码）不能作为值；通过后把“属性编码 -> (序号, 属性值 id)”记在行上
 */
public class PropertyValueValidator extends AbstractDimensionImportValidator {

    private static final String DPROPERTY = "dpropertyid";

    @Override
    public int getWeight() {
        return 400;
    }

    @Override
    public Optional<String> validate(ImportBillData bill) {
        Object aggoprt = bill.getData().get("aggoprt");
        if (aggoprt != null && !aggoprt.toString().trim().isEmpty()) {
            String sign = aggoprt.toString().trim();
            boolean known = false;
            for (AggOprtEnum agg : AggOprtEnum.values()) {
                // Checks every constant without stopping early; the result equals a first-match
                // search.
                known |= agg.sign.equals(sign);
            }
            if (!known) {
                // An integer sign such as "7" yields a message naming that number; non-numeric
                // text such as "x" yields the generic message.
                return Optional.of(sign.matches("-?\\d+") ? ImportMsgUtils.wrongAggAlgorithm(Integer.parseInt(sign)) : ImportMsgUtils.noSpecificAggAlgorithm());
            }
        }
        DynamicObjectCollection props = QueryServiceHelper.query("bcm_definedproperty", "id,number",
                new QFilter[]{new QFilter("dimension", "=", ImportContextHolder.getDimensionId())}, "id");
        Map<String, Pair<Integer, Long>> seqIdMap = new HashMap<>(props.size());
        for (int i = 0; i < props.size(); i++) {
            // The suffix is 1-based: the first property maps to dpropertyid1.
            String key = DPROPERTY + (i + 1);
            // Columns absent from the row are skipped, so a file may carry only some of the
            // property columns.
            if (!bill.getData().containsKey(key)) {
                continue;
            }
            String valueNum = bill.getData().get(key) instanceof Map ? ImportHelper.getImportBillProp(bill, key + ".number").toString()
                    : String.valueOf(bill.getData().get(key) == null ? "" : bill.getData().get(key));
            if (valueNum.trim().isEmpty()) {
                continue;
            }
            DynamicObject prop = props.get(i);
            DynamicObject value = QueryServiceHelper.queryOne("bcm_definedpropertyvalue", "id", new QFilter[]{
                    new QFilter("propertyid", "=", prop.getLong("id")), new QFilter("number", "=", valueNum.trim())});
            // A value whose number equals the property's own number (the root node) is rejected
            // like a missing value; this comparison ignores case.
            if (value == null || valueNum.trim().equalsIgnoreCase(prop.getString("number"))) {
                return Optional.of(ImportMsgUtils.noSpecificDefinedPropExists(prop.getString("number"), valueNum));
            }
            // Keyed by property number, holding the 1-based position and the value id; for
            // example, second property P2 with value id 55 gives P2 -> (2, 55).
            seqIdMap.put(prop.getString("number"), Pair.onePair(i + 1, value.getLong("id")));
        }
        // Runs even with an empty map when no property cell is filled.
        RowDataExtUtil.addDefinedProps(bill, seqIdMap);
        return Optional.empty();
    }
}
