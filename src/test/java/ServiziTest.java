/*
 * Runs ChkPrescrizione and ListaEsenti against the service named by the environment, then checks
 * the boolean result and the LastRequest, LastResponse, LastError and LastErrorDebug text. Input
 * is built with RicettaTest's Ser and Campi: Ricetta makes a 135-field recipe and Servizio a
 * 16-field service line. The cases are a valid check, failures before anything is sent (ASL "16",
 * a wrong PIN), a fault for a line without codes, the exempt list, how the catalogue argument
 * changes the codes sent, and a drug that must not be substituted.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * Runs against the stand-in regional server and the SoftHSM2 token: stubs/run.sh sets SIST_URL,
 * SIST_PIN, SIST_SLOT, SIST_ALIAS and the PKCS#11 module.
 */
public class ServiziTest
{
	/**
	 * These are read once when the class loads and shared by every test; only PIN is replaced,
	 * where a wrong one is wanted.
	 */
	static final String URL = System.getenv("SIST_URL");
	static final String PIN = System.getenv("SIST_PIN");
	static final String SLOT = System.getenv("SIST_SLOT");
	static final String ALIAS = System.getenv("SIST_ALIAS");
	
	static String Ricetta(String tipo, String asl, String annotazioni)
	{
		// tipo goes to position 2, asl to 39 and annotazioni to 19. The patient fields are fixed,
		// and position 36 is the value expected as codIdentificativoAssistito.
		return RicettaTest.Campi(135, 1, "12/12/2026 10:30:00", 2, tipo, 10, "P", 19, annotazioni, 25, "Rossi", 26, "Mario",
			28, "01/01/1980", 36, "RSSMRA80A01A662X", 39, asl, 52, "123456");
	}
	
	static String Servizio(String codice, String dmr)
	{
		// Every field but the two codes is fixed; regoleCatalogoBrancaEPrelievo shows which of
		// them reach the request under each catalogue value.
		return RicettaTest.Campi(16, 0, "2", 1, "1", 2, codice, 7, dmr, 9, "Primo accesso", 10, "3", 11, "REF", 12, "P00005");
	}
	
	static ChkPrescrizione Chk(String pin, String catalogo)
	{
		return new ChkPrescrizione(URL, pin, SLOT, ALIAS, "BNCLGU60A01A662Y", "MED", "160116", catalogo);
	}
	
	@Test
	public void chkPrescrizioneValida() throws Exception
	{
		ChkPrescrizione chk = Chk(PIN, "1");
		assertTrue(chk.getChkPrescrizione(Ricetta("2", "160116", ""), RicettaTest.Ser(Servizio("89.7", "89.7A.3"), Servizio("89.52", "89.52"))), chk.LastError);
		assertTrue(chk.LastRequest.contains("<codIdentificativoAssistito>RSSMRA80A01A662X</codIdentificativoAssistito>"));
		assertTrue(chk.LastRequest.contains("<codFiscale>BNCLGU60A01A662Y</codFiscale>"));
		assertTrue(chk.LastRequest.contains("<ds:SignatureValue>"));
		// Two lines were sent, so the reply is expected to count 2.
		assertTrue(chk.LastResponse.contains("<esito>OK</esito><numeroPrestazioni>2</numeroPrestazioni>"));
	}
	
	@Test
	public void chkPrescrizioneErrata() throws Exception
	{
		ChkPrescrizione chk = Chk(PIN, "1");
		// With ASL "16" instead of "160116" the call fails before sending: LastRequest stays ""
		// and LastError holds only the generic message.
		assertFalse(chk.getChkPrescrizione(Ricetta("2", "16", ""), RicettaTest.Ser(Servizio("89.7", "89.7A.3"))));
		assertEquals("Errore non previsto durante il controllo della prescrizione", chk.LastError);
		assertEquals("", chk.LastRequest);
		
		// A line with no code is sent and refused, so LastError carries the fault text and
		// LastErrorDebug begins with the faultcode.
		assertFalse(chk.getChkPrescrizione(Ricetta("2", "160116", ""), RicettaTest.Ser(Servizio("", ""))));
		assertTrue(chk.LastError.contains("prestazione 1 senza codPrestazione o codGruppoEquivalenza"), chk.LastError);
		assertTrue(chk.LastErrorDebug.startsWith("soap:Client"), chk.LastErrorDebug);
		
		// A wrong PIN also fails before sending, with the same generic message.
		ChkPrescrizione pinErrato = Chk("00000000", "1");
		assertFalse(pinErrato.getChkPrescrizione(Ricetta("2", "160116", ""), RicettaTest.Ser(Servizio("89.7", "89.7A.3"))));
		assertEquals("Errore non previsto durante il controllo della prescrizione", pinErrato.LastError);
		assertEquals("", pinErrato.LastRequest);
	}
	
	@Test
	public void listaEsenti() throws Exception
	{
		ListaEsenti esenti = new ListaEsenti(URL, PIN, SLOT, ALIAS, "BNCLGU60A01A662Y", "MED", "160116", "654321");
		assertTrue(esenti.getListaEsenti(), esenti.LastError);
		assertTrue(esenti.LastResponse.contains("<codFiscale>NRIANN66B50L219Q</codFiscale>"));
		// Splitting on "<esente>" yields one more piece than there are occurrences, so exactly one
		// exempt patient is expected for code 654321.
		assertEquals(1, esenti.LastResponse.split("<esente>").length - 1);
		
		ListaEsenti pinErrato = new ListaEsenti(URL, "00000000", SLOT, ALIAS, "BNCLGU60A01A662Y", "MED", "160116", "654321");
		assertFalse(pinErrato.getListaEsenti());
		assertEquals("Errore non previsto durante la lettura dei pazienti esenti", pinErrato.LastError);
	}
	
	@Test
	public void regoleCatalogoBrancaEPrelievo() throws Exception
	{
		ChkPrescrizione nuovo = Chk(PIN, "1");
		// With catalogue "1" the DMR code is sent as codPrestazione and the plain code as
		// codCatalogoPrescr. The "Prelievo Venoso" annotation is expected to add a second line,
		// 91.49.2 with codBranca 37.
		assertTrue(nuovo.getChkPrescrizione(Ricetta("2", "160116", "Prelievo Venoso"), RicettaTest.Ser(Servizio("89.7", "89.7A.3"))), nuovo.LastError);
		assertTrue(nuovo.LastRequest.contains("<codPrestazione>89.7A.3</codPrestazione>"));
		assertTrue(nuovo.LastRequest.contains("<codCatalogoPrescr>89.7</codCatalogoPrescr><tipoAccesso>P</tipoAccesso><numSedute>3</numSedute>"));
		assertTrue(nuovo.LastRequest.contains("<codPrestazione>91.49.2</codPrestazione>"));
		assertTrue(nuovo.LastRequest.contains("<codBranca>37</codBranca>"));
		assertTrue(nuovo.LastResponse.contains("<numeroPrestazioni>2</numeroPrestazioni>"));
		
		ChkPrescrizione vecchio = Chk(PIN, "0");
		assertTrue(vecchio.getChkPrescrizione(Ricetta("2", "160116", "Prelievo Venoso"), RicettaTest.Ser(Servizio("89.7", "89.7A.3"))), vecchio.LastError);
		// With catalogue "0" the plain code and the referral REF are sent instead, numSedute is
		// left out, and the added line's code is expected without dots.
		assertTrue(vecchio.LastRequest.contains("<codPrestazione>89.7</codPrestazione>"));
		assertTrue(vecchio.LastRequest.contains("<codCatalogoPrescr>REF</codCatalogoPrescr>"));
		assertFalse(vecchio.LastRequest.contains("<numSedute>"));
		assertTrue(vecchio.LastRequest.contains("<codPrestazione>91492</codPrestazione>"));
	}
	
	@Test
	public void regoleDelFarmaco() throws Exception
	{
		// A drug that must not be substituted for reason 4: the group is sent blank, the reason
		// replaces the note, and the recipe has tipologia 1 and no codBranca.
		ChkPrescrizione chk = Chk(PIN, "1");
		// The colon in the description does not split the item, because its length is counted.
		// IDRif (position 5) is the value expected as codPrestazione.
		String farmaco = RicettaTest.Campi(16, 0, "1", 1, "2", 3, "Farmaco 500 mg: compresse", 4, "G1", 5, "012345", 14, "4", 15, "nota 79");
		assertTrue(chk.getChkPrescrizione(Ricetta("1", "160116", ""), RicettaTest.Ser(farmaco)), chk.LastError);
		assertTrue(chk.LastRequest.contains("<prestazione><codGruppoEquivalenza/><codMotivoNonSost>4</codMotivoNonSost><codPrestazione>012345</codPrestazione><quantitaPrescritta>2</quantitaPrescritta></prestazione>"), chk.LastRequest);
		assertTrue(chk.LastRequest.contains("<tipologia>1</tipologia>"));
		assertFalse(chk.LastRequest.contains("<codBranca>"));
	}
}
