/*
 * Stand-in for the tax-filing web page and the browser's Java Plug-in that embeds the applet: it hands
 * torlaVik.appletSigner the page's <param>s from a properties file, calls init(), then makes the page's
 * JavaScript calls typed on standard input, one a line: the method's name and its string arguments.
 * Usage: AppletPage PARAMS_FILE
 */
package host;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Properties;

import torlaVik.appletSigner;

public class AppletPage {

	public static appletSigner load(Properties params) {
		appletSigner applet = new appletSigner();
		applet.setStub(new AppletStub() {
			// This is always true here, though start() is never called; a plug-in marks an applet
			// active only just before calling start().
			public boolean isActive() {
				return true;
			}

			public URL getDocumentBase() {
				return getCodeBase();
			}

			public URL getCodeBase() {
				try {
					return new URL("file:" + System.getProperty("user.dir") + "/");
				} catch (MalformedURLException ex) {
					throw new IllegalStateException(ex);
				}
			}

			public String getParameter(String name) {
				return params.getProperty(name);
			}

			// This stub gives null where a browser's plug-in gives its AppletContext.
			public AppletContext getAppletContext() {
				return null;
			}

			public void appletResize(int width, int height) {
			}
		});
		// the browser's window holding the page, which the applet's dialogs belong to
		Frame window = new Frame("Trang kê khai thuế");
		window.add(applet);
		window.setSize(400, 100);
		window.setVisible(true);
		applet.init();
		return applet;
	}

	public static void main(String[] args) throws IOException {
		Properties params = new Properties();
		try (FileReader reader = new FileReader(args[0], StandardCharsets.UTF_8)) {
			params.load(reader);
		}
		appletSigner applet = load(params);
		System.out.println("Applet ready; type a call a line, e.g. javaScriptChooseFile");
		BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = input.readLine()) != null;) {
			String[] words = line.trim().split("\\s+");
			if (words[0].isEmpty()) {
				continue;
			}
			Object[] arguments = Arrays.copyOfRange(words, 1, words.length);
			Class<?>[] types = new Class<?>[arguments.length];
			Arrays.fill(types, String.class);
			try {
				Method method = appletSigner.class.getMethod(words[0], types);
				method.invoke(applet, arguments);
				System.out.println(words[0] + ": done");
			} catch (InvocationTargetException ex) {
				System.out.println(words[0] + " threw " + ex.getCause());
			} catch (ReflectiveOperationException ex) {
				System.out.println("No such call: " + ex);
			}
		}
		System.exit(0);
	}
}
