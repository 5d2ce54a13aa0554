/*
 * Opens the template catalog form in add mode under parent catalog 700201 with process 700103. The
 * first test saves it and checks that the stored row keeps that parent and process and that its id
 * is returned to the caller. The second checks that the process lookup is limited to EJE and its
 * children. The database is reset after each test so the saved catalog reaches no other test.
 */
package kd.fi.bcm.formplugin.check;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.StandInDatabase;
import kd.bos.launcher.Launcher;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class CheckTmplCatalogEditPluginTest {

    @AfterEach
    void resetData() {
        StandInDatabase.reset();
    }

    private static Launcher openNew() {
        Map<String, Object> params = new HashMap<>();
        params.put("model", 1L);
        params.put("parent", 700201L);
        params.put("process", 700103L);
        params.put("type", "add");
        return Launcher.open("bcm_checktmplcatalog", params);
    }

    @Test
    void saveStoresCatalogUnderParentAndReturnsItsId() {
        // The fields are filled before op:save, so the save sees number CT02 and its name.
        Launcher l = openNew().play("set:number=CT02", "set:name=交易对账", "op:save");
        DynamicObject saved = QueryServiceHelper.queryOne("bcm_checktmplcatalog", "id,parent,process.number",
                new QFilter[]{new QFilter("number", "=", "CT02")});
        assertEquals(700201L, saved.getLong("parent"));
        // Process 700103 is stored as the one numbered EJE1.
        assertEquals("EJE1", saved.getString("process.number"));
        // The form returns the new id in a list, printed as returned: [id].
        assertTrue(l.shown().contains("returned: [" + saved.getLong("id") + "]"));
    }

    @Test
    void processLookupOffersOnlyEjeAndItsChildren() {
        Launcher l = openNew().play("f7:process");
        ListShowParameter f7 = (ListShowParameter) l.opened().get(l.opened().size() - 1);
        // The lookup's filters are read as text, and the allowed process numbers appear in it.
        String filters = f7.getListFilterParameter().getQFilters().toString();
        assertTrue(filters.contains("EJE") && filters.contains("EJE1") && filters.contains("EJE2"), filters);
        // IRpt must not be offered.
        assertTrue(!filters.contains("IRpt"), filters);
    }
}
