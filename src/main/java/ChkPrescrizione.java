/*
 * Builds a chkPrescrizione SOAP request from a prescription given as two strings, sends it to the
 * CVPService endpoint and reports the outcome through a Boolean and four public text fields. The
 * constructor only stores endpoint, card and operator settings. getChkPrescrizione parses the
 * strings into a Ricetta with its ListaPrescrizioni, gets a message with its header from
 * SistSecurity, fills the body element by element and then calls SendMessage. Each call clears the
 * Last* fields first and refills them from SistSecurity after sending, or from the caught
 * exception, so they describe only the latest call.
 */
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

/**
 * One instance can serve many calls, but each call overwrites the Last* fields, so read them right
 * after the call they belong to.
 */
public class ChkPrescrizione {
    /**
     * getChkPrescrizione appends "/CVPService" to this base address, so a trailing slash here
     * gives a double slash in the address sent.
     */
    private String URL="";
    /**
     * PIN, slot and alias are only passed unchanged to a new SistSecurity on each call.
     */
    private String CARD_PIN = "";
    private String CARD_SLOT = "";
    private String SIGN_ALIAS = "";
    /**
     * Passed to addDatiOperatore in the order STRUTTURA, MEDICO_CF, RUOLO, while the constructor
     * takes RUOLO before STRUTTURA.
     */
    private String MEDICO_CF = "";
    private String STRUTTURA = "";
    private String RUOLO = "";
    
    /**
     * Only the exact string "1" selects the 2024 code layout for non-type-1 items and for the
     * added sampling entry; any other value, including empty, selects the other layout.
     */
    private String CATALOGO_2024 = "";
    
    /**
     * After an exception only LastError and LastErrorDebug are set; the request and response stay
     * empty.
     */
    public String LastRequest = "";
	public String LastResponse = "";
	public String LastError = "";
	public String LastErrorDebug = "";

	/**
	 * Nothing is validated or connected here, so bad values surface only when getChkPrescrizione
	 * runs.
	 */
	public ChkPrescrizione(String sURL, String sCARD_PIN, String sCARD_SLOT, String sSIGN_ALIAS, String sMEDICO_CF, String sRUOLO, String sSTRUTTURA, String sCATALOGO_2024) {
        URL = sURL;
        CARD_PIN = sCARD_PIN;
        CARD_SLOT = sCARD_SLOT;
        SIGN_ALIAS = sSIGN_ALIAS;
        MEDICO_CF =  sMEDICO_CF;
        STRUTTURA = sSTRUTTURA;
        RUOLO = sRUOLO;
        CATALOGO_2024 = sCATALOGO_2024;
    }
    
    /**
     * Returns SendMessage's result when the exchange completes, or false when an exception is
     * raised while parsing, building or sending, because the try block below catches Exception.
     */
    public Boolean getChkPrescrizione(String RICETTA, String PRESCRIZIONI) throws SOAPException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, MarshalException, XMLSignatureException, KeyStoreException, CertificateException, IOException, UnrecoverableKeyException {
    	String NAMESPACEURI_SCAT = "www.sist.puglia.it/Schemas/PDD_SIST/SCATEL/";
    	String ACTION = "urn:sist:pddsasl:bindings:1.0:CVPPortType#chkPrescrizione";
    	
    	// Clearing first keeps a previous call's request, response or error from being read as
    	// this call's.
    	LastRequest = ""; 
    	LastResponse = ""; 
    	LastError = "";
		LastErrorDebug = "";

		Ricetta r = null;
		Prescrizione p = null;
		
    	try {
    		// RICETTA fills the header fields of r and PRESCRIZIONI fills r.ListaPrescrizioni; a
    		// parse error ends in the catch block.
    		r = new Ricetta();
    		r.FromString(RICETTA);
    		r.PrescrizioniFromString(PRESCRIZIONI);
    		
    		// creaHeader must run before the body is touched, because it creates the SOAPMessage
    		// that everything else is added to.
    		SistSecurity sistSec = new SistSecurity(CARD_PIN, CARD_SLOT, SIGN_ALIAS);
    		SOAPMessage soapMessage = sistSec.creaHeader();
    		
    		SOAPBody soapBody = soapMessage.getSOAPBody();
			// Children are appended in call order, so moving a line changes the element sequence
			// in the sent XML; operator and application data come first.
			SOAPElement getLista = soapBody.addChildElement("chkPrescrizione", "", NAMESPACEURI_SCAT);
			
			sistSec.addDatiOperatore(getLista, STRUTTURA, MEDICO_CF, RUOLO);
			
			sistSec.addDatiApplicativo(getLista);
			
			SOAPElement assistito = getLista.addChildElement("assistito");
			assistito.addChildElement("codIdentificativoAssistito").addTextNode(r.PazienteCodiceFiscale);
			assistito.addChildElement("codNazionaleAslResidenza").addTextNode(r.CodiceASLResidenza());
			// The health card number is added only when the residence ASL code does not start with
			// 160; a code shorter than three characters throws here and the call returns false.
			if (!r.CodiceASLResidenza().subSequence(0, 3).equals("160")) {
				assistito.addChildElement("codSanitarioAssFAnag").addTextNode(r.PazienteTessera);
			}
			assistito.addChildElement("cognome").addTextNode(r.PazienteCognome);
			assistito.addChildElement("dataNascita").addTextNode(r.PazienteDataNascita);
			assistito.addChildElement("nome").addTextNode(r.PazienteNome);
			assistito.addChildElement("nomeComuneResidenza").addTextNode(r.ComuneResidenza());
			assistito.addChildElement("sesso").addTextNode(r.PazienteSesso);
			assistito.addChildElement("indirizzoResidenza").addTextNode(r.IndirizzoResidenza());
			// The two SASN fields are added only for types ND and NA.
			if (r.TipoRicetta.equals("ND") || r.TipoRicetta.equals("NA")) {
		        assistito.addChildElement("numTessSasn").addTextNode(r.PazienteTesseraAssistenzaSASN);
		        assistito.addChildElement("socNavigaz").addTextNode(r.PazienteSocietaNavigazione);
			}
			// For EE, UE, NE and NX, dataNascitaEstero repeats PazienteDataNascita rather than
			// taking a separate value.
			if (r.TipoRicetta.equals("EE") || r.TipoRicetta.equals("UE") || r.TipoRicetta.equals("NE") || r.TipoRicetta.equals("NX")) {
		        assistito.addChildElement("statoEstero").addTextNode(r.PazienteStatoEstero);
		        assistito.addChildElement("istituzCompetente").addTextNode(r.PazienteIstituzCompetente);
		        assistito.addChildElement("numIdentPers").addTextNode(r.PazienteNumIdentPers);
		        assistito.addChildElement("numIdentTess").addTextNode(r.PazienteNumIdentTess);
		        assistito.addChildElement("dataNascitaEstero").addTextNode(r.PazienteDataNascita);
		        assistito.addChildElement("dataScadTessera").addTextNode(r.PazienteDataScadTessera);
			}
			// tipologia is 1 for Tipo 1; otherwise 2 when Ricovero() is true, else 3.
			if (r.Tipo == 1)
			  	getLista.addChildElement("tipologia").addTextNode("1");
			else
				if (r.Ricovero())
				    getLista.addChildElement("tipologia").addTextNode("2");
				else
			      getLista.addChildElement("tipologia").addTextNode("3");
			
			getLista.addChildElement("dataPrescrizione").addTextNode(r.Data);
			// Both identifiers are always sent as empty elements.
			getLista.addChildElement("identificativoRicetta").addTextNode("");
			getLista.addChildElement("iup").addTextNode("");
			// With a non-empty MedicoSosCodiceFiscale, codMedicoSostituito gets
			// MedicoCodiceRegionale and codMedicoPrescrittore gets MedicoSosCodiceRegionale;
			// otherwise only codMedicoPrescrittore is sent, holding MedicoCodiceRegionale.
			if (!r.MedicoSosCodiceFiscale.equals("")) {
		        getLista.addChildElement("codMedicoSostituito").addTextNode(r.MedicoCodiceRegionale);
		        getLista.addChildElement("codMedicoPrescrittore").addTextNode(r.MedicoSosCodiceRegionale);
			}
			else {
		        getLista.addChildElement("codMedicoPrescrittore").addTextNode(r.MedicoCodiceRegionale);
			}
			// An empty exemption code is replaced by the literal NES00, so codEsenzione is never
			// sent empty.
			if (r.CodiceEsenzione.equals("")) {
		        getLista.addChildElement("codEsenzione").addTextNode("NES00");
			}
			else {
		        getLista.addChildElement("codEsenzione").addTextNode(r.CodiceEsenzione);
			}
			
			getLista.addChildElement("annotazione").addTextNode(r.Annotazioni);
			
			// Prints the catalog flag to standard output on every call.
			System.out.println("CATALOGO_2024 " + CATALOGO_2024);
			
			SOAPElement prestazioni = getLista.addChildElement("elencoPrestazioni");
			
			// One prestazione per list element, in list order; an empty list leaves
			// elencoPrestazioni without items here.
			for (int i = 0; i < r.ListaPrescrizioni.size(); i++) {
				p = r.ListaPrescrizioni.get(i);
	            SOAPElement prestazione = prestazioni.addChildElement("prestazione");
	            if (p.Tipo == 1) {
                    Boolean SoloPA = false;
                    // SoloPA is true only when GruppoEquivalenza is non-empty and Descrizione has
                    // no colon; e.g. group G1 with description "ABC 10" gives true and an empty
                    // codPrestazione, while "ABC: 10" gives false and sends IDRif. Lowercasing
                    // does not affect the colon test.
                    if (!p.GruppoEquivalenza.equals("") && !p.Descrizione.toLowerCase().contains(":")) {
                        SoloPA = true;
                    }
                    
                    // When CodiceNonSost() returns 4, the group element is still present but
                    // empty.
                    if (!p.CodiceNonSost().equals("4")) {
		                prestazione.addChildElement("codGruppoEquivalenza").addTextNode(p.GruppoEquivalenza);
                    }
                    else {
                    	prestazione.addChildElement("codGruppoEquivalenza").addTextNode("");
                    }
		            
                    // codMotivoNonSost needs a non-empty CodiceNonSost(), while nota below is
                    // added under the opposite test.
                    if (!p.CodiceNonSost().equals("")) {
                    	prestazione.addChildElement("codMotivoNonSost").addTextNode(p.CodiceNonSost());
                    }
                    
                    if (!SoloPA) {
			            prestazione.addChildElement("codPrestazione").addTextNode(p.IDRif);
                    }
                    else {
                    	prestazione.addChildElement("codPrestazione").addTextNode("");
                    }

                    if (p.CodiceNonSost().equals("")) {
                        prestazione.addChildElement("nota").addTextNode(p.MotivazNoteFarmaci());
                    }
                    // notaCUF is left out, not sent empty, when NotaAifa is empty.
                    if (!p.NotaAifa.equals("")) {
                        prestazione.addChildElement("notaCUF").addTextNode(p.NotaAifa);
                    }
	            	prestazione.addChildElement("quantitaPrescritta").addTextNode(String.valueOf(p.Qt));
	            }
	            else {
	            	// In 2024 mode codPrestazione comes from CodiceDMR and codCatalogoPrescr from
	            	// CodicePrescrizione; otherwise codPrestazione comes from CodicePrescrizione,
	            	// codCatalogoPrescr from CodiceReferto, and numSedute is never sent.
	            	if (CATALOGO_2024.equals("1")){
	            		prestazione.addChildElement("codPrestazione").addTextNode(p.CodiceDMR);
	            		prestazione.addChildElement("nota").addTextNode(p.NotaPrescrizione);
	            		prestazione.addChildElement("quantitaPrescritta").addTextNode(String.valueOf(p.Qt));
	           			prestazione.addChildElement("codCatalogoPrescr").addTextNode(p.CodicePrescrizione);
		           		if (!p.TipoAccesso.equals("")) {
		           			// Only the first character of TipoAccesso is sent; the emptiness check
		           			// guards the substring, and an empty value still yields an empty
		           			// tipoAccesso element.
		           			prestazione.addChildElement("tipoAccesso").addTextNode(p.TipoAccesso.substring(0, 1));
		           		}
		           		else {
			           		prestazione.addChildElement("tipoAccesso").addTextNode("");
                    	}
		        		if (!p.QtSedute.equals("")) {
		           			prestazione.addChildElement("numSedute").addTextNode(p.QtSedute);
		        		}
	            	}
	            	else {
		           		prestazione.addChildElement("codPrestazione").addTextNode(p.CodicePrescrizione);
		           		prestazione.addChildElement("nota").addTextNode(p.NotaPrescrizione);
		           		prestazione.addChildElement("quantitaPrescritta").addTextNode(String.valueOf(p.Qt));
		           		prestazione.addChildElement("codCatalogoPrescr").addTextNode(p.CodiceReferto);
		           		if (!p.TipoAccesso.equals("")) {
		           			prestazione.addChildElement("tipoAccesso").addTextNode(p.TipoAccesso.substring(0, 1));
		           		}
		           		else {
			           		prestazione.addChildElement("tipoAccesso").addTextNode("");
                    	}
	            	}
	            }
			}
			
			// For Tipo 2, an exact, case-sensitive match of Annotazioni against one of three
			// labels appends one fixed extra prestazione after the listed ones. The labels differ,
			// so at most one is added. codPrestazione is dotted in 2024 mode and undotted
			// otherwise, while codCatalogoPrescr is the same in both modes.
			if (r.Tipo == 2) {
				if (r.Annotazioni.equals("Prelievo Venoso")){
					SOAPElement prestazione = prestazioni.addChildElement("prestazione");
					if (CATALOGO_2024.equals("1")){
						prestazione.addChildElement("codPrestazione").addTextNode("91.49.2");
					}
					else {
						prestazione.addChildElement("codPrestazione").addTextNode("91492");
					}
					prestazione.addChildElement("nota").addTextNode("");
					prestazione.addChildElement("quantitaPrescritta").addTextNode("1");
					prestazione.addChildElement("codCatalogoPrescr").addTextNode("96101");
					prestazione.addChildElement("tipoAccesso").addTextNode("");
				}
				if (r.Annotazioni.equals("Prelievo Arterioso")){
					SOAPElement prestazione = prestazioni.addChildElement("prestazione");
					if (CATALOGO_2024.equals("1")){
						prestazione.addChildElement("codPrestazione").addTextNode("91.48.5");
					}
					else {
						prestazione.addChildElement("codPrestazione").addTextNode("91485");
					}
					prestazione.addChildElement("nota").addTextNode("");
					prestazione.addChildElement("quantitaPrescritta").addTextNode("1");
					prestazione.addChildElement("codCatalogoPrescr").addTextNode("96001");
					prestazione.addChildElement("tipoAccesso").addTextNode("");
				}
				if (r.Annotazioni.equals("Prelievo Capillare")){
					SOAPElement prestazione = prestazioni.addChildElement("prestazione");
					if (CATALOGO_2024.equals("1")){
						prestazione.addChildElement("codPrestazione").addTextNode("91.49.1");
					}
					else {
						prestazione.addChildElement("codPrestazione").addTextNode("91491");
					}
					prestazione.addChildElement("nota").addTextNode("");
					prestazione.addChildElement("quantitaPrescritta").addTextNode("1");
					prestazione.addChildElement("codCatalogoPrescr").addTextNode("96051");
					prestazione.addChildElement("tipoAccesso").addTextNode("");
				}
			}
			
			// flagCiclica, codBranca, richiestaRicovero and, further down, classePriorita are sent
			// only when Tipo is not 1.
			if (r.Tipo != 1) {
				if (r.Ciclica()) {
			        getLista.addChildElement("flagCiclica").addTextNode("1");
				}
				else {
			        getLista.addChildElement("flagCiclica").addTextNode("0");
				}
				
				// Maps the internal branch code of the first prescription to the codBranca value
				SOAPElement branca = getLista.addChildElement("codBranca");
    			// get(0) throws on an empty ListaPrescrizioni, which ends the call with false.
    			// Cases that only break, and codes matching no case, leave codBranca without text,
    			// while P00056 adds an explicit empty text node.
    			switch (r.ListaPrescrizioni.get(0).CodiceBranca) {
	                case "P00001":
	                	branca.addTextNode("91");
	                    break;
	                case "P00002":
	                	branca.addTextNode("2");
	                    break;
	                case "P00003":
	                	branca.addTextNode("3");
	                    break;
	                case "P00004":
	                	branca.addTextNode("35");
	                    break;
	                case "P00005":
	                	branca.addTextNode("37");
	                    break;
	                case "P00006":
	                	branca.addTextNode("4");
	                    break;
	                case "P00007":
	                	branca.addTextNode("72");
	                    break;
	                case "P00008":
	                	branca.addTextNode("74");
	                    break;
	                case "P00009":
	                	branca.addTextNode("6");
	                    break;
	                case "P00010":
	                	branca.addTextNode("7");
	                    break;
	                case "P00011":
	                	branca.addTextNode("73");
	                    break;
	                case "P00012":
	                	branca.addTextNode("71");
	                    break;
	                case "P00013":
	                	branca.addTextNode("9");
	                    break;
	                case "P00014":
	                	branca.addTextNode("10");
	                    break;
	                case "P00015":
	                	branca.addTextNode("11");
	                    break;
	                case "P00016":
	                	branca.addTextNode("12");
	                    break;
	                case "P00017":
	                	branca.addTextNode("13");
	                    break;
	                case "P00018":
	                	branca.addTextNode("79");
	                    break;
	                case "P00019":
	                	branca.addTextNode("14");
	                    break;
	                case "P00020":
	                	branca.addTextNode("15");
	                    break;
	                case "P00021":
	                	branca.addTextNode("16");
	                    break;
	                case "P00022":
	                	branca.addTextNode("17");
	                    break;
	                case "P00023":
	                	branca.addTextNode("20");
	                    break;
	                case "P00024":
	                	branca.addTextNode("87");
	                    break;
	                case "P00025":
	                	branca.addTextNode("19");
	                    break;
	                case "P00026":
	                	branca.addTextNode("090");
	                    break;
	                case "P00027":
	                case "P00028":
	                case "P00029":
	                	break;
	                case "P00030":
	                	break;
	                case "P00031":
	                	branca.addTextNode("1");
	                    break;
	                case "P00032":
	                	branca.addTextNode("5");
	                    break;
	                case "P00033":
	                	branca.addTextNode("8");
	                    break;
	                case "P00034":
	                	branca.addTextNode("18");
	                    break;
	                case "P00035":
	                	branca.addTextNode("41");
	                    break;
	                case "P00036":
	                	branca.addTextNode("32");
	                    break;
	                case "P00037":
	                	branca.addTextNode("36");
	                    break;
	                case "P00038":
	                	branca.addTextNode("38");
	                    break;
	                case "P00039":
	                	branca.addTextNode("61");
	                    break;
	                case "P00040":
	                	branca.addTextNode("62");
	                    break;
	                case "P00041":
	                	branca.addTextNode("65");
	                    break;
	                case "P00042":
	                	branca.addTextNode("69");
	                    break;
	                case "P00043":
	                	branca.addTextNode("70");
	                    break;
	                case "P00044":
	                case "P00045":
	                case "P00046":
	                	break;
	                case "P00047":
	                	branca.addTextNode("104");
	                    break;
	                case "P00048":
	                case "P00049":
	                	break;
	                case "P00050":
	                	break;
	                case "P00051":
	                	branca.addTextNode("110");
	                    break;
	                case "P00052":
	                case "P00053":
	                case "P00054":
	                	break;
	                case "P00055":
	                	branca.addTextNode("30");
	                    break;
	                case "P00056":
	                	branca.addTextNode("");
	                    break;
	                case "P00057":
	                	branca.addTextNode("202");
	                    break;
	                case "P00058":
	                	branca.addTextNode("203");
	                    break;
	                case "P00059":
	                	branca.addTextNode("204");
	                    break;
	                case "P00060":
	                	branca.addTextNode("206");
	                    break;
	                case "P00061":
	                	branca.addTextNode("207");
	                    break;
	                case "P00062":
	                	branca.addTextNode("209");
	                    break;
	                case "P00063":
	                	branca.addTextNode("210");
	                    break;
	                case "P00064":
	                	branca.addTextNode("211");
	                    break;
	                case "P00065":
	                	branca.addTextNode("212");
	                    break;
	                case "P00066":
	                	branca.addTextNode("213");
	                    break;
	                case "P00067":
	                	branca.addTextNode("214");
	                    break;
	                case "P00068":
	                	branca.addTextNode("215");
	                    break;
	                case "P00069":
	                	branca.addTextNode("216");
	                    break;
	                case "P00070":
	                	branca.addTextNode("217");
	                    break;
	                case "P00071":
	                	branca.addTextNode("218");
	                    break;
	                case "P00072":
	                	branca.addTextNode("219");
	                    break;
	                case "P00073":
	                	branca.addTextNode("220");
	                    break;
	                case "P00074":
	                	branca.addTextNode("230");
	                    break;
	                case "P00075":
	                	branca.addTextNode("232");
	                    break;
	                case "P00076":
	                	branca.addTextNode("235");
	                    break;
	                case "P00077":
	                	branca.addTextNode("236");
	                    break;
	                case "P00078":
	                	branca.addTextNode("237");
	                    break;
	                case "P00079":
	                	branca.addTextNode("238");
	                    break;
	                case "P00080":
	                	branca.addTextNode("241");
	                    break;
	                case "P00081":
	                	branca.addTextNode("279");
	                    break;
	                case "P00082":
	                	branca.addTextNode("287");
	                    break;
	                case "P00083":
	                	branca.addTextNode("299");
	                    break;
	                case "P00084":
	                	branca.addTextNode("305");
	                    break;
	                case "P00085":
	                	branca.addTextNode("306");
	                    break;
	                case "P00086":
	                	branca.addTextNode("309");
	                    break;
	                case "P00087":
	                	branca.addTextNode("310");
	                    break;
	                case "P00088":
	                	branca.addTextNode("317");
	                    break;
	                case "P00089":
	                	branca.addTextNode("319");
	                    break;
	                case "P00090":
	                	branca.addTextNode("379");
	                    break;
	                case "P00091":
	                	branca.addTextNode("67");
	                    break;
	                case "P00092":
	                	branca.addTextNode("98");
	                    break;
	                case "P00093":
	                	branca.addTextNode("99");
	                    break;
	                case "P00094":
	                	branca.addTextNode("112");
	                    break;
	                case "P00095":
	                	branca.addTextNode("111");
	                    break;
    			}
    			
		        // Takes the Descrizione of the first prescription only.
		        if (r.Ricovero())
					getLista.addChildElement("richiestaRicovero").addTextNode(r.ListaPrescrizioni.get(0).Descrizione);
			}
			
			getLista.addChildElement("versione").addTextNode("4.02");
			getLista.addChildElement("tipoRic").addTextNode(r.TipoRicetta);
			// oscuramDati is added only when PazienteOscurato is true; no element with 0 is ever
			// sent.
			if (r.PazienteOscurato)
			  	getLista.addChildElement("oscuramDati").addTextNode("1");
			
			getLista.addChildElement("tipoVisita").addTextNode(r.TipoVisita);
			
		    getLista.addChildElement("dispReg").addTextNode(r.Extra);
		    
		    // FlagSug wins over FlagRic: both true gives S, only FlagRic gives H, and neither
		    // leaves indicazionePrescr out.
		    if (r.FlagSug)
		    	getLista.addChildElement("indicazionePrescr").addTextNode("S");
		    else if (r.FlagRic)
		    	getLista.addChildElement("indicazionePrescr").addTextNode("H");
				    
		    if (r.Tipo != 1) {
			  	getLista.addChildElement("classePriorita").addTextNode(r.Priorita);
		    }
		    
			// ICD9 is cut at the first underscore and its dots removed, e.g. 12.34_5 becomes 12.34
			// and then 1234; without an underscore only the dots go. descrizioneDiagnosi is sent
			// in both branches.
			if (!r.ICD9.equals("")) {
				String icd9 = r.ICD9;
				int i = icd9.indexOf("_");
				if (i >= 0) {
				  	icd9 = icd9.substring(0, i);
				}
			  	getLista.addChildElement("codDiagnosi").addTextNode(icd9.replace(".", ""));
			  	getLista.addChildElement("descrizioneDiagnosi").addTextNode(r.Diagnosi);
			}
			else {
				getLista.addChildElement("descrizioneDiagnosi").addTextNode(r.Diagnosi);
			}
			
			// testata1 is left out when NPPT is empty.
			if (!r.NPPT.equals("")) {
			  	getLista.addChildElement("testata1").addTextNode(r.NPPT);
			}
			
        	// The Last* values are copied only after SendMessage returns; if it throws, the catch
        	// block sets the error fields instead.
        	Boolean ret = sistSec.SendMessage(soapMessage, URL + "/CVPService", ACTION, 30000);
        	LastRequest = sistSec.LastRequest;
        	LastResponse = sistSec.LastResponse;
        	LastError = sistSec.LastError;
        	LastErrorDebug = sistSec.LastErrorDebug;
        	return ret;
    	} catch (Exception e) {
    		// Puts a fixed message in LastError and the exception text in LastErrorDebug, which is
    		// null when the exception carries no message.
    		e.printStackTrace();
    		LastError = "Errore non previsto durante il controllo della prescrizione";
    		LastErrorDebug = e.getMessage();
    		return false;
    	}
    }
}
