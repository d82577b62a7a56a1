/*
 * Checks keypad input for a Bag entry when not in quantity mode: blank input passes, while
 * non-numeric text or an amount above 1 throws an IllegalArgumentException carrying a message for
 * the user.
 */
package org.fentaro.client.platform.bar.model;

import java.math.BigDecimal;

public final class BagInputGuard {
   private BagInputGuard() {
   }

   public static void check(boolean bag, boolean quantityMode, String input) {
      if (!bag || quantityMode) {
         return;
      }

      if (input == null || input.trim().isEmpty()) {
         return;
      }

      BigDecimal amount;
      try {
         amount = new BigDecimal(input.trim());
      } catch (NumberFormatException ex) {
         throw new IllegalArgumentException("Enter a valid Bag amount.");
      }

      // compareTo ignores scale, so "1.00" passes and "1.01" is rejected.
      if (amount.compareTo(BigDecimal.ONE) > 0) {
         throw new IllegalArgumentException("Bag amount is over $1.00. Please clear or correct the keypad input, then tap Bag again.");
      }
   }
}
