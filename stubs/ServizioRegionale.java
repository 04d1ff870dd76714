/*
 * Stand-in for the regional services, which can't be had here: a small SOAP server on the loopback
 * address that does the checks of CVPService (chkPrescrizione) and AAGCService (getListaEsenti).
 * It checks the SOAPAction against the path, the XML signature of the Body against the
 * certificate that the request carries, datiOperatore, then the request itself, and answers a
 * SOAP Fault (HTTP 500) naming every check that failed. The exempt patients come from
 * stubs/esenti.txt. JDK only: java stubs/ServizioRegionale.java PORT (0 takes a free port, which
 * it prints as "porta N").
 */
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Key;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ServizioRegionale
{
	static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
	static final String WSU = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
	static final String SCAT = "www.sist.puglia.it/Schemas/PDD_SIST/SCATEL/";
	static final String AZIONE = "urn:sist:pddsasl:bindings:1.0:";
	
	static List<String[]> Esenti;
	
	public static void main(String[] args) throws Exception
	{
		Esenti = new ArrayList<>();
		for (String riga : Files.readAllLines(Path.of(args.length > 1 ? args[1] : "stubs/esenti.txt")))
			if (!riga.isBlank() && !riga.startsWith("#"))
				Esenti.add(riga.split(";", -1));
		
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/", ServizioRegionale::Gestisci);
		server.start();
		System.out.println("porta " + server.getAddress().getPort());
	}
	
	static class Errore extends Exception
	{
		List<String> Errori;
		
		Errore(List<String> errori)
		{
			super(String.join("; ", errori));
			Errori = errori;
		}
		
		Errore(String errore)
		{
			this(List.of(errore));
		}
	}
	
	static void Gestisci(HttpExchange ex) throws IOException
	{
		String risposta;
		int codice = 200;
		try
		{
			String path = ex.getRequestURI().getPath();
			String operazione = path.equals("/CVPService") ? "CVPPortType#chkPrescrizione"
				: path.equals("/AAGCService") ? "AAGCPortType#getListaEsenti" : null;
			if (operazione == null)
				throw new Errore("Servizio sconosciuto: " + path);
			String azione = String.valueOf(ex.getRequestHeaders().getFirst("SOAPAction")).replace("\"", "");
			if (!azione.equals(AZIONE + operazione))
				throw new Errore("SOAPAction " + azione + " non valida per " + path);
			
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			Document doc = dbf.newDocumentBuilder().parse(ex.getRequestBody());
			Element richiesta = Richiesta(VerificaFirma(doc));
			
			List<String> errori = new ArrayList<>();
			Element operatore = Figlio(richiesta, "datiOperatore");
			for (String campo : List.of("codStruttura", "codFiscale", "ruolo"))
				if (Testo(operatore, campo).isEmpty())
					errori.add("datiOperatore senza " + campo);
			
			risposta = path.equals("/CVPService") ? ChkPrescrizione(richiesta, errori) : ListaEsenti(richiesta, errori);
		}
		catch (Errore e)
		{
			codice = 500;
			risposta = Fault(e);
		}
		catch (Exception e)
		{
			codice = 500;
			risposta = Fault(new Errore("Richiesta non leggibile: " + e));
		}
		
		byte[] dati = ("<soap:Envelope xmlns:soap=\"" + SOAP + "\"><soap:Body>" + risposta + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		ex.sendResponseHeaders(codice, dati.length);
		try (OutputStream out = ex.getResponseBody())
		{
			out.write(dati);
		}
	}
	
	/**
	 * The Body must carry a wsu:Id that a reference of the signature points at, and the signature
	 * must verify with the certificate in its own KeyInfo.
	 */
	static Element VerificaFirma(Document doc) throws Exception
	{
		Element body = (Element) doc.getElementsByTagNameNS(SOAP, "Body").item(0);
		NodeList firme = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
		if (body == null || firme.getLength() == 0)
			throw new Errore("Body o firma mancante");
		String id = body.getAttributeNS(WSU, "Id");
		if (id.isEmpty())
			throw new Errore("La firma non copre il Body: il Body non ha wsu:Id");
		body.setIdAttributeNS(WSU, "Id", true);
		
		DOMValidateContext ctx = new DOMValidateContext(new KeySelector()
		{
			public KeySelectorResult select(KeyInfo ki, Purpose p, AlgorithmMethod m, XMLCryptoContext c) throws KeySelectorException
			{
				if (ki != null)
					for (Object dato : ki.getContent())
						if (dato instanceof X509Data)
							for (Object cert : ((X509Data) dato).getContent())
								if (cert instanceof X509Certificate)
								{
									Key chiave = ((X509Certificate) cert).getPublicKey();
									return () -> chiave;
								}
				throw new KeySelectorException("Nessun certificato nella firma");
			}
		}, firme.item(0));
		XMLSignature firma = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx);
		boolean copreBody = false;
		for (Object ref : firma.getSignedInfo().getReferences())
			copreBody |= ("#" + id).equals(((Reference) ref).getURI());
		if (!copreBody)
			throw new Errore("La firma non copre il Body");
		if (!firma.validate(ctx))
			throw new Errore("La firma non corrisponde al certificato della richiesta");
		return body;
	}
	
	static String ChkPrescrizione(Element richiesta, List<String> errori) throws Errore
	{
		Element assistito = Figlio(richiesta, "assistito");
		for (String campo : List.of("codIdentificativoAssistito", "cognome", "nome", "dataNascita"))
			if (Testo(assistito, campo).isEmpty())
				errori.add("assistito senza " + campo);
		for (String campo : List.of("dataPrescrizione", "codMedicoPrescrittore"))
			if (Testo(richiesta, campo).isEmpty())
				errori.add(campo + " mancante");
		if (!List.of("1", "2", "3").contains(Testo(richiesta, "tipologia")))
			errori.add("tipologia non valida: " + Testo(richiesta, "tipologia"));
		
		Element elenco = Figlio(richiesta, "elencoPrestazioni");
		NodeList prestazioni = elenco == null ? null : elenco.getElementsByTagNameNS("*", "prestazione");
		int n = prestazioni == null ? 0 : prestazioni.getLength();
		if (n == 0)
			errori.add("elencoPrestazioni senza prestazioni");
		for (int i = 0; i < n; i++)
		{
			Element p = (Element) prestazioni.item(i);
			if (Testo(p, "codPrestazione").isEmpty() && Testo(p, "codGruppoEquivalenza").isEmpty())
				errori.add("prestazione " + (i + 1) + " senza codPrestazione o codGruppoEquivalenza");
			String qt = Testo(p, "quantitaPrescritta");
			if (!qt.matches("\\d+") || Integer.parseInt(qt) < 1)
				errori.add("prestazione " + (i + 1) + " con quantitaPrescritta non valida: " + qt);
		}
		if (!errori.isEmpty())
			throw new Errore(errori);
		
		return "<chkPrescrizioneResponse xmlns=\"" + SCAT + "\"><esito>OK</esito><numeroPrestazioni>" + n + "</numeroPrestazioni></chkPrescrizioneResponse>";
	}
	
	static String ListaEsenti(Element richiesta, List<String> errori) throws Errore
	{
		String codice = Testo(richiesta, "codRegionale");
		if (codice.isEmpty())
			errori.add("codRegionale mancante");
		if (!errori.isEmpty())
			throw new Errore(errori);
		
		StringBuilder sb = new StringBuilder("<getListaEsentiResponse xmlns=\"" + SCAT + "\">");
		for (String[] e : Esenti)
			if (e[0].equals(codice))
				sb.append("<esente><codFiscale>").append(Xml(e[1])).append("</codFiscale><cognome>").append(Xml(e[2]))
					.append("</cognome><nome>").append(Xml(e[3])).append("</nome><codEsenzione>").append(Xml(e[4]))
					.append("</codEsenzione></esente>");
		return sb.append("</getListaEsentiResponse>").toString();
	}
	
	static Element Richiesta(Element body) throws Errore
	{
		for (org.w3c.dom.Node n = body.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				return (Element) n;
		throw new Errore("Body vuoto");
	}
	
	static Element Figlio(Element padre, String nome)
	{
		return padre == null ? null : (Element) padre.getElementsByTagNameNS("*", nome).item(0);
	}
	
	static String Testo(Element padre, String nome)
	{
		Element e = Figlio(padre, nome);
		return e == null ? "" : e.getTextContent().trim();
	}
	
	static String Fault(Errore e)
	{
		StringBuilder dettaglio = new StringBuilder();
		for (String errore : e.Errori)
			dettaglio.append("<errore>").append(Xml(errore)).append("</errore>");
		return "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + Xml(e.getMessage())
			+ "</faultstring><detail>" + dettaglio + "</detail></soap:Fault>";
	}
	
	static String Xml(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
