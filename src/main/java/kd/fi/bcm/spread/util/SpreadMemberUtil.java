/*
 * Builds a cell's dimension-to-member map by layering three sources: the report's common members,
 * then the sheet's page members, then the members stored on the cell. The first
 * getCellDimMemberMap collects page members through fillPageDimMembers and passes them to the
 * merging overload; callers that already hold page members can call that overload directly.
 * dealCellOrgDimMemMap is a separate cleanup applied to such a map afterwards.
 */
package kd.fi.bcm.spread.util;

import java.util.HashMap;
import java.util.Map;

import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

/**
 * 单元格的维度成员：报表的公共维度（组织、情景、财年、期间、币种）、表格页面维度与单元格自带的成员合成
 */
public class SpreadMemberUtil {

    private SpreadMemberUtil() {
    }

    /**
     * 表格页面维度各自选中的成员（第一个）写入 pageMemberMap，返回其中的组织成员编码（没有时为 null）
     */
    public static String fillPageDimMembers(long modelId, SpreadManager sm, Map<String, String> pageMemberMap) {
        for (IDimension dim : sm.getFilter().getPageDomain().getDimensions()) {
            if (!dim.getMembers().isEmpty()) {
                pageMemberMap.put(dim.getNumber(), dim.getMembers().get(0).getNumber());
            }
        }
        return pageMemberMap.get(DimTypesEnum.ENTITY.getNumber());
    }

    public static Map<String, String> getCellDimMemberMap(SpreadManager sm, Map<DimTypesEnum, Object> commonParam, Cell cell,
            long modelId, boolean orgByParam) {
        Map<String, String> pageMemberMap = new HashMap<>(8);
        String orgNum = fillPageDimMembers(modelId, sm, pageMemberMap);
        return getCellDimMemberMap(pageMemberMap, orgNum, commonParam, cell, modelId, orgByParam);
    }

    /**
     * 维度编码 -> 成员编码：公共维度，再以页面维度、单元格成员覆盖（后者优先）；
     * orgByParam 为 true 时组织总取报表的组织（公共维度或页面组织），不取单元格上的组织
     */
    public static Map<String, String> getCellDimMemberMap(Map<String, String> pageMemberMap, String orgNum,
            Map<DimTypesEnum, Object> commonParam, Cell cell, long modelId, boolean orgByParam) {
        Map<String, String> result = new HashMap<>(16);
        // Common entries with a null member are skipped; every other member is turned into its
        // text with toString.
        commonParam.forEach((dim, member) -> {
            if (member != null) {
                result.put(dim.getNumber(), member.toString());
            }
        });
        // The order sets precedence: page members overwrite common ones, and cell members then
        // overwrite both.
        result.putAll(pageMemberMap);
        for (IDimMember member : cell.getMemberFromUserObject()) {
            result.put(member.getDimension().getNumber(), member.getNumber());
        }
        String entity = DimTypesEnum.ENTITY.getNumber();
        // Example: with common entity A, page entity B and cell entity C, orgByParam gives A. If
        // the common entity is null, it gives the page entity B. Without orgByParam the result
        // stays C.
        if (orgByParam) {
            Object org = commonParam.get(DimTypesEnum.ENTITY);
            result.put(entity, org != null ? org.toString() : orgNum);
        }
        // orgNum may be null, so this step drops an entity entry set to null along with any other
        // null member.
        result.values().removeIf(v -> v == null);
        return result;
    }

    /**
     * 组合里去掉没有成员的维度，组织成员去掉前后空白（组织成员编码与基础成员相同，共享成员不另记）
     */
    public static void dealCellOrgDimMemMap(Map<String, String> dimMemberMap) {
        // Blank members are removed first, so trimming the entity below never leaves an empty
        // value.
        dimMemberMap.values().removeIf(v -> v == null || v.trim().isEmpty());
        dimMemberMap.computeIfPresent(DimTypesEnum.ENTITY.getNumber(), (k, v) -> v.trim());
    }
}
