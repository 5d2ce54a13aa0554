/*
 * Saves new dimensions on the dimension form for model "1" and checks what the save writes. A
 * successful confirm adds a member numbered with the short number plus "None" (CS gives CSNone)
 * under the dimension root, and records that member as the dimension's default target in
 * bcm_dimmaptargdef. A refused save leaves no such member behind.
 */
package kd.fi.bcm.formplugin.selfdefine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.StandInDatabase;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 维度新增（bcm_dimension）：保存后建根成员与“简码None”成员，确认时以 None 成员登记维度映射的默认目标成员。
 */
class CreateDynDimensionPluginTest {

    @BeforeEach
    void freshData() {
        StandInDatabase.reset();
    }

    @Test
    void confirmNewDimensionRegistersItsNoneMember() {
        // Short number CS is what makes the expected member number CSNone.
        Launcher l = Launcher.open("bcm_dimension", Collections.singletonMap("KEY_MODEL_ID", "1")).play("set:number=Cost",
                "set:name=成本中心", "set:shortnumber=CS", "click:bar_confirm");
        assertTrue(l.shown().contains("success: 保存成功"), l.shown().toString());
        // Filters on both number and parent number, so that a CSNone under another dimension
        // cannot match.
        long noneId = QueryServiceHelper.queryOne("bcm_userdefinedmembertree", "id,parent.number",
                new QFilter[]{new QFilter("number", "=", "CSNone"), new QFilter("parent.number", "=", "Cost")}).getLong("id");
        // The default target row of dimension Cost must point at that same member id.
        assertEquals(noneId, QueryServiceHelper.queryOne("bcm_dimmaptargdef", "member",
                new QFilter[]{new QFilter("dimension.number", "=", "Cost")}).getLong("member"));
    }

    /** the save refuses a dimension without a name or with a number the model already has: nothing is saved */
    @Test
    void confirmRefusesAnEmptyNameAndANumberInUse() {
        // The name is left out, so the save stops on the required field.
        Launcher l = Launcher.open("bcm_dimension", Collections.singletonMap("KEY_MODEL_ID", "1")).play("set:number=Cost",
                "set:shortnumber=CS", "click:bar_confirm");
        assertTrue(l.shown().contains("op: save failed: 请填写“名称”。"), l.shown().toString());
        // Entity is a number model 1 already has, so the second save is refused even with a name.
        l.play("set:number=Entity", "set:name=成本中心", "click:bar_confirm");
        assertTrue(l.shown().contains("op: save failed: 编码“Entity”已存在，请输入其他值。"), l.shown().toString());
        assertFalse(l.shown().contains("success: 保存成功"), l.shown().toString());
        // Neither save went through, so no CSNone member exists.
        assertFalse(QueryServiceHelper.exists("bcm_userdefinedmembertree", new QFilter("number", "=", "CSNone").toArray()));
    }
}
