/*
 * Keeps a fixed list of six base-data sources. getSourceByIndex searches it by index and getIndex
 * searches it by entity number, so the two are inverse lookups over the same entries.
 */
package kd.fi.bcm.formplugin.dimension.imp;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.fi.bcm.formplugin.dimension.vo.BaseDataSource;

/**
 * 维度成员引入的基础资料数据源；成员的 source 字段存数据源序号
 */
public class DimensionImportHelper {

    /**
     * 往来组织可用的映射源：商务伙伴、客户、供应商
     */
    public static final Set<String> IC_SOURCE = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("bd_bizpartner", "bd_customer", "bd_supplier")));

    /**
     * A fixed-size list from Arrays.asList, searched in this order.
     */
    private static final List<BaseDataSource> SOURCES = Arrays.asList(
            new BaseDataSource("1", "bos_org", "组织"),
            new BaseDataSource("2", "bd_accountview", "科目"),
            new BaseDataSource("3", "bd_bizpartner", "商务伙伴"),
            new BaseDataSource("4", "bd_customer", "客户"),
            new BaseDataSource("5", "bd_supplier", "供应商"),
            new BaseDataSource("6", "bd_currency", "币别"));

    private DimensionImportHelper() {
    }

    /**
     * 按序号找数据源，未知序号为 null
     */
    public static BaseDataSource getSourceByIndex(String index) {
        for (BaseDataSource source : SOURCES) {
            // equals is called on the stored index, so a null argument returns null instead of
            // throwing.
            if (source.getIndex().equals(index)) {
                return source;
            }
        }
        return null;
    }

    /**
     * 基础资料实体编码对应的数据源序号，未知实体为 "0"
     */
    public static String getIndex(String entityNum) {
        for (BaseDataSource source : SOURCES) {
            if (source.getEntityNum().equals(entityNum)) {
                return source.getIndex();
            }
        }
        // "0" is not the index of any entry, so passing it back to getSourceByIndex gives null.
        return "0";
    }
}
