/*
 * Saves extended-dimension field members through bcm_structofextend and checks how a new field is
 * mapped, refused or renamed. newFieldParams builds the parameters for adding a child under group
 * 690012 at level 3 of dimension 690001; most values are strings while parent is a Long. The tests
 * save a number-type field, try a number that already exists, and rename a member opened from the
 * manager list.
 */
package kd.fi.bcm.formplugin.dimensionnew;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.StandInDatabase;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 拓展维成员（bcm_structofextend）：业务分组下新增字段成员，按数据类型映射到分组数据表中第一个空闲的列。
 */
class ExtDimMemberEditTest {

    private static Map<String, Object> newFieldParams() {
        Map<String, Object> p = new HashMap<>();
        p.put("KEY_MODEL_ID", "1");
        p.put("dimensionID", "690001");
        p.put("level", "3");
        p.put("parent", 690012L);
        p.put("grouptype", "1");
        p.put("actionName", "baritemaddsub");
        p.put("isExtDim", "true");
        return p;
    }

    @BeforeEach
    void freshData() {
        StandInDatabase.reset();
    }

    @Test
    void newCurrencyFieldTakesFirstFreeNumberColumn() {
        // With datatype 2 the field must map to numext1, the first free column of that type in the
        // group's table.
        Launcher l = Launcher.open("bcm_structofextend", newFieldParams()).play("set:number=P6QTY", "set:name=数量", "set:datatype=2",
                "item:advcontoolbarap2:bar_save");
        assertTrue(l.shown().contains("success: 保存成功"), l.shown().toString());
        DynamicObject saved = QueryServiceHelper.queryOne("bcm_structofextend", "fieldmapped,level,dseq,member,storagetype",
                new QFilter("number", "=", "P6QTY").toArray());
        assertEquals("numext1", saved.getString("fieldmapped"));
        // Level 3 matches the level parameter, and the saved member id must name a
        // bcm_membofextend row.
        assertEquals(3, saved.getInt("level"));
        assertEquals(3, saved.getInt("dseq"));
        assertTrue(QueryServiceHelper.exists("bcm_membofextend", saved.getLong("member")));
    }

    @Test
    void existingNumberIsRefused() {
        // P6AMT is already stored, so the save shows a tip and no row named 重复 is written.
        Launcher l = Launcher.open("bcm_structofextend", newFieldParams()).play("set:number=P6AMT", "set:name=重复", "set:datatype=2",
                "item:advcontoolbarap2:bar_save");
        assertTrue(l.shown().contains("tip: 编码重复"), l.shown().toString());
        assertFalse(QueryServiceHelper.exists("bcm_structofextend", new QFilter("name", "=", "重复").toArray()));
    }
    @Test
    void memberOpenedFromTheManagerListIsRenamed() {
        Map<String, Object> params = new HashMap<>();
        params.put("KEY_MODEL_ID", 1L);
        // Selects group 690012 in the manager tree and follows the number link of list row 2,
        // which opens member 690022 in the edit form.
        Launcher l = Launcher.open("bcm_extendsmanager", params).play("tree:treeviewap:690012", "link:billlistapmember:number:2",
                "set:name=费用备注", "item:advcontoolbarap2:bar_save");
        assertTrue(l.shown().contains("success: 保存成功"), l.shown().toString());
        // The new name is read back by id 690022.
        assertEquals("费用备注", QueryServiceHelper.queryOne("bcm_structofextend", "name", new QFilter("id", "=", 690022L).toArray()).getString("name"));
    }
}
