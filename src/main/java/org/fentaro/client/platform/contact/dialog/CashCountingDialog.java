/*
 * Shows a modal Swing dialog where a user enters bill and coin counts plus an extra "Other"
 * amount, and returns a plain-text slip for them, or null on cancel. Each count field takes a
 * small arithmetic expression, parsed by ExpressionParserInt; the Other field is parsed by
 * ExpressionParserDecimal. A shared DocumentListener calls recalc on every edit to refresh the
 * per-row amount labels and the total. On OK, validateNumbers re-parses every field before
 * okPressed is set, and showDialog then calls buildPrintText, which parses the fields again to
 * build the slip.
 */
package org.fentaro.client.platform.contact.dialog;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.math.BigDecimal;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Dialog for counting cash by bills/coins and building the slip text.
 *
 * 注：
 * - 每个数量输入框既可以直接输入数字，也可以输入四则运算表达式（数字 + - * / ()，
 *   Other 支持小数表达式），输入时实时计算各行金额与 total。
 * - 有任意输入时，只打印非空行；没有输入时，构造一个“全空”的打印版本
 *   （Bills / Coins 明细行及 Other 行均输出，只是没有具体内容，
 *    total 行只打印 $ 符号）。
 * - 对话框中数量输入框获得焦点时全选，可直接按 BACKSPACE 删除。
 * - 用法：
 *     String val = CashCountingDialog.showDialog(parent);
 *   或者带账户/编号：
 *     String val = CashCountingDialog.showDialog(parent, account, number);
 *   取消时返回 null。
 */
public class CashCountingDialog extends JDialog {

    // Bills
    private JTextField tf5, tf10, tf20, tf50, tf100;   // 仅张数
    /**
     * Unlike the count fields, this holds a dollar amount rather than a count, so it goes through
     * safeDecimal and is added to the total as is.
     */
    private JTextField tfOther;                        // Other 金额（可以是小数）
    /**
     * Amount labels are written only by recalc; they start as "$0.00" and keep their last valid
     * text while any field fails to parse.
     */
    private JLabel lbAmt5, lbAmt10, lbAmt20, lbAmt50, lbAmt100, lbAmtOther;

    // Coins
    private JTextField tf5c, tf10c, tf25c, tf1d, tf2d; // 硬币个数
    /**
     * The 1d and 2d fields count $1 and $2 coins and are multiplied as whole dollars; the c fields
     * count cents and are scaled by movePointLeft(2).
     */
    private JLabel lbAmt5c, lbAmt10c, lbAmt25c, lbAmt1d, lbAmt2d;

    // Total
    private JLabel lbTotal;

    /**
     * Set to true only by the OK handler after validateNumbers passes. Cancel and closing the
     * window both leave it false, and showDialog then returns null.
     */
    private boolean okPressed = false;

    // e.g. "QC1793"
    private final String account;
    // e.g. "251124181047"
    private final String number;

    /** 带 account / number 的接口 */
    public static String showDialog(Window parent, String account, String number) {
        // Because the dialog is application-modal, setVisible(true) blocks until OK, Cancel or the
        // window close hides it. Only after that are okPressed and the field texts read.
        CashCountingDialog dlg = new CashCountingDialog(parent, account, number);
        dlg.setLocationRelativeTo(parent);
        dlg.setVisible(true);
        try {
            // Fields are still readable after hiding. dispose runs in finally, after
            // buildPrintText has read them, so the slip is built before the window's resources are
            // released.
            if (!dlg.okPressed) {
                return null;
            }
            return dlg.buildPrintText();
        } finally {
            dlg.dispose();
        }
    }

    /** 不传 account / number，由方法自动给默认值 */
    public static String showDialog(Window parent) {
        // Passes fixed literal account and number values that appear verbatim in the slip's
        // Account line.
        return showDialog(parent, "QC1793", "251124181047");
    }

    private CashCountingDialog(Window parent, String account, String number) {
        // APPLICATION_MODAL blocks input to the other windows of the application while this dialog
        // is showing.
        super(parent, "Cash Counting", Dialog.ModalityType.APPLICATION_MODAL);
        this.account = account;
        this.number = number;

        // pack must follow initUI so the window is sized from the components' preferred sizes,
        // including the 90x40 fields.
        initUI();
        pack();
    }

    private void initUI() {
        Font bigFont = new Font("SansSerif", Font.PLAIN, 22);

        // 输入框
        tf5 = createBigTextField(bigFont);
        tf10 = createBigTextField(bigFont);
        tf20 = createBigTextField(bigFont);
        tf50 = createBigTextField(bigFont);
        tf100 = createBigTextField(bigFont);
        tfOther = createBigTextField(bigFont);

        lbAmt5 = createAmountLabel(bigFont);
        lbAmt10 = createAmountLabel(bigFont);
        lbAmt20 = createAmountLabel(bigFont);
        lbAmt50 = createAmountLabel(bigFont);
        lbAmt100 = createAmountLabel(bigFont);
        lbAmtOther = createAmountLabel(bigFont);

        tf5c = createBigTextField(bigFont);
        tf10c = createBigTextField(bigFont);
        tf25c = createBigTextField(bigFont);
        tf1d = createBigTextField(bigFont);
        tf2d = createBigTextField(bigFont);

        lbAmt5c = createAmountLabel(bigFont);
        lbAmt10c = createAmountLabel(bigFont);
        lbAmt25c = createAmountLabel(bigFont);
        lbAmt1d = createAmountLabel(bigFont);
        lbAmt2d = createAmountLabel(bigFont);

        // Starts at "$0.00" and is overwritten by the recalc call at the end of initUI.
        lbTotal = new JLabel("$0.00");
        lbTotal.setFont(bigFont);

        // ====== 左侧：Bills 面板 ======
        JPanel left = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(6, 6, 6, 6);

        gbc.gridx = 0;
        gbc.gridy = 0;
        JLabel lblBills = new JLabel("Bills");
        lblBills.setFont(bigFont);
        left.add(lblBills, gbc);

        gbc.gridx = 1;
        JLabel lblQty = new JLabel("qty");
        lblQty.setFont(bigFont);
        left.add(lblQty, gbc);

        gbc.gridx = 2;
        JLabel lblAmt = new JLabel("amount");
        lblAmt.setFont(bigFont);
        left.add(lblAmt, gbc);

        // addRow places label, count field and amount label in columns 0 to 2 of the given grid
        // row. Row 0 holds the header labels added above.
        addRow(left, 1, "$5", tf5, lbAmt5, bigFont);
        addRow(left, 2, "$10", tf10, lbAmt10, bigFont);
        addRow(left, 3, "$20", tf20, lbAmt20, bigFont);
        addRow(left, 4, "$50", tf50, lbAmt50, bigFont);
        addRow(left, 5, "$100", tf100, lbAmt100, bigFont);

        // ====== 右侧：Coins 面板 ======
        JPanel right = new JPanel(new GridBagLayout());
        GridBagConstraints gbcR = new GridBagConstraints();
        gbcR.insets = new Insets(6, 6, 6, 6);

        gbcR.gridx = 0;
        gbcR.gridy = 0;
        JLabel lblCoins = new JLabel("Coins");
        lblCoins.setFont(bigFont);
        right.add(lblCoins, gbcR);

        gbcR.gridx = 1;
        JLabel lblCoinsQty = new JLabel("qty");
        lblCoinsQty.setFont(bigFont);
        right.add(lblCoinsQty, gbcR);

        gbcR.gridx = 2;
        JLabel lblCoinsAmt = new JLabel("amount");
        lblCoinsAmt.setFont(bigFont);
        right.add(lblCoinsAmt, gbcR);

        // 5c
        gbcR.gridy = 1;
        gbcR.gridx = 0;
        gbcR.anchor = GridBagConstraints.WEST;
        JLabel lbl5c = new JLabel("5c");
        lbl5c.setFont(bigFont);
        right.add(lbl5c, gbcR);

        gbcR.gridx = 1;
        gbcR.anchor = GridBagConstraints.CENTER;
        right.add(tf5c, gbcR);

        gbcR.gridx = 2;
        gbcR.anchor = GridBagConstraints.EAST;
        right.add(lbAmt5c, gbcR);

        // 10c
        gbcR.gridy = 2;
        gbcR.gridx = 0;
        gbcR.anchor = GridBagConstraints.WEST;
        JLabel lbl10c = new JLabel("10c");
        lbl10c.setFont(bigFont);
        right.add(lbl10c, gbcR);

        gbcR.gridx = 1;
        gbcR.anchor = GridBagConstraints.CENTER;
        right.add(tf10c, gbcR);

        gbcR.gridx = 2;
        gbcR.anchor = GridBagConstraints.EAST;
        right.add(lbAmt10c, gbcR);

        // 25c
        gbcR.gridy = 3;
        gbcR.gridx = 0;
        gbcR.anchor = GridBagConstraints.WEST;
        JLabel lbl25c = new JLabel("25c");
        lbl25c.setFont(bigFont);
        right.add(lbl25c, gbcR);

        gbcR.gridx = 1;
        gbcR.anchor = GridBagConstraints.CENTER;
        right.add(tf25c, gbcR);

        gbcR.gridx = 2;
        gbcR.anchor = GridBagConstraints.EAST;
        right.add(lbAmt25c, gbcR);

        // $1
        gbcR.gridy = 4;
        gbcR.gridx = 0;
        gbcR.anchor = GridBagConstraints.WEST;
        JLabel lbl1d = new JLabel("$1");
        lbl1d.setFont(bigFont);
        right.add(lbl1d, gbcR);

        gbcR.gridx = 1;
        gbcR.anchor = GridBagConstraints.CENTER;
        right.add(tf1d, gbcR);

        gbcR.gridx = 2;
        gbcR.anchor = GridBagConstraints.EAST;
        right.add(lbAmt1d, gbcR);

        // $2
        gbcR.gridy = 5;
        gbcR.gridx = 0;
        gbcR.anchor = GridBagConstraints.WEST;
        JLabel lbl2d = new JLabel("$2");
        lbl2d.setFont(bigFont);
        right.add(lbl2d, gbcR);

        gbcR.gridx = 1;
        gbcR.anchor = GridBagConstraints.CENTER;
        right.add(tf2d, gbcR);

        gbcR.gridx = 2;
        gbcR.anchor = GridBagConstraints.EAST;
        right.add(lbAmt2d, gbcR);

        // 左右并排
        JPanel lr = new JPanel();
        lr.setLayout(new BoxLayout(lr, BoxLayout.X_AXIS));
        // The coins panel is added first, so with X_AXIS it appears on the left, a 40-pixel strut
        // separates it, and the bills panel is on the right.
        lr.add(right);
        lr.add(Box.createHorizontalStrut(40));
        lr.add(left);

        getContentPane().setLayout(new BorderLayout());

        JPanel padding = new JPanel(new BorderLayout());
        padding.setBorder(BorderFactory.createEmptyBorder(15, 40, 10, 40)); // 外边距
        padding.add(lr, BorderLayout.CENTER);

        // ====== Other 行：Other 金额输入框 + total ======
        JPanel middle = new JPanel(new GridBagLayout());
        GridBagConstraints gbcM = new GridBagConstraints();
        gbcM.insets = new Insets(10, 6, 10, 6);  // 上下各加一点间距
        gbcM.gridx = 0;
        gbcM.gridy = 0;
        gbcM.anchor = GridBagConstraints.WEST;

        JLabel lblOther = new JLabel("Other");
        lblOther.setFont(bigFont);
        middle.add(lblOther, gbcM);

        gbcM.gridx = 1;
        JLabel lblOtherDollar = new JLabel("$");
        lblOtherDollar.setFont(bigFont);
        middle.add(lblOtherDollar, gbcM);

        gbcM.gridx = 2;
        gbcM.anchor = GridBagConstraints.WEST;
        middle.add(tfOther, gbcM);   // Other 数字框

        // 中间加一段可伸缩的空白，把 total 推到右侧
        gbcM.gridx = 3;
        // Only this spacer cell has weight, so any extra width goes here and pushes the total
        // label and value to the right edge. Weight and fill are reset afterwards so later cells
        // do not stretch.
        gbcM.weightx = 1.0;
        gbcM.fill = GridBagConstraints.HORIZONTAL;
        middle.add(Box.createHorizontalStrut(10), gbcM);

        gbcM.weightx = 0.0;
        gbcM.fill = GridBagConstraints.NONE;

        gbcM.gridx = 4;
        gbcM.anchor = GridBagConstraints.EAST;
        JLabel lblTotal = new JLabel("total: ");  // 总计行显示 total:
        lblTotal.setFont(bigFont);
        middle.add(lblTotal, gbcM);

        gbcM.gridx = 5;
        gbcM.anchor = GridBagConstraints.WEST;
        lbTotal.setFont(bigFont);                   // 初始 "$0.00"
        middle.add(lbTotal, gbcM);

        padding.add(middle, BorderLayout.SOUTH);

        getContentPane().add(padding, BorderLayout.CENTER);

        // ====== OK / Cancel ======
        JPanel south = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        south.setBorder(BorderFactory.createEmptyBorder(10, 20, 20, 20));

        JButton btnOK = new JButton("OK");
        JButton btnCancel = new JButton("Cancel");
        btnOK.setFont(bigFont);
        btnCancel.setFont(bigFont);

        // If any field fails to parse, validateNumbers has already shown a warning, and the dialog
        // stays open with okPressed unchanged.
        btnOK.addActionListener(e -> {
            if (!validateNumbers()) {
                return;
            }
            okPressed = true;
            setVisible(false);
        });

        btnCancel.addActionListener(e -> {
            okPressed = false;
            setVisible(false);
        });

        south.add(btnOK);
        south.add(btnCancel);

        getContentPane().add(south, BorderLayout.SOUTH);

        // ====== 实时计算监听 ======
        DocumentListener dl = new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                recalc();
            }

            public void removeUpdate(DocumentEvent e) {
                recalc();
            }

            public void changedUpdate(DocumentEvent e) {
                recalc();
            }
        };
        // Every one of the eleven input fields shares the same listener, so any insert or remove
        // in any field re-parses all of them.
        tf5.getDocument().addDocumentListener(dl);
        tf10.getDocument().addDocumentListener(dl);
        tf20.getDocument().addDocumentListener(dl);
        tf50.getDocument().addDocumentListener(dl);
        tf100.getDocument().addDocumentListener(dl);
        tfOther.getDocument().addDocumentListener(dl);

        tf5c.getDocument().addDocumentListener(dl);
        tf10c.getDocument().addDocumentListener(dl);
        tf25c.getDocument().addDocumentListener(dl);
        tf1d.getDocument().addDocumentListener(dl);
        tf2d.getDocument().addDocumentListener(dl);

        // Fills the labels from the fields' initial "0" text before the dialog is first shown.
        recalc();
    }

    // ====== 工具方法 ======

    private JTextField createBigTextField(Font bigFont) {
        // Starting at "0" rather than empty keeps every field parseable; an empty or blank field
        // still counts as 0 through safeInt and safeDecimal.
        JTextField tf = new JTextField("0", 4);
        tf.setFont(bigFont);
        tf.setHorizontalAlignment(JTextField.RIGHT);
        tf.setPreferredSize(new Dimension(90, 40));

        // 获得焦点时全选，方便直接按 BACKSPACE 删除内容
        tf.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                // The select-all is queued with invokeLater so it runs after the current focus
                // event has finished, instead of inside the field's own focus handling. Then the
                // next keystroke or BACKSPACE replaces the whole value.
                SwingUtilities.invokeLater(tf::selectAll);
            }
        });

        return tf;
    }

    private JLabel createAmountLabel(Font bigFont) {
        JLabel lb = new JLabel("$0.00");
        lb.setFont(bigFont);
        return lb;
    }

    /**
     * Builds a fresh GridBagConstraints for each call, so the caller's gbc settings do not affect
     * rows added here.
     */
    private void addRow(JPanel panel, int row, String label,
                        JTextField tf, JLabel lbAmt, Font font) {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(6, 6, 6, 6);
        gbc.gridy = row;

        gbc.gridx = 0;
        gbc.anchor = GridBagConstraints.WEST;
        JLabel lblType = new JLabel(label);
        lblType.setFont(font);
        panel.add(lblType, gbc);

        gbc.gridx = 1;
        gbc.anchor = GridBagConstraints.CENTER;
        panel.add(tf, gbc);

        gbc.gridx = 2;
        gbc.anchor = GridBagConstraints.EAST;
        panel.add(lbAmt, gbc);
    }

    // ====== 四则运算解析相关 ======

    /**
     * 将输入中支持的运算符替换为标准形式，去掉空格：
     * 支持：数字 + - * / ( )
     * 例如 "1 + 1" -> "1+1"，"2x3" -> "2*3"
     */
    private String normalizeExpression(String s) {
        // Full-width parentheses become ASCII ones so both parsers see only ( and ).
        String expr = s.replace('（', '(').replace('）', ')');
        // 允许用户输入 x / X 当乘号
        expr = expr.replace('x', '*').replace('X', '*');
        // Removes all whitespace, so the parsers never need to skip spaces; "1 + 2" reaches them
        // as "1+2".
        expr = expr.replaceAll("\\s+", "");
        return expr;
    }

    /** 解析整数型四则运算表达式，返回结果；空输入为 0 */
    private int safeInt(String s) {
        // Null, empty or whitespace-only text counts as zero instead of an error.
        if (s == null || s.trim().isEmpty()) {
            return 0;
        }
        String expr = normalizeExpression(s);
        try {
            ExpressionParserInt parser = new ExpressionParserInt(expr);
            // The parser works in long and the result is narrowed to int. For example "(10+2)/5"
            // gives 12/5 = 2 under integer division.
            long v = parser.parseExpression();
            return (int) v;
        } catch (RuntimeException ex) {
            // ArithmeticException from division by zero and every other RuntimeException from the
            // parser are rethrown as NumberFormatException. That is the single type recalc and
            // validateNumbers catch.
            throw new NumberFormatException("Invalid expression: " + s);
        }
    }

    /** 解析小数型四则运算表达式（Other 用，支持 0.37*50 这类）；空输入为 0 */
    private BigDecimal safeDecimal(String s) {
        // Whitespace-only text returns BigDecimal.ZERO, so an empty Other field adds nothing and
        // does not count as input in buildPrintText.
        if (s == null || s.trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        String expr = normalizeExpression(s);
        try {
            ExpressionParserDecimal parser = new ExpressionParserDecimal(expr);
            return parser.parseExpression();
        } catch (RuntimeException ex) {
            // BigDecimal's own NumberFormatException for text such as "1.2.3", and
            // ArithmeticException from a zero divisor, both end up as this exception.
            throw new NumberFormatException("Invalid decimal expression: " + s);
        }
    }

    /**
     * 简单的整数表达式解析器，只支持 + - * /（整数除法）和括号。
     */
    private static class ExpressionParserInt {
        /**
         * The expression text after normalizeExpression, with no whitespace left.
         */
        private final String s;
        /**
         * Cursor into s shared by the three recursive methods. Each one consumes the characters it
         * recognises and leaves pos at the first character it cannot handle.
         */
        private int pos = 0;

        ExpressionParserInt(String s) {
            this.s = s;
        }

        /**
         * Lowest precedence: a left-associative chain of terms joined by + or -. "7-2-1" evaluates
         * as (7-2)-1 = 4. It returns when it reaches any other character, such as the ) that
         * closes a parenthesised group.
         */
        long parseExpression() {
            long value = parseTerm();
            while (pos < s.length()) {
                char c = s.charAt(pos);
                if (c == '+' || c == '-') {
                    pos++;
                    long rhs = parseTerm();
                    if (c == '+') {
                        value += rhs;
                    } else {
                        value -= rhs;
                    }
                } else break;
            }
            return value;
        }

        /**
         * Binds tighter than parseExpression, so "2+3*4" yields 2 + 12 = 14. * and / are
         * left-associative, so "8/2*3" = 12.
         */
        private long parseTerm() {
            long value = parseFactor();
            while (pos < s.length()) {
                char c = s.charAt(pos);
                if (c == '*' || c == '/') {
                    pos++;
                    long rhs = parseFactor();
                    if (c == '*') {
                        value *= rhs;
                    } else {
                        // Checked explicitly so a zero divisor fails with a clear message rather
                        // than reaching the long division.
                        if (rhs == 0) throw new ArithmeticException("division by zero");
                        value /= rhs;
                    }
                } else break;
            }
            return value;
        }

        /**
         * Handles unary sign, parenthesised groups and unsigned digit runs. Running off the end,
         * for example in "3+", throws "unexpected end".
         */
        private long parseFactor() {
            if (pos >= s.length()) throw new RuntimeException("unexpected end");
            char c = s.charAt(pos);
            // Signs may repeat through the recursion: "--5" gives 5 and "-(2+3)" gives -5.
            if (c == '+' || c == '-') {
                pos++;
                long v = parseFactor();
                return (c == '-') ? -v : v;
            }
            // Recurses into parseExpression for the group and then requires a closing ); "(1+2"
            // throws "missing )".
            if (c == '(') {
                pos++;
                long v = parseExpression();
                if (pos >= s.length() || s.charAt(pos) != ')') {
                    throw new RuntimeException("missing )");
                }
                pos++;
                return v;
            }
            // 数字
            if (!Character.isDigit(c)) {
                throw new RuntimeException("unexpected char: " + c);
            }
            // Builds the value digit by digit, so "120" gives 0→1→12→120. A '.' is not a digit
            // here, so a decimal count such as "1.5" fails at the '.'.
            long v = 0;
            while (pos < s.length() && Character.isDigit(s.charAt(pos))) {
                v = v * 10 + (s.charAt(pos) - '0');
                pos++;
            }
            return v;
        }
    }

    /**
     * 简单的小数表达式解析器（用于 Other 金额字段），支持 + - * / 和括号。
     * / 采用 6 位小数 + HALF_UP 的规则。
     */
    private static class ExpressionParserDecimal {
        /**
         * Same grammar and cursor discipline as ExpressionParserInt, except that numbers may
         * contain '.' and arithmetic uses BigDecimal.
         */
        private final String s;
        private int pos = 0;

        ExpressionParserDecimal(String s) {
            this.s = s;
        }

        /**
         * Addition and subtraction keep exact decimal results; "0.10+0.20" gives 0.30 with no
         * binary rounding.
         */
        BigDecimal parseExpression() {
            BigDecimal value = parseTerm();
            while (pos < s.length()) {
                char c = s.charAt(pos);
                if (c == '+' || c == '-') {
                    pos++;
                    BigDecimal rhs = parseTerm();
                    if (c == '+') {
                        value = value.add(rhs);
                    } else {
                        value = value.subtract(rhs);
                    }
                } else break;
            }
            return value;
        }

        /**
         * Multiplication is exact, so "0.37*50" gives 18.50, with the scale being the sum of the
         * operands' scales.
         */
        private BigDecimal parseTerm() {
            BigDecimal value = parseFactor();
            while (pos < s.length()) {
                char c = s.charAt(pos);
                if (c == '*' || c == '/') {
                    pos++;
                    BigDecimal rhs = parseFactor();
                    if (c == '*') {
                        value = value.multiply(rhs);
                    } else {
                        // Division rounds to 6 decimal places with HALF_UP. "2/3" gives 0.666667,
                        // and "10/4" gives 2.500000, which then appears with its trailing zeros in
                        // the Other label and on the slip.
                        value = value.divide(rhs, 6, BigDecimal.ROUND_HALF_UP);
                    }
                } else break;
            }
            return value;
        }

        /**
         * Same structure as the integer parseFactor: sign, group, then a literal.
         */
        private BigDecimal parseFactor() {
            if (pos >= s.length()) throw new RuntimeException("unexpected end");
            char c = s.charAt(pos);
            if (c == '+' || c == '-') {
                pos++;
                BigDecimal v = parseFactor();
                return (c == '-') ? v.negate() : v;
            }
            if (c == '(') {
                pos++;
                BigDecimal v = parseExpression();
                if (pos >= s.length() || s.charAt(pos) != ')') {
                    throw new RuntimeException("missing )");
                }
                pos++;
                return v;
            }
            // 数字或小数
            StringBuilder sb = new StringBuilder();
            // Collects digits and dots without checking their order; the BigDecimal constructor
            // below decides whether the run is a valid number, so ".5" gives 0.5.
            while (pos < s.length() && (Character.isDigit(s.charAt(pos)) || s.charAt(pos) == '.')) {
                sb.append(s.charAt(pos++));
            }
            // Reached when the cursor sits on a character that starts no factor, such as a letter
            // or a stray operator.
            if (sb.length() == 0) {
                throw new RuntimeException("number expected");
            }
            // Keeps the literal's scale: "2.50" stays 2.50 rather than 2.5.
            return new BigDecimal(sb.toString());
        }
    }

    /** 重新计算各行金额（可能包含小数）及 total，并刷新显示 */
    private void recalc() {
        // Parses every field before touching any label, so one invalid field leaves all labels at
        // their previous values instead of a mix of old and new.
        try {
            int q5 = safeInt(tf5.getText());
            int q10 = safeInt(tf10.getText());
            int q20 = safeInt(tf20.getText());
            int q50 = safeInt(tf50.getText());
            int q100 = safeInt(tf100.getText());
            BigDecimal other = safeDecimal(tfOther.getText());

            int n5c = safeInt(tf5c.getText());
            int n10c = safeInt(tf10c.getText());
            int n25c = safeInt(tf25c.getText());
            int n1d = safeInt(tf1d.getText());
            int n2d = safeInt(tf2d.getText());

            // Multiplying by a long literal makes the product long, and BigDecimal.valueOf gives
            // scale 0, so bill rows display as whole dollars such as "$60".
            BigDecimal amt5 = BigDecimal.valueOf(q5 * 5L);
            BigDecimal amt10 = BigDecimal.valueOf(q10 * 10L);
            BigDecimal amt20 = BigDecimal.valueOf(q20 * 20L);
            BigDecimal amt50 = BigDecimal.valueOf(q50 * 50L);
            BigDecimal amt100 = BigDecimal.valueOf(q100 * 100L);
            BigDecimal amtOther = other;

            // The Other amount is summed together with the bills, matching how buildPrintText adds
            // it to the bills figure.
            BigDecimal billsTotal = amt5.add(amt10).add(amt20)
                    .add(amt50).add(amt100).add(amtOther);

            // Cent values are counted in whole cents and then shifted two places: 3 quarters gives
            // 75, which becomes 0.75. Zero coins becomes 0.00, which is why coin labels show
            // "$0.00".
            BigDecimal amt5c = BigDecimal.valueOf(n5c * 5L).movePointLeft(2);
            BigDecimal amt10c = BigDecimal.valueOf(n10c * 10L).movePointLeft(2);
            BigDecimal amt25c = BigDecimal.valueOf(n25c * 25L).movePointLeft(2);
            BigDecimal amt1d = BigDecimal.valueOf(n1d * 1L);
            BigDecimal amt2d = BigDecimal.valueOf(n2d * 2L);

            BigDecimal coinsTotal = amt5c.add(amt10c).add(amt25c)
                    .add(amt1d).add(amt2d);

            // Adding a scale-0 value to a scale-2 value yields scale 2, so the total keeps at
            // least two decimals, for example 60 + 0.75 = 60.75.
            BigDecimal total = billsTotal.add(coinsTotal);

            // toPlainString is used so that large or shifted values are never shown in exponent
            // notation.
            lbAmt5.setText("$" + amt5.toPlainString());
            lbAmt10.setText("$" + amt10.toPlainString());
            lbAmt20.setText("$" + amt20.toPlainString());
            lbAmt50.setText("$" + amt50.toPlainString());
            lbAmt100.setText("$" + amt100.toPlainString());
            lbAmtOther.setText("$" + amtOther.toPlainString());

            lbAmt5c.setText("$" + amt5c.toPlainString());
            lbAmt10c.setText("$" + amt10c.toPlainString());
            lbAmt25c.setText("$" + amt25c.toPlainString());
            lbAmt1d.setText("$" + amt1d.toPlainString());
            lbAmt2d.setText("$" + amt2d.toPlainString());

            lbTotal.setText("$" + total.toPlainString());
        } catch (NumberFormatException ignore) {
            // 输入非法时不刷新，统一在 OK 的 validateNumbers 中提示
        }
    }

    /**
     * Runs the same parses as recalc but reports the first failure to the user; the parsed values
     * are discarded, and buildPrintText parses again.
     */
    private boolean validateNumbers() {
        try {
            safeInt(tf5.getText());
            safeInt(tf10.getText());
            safeInt(tf20.getText());
            safeInt(tf50.getText());
            safeInt(tf100.getText());
            safeDecimal(tfOther.getText());

            safeInt(tf5c.getText());
            safeInt(tf10c.getText());
            safeInt(tf25c.getText());
            safeInt(tf1d.getText());
            safeInt(tf2d.getText());
            return true;
        } catch (NumberFormatException ex) {
            // The warning is modal over this dialog, and the user returns to it to correct the
            // field.
            JOptionPane.showMessageDialog(this,
                    "请输入有效的算式（数字 + - * / () ，Other 可为小数）",
                    "输入错误", JOptionPane.WARNING_MESSAGE);
            return false;
        }
    }

    // 按类型拼行（非空行）
    private void appendBillLine(StringBuilder sb, String type, int qty, int amount, String line) {
        // Rows with zero or negative counts are skipped, so the slip lists only denominations that
        // are present.
        if (qty > 0) {
            // Columns are left-justified to 8, 6 and 7 characters. "$20", 3 and 60 become "$20"
            // plus 5 spaces, "3" plus 5 spaces, then "$60" padded to 7 after the dollar sign.
            sb.append(String.format("%-8s %-6d $%-7d%n", type, qty, amount));
            sb.append(line);
        }
    }

    private void appendCoinLine(StringBuilder sb, String type, int qty, BigDecimal amount, String line) {
        if (qty > 0) {
            // Uses the same column widths as bill rows, but the amount is a string so it can carry
            // decimals such as 0.75.
            sb.append(String.format("%-8s %-6d $%-7s%n", type, qty, amount.toPlainString()));
            sb.append(line);
        }
    }

    // 全空版本（只留空白供手写，不打印实际数字；保留 $ 占位）
    private void appendBillLineAlways(StringBuilder sb, String type, int qty, int amount, String line) {
        // Writes the denomination and a bare "$" with blank padded columns, leaving space to fill
        // in by hand. The qty and amount arguments do not affect the output.
        sb.append(String.format("%-8s %-6s $%-7s%n", type, "", ""));
        sb.append(line);
    }

    private void appendCoinLineAlways(StringBuilder sb, String type, int qty, BigDecimal amount, String line) {
        sb.append(String.format("%-8s %-6s $%-7s%n", type, "", ""));
        sb.append(line);
    }

    /**
     * Called from showDialog only after validateNumbers succeeded, so these parses are expected to
     * succeed on the same field text.
     */
    private String buildPrintText() {
        // 取整数数量并乘以面额，纸币金额用整数
        int q5 = safeInt(tf5.getText());
        int q10 = safeInt(tf10.getText());
        int q20 = safeInt(tf20.getText());
        int q50 = safeInt(tf50.getText());
        int q100 = safeInt(tf100.getText());

        int a5 = q5 * 5;
        int a10 = q10 * 10;
        int a20 = q20 * 20;
        int a50 = q50 * 50;
        int a100 = q100 * 100;

        BigDecimal other = safeDecimal(tfOther.getText());

        int n5c = safeInt(tf5c.getText());
        int n10c = safeInt(tf10c.getText());
        int n25c = safeInt(tf25c.getText());
        int n1d = safeInt(tf1d.getText());
        int n2d = safeInt(tf2d.getText());

        int billsInt = a5 + a10 + a20 + a50 + a100;
        // The bill totals use int arithmetic, and the BigDecimal conversion happens only when the
        // Other amount is added.
        BigDecimal bills = BigDecimal.valueOf(billsInt).add(other);

        // Coin amounts are derived exactly as in recalc, so the slip total matches the on-screen
        // total for the same input.
        BigDecimal amt5c = BigDecimal.valueOf(n5c * 5L).movePointLeft(2);
        BigDecimal amt10c = BigDecimal.valueOf(n10c * 10L).movePointLeft(2);
        BigDecimal amt25c = BigDecimal.valueOf(n25c * 25L).movePointLeft(2);
        BigDecimal amt1d = BigDecimal.valueOf(n1d * 1L);
        BigDecimal amt2d = BigDecimal.valueOf(n2d * 2L);

        BigDecimal coins = amt5c.add(amt10c).add(amt25c).add(amt1d).add(amt2d);

        BigDecimal total = bills.add(coins);

        // 是否有任何非零输入，决定是只打印非空行，还是“全空”版本
        boolean hasAnyAmount = q5 > 0 || q10 > 0 || q20 > 0 || q50 > 0 || q100 > 0
                || n5c > 0 || n10c > 0 || n25c > 0 || n1d > 0 || n2d > 0
                || other.compareTo(BigDecimal.ZERO) != 0;

        // The separator string ends in a newline and is appended after the header and after every
        // printed row.
        String line = "────────────────\n";

        StringBuilder sb = new StringBuilder();
        sb.append("Cash Counting Slip\n");
        sb.append("Account: ").append(account)
                .append("  /  No.").append(number).append("\n\n");

        // Bills 区
        sb.append(String.format("%-8s %-6s %-8s%n", "Bills", "qty", "amount"));
        sb.append(line);

        // Counts that are all zero or negative, together with an Other of exactly zero, select
        // this blank template. In it every denomination row and the Other row print with empty
        // columns.
        if (!hasAnyAmount) {
            // 全空版本：所有行都列出，只是内容为空（Other 行也显示）
            appendBillLineAlways(sb, "$5", q5, a5, line);
            appendBillLineAlways(sb, "$10", q10, a10, line);
            appendBillLineAlways(sb, "$20", q20, a20, line);
            appendBillLineAlways(sb, "$50", q50, a50, line);
            appendBillLineAlways(sb, "$100", q100, a100, line);

            // Coins 区（空版本单列）
            appendCoinLineAlways(sb, "5c", n5c, amt5c, line);
            appendCoinLineAlways(sb, "10c", n10c, amt10c, line);
            appendCoinLineAlways(sb, "25c", n25c, amt25c, line);
            appendCoinLineAlways(sb, "$1", n1d, amt1d, line);
            appendCoinLineAlways(sb, "$2", n2d, amt2d, line);

            // Other 行放在 Coins 下方，只有 $，没有任何读数
            sb.append(String.format("%-8s %-6s $%-7s%n", "Other", "", ""));
            sb.append(line);
        } else {
            // 正常版本：只打印数量大于 0 的行
            appendBillLine(sb, "$5", q5, a5, line);
            appendBillLine(sb, "$10", q10, a10, line);
            appendBillLine(sb, "$20", q20, a20, line);
            appendBillLine(sb, "$50", q50, a50, line);
            appendBillLine(sb, "$100", q100, a100, line);

            // Coins 区（也按类型打印非空行）
            appendCoinLine(sb, "5c", n5c, amt5c, line);
            appendCoinLine(sb, "10c", n10c, amt10c, line);
            appendCoinLine(sb, "25c", n25c, amt25c, line);
            appendCoinLine(sb, "$1", n1d, amt1d, line);
            appendCoinLine(sb, "$2", n2d, amt2d, line);

            // Other 金额大于 0 时单独一行，与明细行同列格式输出
            if (other.compareTo(BigDecimal.ZERO) > 0) {
                sb.append(String.format("%-8s %-6s $%-7s%n", "Other", "", other.toPlainString()));
                sb.append(line);
            }
        }

        // total 行：右对齐单独一行打印
        String totalStr = hasAnyAmount ? "total: $" + total.toPlainString() : "total: $";
        // Right-aligns the total in 30 characters. "total: $60.75" is 13 characters, so it gets 17
        // leading spaces.
        sb.append(String.format("%30s%n", totalStr));

        return sb.toString();
    }
}
