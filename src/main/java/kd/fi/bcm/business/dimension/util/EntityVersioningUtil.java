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
import kd.fi.bcm.common.util.PeriodUtils;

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
        for (DynamicObject row : QueryServiceHelper.query("bcm_entitymembertree", "id,effdate,expdate",
                new QFilter[]{new QFilter("id", "in", ids)})) {
            dates.put(row.getLong("id"), new Date[]{row.getDate("effdate"), row.getDate("expdate")});
        }
        orgs.removeIf(org -> {
            Date[] effExp = dates.get(org.getLong("id"));
            if (effExp == null) {
                return false;
            }
            return (effExp[0] != null && effExp[0].after(range[1])) || (effExp[1] != null && !effExp[1].after(range[0]));
        });
    }

    /**
     * 财年期间的起止日期：财年编码取年份数字，期间按 M(月)/Q(季)/HF(半年)/Y(年) 取序号；无法识别时为null
     */
    private static Date[] getPeriodRange(long modelId, String yearNum, long periodId) {
        String yearDigits = yearNum == null ? "" : yearNum.replaceAll("\\D", "");
        String periodNum = MemberReader.findPeriodMemberById(modelId, periodId).getNumber();
        if (yearDigits.isEmpty() || periodNum == null || periodNum.isEmpty()) {
            return null;
        }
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
            default:
                months = 1;
                break;
        }
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(Integer.parseInt(yearDigits), (index - 1) * months, 1);
        Date start = cal.getTime();
        cal.add(Calendar.MONTH, months);
        cal.add(Calendar.MILLISECOND, -1);
        return new Date[]{start, cal.getTime()};
    }

    /**
     * 组织节点中在该财年期间无效的节点id（生效日期晚于期末，或失效日期不晚于期初）
     */
    public static List<Long> filterVersionOrgTreeNodes(Map<Long, IDNumberTreeNode> nodes, long modelId, long sceneId, String yearNum, long periodId) {
        List<Long> invalid = new ArrayList<>();
        Date[] range = getPeriodRange(modelId, yearNum, periodId);
        if (range == null || nodes.isEmpty()) {
            return invalid;
        }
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
}
