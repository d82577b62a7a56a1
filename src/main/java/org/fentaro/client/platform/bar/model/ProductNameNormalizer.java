/*
 * Rewrites product-name words written entirely in capitals into title case, leaving mixed-case
 * words, single letters and a fixed acronym set as written.
 */
package org.fentaro.client.platform.bar.model;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 英文商品名大小写整理。 */
public final class ProductNameNormalizer {
    /**
     * Words are runs of Unicode letters, so digits and punctuation are copied through unchanged,
     * and "DOUBLE-IPA" counts as two words.
     */
    private static final Pattern WORD = Pattern.compile("\\p{L}+");
    private static final Set<String> PRESERVED_ACRONYMS = new HashSet<>(Arrays.asList(
            "IPA", "NEIPA", "DIPA", "APA", "IBU", "ABV", "PET", "SAQ", "UP"));

    private ProductNameNormalizer() {}

    /** 空值或空白原样返回；其余先合并连续空白，再把全大写单词改为首字母大写，保留常见缩写。 */
    public static String standardizeAlcoholNameCase(String value) {
        if (value == null || value.trim().isEmpty()) return value;
        // Whitespace is trimmed and collapsed before matching, so the output is built from the
        // cleaned text.
        Matcher matcher = WORD.matcher(value.trim().replaceAll("\\s+", " "));
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String word = matcher.group(), replacement = word;
            // 只转换长度不小于 2 的连续大写；J、West、Coast 这类自然大小写原样保留。
            if (word.length() > 1 && word.equals(word.toUpperCase(Locale.ROOT))
                    && !PRESERVED_ACRONYMS.contains(word)) {
                String lower = word.toLowerCase(Locale.ROOT);
                // Example: "HAZY NEIPA" becomes "Hazy NEIPA".
                replacement = Character.toUpperCase(lower.charAt(0)) + lower.substring(1);
            }
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        // Copies any text after the last word, such as trailing digits.
        matcher.appendTail(result);
        return result.toString();
    }
}
