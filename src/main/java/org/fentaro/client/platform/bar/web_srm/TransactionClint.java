/*
 * Holds a client's name, tax number, phones, email and addresses, and writes them as a JSON
 * object. The full constructor copies the address list into a new ArrayList, so later changes to
 * the caller's list do not affect this object. The no-argument constructor starts with an empty
 * list, so GetJson can always call size().
 */
package org.fentaro.client.platform.bar.web_srm;

import java.util.ArrayList;
import java.util.List;

public class TransactionClint {
	public String NomClint;
	public String NoTvqClint;
	public String Tel1;
	public String Tel2;
	public String Courl;	
	public List<TransactionAdrClint> lstAdrClients;

	public TransactionClint(String NomClint,String NoTvqClint,String Tel1,String Tel2,String Courl,List<TransactionAdrClint> lstAdrClients) {

		this.NomClint=NomClint;
		this.NoTvqClint=NoTvqClint;
		this.Tel1= Tel1;
		this.Tel2= Tel2;
		this.Courl= Courl;
		this.lstAdrClients=new ArrayList<TransactionAdrClint>(lstAdrClients);
	}
	
	public TransactionClint() {
		lstAdrClients =new ArrayList<TransactionAdrClint>();
	}	
	
	public String GetJson() {
		StringBuilder s= new StringBuilder();
		
		s.append("{");
		
		s.append("\"nomClint\": ");
		s.append("\"").append(NomClint).append("\",");
		
		s.append("\"noTvqClint\": ");
		s.append("\"").append(NoTvqClint).append("\",");
		
		s.append("\"tel1\": ");
		s.append("\"").append(Tel1).append("\",");
		
		s.append("\"tel2\": ");
		s.append("\"").append(Tel2).append("\",");
		
		s.append("\"courl\": ");
		s.append("\"").append(Courl).append("\",");
		
		if (lstAdrClients.size() > 0) {//"adr": [
			
			s.append("\"adr\": [");

			// Each address's GetJson is appended as is, and no separator is added here.
			for (TransactionAdrClint TAC : lstAdrClients) {
				s.append(TAC.GetJson());				
			}

			
			// Drops a comma left at the very end of the address output before the array is closed.
			if (s.toString().endsWith(",")) {
		        s.deleteCharAt(s.lastIndexOf(",") ); // Supprimez la virgule
		    }
			
			s.append("],");
		}
		
		// Removes the comma after courl, or the one after the adr array, so the object closes with
		// "}". With no addresses the output ends "\"courl\": \"x\"}".
		if (s.toString().endsWith(",")) {
	        s.deleteCharAt(s.lastIndexOf(",") ); // Supprimez la virgule
	    }
		
		s.append("}");
		
		
		return s.toString();
	}

}
