/**
 * A friend of the friends list.
 */
public final class FriendItem
{
	String name;
	String id;
	
	/**
	 * Stores both values as given, with no check for null or empty.
	 */
	public FriendItem(String _name, String _id)
	{
		name = _name;
		id = _id;
	}
}
