/*
 * A stand-in for the vkontakte.ru pages that VClient reads; not the real site.
 * Its state lives in memory, seeded from stubs/vkontakte.txt.
 * Start it from the project's root: java stubs/VkontakteServer.java PORT
 * and point VClient's JVM at it: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class VkontakteServer
{
	static final String CP1251 = "windows-1251";
	
	static class User
	{
		String id, email, password, name;
		String[] friends;
	}
	
	static class Message
	{
		int id;
		String from, to, date, subject, text;
		boolean read;
	}
	
	static final Map<String, User> users = new HashMap<String, User>();
	static final List<Message> messages = new ArrayList<Message>();
	static final Map<String, String> sessions = new HashMap<String, String>(); // session -> user id
	static final Random random = new Random();
	
	public static void main(String[] args) throws IOException
	{
		System.out.println("vkontakte.ru stand-in on port " + start(Integer.parseInt(args[0])).getAddress().getPort());
	}
	
	// Load the seed data and serve on the port, 0 for any free one
	static HttpServer start(int port) throws IOException
	{
		for(String line : Files.readAllLines(Paths.get("stubs/vkontakte.txt"), StandardCharsets.UTF_8))
		{
			String[] f = line.split("\\|");
			if(f[0].equals("user"))
			{
				User u = new User();
				u.id = f[1];
				u.email = f[2];
				u.password = f[3];
				u.name = f[4];
				u.friends = f[5].split(",");
				users.put(u.id, u);
			}else if(f[0].equals("message"))
				addMessage(f[1], f[2], f[3], f[4], f[5].replace("\\n", "\n"), f[6].equals("read"));
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", VkontakteServer::handle);
		server.start();
		return server;
	}
	
	static synchronized void addMessage(String from, String to, String date, String subject, String text, boolean read)
	{
		Message m = new Message();
		m.id = messages.size() + 1;
		m.from = from;
		m.to = to;
		m.date = date;
		m.subject = subject;
		m.text = text;
		m.read = read;
		messages.add(m);
	}
	
	static synchronized void handle(HttpExchange ex) throws IOException
	{
		String path = ex.getRequestURI().getPath();
		Map<String, String> query = form(ex.getRequestURI().getRawQuery());
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		InputStream in = ex.getRequestBody();
		for(int b; (b = in.read()) != -1; )
			body.write(b);
		Map<String, String> post = form(body.toString("US-ASCII"));
		
		// The login form is posted
		if(path.equals("/login.php"))
		{
			for(User u : users.values())
				if(u.email.equals(post.get("email")) && u.password.equals(post.get("pass")))
				{
					String session = Long.toHexString(random.nextLong());
					sessions.put(session, u.id);
					ex.getResponseHeaders().add("Set-Cookie", "remixsid=" + session + "; path=/");
					redirect(ex, "/id" + u.id);
					return;
				}
			redirect(ex, "/login.php?u=1");
			return;
		}
		
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		String me = null;
		if(cookie != null && cookie.contains("remixsid="))
			me = sessions.get(cookie.substring(cookie.indexOf("remixsid=") + 9).split(";")[0].trim());
		if(me == null)
		{
			redirect(ex, "/login.php?u=1");
			return;
		}
		
		StringBuilder page = new StringBuilder("<html><body>");
		if(path.startsWith("/id") && users.containsKey(path.substring(3)))
			page.append("<h1>").append(users.get(path.substring(3)).name).append("</h1>");
		else if(path.equals("/feed.php"))
		{
			int unread = 0;
			for(Message m : messages)
				if(m.to.equals(me) && !m.read)
					unread++;
			page.append("<script>var counts = {messages{count=").append(unread).append("}};</script>");
		}else if(path.equals("/mail.php") && ex.getRequestMethod().equals("POST"))
		{
			addMessage(me, post.get("to_id"), new SimpleDateFormat("dd.MM.yyyy").format(new Date()), post.get("title"), post.get("message"), false);
			page.append("Ваше сообщение отправлено.");
		}else if(path.equals("/mail.php") && "show".equals(query.get("act")))
		{
			for(Message m : messages)
				if(String.valueOf(m.id).equals(query.get("id")) && m.to.equals(me))
				{
					m.read = true;
					page.append("<table><tr><td class=\"label\">Тема:</td><td>").append(m.subject).append("</td></tr>")
						.append("<tr><td class=\"label\">Сообщение:</td><td>").append(m.text.replace("\n", "<br>")).append("</td></tr></table>");
				}
		}else if(path.equals("/mail.php"))
		{
			page.append("<table>\n");
			for(int i = messages.size() - 1; i >= 0; i--)
			{
				Message m = messages.get(i);
				if(m.to.equals(me))
					page.append("<tr class=\"").append(m.read ? "row" : "newRow").append("\"><td><a href=\"id").append(m.from).append("\">")
						.append(users.get(m.from).name).append("</a><div class=\"date\">").append(m.date).append("</div></td>")
						.append("<td><a href=\"mail.php?act=show&id=").append(m.id).append("\"><div class=\"messageSubject\"><span class=\"subject\">")
						.append(m.subject).append("</span></div><div class=\"messageBody\">").append(m.text).append("</div></a></td></tr>\n");
			}
			page.append("</table>");
		}else if(path.equals("/photos.php") && users.containsKey(query.get("id")))
		{
			// The names come in UTF-8, so this page is sent as UTF-8 and read by VClient as windows-1251
			for(String id : users.get(query.get("id")).friends)
				page.append("{'id': ").append(id).append(", 'name': '").append(users.get(id).name).append("'}, ");
			send(ex, page.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
			return;
		}else
		{
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		send(ex, page.append("</body></html>").toString().getBytes(CP1251));
	}
	
	// Percent-encoded windows-1251 pairs of a query or a form
	static Map<String, String> form(String raw) throws IOException
	{
		Map<String, String> map = new HashMap<String, String>();
		if(raw != null)
			for(String pair : raw.split("&"))
			{
				int eq = pair.indexOf('=');
				if(eq > 0)
					map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), CP1251));
			}
		return map;
	}
	
	static void redirect(HttpExchange ex, String location) throws IOException
	{
		ex.getResponseHeaders().set("Location", location);
		ex.sendResponseHeaders(302, -1);
		ex.close();
	}
	
	static void send(HttpExchange ex, byte[] page) throws IOException
	{
		ex.getResponseHeaders().set("Content-Type", "text/html");
		ex.sendResponseHeaders(200, page.length);
		OutputStream out = ex.getResponseBody();
		// In two pieces, as a network delivers a page
		out.write(page, 0, page.length / 2);
		out.flush();
		try
		{
			Thread.sleep(100);
		}catch(InterruptedException x) {}
		out.write(page, page.length / 2, page.length - page.length / 2);
		out.close();
	}
}
