/*
 * Computes, for each queried cell, the first applicable status code and its color; cells with no
 * status are left out of the result. Each cross-member combination is merged onto the fixed
 * dimension members, then judge walks StatusCodeEnum restricted to the requested types. The first
 * code that holds is stored under the packed cross-member key. holds decides one type using
 * MemberReader lookups, permission data and period settings, and queryExtStatus takes the same
 * path.
 */
package kd.fi.bcm.business.bizstatus;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.bizstatus.access.BizStatusAccessFactory.StatusCodeEnum;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.bizstatus.model.QueryStatusCommandInfo;
import kd.fi.bcm.business.bizstatus.model.StatusResult;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;

/**
 * 业务状态查询：对每个单元格（固定维成员 + 交叉成员）按编码顺序判定所查的状态类型，第一个成立的即为该单元格的状态。
 * 判定的类型：无权限、组织无效、根组织、非明细成员、非录入成员（动态计算、标签）、期间已关闭；
 * 其他类型没有判定所需的数据，视为不成立
 */
public class BizStatusServer {

    private static final String ENTITY = "Entity";
    /** 成员汇总出数、不需逐级录入的维度之外的维度才判定是否明细 */
    private static final List<String> NOT_LEAF_CHECK_DIMS = java.util.Arrays.asList("Scenario", "Year", "Period", "Currency",
            "Process", "AuditTrail");

    private BizStatusServer() {
    }

    /**
     * 有状态的单元格：结果键（见 QueryStatusCommandInfo.packKey）-> 状态
     */
    public static Map<String, StatusResult> queryStatus(BizStatusContext ctx) {
        QueryStatusCommandInfo info = ctx.getCommandInfo();
        Map<String, StatusResult> results = new HashMap<>(16);
        List<String> crossDims = info.getCrossDimensions();
        String modelNum = info.getModelNumber();
        // Resolved once per query and reused by the permission and period checks.
        long modelId = MemberReader.findModelIdByNum(modelNum);
        for (List<String> cross : info.getCrossMembers()) {
            // Each cell starts from a fresh copy of the fixed members; a cross dimension that is
            // also fixed overrides it. Pairing stops at the shorter list, so crossDims [Account,
            // Period] with cross ["A1"] sets only Account.
            Map<String, String> members = new LinkedHashMap<>(info.getFixDimension());
            for (int i = 0; i < crossDims.size() && i < cross.size(); i++) {
                members.put(crossDims.get(i), cross.get(i));
            }
            Integer code = judge(modelId, modelNum, members, info.getBizStatusQueryTypes());
            if (code != null) {
                // The result key uses only cross members, in crossDims order, never the fixed
                // ones.
                Map<String, String> crossMembers = new LinkedHashMap<>(crossDims.size());
                for (int i = 0; i < crossDims.size() && i < cross.size(); i++) {
                    crossMembers.put(crossDims.get(i), cross.get(i));
                }
                // getByCode cannot return null here because code came from an enum constant.
                results.put(info.packKey(crossMembers), new StatusResult(code, StatusCodeEnum.getByCode(code).getColor()));
            }
        }
        return results;
    }

    /**
     * 扩展区域单元格的状态：扩展行上的单元格同样按固定维成员加交叉成员判定，键同 queryStatus
     */
    public static Map<String, StatusResult> queryExtStatus(BizStatusContext ctx) {
        return queryStatus(ctx);
    }

    private static Integer judge(long modelId, String modelNum, Map<String, String> members, List<Integer> types) {
        // values() is in declaration order, which is ascending code, so lower codes win: a cell
        // lacking permission (1) on a closed period (14) gets 1 when both types are requested.
        for (StatusCodeEnum type : StatusCodeEnum.values()) {
            // Types not requested are never evaluated, which skips their lookups.
            if (types.contains(type.getCode()) && holds(type, modelId, modelNum, members)) {
                return type.getCode();
            }
        }
        return null;
    }

    /** 组织为 上级_本级 形式时取本级编码 */
    private static String memberNumber(String dim, String number) {
        // "P01_C02" gives "C02" and "A_B_C" gives "C"; other dimensions, and numbers without an
        // underscore, pass through unchanged.
        if (ENTITY.equals(dim) && number != null && number.contains("_")) {
            return number.substring(number.lastIndexOf('_') + 1);
        }
        return number;
    }

    private static IDNumberTreeNode node(String modelNum, String dim, String number) {
        IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, dim, memberNumber(dim, number));
        // Both null and the NotFoundTreeNode sentinel become null, so callers test one case.
        return node == null || node == IDNumberTreeNode.NotFoundTreeNode ? null : node;
    }

    private static boolean holds(StatusCodeEnum type, long modelId, String modelNum, Map<String, String> members) {
        switch (type) {
            case NoPermControl:
                PermissionServiceImpl perm = PermissionServiceImpl.getInstance(modelId);
                // Administrators never get this status.
                if (perm.isAdmin()) {
                    return false;
                }
                // The first dimension member the permission service lists as without permission
                // makes the type hold.
                for (Map.Entry<String, String> m : members.entrySet()) {
                    Set<String> noPerm = perm.matchNoPermMembersByNum(MemberReader.getDimensionIdByNum(modelId, m.getKey()),
                            DimEntityNumEnum.getEntieyNumByNumber(m.getKey()), Collections.singleton(memberNumber(m.getKey(), m.getValue())));
                    if (noPerm != null && !noPerm.isEmpty()) {
                        return true;
                    }
                }
                return false;
            case ValidEntityControl:
                // Only an Entity member that is present yet not found counts; a cell with no
                // Entity dimension is not flagged.
                return members.containsKey(ENTITY) && node(modelNum, ENTITY, members.get(ENTITY)) == null;
            case RootEntity: {
                IDNumberTreeNode org = members.containsKey(ENTITY) ? node(modelNum, ENTITY, members.get(ENTITY)) : null;
                // An organization that is found and has no parent is a root.
                return org != null && org.getParent() == null;
            }
            case MemberSelfControl:
                for (Map.Entry<String, String> m : members.entrySet()) {
                    // Dimensions listed in NOT_LEAF_CHECK_DIMS are skipped; any other found member
                    // that is not a leaf marks the cell, and unknown members are ignored.
                    IDNumberTreeNode node = NOT_LEAF_CHECK_DIMS.contains(m.getKey()) ? null : node(modelNum, m.getKey(), m.getValue());
                    if (node != null && !node.isLeaf()) {
                        return true;
                    }
                }
                return false;
            case InputMemberControl:
                for (Map.Entry<String, String> m : members.entrySet()) {
                    IDNumberTreeNode node = node(modelNum, m.getKey(), m.getValue());
                    // Any found member with dynamic or label storage, on any dimension, makes the
                    // type hold.
                    if (node != null && (node.getStorageType() == StorageTypeEnum.DYNAMIC || node.getStorageType() == StorageTypeEnum.LABEL)) {
                        return true;
                    }
                }
                return false;
            case PeriodManageControl: {
                IDNumberTreeNode scenario = node(modelNum, "Scenario", members.get("Scenario"));
                IDNumberTreeNode year = node(modelNum, "Year", members.get("Year"));
                IDNumberTreeNode period = node(modelNum, "Period", members.get("Period"));
                String org = members.get(ENTITY);
                // Missing scenario, year, period or Entity means the type does not hold.
                if (scenario == null || year == null || period == null || org == null) {
                    return false;
                }
                // Holds when checkPeriodStatus on "datastatus" returns false, using the
                // organization's own number after any parent prefix is stripped.
                return !PeriodSettingHelper.checkPeriodStatus(modelId, memberNumber(ENTITY, org), scenario.getId(), year.getId(),
                        period.getId(), "datastatus");
            }
            // Types without a case are never treated as holding.
            default:
                return false;
        }
    }

    /**
     * 状态类型的锁定原因
     */
    public static String getLockMsg(BizStatusContext ctx, int code) {
        StatusCodeEnum type = StatusCodeEnum.getByCode(code);
        // An unknown code gives an empty string; otherwise the type's name is placed into the
        // localized lock-reason text.
        return type == null ? "" : String.format(ResManager.loadKDString("锁定原因：%s。", "BizStatusServer_0", "fi-bcm-business"), type.getName());
    }
}
