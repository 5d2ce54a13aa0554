package kd.fi.bcm.business.formula.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.formula.enums.VDataTypeEnum;
import kd.fi.bcm.business.vo.VDataDimNodeVo;
import kd.fi.bcm.business.vo.VDataFormulaVo;

class VDataFormulaUtilsTest {

    /** every kind of column, a hidden one, a scope, a float and a quote survive parse and write */
    @Test
    void formulaTextIsWrittenBackAsParsed() {
        // Inside a quoted argument a doubled quote stands for one, so "a""b" is read as a"b.
        String text = "VS_DATA(\"CM\",\"CM01\",\"\",\"FMONEY\",\"Default\",\"1\",\"D:Entity=G01#30,C01\",\"!D:Account=@Account\","
                + "\"P:Account.name=%现金\",\"X:P4CUST=a\"\"b\",\"E:Version.number=V1\",\"I:faccountid=>10\",\"V:fbill=*\")";
        // The leading "=" is accepted and dropped; toExcelFormula gives the text back without it.
        VDataFormulaVo vo = VDataFormulaUtils.parseFormula("=" + text);
        assertEquals(VDataTypeEnum.CM, vo.getType());
        assertFalse(vo.isSingleFormula());
        assertTrue(vo.isAgg());
        // The first column's member list G01#30,C01 yields the second result with id 1003.
        assertEquals("1003", ((VDataDimNodeVo) vo.getColumnVos().get(0)).getMultiF7Results().getList().get(1).getId());
        // The column written as "!D:Account=@Account" is read as float and not shown.
        assertTrue(vo.getColumnVos().get(1).isFloat() && !vo.getColumnVos().get(1).isShow());
        assertEquals("a\"b", vo.getColumnVos().get(3).getCondition());
        assertEquals(text, vo.toExcelFormula());
    }

    /** text conditions: comparisons (numeric when both are numbers), % contains, plain values are a list to be in */
    @Test
    void textConditions() {
        // Comparisons joined by commas must all hold, so 120 lies in [100, 200); plain values
        // joined by commas are a list to be in.
        assertTrue(VDataFormulaUtils.matches("120", ">=100,<200"));
        assertFalse(VDataFormulaUtils.matches("9", ">10"));
        // A leading % means "contains".
        assertTrue(VDataFormulaUtils.matches("库存现金", "%现金"));
        assertTrue(VDataFormulaUtils.matches("KH02", "KH01,KH02"));
        assertFalse(VDataFormulaUtils.matches("KH03", "KH01,KH02"));
    }

    /** text that is no V_DATA formula, or has a column of no known kind, is refused */
    @Test
    void otherTextIsRefused() {
        assertThrows(KDBizException.class, () -> VDataFormulaUtils.parseFormula("V(\"E.C01\")"));
        KDBizException e = assertThrows(KDBizException.class,
                () -> VDataFormulaUtils.parseFormula("V_DATA(\"CM\",\"CM01\",\"\",\"FMONEY\",\"None\",\"0\",\"Q:x=1\")"));
        // The message quotes the unrecognised column exactly as written.
        assertEquals("取数公式的条件无法识别：Q:x=1", e.getMessage());
    }
}
