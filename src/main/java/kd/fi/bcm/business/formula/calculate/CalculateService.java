/*
 * Evaluates arithmetic expressions for a calculation context, either queued and computed together
 * or one at a time. Queued expressions are held as status objects. batchCalculate and evalExpress
 * fill a result only into those not yet marked calculated, using the private parser that turns
 * text into a BigDecimal or null.
 */
package kd.fi.bcm.business.formula.calculate;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.express.ExpressStatus;

/**
 * 按上下文计算分录规则表达式：先逐个加入表达式，再一次批量计算，之后取各表达式的结果。
 * 表达式为数值的四则运算（+ - * /、括号）；算不出的表达式结果为 null
 */
public class CalculateService {

	private final CalContext ctx;
	private final List<ExpressStatus> expresses = new ArrayList<>();

	public CalculateService(CalContext ctx) {
		this.ctx = ctx;
	}

	public CalContext getCtx() {
		return ctx;
	}

	public ExpressStatus addCalculateExpress(String express) {
		ExpressStatus status = new ExpressStatus(express);
		expresses.add(status);
		return status;
	}

	public void batchCalculate() {
		for (ExpressStatus status : expresses) {
			if (!status.isCalculated()) {
				status.setResult(eval(status.getExpress()));
			}
		}
	}

	/** 单独算一个表达式，算不出时为 null */
	public Object singleCalculate(String express) {
		return eval(express);
	}

	public Object evalExpress(ExpressStatus status) {
		if (!status.isCalculated()) {
			status.setResult(eval(status.getExpress()));
		}
		return status.getResult();
	}

	private static BigDecimal eval(String express) {
		if (express == null) {
			return null;
		}
		// A leading "=" is dropped and every comma is removed before parsing, so "=1,000*2"
		// evaluates to 2000.
		String text = express.trim();
		if (text.startsWith("=")) {
			text = text.substring(1);
		}
		try {
			Parser parser = new Parser(text.replace(",", ""));
			BigDecimal value = parser.expr();
			// Input left over after a complete expression makes the result null, for example "1 2"
			// or "3)".
			return parser.atEnd() ? value : null;
		} catch (ArithmeticException | IllegalArgumentException e) {
			// Division by zero and malformed numbers such as "1.2.3" end up here and yield null.
			return null;
		}
	}

	/** 四则运算的递归下降解析 */
	private static final class Parser {
		private final String text;
		private int pos;

		Parser(String text) {
			this.text = text;
		}

		boolean atEnd() {
			skip();
			return pos >= text.length();
		}

		/**
		 * An expr is terms joined by + or -, a term is factors joined by * or /, and a factor is a
		 * unary minus, a parenthesised expr or a number. Each level associates left, so "8-2-1"
		 * gives 5 and "2+3*4" gives 14.
		 */
		BigDecimal expr() {
			BigDecimal value = term();
			while (true) {
				skip();
				if (eat('+')) {
					value = value.add(term());
				} else if (eat('-')) {
					value = value.subtract(term());
				} else {
					return value;
				}
			}
		}

		private BigDecimal term() {
			BigDecimal value = factor();
			while (true) {
				skip();
				if (eat('*')) {
					value = value.multiply(factor());
				} else if (eat('/')) {
					// Quotients are rounded to DECIMAL64 (16 significant digits), so 1/3 gives
					// 0.3333333333333333.
					value = value.divide(factor(), MathContext.DECIMAL64);
				} else {
					return value;
				}
			}
		}

		private BigDecimal factor() {
			skip();
			if (eat('-')) {
				return factor().negate();
			}
			if (eat('(')) {
				BigDecimal value = expr();
				skip();
				if (!eat(')')) {
					throw new IllegalArgumentException(text);
				}
				return value;
			}
			int start = pos;
			// Only digits and dots form a number; a lone "." passes this loop and then fails in
			// BigDecimal.
			while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
				pos++;
			}
			if (start == pos) {
				throw new IllegalArgumentException(text);
			}
			return new BigDecimal(text.substring(start, pos));
		}

		private boolean eat(char c) {
			if (pos < text.length() && text.charAt(pos) == c) {
				pos++;
				return true;
			}
			return false;
		}

		private void skip() {
			while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
				pos++;
			}
		}
	}
}
