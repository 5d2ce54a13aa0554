/*
 * Checks the investment formula registry for model 1. It looks at the argument counts registered
 * for the v and excrate formulas and at the input tickets built for excrate. Each ticket is looked
 * up by member-tree entity and then queried for visibility, required input, filter string and
 * check message.
 */
package kd.fi.bcm.formplugin.invest.sheet.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.util.ResourcesLoaderUtil;
import kd.fi.bcm.formplugin.intergration.formula.validate.FTicket;
import kd.fi.bcm.formplugin.intergration.formula.validate.FormulaTicketer;

class InvestFormulaRegisterHelperTest {

    @Test
    void vTakesOneArgumentPerModelDimension() {
        List<Map<String, Object>> list = InvestFormulaRegisterHelper.getRegisterInvestFormulaList(1L);
        Map<String, Object> v = list.stream().filter(f -> "v".equals(f.get("formulaName"))).findFirst().get();
        // Fourteen arguments, the same number as the dimension pairs passed in the source-detail
        // tests.
        assertEquals(14, v.get("argsNum"));
        assertTrue(((Map<?, ?>) v.get("descriptionInfo")).get("description").toString().contains("E:组织"));
        Map<String, Object> excrate = list.stream().filter(f -> "excrate".equals(f.get("formulaName"))).findFirst().get();
        assertEquals(3, excrate.get("minArgs"));
    }

    @Test
    void excRateTicketsFollowParametersAndHideOtherDimensions() {
        FormulaTicketer<DynamicObject> ticketer = InvestFormulaRegisterHelper.buildExcRateTicketer(
                ResourcesLoaderUtil.getFormulaByNumber("excrate"), 1L);
        FTicket<DynamicObject> account = ticketer.getTicket("bcm_accountmembertree");
        assertTrue(account.isMustInput() && account.isVisable());
        assertEquals("model = 1 and number like 'Rate%'", account.getFilterString());
        // check(null) returns the error text for a required ticket, and null where an empty value
        // passes, as the period ticket below shows.
        assertEquals("汇率科目不能为空。", account.check(null));
        assertNull(ticketer.getTicket("bcm_periodmembertree").check(null));
        // the currency parameter gets no ticket of its own; the Currency dimension is left over and hidden
        FTicket<DynamicObject> currency = ticketer.getTicket("bcm_currencymembertree");
        assertFalse(currency.isVisable() || currency.isEnable());
    }
}
