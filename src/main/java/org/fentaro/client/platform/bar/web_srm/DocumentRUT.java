/*
 * Holds a document as two-letter public string fields and turns them into text in three layouts: a
 * semicolon-separated key=value list, a bare concatenation of some of the values, and a fuller
 * key=value list that adds TS, SR and CM. The setters only assign, and each layout reads the
 * fields at call time, so every field it uses must be set before it is called.
 * StringBuilder.append writes a null field as the text "null".
 */
package org.fentaro.client.platform.bar.web_srm;

public class DocumentRUT {
	public String RT;			
	public String TQ;		
	public String UT;		
	public String NO;		
	public String MT;						
	public String DF;				
	public String AN;					
	public String SN;					
	public String SV;					
	public String SS;							
	public String SF;							
	public String SP;		
	public String ST;					
	public String SA;				
	public String SD;				
	public String TS;							
	public String SR;							
	public String CM;							
	public String IA;							
	public String IS;			
	public String VR;						
	public String DC;							
	public String DR;														
	public String SI;						
	public String EM;
	public String AD;				
	
	public DocumentRUT() {
	}
	
	/**
	 * TS, SR and CM are left out here. The separator after DR and the SI, EM and AD tail appear
	 * only when SI is not exactly the empty string. With SI "" the text ends "DC=x;DR=y", with no
	 * final semicolon.
	 */
	public String GetDocumentConcatene() {
	    StringBuilder s = new StringBuilder();
	    s.append("RT=").append(RT).append(";");
	    s.append("TQ=").append(TQ).append(";");
	    s.append("UT=").append(UT).append(";");
	    s.append("NO=").append(NO).append(";");
	    s.append("MT=").append(MT).append(";");
	    s.append("DF=").append(DF).append(";");
	    s.append("AN=").append(AN).append(";");
	    s.append("SN=").append(SN).append(";");
	    s.append("SV=").append(SV).append(";");
	    s.append("SS=").append(SS).append(";");
	    s.append("SF=").append(SF).append(";");
	    s.append("SP=").append(SP).append(";");
	    s.append("ST=").append(ST).append(";");
	    s.append("SA=").append(SA).append(";");
	    s.append("SD=").append(SD).append(";");
	    s.append("IA=").append(IA).append(";");
	    s.append("IS=").append(IS).append(";");
	    s.append("VR=").append(VR).append(";");
	    s.append("DC=").append(DC).append(";");
	    // "".equals(SI) tolerates null, so a null SI takes the else branch and prints "SI=null".
	    if("".equals(SI)) {
	    	s.append("DR=").append(DR);
	    }
	    else {
		    s.append("DR=").append(DR).append(";");
		    s.append("SI=").append(SI).append(";");
		    s.append("EM=").append(EM).append(";");
		    s.append("AD=").append(AD);
	    }

        return s.toString();
    }

	/**
	 * Writes the values only, with no keys or separators, and skips SA, SD, TS, SR, CM, DC, SI, EM
	 * and AD. Order matters because nothing marks where one value ends: RT "A" with TQ "BC" and RT
	 * "AB" with TQ "C" both give "ABC".
	 */
	public String GetDocumentConcateneSignature() {
		StringBuilder s = new StringBuilder();
	    s.append(RT);
	    s.append(TQ);
	    s.append(UT);
	    s.append(NO);
	    s.append(MT);
	    s.append(DF);
	    s.append(AN);
	    s.append(SN);
	    s.append(SV);
	    s.append(SS);
	    s.append(SF);
	    s.append(SP);
	    s.append(ST);
	    s.append(IA);
	    s.append(IS);
	    s.append(VR);
	    s.append(DR);
	    
	    return s.toString();
	}

	/**
	 * Writes all 26 fields, including SI, EM and AD whatever SI holds, and the last one has no
	 * trailing semicolon.
	 */
	public String GetDocumentConcateneQRCode() {
		// Pour le QR code
		StringBuilder s = new StringBuilder();
		
	    s.append("RT=").append(RT).append(";");
	    s.append("TQ=").append(TQ).append(";");
	    s.append("UT=").append(UT).append(";");
	    s.append("NO=").append(NO).append(";");
	    s.append("MT=").append(MT).append(";");
	    s.append("DF=").append(DF).append(";");
	    s.append("AN=").append(AN).append(";");
	    s.append("SN=").append(SN).append(";");
	    s.append("SV=").append(SV).append(";");
	    s.append("SS=").append(SS).append(";");
	    s.append("SF=").append(SF).append(";");
	    s.append("SP=").append(SP).append(";");
	    s.append("ST=").append(ST).append(";");
	    s.append("SA=").append(SA).append(";");
	    s.append("SD=").append(SD).append(";");
	    s.append("TS=").append(TS).append(";");
	    s.append("SR=").append(SR).append(";");
	    s.append("CM=").append(CM).append(";");
	    s.append("IA=").append(IA).append(";");
	    s.append("IS=").append(IS).append(";");
	    s.append("VR=").append(VR).append(";");
	    s.append("DC=").append(DC).append(";");
	    s.append("DR=").append(DR).append(";");
	    s.append("SI=").append(SI).append(";");
	    s.append("EM=").append(EM).append(";");
	    s.append("AD=").append(AD);

        return s.toString();
    }

	/**
	 * None of the setters trims, checks or formats anything, so each value must already be the
	 * exact text that should appear in the output.
	 */
	public void setSI(String encodeToString) {
		SI = encodeToString;
	}

	public void setRT(String rt) {
		this.RT = rt;
	}

	public void setTQ(String qstAccount) {
		this.TQ = qstAccount;
	}

	public void setUT(String name) {
		this.UT = name;
	}
	
	/**
	 * Gives the same text as GetDocumentConcateneQRCode, field for field, so keep the two in step
	 * if both layouts should match.
	 */
	public String getDocumentConcatenatedQRCode() {
	    StringBuilder s = new StringBuilder();

	    s.append("RT=").append(RT).append(";");
	    s.append("TQ=").append(TQ).append(";");
	    s.append("UT=").append(UT).append(";");
	    s.append("NO=").append(NO).append(";");
	    s.append("MT=").append(MT).append(";");
	    s.append("DF=").append(DF).append(";");
	    s.append("AN=").append(AN).append(";");
	    s.append("SN=").append(SN).append(";");
	    s.append("SV=").append(SV).append(";");
	    s.append("SS=").append(SS).append(";");
	    s.append("SF=").append(SF).append(";");
	    s.append("SP=").append(SP).append(";");
	    s.append("ST=").append(ST).append(";");
	    s.append("SA=").append(SA).append(";");
	    s.append("SD=").append(SD).append(";");
	    s.append("TS=").append(TS).append(";");
	    s.append("SR=").append(SR).append(";");
	    s.append("CM=").append(CM).append(";");
	    s.append("IA=").append(IA).append(";");
	    s.append("IS=").append(IS).append(";");
	    s.append("VR=").append(VR).append(";");
	    s.append("DC=").append(DC).append(";");
	    s.append("DR=").append(DR).append(";");
	    s.append("SI=").append(SI).append(";");
	    s.append("EM=").append(EM).append(";");
	    s.append("AD=").append(AD);

	    return s.toString();
	}

	public void setNO(String string) {
		NO = string;
	}

	public void setMT(String formatterMontant) {
		MT = formatterMontant;
	}

	public void setDF(String string) {
		DF = string;
	}

	public void setAN(String string) {
		AN = string;
	}

	public void setSN(String formatterMontant) {
		SN = formatterMontant;
	}

	public void setSV(String formatterMontant) {
		SV = formatterMontant;		
	}

	public void setSS(String formatterMontant) {
		SS = formatterMontant;
	}

	public void setSF(String formatterMontant) {
		SF = formatterMontant;
	}

	public void setSP(String formatterMontant) {
		SP = formatterMontant;
	}

	public void setST(String formatterMontant) {
		ST = formatterMontant;
	}

	public void setSD(String formatterMontant) {
		SD = formatterMontant;
	}

	public void setSA(String formatterMontant) {
		SA = formatterMontant;
	}

	public void setIA(String string) {
		IA = string;
	}

	public void setIS(String string) {
		IS = string;
	}

	public void setVR(String string) {
		VR = string;
	}

	public void setAD(String string) {
		AD = string;
	}

	public void setEM(String getCertificateThumbprint) {
		EM = getCertificateThumbprint;
	}

	public void setDC(String getDateHeureFormatté) {
		DC = getDateHeureFormatté;
	}

	public void setDR(String getDateHeureFormatté) {
		DR = getDateHeureFormatté;
		
	}

}
