/*
 * Calls ExcelDispatcher with method getIntegrationProperties for integration object 300121 and
 * checks the ordering and nesting of the property list it returns.
 */
package kd.fi.bcm.formplugin.excel.action;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.formplugin.excel.ExcelDispatcher;
import kd.fi.bcm.formplugin.excel.dto.IntegrationProperty;

class ExcelIntegrationActionTest {

    @Test
    @SuppressWarnings("unchecked")
    void fieldListOfAnIntegrationObjectGivesEachFieldItsIndexAndAReferenceTheFieldsOfItsObject() {
        // what the add-in's web API hands on after its licence check
        Map<String, Object> param = new HashMap<>();
        param.put("Id", 300121L);
        Map<String, Object> params = new HashMap<>();
        params.put("method", "getIntegrationProperties");
        params.put("param", param);
        // The result is cast unchecked to a list of IntegrationProperty, hence the suppressed
        // warning.
        List<IntegrationProperty> props = (List<IntegrationProperty>) ExcelDispatcher.getInstance().invoke(params);

        // dseq counts from 1: list index 1 has dseq 2 and index 0 has dseq 1.
        assertEquals("fendbalance", props.get(1).getNumber());
        assertEquals(2, props.get(1).getDseq());
        IntegrationProperty account = props.get(0);
        // The first property is a REF whose children are the referenced object's fields, numbered
        // the same way: child 1 is fname with dseq 2.
        assertEquals("REF", account.getDataType());
        assertEquals(1, account.getDseq());
        assertEquals("fname", account.getChildren().get(1).getNumber());
        assertEquals(2, account.getChildren().get(1).getDseq());
    }
}
