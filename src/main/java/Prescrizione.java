/**
 * One line of a prescription, filled from a CKArray serialized string. Positions: 0 Tipo (1 is a
 * drug line, other values a service), 1 Qt, 2 CodicePrescrizione, 3 Descrizione,
 * 4 GruppoEquivalenza, 5 IDRif, 6 NotaAifa, 7 CodiceDMR, 8 NotaPrescrizione, 9 TipoAccesso,
 * 10 QtSedute, 11 CodiceReferto, 12 CodiceBranca, 13 Ripetibile, 14 CodiceNonSost,
 * 15 MotivazNoteFarmaci.
 */
public class Prescrizione
{
	public int Tipo;
	public int Qt;
	public String CodicePrescrizione;
	public String Descrizione;
	public String GruppoEquivalenza;
	public String IDRif;
	public String NotaAifa;
	public String CodiceDMR;
	public String NotaPrescrizione;
	public String TipoAccesso;
	public String QtSedute;
	public String CodiceReferto;
	public String CodiceBranca;
	public String Ripetibile;
	
	private String sCodiceNonSost;
	private String sMotivazNoteFarmaci;
	
	/**
	 * Items missing at the end read as "", and Tipo and Qt read as 0, so shorter strings are
	 * accepted. Malformed text throws IllegalArgumentException from CKArray, and a non-numeric
	 * Tipo or Qt throws NumberFormatException. When nothing throws, the result is true.
	 */
	public Boolean FromString(String txt)
	{
		CKArray ck = new CKArray();
		ck.AppendSerialized(txt);
		
		Tipo = ck.Valore(ck.GetString(0));
		Qt = ck.Valore(ck.GetString(1));
		CodicePrescrizione = ck.GetString(2);
		Descrizione = ck.GetString(3);
		GruppoEquivalenza = ck.GetString(4);
		IDRif = ck.GetString(5);
		NotaAifa = ck.GetString(6);
		CodiceDMR = ck.GetString(7);
		NotaPrescrizione = ck.GetString(8);
		TipoAccesso = ck.GetString(9);
		QtSedute = ck.GetString(10);
		CodiceReferto = ck.GetString(11);
		CodiceBranca = ck.GetString(12);
		Ripetibile = ck.GetString(13);
		sCodiceNonSost = ck.GetString(14);
		sMotivazNoteFarmaci = ck.GetString(15);
		
		return true;
	}
	
	/**
	 * Reason code for a drug that must not be substituted; "" when there is none.
	 */
	public String CodiceNonSost()
	{
		return sCodiceNonSost;
	}
	
	/**
	 * Note that justifies the drug, sent when there is no non-substitution reason.
	 */
	public String MotivazNoteFarmaci()
	{
		return sMotivazNoteFarmaci;
	}
}
