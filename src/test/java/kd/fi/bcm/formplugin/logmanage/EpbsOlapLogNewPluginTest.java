package kd.fi.bcm.formplugin.logmanage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.StandInDatabase;
import kd.bos.launcher.Launcher;

/**
 * 多维数据日志（bcm_olap_log_msg）：按维度成员（成员F7选择）、流水标识查询模型 CM01 的多维数据操作日志。
 */
class EpbsOlapLogNewPluginTest {

    private static Launcher open() {
        Map<String, Object> params = Collections.singletonMap("KEY_MODEL_ID", 1L);
        return Launcher.open("bcm_olap_log_msg", params);
    }

    /** Picks the members of these numbers in the open member F7 and confirms. */
    private static Launcher pick(Launcher l, String... numbers) {
        // Each number is matched to its row index in the open F7; a number not in the list fails
        // the test and names the rows.
        List<String> rows = l.view().getModel().getEntryEntity("entryentity").stream().map(r -> r.getString("number")).collect(Collectors.toList());
        int[] selected = new int[numbers.length];
        for (int i = 0; i < numbers.length; i++) {
            selected[i] = rows.indexOf(numbers[i]);
            assertTrue(selected[i] >= 0, numbers[i] + " not in " + rows);
        }
        return l.rows("entryentity", selected).click("btnok");
    }

    /** The values of the log rows found (one per cell written). */
    private static List<String> found(Launcher l) {
        // Each row becomes "value|type" and the list is sorted, so comparisons do not depend on
        // list order.
        return l.root().getModel().getEntryEntity("entryentity").stream().map(r -> r.getString("value") + "|" + r.getString("optypedesc"))
                .sorted().collect(Collectors.toList());
    }

    @BeforeEach
    void freshData() {
        StandInDatabase.reset();
    }

    @Test
    void searchListsTheModelsLogWithTexts() {
        Launcher l = open().click("btn_search");
        // The data holds four log rows for the model.
        assertEquals(4, l.root().getModel().getEntryRowCount("entryentity"), l.shown().toString());
        Map<String, DynamicObject> byType = l.root().getModel().getEntryEntity("entryentity").stream()
                .collect(Collectors.toMap(r -> r.getString("optypedesc"), r -> r));
        // an operation type from the form that wrote (merge), a form without a type gives the business rule
        assertEquals("合并控制", byType.get("合并").getString("optargetdesc"));
        assertEquals("多维数据操作日志", byType.get("业务规则").getString("optargetdesc"));
        assertEquals("报表保存", byType.get("报表保存").getString("opname"));
        assertTrue(byType.get("报表保存").getString("members").contains("Account=1001 库存现金"));
        // The entity F7 field is sent metadata that carries ctlTips.
        assertTrue(l.shown().stream().anyMatch(s -> s.startsWith("metadata: f7_entity ") && s.contains("ctlTips")), l.shown().toString());
    }

    @Test
    void membersPickedThroughTheF7NarrowTheSearch() {
        Launcher l = open().click("f7_account");
        assertTrue(l.shown().contains("tree: treeview + Account 科目 (2001) children 2"), l.shown().toString());
        pick(l, "BS");
        // After the pick, the field shows the member's name, not its number.
        assertEquals("资产负债表", l.root().getModel().getValue("f7_account"));
        // the currency F7 leaves out DC/PC/EC and takes one member only
        l.click("f7_currency");
        // The check below reads the currency F7's own rows before any pick.
        List<String> currencies = l.view().getModel().getEntryEntity("entryentity").stream().map(r -> r.getString("number")).collect(Collectors.toList());
        assertTrue(!currencies.contains("EC") && currencies.contains("USD"), currencies.toString());
        // Picking two currencies is refused with a tip, and the F7 stays open for the next pick.
        pick(l, "CNY", "USD");
        assertTrue(l.messages().contains("tip: 只能选择一个成员。"), l.messages().toString());
        pick(l, "USD").click("btn_search");
        // BS is not a leaf: its leaves (1001, 1122) are searched; only the adjustment is in USD
        assertEquals(Collections.singletonList("20|调整抵销"), found(l));
    }

    @Test
    void entityIsSearchedOnItsRelationMembersUnlessTheProcessIsAnEntityProcess() {
        // View 14001 is set on the entity F7 before picking.
        Launcher l = open().click("f7_entity").set("view", 14001L);
        pick(l, "C01").click("btn_search");
        // no process: C01 and its relation member G01_C01 (the merge)
        assertEquals(3, found(l).size(), found(l).toString());
        l.click("f7_process");
        pick(l, "IRpt").click("btn_search");
        // IRpt is stored as ERpt, C01 only
        assertEquals(java.util.Arrays.asList("100|报表保存", "50|业务规则"), found(l));
    }

    @Test
    void historySearchFollowsTheTransactionTag() {
        // optype "1" is set but does not narrow the history search; only transaction TX680003
        // does.
        Launcher l = open().set("optype", "1").set("history", true).set("transactiontag", "TX680003").click("btn_search");
        // the history search keeps to the transaction, whatever the operation type
        assertEquals(java.util.Arrays.asList("100|合并", "50|业务规则"), found(l));
        l.set("history", false).click("btn_search");
        // Without history, the same settings leave only the report-save row.
        assertEquals(java.util.Arrays.asList("100|报表保存"), found(l));
    }
}
