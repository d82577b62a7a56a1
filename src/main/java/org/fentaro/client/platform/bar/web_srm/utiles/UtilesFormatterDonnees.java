package org.fentaro.client.platform.bar.web_srm.utiles;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Formats amounts and dates the way the sales-recording service (WEB-SRM) takes them. */
public class UtilesFormatterDonnees {

	private UtilesFormatterDonnees() {}

	/** A sign, nine digits, a point and two decimals, rounded half up: -3.5 gives "-000000003.50". */
	public static String formatterMontant(float montant) {
		return formatterMontant(new BigDecimal(Float.toString(montant)));
	}

	/** The same for an amount written as text such as "123.45". */
	public static String formatterMontant(String montant) {
		return formatterMontant(new BigDecimal(montant.trim()));
	}

	private static String formatterMontant(BigDecimal montant) {
		BigDecimal v = montant.setScale(2, RoundingMode.HALF_UP);
		return (v.signum() < 0 ? "-" : "+") + String.format(Locale.ROOT, "%012.2f", v.abs());
	}

	/** The date and time as yyyyMMddHHmmss. */
	public static String GetDateHeureFormatté(Date date) {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(date);
	}
}
