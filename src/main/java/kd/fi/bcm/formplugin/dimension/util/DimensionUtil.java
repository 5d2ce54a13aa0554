/*
 * Static helpers for dimension forms. They resolve organization currencies through
 * OrgCurrencyServiceHelper and read model-scoped dimension data through QueryServiceHelper. They
 * also derive the next free fdimN mapping field and fill combo items and F7 expand settings.
 */
package kd.fi.bcm.formplugin.dimension.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.model.ChangeTypeModel;
import kd.fi.bcm.formplugin.util.TreeEntryEntityUtil;

/**
 * 维度工具
 */
public class DimensionUtil {

    private DimensionUtil() {
    }

    /** 组织 id -> 组织在该财年期间的本位币（币种成员 id、number、name） */
    public static Map<Long, DynamicObject> getCurrencyDynasByModelId(Long modelId, Collection<Long> orgIds, Long yearId,
            Long periodId) {
        return OrgCurrencyServiceHelper.getOrgDefaultCurrencys(modelId, orgIds);
    }

    /** 报表币种 id：所选币种为 EC 时取组织本位币，DC 时取上级组织本位币，其余为所选币种 */
    public static Object getOrgCurrency(DynamicObject currency, Long orgId, Long yearId, Long periodId) {
        if (currency == null) {
            // A null currency yields 0L as the id.
            return 0L;
        }
        String number = currency.getString("number");
        if ("EC".equals(number) || "DC".equals(number)) {
            // EC takes the organization's default currency and DC its parent's currency, each
            // looked up for a single organization with model 0L.
            Map<Long, DynamicObject> map = "EC".equals(number)
                    ? OrgCurrencyServiceHelper.getOrgDefaultCurrencys(0L, Collections.singleton(orgId))
                    : OrgCurrencyServiceHelper.getOrgParentCurrencys(0L, Collections.singleton(orgId));
            DynamicObject real = map.get(orgId);
            // When no currency is found for the organization, the selected currency's own id is
            // used.
            if (real != null) {
                return real.getLong("id");
            }
        }
        return currency.getLong("id");
    }

    /**
     * 新增的财年成员是否为通用财年(不按 FY+年份编码)：新成员的上级是财年维度根成员时为通用财年。
     * 新增下级时上级为所选成员 id，新增平级时为所选成员的上级。caller 为查询来源(调用类名)。
     */
    public static boolean isAddGeneralFY(String caller, String actionName, long id) {
        DynamicObject selected = QueryServiceHelper.queryOne("bcm_fymembertree", "level,parent.level",
                new QFilter[]{new QFilter("id", "=", id)});
        // An unknown id returns false.
        if (selected == null) {
            return false;
        }
        // For baritemaddsub the new member's parent is the selected member, so its level is used;
        // otherwise the selected member's parent level is used. Level 1 is the root, so adding a
        // child under the root, or a sibling of a level-2 member, gives true.
        int parentLevel = "baritemaddsub".equals(actionName) ? selected.getInt("level") : selected.getInt("parent.level");
        return parentLevel == 1;
    }

    /**
     * 是否自定义维度（成员在自定义维度成员表中的维度）
     */
    public static boolean isUserDefinedDim(String dimNumber) {
        // True only when the number maps to bcm_userdefinedmembertree.
        return "bcm_userdefinedmembertree".equals(kd.fi.bcm.common.enums.DimEntityNumEnum.getEntieyNumByNumber(dimNumber));
    }

    /** 体系下某实体的 keyField -> valueField 对照（如维度编码 -> 维度简码） */
    public static Map<Object, Object> getDimMap(String entity, String keyField, String valueField, Long modelId) {
        Map<Object, Object> map = new java.util.LinkedHashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query(entity, keyField + "," + valueField,
                new QFilter[]{new QFilter("model", "=", modelId)}, "dseq")) {
            map.put(row.get(keyField), row.get(valueField));
        }
        return map;
    }

    /**
     * 新建自定义维度的映射字段：fdim 加序号，序号为体系已用的 fdimN 最大序号加一，例如已有 fdim1、fdim2 时为 fdim3
     */
    public static String getMappedSeq(String modelId) {
        int max = 0;
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "fieldmapped",
                new QFilter[]{new QFilter("model", "=", Long.valueOf(modelId))})) {
            String field = dim.getString("fieldmapped");
            // Only values that are exactly "fdim" plus digits count; null or values like "fdimx"
            // are ignored, so a model with none gets fdim1.
            if (field != null && field.matches("fdim\\d+")) {
                max = Math.max(max, Integer.parseInt(field.substring(4)));
            }
        }
        return "fdim" + (max + 1);
    }

    /**
     * 体系的维度：小写编码 -> 编码
     */
    public static Map<String, String> getDimIgnoreCaseMapByModelId(long modelId) {
        Map<String, String> map = new java.util.LinkedHashMap<>(16);
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "number",
                new QFilter[]{new QFilter("model", "=", modelId)}, "dseq")) {
            // Numbers that differ only in case share a key, and the later one in dseq order wins.
            map.put(dim.getString("number").toLowerCase(java.util.Locale.ENGLISH), dim.getString("number"));
        }
        return map;
    }

    /**
     * 实体中体系下编码为 number 的数据 id，没有时为 0
     */
    public static long getIdByNum(String entity, long modelId, String number) {
        return kd.fi.bcm.business.dimension.helper.DimensionServiceHelper.getIdByNum(entity, modelId, number);
    }

    /**
     * 业务变动类型下拉：体系的变动类型(编码不含数字的预置或可变动类型)，“禁用”不在列表中显示
     */
    public static void initBizChangeType(long modelId, ComboEdit comboEdit) {
        // A null combo returns before the change types are loaded.
        if (comboEdit == null) {
            return;
        }
        List<ComboItem> items = new ArrayList<>(16);
        InvestServiceHelper.getInvChangetypeModel(modelId).values().stream()
                .filter(x -> !TreeEntryEntityUtil.isContainsNumber(x.number()) && (x.GetIsdefault() || !"0".equals(x.change())))
                .sorted(Comparator.comparing(ChangeTypeModel::getRealChangeType))
                .forEach(x -> items.add(new ComboItem(new LocaleString(x.name()), x.number())));
        // Replaces the combo's existing items with the filtered list.
        comboEdit.setComboItems(items);
    }

    /**
     * 多选成员 F7 打开时是否展开到第二级：组织、科目树展开两级，其他维度只展开根
     */
    public static boolean isExpand2SecondLevel4MultiMemberF7(String memberModel) {
        return "bcm_entitymembertree".equals(memberModel) || "bcm_accountmembertree".equals(memberModel);
    }

    /** 维度编码对应的成员实体（系统维度各自的成员树，其它为自定义维度成员树） */
    public static String getDimMembEntityNumByDimNum(String dimNumber) {
        return kd.fi.bcm.common.enums.DimEntityNumEnum.getEntieyNumByNumber(dimNumber);
    }
}
