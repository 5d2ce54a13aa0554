/*
 * Tests the member mapping sheets of DI scheme 380001 on the di_membermapping page. It covers
 * editing and saving a simple mapping, the row rules of the simple, combination and special
 * sheets, renumbering and export. Cells are addressed as row,column with rows from 0. Column 0
 * holds the target member number, column 2 the source number and column 3 the source name. Each
 * save is followed by the actionSave callback. The stored helper reads the bcm_issinglemap rows of
 * one dimension mapping.
 */
package kd.fi.bcm.formplugin.intergration.di;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.StandInDatabase;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 数据集成成员映射（di_membermapping）：方案 DI38 的简单、组合、特殊映射表格的录入与保存。
 */
class DIMemberMappingPluginTest {

    @BeforeEach
    @AfterEach
    void freshData() {
        // the page saves the user's selection and the mapping rows; later tests start from the demo data
        StandInDatabase.reset();
    }

    private static Launcher open() {
        return Launcher.open("di_membermapping", new HashMap<>()).play("set:scheme=380001");
    }

    /**
     * Keys rows by srcmembnumber. A combination row is keyed by its joined sources, such as
     * 1001,D01, and a special row with no source by *. A repeated source number would keep only
     * the last row read.
     */
    private static Map<String, DynamicObject> stored(long dimMapId) {
        Map<String, DynamicObject> rows = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bcm_issinglemap", "srcmembnumber,srcmembname,targmembnumber,targmembid,dseq,schemeid",
                new QFilter("dimmapid", "=", dimMapId).toArray())) {
            rows.put(row.getString("srcmembnumber"), row);
        }
        return rows;
    }

    @Test
    void savesTheEditedSheetOfASimpleMapping() {
        Launcher l = open();
        // The simple sheet opens focused on mapping 380011, so the cell edits below go to that
        // sheet.
        assertTrue(l.shown().contains("focus: simpletree = 科目 ← ACCT (380011)"), l.shown().toString());
        // a new row 6001 <- 7001, and the stored row 1131 cleared
        l.play("cell:4,0=6001", "cell:4,2=7001", "cell:4,3=其他收入", "cell:3,0=", "cell:3,1=", "cell:3,2=", "cell:3,3=",
                "item:toolbarap:bar_save", "callback:actionSave");
        assertTrue(l.messages().contains("success: 保存成功。"), l.messages().toString());
        Map<String, DynamicObject> rows = stored(380011L);
        assertEquals(2, rows.size(), rows.keySet().toString());
        assertEquals(2006L, rows.get("7001").getLong("targmembid"));
        // The new row's target 6001 is stored as id 2006, and the row gets dseq 2.
        assertEquals(2, rows.get("7001").getInt("dseq"));
        assertEquals(380001L, rows.get("7001").getLong("schemeid"));
        assertEquals("1001", rows.get("6001").getString("targmembnumber"));
    }

    @Test
    void rowRulesOfTheMappingKinds() {
        Launcher l = open().play("cell:4,0=9999", "cell:4,0=1122", "cell:4,2=6001", "item:toolbarap:bar_save", "callback:actionSave");
        // an unknown target is cleared; a source mapped twice is refused
        assertTrue(l.messages().contains("tip: 录入的目标系统成员在当前体系维度中不存在，已清除。"), l.messages().toString());
        // Sheet row 4 is reported as row 5 because messages count rows from 1.
        assertTrue(l.messages().contains("tip: 第5行成员设置重复。"), l.messages().toString());
        // a combination needs every source member
        // switching with unsaved edits asks first; No drops them
        l.play("tab:tabap:combotab");
        assertTrue(l.messages().contains("confirm[change]: 当前设置未保存，是否保存？ (YesNoCancel)"), l.messages().toString());
        // The combination row has a target and the first source but no DEPT source, so save names
        // row 3, which is sheet row 2 plus one.
        l.play("confirm:no", "cell:2,0=1001", "cell:2,2=1001", "item:toolbarap:bar_save", "callback:actionSave");
        assertTrue(l.messages().contains("tip: 请填写第3行源成员“DEPT”。"), l.messages().toString());
        l.play("cell:2,4=D01", "item:toolbarap:bar_save", "callback:actionSave");
        // With D01 filled, the row saves with its sources joined by a comma, and the target's name
        // is filled in.
        assertEquals("库存现金", QueryServiceHelper.queryOne("bcm_issinglemap", "targmembname",
                new QFilter("dimmapid", "=", 380021L).and("srcmembnumber", "=", "1001,D01").toArray()).getString("targmembname"));
        // a special mapping keeps an empty source as any member (*)
        l.play("tab:tabap:specialtab", "cell:2,0=C01", "item:toolbarap:bar_save", "callback:actionSave");
        // The special row with only target C01 is stored with source * and target id 1003.
        assertEquals(1003L, stored(380031L).get("*").getLong("targmembid"));
    }

    @Test
    void resetOrderNumbersTheRowsBySourceMember() {
        // Confirming the reset renumbers the simple rows in source number order, 1131 before 6001.
        open().play("item:toolbarap:btn_resetseq", "confirm:yes");
        Map<String, DynamicObject> rows = stored(380011L);
        assertEquals(1, rows.get("1131").getInt("dseq"));
        assertEquals(2, rows.get("6001").getInt("dseq"));
    }

    @Test
    void exportsTheChosenMappings() {
        // Export opens a list. Returning rows 5 and 6 from it leads to a client download of an
        // xlsx file with the expected name.
        Launcher l = open().play("item:toolbarap:btn_export", "rows:billlistap:5,6", "return:rows");
        assertTrue(l.shown().stream().anyMatch(s -> s.startsWith("client: download ") && s.contains("成员映射演示方案_成员映射导出.xlsx")),
                l.shown().toString());
    }
}
