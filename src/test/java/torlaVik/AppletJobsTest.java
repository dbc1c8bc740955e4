/*
 * Each test drives one javaScript entry of appletSigner through a Page, whose user thread answers
 * every dialog and records its text in seen. The tests then check the files left in the temporary
 * folder, what Page's receiver stored, and the sequence of dialog texts.
 */
package torlaVik;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/** One test for each job of the page, as the page's JavaScript calls the applet. */
public class AppletJobsTest {
	static final String DECLARATION = "<HSoThueDTu><HSoKhaiThue><MST>0100109106</MST></HSoKhaiThue></HSoThueDTu>";
	/**
	 * The message shown after each successful signing.
	 */
	static final String SIGNED = "Ký tệp tờ khai thành công!";

	/**
	 * Each test gets its own empty folder.
	 */
	@TempDir
	Path folder;

	static String base64(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Writes the XML declaration under the given name, so the extension is the only thing that
	 * differs between files.
	 */
	File declaration(String name) throws Exception {
		return Files.writeString(folder.resolve(name), DECLARATION).toFile();
	}

	/**
	 * chooseFile is set before the call so that the user approves the chooser with that file.
	 */
	Page choose(File file) throws Exception {
		Page page = new Page();
		page.chooseFile = file;
		page.applet.javaScriptChooseFile();
		return page;
	}

	/**
	 * The first chooser's entry in seen comes at index 0, so the second chooser's entry is at
	 * index 1.
	 */
	@Test
	void chooseFilePutsThePathInThePageFieldAndOpensInItsFolder() throws Exception {
		File file = declaration("tk.pdf");
		Page page = choose(file);
		assertEquals(file.getAbsolutePath(), page.field().getMember("value"));
		// The content is XML, yet the format is PDF, which shows that the name decides it here.
		assertEquals(signature.TKhaiFormat.TKHAI_PDF, page.applet.tkhaiFormat);
		page.applet.javaScriptChooseFile();
		assertEquals("CHOOSER " + folder.toFile(), page.seen.get(1));
	}

	@Test
	void signTKhaiSignsTheChosenFileInPlaceAndUploadsIt() throws Exception {
		File file = declaration("tk-ky.xml");
		Page page = choose(file);
		page.applet.javaScriptSignTKhai(Page.SERIAL, Page.URL);
		byte[] signed = Files.readAllBytes(file.toPath());
		Page.assertXmlSigned(signed);
		assertArrayEquals(signed, Page.uploaded("tk-ky.xml"));
		// Index 0 is the chooser. The PIN dialog opens with an empty field because nothing is
		// remembered yet.
		assertEquals(List.of("PIN ", SIGNED), page.seen.subList(1, 3));
		// a file of no known format keeps its content; its raw signature is written and uploaded beside it
		File text = Files.writeString(folder.resolve("tk.txt"), "To khai").toFile();
		page.chooseFile = text;
		page.applet.javaScriptChooseFile();
		page.applet.javaScriptSignTKhai(Page.SERIAL, Page.URL);
		assertArrayEquals("To khai".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(text.toPath()));
		// The raw signature is written as the name plus .sig and uploaded under that name.
		assertArrayEquals(Files.readAllBytes(folder.resolve("tk.txt.sig")), Page.uploaded("tk.txt.sig"));
	}

	@Test
	void signBKeSignsTheNewlyChosenAppendixWithTheLastSerialAndAddress() throws Exception {
		Page page = choose(declaration("tk-chinh.xml"));
		page.applet.javaScriptSignTKhai(Page.SERIAL, Page.URL);
		File appendix = declaration("bke.xml");
		page.chooseFile = appendix;
		page.applet.javaScriptChooseFile();
		// The call takes no arguments, so the serial and address must come from the earlier
		// javaScriptSignTKhai.
		page.applet.javaScriptSignBKe();
		Page.assertXmlSigned(Files.readAllBytes(appendix.toPath()));
		assertArrayEquals(Files.readAllBytes(appendix.toPath()), Page.uploaded("bke.xml"));
	}

	@Test
	void signTKhaiClientUploadsTheSignedDocumentAndRefusesWhatIsNotBase64() throws Exception {
		Page page = new Page();
		page.applet.javaScriptSignTKhaiClient(base64(DECLARATION), Page.SERIAL, Page.URL);
		// Client-side content is uploaded as ClientSigned.xml.
		Page.assertXmlSigned(Page.uploaded("ClientSigned.xml"));
		page.applet.javaScriptSignTKhaiClient("không phải base64!", Page.SERIAL, Page.URL);
		// The second dialog shows the PIN already filled in, remembered from the first call. That
		// PIN dialog comes before the Base64 error.
		assertEquals(List.of("PIN ", SIGNED, "PIN " + Page.PIN, "Chuỗi đầu vào không đúng định dạng Base64"), page.seen);
	}

	@Test
	void signWithoutPassAsksThePinOnceThenSignsWithTheRememberedOne() throws Exception {
		Page page = new Page();
		page.applet.javaScriptSignTKhaiClientWithoutPass(base64(DECLARATION), Page.SERIAL, Page.URL);
		page.applet.javaScriptSignTKhaiClientWithoutPass(base64("<HSoThueDTu><HSoKhaiThue>2</HSoKhaiThue></HSoThueDTu>"), Page.SERIAL, Page.URL);
		// Only the first call shows a PIN dialog.
		assertEquals(List.of("PIN ", SIGNED, SIGNED), page.seen);
		// The second upload replaces the first one under the same name.
		assertTrue(new String(Page.uploaded("ClientSigned.xml"), StandardCharsets.UTF_8).contains(">2<"));
		Page.assertXmlSigned(Page.uploaded("ClientSigned.xml"));
	}

	@Test
	void multiSignReportsAFailingItemByItsNumberAndGoesOn() throws Exception {
		Page page = new Page();
		String unsignable = base64("<DATA><KHAC/></DATA>");
		String pdf = Base64.getEncoder().encodeToString(SignedKindsTest.pdf());
		// Three comma-separated Base64 items, numbered from 1 in the messages.
		page.applet.javaScriptMultiSignTKhaiClient(base64(DECLARATION) + "," + unsignable + "," + pdf, Page.SERIAL, Page.URL);
		// Item 2 fails with its number in the message, and item 3 is still signed; the number is
		// printed directly before "thành công".
		assertEquals(List.of("PIN ", "Ký tệp tờ khai 1thành công!", "Không thể ký được tệp tờ khai: 2", "Ký tệp tờ khai 3thành công!"), page.seen);
		Page.assertXmlSigned(Page.uploaded("ClientSigned.xml"));
	}

	@Test
	void uploadFileSendsTheChosenFileAndAFailedUploadIsReported() throws Exception {
		File file = declaration("nop.xml");
		Page page = choose(file);
		page.applet.javaScriptUploadFile(Page.URL);
		assertArrayEquals(Files.readAllBytes(file.toPath()), Page.uploaded("nop.xml"));
		// Port 0 takes any free port.
		HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		refusing.createContext("/", exchange -> {
			// The body is read before answering so that the upload can finish; a 500 with length
			// -1 sends no body.
			exchange.getRequestBody().readAllBytes();
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		});
		refusing.start();
		page.applet.javaScriptUploadFile("http://127.0.0.1:" + refusing.getAddress().getPort() + "/upload");
		refusing.stop(0);
		// Index 0 is the chooser, so the first upload's message is at index 1.
		assertEquals(List.of("Quá trình thực hiện nộp thành công!", "Quá trình thực hiện nộp bị lỗi!"), page.seen.subList(1, 3));
	}

	@Test
	void pinIsRememberedInTheCookieRemovedWhenUntickedAskedAgainWhenWrongAndClosingItStopsTheSigning() throws Exception {
		Page page = new Page();
		String cookie = Page.SERIAL + "=" + base64(Page.PIN);
		// The first dialog is answered with the wrong PIN; once the queue is empty, the right one
		// is used.
		page.pins.add("000000");
		page.pins.add(Page.PIN);
		page.applet.javaScriptSignTKhaiClient(base64(DECLARATION), Page.SERIAL, Page.URL);
		// After the wrong PIN, the dialog reopens with the last typed value filled in.
		assertEquals(List.of("PIN ", "Số Pin của token bạn nhập không đúng!", "PIN 000000", SIGNED), page.seen);
		// The remembered PIN is stored as serial=Base64(PIN).
		assertEquals(cookie, page.cookie());
		page.closePinDialog = true;
		// Closing the PIN dialog throws to the caller and shows nothing more.
		assertThrows(Exception.class, () -> page.applet.javaScriptSignTKhaiClient(base64(DECLARATION), Page.SERIAL, Page.URL));
		assertEquals(List.of("PIN " + Page.PIN), page.seen.subList(4, page.seen.size()));
		page.closePinDialog = false;
		page.savePin = false;
		page.applet.javaScriptSignTKhaiClient(base64(DECLARATION), Page.SERIAL, Page.URL);
		// Index 4 is the closed dialog; the next one still opens filled from the cookie.
		assertEquals("PIN " + Page.PIN, page.seen.get(5));
		// Signing with the box unticked removes the serial's cookie.
		assertFalse(page.cookie().contains(Page.SERIAL));
	}
}
