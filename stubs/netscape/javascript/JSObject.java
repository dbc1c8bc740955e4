/*
 * Stand-in for the Java Plug-in's JavaScript bridge: no browser here runs applets, and the JDK's
 * netscape.javascript.JSObject has no getWindow(Applet). It plays one page for each applet: its window,
 * the document with a browser-like document.cookie, and the page elements that getElementById finds.
 */
package netscape.javascript;

import java.applet.Applet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JSObject {
	private static final Map<Applet, JSObject> WINDOWS = new WeakHashMap<>();
	private static final Pattern GET_ELEMENT = Pattern.compile("document\\.getElementById\\('(.*)'\\)");
	private static final Pattern EXPIRES = Pattern.compile(";\\s*expires=([^;]*)", Pattern.CASE_INSENSITIVE);

	private final Map<String, Object> members = new HashMap<>();
	// name=value of the document's cookies, with each one's expiry (null: until the page closes)
	private final Map<String, Date> cookies = new LinkedHashMap<>();

	public static synchronized JSObject getWindow(Applet applet) {
		return WINDOWS.computeIfAbsent(applet, key -> {
			JSObject window = new JSObject();
			window.members.put("document", new JSObject());
			return window;
		});
	}

	/**
	 * Any script other than getElementById throws here, and an id with no element yields a fresh
	 * empty object, where a browser runs any script and returns null.
	 */
	public Object eval(String script) {
		Matcher matcher = GET_ELEMENT.matcher(script.trim());
		if (!matcher.matches()) {
			throw new UnsupportedOperationException("The page runs no script but getElementById: " + script);
		}
		JSObject document = (JSObject) members.get("document");
		return document.members.computeIfAbsent("#" + matcher.group(1), id -> new JSObject());
	}

	public synchronized Object getMember(String name) {
		if (!"cookie".equals(name)) {
			return members.get(name);
		}
		Date now = new Date();
		StringBuilder cookie = new StringBuilder();
		cookies.forEach((nameValue, expires) -> {
			if (expires == null || expires.after(now)) {
				cookie.append(cookie.length() == 0 ? "" : "; ").append(nameValue);
			}
		});
		return cookie.toString();
	}

	public synchronized void setMember(String name, Object value) {
		if (!"cookie".equals(name)) {
			members.put(name, value);
			return;
		}
		String cookie = String.valueOf(value);
		String nameValue = cookie.split(";", 2)[0].trim();
		String cookieName = nameValue.split("=", 2)[0];
		cookies.keySet().removeIf(old -> old.split("=", 2)[0].equals(cookieName));
		Date expires = null;
		Matcher matcher = EXPIRES.matcher(cookie);
		if (matcher.find()) {
			try {
				// the applet writes the date with Date.toString()
				expires = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(matcher.group(1).trim());
			} catch (java.text.ParseException ex) {
				// as a browser does, a date it cannot read leaves the cookie until the page closes
			}
		}
		if (expires == null || expires.after(new Date())) {
			cookies.put(nameValue, expires);
		}
	}
}
