/*
 * Keeps the entered amount as a digit buffer and rewrites the whole document from it after each
 * edit. Offsets are ignored: digits are appended at the end, and removing or replacing n
 * characters drops the last n digits.
 */
package org.fentaro.client.platform.bar.uibeans;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/** 금액 입력 필터: 숫자만 받아 끝 두 자리를 소수점 아래로 표시 (예: 12345678 → 123456.78) */
public class MoneyDocumentFilter extends DocumentFilter {


    private final StringBuilder digits = new StringBuilder();


    private String format() {
        int n = digits.length();
        if (n == 0) return "";
        if (n == 1) return "0.0" + digits;
        if (n == 2) return "0." + digits;
        // Digits 5 show as 0.05, 12 as 0.12, 12345 as 123.45.
        return digits.substring(0, n - 2) + "." + digits.substring(n - 2);
    }


    private void appendDigits(CharSequence seq) {
        for (int i = 0; i < seq.length(); i++) {
            char ch = seq.charAt(i);
            if (Character.isDigit(ch)) {
                digits.append(ch);
            }
        }
    }

    private void deleteTail(int count) {
        count = Math.min(count, digits.length());
        if (count > 0) digits.delete(digits.length() - count, digits.length());
    }

    private void render(FilterBypass fb) throws BadLocationException {
        // fb.replace goes past this filter, so rendering does not re-enter it.
        fb.replace(0, fb.getDocument().getLength(), format(), null);
    }


    @Override
    public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException {
        if (string != null) appendDigits(string);
        render(fb);
    }

    @Override
    public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
        deleteTail(length);
        if (text != null) appendDigits(text);
        render(fb);
    }

    @Override
    public void remove(FilterBypass fb, int offset, int length) throws BadLocationException {
        deleteTail(length);
        render(fb);
    }


    /**
     * The buffer as a whole number of cents; empty input, or more digits than a long holds, gives
     * 0.
     */
    public long getCents() {
        if (digits.length() == 0) return 0L;
        try {
            return Long.parseLong(digits.toString());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
