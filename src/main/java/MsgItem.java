/**
 * A message of the inbox, or the one being written.
 */
public final class MsgItem
{
	String id; // Id of the sender, or of the friend to write to
	String msgid; // Id of the message, "0" for a new one
	String subject;
	String text;
	
	/**
	 * Stores all four values as given, with no check for null.
	 */
	public MsgItem(String _id, String _msgid, String _subject, String _text)
	{
		id = _id;
		msgid = _msgid;
		subject = _subject;
		text = _text;
	}
}
