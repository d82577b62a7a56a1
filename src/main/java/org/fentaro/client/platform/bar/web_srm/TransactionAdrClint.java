package org.fentaro.client.platform.bar.web_srm;

/** An address of a transaction's client: civic number and postal code. */
public class TransactionAdrClint {
	public String NoCiviq;
	public String CodePostal;

	public String GetJson() {
		StringBuilder s = new StringBuilder();
		s.append("{");
		s.append("\"noCiviq\": \"").append(NoCiviq).append("\",");
		s.append("\"cp\": \"").append(CodePostal).append("\"");
		s.append("}");
		return s.toString();
	}
}
