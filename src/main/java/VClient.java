/*
 * A MIDP mail client for a social site. It posts the login form, keeps the session cookie and user
 * id in a record store so later launches skip the form, scrapes the inbox, message and friends
 * pages with regular expressions into on-screen lists, and polls an unread counter every 30
 * seconds. commandAction runs on the UI thread and hands network work to Networking, whose methods
 * mostly start a worker thread that fetches, parses and then switches the display. Shared state is
 * the cookie and user id inside Networking, msgToReply, and the two Vectors that must stay
 * index-aligned with their List widgets. All HTTP goes through getPage or doPost, then
 * handleRedirects (cookies, user id, login failure) and getResult.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.apache.regexp.RE;

public final class VClient extends MIDlet implements CommandListener
{
	private final Command exitCommand; // The exit command
	private final Command connectCommand; // The connect command
	private final Command readMsgCommand; 
	private final Command refreshMsgCommand; 
	/**
	 * toMsgListCommand is shared by the reading box, the compose box and the friends list as the
	 * way back to the inbox.
	 */
	private final Command toMsgListCommand; 
	private final Command replyCommand; 
	private final Command sendCommand; 
	
	private final Command composeCommand; 
	private final Command toFriendsListCommand; // Go to the list of friends
	private final Command refreshFriendsCommand; // Refresh friends list
	private final Command logoutCommand; // Logout from the site
	
	private final Form mainForm; // The main form
	
	private final TextField emailField;      // Entered email	
	private final TextField passwdField;      // Entered password
	private final TextBox outBox;
	
	private final List msgList;
	private final List friendsList;
	/**
	 * Holds FriendItems in the same order as friendsList rows, kept sorted by name, so a selected
	 * row index picks its item here.
	 */
	private final Vector friendsVector;
	/**
	 * Holds MsgItems in the same order as msgList rows, so msgList.getSelectedIndex() is also an
	 * index into this Vector.
	 */
	private final Vector msgVector;
	private final TextBox msgReadBox;
	private final TextBox newMsgBox;
	
	private Networking netw; // The networking class
	/**
	 * The target of the compose box: set by readMessage to the message just shown, or by the
	 * compose command to a fresh item for a friend.
	 */
	private MsgItem msgToReply;
	
	/**
	 * Unread count seen at the previous poll; the timer alerts only when the page reports more
	 * than this.
	 */
	int newMsgCount = 0;
	
	/**
	 * Main MIDlet constructor.
	 */
	public VClient() throws Exception
	{		
		// Create the main form and add the commands
		mainForm = new Form("В Контакте");
		connectCommand = new Command("Войти", Command.SCREEN, 1);
		exitCommand = new Command("Выход", Command.EXIT, 1);
		
		// Create the email field and add it
		emailField = new TextField("Email", "", 64, TextField.EMAILADDR);
		mainForm.append(emailField);
		passwdField = new TextField("Пароль", "", 128, TextField.PASSWORD);
		mainForm.append(passwdField);
		outBox = new TextBox("Result", "Nothing here", 15512, TextField.ANY);
				
		msgReadBox = new TextBox("", "", 65536, TextField.ANY);
		toMsgListCommand = new Command("Входящие", Command.BACK, 1);
		msgReadBox.addCommand(toMsgListCommand);
		replyCommand = new Command("Ответить", Command.SCREEN, 1);
		msgReadBox.addCommand(replyCommand);
		msgReadBox.setCommandListener(this);
		
		newMsgBox = new TextBox("", "", 65536, TextField.ANY);		
		newMsgBox.addCommand(toMsgListCommand);
		sendCommand = new Command("Отправить", Command.SCREEN, 1);
		newMsgBox.addCommand(sendCommand);
		newMsgBox.setCommandListener(this);
		
		mainForm.addCommand(connectCommand);	
		mainForm.addCommand(exitCommand);
		mainForm.setCommandListener(this);		
		
		// IMPLICIT lists fire List.SELECT_COMMAND when a row is chosen, which commandAction treats
		// like the read or compose command.
		msgList = new List("Сообщения", List.IMPLICIT);
		msgVector = new Vector();
		readMsgCommand = new Command("Читать/Ответить", Command.SCREEN, 1);
		msgList.addCommand(readMsgCommand);
		refreshMsgCommand = new Command("Обновить", Command.SCREEN, 1);
		msgList.addCommand(refreshMsgCommand);		
		toFriendsListCommand = new Command("Друзья", Command.SCREEN, 1);
		msgList.addCommand(toFriendsListCommand);
		logoutCommand = new Command("Выйти", Command.EXIT, 1);
		msgList.addCommand(logoutCommand);		
		msgList.setCommandListener(this);		
		
		friendsList = new List("Друзья", List.IMPLICIT);
		friendsVector = new Vector();
		composeCommand = new Command("Написать", Command.SCREEN, 1);
		friendsList.addCommand(composeCommand);
		friendsList.addCommand(toMsgListCommand);
		refreshFriendsCommand = new Command("Обновить", Command.SCREEN, 1);
		friendsList.addCommand(refreshFriendsCommand);
		friendsList.setCommandListener(this);
		
		// Restore settings if they exist
		RecordStore store = RecordStore.openRecordStore("VClient", true);
		if(store.getNumRecords()>1)
		{
			byte[] rec = null;
			String cookieLine = null;
			String userId = null;
			
			rec = store.getRecord(1);
			cookieLine = new String(rec);
		
			rec = store.getRecord(2);
			userId = new String(rec);
			// Closed, so that logging out can delete it
			store.closeRecordStore();
		
			// A restored session skips the login form; authorized starts polling and loads the
			// inbox, whose thread then shows msgList.
			netw = new Networking(cookieLine, userId);
		
			authorized();
		}
		else
		{
			store.closeRecordStore();
			netw = new Networking(null, null);
			// And set the form as the current screen
			Display.getDisplay(this).setCurrent(mainForm);
		}
	}
	
	/**
	 * Stores cookieLine and userId, overwriting records 1 and 2 when a session is already saved,
	 * else appending them. Appending in place relies on a fresh store giving ids 1 and 2 in order.
	 * A null userId makes getBytes throw, which is caught and shown as an error alert.
	 */
	private void save()
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore("VClient", true);
		
			// Save cookies
			byte[] rec = netw.cookieLine.getBytes();
			if(store.getNumRecords()>1)
			{
				store.setRecord(1, rec, 0, rec.length);
			
				rec=netw.userId.getBytes();
				store.setRecord(2, rec, 0, rec.length);
			}
			else
			{
				store.addRecord(rec, 0, rec.length);
			
				rec=netw.userId.getBytes();
				store.addRecord(rec, 0, rec.length);
			}
			store.closeRecordStore();
		}catch(Exception x) {x.printStackTrace(); handleException(x);}		
	}
	
	protected void startApp () {};
	protected void pauseApp () {};
	protected void destroyApp (boolean unconditional) {};
	
	/**
	 * Runs on the UI thread; every branch either switches screens or calls a Networking method
	 * that does its HTTP work in another thread.
	 */
	public void commandAction (Command c, Displayable d)
	{
		if (c == exitCommand)
		{
			destroyApp(false);
			notifyDestroyed();
		}
		else if (c == connectCommand)
		{			
			// Request errors are reported by the thread authorize starts; this catch only covers
			// building the form data.
			try{ netw.authorize(emailField.getString(), passwdField.getString()); } catch(Exception x) { }
			
		// Refresh list of messages
		}else if(c == refreshMsgCommand)
		{
			netw.refreshMessages();
		// Read the selected message
		}else if((c == List.SELECT_COMMAND && d==msgList)||(c == readMsgCommand))
		{
			int i = msgList.getSelectedIndex();
			// Nothing to read in an empty list
			if(i < 0)
				return;
			MsgItem mi = (MsgItem)msgVector.elementAt(i);
			
			netw.readMessage(mi);
		// Return to the list of messages
		}else if(c==toMsgListCommand)
		{
			Display.getDisplay(this).setCurrent(msgList);
		}else if(c==replyCommand)
		{
			// Only reachable from msgReadBox, which readMessage shows before setting msgToReply to
			// the same item.
			newMsgBox.setTitle(msgToReply.subject);
			Display.getDisplay(this).setCurrent(newMsgBox);
		}else if(c==sendCommand)
		{
			netw.sendReply();
		}else if(c==composeCommand|| (c == List.SELECT_COMMAND && d==friendsList))
		{
			int i = friendsList.getSelectedIndex();
			// No one to write to in an empty list
			if(i < 0)
				return;
			FriendItem fi = (FriendItem)friendsVector.elementAt(i);
			newMsgBox.setTitle("Сообщение для:"+fi.name);
			// Message id "0" makes sendReply post to_reply=0 with to_id set to the friend, and the
			// empty subject gives the title "Re:".
			msgToReply = new MsgItem(fi.id, "0", "", ""); 
			Display.getDisplay(this).setCurrent(newMsgBox);
		}else if(c==toFriendsListCommand)
		{
			// The first visit fetches the friends list; later visits show the cached one until
			// refreshed.
			if(friendsVector.size() <= 0)
				netw.getFriendsList();
			else
				Display.getDisplay(this).setCurrent(friendsList);
		}else if(c==refreshFriendsCommand)
		{
			netw.getFriendsList();
		}else if(c==logoutCommand)
		{
			// The cookie stays in memory, but authorize clears it before the next login, and
			// deleting the store means the next launch shows the login form.
			netw.timer.cancel();
			Display.getDisplay(this).setCurrent(mainForm);
			// Forget the saved session, so that the next start asks to log in
			try{ RecordStore.deleteRecordStore("VClient"); } catch(Exception x) {x.printStackTrace(); handleException(x);}
		}
	}
	
	/**
	 * Called after a successful login post or with a restored session. Polling starts first, then
	 * the inbox is fetched on its own thread, and the cookie and user id are saved last.
	 */
	private void authorized()
	{
		netw.startRegularCheck();
		
		netw.refreshMessages();
				
		save();
	}
	
	/**
	 * Splits at the first c into two trimmed halves; without c, out[1] stays null. Example: "a=1;
	 * path=/" with ';' gives "a=1" and "path=/".
	 */
	private static String[] split(String s, char c)
	{
		String[] out = new String[2];
		
		int idx = s.indexOf(c);
		if(idx != -1)
		{
			out[0] = s.substring(0, idx).trim();
			out[1] = s.substring(idx+1).trim();
		}else
		{
			out[0] = s.trim();
		}
				
		return out;
	}
	
    /**
     * Called from worker and timer threads as well as the UI thread. A login failure stops
     * polling, returns to the login form, blocks the calling thread for 2 seconds and then shows a
     * blocking alert. Any other exception is shown with its toString.
     */
    final void handleException(Exception x)
	{
		if(x instanceof AuthFailedException)
		{
			// The timer does not exist yet if the very first login fails
			if(netw.timer != null)
				netw.timer.cancel();
			Display d = Display.getDisplay(this);  			
			d.setCurrent(mainForm);			
			
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ie) {}
			
			
			Alert a1 = new Alert("Ошибка авторизации", "Не удалось войти\nПроверьте имя и пароль", null, AlertType.ERROR);
			a1.setTimeout(Alert.FOREVER);			
			d.setCurrent(a1); 
		}else
		{
			Display d = Display.getDisplay(this);			
			Alert a1 = new Alert("Произошла ошибка", "Сообщите пожалуйста разработчику что вы делали и к чему это привело :)\n"+x.toString(), null, AlertType.ERROR);
			a1.setTimeout(Alert.FOREVER);			
			d.setCurrent(a1); 
		}
	}
	
	/**
	 * Session state shared by the UI thread, the worker threads and the timer thread: cookieLine
	 * holds name=value pairs for the Cookie header, and userId is learnt from a redirect or from
	 * the record store.
	 */
	class Networking
	{
		String cookieLine;
		String url;
		String result;
		String userId;
		Timer timer;
		
		public Networking(String _cookieLine, String _userId)
		{
			cookieLine = _cookieLine;
			userId = _userId;
		}
		
        public void run() {}
		
		// --------------------- AUTH --------------------------
		public synchronized void authorize(String email, String passwd)
		{
			cookieLine = null;
			
			// Construct the login form, posted to keep it out of the address
			final String _data = "email="+ Recoder.urlenc(email)+"&pass="+ Recoder.urlenc(Recoder.cp1251enc(passwd));
						
			// Start thread to do HTTP stuff
			new Thread(new Runnable() { public void run() {
				try
				{
					// Post the form, the answer redirects to the user's page
					doPost("http://vkontakte.ru/login.php", _data);
					
					authorized();
				}catch(Exception x) { x.printStackTrace(); handleException(x);}
			} }).start();
		}
			
		public String getAuthCookies()
		{
			return cookieLine;
		} 
		// ---------------------------------------------------
		
		// --------------------- REGULAR CHECK --------------------------
		public synchronized void startRegularCheck()
		{
			// Start timer which will check for new messages
		    timer = new Timer();
						  
			timer.scheduleAtFixedRate(new TimerTask() {
				public void run()
				{
					try
					{
						// Get the page
						String page;
						page = getPage("http://vkontakte.ru/feed.php");
						
						String needle = "messages{count=";						
						// The feed page carries the text "messages{count=N}"; the digits between
						// the marker and the next '}' are parsed. Example: "messages{count=3}"
						// gives 3.
						String temp = page.substring(page.indexOf(needle)+needle.length());
						int msgcount = Integer.parseInt(temp.substring(0, temp.indexOf("}")));
						// Example: previous count 1, page count 3, so the alert reports 2 new and
						// 3 unread; a drop to 2 gives no alert.
						if(msgcount>newMsgCount)
						{						
							int newMsgs = msgcount - newMsgCount;
							
							Display d = Display.getDisplay(VClient.this);  			
							
							Alert a1 = new Alert("Сообщения", "Новых:"+newMsgs+"\nНепрочитанных:"+msgcount, Image.createImage("/msg.png"), AlertType.INFO);
							a1.setTimeout(Alert.FOREVER);			
							
							d.setCurrent(a1);
							
							AlertType.INFO.playSound(d);
						}
						// Also when some have been read since, so that new ones are counted from here
						newMsgCount = msgcount;
						
					}catch(Exception x) { x.printStackTrace(); handleException(x); }
				}
			
			}, 10000, 30000); // Start after 10 seconds, check every 30 	
		}
		// ---------------------------------------------------
		
		// --------------------- REFRESH MESSAGES --------------------------
		public synchronized void refreshMessages()
		{
			// Start thread to do HTTP stuff
			new Thread(new Runnable() { public void run() {
				try
				{
					// Get the URL into the string
					String page;
										
					page = getPage("http://vkontakte.ru/mail.php");
					
					// Groups: 1 the new-row class or empty, 2 sender id, 3 sender name, 4 date, 5
					// message id, 6 subject, 7 body text up to the next tag.
					String regexStr = "<tr (class=.?newRow.?|).*?<a href=.?id(\\d+).?>([^<]*)</a>.*?<div class=.?date.?>([^<]*)</div>.*?<a href=.?mail.php\\?act=show&id=(\\d+).?.*?messageSubject.?><span [^>]*>([^<]*)</span>.*?messageBody.?>([^<]*)";
					// MATCH_SINGLELINE lets '.' cross line breaks, since a message row spans
					// several lines of HTML.
					RE re = new RE(regexStr, RE.MATCH_SINGLELINE); 
															
					// Clean the message list
					int size = msgList.size();
					// The Vector and the List are emptied together so indices stay aligned;
					// deleting index 0 size times clears every row.
					msgVector.removeAllElements();
					for(int i=0; i< size; i++)
						msgList.delete(0);
										
					while(re.match(page))
					{
						String newRow = re.getParen(1);
						String senderId = re.getParen(2);
						String senderName = re.getParen(3);
						String date = re.getParen(4);
						String id = re.getParen(5);
						String subject = re.getParen(6);
						String messageBody = re.getParen(7);
						// Adjust the message list
						String icon = "/open.png";
										
						// A non-empty group 1 marks an unread row, which gets the new-message
						// icon.
						if(newRow.length() > 0) icon = "/msg.png";
						msgList.append(senderName+"\n"+date+"\n"+subject+"\n"+messageBody, Image.createImage(icon));
						msgVector.addElement(new MsgItem(senderId, id, subject, messageBody));						
						
						// Matching resumes after the whole previous match, so rows are taken once
						// each, in page order.
						page = page.substring(re.getParenStart(0)+re.getParenLength(0));
					}
					
					// Switch to the list form
					Display.getDisplay(VClient.this).setCurrent(msgList);
					
				}catch(Exception x) { x.printStackTrace(); handleException(x); }
			} }).start();
		}
		// ---------------------------------------------------
		
		// --------------------- READ  MESSAGE --------------------------
		public synchronized void readMessage(MsgItem mi)
		{
			final MsgItem item = mi;
			final String url = "http://vkontakte.ru/mail.php?act=show&id="+item.msgid;
			
			// Start thread to do HTTP stuff
			new Thread(new Runnable() { public void run() {
				try
				{
					// Get the URL into the string
					String page;
										
					page = getPage(url);
					
					// Takes the cell after the message label up to the first closing td. If
					// nothing matches, the screen stays as it is and no error is shown.
					RE re = new RE("<td class=.?label.?>Сообщение:</td>.*?<td>(.*?)</td>", RE.MATCH_SINGLELINE);
					
					if(re.match(page))
					{
						item.text = re.getParen(1); 
						
						// Line breaks in the HTML are turned into newlines for the text box.
						re = new RE("<br>");
						item.text = re.subst(item.text, "\n"); 
						
						msgReadBox.setTitle(item.subject);
						msgReadBox.setString(item.text);						
						Display d = Display.getDisplay(VClient.this);					
						d.setCurrent(msgReadBox);
					
						msgToReply = item;
					}
				}catch(Exception x) { x.printStackTrace(); handleException(x); }
			} }).start();
		}		
		// ---------------------------------------------------
		
		// --------------------- SEND REPLY --------------------------
		public synchronized void sendReply()
		{
			// Start thread
			new Thread(new Runnable() { public void run() {
				try
				{					
					// Send message
					MsgItem mi = msgToReply;
					// to_id is the other party, to_reply the message id ("0" for a new message),
					// and the title and body are converted to windows-1251, then URL-encoded.
					String message = "misc=1z&to_id="+mi.id+"&to_reply="+mi.msgid+"&act=sent&title="+Recoder.urlenc(Recoder.cp1251enc("Re:"+mi.subject))+"&message="+Recoder.urlenc(Recoder.cp1251enc(newMsgBox.getString()));
					
					String resp = doPost("http://vkontakte.ru/mail.php", message);
					
					// Success is recognised only by the confirmation phrase in the response page;
					// otherwise nothing is shown.
					if(resp.indexOf("сообщение отправлено") >= 0)
					{
						Display d = Display.getDisplay(VClient.this);  			
						d.setCurrent(msgList);
						// Blocks this worker thread for 2 seconds with the inbox shown before the
						// confirmation alert.
						Thread.sleep(2000);
						d.setCurrent(new Alert("Сообщение отправлено", "Сообщение отправлено", Image.createImage("/msg.png"), AlertType.INFO));
						AlertType.INFO.playSound(d);						
					}
				}catch(Exception x) { x.printStackTrace(); handleException(x); }
			} }).start();
		}
		// ----------------------------------------------------------
		// --------------------- GET FRIENDS LIST --------------------------
		public synchronized void getFriendsList()
		{
			// Without a user id there is no page to ask for, so the command does nothing.
			if(userId==null)
				return;
			
			final String url = "http://vkontakte.ru/photos.php?act=get&id="+userId;			
			
			// Start thread to do HTTP stuff
			new Thread(new Runnable() { public void run() {
				try
				{
					// Get the URL into the string
					String page;
					
					page = getPage(url);
					
					// Matches entries of the form 'id': N, 'name': '...'}, with group 1 the id and
					// group 2 the name.
					RE re = new RE("'id':.?(\\d+),.?'name':.?'(.*?)'\\}", RE.MATCH_SINGLELINE);
									
					// Clean the friends list
					int size = friendsList.size();
					friendsVector.removeAllElements();					
					for(int i=0; i< size; i++)
						friendsList.delete(0);
					
					String restPage = page;
					while(re.match(restPage))
					{
						String friendId = re.getParen(1);
						// The names come as UTF-8 in a page read as windows-1251
						String friendName = Recoder.utf8dec(Recoder.cp1251enc(re.getParen(2)));
						
						FriendItem item = new FriendItem(friendName, friendId);
						
						// Find place to insert
						int pos = 0;
						// Insertion sort: pos stops at the first name not smaller. compareTo
						// orders by character codes, so case matters. Example: with Anna and Oleg
						// present, Boris goes to pos 1.
						while(pos < friendsVector.size() && friendName.compareTo(((FriendItem)friendsVector.elementAt(pos)).name)>0)
						{
							pos++;
						}
						friendsVector.insertElementAt(item, pos);
						
						// Adjust the friends list
						friendsList.insert(pos, friendName, null);
						
						restPage = restPage.substring(re.getParenStart(0)+re.getParenLength(0));
					}
					
					// Show the list of friends
					Display.getDisplay(VClient.this).setCurrent(friendsList);
					
				}catch(Exception x) { x.printStackTrace(); handleException(x); }
			} }).start();
		}
		// ---------------------------------------------------
		
		// ------------- GET PAGE BY URL(synchronized) ---------------------------------
		final synchronized String getPage(String url) throws IOException
		{					
			// Keep the password out of the log
			int q = url.indexOf('?');
			System.out.println((url.indexOf("pass=") >= 0 && q >= 0) ? url.substring(0, q) : url);
			HttpConnection connection = (HttpConnection)Connector.open(url);
			
			connection.setRequestMethod(HttpConnection.GET);
			connection.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
			connection.setRequestProperty("Content-Language", "ru-RU");
						
			// The Cookie header is added inside handleRedirects, just before the response code is
			// read.
			return getResult(handleRedirects(connection));
		}
		// -------------------------------------------------------------------------------
		
		// ------------- POST REQUEST (synchronized) ---------------------------------
		private synchronized String doPost(String url, String data) throws IOException
		{						
			System.out.println(url);
			HttpConnection connection = (HttpConnection)Connector.open(url);
			
			connection.setRequestMethod(HttpConnection.POST);
			connection.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
			connection.setRequestProperty("Content-Language", "ru-RU");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			
			if(cookieLine!= null)
				connection.setRequestProperty("Cookie", cookieLine);
			
			connection.setRequestProperty("Content-Length", ""+data.length());
			
			OutputStream os = connection.openOutputStream();
			os.write(data.getBytes());
						
			// The login post's response redirects, and those redirects are what set userId or
			// reveal a failed login.
			return getResult(handleRedirects(connection));
		}
		// -------------------------------------------------------------------------------------
		
		private synchronized String getResult(HttpConnection connection) throws IOException
		{
			
			// Read all data
			InputStream is = connection.openInputStream();
			int length = (int)connection.getLength();
			
			String result = "";
		    // If length is known then use it while reading the data to save memory 
		    if (length > 0) 
		    {
				byte[] data = new byte[length];
				// A read may return a part of it, read on to the length
				int n = 0, r;
				// A single read may return fewer bytes than asked, so reading loops until the
				// length is reached or the stream ends.
				while(n < length && (r = is.read(data, n, length - n)) > 0)
					n += r;
				
				result = Recoder.cp1251dec(data);			
		    }
		    // Read whatever is left byte by byte
		    int ch;
		    StringBuffer buf = new StringBuffer();
		    while ((ch = is.read()) != -1) 
		    {		          
		    	buf.append(Recoder.cp1251dec((char)ch));		          
		    }
		      		    	
		    result = result + buf.toString();
			is.close();
			connection.close();
			
			return result;			
		}
		
		/**
		 * Follows redirects until a response that is not a redirect, returning the connection
		 * whose body is to be read.
		 */
		HttpConnection handleRedirects(HttpConnection connection) throws IOException
		{
			int responseCode;
			
			while(true)
			{
				// A POST has set its cookie before writing the body
				if(cookieLine != null && !HttpConnection.POST.equals(connection.getRequestMethod()))
					connection.setRequestProperty("Cookie", cookieLine);
				
				responseCode = connection.getResponseCode();
				
				// Read cookies if there weren't any to read
				if(cookieLine == null)
					cookieLine = readCookies(connection);
				
				if(responseCode == HttpConnection.HTTP_OK)
					break;
				else
				{
					switch(responseCode)
					{
						// Each 301, 302 or 307 is followed with a new connection, opened with the
						// default GET even after a POST.
						case HttpConnection.HTTP_MOVED_PERM:
						case HttpConnection.HTTP_MOVED_TEMP:
						case HttpConnection.HTTP_TEMP_REDIRECT:
							String newURL = connection.getHeaderField("location");
							connection.close();
							
							// A location without a scheme is made absolute on the site root.
							// Example: "/id5" and "id5" both become the root followed by "/id5".
							if(newURL.indexOf(':')<0)
							{
								if(newURL.startsWith("/"))									
									newURL = "http://vkontakte.ru" + newURL;
								else
									newURL = "http://vkontakte.ru/" + newURL;
							}
							
							System.out.println(newURL);
							// Now here is a bit of a hack
							// to get userId if we have been redirected to id<number>
							// and to identify authorization failure
							String idRedir = "http://vkontakte.ru/id";
							
							// The user id is whatever follows the id prefix. Example: a location
							// ending in "/id123" gives "123".
							if(newURL.startsWith(idRedir))
							{
								userId = newURL.substring(idRedir.length());
							}else if(newURL.startsWith("http://vkontakte.ru/login.php?u=1"))
							{
								throw new AuthFailedException();
							}
								
							connection = (HttpConnection)Connector.open(newURL);
							
						break;
						
						// Any other status is handed back as is, and getResult reads that body.
						default:
							return connection;
					}
				}				
			}
			return connection;
		}
		
	    /**
	     * Walks header keys by index until none is left, keeping only the name=value part of each
	     * Set-Cookie, whatever its case. Example: "a=1; path=/" and "b=2; expires=x" give "a=1;
	     * b=2; ".
	     */
	    private String readCookies(HttpConnection connection) throws IOException
	    {
	        String cookies = "";
	        String key;

	        for (int i = 0; (key = connection.getHeaderFieldKey(i)) != null; i++)
	        {
				if (key.toLowerCase().equals("set-cookie"))
				{
					String[] c = split(connection.getHeaderField(i), ';');
					cookies = cookies + c[0] + "; ";							
				}
	        }
	        return cookies;
	    }
	}	
}
