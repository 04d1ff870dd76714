import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.AuthProvider;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;

import javax.security.auth.login.LoginException;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPMessage;

/**
 * Builds the SOAP envelope of a request to the regional services, signs its body with the
 * operator's smart card and sends it. The card is a PKCS#11 token reached through SunPKCS11: the
 * module's path comes from the environment variable SIST_PKCS11_LIBRARY, CARD_SLOT is the
 * slotListIndex, CARD_PIN logs in and SIGN_ALIAS names the key and its certificate.
 */
public class SistSecurity
{
	private static final String WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
	private static final String WSU = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
	
	private static final String APPLICATIVO = "ricetta-backend";
	private static final String VERSIONE = "1.0";
	
	private String CARD_PIN = "";
	private String CARD_SLOT = "";
	private String SIGN_ALIAS = "";
	
	public String LastRequest = "";
	public String LastResponse = "";
	public String LastError = "";
	public String LastErrorDebug = "";
	
	public SistSecurity(String sCARD_PIN, String sCARD_SLOT, String sSIGN_ALIAS)
	{
		CARD_PIN = sCARD_PIN;
		CARD_SLOT = sCARD_SLOT;
		SIGN_ALIAS = sSIGN_ALIAS;
	}
	
	/**
	 * A new SOAP 1.1 message whose header holds an empty wsse:Security element, filled with the
	 * signature when the message is sent.
	 */
	public SOAPMessage creaHeader() throws SOAPException
	{
		SOAPMessage soapMessage = MessageFactory.newInstance(SOAPConstants.SOAP_1_1_PROTOCOL).createMessage();
		// This element must exist, because Firma looks it up by QName and signs into it.
		soapMessage.getSOAPHeader().addChildElement("Security", "wsse", WSSE);
		return soapMessage;
	}
	
	public void addDatiOperatore(SOAPElement padre, String STRUTTURA, String MEDICO_CF, String RUOLO) throws SOAPException
	{
		SOAPElement operatore = padre.addChildElement("datiOperatore");
		operatore.addChildElement("codStruttura").addTextNode(STRUTTURA);
		operatore.addChildElement("codFiscale").addTextNode(MEDICO_CF);
		operatore.addChildElement("ruolo").addTextNode(RUOLO);
	}
	
	public void addDatiApplicativo(SOAPElement padre) throws SOAPException
	{
		SOAPElement applicativo = padre.addChildElement("datiApplicativo");
		applicativo.addChildElement("nomeApplicativo").addTextNode(APPLICATIVO);
		applicativo.addChildElement("versioneApplicativo").addTextNode(VERSIONE);
	}
	
	/**
	 * Signs the body with the card, posts the message to url and reads the reply. Returns false
	 * when the reply is a SOAP Fault, with its faultstring in LastError and its faultcode and
	 * detail in LastErrorDebug.
	 */
	public Boolean SendMessage(SOAPMessage soapMessage, String url, String action, int timeout) throws SOAPException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, MarshalException, XMLSignatureException, KeyStoreException, CertificateException, IOException, UnrecoverableKeyException
	{
		// Signing comes first so that the wsu:Id and the signature are in the bytes written below.
		// If signing throws, for example on a refused PIN, nothing is sent and LastRequest keeps
		// its previous value.
		Firma(soapMessage);
		
		ByteArrayOutputStream richiesta = new ByteArrayOutputStream();
		soapMessage.writeTo(richiesta);
		LastRequest = richiesta.toString(StandardCharsets.UTF_8);
		
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Both timeouts are in milliseconds and apply to the connect and to each read; 0 means
		// wait without limit.
		conn.setConnectTimeout(timeout);
		conn.setReadTimeout(timeout);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		conn.setRequestProperty("SOAPAction", action);
		try (OutputStream out = conn.getOutputStream())
		{
			richiesta.writeTo(out);
		}
		
		// A fault comes with HTTP 500, whose body is read from the error stream.
		conn.getResponseCode();
		byte[] risposta;
		// For a status of 400 or more with no body, getErrorStream is null and getInputStream
		// throws IOException.
		try (InputStream in = conn.getErrorStream() != null ? conn.getErrorStream() : conn.getInputStream())
		{
			risposta = in.readAllBytes();
		}
		LastResponse = new String(risposta, StandardCharsets.UTF_8);
		
		MimeHeaders headers = new MimeHeaders();
		headers.addHeader("Content-Type", "text/xml; charset=utf-8");
		// The reply is parsed as SOAP 1.1 text/xml whatever header the server sent. A body that is
		// not SOAP XML throws SOAPException.
		SOAPMessage reply = MessageFactory.newInstance(SOAPConstants.SOAP_1_1_PROTOCOL).createMessage(headers, new ByteArrayInputStream(risposta));
		SOAPBody body = reply.getSOAPBody();
		if (body.hasFault())
		{
			SOAPFault fault = body.getFault();
			LastError = fault.getFaultString();
			// This is the faultcode text, such as "soap:Client", followed by the detail's text
			// when there is one.
			LastErrorDebug = fault.getFaultCode();
			if (fault.getDetail() != null)
				LastErrorDebug += " " + fault.getDetail().getTextContent().trim();
			return false;
		}
		return true;
	}
	
	/**
	 * Enveloped in wsse:Security: one reference to the Body through its wsu:Id, exclusive
	 * canonicalization, RSA-SHA256 and the card's certificate in KeyInfo.
	 */
	private void Firma(SOAPMessage soapMessage) throws SOAPException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, MarshalException, XMLSignatureException, KeyStoreException, CertificateException, IOException, UnrecoverableKeyException
	{
		// The "--" prefix makes the argument the configuration text itself, not a file path. Each
		// call returns a newly configured provider, which is not added to Security.
		Provider carta = Security.getProvider("SunPKCS11").configure("--name=SIST\nlibrary=" + System.getenv("SIST_PKCS11_LIBRARY") + "\nslotListIndex=" + CARD_SLOT);
		try
		{
			KeyStore ks = KeyStore.getInstance("PKCS11", carta);
			// The PIN is used here to log in to the token. A wrong PIN throws, so signing stops
			// before anything is sent.
			ks.load(null, CARD_PIN.toCharArray());
			// The password is null because the token login above already unlocks the key.
			PrivateKey key = (PrivateKey) ks.getKey(SIGN_ALIAS, null);
			if (key == null)
				throw new KeyStoreException("Chiave " + SIGN_ALIAS + " non presente sulla carta");
			X509Certificate cert = (X509Certificate) ks.getCertificate(SIGN_ALIAS);
			
			SOAPBody body = soapMessage.getSOAPBody();
			// The services' namespace has no scheme, and canonicalization refuses such a namespace
			// where the signed part declares it first. Declared on the Envelope too, it comes in
			// from outside the Body, whose canonical form still carries it.
			soapMessage.getSOAPPart().getEnvelope().addNamespaceDeclaration("", body.getFirstChild().getNamespaceURI());
			body.addNamespaceDeclaration("wsu", WSU);
			// This attribute is not yet an ID to the DOM. setIdAttributeNS on the sign context
			// makes "#Body" resolve to it.
			body.setAttributeNS(WSU, "wsu:Id", "Body");
			
			XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
			Reference ref = fac.newReference("#Body", fac.newDigestMethod(DigestMethod.SHA256, null),
				Collections.singletonList(fac.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)), null, null);
			SignedInfo si = fac.newSignedInfo(fac.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
				fac.newSignatureMethod(SignatureMethod.RSA_SHA256, null), Collections.singletonList(ref));
			KeyInfoFactory kif = fac.getKeyInfoFactory();
			KeyInfo ki = kif.newKeyInfo(Collections.singletonList(kif.newX509Data(Collections.singletonList(cert))));
			
			// The signature is appended inside wsse:Security in the Header, outside the signed
			// Body, so no enveloped-signature transform is needed.
			SOAPElement security = (SOAPElement) soapMessage.getSOAPHeader().getChildElements(new QName(WSSE, "Security")).next();
			DOMSignContext dsc = new DOMSignContext(key, security);
			dsc.setIdAttributeNS(body, WSU, "Id");
			// With this, the elements are written with the ds prefix, as in "<ds:SignatureValue>".
			dsc.putNamespacePrefix(XMLSignature.XMLNS, "ds");
			// The card's key never leaves it, so the signature is computed by the card's provider.
			dsc.setProperty("org.jcp.xml.dsig.internal.dom.SignatureProvider", carta);
			fac.newXMLSignature(si, ki).sign(dsc);
			// saveChanges makes writeTo reflect the added namespaces, the Id and the signature.
			soapMessage.saveChanges();
		}
		finally
		{
			// Logging out in finally ends the card session whether signing succeeded or threw.
			try
			{
				((AuthProvider) carta).logout();
			}
			catch (LoginException e)
			{
				// Nothing is logged in when the PIN was refused.
			}
		}
	}
}
