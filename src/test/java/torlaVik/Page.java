package torlaVik;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpServer;

import host.AppletPage;
import netscape.javascript.JSObject;

/**
 * The page around the applet in tests: the token's certificate, the upload receiver, and a user who
 * answers the applet's dialogs (types the PINs queued, then the right one, or closes the PIN dialog; ticks or unticks "Ghi nhớ mật khẩu", chooses
 * the file set, closes each message), writing down what each dialog showed.
 */
public class Page {
	/**
	 * The PIN both of the token and of the key file.
	 */
	public static final String PIN = "123456";
	public static final String SERIAL;
	public static final X509Certificate CERTIFICATE;
	public static final Path UPLOADS;
	public static final String URL;

	public final Deque<String> pins = new ArrayDeque<>();
	public final List<String> seen = Collections.synchronizedList(new ArrayList<>());
	public volatile boolean savePin = true;
	public volatile boolean closePinDialog;
	public volatile File chooseFile;
	public final appletSigner applet;
	private final Set<Window> answered = Collections.newSetFromMap(new IdentityHashMap<>());
	// a dialog is answered on the pass after the one that first sees it showing: one answered before its
	// modal loop and listeners are ready stays open and leaves the applet waiting for ever
	private final Set<Window> shown = Collections.newSetFromMap(new IdentityHashMap<>());
	// only the newest page's user answers
	private static volatile Page current;

	static {
		try {
			// Read from target/token; if it is missing, every test that uses Page fails at class
			// initialization.
			SERIAL = Files.readString(Path.of("target/token/serial")).trim();
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			keyStore.load(new FileInputStream("target/token/key.p12"), PIN.toCharArray());
			CERTIFICATE = (X509Certificate) keyStore.getCertificate("taxpayer");
			UPLOADS = Files.createTempDirectory("uploads");
			// One receiver on a free port serves every test in the JVM.
			HttpServer receiver = host.UploadReceiver.start(0, UPLOADS);
			URL = "http://127.0.0.1:" + receiver.getAddress().getPort() + "/upload";
		} catch (Exception ex) {
			throw new ExceptionInInitializerError(ex);
		}
	}

	public Page() throws Exception {
		this(params());
	}

	public Page(Properties params) throws Exception {
		// The static flag is reset so each page starts the applet from the same state.
		appletSigner.continued = false;
		applet = AppletPage.load(params);
		// Replacing current ends the previous page's user thread at its next pass.
		current = this;
		Thread user = new Thread(() -> {
			while (current == this) {
				// Every 100 ms, on the event thread, the only thread that may touch Swing
				// components.
				SwingUtilities.invokeLater(this::answer);
				try {
					Thread.sleep(100);
				} catch (InterruptedException ex) {
					return;
				}
			}
		});
		// Daemon, so a user thread still running does not keep the JVM alive.
		user.setDaemon(true);
		user.start();
	}

	public static Properties params() throws Exception {
		Properties params = new Properties();
		try (FileReader reader = new FileReader("stubs/applet.properties", StandardCharsets.UTF_8)) {
			params.load(reader);
		}
		return params;
	}

	private void answer() {
		for (Window window : Window.getWindows()) {
			// shown.add is true on first sight, so that pass skips the dialog; answered.add false
			// means it was answered already.
			if (!(window instanceof JDialog) || !window.isShowing() || shown.add(window) || !answered.add(window)) {
				continue;
			}
			JOptionPane message = find(window, JOptionPane.class);
			JFileChooser chooser = find(window, JFileChooser.class);
			if (message != null) {
				// Recorded before the dialog closes, so seen keeps the order the dialogs appeared
				// in.
				seen.add(String.valueOf(message.getMessage()));
				message.setValue(JOptionPane.OK_OPTION);
			} else if (chooser != null) {
				seen.add("CHOOSER " + chooser.getCurrentDirectory());
				if (chooseFile == null) {
					chooser.cancelSelection();
				} else {
					chooser.setSelectedFile(chooseFile);
					chooser.approveSelection();
				}
			} else {
				// Any other dialog is taken as the PIN dialog, which must hold a password field
				// and a check box.
				JPasswordField pin = find(window, JPasswordField.class);
				// Records what the field held when shown, such as a remembered PIN.
				seen.add("PIN " + pin.getText());
				if (closePinDialog) {
					// Closed by the same window event the title bar's close button sends.
					window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
					continue;
				}
				// Queued PINs are typed first, then the right one.
				pin.setText(pins.isEmpty() ? PIN : pins.poll());
				find(window, JCheckBox.class).setSelected(savePin);
				// by its text: a dialog made while the last one closes can lose its default button
				for (Component button : ((JDialog) window).getContentPane().getComponents()) {
					if (button instanceof JButton && "Chấp nhận".equals(((JButton) button).getText())) {
						((JButton) button).doClick();
					}
				}
			}
		}
	}

	/**
	 * Depth-first, returning the first component of the type, or null.
	 */
	private static <T> T find(Component component, Class<T> type) {
		if (type.isInstance(component)) {
			return type.cast(component);
		}
		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				T found = find(child, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public JSObject field() {
		return (JSObject) JSObject.getWindow(applet).eval("document.getElementById('fileName')");
	}

	public String cookie() {
		return (String) ((JSObject) JSObject.getWindow(applet).getMember("document")).getMember("cookie");
	}

	public static byte[] uploaded(String name) throws Exception {
		return Files.readAllBytes(UPLOADS.resolve(name));
	}

	/** Checks every XML signature in the document with the token's certificate. */
	public static void assertXmlSigned(byte[] xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
		NodeList signatures = document.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
		assertTrue(signatures.getLength() > 0, "no signature");
		// Elements with an id attribute are registered as IDs, so References to "#id" resolve
		// during validation.
		NodeList all = document.getElementsByTagName("*");
		for (int i = 0; i < signatures.getLength(); i++) {
			DOMValidateContext context = new DOMValidateContext(CERTIFICATE.getPublicKey(), signatures.item(i));
			// the declarations are signed with SHA-1, which the JDK's secure validation refuses
			context.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
			for (int j = 0; j < all.getLength(); j++) {
				if (((Element) all.item(j)).hasAttribute("id")) {
					context.setIdAttributeNS((Element) all.item(j), null, "id");
				}
			}
			// Each signature must validate with the token certificate's key, whatever its KeyInfo
			// holds.
			assertTrue(XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context));
		}
	}
}
