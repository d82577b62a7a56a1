package org.fentaro.client.platform.bar.web_srm;

/** Activity sector of a transaction: sector abbreviation, service type, table number and number of clients. */
public class TransactionSectActi {
	public String Abrvt;
	public String TypServ;
	public String NoTabl;
	public String NbClint;
}
