/*
 * Abstract, serializable base type of the formula nodes, with no members of its own.
 */
package kd.fi.bcm.spread.formula.expr;

import java.io.Serializable;

/**
 * 公式表达式树的节点；toString 给出公式文本
 */
public abstract class Expression implements Serializable {

    private static final long serialVersionUID = 1L;
}
