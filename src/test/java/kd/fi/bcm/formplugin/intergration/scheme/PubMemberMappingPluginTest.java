/*
 * Tests the public member mapping page of model 1. It covers saving a typed grid mapping once the
 * model's mapping sets are disabled, and the refusal to save or import while a set is enabled. It
 * also covers exporting a picked mapping. open passes only the model id, and each test drives grid
 * cells and toolbar items through play steps.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.StandInDatabase;
import kd.bos.exception.KDBizException;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 公共成员映射（bcm_pubmemmapping）：体系 CM01 的映射方案 BM00 中“体系对组织”的成员映射。
 */
class PubMemberMappingPluginTest {

    @BeforeEach
    @AfterEach
    void freshData() {
        // the page saves the user's selection and the mapping rows; later tests start from the demo data
        StandInDatabase.reset();
    }

    private static Launcher open() {
        return Launcher.open("bcm_pubmemmapping", Collections.singletonMap("KEY_MODEL_ID", 1L));
    }

    @Test
    void savesATypedMappingWhenTheMappingSetsAreDisabled() {
        // every mapping set of the model disabled
        DynamicObject[] sets = BusinessDataServiceHelper.load("bcm_bdmapping", "id,status", new QFilter("model", "=", 1L).toArray());
        for (DynamicObject set : sets) {
            // Status "0" is set on every loaded set; saving them before opening the page is what
            // lets bar_save go through.
            set.set("status", "0");
        }
        SaveServiceHelper.save(sets);
        // Types C02 at cell (3,0) and CM01 at cell (3,2), saves, then answers the actionSave
        // callback.
        Launcher l = open().play("cell:3,0=C02", "cell:3,2=CM01", "item:toolbarap:bar_save", "callback:actionSave");
        assertTrue(l.messages().contains("success: 保存成功。"), l.messages().toString());
        DynamicObject row = QueryServiceHelper.queryOne("bcm_issinglemap", "targmembid,srcmembname",
                new QFilter("pubmappingid", "=", 300222L).and("srcmembnumber", "=", "CM01").toArray());
        // The typed number C02 is stored as member id 1004. The source name is looked up from
        // bcm_model by number CM01 rather than typed.
        assertEquals(1004L, row.getLong("targmembid"));
        assertEquals(QueryServiceHelper.queryOne("bcm_model", "name", new QFilter("number", "=", "CM01").toArray()).getString("name"),
                row.getString("srcmembname"));
    }

    @Test
    void anEnabledMappingSetIsNotChanged() {
        Launcher l = open().play("cell:3,0=C02");
        // With the demo sets enabled, bar_save throws KDBizException out of play instead of
        // showing a message.
        KDBizException e = assertThrows(KDBizException.class, () -> l.play("item:toolbarap:bar_save"));
        assertEquals("当前映射关系已启用不能修改。", e.getMessage());
        // Import is tried on a new page with no grid edits and is refused the same way.
        Launcher fresh = open();
        e = assertThrows(KDBizException.class, () -> fresh.play("item:toolbarap:btn_import"));
        assertEquals("当前映射关系已启用不能导入。", e.getMessage());
    }

    @Test
    void exportsThePickedMapping() {
        // Export first opens a picker; row 0 is selected and confirmed, and the download file name
        // begins with the model name 演示合并体系.
        Launcher l = open().play("item:toolbarap:btn_export", "rows:entryentity:0", "click:btn_ok");
        assertTrue(l.shown().stream().anyMatch(s -> s.startsWith("client: download ") && s.contains("演示合并体系_公共成员映射导出.xlsx")),
                l.shown().toString());
    }
}
