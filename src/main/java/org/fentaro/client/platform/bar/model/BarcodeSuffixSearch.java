/*
 * Turns spoken or typed barcode digits into a digit string and finds non-deleted products whose
 * trimmed CODE ends with it. find normalizes first, so bad text fails with an
 * IllegalArgumentException before any database access.
 */
package org.fentaro.client.platform.bar.model;

public final class BarcodeSuffixSearch {
   private BarcodeSuffixSearch() {
   }

   /** Converts words, spoken Chinese digits, full-width and plain digits to a numeric string without removing zeros. */
   public static String normalizeDigits(String text) {
      String s = text == null ? "" : text.trim().toLowerCase(java.util.Locale.ROOT);
      String[] words = { "zero","one","two","three","four","five","six","seven","eight","nine" };
      // Word boundaries keep "one" inside other words from being replaced; "four two" becomes "4
      // 2", and the space is dropped below, giving "42".
      for (int i = 0; i < words.length; i++) s = s.replaceAll("\\b" + words[i] + "\\b", String.valueOf(i));
      String chinese = "零一二三四五六七八九", digits = "";
      for (int i = 0; i < s.length(); i++) {
         char c = s.charAt(i); int c1 = chinese.indexOf(c);
         // The position of a Chinese numeral in the string equals its digit; whitespace and the
         // listed separators are skipped, and any other character rejects the whole input.
         if (c1 >= 0) digits += c1; else if (c == '〇') digits += '0'; else if (c == '幺') digits += '1';
         else if (c == '两') digits += '2'; else if (c >= '０' && c <= '９') digits += (char)('0' + c - '０');
         else if (c >= '0' && c <= '9') digits += c;
         else if (!Character.isWhitespace(c) && ",，.。-".indexOf(c) < 0)
            throw new IllegalArgumentException("Please say digits individually or correct the text. Unrecognized: " + c);
      }
      // The length is checked after conversion, so "zero zero four two" gives "0042", which passes
      // with its leading zeros.
      if (digits.length() < 4 || digits.length() > 18)
         throw new IllegalArgumentException("Enter 4 to 18 barcode digits; leading zeros are kept.");
      return digits;
   }

   static java.util.List<OpenAiVoiceCommandService.ProductMatch> find(java.sql.Connection conn, String digits) throws Exception {
      digits = normalizeDigits(digits);
      java.util.List<OpenAiVoiceCommandService.ProductMatch> matches = new java.util.ArrayList<OpenAiVoiceCommandService.ProductMatch>();
      String sql = "SELECT ID, SUBJECT, CODE, (COALESCE(STOCK1,0)+COALESCE(STOCK2,0)+COALESCE(STOCK3,0)) AS STOCK "
         + "FROM PRODUCT WHERE (DELETED IS NULL OR DELETED <> -1) AND TRIM(CODE) LIKE ? ORDER BY CODE, ID";
      try (java.sql.PreparedStatement ps = conn.prepareStatement(sql)) {
         // The leading % makes a suffix match, and the digits hold only 0-9, so they add no LIKE
         // wildcards; at most 101 rows come back, each with score 1.
         ps.setString(1, "%" + digits); ps.setMaxRows(101);
         try (java.sql.ResultSet rs = ps.executeQuery()) { while (rs.next()) {
            OpenAiVoiceCommandService.ProductMatch match = new OpenAiVoiceCommandService.ProductMatch(rs.getInt("ID"), rs.getString("SUBJECT"), rs.getInt("STOCK"));
            match.score = 1d; match.barcode = rs.getString("CODE"); matches.add(match); } }
      }
      return matches;
   }
}
