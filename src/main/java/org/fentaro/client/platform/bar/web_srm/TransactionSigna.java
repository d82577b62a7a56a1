package org.fentaro.client.platform.bar.web_srm;

/** Signatures of a transaction: its date, its own signature and the signature of the transaction before it. */
public class TransactionSigna {
	public String DatActu;
	public String Actu;
	public String Preced;
}
