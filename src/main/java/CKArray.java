import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/**
 * List of strings read from the serialized form used by Ricetta and Prescrizione: each item is
 * its length in characters, a colon, then its text, so "5:Rossi5:Mario0:" holds "Rossi", "Mario"
 * and "". An item may itself be a serialized list, read by its own CKArray.
 */
public class CKArray
{
	private List<String> Lista = new ArrayList<>();
	
	/**
	 * Appends the items of txt to the list. Text that does not follow the form throws
	 * IllegalArgumentException.
	 */
	public void AppendSerialized(String txt)
	{
		int pos = 0;
		while (pos < txt.length())
		{
			int k = txt.indexOf(':', pos);
			// k < 0 means there is no colon at all, as with unprefixed text or a trailing newline.
			// k == pos means the length is empty, as in ":abc". Both throw.
			if (k <= pos)
				throw new IllegalArgumentException("Lunghezza mancante alla posizione " + pos);
			
			int len;
			try
			{
				len = Integer.parseInt(txt.substring(pos, k));
			}
			catch (NumberFormatException e)
			{
				throw new IllegalArgumentException("Lunghezza non valida alla posizione " + pos);
			}
			// The bound counts only the characters after the colon, so "5:Ross" is refused here
			// rather than failing in substring. "-1:a" parses but is refused.
			if (len < 0 || len > txt.length() - k - 1)
				throw new IllegalArgumentException("Elemento oltre la fine alla posizione " + pos);
			
			Lista.add(txt.substring(k + 1, k + 1 + len));
			pos = k + 1 + len;
		}
	}
	
	/**
	 * The item at position i, or "" past the last one.
	 */
	public String GetString(int i)
	{
		if (i < 0 || i >= Lista.size())
			return "";
		return Lista.get(i);
	}
	
	public int Valore(String s)
	{
		if (s.equals(""))
			return 0;
		// Only "" gives 0. Padding is trimmed, but any other non-numeric text throws
		// NumberFormatException.
		return Integer.parseInt(s.trim());
	}
	
	public Boolean ValoreBool(String s)
	{
		return s.equals("1") || s.equalsIgnoreCase("true");
	}
	
	/**
	 * "dd/MM/yyyy" becomes "yyyy-MM-dd"; "" stays "".
	 */
	public String ValoreData(String s)
	{
		if (s.equals(""))
			return "";
		// Text that does not match the pattern throws DateTimeParseException.
		return LocalDate.parse(s, DateTimeFormatter.ofPattern("dd/MM/uuuu")).toString();
	}
	
	/**
	 * "dd/MM/yyyy HH:mm:ss" becomes "yyyy-MM-dd HH:mm:ss"; "" stays "".
	 */
	public String ValoreDataOra(String s)
	{
		if (s.equals(""))
			return "";
		return LocalDateTime.parse(s, DateTimeFormatter.ofPattern("dd/MM/uuuu HH:mm:ss"))
			.format(DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss"));
	}
}
