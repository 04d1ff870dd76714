/*
 * Checks that serialized recipes and lines read back into the expected Ricetta fields and derived
 * values, and pins CKArray's parsing rules. Ser and Campi build input in the length, colon, text
 * form, and Campi makes fixed-size records with only some positions set; ServiziTest reuses both.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

public class RicettaTest
{
	/** Serializes the items as CKArray reads them. */
	static String Ser(String... items)
	{
		StringBuilder sb = new StringBuilder();
		// The length is String.length(), the same unit that CKArray's substring counts, so "Rossi"
		// becomes "5:Rossi".
		for (String s : items)
			sb.append(s.length()).append(':').append(s);
		return sb.toString();
	}
	
	/** n items, "" but for the position and value pairs given. */
	static String Campi(int n, Object... posizioniValori)
	{
		String[] v = new String[n];
		java.util.Arrays.fill(v, "");
		// Arguments alternate position and value, so Campi(3, 1, "x") gives "0:1:x0:"; an odd
		// count reads past the end of the array.
		for (int i = 0; i < posizioniValori.length; i += 2)
			v[(Integer) posizioniValori[i]] = (String) posizioniValori[i + 1];
		return Ser(v);
	}
	
	@Test
	public void leggeRicettaERigheEDaIValoriDerivati()
	{
		Ricetta r = new Ricetta();
		r.FromString(Campi(135, 1, "12/12/2026 10:30:00", 2, "3", 13, "0", 28, "01/01/1980", 89, "true",
			31, "Milano", 32, "Via Dante", 33, "1", 34, "20100", 35, "MI",
			80, "Bari", 81, "Via Roma", 82, "5", 83, "70100", 84, "BA",
			38, "160116", 50, "+39 080-123 45", 134, "072006"));
		// There are three lines and the middle one is empty, yet two are expected below, so an
		// empty item must yield no Prescrizione.
		r.PrescrizioniFromString(Ser(
			Campi(16, 0, "2", 1, "2", 2, "93113", 3, "Visita", 13, "specializzazione: Cardiologia", 14, "4", 15, "nota 79"),
			"",
			Campi(16, 0, "2", 1, "1", 2, "9322", 3, "Paziente RICOVERATO")));
		
		assertEquals("2026-12-12 10:30:00", r.Data);
		assertEquals(3, r.Tipo);
		assertEquals("1980-01-01", r.PazienteDataNascita);
		assertTrue(r.PazienteOscurato);
		assertEquals("072006", r.PazienteCittaResidenzaIstat);
		assertEquals(2, r.ListaPrescrizioni.size());
		Prescrizione p = r.ListaPrescrizioni.get(0);
		assertEquals(2, p.Qt);
		assertEquals("4", p.CodiceNonSost());
		assertEquals("nota 79", p.MotivazNoteFarmaci());
		
		assertEquals("Via Roma, 5", r.IndirizzoResidenza());
		assertEquals("Via Roma, 5|70100|Bari|BA", r.PazienteIndirizzoPipe());
		assertEquals("160116", r.CodiceASLResidenza());
		assertTrue(r.Ciclica());
		assertTrue(r.Ricovero());
		assertEquals("Cardiologia", r.SpecialitaClinica());
		// "+39 080-123 45" is expected as "08012345": the +39 prefix, the spaces and the dash are
		// dropped.
		assertEquals("08012345", r.MedicoTelefonoNormalizzato());
		
		// Without a residence street or city the domicile gives every part of the address.
		Ricetta d = new Ricetta();
		// Only the residence number 9 (position 82) is set, yet the expected address takes number
		// 1 from the domicile.
		d.FromString(Campi(135, 2, "3", 31, "Milano", 32, "Via Dante", 33, "1", 34, "20100", 35, "MI", 82, "9"));
		d.PrescrizioniFromString(Ser(Campi(16, 0, "2", 2, "93113"), Campi(16, 0, "2", 2, "89.7")));
		assertEquals("Via Dante, 1|20100|Milano|MI", d.PazienteIndirizzoPipe());
		assertFalse(d.Ciclica());
		assertFalse(d.Ricovero());
	}
	
	@Test
	public void regoleDiCKArray()
	{
		CKArray ck = new CKArray();
		// The third item keeps its colon, because its length, not the next colon, marks where it
		// ends.
		ck.AppendSerialized("5:Rossi0:3:a:b");
		assertEquals("Rossi", ck.GetString(0));
		assertEquals("", ck.GetString(1));
		assertEquals("a:b", ck.GetString(2));
		assertEquals("", ck.GetString(3));
		
		// In order: an item past the end, no colon, a non-numeric length, an empty length and a
		// negative length.
		for (String errato : new String[] { "5:Ross", "Rossi", "x:Rossi", ":abc", "-1:a" })
			assertThrows(IllegalArgumentException.class, () -> new CKArray().AppendSerialized(errato), errato);
		
		assertEquals(0, ck.Valore(""));
		assertTrue(ck.ValoreBool("TRUE"));
		assertTrue(ck.ValoreBool("1"));
		assertFalse(ck.ValoreBool("0"));
		assertEquals("", ck.ValoreData(""));
		assertEquals("", ck.ValoreDataOra(""));
	}
}
