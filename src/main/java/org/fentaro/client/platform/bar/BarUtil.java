package org.fentaro.client.platform.bar;

import java.awt.Component;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

import org.fentaro.client.platform.bar.pannel.BarFrame;
import org.fentaro.client.platform.cascustomize.CustOpts;
import org.fentaro.client.platform.casutil.ErrorUtil;
import org.fentaro.client.platform.pimmodel.PIMDBModel;

/** Shared helpers of the POS: money and date formats, receipt text, fees and taxes, dialogs. */
public class BarUtil {
	private BarUtil() {}

	/** Date-time format of the BILL/OUTPUT time columns. */
	public static SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/** Time stamp used in file names. */
	public static SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

	/** Receipt width in characters. */
	private static final int RECEIPT_WIDTH = 42;

	/**
	 * Pack size at the end of a product name: 4, 6, 12, 15, 18, 20 or 24, bare or as "X 6" / "6 X"
	 * (the suffixes of the to-do list's alcohol pack rule).
	 */
	private static final Pattern PACK_SUFFIX = Pattern.compile(
			"(?:X\\s*0?(4|6|12|15|18|20|24)|0?(4|6|12|15|18|20|24)\\s*X|(?<!\\d)0?(4|6|12|15|18|20|24))\\s*$");

	/** Two decimals, "." as separator. */
	public static String formatMoney(double value) {
		return String.format(Locale.ROOT, "%.2f", value);
	}

	/** Rounds a cash amount such as "15.03" to the nearest 0.05 ("15.05"). */
	public static String canadianPennyRound(String amount) {
		BigDecimal cents = new BigDecimal(amount.trim()).movePointRight(2).setScale(0, RoundingMode.HALF_UP);
		BigDecimal nickels = cents.divide(BigDecimal.valueOf(5), 0, RoundingMode.HALF_UP);
		return nickels.multiply(BigDecimal.valueOf(5)).movePointLeft(2).setScale(2).toPlainString();
	}

	/**
	 * The price without the taxes that apply to it: GST and QST (percent rates of BarOption), each
	 * counted when its flag is 1, are taken out of a tax-included price in cents.
	 */
	public static int taxIncludedPriceToNetCents(int cents, int gstFlag, int qstFlag) {
		double rate = 1 + gstFlag * BarOption.getGST() / 100.0 + qstFlag * BarOption.getQST() / 100.0;
		return (int) Math.round(cents / rate);
	}

	/**
	 * The quantity in a stored OUTPUT amount: the packed prefixes above 1000000 and 10000 are
	 * dropped and the sign kept, e.g. -2030005 gives -5.
	 */
	public static int extractRealQty(int packedNum) {
		if (packedNum == 0) {
			return 0;
		}
		int n = packedNum < 0 ? -1 : 1;
		int v = Math.abs(packedNum);
		if (v > 1000000) v %= 1000000;
		if (v > 10000) v %= 10000;
		return n * v;
	}

	/**
	 * Container deposit of a line. The program holds no deposit amounts, so it is 0; the eco fee
	 * of the containers is calculateClearFeeCents.
	 */
	public static int calculateBottleFeeCents(String category, String name, int qty) {
		return 0;
	}

	/**
	 * Eco fee ("ecotax") of a line in cents: the container type comes from the name's suffix
	 * ("4.6C" can, "5B" refillable bottle, "5B." single-use bottle), its cents from the options,
	 * times the pack size at the end of the name and the quantity. When the option
	 * EcoFeeCategories (a comma list) is set, only those categories pay it.
	 */
	public static int calculateClearFeeCents(String category, String name, int qty) {
		EcoFeePolicy.ContainerType type = EcoFeePolicy.typeFromName(name);
		if (type == EcoFeePolicy.ContainerType.NONE) return 0;
		Object categories = CustOpts.custOps.getValue("EcoFeeCategories");
		if (categories != null && !String.valueOf(categories).trim().isEmpty()
				&& !EcoFeePolicy.isEligibleCategory(String.valueOf(categories), category)) {
			return 0;
		}
		return EcoFeePolicy.calculateCents(BarOption.getEcoFeeCents(type), packSize(name), extractRealQty(qty), 1);
	}

	/** Units in one pack from the end of the name, 1 when the name gives none. */
	private static int packSize(String name) {
		Matcher m = PACK_SUFFIX.matcher(name.toUpperCase(Locale.ROOT).replace('\u00d7', 'X').replace('*', 'X').trim());
		if (!m.find()) return 1;
		String qty = m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3);
		try {
			return Math.max(1, Integer.parseInt(qty));
		} catch (NumberFormatException e) {
			return 1;
		}
	}

	/** s repeated n times ("" when n is 0 or less). */
	public static String generateString(int n, String s) {
		return n <= 0 ? "" : s.repeat(n);
	}

	/** Receipt width in characters. */
	public static int getPreferedWidth() {
		return RECEIPT_WIDTH;
	}

	/** A line of "=" (style 0) or "-" (other styles) of the given width. */
	public static String getSeperatorLine(int style, int width) {
		return generateString(width, style == 0 ? "=" : "-");
	}

	/** A separator line of the receipt width. */
	public static String getSeperatorLine(int style) {
		return getSeperatorLine(style, getPreferedWidth());
	}

	/** The text without HTML tags; a line break becomes a space. */
	public static String removeHTMLTAG(String text) {
		if (text == null) return null;
		return text.replaceAll("(?i)<br\\s*/?>", " ").replaceAll("<[^>]*>", "").replace("&nbsp;", " ").trim();
	}

	/** JOptionPane confirm dialog; returns its answer code. */
	public static int showConfirmDialog(Component parent, String message, String title, int optionType) {
		return JOptionPane.showConfirmDialog(parent, message, title, optionType);
	}

	public static void showMessageDialog(Component parent, String message) {
		JOptionPane.showMessageDialog(parent, message);
	}

	/** Centres the dialog on the screen that shows the owner (the default screen without one). */
	public static void positionDialogOnIcuposScreen(Window dialog, Component owner) {
		GraphicsConfiguration gc = owner == null ? null : owner.getGraphicsConfiguration();
		Rectangle screen = gc != null ? gc.getBounds()
				: GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().getBounds();
		dialog.setLocation(screen.x + (screen.width - dialog.getWidth()) / 2, screen.y + (screen.height - dialog.getHeight()) / 2);
	}

	/**
	 * The licence-time check before a payment's receipt. Refused when no licence is stored or the time an
	 * activation gave (ActivateTimeLeft ms from LastSuccessStr) has passed; warned when fewer than
	 * ExpiredWarningDays days are left.
	 */
	public static boolean routineCheckBeforePrintingReceipt() {
		long end = longValue("LastSuccessStr") + longValue("ActivateTimeLeft");
		String license = BarOption.getLicense();
		if (license == null || license.trim().isEmpty() || end <= System.currentTimeMillis()) {
			showMessageDialog(BarFrame.instance, "No activated licence, or its time has run out: a payment needs an activated licence.");
			return false;
		}
		if (end - System.currentTimeMillis() < longValue("ExpiredWarningDays") * 86_400_000L)
			JOptionPane.showMessageDialog(BarFrame.instance, "The licence runs out on " + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(end)) + ".",
					"Licence", JOptionPane.WARNING_MESSAGE);
		return true;
	}

	private static long longValue(String key) {
		try {
			return Long.parseLong(String.valueOf(CustOpts.custOps.getValue(key)).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** Deletes the sales data made in training mode: bills, their lines, refunds and the operation log. */
	public static void cleanDB() {
		String[] tables = { "OUTPUT", "REFUND", "BILL", "OPERATIONLOG" };
		for (String table : tables) {
			try (Statement st = PIMDBModel.getStatement()) {
				st.executeUpdate("DELETE FROM " + table);
			} catch (SQLException e) {
				ErrorUtil.write(e);
			}
		}
	}
}
