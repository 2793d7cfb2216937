import java.io.UnsupportedEncodingException;

/**
 * Text conversions for the site, whose pages are windows-1251.
 * A byte string holds one byte value (0 to 255) in each char.
 */
public final class Recoder
{
	/**
	 * The digits are upper case, so '@' (0x40) is written as "%40".
	 */
	private static final String HEX = "0123456789ABCDEF";
	
	// Characters of windows-1251 bytes 0x80 to 0xBF, 0x98 is unused and kept as it is
	private static final String CP1251 = "\u0402\u0403\u201A\u0453\u201E\u2026\u2020\u2021\u20AC\u2030\u0409\u2039\u040A\u040C\u040B\u040F"
		+ "\u0452\u2018\u2019\u201C\u201D\u2022\u2013\u2014\u0098\u2122\u0459\u203A\u045A\u045C\u045B\u045F"
		+ "\u00A0\u040E\u045E\u0408\u00A4\u0490\u00A6\u00A7\u0401\u00A9\u0404\u00AB\u00AC\u00AD\u00AE\u0407"
		+ "\u00B0\u00B1\u0406\u0456\u0491\u00B5\u00B6\u00B7\u0451\u2116\u0454\u00BB\u0458\u0405\u0455\u0457";
	
	// Percent-encode a byte string for an URL or a form
	public static String urlenc(String s)
	{
		StringBuffer buf = new StringBuffer();
		for(int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			// Only the low eight bits of each char are written, so the input must already be a
			// byte string. A space becomes "%20", never '+'.
			if((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-_.".indexOf(c) >= 0)
				buf.append(c);
			else
				buf.append('%').append(HEX.charAt((c >> 4) & 15)).append(HEX.charAt(c & 15));
		}
		return buf.toString();
	}
	
	// Text to a byte string in windows-1251, '?' for what it has no byte for
	public static String cp1251enc(String s)
	{
		StringBuffer buf = new StringBuffer();
		for(int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			// Below 0x80 the byte equals the char. А to я (U+0410 to U+044F) map in order onto
			// 0xC0 to 0xFF, so п (U+043F) becomes 0x43F - 0x410 + 0xC0 = 0xEF.
			if(c < 0x80)
				buf.append(c);
			else if(c >= '\u0410' && c <= '\u044F')
				buf.append((char)(c - 0x410 + 0xC0));
			else
			{
				// Ё (U+0401) is at index 40 of the table, so it becomes 0xA8.
				int idx = CP1251.indexOf(c);
				buf.append(idx >= 0 ? (char)(0x80 + idx) : '?');
			}
		}
		return buf.toString();
	}
	
	// windows-1251 bytes to text
	public static String cp1251dec(byte[] data)
	{
		StringBuffer buf = new StringBuffer(data.length);
		for(int i = 0; i < data.length; i++)
			buf.append(cp1251dec((char)(data[i] & 0xFF)));
		return buf.toString();
	}
	
	// One windows-1251 byte to its character
	public static char cp1251dec(char b)
	{
		// This is the inverse of cp1251enc, so decoding then encoding gives back every byte, 0x98
		// included; utf8dec relies on that.
		if(b < 0x80)
			return b;
		if(b < 0xC0)
			return CP1251.charAt(b - 0x80);
		return (char)(b - 0xC0 + 0x410);
	}
	
	// Read a byte string as UTF-8
	public static String utf8dec(String s) throws UnsupportedEncodingException
	{
		// Each char keeps its low byte. Malformed UTF-8 turns into replacement characters instead
		// of throwing.
		byte[] data = new byte[s.length()];
		for(int i = 0; i < data.length; i++)
			data[i] = (byte)s.charAt(i);
		return new String(data, "UTF-8");
	}
}
