package stubserver;

/**
 * Stand-in for the app's backend: one area of its API (accounts, news, posts, ...). Each area is one class that adds
 * its routes, and its socket.io event handlers if it has any, to the server and keeps its work on {@link Store}.
 */
public interface Api {

	/** Adds this area's routes with {@link StubServer#route} (and socket.io handlers on {@link StubServer#io}). */
	void register(StubServer server);

	/** Answers one request: the returned object is the JSON body, usually made by {@link StubServer#reply}. */
	interface Route {
		Object answer(Request req) throws Exception;
	}
}
