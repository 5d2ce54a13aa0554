/*
 * Opens the intercompany history page with serialized field definitions and one selected trade
 * row, then checks the rows a refresh lists and the failure when no fields are given. The params
 * helper builds three fields bound to internalcompany, textext1 and numext1. It also builds one
 * query row keyed by the first two, serializes both, and adds the model, entity, scenario, year,
 * period, currency and data model.
 */
package kd.fi.bcm.formplugin.innertrade.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.launcher.Launcher;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * 内部交易历史数据（bcm_intrhistory）：按所选交易行的键值列出各期的调整数据，往来组织列显示编码与名称。
 */
class IntrHistoryPluginTest {

    private static Map<String, Object> params(boolean withFields) {
        IntrField ic = new IntrField(1L, "internalcompany", "往来组织", "5");
        ic.setShowType("F7");
        ic.setBoundField("internalcompany");
        // Only the intercompany field has F7 display and dimension info, which lets its column
        // show number and name together.
        ic.setDimInfo(Tuple.create(20L, "InternalCompany", "bcm_icmembertree"));
        IntrField no = new IntrField(2L, "textext1", "交易号", "5");
        no.setBoundField("textext1");
        IntrField amount = new IntrField(3L, "numext1", "金额", "2");
        amount.setBoundField("numext1");
        List<Map<String, Object>> queryData = new ArrayList<>();
        // The selected row holds only the key values C02 and T001; the amount 100 comes back from
        // the stored history.
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("internalcompany", "C02");
        row.put("textext1", "T001");
        queryData.add(row);
        Map<String, Object> p = new HashMap<>();
        p.put("KEY_MODEL_ID", 1L);
        p.put("entity", 1003L);
        p.put("scenario", 5002L);
        p.put("year", 3002L);
        p.put("period", 4011L);
        p.put("currency", 6005L);
        p.put("datamodel", "P7IM");
        p.put("queryData", ObjectSerialUtil.toByteSerialized(queryData));
        // Leaving the fields out builds the parameters for the failing open case.
        if (withFields) {
            p.put("fields", ObjectSerialUtil.toByteSerialized(new ArrayList<>(Arrays.asList(ic, no, amount))));
        }
        return p;
    }

    @Test
    void refreshListsTheTradeHistoryByPeriod() {
        Launcher l = Launcher.open("bcm_intrhistory", params(true)).play("item:toolbarap:refresh");
        // lastIndexOf picks the list printed by the refresh, and the next two shown lines are its
        // rows.
        int at = l.shown().lastIndexOf("list: billlistap 2 rows");
        assertTrue(at > 0, l.shown().toString());
        assertEquals("  870102 {year=2025年, period=1月, internalcompany=C02 子公司二, textext1=T001, numext1=100, modelnumber=CM01}", l.shown().get(at + 1));
        // Rows come in period order: row 870102 for period 1 first, then row 870101 for period 2,
        // so id order is not the listing order.
        assertTrue(l.shown().get(at + 2).startsWith("  870101 {year=2025年, period=2月,"), l.shown().toString());
    }

    @Test
    void missingFieldsStopTheOpen() {
        // Without fields the open itself throws KDBizException with this message.
        assertEquals("未找到字段信息，请检查数据。",
                assertThrows(KDBizException.class, () -> Launcher.open("bcm_intrhistory", params(false))).getMessage());
    }
}
