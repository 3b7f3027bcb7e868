package com.welvilin.iknowdoctor;

import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

import stubserver.Store;
import stubserver.StubServer;

/**
 * The other user of a Partner test, driving the stand-in as another phone would: logged in over HTTP and on his
 * own socket.io connection, keeping what arrives on it by event name.
 */
public class ChatPeer {
	public final Store.User user;
	private final Socket socket;
	private final Map<String, List<String>> got = new ConcurrentHashMap<>();

	public ChatPeer(String name) throws Exception {
		user = TestSupport.newUser(name);
		synchronized (StubServer.STORE) {
			StubServer.STORE.newToken(user);
		}
		IO.Options own = new IO.Options();
		// Gives this peer its own connection, not one shared with other sockets to the same
		// address in this JVM.
		own.forceNew = true;
		socket = IO.socket("https://chat.example", own);
		// The listeners are in place before connecting, so no early event is lost. The lists take
		// writes from the socket's thread while the test reads them.
		for (String event : new String[] { "login", "feeds", "tip_addrelation", "tip_acceptrelation" }) {
			got.put(event, new CopyOnWriteArrayList<String>());
			socket.on(event, args -> got.get(event).add(args[0].toString()));
		}
		socket.connect();
		socket.emit("login", new JSONObject().put("type", "1").put("uid", user.uid).put("token", user.token));
		// Returns only after the login reply arrives, so later emits come from a logged-in user.
		TestSupport.idleUntil(() -> !got("login").isEmpty());
	}

	/** What arrived as this event, oldest first. */
	public List<String> got(String event) {
		// Null for any event not listened to in the constructor.
		return got.get(event);
	}

	/** Writes to another user, as the app's chat screen sends it. */
	public void say(String tid, String text) throws Exception {
		// The chat payload is sent as JSON text, not as an object like login.
		socket.emit("chat", new JSONObject().put("uid", user.uid).put("tid", tid).put("msg", text).put("direction", 1)
				.put("token", user.token).toString());
	}

	/** Asks another user to be friends, as the profile screen does: the request, then the tip. */
	public void ask(String tid) throws Exception {
		post("https://mobile.example/user/person/addrelation", "uid=" + user.uid + "&id=" + tid + "&channel=0");
		// This payload is not JSON. It is key:value pairs, with the token in single quotes.
		socket.emit("addrelation", "uid:" + user.uid + ",tid:" + tid + ",token:'" + user.token + "'");
	}

	/** A form POST to the stand-in as this user; the answer's body. */
	public String post(String url, String form) throws Exception {
		HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
		http.setDoOutput(true);
		try (OutputStream out = http.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		// An error status makes getInputStream throw, which fails the calling test.
		return new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** The friend requests waiting for this user, as the stand-in lists them. */
	public String requests() throws Exception {
		return post("https://d.app-server.example/Social/List/friendRequest", "uid=" + user.uid + "&token=" + user.token);
	}

	public void close() {
		socket.disconnect();
	}
}
