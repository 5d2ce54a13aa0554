/*
 * Opens bcm_dimensionmanager for model 1, replays tree picks, row selections, operations and
 * confirm clicks, and checks the shown output along with the bcm_icmembertree and bcm_fymembertree
 * rows. The database is reset before each test, and seq reads a member's dseq.
 */
package kd.fi.bcm.formplugin.dimension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.StandInDatabase;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 维度管理（bcm_dimensionmanager）的往来组织维度：左树与成员列表，成员下移，删除经删除提示页确认。
 */
class ICEntityDisplayListTest {

    @BeforeEach
    void freshData() {
        StandInDatabase.reset();
    }

    private static int seq(long id) {
        return QueryServiceHelper.queryOne("bcm_icmembertree", "dseq", new QFilter("id", "=", id).toArray()).getInt("dseq");
    }

    @Test
    void internalCompanyListsMembersMovesDownAndDeletesAfterConfirm() {
        Map<String, Object> params = new HashMap<>();
        params.put("KEY_MODEL_ID", 1L);
        // Tree node 20 is picked, and row 2 is moved down. Row 2 is then selected again, so the
        // member deleted after confirming is whichever member holds row 2 after the move; the
        // asserts expect 11004 to be gone.
        Launcher l = Launcher.open("bcm_dimensionmanager", params).play("tree:treeviewap:20",
                "rows:billlistap:2", "op:baritemdowm", "rows:billlistap:2", "item:toolbarap:baritemdel", "click:btn_ok");
        assertTrue(l.shown().contains("tree: treeleft + 往来组织 (11001) children 1"), l.shown().toString());
        // The content shows the member number followed by its name, written as HTML numeric
        // character references.
        assertTrue(l.shown().contains("text: fcontent = C02 &#23376;&#20844;&#21496;&#20108;"), l.shown().toString());
        assertTrue(l.shown().contains("success: 删除成功。"), l.shown().toString());
        assertFalse(QueryServiceHelper.exists("bcm_icmembertree", 11004L));
        // After the move down, member 11003 has a dseq greater than 2.
        assertTrue(seq(11003L) > 2, "C01 moved below C02: " + seq(11003L));
    }

    @Test
    void otherDimensionsOpenTheirOwnMemberFormFromTheLink() {
        Map<String, Object> params = new HashMap<>();
        params.put("KEY_MODEL_ID", 1L);
        // On node 13 the number link of row 1 opens the fiscal year form, where the name is
        // changed, saved and closed. On node 11 the link of row 2 opens the entity member form.
        Launcher l = Launcher.open("bcm_dimensionmanager", params).play("tree:treeviewap:13", "link:billlistap2:number:1",
                "set:name=二〇二五年", "op:save", "close", "tree:treeviewap:11", "link:billlistap2:number:2");
        assertTrue(l.shown().contains("== open bcm_fymember FYMemberEdit"), l.shown().toString());
        assertEquals("二〇二五年", QueryServiceHelper.queryOne("bcm_fymembertree", "name", new QFilter("id", "=", 3002L).toArray()).getString("name"));
        assertTrue(l.shown().contains("== open bcm_entitymember EntityMemberEdit"), l.shown().toString());
        // By this point the view is the entity member form opened last.
        assertEquals("C01", l.view().getModel().getValue("number"));
    }

    @Test
    void otherDimensionsDeleteTheMembersConfirmedOnTheTipPage() {
        Map<String, Object> params = new HashMap<>();
        params.put("KEY_MODEL_ID", 1L);
        // Row 2 of the node 13 list is deleted after its tip page is confirmed.
        Launcher l = Launcher.open("bcm_dimensionmanager", params).play("tree:treeviewap:13", "rows:billlistap2:2",
                "item:toolbarap:baritemdel", "click:btn_ok");
        assertTrue(l.shown().contains("success: 删除成功。"), l.shown().toString());
        assertFalse(QueryServiceHelper.exists("bcm_fymembertree", 3003L));
    }
}
