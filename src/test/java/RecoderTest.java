import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RecoderTest
{
	/**
	 * Holds Ё and ё from the 0x80 to 0xBF table, letters of the 0xC0 to 0xFF range, and ASCII.
	 */
	static final String TEXT = "Ёлка и ёж, Съешь же ещё этих мягких французских булок! ABC xyz 0-9";
	
	// A byte string, one char a byte, as VClient reads a page
	static String bytes(String s, String charset) throws Exception
	{
		// ISO-8859-1 maps each byte 0 to 255 to the char of the same value.
		return new String(s.getBytes(charset), "ISO-8859-1");
	}
	
	@Test
	public void windows1251BothWays() throws Exception
	{
		String encoded = Recoder.cp1251enc(TEXT);
		assertEquals(bytes(TEXT, "windows-1251"), encoded);
		assertEquals(TEXT, Recoder.cp1251dec(TEXT.getBytes("windows-1251")));
		assertEquals('Ё', Recoder.cp1251dec((char)0xA8));
		assertEquals('ё', Recoder.cp1251dec((char)0xB8));
		assertEquals('я', Recoder.cp1251dec((char)0xFF));
		assertEquals('A', Recoder.cp1251dec('A'));
	}
	
	@Test
	public void utf8decReadsCyrillicThroughWindows1251Page() throws Exception
	{
		// Friend names are UTF-8 inside a page read as windows-1251; И is D0 98 and 0x98 has no windows-1251 character
		String page = Recoder.cp1251dec(TEXT.concat(" Иван").getBytes("UTF-8"));
		assertEquals(TEXT + " Иван", Recoder.utf8dec(Recoder.cp1251enc(page)));
	}
	
	@Test
	public void urlencEscapesReservedAndHighBytes()
	{
		assertEquals("ivan%40mail.ru", Recoder.urlenc("ivan@mail.ru"));
		assertEquals("a%20b%26c%3Dd%2B%25", Recoder.urlenc("a b&c=d+%"));
		// п is 0xEF, а 0xE0, р 0xF0, о 0xEE, л 0xEB, ь 0xFC.
		assertEquals("%EF%E0%F0%EE%EB%FC", Recoder.urlenc(Recoder.cp1251enc("пароль")));
	}
}
