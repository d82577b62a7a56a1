package org.fentaro.client.platform.bar.web_srm;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import org.fentaro.client.platform.bar.BarOption;
import org.fentaro.client.platform.bar.BarUtil;
import org.fentaro.client.platform.bar.model.Dish;
import org.fentaro.client.platform.bar.pannel.BarFrame;
import org.fentaro.client.platform.bar.pannel.BillPanel;
import org.fentaro.client.platform.bar.web_srm.utiles.KeyStoreUtils;
import org.fentaro.client.platform.bar.web_srm.utiles.UtilesFormatterDonnees;
import org.fentaro.client.platform.cascontrol.dialog.logindlg.LoginDlg;
import org.fentaro.client.platform.cascustomize.CustOpts;
import org.fentaro.client.platform.casutil.L;
import org.fentaro.client.platform.pimmodel.PIMDBModel;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to the sales-recording service (WEB-SRM): the device certificate, the batch of transactions
 * of printed bills (WEBSRMBATCH) and the user document. Results go to the status bar.
 */
public class MevUtils {
	/** Setting: the address of the service, e.g. http://127.0.0.1:8090/. Unset, nothing is sent. */
	public static final String URL_KEY = "webSrmUrl";
	/** Setting: the signature of the last transaction recorded, the "preceding" signature of the next. */
	private static final String LAST_SIGNATURE_KEY = "webSrmLastSignature";
	private static final String TAG = "MevUtils";

	private MevUtils() {}

	/**
	 * Makes a new device key and asks the service to certify it ("REM": replace the current
	 * certificate). The key and certificates go to the keystore, the device id and the certificate
	 * serial numbers to the settings.
	 */
	public static void askWebMevToSignTheCertificates(String mode) {
		try {
			KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
			gen.initialize(new ECGenParameterSpec("secp256r1"));
			KeyPair pair = gen.generateKeyPair();
			JSONObject req = new JSONObject().put("modif", mode)
					.put("csr", Base64.getEncoder().encodeToString(certificateRequest(pair)));
			if (BarOption.getCertificateSerialNumberSRS() != null) req.put("noSerie", BarOption.getCertificateSerialNumberSRS());
			JSONObject resp = post("certificats", new JSONObject().put("reqCertif", req).toString(), null, null);
			ResponseCertificats certs = new ResponseCertificats(resp.getString("ProchainCasEssai"),
					resp.getString("CertificatMEVWEB"), resp.getString("Certificat"), resp.getString("IdApprl"));

			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			X509Certificate device = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(certs.Certificat)));
			X509Certificate service = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(certs.CertificatMEVWEB)));
			KeyStore ks = KeyStoreUtils.load();
			ks.setKeyEntry(KeyStoreUtils.ALIAS, pair.getPrivate(), KeyStoreUtils.PASSWORD, new Certificate[] {device, service});
			KeyStoreUtils.save(ks);
			CustOpts.custOps.setKeyAndValue("deviceid", certs.IdApprl);
			CustOpts.custOps.setKeyAndValue("certificateSerialNumberSRS", device.getSerialNumber().toString(16));
			CustOpts.custOps.setKeyAndValue("certificateSerialNumberWebSRM", service.getSerialNumber().toString(16));
			BarFrame.setStatusMes("WEB-SRM certificate " + device.getSerialNumber().toString(16) + " installed for device "
					+ certs.IdApprl + " (next test case " + certs.ProchainCasEssai + ").");
		} catch (Exception e) {
			L.e(TAG, "certificate request failed", e);
			BarFrame.setStatusMes("WEB-SRM certificate not replaced: " + e.getMessage());
		}
	}

	/** Asks the service to delete the device certificate, then drops the key, the certificates and the ids. */
	public static void askWebMevToDeleteTheCertificates() {
		String serial = BarOption.getCertificateSerialNumberSRS();
		if (serial == null) {
			BarFrame.setStatusMes("There is no WEB-SRM certificate to delete.");
			return;
		}
		try {
			JSONObject req = new JSONObject().put("modif", "SUP").put("noSerie", serial);
			post("certificats", new JSONObject().put("reqCertif", req).toString(), null, null);
			KeyStore ks = KeyStoreUtils.load();
			ks.deleteEntry(KeyStoreUtils.ALIAS);
			KeyStoreUtils.save(ks);
			CustOpts.custOps.setKeyAndValue("deviceid", null);
			CustOpts.custOps.setKeyAndValue("certificateSerialNumberSRS", null);
			CustOpts.custOps.setKeyAndValue("certificateSerialNumberWebSRM", null);
			BarFrame.setStatusMes("WEB-SRM certificate " + serial + " deleted.");
		} catch (Exception e) {
			L.e(TAG, "certificate delete failed", e);
			BarFrame.setStatusMes("WEB-SRM certificate not deleted: " + e.getMessage());
		}
	}

	/**
	 * Signs the user document (SI), sends it, and when the service takes it stores it in
	 * CUSTOMIZATIONS: KEY the user id, VALUE the date, STATUS the document number, TYPE the amount in
	 * cents (what the next document reads back as its previous one).
	 */
	public static boolean sendUserDocumentRequest(DocumentRUT doc, int userId, String date, Float amount) {
		try {
			KeyStore.PrivateKeyEntry device = device();
			if (device == null) {
				BarFrame.setStatusMes("There is no WEB-SRM certificate: the document was not sent.");
				return false;
			}
			doc.setSI(sign(device.getPrivateKey(), doc.GetDocumentConcateneSignature()));
			JSONObject resp = post("document", doc.GetDocumentConcatene(), null, null);
			try (PreparedStatement ps = PIMDBModel.getConnection().prepareStatement(
					"INSERT INTO CUSTOMIZATIONS (KEY, VALUE, STATUS, TYPE) VALUES (?, ?, ?, ?)")) {
				ps.setString(1, String.valueOf(userId));
				ps.setString(2, date);
				ps.setInt(3, resp.getInt("noDoc"));
				ps.setInt(4, Math.round(amount * 100));
				ps.executeUpdate();
			}
			return true;
		} catch (Exception e) {
			L.e(TAG, "user document not sent", e);
			BarFrame.setStatusMes("The document was not sent to WEB-SRM: " + e.getMessage());
			return false;
		}
	}

	/** Whether the batch holds a transaction of this bill. */
	public static boolean isBillIdAlreayInMevBatch(int billId) {
		try (PreparedStatement ps = PIMDBModel.getConnection().prepareStatement(
				"SELECT COUNT(*) FROM WEBSRMBATCH WHERE JSONTOSEND LIKE ?")) {
			ps.setString(1, "%\"noTrans\": \"" + billId + "\"%");
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() && rs.getInt(1) > 0;
			}
		} catch (SQLException e) {
			L.e(TAG, "batch not readable", e);
			return false;
		}
	}

	/**
	 * Sends the batch, oldest first; what the service accepts leaves the batch. From the first
	 * failure on (service unreachable or unset) the rest stays queued for the next flush.
	 */
	public static void flushBatchWithCurTransaction() {
		int sent = 0, kept = 0;
		String error = null;
		try (PreparedStatement ps = PIMDBModel.getConnection().prepareStatement(
				"SELECT ID, JSONTOSEND, SIGNATRANSM, EMPRCERTIFSEV FROM WEBSRMBATCH ORDER BY ID");
				ResultSet rs = ps.executeQuery();
				PreparedStatement del = PIMDBModel.getConnection().prepareStatement("DELETE FROM WEBSRMBATCH WHERE ID = ?")) {
			while (rs.next()) {
				if (error == null) {
					try {
						post("transaction", rs.getString(2), rs.getString(3), rs.getString(4));
						del.setInt(1, rs.getInt(1));
						del.executeUpdate();
						sent++;
						continue;
					} catch (IOException | JSONException e) {
						error = e.getMessage();
					}
				}
				kept++;
			}
		} catch (SQLException e) {
			L.e(TAG, "batch not readable", e);
			error = e.getMessage();
		}
		BarFrame.setStatusMes(error == null ? "WEB-SRM: " + sent + " transaction(s) sent."
				: "WEB-SRM offline (" + error + "): " + kept + " transaction(s) kept, " + sent + " sent.");
	}

	/**
	 * Records the transaction of a printed bill in the batch, signed with the device key. Nothing is
	 * recorded for a stock plan or while the device has no certificate.
	 */
	public static void addBillToBatch(BillPanel billPanel, List<Dish> dishes, boolean changedSinceLastPrint) {
		int status = billPanel.getStatus();
		if (status == 51 || status == 52 || status == 61 || status == 62) return;
		try {
			KeyStore.PrivateKeyEntry device = device();
			if (device == null) return;
			Transaction t = transaction(billPanel, dishes, changedSinceLastPrint);
			t.EmprCertifSEV = KeyStoreUtils.thumbprint(device.getCertificate());
			Object preced = CustOpts.custOps.getValue(LAST_SIGNATURE_KEY);
			t.signa.Preced = preced == null ? "=".repeat(88) : preced.toString();
			t.signa.Actu = sign(device.getPrivateKey(), t.NoTrans + t.DatTrans + t.ApresTax + t.TypTrans + t.ModImpr + t.signa.Preced);
			String json = "{\"reqTrans\": {\"transActu\": {" + t.GetJson() + "}}}";
			try (PreparedStatement ps = PIMDBModel.getConnection().prepareStatement(
					"INSERT INTO WEBSRMBATCH (EMPLOYEEID, JSONTOSEND, SIGNATRANSM, EMPRCERTIFSEV) VALUES (?, ?, ?, ?)")) {
				ps.setInt(1, LoginDlg.USERID);
				ps.setString(2, json);
				ps.setString(3, sign(device.getPrivateKey(), json));
				ps.setString(4, t.EmprCertifSEV);
				ps.executeUpdate();
			}
			CustOpts.custOps.setKeyAndValue(LAST_SIGNATURE_KEY, t.signa.Actu);
		} catch (Exception e) {
			L.e(TAG, "bill " + billPanel.getBillID() + " not recorded in the batch", e);
		}
	}

	/** The transaction of a bill printed before payment (an "addition"), without its signatures. */
	private static Transaction transaction(BillPanel bill, List<Dish> dishes, boolean original) throws SQLException {
		Transaction t = new Transaction();
		t.sectActi.Abrvt = "RBC";
		t.sectActi.TypServ = BarOption.isCounterMode() ? "CMP" : "TBL";
		t.sectActi.NoTabl = "";
		t.sectActi.NbClint = "1";
		try (PreparedStatement ps = PIMDBModel.getConnection().prepareStatement("SELECT TABLEID FROM BILL WHERE ID = ?")) {
			ps.setInt(1, bill.getBillID());
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next() && rs.getString(1) != null) t.sectActi.NoTabl = esc(rs.getString(1));
			}
		}
		t.NoTPS = "";
		t.NoTVQ = "";
		try (PreparedStatement ps = PIMDBModel.getConnection().prepareStatement("SELECT BANKNUMBER, SSCNUMBER FROM EMPLOYEE WHERE ID = ?")) {
			ps.setInt(1, LoginDlg.USERID);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					t.NoTPS = esc(rs.getString(1));
					t.NoTVQ = esc(rs.getString(2));
				}
			}
		}
		t.NoTrans = String.valueOf(bill.getBillID());
		t.NomMandt = esc(BarOption.getShopName());
		t.NomUtil = esc(LoginDlg.USERNAME);
		Date now = new Date();
		t.DatTrans = UtilesFormatterDonnees.GetDateHeureFormatté(now);
		t.Utc = DateTimeFormatter.ofPattern("xxx").format(now.toInstant().atZone(ZoneId.systemDefault()));
		t.lstItems = new ArrayList<>();
		for (Dish dish : dishes) {
			TransactionItem item = new TransactionItem();
			item.Qte = String.valueOf(BarUtil.extractRealQty(dish.getNum()));
			item.Descr = esc(dish.getLanguage(2));
			item.Unitr = UtilesFormatterDonnees.formatterMontant(dish.getPrice() / 100f);
			item.Prix = UtilesFormatterDonnees.formatterMontant(dish.getTotalPrice() / 100f);
			item.Tax = (dish.getGst() == 1 ? "F" : "") + (dish.getQst() == 1 ? "P" : "");
			item.Acti = "RES";
			t.lstItems.add(item);
		}
		t.AvantTax = UtilesFormatterDonnees.formatterMontant(bill.subTotal / 100f);
		t.TPS = UtilesFormatterDonnees.formatterMontant(bill.gst / 100f);
		t.TVQ = UtilesFormatterDonnees.formatterMontant(bill.qst / 100f);
		t.ApresTax = UtilesFormatterDonnees.formatterMontant(bill.totalOnBill / 100f);
		t.Ajus = UtilesFormatterDonnees.formatterMontant(0f);
		t.MTDU = t.ApresTax;
		t.Pourb = t.Ajus;
		t.NoDossFO = "";
		t.CommerceElectronique = "N";
		t.TypTrans = "ADDI";
		t.ModPai = "SOB";
		t.ModImpr = original ? "ORI" : "RPR";
		t.FormImpr = "PAP";
		t.ModTrans = BarOption.isTrainingMode() ? "FOR" : "OPE";
		t.signa.DatActu = t.DatTrans;
		t.IdSev = BarOption.getIdSignedToAikaPos();
		t.IdVersi = BarOption.getCertifiedVersion();
		t.CodCertif = "";
		t.IdPartn = "";
		t.Versi = "";
		t.VersiParn = "";
		return t;
	}

	/** Text as it may stand between JSON quotes. */
	private static String esc(String s) {
		String q = JSONObject.quote(s == null ? "" : s);
		return q.substring(1, q.length() - 1);
	}

	/** The device key and certificate, or null when the device has no certificate. */
	private static KeyStore.PrivateKeyEntry device() throws GeneralSecurityException, IOException {
		KeyStore ks = KeyStoreUtils.load();
		if (!ks.isKeyEntry(KeyStoreUtils.ALIAS)) return null;
		return (KeyStore.PrivateKeyEntry) ks.getEntry(KeyStoreUtils.ALIAS, new KeyStore.PasswordProtection(KeyStoreUtils.PASSWORD));
	}

	/** Base64 ECDSA (SHA-256) signature of the text. */
	private static String sign(PrivateKey key, String text) throws GeneralSecurityException {
		Signature s = Signature.getInstance("SHA256withECDSA");
		s.initSign(key);
		s.update(text.getBytes(UTF_8));
		return Base64.getEncoder().encodeToString(s.sign());
	}

	/** A PKCS#10 certificate request (DER) for the key pair, subject CN = the shop name. */
	private static byte[] certificateRequest(KeyPair pair) throws GeneralSecurityException {
		String cn = BarOption.getShopName().isEmpty() ? "POS" : BarOption.getShopName();
		byte[] rdn = der(0x30, der(0x06, new byte[] {0x55, 0x04, 0x03}), der(0x0C, cn.getBytes(UTF_8)));
		byte[] info = der(0x30, new byte[] {0x02, 0x01, 0x00}, der(0x30, der(0x31, rdn)), pair.getPublic().getEncoded(),
				new byte[] {(byte) 0xA0, 0x00});
		Signature s = Signature.getInstance("SHA256withECDSA");
		s.initSign(pair.getPrivate());
		s.update(info);
		byte[] ecdsaWithSha256 = der(0x30, der(0x06, new byte[] {0x2A, (byte) 0x86, 0x48, (byte) 0xCE, 0x3D, 0x04, 0x03, 0x02}));
		return der(0x30, info, ecdsaWithSha256, der(0x03, new byte[] {0}, s.sign()));
	}

	/** A DER element: the tag, the length, then the parts. */
	private static byte[] der(int tag, byte[]... parts) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (byte[] part : parts) body.writeBytes(part);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(tag);
		int n = body.size();
		if (n >= 256) out.write(0x82);
		else if (n >= 128) out.write(0x81);
		if (n >= 256) out.write(n >> 8);
		out.write(n & 0xFF);
		out.writeBytes(body.toByteArray());
		return out.toByteArray();
	}

	/**
	 * Posts the body to the service's path; a transaction goes with its transmission signature and
	 * the thumbprint of the certificate that made it. The answer is JSON; an error status throws.
	 */
	private static JSONObject post(String path, String body, String signature, String thumbprint) throws IOException {
		Object base = CustOpts.custOps.getValue(URL_KEY);
		if (base == null || base.toString().trim().isEmpty()) throw new IOException("the service address (setting " + URL_KEY + ") is not set");
		String url = base.toString().trim();
		HttpURLConnection c = (HttpURLConnection) URI.create(url + (url.endsWith("/") ? "" : "/") + path).toURL().openConnection();
		c.setConnectTimeout(3000);
		c.setReadTimeout(10000);
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", (body.startsWith("{") ? "application/json" : "text/plain") + "; charset=utf-8");
		if (signature != null) {
			c.setRequestProperty("SIGNATRANSM", signature);
			c.setRequestProperty("EMPRCERTIFTRANSM", thumbprint);
		}
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.getBytes(UTF_8));
		}
		int code = c.getResponseCode();
		String text;
		try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
			text = in == null ? "" : new String(in.readAllBytes(), UTF_8);
		}
		JSONObject resp = text.isBlank() ? new JSONObject() : new JSONObject(text);
		if (code >= 400) throw new IOException("refused by the service: " + resp.optString("erreur", "HTTP " + code));
		return resp;
	}
}
