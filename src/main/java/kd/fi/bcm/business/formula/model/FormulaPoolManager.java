/*
 * The formulas parsed from one text, iterable in order. The constructor copies the given list, so
 * later changes to the caller's list don't show when iterating.
 */
package kd.fi.bcm.business.formula.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 公式池：一段公式文本中解析出的公式，按出现顺序
 */
public class FormulaPoolManager implements Iterable<IFormula> {

    private final List<IFormula> formulas;

    public FormulaPoolManager(List<IFormula> formulas) {
        this.formulas = new ArrayList<>(formulas);
    }

    @Override
    public Iterator<IFormula> iterator() {
        return formulas.iterator();
    }
}
