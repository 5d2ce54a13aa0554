/*
 * Decides whether organization members are valid in a given fiscal year and period, and which name
 * applies in that period. getPeriodRange turns a year number and a period member into a start date
 * and an end date. The filtering methods compare each member's effective and expiry dates from
 * bcm_entitymembertree against that range: a member is invalid when it becomes effective after the
 * end or expires at or before the start, and a null date leaves that side open. The name methods
 * pick the latest name change record effective by the period end. Some methods remove entries from
 * the caller's list in place, while others return the invalid ids.
 */
package kd.fi.bcm.business.dimension.util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 组织版本：组织成员按生效/失效日期在某财年期间是否有效
 */
public class EntityVersioningUtil {

    private EntityVersioningUtil() {
    }

    /**
     * 从 orgs 中移除在该财年期间无效的组织（生效日期晚于期末，或失效日期不晚于期初）
     */
    public static void filterOrgsByMergeStruct(FilterOrgStructParam param, List<DynamicObject> orgs) {
        // A null or empty list, or a period that cannot be recognized, leaves the list unchanged.
        if (orgs == null || orgs.isEmpty()) {
            return;
        }
        Date[] range = getPeriodRange(param.getModelId(), param.getYearNum(), param.getPeriodId());
        if (range == null) {
            return;
        }
        Set<Long> ids = new HashSet<>(orgs.size());
        orgs.forEach(org -> ids.add(org.getLong("id")));
        Map<Long, Date[]> dates = new HashMap<>(ids.size());
        // Effective and expiry dates for all ids are read in a single query.
        for (DynamicObject row : QueryServiceHelper.query("bcm_entitymembertree", "id,effdate,expdate",
                new QFilter[]{new QFilter("id", "in", ids)})) {
            dates.put(row.getLong("id"), new Date[]{row.getDate("effdate"), row.getDate("expdate")});
        }
        orgs.removeIf(org -> {
            Date[] effExp = dates.get(org.getLong("id"));
            if (effExp == null) {
                // An organization with no member row is kept.
                return false;
            }
            // Example: the range runs from Jan 1 2024 to Jan 31 2024 23:59:59.999. An effective
            // date of Feb 1 removes the organization. An expiry of exactly Jan 1 00:00 also
            // removes it, because that is not after the start. An expiry of Jan 2 keeps it.
            return (effExp[0] != null && effExp[0].after(range[1])) || (effExp[1] != null && !effExp[1].after(range[0]));
        });
    }

    /**
     * 财年期间的起止日期：财年编码取年份数字，期间按 M(月)/Q(季)/HF(半年)/Y(年) 取序号；无法识别时为null
     */
    public static Date[] getPeriodRange(long modelId, String yearNum, long periodId) {
        // Only the digits of the year number are used: "FY2024" gives 2024.
        String yearDigits = yearNum == null ? "" : yearNum.replaceAll("\\D", "");
        String periodNum = MemberReader.findPeriodMemberById(modelId, periodId).getNumber();
        if (yearDigits.isEmpty() || periodNum == null || periodNum.isEmpty()) {
            return null;
        }
        // parts[0] selects the span and parts[1] holds the ordinal. An empty ordinal counts as 1,
        // as for a whole-year period.
        String[] parts = PeriodUtils.splitPeriod(periodNum);
        int index = parts[1].isEmpty() ? 1 : Integer.parseInt(parts[1]);
        int months;
        switch (parts[0]) {
            case "Q":
                months = 3;
                break;
            case "HF":
                months = 6;
                break;
            case "Y":
                months = 12;
                break;
            // Any other prefix is treated as a month.
            default:
                months = 1;
                break;
        }
        Calendar cal = Calendar.getInstance();
        // clear resets every field, including the time of day, so the start falls at midnight.
        cal.clear();
        // Calendar months are zero-based: Q3 of 2024 gives month (3-1)*3 = 6, which is July 1
        // 2024.
        cal.set(Integer.parseInt(yearDigits), (index - 1) * months, 1);
        Date start = cal.getTime();
        cal.add(Calendar.MONTH, months);
        // The end is the start plus the span, minus one millisecond. For Q3 2024 that is September
        // 30 2024 at 23:59:59.999, so the whole last day lies inside the range.
        cal.add(Calendar.MILLISECOND, -1);
        return new Date[]{start, cal.getTime()};
    }

    /**
     * 组织节点中在该财年期间无效的节点id（生效日期晚于期末，或失效日期不晚于期初）
     */
    public static List<Long> filterVersionOrgTreeNodes(Map<Long, IDNumberTreeNode> nodes, long modelId, long sceneId, String yearNum, long periodId) {
        List<Long> invalid = new ArrayList<>();
        Date[] range = getPeriodRange(modelId, yearNum, periodId);
        // An unrecognized period or an empty map yields no invalid ids, and the map itself is
        // never changed.
        if (range == null || nodes.isEmpty()) {
            return invalid;
        }
        // Node ids that are missing from the member table are not reported.
        for (DynamicObject row : QueryServiceHelper.query("bcm_entitymembertree", "id,effdate,expdate",
                new QFilter[]{new QFilter("id", "in", nodes.keySet())})) {
            Date eff = row.getDate("effdate");
            Date exp = row.getDate("expdate");
            if ((eff != null && eff.after(range[1])) || (exp != null && !exp.after(range[0]))) {
                invalid.add(row.getLong("id"));
            }
        }
        return invalid;
    }

    /** 移除在该财年期间无效的组织（行需含 id） */
    public static void filterVersionOrgTree(List<DynamicObject> orgs, long modelId, long yearId, long periodId, long sceneId) {
        // The year id is resolved to its number because the range is built from the number.
        String yearNum = MemberReader.findFyMemberById(modelId, yearId).getNumber();
        filterOrgsByMergeStruct(new FilterOrgStructParam(modelId, sceneId, yearNum, periodId), orgs);
    }

    /** 组织编码 -> 该财年期间生效的名称（取期末前最后一次名称变更，没有变更时为成员名称） */
    public static Map<String, String> getOrgNameByFYAndPeriod(String modelNum, java.util.Collection<String> orgNums, String yearNum,
            String periodNum, long sceneId) {
        Map<String, String> names = new HashMap<>(16);
        if (orgNums == null || orgNums.isEmpty()) {
            return names;
        }
        long modelId = MemberReader.findModelIdByNum(modelNum);
        DynamicObject period = QueryServiceHelper.queryOne("bcm_periodmembertree", "id",
                new QFilter[]{new QFilter("model", "=", modelId).and("number", "=", periodNum)});
        // If the period member is not found or cannot be recognized, no end bound applies and the
        // latest record wins.
        Date[] range = period == null ? null : getPeriodRange(modelId, yearNum, period.getLong("id"));
        Map<String, Date> effective = new HashMap<>(16);
        // One row comes back per name change record of each organization, so the same organization
        // can appear several times.
        for (DynamicObject row : QueryServiceHelper.query("bcm_entitymembertree",
                "number,name,namechangerds.namerds,namechangerds.nameeffdate",
                new QFilter[]{new QFilter("model", "=", modelId).and("number", "in", orgNums)})) {
            String number = row.getString("number");
            // The member's own name is the default, set from the first row seen for that number.
            names.putIfAbsent(number, row.getString("name"));
            Date eff = row.getDate("namechangerds.nameeffdate");
            String rdsName = row.getString("namechangerds.namerds");
            // A record counts only if it has a date and a non-empty name, is effective by the
            // period end, and is strictly later than the record chosen so far, so among equal
            // dates the first one seen is kept. Example: records effective 2023-03-01 "A" and
            // 2024-05-01 "B", with period 2024 Q1, give "A".
            if (eff != null && rdsName != null && !rdsName.isEmpty() && (range == null || !eff.after(range[1]))
                    && (effective.get(number) == null || eff.after(effective.get(number)))) {
                effective.put(number, eff);
                names.put(number, rdsName);
            }
        }
        return names;
    }

    /**
     * 组织（id, name, number, simplename, isleaf）在各财年期间有效的那些，名称取该期间生效的名称（后一个期间的覆盖前一个的），
     * 按 id
     */
    public static Map<Long, DynamicObject> getEffectiveOrgNameByPY(List<FilterOrgStructParam> params, List<Long> ids) {
        Map<Long, DynamicObject> result = new HashMap<>(16);
        if (ids == null || ids.isEmpty()) {
            return result;
        }
        // The rows are copied into a new list so that they can be filtered in place.
        List<DynamicObject> orgs = new ArrayList<>(QueryServiceHelper.query("bcm_entitymembertree", "id,name,number,simplename,isleaf",
                new QFilter[]{new QFilter("id", "in", ids)}));
        for (FilterOrgStructParam param : params) {
            // Filtering is cumulative: an organization stays only if it is valid in every period
            // in params.
            filterOrgsByMergeStruct(param, orgs);
            DynamicObject period = QueryServiceHelper.queryOne("bcm_periodmembertree", "number",
                    new QFilter[]{new QFilter("id", "=", param.getPeriodId())});
            // An unknown period skips renaming, but the filtering above still applies.
            if (period == null) {
                continue;
            }
            Set<String> numbers = new HashSet<>(orgs.size());
            orgs.forEach(org -> numbers.add(org.getString("number")));
            Map<String, String> names = getOrgNameByFYAndPeriod(MemberReader.findModelNumberById(param.getModelId()), numbers,
                    param.getYearNum(), period.getString("number"), param.getSceneId());
            // A name from a later param overwrites one from an earlier param.
            orgs.forEach(org -> {
                String name = names.get(org.getString("number"));
                if (name != null) {
                    org.set("name", name);
                }
            });
        }
        orgs.forEach(org -> result.put(org.getLong("id"), org));
        return result;
    }

    /** 组织行（number, name）在财年期间生效的名称；行为空时为空串 */
    public static String getEffOrgName(DynamicObject org, long modelId, long yearId, long periodId) {
        if (org == null) {
            return "";
        }
        DynamicObject year = QueryServiceHelper.queryOne("bcm_fymembertree", "number", new QFilter[]{new QFilter("id", "=", yearId)});
        DynamicObject period = QueryServiceHelper.queryOne("bcm_periodmembertree", "number", new QFilter[]{new QFilter("id", "=", periodId)});
        // If the year or period is not found, the row's own name is returned.
        if (year == null || period == null) {
            return org.getString("name");
        }
        String number = org.getString("number");
        // The row's name is used only when the number is not found in the model, since the lookup
        // already defaults to the member name.
        return getOrgNameByFYAndPeriod(MemberReader.findModelNumberById(modelId), java.util.Collections.singleton(number),
                year.getString("number"), period.getString("number"), 0L).getOrDefault(number, org.getString("name"));
    }

    /** 体系（id, number, name） */
    public static DynamicObject getModelFilter(long modelId) {
        return QueryServiceHelper.queryOne("bcm_model", "id,number,name", new QFilter[]{new QFilter("id", "=", modelId)});
    }

    /** 期间 id -> 期间成员（id, number, name） */
    public static Map<Long, DynamicObject> mapIdPeriod2Entity(long modelId) {
        Map<Long, DynamicObject> map = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bcm_periodmembertree", "id,number,name",
                new QFilter[]{new QFilter("model", "=", modelId)})) {
            map.put(row.getLong("id"), row);
        }
        return map;
    }

    /** 财年期间的首日（first）或末日；无法识别时为 null */
    public static Date getFilterDay(boolean first, DynamicObject model, String yearNum, DynamicObject period) {
        // The range end is the last millisecond of the period, not midnight of the last day.
        Date[] range = period == null ? null : getPeriodRange(model.getLong("id"), yearNum, period.getLong("id"));
        return range == null ? null : range[first ? 0 : 1];
    }

    /**
     * 体系起始日期：体系最早财年(FY+四位年份)的 1 月 1 日；没有财年成员时为 1900-01-01
     */
    public static Date getModelBeginDate(Object modelId) {
        int year = Integer.MAX_VALUE;
        for (DynamicObject fy : QueryServiceHelper.query("bcm_fymembertree", "number",
                new QFilter[]{new QFilter("model", "=", LongUtil.toLong(modelId))})) {
            String number = fy.getString("number");
            // Only numbers made of FY plus exactly four digits count. Example: FY2019 and FY2021
            // give January 1 2019.
            if (number != null && number.matches("FY\\d{4}")) {
                year = Math.min(year, Integer.parseInt(number.substring(2)));
            }
        }
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        // With no matching fiscal year, the start is 1900-01-01.
        calendar.set(year == Integer.MAX_VALUE ? 1900 : year, Calendar.JANUARY, 1);
        return calendar.getTime();
    }

    /**
     * 给定组织中在该财年期间无效的组织 id（生效日期晚于期末，或失效日期不晚于期初）
     */
    public static List<Long> getOrgsByVersion(long modelId, Long sceneId, String yearNum, Long periodId, List<Long> orgIds) {
        List<Long> invalid = new ArrayList<>();
        // A missing or zero period id yields no invalid organizations.
        if (orgIds == null || orgIds.isEmpty() || periodId == null || periodId == 0L) {
            return invalid;
        }
        Date[] range = getPeriodRange(modelId, yearNum, periodId);
        if (range == null) {
            return invalid;
        }
        for (DynamicObject row : QueryServiceHelper.query("bcm_entitymembertree", "id,effdate,expdate",
                new QFilter[]{new QFilter("id", "in", orgIds)})) {
            Date eff = row.getDate("effdate");
            Date exp = row.getDate("expdate");
            if ((eff != null && eff.after(range[1])) || (exp != null && !exp.after(range[0]))) {
                invalid.add(row.getLong("id"));
            }
        }
        return invalid;
    }

    /**
     * 业务变动记录的变动类型校验：“新增”只能是第一条，“禁用”只能是最后一条；通过时为空串
     */
    public static String checkChangetype(DynamicObjectCollection records, Object memberId, long modelId) {
        // Type "1" is allowed only at index 0 and type "9" only at the last index, and the first
        // violation's message is returned. Example: types 2 then 1 fail at the second record,
        // while 1, 2, 9 passes.
        for (int i = 0; i < records.size(); i++) {
            String type = records.get(i).getString("changetype");
            if ("1".equals(type) && i != 0) {
                return kd.bos.dataentity.resource.ResManager.loadKDString("新增类型的业务变动只能是第一条记录。", "EntityVersioningUtil_0", "fi-bcm-business");
            }
            if ("9".equals(type) && i != records.size() - 1) {
                return kd.bos.dataentity.resource.ResManager.loadKDString("禁用类型的业务变动只能是最后一条记录。", "EntityVersioningUtil_1", "fi-bcm-business");
            }
        }
        return "";
    }

    /**
     * 日期不能早于体系起始日期；通过时为空串
     */
    public static String checkModelDate(String modelId, Date date) {
        Date begin = getModelBeginDate(modelId);
        // A null date passes. A date equal to the start also passes, because only dates before it
        // are rejected.
        if (date != null && date.before(begin)) {
            return String.format(kd.bos.dataentity.resource.ResManager.loadKDString("日期不能早于体系起始日期%s。", "EntityVersioningUtil_2", "fi-bcm-business"),
                    new java.text.SimpleDateFormat("yyyy-MM-dd").format(begin));
        }
        return "";
    }

    /**
     * 去掉在情景、财年、期间下无效的组织，返回同一集合
     */
    public static DynamicObjectCollection filterOrgsByVersion(DynamicObjectCollection orgs, FilterOrgStructParam param) {
        // The collection is a list, so entries are removed in place and the same instance is
        // returned.
        filterOrgsByMergeStruct(param, orgs);
        return orgs;
    }

    /** 期间成员（id、编码、名称），不存在时为 null */
    public static DynamicObject getPeriodFilter(long periodId) {
        return kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_periodmembertree", "id,number,name",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "=", periodId)});
    }
}
