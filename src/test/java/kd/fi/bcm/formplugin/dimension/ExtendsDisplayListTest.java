/*
 * Exercises the extension-dimension manager form and the helpers behind it on fixture data that is
 * reset before each test. The form tests open the manager with model id 1, select nodes and list
 * rows, and play toolbar items on the model and member lists; they then check the shown output and
 * the stored rows. The helper test calls ExtDimensionHelper and ExtDataServiceHelper directly. The
 * disable and share actions are each checked through the record they store.
 */
package kd.fi.bcm.formplugin.dimension;

import kd.bos.orm.query.QFilter;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.StandInDatabase;
import kd.bos.launcher.Launcher;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.ExtDimensionHelper;
import kd.fi.bcm.business.extdata.ExtDataServiceHelper;
import kd.fi.bcm.common.Tuple;

/**
 * 拓展维度管理（bcm_extendsmanager）：拓展维结构树、业务分组下的字段成员与拓展数据模型，删除受引用与数据约束。
 */
class ExtendsDisplayListTest {

    @BeforeEach
    void freshData() {
        StandInDatabase.reset();
    }

    @Test
    void groupListsFieldsAndModelsAndDeletesOnlyUnusedOnes() {
        Map<String, Object> params = new HashMap<>();
        params.put("KEY_MODEL_ID", 1L);
        // The play deletes two model rows and two member rows, and each second delete is confirmed
        // with yes. The tab switch is needed before the member list rows can be selected.
        Launcher l = Launcher.open("bcm_extendsmanager", params).play("tree:treeviewap:690012",
                "rows:billlistapmodel:0", "item:toolbarapmodel:btn_delete",
                "rows:billlistapmodel:1", "item:toolbarapmodel:btn_delete", "confirm:yes",
                "tab:tabap:memberpageap", "rows:billlistapmember:1", "item:toolbarapmember:baritemdel",
                "rows:billlistapmember:2", "item:toolbarapmember:baritemdel", "confirm:yes");
        // After the deletes, the root node still shows three children and the member list shows
        // three rows.
        assertTrue(l.shown().contains("tree: treeviewap + 拓展维 (690011) children 3"), l.shown().toString());
        assertTrue(l.shown().contains("list: billlistapmember 3 rows"), l.shown().toString());
        // Each list must show its own refusal tip, one for a model in use or holding data and one
        // for a member referenced by a model; at least one delete must succeed.
        assertTrue(l.shown().contains("tip: 选中数据模型有报表模板、权益抵销底稿模板或内部交易底稿模板引用，或已有数据，无法删除。"), l.shown().toString());
        assertTrue(l.shown().contains("tip: 已被模型引用的成员不可删除。"), l.shown().toString());
        assertTrue(l.shown().contains("success: 删除成功。"), l.shown().toString());
        // Model 690031 survives and 690032 is gone; structure 690022 and member 690015 are
        // removed.
        assertTrue(QueryServiceHelper.exists("bcm_extendsmodel", 690031L));
        assertFalse(QueryServiceHelper.exists("bcm_extendsmodel", 690032L));
        assertFalse(QueryServiceHelper.exists("bcm_structofextend", 690022L));
        assertFalse(QueryServiceHelper.exists("bcm_membofextend", 690015L));
    }

    @Test
    void groupTypeDecidesFieldCapacityAndDataCheck() {
        // Group type 1 ignores the counts passed in and yields 10, 10, 0.
        Tuple<Integer, Integer, Integer> common = ExtDimensionHelper.getTypeDataByGroupType(0, 0, 0, "1");
        assertEquals(Arrays.asList(10, 10, 0), Arrays.asList(common.p1, common.p2, common.p3));
        // Group type 3 returns the counts passed in, 7, 8, 9, unchanged.
        assertEquals(Arrays.asList(7, 8, 9), Arrays.asList(ExtDimensionHelper.getTypeDataByGroupType(7, 8, 9, "3").p1,
                ExtDimensionHelper.getTypeDataByGroupType(7, 8, 9, "3").p2, ExtDimensionHelper.getTypeDataByGroupType(7, 8, 9, "3").p3));
        // textext10 counts as an existing field for group type 2; dateext1 does not for group type
        // 1.
        assertTrue(ExtDimensionHelper.checkIsExistOfField("textext10", "2"));
        assertFalse(ExtDimensionHelper.checkIsExistOfField("dateext1", "1"));

        // Group 690012 is read with its grouptype and passed to isExistDataOfExt. With model CM01,
        // field 690021 has data and 690022 has none.
        DynamicObject group = QueryServiceHelper.queryOne("bcm_structofextend", "id,grouptype",
                new kd.bos.orm.query.QFilter("id", "=", 690012L).toArray());
        assertTrue(ExtDataServiceHelper.isExistDataOfExt("CM01", Collections.singletonList(690021L), group));
        assertFalse(ExtDataServiceHelper.isExistDataOfExt("CM01", Collections.singletonList(690022L), group));
    }
    @Test
    void disableTurnsOffTheSelectedModel() {
        Map<String, Object> params = new HashMap<>();
        params.put("KEY_MODEL_ID", 1L);
        // Selecting model row 0 of group 690012 and clicking btn_unable must store enable false on
        // model 690031.
        Launcher l = Launcher.open("bcm_extendsmanager", params).play("tree:treeviewap:690012", "rows:billlistapmodel:0",
                "item:toolbarapmodel:btn_unable");
        assertTrue(l.shown().contains("success: 禁用成功。"), l.shown().toString());
        assertFalse(QueryServiceHelper.queryOne("bcm_extendsmodel", "enable",
                new kd.bos.orm.query.QFilter("id", "=", 690031L).toArray()).getBoolean("enable"));
    }

    @Test
    void shareFromTheManagerSavesTheSharedField() {
        // The share flow starts from the member toolbar, expands the source tree and picks row 3,
        // then expands target group 690012 and picks node 690021. btngo moves the row across and
        // bar_add saves.
        Launcher l = Launcher.open("bcm_extendsmanager", Collections.singletonMap("KEY_MODEL_ID", 1L))
                .play("item:toolbarapmember:baritemaddshare", "expand:treeentryentity:1", "rows:treeentryentity:3",
                        "expand:treeright:690012", "tree:treeright:690021", "click:btngo", "click:bar_add");
        assertTrue(l.messages().contains("success: 操作成功。"), l.shown().toString());
        // The new share is found as the child of 690021 and must keep number P6NOTE, with storage
        // type 3 and copyfrom 690022.
        DynamicObject share = QueryServiceHelper.queryOne("bcm_structofextend", "number,storagetype,copyfrom",
                new QFilter[]{new QFilter("parent", "=", 690021L)});
        assertEquals("P6NOTE", share.getString("number"));
        assertEquals("3", share.getString("storagetype"));
        assertEquals(690022L, share.getLong("copyfrom"));
    }
}
