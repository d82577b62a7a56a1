/*
 * A Swing text field that turns a typed arithmetic expression into a number. A document filter
 * rejects any insert or replace containing a disallowed character. On Enter or focus loss,
 * evaluateAndFormat trims the text and, when a tax-rate supplier is set, strips a trailing "..".
 * It passes the rest to a shunting-yard evaluator, divides by one plus the rate when ".." was
 * present, and replaces the text with the result rounded to scale 0 or to the field's scale. Any
 * exception leaves the text as typed.
 */
package org.fentaro.client.platform.bar.uibeans;

import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * SamField: input text box with SAM-like expressions and optional
 * auto-evaluation on focus-lost or Enter.
 * <ul>
 *   <li>Integer mode: result rounded with the field's rounding mode to scale 0.</li>
 *   <li>Decimal mode: result scaled by <code>scale</code> and formatted as plain string.</li>
 * </ul>
 * <p>Expression syntax: <code>() + - * / x X</code></p>
 *
 * <p>If a <code>taxRateSupplier</code> is provided, appending two dots <em>..</em>
 * to the interim expression (e.g. <code>200..</code> or <code>(100+100)..</code>)
 * will convert the value as tax-<b>inclusive</b> to a tax-exclusive amount by
 * dividing by <code>1 + taxRate</code>. Typing a single dot (<code>.</code>) is
 * normal decimal input and does <b>not</b> apply tax adjustment.</p>
 */
public class SamField extends JTextField {

    public enum Mode { INTEGER, DECIMAL }

    /**
     * Chooses between rounding to scale 0 and rounding to the scale field when the result is
     * written back.
     */
    private final Mode mode;
    private final int scale;
    private final RoundingMode rounding;
    /**
     * Only read in the constructor, where it decides whether the focus and Enter hooks are
     * installed at all.
     */
    private final boolean autoEvalOnFocusLost;

    /** If provided, trailing two dots during evaluation means tax-inclusive → tax-exclusive. */
    private Supplier<BigDecimal> taxRateSupplier; // percent value: e.g. new BigDecimal("10")

    public static SamField integerField() {
        return new SamField(Mode.INTEGER, 0, RoundingMode.HALF_UP, true);
    }

    /**
     * Auto-evaluation is on and rounding is HALF_UP; the tax supplier stays null, so ".." is not
     * treated specially.
     */
    public static SamField decimalField(int scale) {
        return new SamField(Mode.DECIMAL, scale, RoundingMode.HALF_UP, true);
    }

    /** Convenience: price field (decimal, scale=2) with tax supplier (percent). */
    public static SamField priceField(java.util.function.Supplier<BigDecimal> taxRatePercent) {
        SamField f = decimalField(2);
        f.taxRateSupplier = taxRatePercent;
        return f;
    }

    public SamField(Mode mode, int scale, RoundingMode rounding, boolean autoEvalOnFocusLost) {
        super();
        this.mode = mode;
        this.scale = scale;
        // A null rounding mode falls back to HALF_UP, so the setScale calls never receive null.
        this.rounding = rounding == null ? RoundingMode.HALF_UP : rounding;
        this.autoEvalOnFocusLost = autoEvalOnFocusLost;

        // legal characters filter
        ((AbstractDocument) getDocument()).setDocumentFilter(new ExprFilter(mode));

        // Without this flag, evaluation only happens through an explicit evaluateAndFormat call.
        if (autoEvalOnFocusLost) {
            this.addFocusListener(new FocusListener() {
                @Override public void focusGained(FocusEvent e) {}
                @Override public void focusLost(FocusEvent e) { evaluateAndFormat(); }
            });
            // Enter triggers evaluation as well
            getInputMap().put(KeyStroke.getKeyStroke("ENTER"), "sam-eval");
            getActionMap().put("sam-eval", new AbstractAction() {
                @Override public void actionPerformed(ActionEvent e) { evaluateAndFormat(); }
            });
        }
    }

    public void evaluateAndFormat() {
        String raw = getText();
        // Blank text is left alone instead of being evaluated, which would end in an exception.
        if (raw == null || raw.trim().isEmpty()) return;
        try {
            raw = raw.trim();
            boolean dropDoubleDotTax = false;

            // Detect trailing two dots (".." means tax-inclusive)
            if (taxRateSupplier != null && raw.endsWith("..")) {
                // The integer-mode filter rejects dots, so this suffix can only be typed into a
                // decimal-mode field.
                dropDoubleDotTax = true;
                raw = raw.substring(0, raw.length() - 2); // strip trailing ..
            }

            BigDecimal val = Expression.eval(raw);

            // If tax-inclusive flag is active, convert to exclusive by dividing by (1 + rate%)
            if (dropDoubleDotTax) {
                BigDecimal ratePct = taxRateSupplier.get();
                // The supplier returns a percent; moving the point two places gives a fraction,
                // e.g. 10 becomes 0.10 and the divisor 1.10, so "110.." yields 100.
                BigDecimal mul = BigDecimal.ONE.add(ratePct.movePointLeft(2));
                val = val.divide(mul, MathContext.DECIMAL64);
            }

            if (mode == Mode.INTEGER) {
                // HALF_UP turns 2.5 into 3 and -2.5 into -3; the output has no dot, so the filter
                // accepts it on setText.
                BigDecimal iv = val.setScale(0, rounding);
                setText(iv.toPlainString());
            } else {
                // In decimal mode with scale 2, a value of 100 is written as "100.00".
                BigDecimal dv = val.setScale(scale, rounding);
                setText(dv.toPlainString());
            }
        } catch (Exception ignore) {
            // invalid expression: leave the text unchanged
        }
    }

    private static class ExprFilter extends DocumentFilter {
        private final Mode mode;
        ExprFilter(Mode mode) { this.mode = mode; }
        private boolean ok(String s) {
            // Deletions and empty replacements pass through with a null or empty string and are
            // always allowed.
            if (s == null || s.isEmpty()) return true;
            for (char ch : s.toCharArray()) {
                if (Character.isDigit(ch)) continue;
                switch (ch) {
                    case ' ': case '+': case '-': case '*': case '/': case 'x': case 'X':
                    case '.': case '(': case ')':
                        continue;
                    default:
                        return false;
                }
            }
            // A dot anywhere in the inserted text rejects the whole insertion, including pasted
            // text.
            if (mode == Mode.INTEGER && s.indexOf('.') >= 0) {
                return false;
            }
            return true;
        }
        @Override
        public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException {
            if (ok(string)) super.insertString(fb, offset, string, attr);
        }
        @Override
        public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
            if (ok(text)) super.replace(fb, offset, length, text, attrs);
        }
    }

    // Simple shunting-yard evaluator for + - * / and parentheses
    private static class Expression {
        static BigDecimal eval(String expr) {
            // Multiplication sign variants are normalised to '*' before tokenising.
            expr = expr.replace('×', '*').replace('x', '*').replace('X', '*').replace('÷', '/');
            // Spaces are dropped before scanning, so "1 2" becomes the single number 12.
            expr = expr.replaceAll("\\s+", "");
            // tokenization
            java.util.Deque<Character> ops = new java.util.ArrayDeque<>();
            java.util.Deque<String> out = new java.util.ArrayDeque<>();
            int i = 0;
            while (i < expr.length()) {
                char c = expr.charAt(i);
                // Digits and dots are collected greedily into one token; a token such as "1.2.3"
                // only fails later, when it is turned into a BigDecimal.
                if (Character.isDigit(c) || c == '.') {
                    int j = i + 1;
                    while (j < expr.length() && (Character.isDigit(expr.charAt(j)) || expr.charAt(j) == '.')) j++;
                    out.add(expr.substring(i, j));
                    i = j; continue;
                }
                if (c == '(') { ops.push(c); i++; continue; }
                if (c == ')') {
                    while (!ops.isEmpty() && ops.peek() != '(') out.add(String.valueOf(ops.pop()));
                    // A ')' with no matching '(' on the stack throws, which the caller catches.
                    if (ops.isEmpty() || ops.pop() != '(') throw new IllegalArgumentException("Mismatched )");
                    i++; continue;
                }
                if (isOp(c)) {
                    while (!ops.isEmpty() && precedence(ops.peek()) >= precedence(c)) out.add(String.valueOf(ops.pop()));
                    ops.push(c); i++; continue;
                }
                throw new IllegalArgumentException("Bad char: " + c);
            }
            // Any '(' left on the stack means an unclosed parenthesis.
            while (!ops.isEmpty()) {
                char op = ops.pop();
                if (op == '(' || op == ')') throw new IllegalArgumentException("Mismatched ()");
                out.add(String.valueOf(op));
            }
            // evaluate
            java.util.Deque<BigDecimal> st = new java.util.ArrayDeque<>();
            // DECIMAL64 limits each intermediate result to 16 significant digits, so a division
            // such as 1/3 terminates instead of throwing.
            MathContext mc = MathContext.DECIMAL64;
            for (String t : out) {
                if (t.length() == 1 && isOp(t.charAt(0))) {
                    // The right operand is popped first; a missing operand, as with a leading
                    // minus, throws on pop.
                    BigDecimal b = st.pop();
                    BigDecimal a = st.pop();
                    switch (t.charAt(0)) {
                        case '+': st.push(a.add(b, mc)); break;
                        case '-': st.push(a.subtract(b, mc)); break;
                        case '*': st.push(a.multiply(b, mc)); break;
                        case '/': st.push(a.divide(b, mc)); break;
                    }
                } else {
                    st.push(new BigDecimal(t));
                }
            }
            // Leftover operands mean values with no operator between them: "2(3)" yields the
            // postfix 2 3 and fails here.
            if (st.size() != 1) throw new IllegalStateException("Eval error");
            return st.pop();
        }
        private static boolean isOp(char c) { return c=='+'||c=='-'||c=='*'||c=='/'; }
        /**
         * '(' gets precedence 0, so the operator loop never pops it past its matching ')'.
         */
        private static int precedence(char op) { return (op=='+'||op=='-') ? 1 : (op=='*'||op=='/') ? 2 : 0; }
    }
}
