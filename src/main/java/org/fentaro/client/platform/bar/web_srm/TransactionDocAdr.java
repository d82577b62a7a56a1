package org.fentaro.client.platform.bar.web_srm;

/** Address of a transaction's document: civic number and postal code. */
public class TransactionDocAdr {
	public String DocNoCiviq;
	public String DocCodePostal;
}
