import java.nio.file.Files;
import java.nio.file.Path;

/**
 * A caller of the library: runs one of its two service calls against the service at SIST_URL,
 * signing with the card that SIST_PIN, SIST_SLOT and SIST_ALIAS name (stubs/run.sh sets all of
 * them for the stand-ins).
 *   chk RICETTA_FILE PRESCRIZIONI_FILE   checks a serialized recipe and its lines
 *   esenti CODICE_REGIONALE              lists the exempt patients of a doctor
 */
public class Esempio
{
	public static void main(String[] args) throws Exception
	{
		String url = System.getenv("SIST_URL");
		String pin = System.getenv("SIST_PIN");
		String slot = System.getenv("SIST_SLOT");
		String alias = System.getenv("SIST_ALIAS");
		
		// Any first argument other than "chk" runs the exempt-patient list, with args[1] as the
		// doctor's regional code.
		if (args[0].equals("chk"))
		{
			ChkPrescrizione chk = new ChkPrescrizione(url, pin, slot, alias, "BNCLGU60A01A662Y", "MED", "160116", "1");
			Boolean esito = chk.getChkPrescrizione(Leggi(args[1]), Leggi(args[2]));
			Stampa(esito, chk.LastError, chk.LastErrorDebug, chk.LastResponse);
		}
		else
		{
			ListaEsenti esenti = new ListaEsenti(url, pin, slot, alias, "BNCLGU60A01A662Y", "MED", "160116", args[1]);
			Boolean esito = esenti.getListaEsenti();
			Stampa(esito, esenti.LastError, esenti.LastErrorDebug, esenti.LastResponse);
		}
	}
	
	static String Leggi(String file) throws Exception
	{
		// Only trailing line breaks are stripped. The length prefixes count every character, so a
		// newline left after the last item would read as an item with no colon and throw
		// IllegalArgumentException.
		return Files.readString(Path.of(file)).replaceFirst("\\R+$", "");
	}
	
	static void Stampa(Boolean esito, String errore, String debug, String risposta)
	{
		System.out.println("esito: " + esito);
		System.out.println("LastError: " + errore);
		System.out.println("LastErrorDebug: " + debug);
		System.out.println("LastResponse: " + risposta);
	}
}
