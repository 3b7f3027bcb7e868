package stubserver;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the app's backend: one request as an endpoint sees it, with the query and the body (form-urlencoded
 * or multipart) merged into one set of parameters. The app does not URL-encode its values, so parsing is lenient.
 */
public class Request {

	public final String path;
	public final Map<String, String> params = new HashMap<>();
	/** Uploaded files of a multipart body, by part name. */
	public final Map<String, byte[]> files = new HashMap<>();

	Request(String path, String rawQuery, String contentType, byte[] body) {
		this.path = path;
		parseForm(rawQuery);
		String type = contentType == null ? "" : contentType.toLowerCase();
		if (type.startsWith("multipart/")) {
			parseMultipart(contentType.replaceFirst("(?i).*boundary=\"?([^\";]+)\"?.*", "$1"), body);
		} else {
			parseForm(new String(body, StandardCharsets.UTF_8));
		}
	}

	/** The parameter's value, "" when it is missing, empty or bare. */
	public String get(String name) {
		String value = params.get(name);
		return value == null ? "" : value.trim();
	}

	/** The parameter as a number, or the default when it is missing or no number. */
	public int getInt(String name, int otherwise) {
		try {
			return Integer.parseInt(get(name));
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}

	private void parseForm(String text) {
		if (text == null) {
			return;
		}
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			if (!name.isEmpty()) {
				params.put(decode(name), eq < 0 ? "" : decode(pair.substring(eq + 1)));
			}
		}
	}

	private static String decode(String text) {
		try {
			return URLDecoder.decode(text, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException notEncoded) {
			return text;
		}
	}

	/** Splits a multipart body; ISO-8859-1 keeps every byte as one char, so file contents pass unchanged. */
	private void parseMultipart(String boundary, byte[] body) {
		String all = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : all.split("--" + java.util.regex.Pattern.quote(boundary))) {
			int split = part.indexOf("\r\n\r\n");
			if (split < 0) {
				continue;
			}
			String head = part.substring(0, split);
			String content = part.substring(split + 4).replaceFirst("\r\n$", "");
			String name = head.replaceFirst("(?is).*\\bname=\"([^\"]*)\".*", "$1");
			byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
			if (head.toLowerCase().contains("filename=")) {
				files.put(name, bytes);
			} else {
				params.put(name, new String(bytes, StandardCharsets.UTF_8));
			}
		}
	}
}
