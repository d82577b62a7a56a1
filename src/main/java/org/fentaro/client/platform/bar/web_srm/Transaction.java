/*
 * Gathers a transaction's values, with nested objects for sector, document address, client,
 * signature and references, and writes them as JSON text by hand. GetJson returns only the
 * members, with no outer braces, so the caller has to wrap the result to get a full JSON object.
 * Nested lists are rendered through each element's own GetJson. Optional groups are left out when
 * empty rather than written as empty values.
 */
package org.fentaro.client.platform.bar.web_srm;

import java.util.ArrayList;
import java.util.List;

public class Transaction {
	/**
	 * The nested parts are created here, so GetJson can read their fields without null checks.
	 */
	public TransactionSectActi sectActi = new TransactionSectActi();
	public String NoTrans;
	public String NomMandt;
	public String NomUtil;
	public TransactionDocAdr docAdr = new TransactionDocAdr();
	public String RelaCommer;
	public TransactionClint clint = new TransactionClint();
	public String DatTrans;
	public String Utc;
	/**
	 * Not initialised by the constructor, yet GetJson calls lstItems.size(), so it must be set
	 * before rendering.
	 */
	public List<TransactionItem> lstItems;
	public String AvantTax;
	public String TPS;
	public String TVQ;
	public String ApresTax;
	public String Ajus;
	public String MTDU;
	public String Pourb;
	public String Solde;
	public String NoDossFO;
	public String NoTPS;
	public String NoTVQ;
	public String CommerceElectronique;
	public String TypTrans;
	public String ModPai;
	public String ModImpr;
	public String FormImpr;
	public String ModTrans;
	public TransactionSigna signa = new TransactionSigna();
	public List<TransactionReference> lsttransactionReferences;
	public String EmprCertifSEV;
	public String IdSev;
	public String IdVersi;
	public String CodCertif;
	public String IdPartn;
	public String Versi;
	public String VersiParn;
	public String VersActu;
	public String VersAnt;

	public Transaction() {
		lsttransactionReferences =new ArrayList<TransactionReference>();
	}
	
	public String GetJson() {
		StringBuilder s = new StringBuilder();
		
		s.append("\"sectActi\": ");
		s.append("{");
		s.append("\"abrvt\": ");
		s.append("\"").append(sectActi.Abrvt);
		s.append("\",\"typServ\": ");
		s.append("\"").append(sectActi.TypServ);
		s.append("\",\"noTabl\": ");
		s.append("\"").append(sectActi.NoTabl);
		s.append("\",\"nbClint\": ");
		s.append("\"").append(sectActi.NbClint);
		s.append("\"");
		s.append("},");
		
		s.append("\"noTrans\": ");
		s.append("\"").append(NoTrans);
		
		s.append("\",\"nomMandt\": ");
		s.append("\"").append(NomMandt);
		
		s.append("\",\"nomUtil\": ");
		s.append("\"").append(NomUtil);
		
		// docAdr is written only when the civic number or the postal code is non-empty. Both
		// branches close the nomUtil string and leave a trailing comma, so the next member can
		// start with its key.
		if((docAdr.DocNoCiviq!=null && docAdr.DocNoCiviq.length()>0) || (docAdr.DocCodePostal!=null && docAdr.DocCodePostal.length()>0)) {
			s.append("\",\"docAdr\": ");
			s.append("{");
			
			s.append("\"docNoCiviq\": ");
			s.append("\"").append(docAdr.DocNoCiviq).append("\",");
			
			s.append("\"docCp\": ");
			s.append("\"").append(docAdr.DocCodePostal).append("\"");//Ne pas metre une virgule
			
			s.append("},");
		}else {
			// Ferme la valeur de nomUtil
			s.append("\",");
		}
		
		// Left out entirely when null or empty, rather than written as an empty string.
		if (RelaCommer != null && RelaCommer.length()>0 ) {//"relaCommer": ""
			s.append("\"relaCommer\": ");
			s.append("\"").append(RelaCommer).append("\",");
		}
		
		// The client block is built inline here rather than with TransactionClint.GetJson, and it
		// appears when any one of its five fields is non-empty. The adr array is added only when
		// there are addresses.
		if((clint.NomClint!=null && clint.NomClint.length()>0) || 
		(clint.NoTvqClint!=null && clint.NoTvqClint.length()>0) || 
		(clint.Tel1!=null && clint.Tel1.length()>0) || 
		(clint.Tel2!=null && clint.Tel2.length()>0) || 
		(clint.Courl!=null && clint.Courl.length()>0)) { //clint
			s.append("\"clint\": ");
			s.append("{");			
			
			s.append("\"nomClint\": ");
			s.append("\"").append(clint.NomClint).append("\",");
			
			s.append("\"noTvqClint\": ");
			s.append("\"").append(clint.NoTvqClint).append("\",");
			
			s.append("\"tel1\": ");
			s.append("\"").append(clint.Tel1).append("\",");
			
			s.append("\"tel2\": ");
			s.append("\"").append(clint.Tel2).append("\",");
			
			s.append("\"courl\": ");
			s.append("\"").append(clint.Courl).append("\"");
			
			if (clint.lstAdrClients.size() > 0) {//"adr": [
				
				s.append(",\"adr\": [");
	
				// Commas go only between elements, so three addresses give a,b,c with none after
				// the last.
				for (int i = 0; i < clint.lstAdrClients.size(); i++) {
					s.append(clint.lstAdrClients.get(i).GetJson());	
					if (i < clint.lstAdrClients.size() - 1) {
						s.append(",");
					}
				}
	
				s.append("]");
			}
	
			s.append("},");
		}
		
		s.append("\"datTrans\": ");
		s.append("\"").append(DatTrans).append("\",");
		
		s.append("\"utc\": ");
		s.append("\"").append(Utc).append("\",");
		
		// Left out when the list is empty; when present, items are separated by commas and
		// followed by one after the closing bracket.
		if (lstItems.size() > 0) {//"items": [
			s.append("\"items\": [ ");

			for (int i = 0; i < lstItems.size(); i++) {
				s.append(lstItems.get(i).GetJson());
				if (i < lstItems.size() - 1) {
					s.append(",");
				}
			}
			s.append("],");
			
		}
		
		// The amounts object is always written, holding these seven values in fixed order.
		s.append("\"mont\": ");
		s.append("{");
		
		s.append("\"avantTax\": ");
		s.append("\"").append(AvantTax);
		s.append("\",\"TPS\": ");
		s.append("\"").append(TPS);
		s.append("\",\"TVQ\": ");
		s.append("\"").append(TVQ);
		s.append("\",\"apresTax\": ");
		s.append("\"").append(ApresTax);
		s.append("\",\"ajus\": ");
		s.append("\"").append(Ajus);
		s.append("\",\"mtdu\": ");
		s.append("\"").append(MTDU);
		s.append("\",\"pourb\": ");
		s.append("\"").append(Pourb);
		s.append("\"");
		
		s.append("},");
		
		s.append("\"noDossFO\": ");
		s.append("\"").append(NoDossFO).append("\",");
		
		s.append("\"noTax\": ");
		s.append("{");
		
		s.append("\"noTPS\": ");
		s.append("\"").append(NoTPS).append("\",");
		
		s.append("\"noTVQ\": ");
		s.append("\"").append(NoTVQ).append("\"");
		
		s.append("},");
		
		s.append("\"commerElectr\": ");
		s.append("\"").append(CommerceElectronique).append("\",");
		
		s.append("\"typTrans\": ");
		s.append("\"").append(TypTrans).append("\",");
		
		s.append("\"modPai\": ");
		s.append("\"").append(ModPai).append("\",");
		
		s.append("\"modImpr\": ");
		s.append("\"").append(ModImpr).append("\",");
		
		s.append("\"formImpr\": ");
		s.append("\"").append(FormImpr).append("\",");
		
		s.append("\"modTrans\": ");
		s.append("\"").append(ModTrans).append("\",");
	
		s.append("\"signa\": ");
		s.append("{");
		s.append("\"datActu\": ");
		s.append("\"").append(signa.DatActu).append("\",");
		s.append("\"actu\": ");
		s.append("\"").append(signa.Actu).append("\",");
		s.append("\"preced\": ");
		s.append("\"").append(signa.Preced).append("\"");
		
		s.append("},");
		
		
		// Follows the same rule as items: left out when empty, otherwise comma-separated and
		// followed by a comma after the array.
		if (lsttransactionReferences.size() > 0) {
			//Les items de la liste
			s.append("\"refs\": [ ");
			for (int i = 0; i < lsttransactionReferences.size(); i++) {
				s.append(lsttransactionReferences.get(i).GetJson());
				if (i < lsttransactionReferences.size() - 1) {
					s.append(",");
				}
			}
			s.append("],");
			
		}
		
		s.append("\"emprCertifSEV\": ");
		s.append("\"").append(EmprCertifSEV).append("\",");
		
		s.append("\"SEV\": ");
		s.append("{");
		
		s.append("\"idSEV\": ");
		s.append("\"").append(IdSev).append("\",");
		
		s.append("\"idVersi\": ");
		s.append("\"").append(IdVersi).append("\",");
		
		s.append("\"codCertif\": ");
		s.append("\"").append(CodCertif).append("\",");
		
		s.append("\"idPartn\": ");
		s.append("\"").append(IdPartn).append("\",");
		
		s.append("\"versi\": ");
		s.append("\"").append(Versi).append("\",");
		
		s.append("\"versiParn\": ");
		s.append("\"").append(VersiParn).append("\"");
		
		// SEV is the last member, so no comma follows it and the member list ends cleanly.
		s.append("}");//Pas de virgule
		
		return s.toString();
	}

}
