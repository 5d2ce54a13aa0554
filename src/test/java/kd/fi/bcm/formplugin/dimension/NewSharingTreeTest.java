/*
 * Shares a member of user-defined dimension 23 under another node through the sharing list form,
 * reads back the stored copy, then tries the same share again. open() passes the model id, the
 * dimension id, number and name, and the member entity. The fixture is reset after each test so
 * that the saved share does not reach other tests.
 */
package kd.fi.bcm.formplugin.dimension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.StandInDatabase;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class NewSharingTreeTest {

    private static Launcher open() {
        Map<String, Object> params = new HashMap<>();
        params.put("KEY_MODEL_ID", "1");
        params.put("dimensionId", "23");
        params.put("memberentity", "bcm_userdefinedmembertree");
        params.put("dimensionname", "多准则");
        params.put("dimensionnumber", "MultiGAAP");
        return Launcher.open("bcm_sharinglist", params);
    }

    @AfterEach
    void resetData() {
        StandInDatabase.reset();
    }

    @Test
    void sharedMemberIsSavedUnderTheTargetOnceOnly() {
        // start() followed by reset() gives this test fresh data before it writes.
        StandInDatabase.start();
        StandInDatabase.reset();
        // Row 3 of the source tree is moved under target 640301 with btngo and saved with bar_add.
        Launcher l = open().play("rows:treeentryentity:3", "tree:treeright:640301", "click:btngo", "click:bar_add");
        assertTrue(l.messages().contains("success: 操作成功。"), l.shown().toString());
        // The stored share is looked up by parent 640301 and number MG63A. It must have storage
        // type 3, copyfrom 640302 and a long number that passes through MG63G.
        DynamicObject share = QueryServiceHelper.queryOne("bcm_userdefinedmembertree", "storagetype,copyfrom,longnumber",
                new QFilter[] {new QFilter("parent", "=", 640301L), new QFilter("number", "=", "MG63A")});
        assertEquals("3", share.getString("storagetype"));
        assertEquals(640302L, share.getLong("copyfrom"));
        assertEquals("MultiGAAP!MG63G!MG63A", share.getString("longnumber"));

        // A new form repeats the move without saving and must report zero shareable rows, because
        // MG63A already sits under the target.
        Launcher again = open().play("rows:treeentryentity:3", "tree:treeright:640301", "click:btngo");
        assertTrue(again.messages().contains("tip: 可共享0条。MG63A 在目标节点下已存在，不能重复共享。"), again.shown().toString());
    }
}
