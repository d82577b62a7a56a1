/*
 * Carries four strings from the constructor; note that the second argument goes to
 * CertificatMEVWEB and the third to Certificat, which is not the order the fields are declared in.
 */
package org.fentaro.client.platform.bar.web_srm;

public class ResponseCertificats{
	public String ProchainCasEssai;
	public String Certificat;
	public String CertificatMEVWEB;
	public String IdApprl;
	
	public ResponseCertificats(String ProchainCasEssai,String CertificatMEVWEB,String Certif,String IdApprl) {
		this.ProchainCasEssai=ProchainCasEssai;
		this.Certificat=Certif;
		this.CertificatMEVWEB=CertificatMEVWEB;
		this.IdApprl=IdApprl;
	}

}
