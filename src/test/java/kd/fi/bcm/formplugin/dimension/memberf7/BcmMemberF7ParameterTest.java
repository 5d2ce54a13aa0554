/*
 * Opens the member F7 from fields of the multidimensional data log form of model 1 and checks the
 * members and trees it shows. openF7 opens the log form and clicks a field, and members reads the
 * number of each grid row from the view's model. One test covers the entity F7 and its view
 * filter, the other the change-type property tree and the intercompany tree, opened one after the
 * other on the same launcher.
 */
package kd.fi.bcm.formplugin.dimension.memberf7;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.StandInDatabase;
import kd.bos.launcher.Launcher;

/**
 * 成员F7（bcm_memberf7，由多维数据日志的维度字段打开）：组织按视图（合并方案）过滤，自定义属性树，往来组织树。
 */
class BcmMemberF7ParameterTest {

    private static Launcher openF7(String f7Key) {
        return Launcher.open("bcm_olap_log_msg", Collections.singletonMap("KEY_MODEL_ID", 1L)).click(f7Key);
    }

    private static List<String> members(Launcher l) {
        // Reads from the model, not the shown text, so the list keeps the grid's row order.
        return l.view().getModel().getEntryEntity("entryentity").stream().map(r -> r.getString("number")).collect(Collectors.toList());
    }

    @BeforeEach
    void freshData() {
        // Only reset runs here; this class never calls start.
        StandInDatabase.reset();
    }

    @Test
    void entityF7ListsTheMembersOfTheChosenViewOnly() {
        // CM01 has no DefaultScheme: the F7 opens on no view and lists no organisation until a view is chosen
        Launcher l = openF7("f7_entity");
        assertTrue(l.shown().contains("visible: true view"), l.shown().toString());
        assertEquals(Collections.emptyList(), members(l));
        // Choosing view 14001 fills the list with G01, C01 and C02 and roots the tree at Entity
        // 1001 with one child.
        l.set("view", 14001L);
        assertTrue(members(l).containsAll(java.util.Arrays.asList("G01", "C01", "C02")), members(l).toString());
        assertTrue(l.shown().contains("tree: treeview + Entity 组织 (1001) children 1"), l.shown().toString());
    }

    @Test
    void treesOfCustomPropertiesAndIntercompany() {
        Launcher l = openF7("f7_changetype");
        assertTrue(l.shown().contains("tree: propertytree + P6FKIND 变动性质 (680201) children 2"), l.shown().toString());
        // The change-type F7 hides the view field that the entity F7 shows.
        assertTrue(l.shown().contains("visible: false view"), l.shown().toString());
        // btncancel closes the change-type F7 before the intercompany F7 is opened.
        l.click("btncancel").click("f7_internalcompany");
        // The child count after the root label is left open.
        assertTrue(l.shown().stream().anyMatch(s -> s.startsWith("tree: treeview + ICEntity 往来组织 (11001) children ")), l.shown().toString());
        assertTrue(members(l).contains("ICNone"), members(l).toString());
    }
}
