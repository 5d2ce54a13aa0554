/*
 * Tests the extended-data table adjustment form. params builds the custom parameters for one
 * selected cell under account 1122 with the given customer, and byte-serializes the list values.
 * Each row shows the before, non-table, adjustment and after amounts. Editing the adjustment or
 * the after value recomputes the other, and save writes the adjustment to a bcm_extenddata record.
 */
package kd.fi.bcm.formplugin.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.StandInDatabase;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * 拓展数据表式调整（bcm_tableadjustment_exten）：按所选单元格列出调整前、非表式调整、确认调整与调整后数，保存确认调整数。
 */
class ExtenTableAdjustPluginTest {

    private static Map<String, Object> params(String customer) {
        // LinkedHashMap keeps Account, P1CUST, P1AMT in the order listed in sortCol. P1AMT is left
        // empty as the amount column.
        Map<String, String> cell = new LinkedHashMap<>();
        cell.put("Account", "1122");
        cell.put("P1CUST", customer);
        cell.put("P1AMT", "");
        List<Map<String, String>> cells = new ArrayList<>();
        cells.add(cell);
        // Fixes the members shared by every cell; sortPVDim lists the same seven dimensions in
        // order.
        Map<String, String> common = new HashMap<>();
        common.put("Entity", "C01");
        common.put("Scenario", "MRpt");
        common.put("Year", "FY2025");
        common.put("Period", "M_M01");
        common.put("Currency", "CNY");
        common.put("Process", "EIRpt");
        common.put("AuditTrail", "EntityInput");
        Map<String, Object> p = new HashMap<>();
        p.put("model", 1L);
        p.put("cube", "CM01");
        p.put("selectDimCell", cells);
        p.put("commonMember", common);
        // Each list is wrapped in a new ArrayList before serialization, while extcols is sent as a
        // String array.
        p.put("sortPVDim", ObjectSerialUtil.toByteSerialized(new ArrayList<>(Arrays.asList("Entity", "Scenario", "Year", "Period", "Currency", "Process", "AuditTrail"))));
        p.put("extModelNumber", "P1EM");
        p.put("extGroupr", "P1EG");
        p.put("selects", ObjectSerialUtil.toByteSerialized(new ArrayList<>(Arrays.asList("P1AMT"))));
        p.put("sortCol", ObjectSerialUtil.toByteSerialized(new ArrayList<>(Arrays.asList("Account", "P1CUST", "P1AMT"))));
        p.put("floatDimNums", ObjectSerialUtil.toByteSerialized(new ArrayList<>(Arrays.asList("Account"))));
        p.put("extcols", ObjectSerialUtil.toByteSerialized(new String[]{"P1CUST", "P1AMT"}));
        p.put("parentOrgNum", "G01");
        return p;
    }

    private static DynamicObjectCollection adjustments(String customer) {
        // Adjustment records of extended model 190021 under process RAdj and audit trail CWP,
        // filtered by customer. numext1 holds the adjustment amount.
        return QueryServiceHelper.query("bcm_extenddata", "id,numext1", new QFilter[]{new QFilter("extmodel", "=", 190021L),
                new QFilter("fprocess", "=", "RAdj"), new QFilter("faudittrail", "=", "CWP"), new QFilter("textext1", "=", customer)});
    }

    @BeforeEach
    void freshData() {
        // Reset is needed because saving writes bcm_extenddata.
        StandInDatabase.reset();
    }

    @Test
    void changedAdjustmentIsShownAndSavedOnItsRecord() {
        Launcher l = Launcher.open("bcm_tableadjustment_exten", params("KH01"));
        // The after value is the sum of the other three: 100 + 10 + 20 = 130. adjid 190103 ties
        // the row to its existing adjustment record.
        assertTrue(l.shown().contains("entry: entryentity[0] = {Account=1122, P1CUST=KH01, P1AMT=100, P1AMTwithout=10, P1AMTadjsuffix=20,"
                + " P1AMTaftersuffix=130, adjid=190103, key=KH01}"), l.shown().toString());
        // Raising the adjustment to 25 gives 100 + 10 + 25 = 135.
        l.play("rows:entryentity:0", "set:entryentity.P1AMTadjsuffix[0]=25");
        assertTrue(l.shown().stream().anyMatch(s -> s.contains("P1AMTadjsuffix=25, P1AMTaftersuffix=135")), l.shown().toString());
        l.play("click:btn_save");
        assertTrue(l.shown().contains("returned: true"), l.shown().toString());
        DynamicObjectCollection rows = adjustments("KH01");
        assertEquals(1, rows.size());
        // compareTo ignores the scale of the stored decimal. A single row shows the existing
        // record was updated rather than a second one added.
        assertEquals(0, new BigDecimal("25").compareTo(rows.get(0).getBigDecimal("numext1")));
    }

    @Test
    void afterValueOfANewRowGivesTheAdjustmentThatIsAdded() {
        // KH02 has no amounts, so setting the after value to 40 yields an adjustment of 40. Saving
        // must then add exactly one record with numext1 40.
        Launcher l = Launcher.open("bcm_tableadjustment_exten", params("KH02"))
                .play("rows:entryentity:0", "set:entryentity.P1AMTaftersuffix[0]=40");
        assertTrue(l.shown().stream().anyMatch(s -> s.contains("P1AMTadjsuffix=40, P1AMTaftersuffix=40")), l.shown().toString());
        l.play("click:btn_save");
        DynamicObjectCollection rows = adjustments("KH02");
        assertEquals(1, rows.size());
        assertEquals(0, new BigDecimal("40").compareTo(rows.get(0).getBigDecimal("numext1")));
    }
}
