/*
 * Opens the common-entry form for TP93 from the common-entry list, fills row 1's org, account and
 * debit, and saves. It then reloads the template with BusinessDataServiceHelper to check the
 * deserialized sheet, the stored member entries, and that the number and business type are
 * unchanged.
 */
package kd.fi.bcm.formplugin.adjust.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.StandInDatabase;
import kd.bos.launcher.Launcher;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * 常用分录页面(bcm_adjustoffset_common)：从常用分录列表点 TP93(下级调整，G01)的编码打开；表格列为 序号、分组号、组织、科目、币种……借方(第 13 列)……
 */
class RptAdjustTemplateNewPluginTest {

    @BeforeEach
    void freshData() {
        // Runs before each test so TP93 starts from its stored sheet.
        StandInDatabase.reset();
    }

    @AfterEach
    void resetData() {
        // Reset after the test, because the save rewrites TP93's data.
        StandInDatabase.reset();
    }

    @Test
    void saveStoresTheTemplateWithItsSheet() {
        Map<String, Object> params = new HashMap<>();
        params.put("model", 1L);
        params.put("cslscheme", 14001L);
        Launcher l = Launcher.open("bcm_adjusttemplatelist", params);
        // The first close-child closes a form that the list opens on start; the number link on row
        // 2 opens TP93, and the last close-child closes the form that opens along with it.
        l.play("close-child", "link:billlistap:number:2", "close-child");
        assertTrue(l.shown().contains("== open bcm_adjustoffset_common RptAdjustTemplateNewPlugin"), l.shown().toString());
        // The title joins the template's name and business type.
        assertTrue(l.shown().contains("text: title = 名称|下级调整常用分录 ； 业务类型|下级调整"), l.shown().toString());
        // 组织填 C01：同一行的币种随组织的本位币
        l.play("cell:1,2=C01", "cell:1,3=1001", "cell:1,13=50");
        // Filling the org cell sends the org's base currency to column 4 of the same row through
        // the client call updataValue.
        assertTrue(l.shown().contains("client: adjustreport.updataValue[[{r=1, v=CNY 人民币, c=4}]]"), l.shown().toString());
        l.play("item:toolbarap:btn_save1", "callback:actionSave");
        assertTrue(l.shown().contains("success: 保存成功。"), l.shown().toString());

        // The template is loaded by id so that its data and spreadmembentry fields can be read.
        DynamicObject tpl = BusinessDataServiceHelper.loadSingle(930001L, "bcm_adjusttemplate");
        assertEquals("TP93", tpl.getString("number"));
        assertEquals("ADJUSTSUBLEVEL", tpl.getString("bussnesstype"));
        Sheet sheet = ((SpreadManager) ObjectSerialUtil.deSerializedBytes(tpl.getString("data"))).getBook().getSheet(0);
        // The org cell keeps the member id in its membid user object, not just the typed text C01.
        assertEquals(1003L, sheet.getCell(1, 2).getUserObject("membid"));
        // The debit cell stores a BigDecimal, and compareTo ignores its scale.
        assertEquals(0, new BigDecimal("50").compareTo((BigDecimal) sheet.getCell(1, 13).getValue()));
        // Saving must also record member entries for the sheet.
        assertTrue(tpl.getDynamicObjectCollection("spreadmembentry").size() > 0);
    }
}
