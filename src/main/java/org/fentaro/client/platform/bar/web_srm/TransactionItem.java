package org.fentaro.client.platform.bar.web_srm;

/** One line of a transaction: quantity, description, unit price, price, taxes that apply and activity. */
public class TransactionItem {
	public String Qte;
	public String Descr;
	public String Unitr;
	public String Prix;
	public String Tax;
	public String Acti;

	public String GetJson() {
		StringBuilder s = new StringBuilder();
		s.append("{");
		s.append("\"qte\": \"").append(Qte).append("\",");
		s.append("\"descr\": \"").append(Descr).append("\",");
		s.append("\"unitr\": \"").append(Unitr).append("\",");
		s.append("\"prix\": \"").append(Prix).append("\",");
		s.append("\"tax\": \"").append(Tax).append("\",");
		s.append("\"acti\": \"").append(Acti).append("\"");
		s.append("}");
		return s.toString();
	}
}
