/*
 * Builds and sends a signed SOAP request that asks a remote service for the exempt-patient list
 * tied to one doctor's regional code, and reports the outcome through four public text fields. The
 * constructor only stores the card, signing and operator settings. getListaEsenti creates a
 * SistSecurity from the card values and lets it build the header and add operator and application
 * data. It then appends the doctor code, sends the message and copies SistSecurity's last request,
 * response and error texts back. An exception raised inside the method gives a false result plus
 * an error text instead of propagating.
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

public class ListaEsenti
{
	
	private String URL = "";
	private String CARD_PIN = ""; //PIN della carta dell operatore
	private String CARD_SLOT = "";
	private String SIGN_ALIAS = "";
	
	private String MEDICO_CF = ""; //CF dell operatore
	private String STRUTTURA = ""; //Codice della struttura
	private String RUOLO = ""; 
	
	private String MEDICO_CODICE = ""; //Codice regionale del medico
	
	/**
	 * These four fields describe only the most recent getListaEsenti call, which resets them at
	 * its start.
	 */
	public String LastRequest = "";
	public String LastResponse = "";
	public String LastError = "";
	public String LastErrorDebug = "";
	
	
	public ListaEsenti(String sURL, String sCARD_PIN, String sCARD_SLOT, String sSIGN_ALIAS, String sMEDICO_CF, String sRUOLO, String sSTRUTTURA, String sMEDICO_CODICE)
	{
		URL = sURL;
		CARD_PIN = sCARD_PIN;
		CARD_SLOT = sCARD_SLOT;
		SIGN_ALIAS = sSIGN_ALIAS;
		
		
		MEDICO_CF = sMEDICO_CF;
		STRUTTURA = sSTRUTTURA;
		RUOLO =  sRUOLO;
		
		MEDICO_CODICE = sMEDICO_CODICE;
	}
	
	public Boolean getListaEsenti() throws SOAPException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, MarshalException, XMLSignatureException, KeyStoreException, CertificateException, IOException, UnrecoverableKeyException
	{
		String NAMESPACEURI_SCAT = "www.sist.puglia.it/Schemas/PDD_SIST/SCATEL/";
		String ACTION = "urn:sist:pddsasl:bindings:1.0:AAGCPortType#getListaEsenti";
		
		// Clearing first means a caller never reads text left over from an earlier call, even when
		// this call fails before SistSecurity returns.
		LastRequest = "";
		LastResponse = "";
		LastError = "";
		LastErrorDebug = "";
		
		try
		{
			SistSecurity sistSec = new SistSecurity(CARD_PIN, CARD_SLOT, SIGN_ALIAS);
			
			SOAPMessage soapMessage = sistSec.creaHeader();
			
			SOAPBody soapBody = soapMessage.getSOAPBody();
			
			// The element gets an empty prefix in the SCAT namespace; operator data, application
			// data and codRegionale are then added as its children in that order.
			SOAPElement getLista = soapBody.addChildElement("getListaEsenti", "", NAMESPACEURI_SCAT);
			
			sistSec.addDatiOperatore(getLista, STRUTTURA, MEDICO_CF, RUOLO);
			sistSec.addDatiApplicativo(getLista);
						
			getLista.addChildElement("codRegionale").addTextNode(MEDICO_CODICE);
			
			// The endpoint is the base URL with "/AAGCService" appended, so a URL ending in a
			// slash yields a doubled slash.
			Boolean ret = sistSec.SendMessage(soapMessage, URL + "/AAGCService", ACTION, 1200000);
			
			
			// These copies happen only on the normal path; after an exception LastRequest and
			// LastResponse stay empty.
			LastRequest = sistSec.LastRequest;
			LastResponse = sistSec.LastResponse;
			LastError = sistSec.LastError;
			LastErrorDebug = sistSec.LastErrorDebug;
			
			return ret;
		}
		catch(Exception e)
		{
			// Every exception, including the checked ones in the throws clause, ends here, so
			// callers get false rather than an exception; LastErrorDebug receives the exception
			// message, which may be null.
			e.printStackTrace();
			LastError = "Errore non previsto durante la lettura dei pazienti esenti";
			LastErrorDebug = e.getMessage();
			return false;
		}		
	}
}
