/*
 * Checks two rules. Excel addresses convert to zero-based coordinates and back. A cell's dimension
 * members are combined with report-level and page members: cell members win over both, and page
 * members win over the common report ones. A flag can instead pin the organization to the report's
 * own.
 */
package kd.fi.bcm.spread;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.business.chkcheck.model.DimensionCombination;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;
import kd.fi.bcm.spread.util.SpreadMemberUtil;

/**
 * 校验报表定位与附件依赖的规则：单元格地址换算、单元格维度组合（单元格成员优先，组织可固定取报表组织）
 */
class SpreadCellRulesTest {

    @Test
    void excelAddressAndCoordinatesConvertBothWays() {
        // B3 gives x 1 (column B) and y 2 (row 3), both counted from zero. AA1 gives column 26,
        // and (27, 9) converts back to AB10.
        assertEquals(2, ExcelUtils.pos2Point("B3").y);
        assertEquals(1, ExcelUtils.pos2Point("B3").x);
        assertEquals(26, ExcelUtils.pos2X("AA1"));
        assertEquals("AB10", ExcelUtils.xy2Pos(27, 9));
    }

    @Test
    void cellCombinationTakesCellMembersOverReportAndPage() {
        Cell cell = new Cell(1, 1);
        Dimension account = new Dimension("科目", "Account", "bcm_accountmembertree");
        Dimension entity = new Dimension("组织", "Entity", "bcm_entitymembertree");
        cell.setMemberToUserObject(Arrays.asList(new DimMember("货币资金", "1001", null, account), new DimMember("C02", "C02", null, entity)));
        Map<DimTypesEnum, Object> common = new EnumMap<>(DimTypesEnum.class);
        common.put(DimTypesEnum.ENTITY, "C01");
        common.put(DimTypesEnum.PERIOD, "M_M01");
        Map<String, String> page = new HashMap<>();
        page.put("Process", "IRpt");
        page.put("Period", "M_M02");

        DimensionCombination dc = new DimensionCombination(1L);
        dc.putAll(SpreadMemberUtil.getCellDimMemberMap(page, null, common, cell, 1L, false));
        // Account and Entity come from the cell, with C02 overriding the common C01. Period M_M02
        // comes from the page, overriding the common M_M01. Process exists only on the page.
        assertEquals("Account|1001,Entity|C02,Period|M_M02,Process|IRpt", dc.getDimensionCombineStr());
        // With the last flag true, Entity falls back to the common C01 even though the cell holds
        // C02.
        assertEquals("C01", SpreadMemberUtil.getCellDimMemberMap(page, null, common, cell, 1L, true).get("Entity"));
    }
}
