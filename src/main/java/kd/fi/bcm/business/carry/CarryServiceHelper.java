/*
 * Copies money values from the previous fiscal year's last period into a target year and period of
 * an OLAP model. Both entry points find the previous year by its digits and the last period by the
 * period prefix, read FMONEY for every non-time dimension with the source year and period as
 * filters, gather the rows into a CellSet, and save them with the target year and period fixed.
 * carryYear also turns Closing into Opening and throws when no source exists; carry keeps change
 * types and returns 0 instead.
 */
package kd.fi.bcm.business.carry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.PeriodUtils;

/**
 * 结转
 */
public class CarryServiceHelper {

    /**
     * Number of the change-type dimension, dropped from the cell key in carryYear but kept in
     * carry.
     */
    private static final String CHANGE_TYPE = "ChangeType";

    private CarryServiceHelper() {
    }

    /**
     * 年初结转：把组织上年末期(同类期间的最后一期)的期末数(变动类型 Closing)写为本年该期间的期初数(变动类型 Opening)。
     * 返回写入的单元格数。
     */
    public static int carryYear(long modelId, long scenarioId, long yearId, long periodId, Set<Long> orgIds) {
        String modelNum = MemberReader.findModelNumberById(modelId);
        String yearNum = MemberReader.findFyMemberById(modelNum, yearId).getNumber();
        String periodNum = MemberReader.findPeriodMemberById(modelNum, periodId).getNumber();
        String lastYearNum = findLastYear(modelId, yearNum);
        // Only the first part from splitPeriod is used, so the source is the highest-numbered
        // period of the same kind as the target, not the same period of last year.
        String lastPeriodNum = findLastPeriod(modelId, PeriodUtils.splitPeriod(periodNum)[0]);
        // Either lookup failing stops the carry with a business exception naming the target year.
        if (lastYearNum == null || lastPeriodNum == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s没有上一财年，无法结转。", "CarryServiceHelper_0",
                    "fi-bcm-business"), yearNum));
        }
        List<String> orgNums = new ArrayList<>(orgIds.size());
        // Ids that resolve to the not-found node are dropped silently; if none remain, nothing is
        // read or written.
        for (Long orgId : orgIds) {
            IDNumberTreeNode org = MemberReader.findEntityMemberById(modelNum, orgId);
            if (org != IDNumberTreeNode.NotFoundTreeNode) {
                orgNums.add(org.getNumber());
            }
        }
        if (orgNums.isEmpty()) {
            return 0;
        }
        List<String> dims = new ArrayList<>();
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "number", new QFilter[]{new QFilter("model", "=", modelId)}, "dseq")) {
            dims.add(dim.getString("number"));
        }
        // Year, Period and ChangeType are fixed on both read and write, so only the remaining
        // dimensions form each cell's key.
        List<String> cellDims = new ArrayList<>(dims);
        cellDims.remove("Year");
        cellDims.remove("Period");
        cellDims.remove(CHANGE_TYPE);
        SelectCommandInfo select = new SelectCommandInfo();
        select.addDims(cellDims.toArray(new String[0]));
        select.addMeasures("FMONEY");
        select.addFilter("Entity", orgNums.toArray(new String[0]));
        select.addFilter("Scenario", MemberReader.findScenaMemberById(modelNum, scenarioId).getNumber());
        select.addFilter("Year", lastYearNum);
        select.addFilter("Period", lastPeriodNum);
        select.addFilter(CHANGE_TYPE, "Closing");
        OlapCommand command = new OlapCommand(modelNum);
        CellSet cells = new CellSet(cellDims.toArray(new String[0]), new String[]{"FMONEY"});
        // Each row's members are read in cellDims order so they line up with the CellSet's
        // dimension order.
        for (Map<String, Object> row : command.executeReader(select)) {
            String[] members = new String[cellDims.size()];
            for (int i = 0; i < members.length; i++) {
                members[i] = (String) row.get(cellDims.get(i));
            }
            cells.set(members, "FMONEY", row.get("FMONEY"));
        }
        SaveCommandInfo save = new SaveCommandInfo();
        save.setDimensions(cellDims);
        save.setMeasures(new String[]{"FMONEY"});
        // Read rows keep every other member, so each Closing value lands on the same cell with the
        // target year, target period and Opening.
        save.addFixedDimension("Year", yearNum);
        save.addFixedDimension("Period", periodNum);
        save.addFixedDimension(CHANGE_TYPE, "Opening");
        return command.executeSave(save, cells);
    }

    /** 年份数字小1的财年编码 */
    private static String findLastYear(long modelId, String yearNum) {
        // Non-digits are stripped before comparing, e.g. FY2024 gives 2024 and matches the first
        // leaf year whose digits are 2023. A digit run beyond the int range makes parseInt throw.
        String digits = yearNum.replaceAll("\\D", "");
        if (digits.isEmpty()) {
            return null;
        }
        String last = String.valueOf(Integer.parseInt(digits) - 1);
        for (DynamicObject fy : QueryServiceHelper.query("bcm_fymembertree", "number",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("isleaf", "=", Boolean.TRUE)})) {
            if (last.equals(fy.getString("number").replaceAll("\\D", ""))) {
                return fy.getString("number");
            }
        }
        return null;
    }

    /** 同类期间(前缀相同)中序号最大的期间编码 */
    private static String findLastPeriod(long modelId, String prefix) {
        String last = null;
        // max starts at 0, so only periods whose second part parses above 0 can win; an empty
        // second part is skipped, and on equal numbers the first found is kept.
        int max = 0;
        for (DynamicObject period : QueryServiceHelper.query("bcm_periodmembertree", "number",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("isleaf", "=", Boolean.TRUE)})) {
            String[] parts = PeriodUtils.splitPeriod(period.getString("number"));
            if (prefix.equals(parts[0]) && !parts[1].isEmpty() && Integer.parseInt(parts[1]) > max) {
                max = Integer.parseInt(parts[1]);
                last = period.getString("number");
            }
        }
        return last;
    }

    /**
     * 按模板结转：上年末期中所给组织、科目、变动类型的数据复制到本年所给期间（币种、其余维度成员不变）。返回写入的单元格数。
     */
    public static int carry(CarryContext ctx) {
        long modelId = ctx.getModel().p1;
        String lastYearNum = findLastYear(modelId, ctx.getYear().p2);
        String lastPeriodNum = findLastPeriod(modelId, PeriodUtils.splitPeriod(ctx.getPeriod().p2)[0]);
        // Unlike carryYear, a missing source year or period or an empty entity set ends with 0
        // rather than an exception.
        if (lastYearNum == null || lastPeriodNum == null || ctx.getEntities().isEmpty()) {
            return 0;
        }
        List<String> cellDims = new ArrayList<>();
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "number", new QFilter[]{new QFilter("model", "=", modelId)}, "dseq")) {
            cellDims.add(dim.getString("number"));
        }
        // ChangeType stays in the key here, so each change type is copied onto itself; only year
        // and period move.
        cellDims.remove("Year");
        cellDims.remove("Period");
        SelectCommandInfo select = new SelectCommandInfo();
        select.addDims(cellDims.toArray(new String[0]));
        select.addMeasures("FMONEY");
        select.addFilter("Entity", ctx.getEntities().toArray(new String[0]));
        select.addFilter("Account", ctx.getAccounts().toArray(new String[0]));
        select.addFilter(CHANGE_TYPE, ctx.getChangeTypes().toArray(new String[0]));
        select.addFilter("Scenario", ctx.getScenario().p2);
        // Currency is filtered only when it is given with a number; otherwise all currencies are
        // copied.
        if (ctx.getCurrency() != null && ctx.getCurrency().p2 != null) {
            select.addFilter("Currency", ctx.getCurrency().p2);
        }
        select.addFilter("Year", lastYearNum);
        select.addFilter("Period", lastPeriodNum);
        OlapCommand command = new OlapCommand(ctx.getModel().p2);
        CellSet cells = new CellSet(cellDims.toArray(new String[0]), new String[]{"FMONEY"});
        for (Map<String, Object> row : command.executeReader(select)) {
            String[] members = new String[cellDims.size()];
            for (int i = 0; i < members.length; i++) {
                members[i] = (String) row.get(cellDims.get(i));
            }
            cells.set(members, "FMONEY", row.get("FMONEY"));
        }
        // An empty read skips the save call entirely.
        if (cells.getCount() == 0) {
            return 0;
        }
        SaveCommandInfo save = new SaveCommandInfo();
        save.setDimensions(cellDims);
        save.setMeasures(new String[]{"FMONEY"});
        save.addFixedDimension("Year", ctx.getYear().p2);
        save.addFixedDimension("Period", ctx.getPeriod().p2);
        return command.executeSave(save, cells);
    }
}
