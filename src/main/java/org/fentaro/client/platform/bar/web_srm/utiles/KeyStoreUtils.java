package org.fentaro.client.platform.bar.web_srm.utiles;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HexFormat;

import org.fentaro.client.platform.casutil.CASUtility;
import org.fentaro.client.platform.casutil.ErrorUtil;

/** The device keystore (websrm.p12, PKCS12, in the data directory) and the thumbprints of its certificates. */
public class KeyStoreUtils {
	/** Alias of the device key, with its chain: the device certificate, then the service's certificate. */
	public static final String ALIAS = "sev";
	public static final char[] PASSWORD = "websrm".toCharArray();

	private KeyStoreUtils() {}

	public static File file() {
		return new File(CASUtility.getPIMDirPath() + "websrm.p12");
	}

	/** The keystore, empty when the file does not exist yet. */
	public static KeyStore load() throws GeneralSecurityException, IOException {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		if (!file().exists()) {
			ks.load(null, PASSWORD);
			return ks;
		}
		try (InputStream in = new FileInputStream(file())) {
			ks.load(in, PASSWORD);
		}
		return ks;
	}

	public static void save(KeyStore ks) throws GeneralSecurityException, IOException {
		try (OutputStream out = new FileOutputStream(file())) {
			ks.store(out, PASSWORD);
		}
	}

	/** Hex SHA-1 of the certificate's DER encoding. */
	public static String thumbprint(Certificate cert) throws GeneralSecurityException {
		return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(cert.getEncoded()));
	}

	/** Thumbprint of the keystore certificate with this serial number (hex), or null when there is none. */
	public static String GetCertificateThumbprint(String certSerialNumber) {
		if (certSerialNumber == null) return null;
		try {
			KeyStore ks = load();
			for (String alias : Collections.list(ks.aliases())) {
				Certificate cert = ks.getCertificate(alias);
				if (cert instanceof X509Certificate && ((X509Certificate) cert).getSerialNumber().toString(16).equalsIgnoreCase(certSerialNumber)) {
					return thumbprint(cert);
				}
			}
		} catch (Exception e) {
			ErrorUtil.write(e);
		}
		return null;
	}
}
