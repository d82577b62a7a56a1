/*
 * Identifies this terminal and stamps it into the bill table's OWNERTERMINAL column so each bill
 * is tied to one terminal. getCurrentTerminalId takes the first usable id from the certified
 * device id, the COMPUTERNAME environment variable or a stored option, creating and storing a
 * random UUID as a last resort. The other methods use that id to build a SQL filter for bills that
 * are unowned or owned here, to claim an unowned bill and to read a bill's owner.
 */
package org.fentaro.client.platform.bar.model;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.fentaro.client.platform.bar.BarOption;
import org.fentaro.client.platform.cascustomize.CustOpts;
import org.fentaro.client.platform.casutil.ErrorUtil;
import org.fentaro.client.platform.pimmodel.PIMDBModel;

public final class BillOwnerUtil {
   public static final String OWNER_TERMINAL_COLUMN = "OWNERTERMINAL";
   private static final String LOCAL_TERMINAL_ID_KEY = "LocalTerminalId";

   private BillOwnerUtil() {
   }

   /**
    * For example, if the certified id is "0000-0000-0000" and COMPUTERNAME is unset, the stored
    * LocalTerminalId is used.
    */
   public static String getCurrentTerminalId() {
      String certifiedTerminalId = BarOption.getCertifiedDeviceId();
      if (isUsableTerminalId(certifiedTerminalId)) {
         return certifiedTerminalId;
      }

      String envComputerName = System.getenv("COMPUTERNAME");
      if (isUsableTerminalId(envComputerName)) {
         return envComputerName.trim();
      }

      String localTerminalId = readLocalTerminalId();
      if (isUsableTerminalId(localTerminalId)) {
         return localTerminalId.trim();
      }

      // Stored so later calls find the same id through readLocalTerminalId, unless an earlier
      // source becomes usable.
      localTerminalId = java.util.UUID.randomUUID().toString();
      CustOpts.custOps.setKeyAndValue(LOCAL_TERMINAL_ID_KEY, localTerminalId);
      return localTerminalId;
   }

   /**
    * No alias gives the bare column name and alias "b" gives "b.OWNERTERMINAL"; the id is embedded
    * as a literal with single quotes doubled.
    */
   public static String buildReusableOwnerCondition(String tableAlias) {
      String prefix = tableAlias == null || tableAlias.trim().length() == 0 ? "" : tableAlias + ".";
      String escapedOwnerVal = escapeSql(getCurrentTerminalId());
      return "(" + prefix + OWNER_TERMINAL_COLUMN + " is null"
         + " or " + prefix + OWNER_TERMINAL_COLUMN + " = ''"
         + " or " + prefix + OWNER_TERMINAL_COLUMN + " = '" + escapedOwnerVal + "')";
   }

   public static void claimBillIfNeeded(int billId) {
      if (billId <= 0) {
         return;
      }

      String terminalId = getCurrentTerminalId();
      // Only a null or empty owner is overwritten, so a bill already claimed by any terminal keeps
      // its owner; failures are logged, not thrown.
      String sql = "update bill set " + OWNER_TERMINAL_COLUMN + " = ? where id = ? and ("
         + OWNER_TERMINAL_COLUMN + " is null or " + OWNER_TERMINAL_COLUMN + " = '')";
      try (PreparedStatement ps = PIMDBModel.getStatement().getConnection().prepareStatement(sql)) {
         ps.setString(1, terminalId);
         ps.setInt(2, billId);
         ps.executeUpdate();
      } catch (Exception exp) {
         ErrorUtil.write(exp);
      }
   }

   /**
    * Returns null alike for no such bill, a null owner or a database error.
    */
   public static String findBillOwner(int billId) {
      String sql = "select " + OWNER_TERMINAL_COLUMN + " from bill where id = ?";
      try (PreparedStatement ps = PIMDBModel.getReadOnlyStatement().getConnection().prepareStatement(sql)) {
         ps.setInt(1, billId);
         try (ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getString(1) : null;
         }
      } catch (Exception exp) {
         ErrorUtil.write(exp);
      }
      return null;
   }

   private static boolean isUsableTerminalId(String terminalId) {
      // Rejects null, blank and the all-zero placeholder id.
      return terminalId != null && terminalId.trim().length() > 0 && !"0000-0000-0000".equals(terminalId.trim());
   }

   private static String readLocalTerminalId() {
      Object value = CustOpts.custOps.getValue(LOCAL_TERMINAL_ID_KEY);
      return value == null ? null : String.valueOf(value);
   }

   private static String escapeSql(String value) {
      return value == null ? "" : value.replace("'", "''");
   }
}
