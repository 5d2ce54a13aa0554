/*
 * Opens the investment-relation settings page for model 1. It saves the relation parameters and
 * the relation-type rows together through btn_save, and refuses a save that leaves every option
 * unchecked. Results are read back from the bcm_invrelaparam and bcm_invrelatype data.
 */
package kd.fi.bcm.formplugin.invest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.StandInDatabase;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class InvrelationSearchSetPluginTest {

    /**
     * Both tests may write parameters or type rows, so the data is reset after each one.
     */
    @AfterEach
    void resetData() {
        StandInDatabase.reset();
    }

    private static Launcher open() {
        return Launcher.open("bcm_invrelation_set", Collections.singletonMap("KEY_MODEL_ID", 1L));
    }

    @Test
    void saveWritesParametersAndRelationTypes() {
        Launcher l = open();
        // The accuracy field is expected to load as 4 when the page opens.
        assertEquals("4", l.view().getModel().getValue("accuracy"));
        // Row 2 of relationdefine is the MultiRelaType row, which the test renames and enables
        // before saving.
        l.play("set:indireownmul=true", "set:relationdefine.typename[2]=间接持股乘积", "set:relationdefine.status[2]=true",
                "item:toolbarap:btn_save");
        assertTrue(l.messages().contains("success: 保存成功。"));
        assertTrue(QueryServiceHelper.queryOne("bcm_invrelaparam", "indireownmul", new QFilter[]{new QFilter("model", "=", 1L)})
                .getBoolean("indireownmul"));
        DynamicObject multi = QueryServiceHelper.queryOne("bcm_invrelatype", "name,status",
                new QFilter[]{new QFilter("number", "=", "MultiRelaType")});
        assertEquals("间接持股乘积", multi.getString("name"));
        // An enabled type is stored with status 1.
        assertEquals("1", multi.getString("status"));
    }

    @Test
    void nothingCheckedIsRefusedAndNotSaved() {
        // This unchecks both holding options and both type rows, so nothing at all is left
        // checked.
        Launcher l = open().play("set:directeown=false", "set:indireownsum=false", "set:relationdefine.status[0]=false",
                "set:relationdefine.status[1]=false", "item:toolbarap:btn_save");
        assertTrue(l.messages().contains("tip: 不允许全空，至少需勾选1项"));
        // The stored directeown value is still true, which shows that the refused save wrote
        // nothing.
        assertTrue(QueryServiceHelper.queryOne("bcm_invrelaparam", "directeown", new QFilter[]{new QFilter("model", "=", 1L)})
                .getBoolean("directeown"));
    }
}
