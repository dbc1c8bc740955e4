/*
 * Runs each kind of content through the same path: signOnPage hands it Base64-encoded to the
 * applet's sign call and reads back what was uploaded under the given file name. Each test then
 * checks that upload for its kind's signature layout: two XML layouts with an embedded signature,
 * a PDF with a PKCS#7 signature, an XLSX with an Office package signature, and bare signature
 * bytes for any other content. Every check verifies against Page.CERTIFICATE.
 */
package torlaVik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.util.Base64;
import java.util.Calendar;
import java.util.TimeZone;

import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.poifs.crypt.dsig.SignatureConfig;
import org.apache.poi.poifs.crypt.dsig.SignatureInfo;
import org.apache.poi.poifs.crypt.dsig.SignaturePart;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

/** Each kind of document that the page hands over, signed on the token and checked with its certificate. */
public class SignedKindsTest {

	/**
	 * Returns the bytes saved under uploadedAs after the sign call, so a caller sees only what the
	 * applet uploaded.
	 */
	static byte[] signOnPage(byte[] content, String uploadedAs) throws Exception {
		// Removing the earlier file first keeps a leftover upload from another test from passing
		// as this call's result.
		java.nio.file.Files.deleteIfExists(Page.UPLOADS.resolve(uploadedAs));
		new Page().applet.javaScriptSignTKhaiClient(Base64.getEncoder().encodeToString(content), Page.SERIAL, Page.URL);
		return Page.uploaded(uploadedAs);
	}

	static byte[] xml(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	@Test
	void xmlFirstLayoutSignsDKyThueAndCreatesCKyDTu() throws Exception {
		String signed = new String(signOnPage(xml("<DKyThueDTu><DKyThue id=\"DK1\"><MST>0100109106</MST></DKyThue></DKyThueDTu>"), "ClientSigned.xml"), StandardCharsets.UTF_8);
		// In this layout the signature goes into a new CKyDTu element right after DKyThue, and its
		// reference points at the id DK1.
		assertTrue(signed.contains("</DKyThue><CKyDTu><Signature"), signed);
		assertTrue(signed.contains("URI=\"#DK1\""), signed);
		Page.assertXmlSigned(xml(signed));
	}

	@Test
	void xmlSecondLayoutSignsChungTuWithTheSigningTime() throws Exception {
		String signed = new String(signOnPage(xml("<DATA><CHUNGTU><NDUNG_CTU><SO>1</SO></NDUNG_CTU></CHUNGTU></DATA>"), "ClientSigned.xml"), StandardCharsets.UTF_8);
		// This is the same signing time the PDF test checks through its calendar, written as one
		// digit string.
		assertTrue(signed.contains("<DateTimeStamp>12122026093000</DateTimeStamp>"), signed);
		assertTrue(signed.contains("</NDUNG_CTU><Signature"), signed);
		Page.assertXmlSigned(xml(signed));
	}

	/**
	 * Builds a one-page PDF in memory, so the test needs no file on disk.
	 */
	static byte[] pdf() throws Exception {
		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		Document document = new Document();
		PdfWriter.getInstance(document, pdf);
		document.open();
		document.add(new Paragraph("To khai thue"));
		document.close();
		return pdf.toByteArray();
	}

	@Test
	void pdfGetsAPkcs7SignatureWithTheSigningTime() throws Exception {
		AcroFields fields = new PdfReader(signOnPage(pdf(), "ClientSigned.pdf")).getAcroFields();
		// The test takes the first signature field, since it expects only one.
		PdfPKCS7 signature = fields.verifySignature(fields.getSignatureTypes().keySet().iterator().next());
		assertTrue(signature.verify());
		assertEquals(Page.CERTIFICATE, signature.getSigningCertificate());
		Calendar expected = Calendar.getInstance(TimeZone.getTimeZone("GMT+7"));
		// Clearing drops the current time's milliseconds, so the comparison below is exact to the
		// whole second.
		expected.clear();
		expected.set(2026, Calendar.DECEMBER, 12, 9, 30, 0);
		assertEquals(expected.getTimeInMillis(), signature.getSignDate().getTimeInMillis());
	}

	@Test
	void xlsxGetsAnOfficeSignature() throws Exception {
		ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
		try (XSSFWorkbook workbook = new XSSFWorkbook()) {
			workbook.createSheet("TK").createRow(0).createCell(0).setCellValue("0100109106");
			workbook.write(xlsx);
		}
		// the applet names only PDF and XML uploads
		try (OPCPackage signed = OPCPackage.open(new ByteArrayInputStream(signOnPage(xlsx.toByteArray(), "ClientSigned")))) {
			SignatureInfo info = new SignatureInfo();
			info.setSignatureConfig(new SignatureConfig());
			info.setOpcPackage(signed);
			// Counting the parts is needed because the loop alone would pass with no signature at
			// all.
			int parts = 0;
			for (SignaturePart part : info.getSignatureParts()) {
				assertTrue(part.validate());
				assertEquals(Page.CERTIFICATE, part.getSigner());
				parts++;
			}
			assertEquals(1, parts);
		}
	}

	@Test
	void anythingElseGetsOnlyTheRawSignature() throws Exception {
		byte[] content = xml("Khong phai to khai");
		// The upload is compared against a bare SHA1withRSA signature over the raw content bytes.
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initVerify(Page.CERTIFICATE);
		signature.update(content);
		assertTrue(signature.verify(signOnPage(content, "ClientSigned")));
	}
}
