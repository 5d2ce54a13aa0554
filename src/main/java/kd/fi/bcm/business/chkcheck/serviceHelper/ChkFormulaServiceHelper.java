/*
 * Classifies check formula text and turns extended-data formulas into a serialised
 * CommonFormulaModel. isJudgeFormula uses the spreadsheet expression parser. The XDM methods rely
 * only on three regular expressions: one for the model name, one for the summed field, and one for
 * dimension['member'] pairs.
 */
package kd.fi.bcm.business.chkcheck.serviceHelper;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.fi.bcm.business.script.CommonFormulaModel;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;

/**
 * 勾稽公式的分类与拓展数据（XDM）公式的解析
 */
public class ChkFormulaServiceHelper {

    /**
     * The model name may be written in any letter case; the field pattern below is case-sensitive.
     */
    private static final Pattern XDM_MODEL = Pattern.compile("XDM\\('([^']*)'\\)", Pattern.CASE_INSENSITIVE);
    private static final Pattern XDM_FIELD = Pattern.compile("getColSum\\('([^']*)'");
    /**
     * A word followed by ['...'] is taken as a dimension and its member; XDM('x') has no brackets,
     * so it is not matched here.
     */
    private static final Pattern XDM_DIM = Pattern.compile("(\\w+)\\['([^']*)'\\]");

    private ChkFormulaServiceHelper() {
    }

    /** 判断式（IF、AND、OR、NOT 条件公式），没有单个取数单元格 */
    public static boolean isJudgeFormula(String formula) {
        try {
            Expression e = ExcelFormulaPaserHelper.parse(formula);
            if (!(e instanceof FunctionExpr)) {
                return false;
            }
            // Locale.ENGLISH keeps upper-casing independent of the server locale.
            String name = ((FunctionExpr) e).getFuncionName().toUpperCase(Locale.ENGLISH);
            return "IF".equals(name) || "AND".equals(name) || "OR".equals(name) || "NOT".equals(name);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** 拓展数据取数公式：XDM('拓展模型')... */
    public static boolean isXdmFormula(String formula) {
        return formula != null && XDM_MODEL.matcher(formula).find();
    }

    /**
     * 拓展数据取数公式解析为公式构造器（序列化串）：条件 extendsmodel（拓展模型）、extendsfield（汇总字段），
     * 取数范围中的 维度['成员'] 为维度成员
     */
    public static String parseXdmFormula(String formula) {
        CommonFormulaModel model = new CommonFormulaModel();
        Matcher m = XDM_MODEL.matcher(formula);
        // Only the first XDM(...) and the first getColSum(...) are used; later ones are ignored.
        if (m.find()) {
            model.addCondition("extendsmodel", m.group(1));
        }
        m = XDM_FIELD.matcher(formula);
        if (m.find()) {
            model.addCondition("extendsfield", m.group(1));
        }
        m = XDM_DIM.matcher(formula);
        while (m.find()) {
            // Pairs whose name DimTypesEnum does not recognise, or whose member is the literal
            // text null, are skipped. Each other pair adds one dimension condition, in the order
            // it appears.
            if (DimTypesEnum.getDimTypesEnumByNumber(m.group(1)) != null && !"null".equals(m.group(2))) {
                model.addDim(DimTypesEnum.getDimTypesEnumByNumber(m.group(1)).getNumber(), m.group(2));
            }
        }
        return ObjectSerialUtil.toByteSerialized(model);
    }
}
