/*
 * Checks that the business rules run on a report save follow the process passed in. cell reads
 * FMONEY of one account of C01 at IRpt, FY2025, M_M01 and Current from cube CM01. The test reads
 * accounts 1001 and 1122, saves with two processes in turn, and expects their sum in account 1000
 * after the second.
 */
package kd.fi.bcm.formplugin.excel.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.StandInDatabase;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;

class ExcelActionHelperTest {

    @AfterEach
    void resetData() {
        StandInDatabase.reset();
    }

    private static BigDecimal cell(String account) {
        SelectCommandInfo q = new SelectCommandInfo();
        q.addDims("Account");
        q.addMeasures("FMONEY");
        q.addFilter("Entity", "C01");
        q.addFilter("Process", "IRpt");
        q.addFilter("Account", account);
        q.addFilter("Year", "FY2025");
        q.addFilter("Period", "M_M01");
        q.addFilter("ChangeType", "Current");
        List<Map<String, Object>> rows = new OlapCommand("CM01").executeReader(q);
        // An empty result gives null, which the test reads as "not written".
        return rows.isEmpty() ? null : (BigDecimal) rows.get(0).get("FMONEY");
    }

    private static Map<String, Object> reportParam() {
        Map<String, Object> p = new HashMap<>();
        p.put("entityId", 1003L);
        p.put("entityNumber", "C01");
        p.put("scenarioId", 5002L);
        p.put("scenarioNmber", "MRpt");
        p.put("yearId", 3002L);
        p.put("yearNumber", "FY2025");
        p.put("periodId", 4011L);
        p.put("periodNumber", "M_M01");
        // 本位币：按组织的本位币执行
        p.put("currencyNumber", "EC");
        return p;
    }

    @Test
    void savingAReportRunsTheBizRulesOfItsProcessOnly() {
        StandInDatabase.start();
        // Summed before any rule runs: if 1001 held 10 and 1122 held 5, account 1000 is expected
        // to hold 15.
        BigDecimal expected = cell("1001").add(cell("1122"));
        Map<String, Object> p = reportParam();
        // 其他过程（合并层）没有规则：不写
        p.put("processId", 7004L);
        // Process 7004 has no rule, so account 1000 stays empty.
        ExcelActionHelper.execBizRuleWhenSave(100101L, "CM01", ApplicationTypeEnum.CM, p);
        assertNull(cell("1000"));
        p.put("processId", 7002L);
        // With process 7002 the rule writes the sum.
        ExcelActionHelper.execBizRuleWhenSave(100101L, "CM01", ApplicationTypeEnum.CM, p);
        // compareTo is used because BigDecimal.equals also compares scale, so 15.0 and 15.00 would
        // differ.
        assertEquals(0, expected.compareTo(cell("1000")));
    }
}
