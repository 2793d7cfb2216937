/*
 * Runs VClient end to end inside MicroEmulator's headless host. Before each test, a fresh
 * VkontakteServer on a free port serves as the HTTP proxy, so the MIDlet's page requests reach it.
 * The helpers poll the emulator's display: screen waits for a displayable of a given class and
 * title, press fires a command found by its label, and enter fills in the login form. Tests then
 * check list contents, alerts and the messages the stub recorded. The stub keeps its users,
 * messages and sessions in static fields shared by all tests, so start and end reset them and the
 * phone's record stores.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;
import org.microemu.util.MemoryRecordStoreManager;

import com.sun.net.httpserver.HttpServer;

/**
 * Runs VClient in MicroEmulator's Headless host against the vkontakte.ru stand-in,
 * pressing the commands of the current screen as a user does.
 */
public class VClientTest
{
	HttpServer server;
	
	@BeforeClass
	public static void startPhone()
	{
		// Headless.main launches VClient along with the emulator, and stop destroys it at once.
		// Each test's own VClient then starts in start(), after the proxy properties point at that
		// test's server.
		Headless.main(new String[] {"VClient"});
		stop();
	}
	
	@Before
	public void start() throws Exception
	{
		// addMessage numbers messages as size + 1, so clearing before the reseed keeps ids
		// starting at 1. Reseeding also puts fresh User objects in place of any whose friends an
		// earlier test changed.
		VkontakteServer.messages.clear();
		server = VkontakteServer.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
		startVClient();
	}
	
	@After
	public void end() throws Exception
	{
		// Stores are wiped after the MIDlet stops, so what one test saved, such as the session
		// savedSessionOpensInbox restarts with, is gone in the next.
		stop();
		((MemoryRecordStoreManager)MIDletBridge.getRecordStoreManager()).deleteStores();
		server.stop(0);
	}
	
	static void startVClient()
	{
		((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
	}
	
	static void stop()
	{
		// After exitEndsMIDlet the current MIDlet is no longer VClient, so stop does nothing there
		// rather than destroying another MIDlet.
		if(MIDletBridge.getCurrentMIDlet().getClass().getName().equals("VClient"))
			MIDletBridge.notifyDestroyed();
	}
	
	static DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}
	
	// The screen shown, null while the MIDlet has shown none
	static Displayable current()
	{
		return display() == null ? null : display().getCurrent();
	}
	
	// Wait for the phone to show a screen of this kind and title
	static <T extends Displayable> T screen(Class<T> type, String title) throws InterruptedException
	{
		// 80 tries of 100 ms give about eight seconds. Both class and title are checked because a
		// List and an Alert are both titled "Сообщения".
		for(int i = 0; i < 80; i++)
		{
			Displayable d = current();
			if(type.isInstance(d) && title.equals(d.getTitle()))
				return type.cast(d);
			Thread.sleep(100);
		}
		fail("expected " + title + ", shown " + (current() == null ? null : current().getTitle()));
		// fail throws, so this return is never reached; it is only there for the compiler.
		return null;
	}
	
	// Press the command with this label on the current screen
	static void press(String label)
	{
		DisplayAccess da = display();
		for(Object ui : da.getCurrentUI().getCommandsUI())
		{
			Command c = ((CommandUI)ui).getCommand();
			if(c.getLabel().equals(label))
			{
				// The current displayable is passed as the source, as when the user presses the
				// command's key.
				da.commandAction(c, da.getCurrent());
				return;
			}
		}
		fail("no command " + label + " on " + da.getCurrent().getTitle());
	}
	
	static void enter(String email, String password) throws InterruptedException
	{
		Form form = screen(Form.class, "В Контакте");
		((TextField)form.get(0)).setString(email);
		((TextField)form.get(1)).setString(password);
		press("Войти");
	}
	
	static List logIn() throws InterruptedException
	{
		// The Cyrillic password goes through cp1251enc and urlenc, and the stub decodes form
		// fields as windows-1251, so a login only works if both sides agree.
		enter("ivan@example.com", "пароль");
		return screen(List.class, "Сообщения");
	}
	
	static VkontakteServer.Message lastMessage()
	{
		// addMessage and handle are static synchronized and lock this class object, so reading the
		// list here cannot overlap a server thread adding to it.
		synchronized(VkontakteServer.class)
		{
			return VkontakteServer.messages.get(VkontakteServer.messages.size() - 1);
		}
	}
	
	static int waitForSize(List list, int size) throws InterruptedException
	{
		// Lists are filled after their screen is shown, so this polls for up to five seconds. It
		// returns the real size so that a failing assert shows it.
		for(int i = 0; i < 50 && list.size() != size; i++)
			Thread.sleep(100);
		return list.size();
	}
	
	@Test
	public void logInShowsInbox() throws Exception
	{
		List inbox = logIn();
		// The stub lists mail from the last message to the first, so index 0 is the newest.
		assertEquals(2, waitForSize(inbox, 2));
		assertEquals("Олег Ёлкин\n10.12.2026\nФотографии\nПосмотри новые фотографии.", inbox.getString(0));
		assertEquals("Мария Ильина\n09.12.2026\nВстреча\nПривет!\nВстречаемся завтра в шесть.", inbox.getString(1));
		// msg.png (unread) is 12 pixels high, open.png (read) 16
		assertEquals(12, inbox.getImage(0).getHeight());
		assertEquals(16, inbox.getImage(1).getHeight());
	}
	
	@Test
	public void wrongPasswordShowsAlertAndLoginForm() throws Exception
	{
		// A wrong password makes the stub redirect to the login page, which VClient reports in
		// this alert.
		enter("ivan@example.com", "qwerty");
		screen(Alert.class, "Ошибка авторизации");
		press("OK");
		screen(Form.class, "В Контакте");
	}
	
	@Test
	public void refreshShowsNewMessage() throws Exception
	{
		List inbox = logIn();
		// From user 2 to user 1, the logged-in account; as the newest message it must come first
		// after the refresh.
		VkontakteServer.addMessage("2", "1", "11.12.2026", "Новость", "Новое письмо", false);
		press("Обновить");
		assertEquals(3, waitForSize(inbox, 3));
		assertEquals("Мария Ильина\n11.12.2026\nНовость\nНовое письмо", inbox.getString(0));
	}
	
	@Test
	public void readMessage() throws Exception
	{
		List inbox = logIn();
		waitForSize(inbox, 2);
		inbox.setSelectedIndex(1, true);
		// Fires the list's select command on the chosen row, as the phone's select key does.
		display().commandAction(List.SELECT_COMMAND, inbox);
		TextBox box = screen(TextBox.class, "Встреча");
		assertEquals("Привет!\nВстречаемся завтра в шесть.", box.getString());
	}
	
	@Test
	public void emptyListsIgnoreReadAndCompose() throws Exception
	{
		// Oleg gets no friends, so Read and Write are pressed on empty lists. The screen must stay
		// where it is; the reseed in the next start undoes this change.
		VkontakteServer.users.get("3").friends = new String[0];
		enter("oleg@example.com", "123456");
		screen(List.class, "Сообщения");
		press("Читать/Ответить");
		press("Друзья");
		List friends = screen(List.class, "Друзья");
		press("Написать");
		display().commandAction(List.SELECT_COMMAND, friends);
		assertEquals(friends, current());
	}
	
	@Test
	public void friendsListSortedAndRefreshed() throws Exception
	{
		logIn();
		press("Друзья");
		List friends = screen(List.class, "Друзья");
		assertEquals(2, waitForSize(friends, 2));
		assertEquals("Мария Ильина", friends.getString(0));
		// Мария comes before Олег, since М precedes О.
		assertEquals("Олег Ёлкин", friends.getString(1));
		
		// The friends page is built from this field on each request, so the refresh must drop
		// Мария.
		VkontakteServer.users.get("1").friends = new String[] {"3"};
		press("Обновить");
		assertEquals(1, waitForSize(friends, 1));
		assertEquals("Олег Ёлкин", friends.getString(0));
	}
	
	@Test
	public void newMessageCheckAlerts() throws Exception
	{
		logIn();
		Thread.sleep(9000);
		// At login one seeded message is unread, so the first check reports it as one new and one
		// unread.
		assertEquals("Новых:1\nНепрочитанных:1", screen(Alert.class, "Сообщения").getString());
		
		// Read it, so that the next check finds none unread, then a new one comes
		press("OK");
		screen(List.class, "Сообщения");
		press("Читать/Ответить");
		screen(TextBox.class, "Фотографии");
		Thread.sleep(34000);
		VkontakteServer.addMessage("2", "1", "11.12.2026", "Новость", "Новое письмо", false);
		Thread.sleep(22000);
		// Only the message added in between may be reported as new and unread.
		assertEquals("Новых:1\nНепрочитанных:1", screen(Alert.class, "Сообщения").getString());
	}
	
	@Test
	public void logOut() throws Exception
	{
		logIn();
		press("Выйти");
		// The next start must ask to log in again, so logging out has to drop the saved session.
		screen(Form.class, "В Контакте");
		
		// The next start asks to log in again
		stop();
		startVClient();
		screen(Form.class, "В Контакте");
	}
	
	@Test
	public void savedSessionOpensInbox() throws Exception
	{
		waitForSize(logIn(), 2);
		stop();
		startVClient();
		assertEquals(2, waitForSize(screen(List.class, "Сообщения"), 2));
	}
	
	@Test
	public void exitEndsMIDlet() throws Exception
	{
		screen(Form.class, "В Контакте");
		press("Выход");
		assertNotEquals("VClient", MIDletBridge.getCurrentMIDlet().getClass().getName());
	}
	
	@Test
	public void replyIsSent() throws Exception
	{
		List inbox = logIn();
		waitForSize(inbox, 2);
		press("Читать/Ответить");
		TextBox message = screen(TextBox.class, "Фотографии");
		press("Ответить");
		// The reply box has the same title as the message box, so screen would return the old box
		// unless this waits for the screen to change.
		while(current() == message)
			Thread.sleep(100);
		screen(TextBox.class, "Фотографии").setString("Красиво!\nСпасибо.");
		press("Отправить");
		screen(List.class, "Сообщения");
		screen(Alert.class, "Сообщение отправлено");
		
		VkontakteServer.Message reply = lastMessage();
		// The reply goes from user 1 back to the sender of the message read, with "Re:" before its
		// subject.
		assertEquals("1", reply.from);
		assertEquals("3", reply.to);
		assertEquals("Re:Фотографии", reply.subject);
		assertEquals("Красиво!\nСпасибо.", reply.text);
		assertFalse(reply.read);
	}
	
	@Test
	public void writeToFriend() throws Exception
	{
		logIn();
		press("Друзья");
		List friends = screen(List.class, "Друзья");
		waitForSize(friends, 2);
		// Index 0 is Мария, user 2 in the sorted list.
		friends.setSelectedIndex(0, true);
		press("Написать");
		screen(TextBox.class, "Сообщение для:Мария Ильина").setString("Привет");
		press("Отправить");
		screen(Alert.class, "Сообщение отправлено");
		
		VkontakteServer.Message message = lastMessage();
		assertEquals("2", message.to);
		assertEquals("Привет", message.text);
	}
}
