/*
 * Opens the formula debug form with no parameters and plays field values and clicks on it. One
 * test checks the computed result and the success message. The other checks the exceptions raised
 * before a model or formula is set, the filters on the year picker list, and that changing the
 * model clears the year.
 */
package kd.fi.bcm.formplugin.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.launcher.Launcher;
import kd.bos.list.ListShowParameter;

/**
 * 公式调试（bcm_calcformuladebug）：计算按钮把公式交给公式计算服务并显示结果；年、期间依赖体系。
 */
class CalcFormulaDebugPluginTest {

    @Test
    void calcShowsTheFormulaResult() {
        Launcher l = Launcher.open("bcm_calcformuladebug", null)
                .play("set:model=long:1", "set:year=long:3002", "set:formulas=(1 + 2) * 3 / 4", "click:btn_calc");
        // (1 + 2) * 3 / 4 = 9 / 4, shown as 2.25, so the division is not truncated to an integer.
        assertEquals("2.25", l.view().getModel().getValue("txt_result"));
        assertTrue(l.messages().contains("success: 计算完成"), l.shown().toString());
    }

    @Test
    void pickersFollowTheModelAndAnEmptyFormulaStops() {
        Launcher l = Launcher.open("bcm_calcformuladebug", null);
        // With no model set, opening the year picker throws instead of opening; with no formula,
        // the calc click throws.
        assertEquals("请选择体系", assertThrows(KDBizException.class, () -> l.play("f7:year")).getMessage());
        assertEquals("请输入要计算的公式。", assertThrows(KDBizException.class, () -> l.click("btn_calc")).getMessage());
        l.play("set:model=long:1", "f7:year", "close-child");
        // The last opened form is the year list; its filters must include a FY prefix pattern and
        // the chosen model id.
        String filters = ((ListShowParameter) l.opened().get(l.opened().size() - 1)).getListFilterParameter().getQFilters().toString();
        assertTrue(filters.contains("FY%") && filters.contains("model.id"), filters);
        // Setting the model again after a year is chosen must clear the year.
        l.play("set:year=long:3002", "set:model=long:1");
        assertNull(l.view().getModel().getValue("year"));
    }
}
