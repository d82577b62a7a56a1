package org.fentaro.client.platform.bar.web_srm;

/** An earlier transaction a transaction refers to: its number, date and amount before taxes. */
public class TransactionReference {
	public String NoTrans;
	public String DatTrans;
	public String AvantTax;

	public String GetJson() {
		StringBuilder s = new StringBuilder();
		s.append("{");
		s.append("\"noTrans\": \"").append(NoTrans).append("\",");
		s.append("\"datTrans\": \"").append(DatTrans).append("\",");
		s.append("\"avantTax\": \"").append(AvantTax).append("\"");
		s.append("}");
		return s.toString();
	}
}
