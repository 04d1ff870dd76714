/*
 * Holds one prescription's header, patient and doctor data as public fields, together with its
 * list of Prescrizione items, and derives printable values from them. FromString fills the fields
 * by fixed position from a serialized CKArray, and PrescrizioniFromString fills ListaPrescrizioni.
 * The helper methods then read those fields and call equals on them, so both loads should run
 * first and the fields they touch must be non-null. The four residence helpers share one test:
 * when residence address and residence city are both empty, the plain address fields are used
 * instead.
 */
import java.util.ArrayList;
import java.util.List;

public class Ricetta 
{
	//Testata
	public String ID;
	public String IDPaziente;
	public String IDSchema;
	public String IDMedico;
	public String IDUtente;
	public String IDRecord;
	public String ModificatoDa;
	public
	String InfoCloud;
	public
	String Data;
	/**
	 * Ricovero treats values above 2 as eligible, and Ciclica requires exactly 3.
	 */
	public int Tipo;
	public int TipoStampa;
	public String Tag;
	public String TipoVisita;
	public int QtTotale;
	public
	String CodiceEsenzione;
	public Boolean FlagR;
	public Boolean FlagN;
	public String Priorita;
	public Boolean FlagSug;
	public Boolean FlagInt;
	public Boolean FlagRic;
	public String Extra;
	public String TipoRicetta;
	public String Diagnosi;
	public String ICD9;
	public Boolean StampaDiagnosi;
	public String Annotazioni;
	public String NotaPrescrizione;
	public
	String DescrizioneEsenzione;
	public String NRE;
	public String IUP;
	public String Barcode;
	public String Autenticazione;
	public
	String IDEsenzione;
	public String IDDiagnosi;
	public String Timbro;
	public int StatoInvio;
	public
	String ErroreInvio;
	public String RicevutaInvio;
	public Boolean Annullata;
	public String PDF;
	public String IDFiles;
	public int StatoPark;
	
	//Paziente
	public String PazienteTipo;
	public String PazienteCognome;
	public String PazienteNome;
	public String PazienteSesso;
	public String PazienteDataNascita;
	public String PazienteLuogoNascita;
	public String PazienteProvinciaNascita;
	public String PazienteCitta;
	public String PazienteIndirizzo;
	public String PazienteNumeroCivico;
	public String PazienteCAP;
	public String PazienteProvincia;
	public String PazienteCodiceFiscale;
	public String PazienteTelefono;
	public String PazienteASLAssistenza;
	public String PazienteASLResidenza;
	public String PazienteRegioneASLA;
	public String PazienteRegioneASLR;
	public String PazienteProvinciaASLA;
	public String PazienteProvinciaASLR;
	public String PazienteTessera;
	public
	String PazientePrivacyTipo;
	public
	String PazientePrivacyData;
	public
	String PazientePrivacyRaccoltoDa;
	public Boolean PazienteOscurato;
	public
	String PazienteCittaResidenza;
	public
	String PazienteIndirizzoResidenza;
	public
	String PazienteNumeroCivicoResidenza;
	public
	String PazienteCAPResidenza;
	public
	String PazienteProvinciaResidenza;
	public String PazienteStatoEstero;
	public String PazienteIstituzCompetente;
	public String PazienteNumIdentPers;
	public String PazienteNumIdentTess;
	public String PazienteDataScadTessera;
	public String PazienteTesseraAssistenzaSASN;
	public String PazienteSocietaNavigazione;
		
	//Medico Richiedente
	public String MedicoCognome;
	public String MedicoNome;
	public String MedicoIndirizzo;
	public String MedicoCitta;
	public String MedicoCAP;
	public String MedicoProvincia;
	public String MedicoCodiceFiscale;
	public String MedicoTelefono;
	public
	String MedicoCodiceRegioneASL;
	public
	String MedicoCodiceRegionale;
	public String MedicoCodiceOrdine;
	public String MedicoCodiceAttivita;
	public String MedicoRegione;
	
	//Medico Suggerito
	public
	String MedicoSugCognome;
	public
	String MedicoSugNome;
	public
	String MedicoSugIndirizzo;
	public
	String MedicoSugCitta;
	public
	String MedicoSugCAP;
	public
	String MedicoSugProvincia;
	public
	String MedicoSugCodiceFiscale;
	public
	String MedicoSugTelefono;
	public
	String MedicoSugCodiceRegioneASL;
	public
	String MedicoSugCodiceRegionale;
	public
	String MedicoSugCodiceOrdine;
	public
	String MedicoSugCodiceAttivita;
	public
	String MedicoSugNota;
	public
	String MedicoSugBranca;
	
	//Medico Titolare
	public
	String MedicoTitCognome;
	public
	String MedicoTitNome;
	public
	String MedicoTitIndirizzo;
	public
	String MedicoTitCitta;
	public
	String MedicoTitCAP;
	public
	String MedicoTitProvincia;
	public
	String MedicoTitCodiceFiscale;
	public
	String MedicoTitTelefono;
	public
	String MedicoTitCodiceRegioneASL;
	public
	String MedicoTitCodiceRegionale;
	public
	String MedicoTitCodiceOrdine;
	public
	String MedicoTitCodiceAttivita;
	public
	String MedicoTitRegione;
	
	//Medico Sostituto
	public
	String MedicoSosCognome;
	public
	String MedicoSosNome;
	public
	String MedicoSosCodiceFiscale;
	public
	String MedicoSosCodiceRegionale;
	public String OscuramentoClinico;
	public
	String FattoreRischio;
	
	public String CodiceRiferimentoEsenzione;
	
	public String PazientePrivacyFSEr;
	public Boolean Ripetibile;
	public String Riservatezza;
	public String MedicoCodiceStruttura;
	public String MedicoSugCodiceStruttura;
	public String MedicoTitCodiceStruttura;
	public String PazientePrivacyGDPR;
	public Boolean PazienteProprio;
	public
	String PAI;
	public
	String SalvaNelFSE;
	public
	String PazienteEmail;
	public
	String Destinatario;
	
	public
	String PazienteCellulare;
	public String NPPT;
		
	//Nuovi
	public
	String NRBE;
	public
	String pinNrBE;
	public
	String DataFollowUp;
	public
	String FSE;
	
	public
	String PazienteLuogoNascitaIstat;
	public
	String PazienteCittaIstat;
	public
	String PazienteCittaResidenzaIstat;
	
	
	
	/**
	 * Starts empty and is only appended to by PrescrizioniFromString, so loading twice into the
	 * same object duplicates the items.
	 */
	public List<Prescrizione> ListaPrescrizioni = new ArrayList<>();
	
	
	/**
	 * Each field comes from a fixed position, 0 through 134, of the deserialized array, so this
	 * order must match the one used by whoever serialized it. Dates go through ValoreData or
	 * ValoreDataOra, integers through Valore, and flags through ValoreBool. Fields such as
	 * IDPaziente, Timbro, StatoInvio, Annullata and StatoPark are not read here and keep whatever
	 * value they had. The method returns true without checking the input.
	 */
	public Boolean FromString(String txt)
	{
		CKArray ck = new CKArray();
		ck.AppendSerialized(txt);
		
		ID = ck.GetString(0);
		Data = ck.ValoreDataOra(ck.GetString(1));
		Tipo = ck.Valore(ck.GetString(2));
		TipoStampa = ck.Valore(ck.GetString(3));
		Tag = ck.GetString(4);
		TipoVisita = ck.GetString(5);
		QtTotale = ck.Valore(ck.GetString(6));
		CodiceEsenzione = ck.GetString(7);
		FlagR = ck.ValoreBool(ck.GetString(8));
		FlagN = ck.ValoreBool(ck.GetString(9));
		Priorita = ck.GetString(10);
		FlagSug = ck.ValoreBool(ck.GetString(11));
		FlagInt = ck.ValoreBool(ck.GetString(12));
		FlagRic = ck.ValoreBool(ck.GetString(13));
		Extra = ck.GetString(14);
		TipoRicetta = ck.GetString(15);
		Diagnosi = ck.GetString(16);
		ICD9 = ck.GetString(17);
		StampaDiagnosi = ck.ValoreBool(ck.GetString(18));
		Annotazioni = ck.GetString(19);
		NotaPrescrizione = ck.GetString(20);
		NRE = ck.GetString(21);
		IUP = ck.GetString(22);
		Barcode = ck.GetString(23);
		DescrizioneEsenzione = ck.GetString(24);
		PazienteCognome = ck.GetString(25);
		PazienteNome = ck.GetString(26);
		PazienteSesso = ck.GetString(27);
		PazienteDataNascita = ck.ValoreData(ck.GetString(28));
		PazienteLuogoNascita = ck.GetString(29);
		PazienteProvinciaNascita = ck.GetString(30);
		PazienteCitta = ck.GetString(31);
		PazienteIndirizzo = ck.GetString(32);
		PazienteNumeroCivico = ck.GetString(33);
		PazienteCAP = ck.GetString(34);
		PazienteProvincia = ck.GetString(35);
		PazienteCodiceFiscale = ck.GetString(36);
		PazienteTelefono = ck.GetString(37);
		PazienteASLAssistenza = ck.GetString(38);
		PazienteASLResidenza = ck.GetString(39);
		PazienteRegioneASLA = ck.GetString(40);
		// Position order differs from declaration order: PazienteTipo sits at 41, after the ASL
		// region and before the card number.
		PazienteTipo = ck.GetString(41);
		PazienteTessera = ck.GetString(42);
		MedicoCognome = ck.GetString(43);
		MedicoNome = ck.GetString(44);
		MedicoIndirizzo = ck.GetString(45);
		MedicoCitta = ck.GetString(46);
		MedicoCAP = ck.GetString(47);
		MedicoProvincia = ck.GetString(48);
		MedicoCodiceFiscale = ck.GetString(49);
		MedicoTelefono = ck.GetString(50);
		MedicoCodiceRegioneASL = ck.GetString(51);
		MedicoCodiceRegionale = ck.GetString(52);
		MedicoCodiceOrdine = ck.GetString(53);
		MedicoRegione = ck.GetString(54);
		MedicoSugCognome = ck.GetString(55);
		MedicoSugNome = ck.GetString(56);
		MedicoSugIndirizzo = ck.GetString(57);
		MedicoSugCitta = ck.GetString(58);
		MedicoSugCAP = ck.GetString(59);
		MedicoSugProvincia = ck.GetString(60);
		MedicoSugCodiceFiscale = ck.GetString(61);
		MedicoSugTelefono = ck.GetString(62);
		MedicoSugCodiceRegioneASL = ck.GetString(63);
		MedicoSugCodiceRegionale = ck.GetString(64);
		MedicoSugCodiceOrdine = ck.GetString(65);
		MedicoSugNota = ck.GetString(66);
		MedicoSugBranca = ck.GetString(67);
		MedicoTitCognome = ck.GetString(68);
		MedicoTitNome = ck.GetString(69);
		MedicoTitIndirizzo = ck.GetString(70);
		MedicoTitCitta = ck.GetString(71);
		MedicoTitCAP = ck.GetString(72);
		MedicoTitProvincia = ck.GetString(73);
		MedicoTitCodiceFiscale = ck.GetString(74);
		MedicoTitTelefono = ck.GetString(75);
		MedicoTitCodiceRegioneASL = ck.GetString(76);
		MedicoTitCodiceRegionale = ck.GetString(77);
		MedicoTitCodiceOrdine = ck.GetString(78);
		MedicoTitRegione = ck.GetString(79);
		// The residence block sits at 80–84, after the titular-doctor block, although its fields
		// are declared with the patient data.
		PazienteCittaResidenza = ck.GetString(80);
		PazienteIndirizzoResidenza = ck.GetString(81);
		PazienteNumeroCivicoResidenza = ck.GetString(82);
		PazienteCAPResidenza = ck.GetString(83);
		PazienteProvinciaResidenza = ck.GetString(84);
		PazientePrivacyTipo = ck.GetString(85);
		PazientePrivacyData = ck.ValoreData(ck.GetString(86));
		PazientePrivacyRaccoltoDa = ck.GetString(87);
		IDEsenzione = ck.GetString(88);
		PazienteOscurato = ck.ValoreBool(ck.GetString(89));
		Autenticazione = ck.GetString(90);
		PazienteRegioneASLR = ck.GetString(91);
		PazienteProvinciaASLA = ck.GetString(92);
		PazienteProvinciaASLR = ck.GetString(93);
		
		// Positions 94–100 hold the foreign-patient and card data; PazienteDataScadTessera is the
		// only date among them.
		PazienteStatoEstero = ck.GetString(94);
		PazienteIstituzCompetente = ck.GetString(95);
		PazienteNumIdentPers = ck.GetString(96);
		PazienteNumIdentTess = ck.GetString(97);
		PazienteDataScadTessera = ck.ValoreData(ck.GetString(98));
		PazienteTesseraAssistenzaSASN = ck.GetString(99);
		PazienteSocietaNavigazione = ck.GetString(100);
		
		// Positions 101–109 mix substitute-doctor data, the three activity codes, the PDF, the
		// diagnosis ID and the clinical-obscuring value.
		MedicoSosCognome = ck.GetString(101);
		MedicoSosNome = ck.GetString(102);
		MedicoSosCodiceFiscale = ck.GetString(103);
		MedicoCodiceAttivita = ck.GetString(104);
		MedicoSugCodiceAttivita = ck.GetString(105);
		MedicoTitCodiceAttivita = ck.GetString(106);
		PDF = ck.GetString(107);
		IDDiagnosi = ck.GetString(108);
		OscuramentoClinico = ck.GetString(109);
		
		//110 non usato
		FattoreRischio = ck.GetString(111);
		MedicoSosCodiceRegionale = ck.GetString(112);
		CodiceRiferimentoEsenzione = ck.GetString(113);
		PazientePrivacyFSEr = ck.GetString(114);
		Ripetibile = ck.ValoreBool(ck.GetString(115));
		Riservatezza = ck.GetString(116);
		MedicoCodiceStruttura = ck.GetString(117);
		MedicoSugCodiceStruttura = ck.GetString(118);
		MedicoTitCodiceStruttura = ck.GetString(119);
		PazientePrivacyGDPR = ck.GetString(120);
		PazienteProprio = ck.ValoreBool(ck.GetString(121));
		PAI = ck.GetString(122);
		SalvaNelFSE = ck.GetString(123);
		PazienteEmail = ck.GetString(124);
		Destinatario = ck.GetString(125);
		
		PazienteCellulare = ck.GetString(126);
		NPPT = ck.GetString(127);
		
		//Nuovi
		NRBE = ck.GetString(128);
		pinNrBE = ck.GetString(129);
		DataFollowUp = ck.GetString(130);
		FSE = ck.GetString(131);
		
		PazienteLuogoNascitaIstat = ck.GetString(132);
		PazienteCittaIstat = ck.GetString(133);
		PazienteCittaResidenzaIstat = ck.GetString(134);
		
		
		return true;
	}
	
	/**
	 * Only positions 0 to 8 are examined, so at most nine items load. Empty entries are skipped
	 * rather than stored, so list indices need not match array positions. For example, texts at 0
	 * and 2 with 1 empty give a two-item list where the item from position 2 is at index 1.
	 */
	public Boolean PrescrizioniFromString(String txt)
	{
		CKArray ck = new CKArray();
		ck.AppendSerialized(txt);
		
		for (int i = 0; i < 9; i++) 
		{
			String pre = ck.GetString(i);
			if (pre.equals(""))
				continue;
			
			Prescrizione p = new Prescrizione();
			
			p.FromString(pre);
			ListaPrescrizioni.add(p);
		}
		
		return true;
	}
	
	
	/**
	 * If either the residence address or the residence city is set, the residence pair is used,
	 * e.g. "Via Roma" with civic "3" gives "Via Roma, 3". Otherwise the plain address is used. If
	 * the plain address and city are both empty, the result is "". If only the plain city is set,
	 * ret starts empty, so civic "5" gives ", 5".
	 */
	public String IndirizzoResidenza()
	{
		String ret = "";
		if (PazienteIndirizzoResidenza.equals("") && (PazienteCittaResidenza.equals("")))
		{
			if (PazienteIndirizzo.equals("") && PazienteCitta.equals(""))
				ret = "";
			else
			{
				ret = PazienteIndirizzo;
				if (!PazienteNumeroCivico.equals(""))
					ret += ", " + PazienteNumeroCivico;
			}
		}
		else
		{
			ret = PazienteIndirizzoResidenza;
			if (!PazienteNumeroCivicoResidenza.equals(""))
				ret += ", " + PazienteNumeroCivicoResidenza;
		}
		return ret;
	}
	
	public String PazienteIndirizzoPipe()
	{
		// Empty parts keep their separators, so a patient with no address data yields "|||", and
		// the positions of the four parts never shift.
		return IndirizzoResidenza() + "|" + CAPResidenza() + "|" + ComuneResidenza() + "|" + ProvinciaResidenza();
	}
	
	/**
	 * Uses the same test as IndirizzoResidenza, CAPResidenza and ProvinciaResidenza. The address,
	 * CAP, city and province in PazienteIndirizzoPipe therefore all come from the same set of
	 * fields.
	 */
	public String ComuneResidenza()
	{
		String ret = "";
		if (PazienteIndirizzoResidenza.equals("") && (PazienteCittaResidenza.equals("")))
		{
			ret = PazienteCitta;
		}
		else
		{
			ret = PazienteCittaResidenza;
		}
		return ret;
	}
	
	/**
	 * Choosing the residence set only needs residence address or city to be filled, so this can
	 * return an empty PazienteCAPResidenza even when PazienteCAP is set.
	 */
	public String CAPResidenza()
	{
		String ret = "";
		if (PazienteIndirizzoResidenza.equals("") && (PazienteCittaResidenza.equals("")))
		{
			ret = PazienteCAP;
		}
		else
		{
			ret = PazienteCAPResidenza;
		}
		return ret;
	}
	
	public String ProvinciaResidenza()
	{
		String ret = "";
		if (PazienteIndirizzoResidenza.equals("") && (PazienteCittaResidenza.equals("")))
		{
			ret = PazienteProvincia;
		}
		else
		{
			ret = PazienteProvinciaResidenza;
		}
		return ret;
	}
	
	/**
	 * Only Tipo above 2 qualifies. There, a true FlagRic decides at once; otherwise any item whose
	 * Descrizione, lowercased, contains "ricover" matches, covering both "Ricovero" and
	 * "RICOVERATO". FlagRic must be non-null here, because comparing it with true unboxes it. Each
	 * item's Descrizione must be non-null too.
	 */
	public Boolean Ricovero()
	{
		Boolean ret = false;
		if (Tipo > 2)
		{
			if (FlagRic == true)
			{
				ret = true;
			}
			else
			{
				for (int i = 0; i < ListaPrescrizioni.size(); i++) {
					Prescrizione p = ListaPrescrizioni.get(i);
					if (p.Descrizione.toLowerCase().contains("ricover"))
					{
						ret = true;
						break;
					}
				} 	
			}
		}
		return ret;
	}
	
	/**
	 * The assistance ASL is used only when the residence ASL is exactly the empty string.
	 */
	public String CodiceASLResidenza()
	{
		String ret = PazienteASLResidenza;
		if (ret.equals(""))
			ret = PazienteASLAssistenza;
		
		return ret;
	}
	
	/**
	 * For Tipo 3 the result starts true and turns false at the first item whose code is missing
	 * from the list, so Tipo 3 with no items returns true. The surrounding commas force whole-code
	 * matches: "9322" is found as ",9322," but "932" is not.
	 */
	public Boolean Ciclica()
	{
		Boolean ret = false;
		
		String cicli = ",9322,9383,9394,9399,93111,93112,93113,93114,93115,93181,93182,93191,93192,93353,93396,93397,93398,93711,93712,93713,93714,93721,93722,93781,93782,93821,93822,93831,93891,93892,93893,";
		
		if (Tipo == 3)
		{
			ret = true;
			for (int i = 0; i < ListaPrescrizioni.size(); i++)
			{
				Prescrizione p = ListaPrescrizioni.get(i);
				if (!cicli.contains("," + p.CodicePrescrizione + ","))
				{
					ret = false;
					break;
				}
			}
		}
		
		return ret;
	}

	
	/**
	 * Returns the text after the first "specializzazione: " marker, 18 characters long, in the
	 * first item that has one. For example, "rip. specializzazione: cardiologia" gives
	 * "cardiologia". Returns "" when no item has the marker.
	 */
	public String SpecialitaClinica()
	{
		String ret = "";
		int k = 0;
		
		for (int i = 0; i < ListaPrescrizioni.size(); i++)
		{
			Prescrizione p = ListaPrescrizioni.get(i);
			k = p.Ripetibile.indexOf("specializzazione: ");
			if (k >= 0)
			{
				ret = p.Ripetibile.substring(k + 18);
				break;
			}
		}
		
		return ret;
	}
	
	/**
	 * Trims, removes a leading "+39" and trims again, then keeps only the characters from '0' to
	 * '9', compared one at a time as one-character strings. For example, " +39 080-123 45" becomes
	 * "08012345". Other prefixes such as "0039" are kept as digits.
	 */
	public String MedicoTelefonoNormalizzato()
	{
		String Num = "";
		String NumOk = "";
		
		Num = MedicoTelefono.trim();
		if (Num.startsWith("+39"))
			Num = Num.substring(3).trim();
			
		for (int i = 0; i < Num.length(); i++) {
			if (Num.substring(i, i+1).compareTo("0") >= 0)
				if (Num.substring(i, i+1).compareTo("9") <= 0)
					NumOk += Num.substring(i, i+1);
		}
	
		return NumOk;
	}
}
