/*
 * Covers how TKhaiFormat tells a declaration's kind from its name and from its bytes, and how
 * VNPTUtils reads a signing date in a given zone.
 */
package signature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

import Util.VNPTUtils;

/** The rules that choose how a file is signed and when. */
public class FormatAndDateTest {

	/**
	 * Entries are written in the given order, each holding "<x/>"; the order matters because
	 * getPackageFormat returns XLSX at the first xl/ entry.
	 */
	static byte[] zip(String... entries) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (String entry : entries) {
				zip.putNextEntry(new ZipEntry(entry));
				zip.write("<x/>".getBytes(StandardCharsets.UTF_8));
			}
		}
		return bytes.toByteArray();
	}

	@Test
	void formatByFileName() {
		// The match ignores case and takes a full path.
		assertEquals(TKhaiFormat.TKHAI_XML, TKhaiFormat.getTKhaiFormatByFileName("/tmp/TK.XML"));
		assertEquals(TKhaiFormat.TKHAI_PDF, TKhaiFormat.getTKhaiFormatByFileName("tk.pdf"));
		assertEquals(TKhaiFormat.TKHAI_XLSX, TKhaiFormat.getTKhaiFormatByFileName("tk.xlsx"));
		assertEquals(TKhaiFormat.TKHAI_OPENXML, TKhaiFormat.getTKhaiFormatByFileName("tk.docx"));
		// Only the final suffix counts.
		assertEquals(TKhaiFormat.TKHAI_SAI_DDANG, TKhaiFormat.getTKhaiFormatByFileName("tk.xml.txt"));
		assertEquals(TKhaiFormat.TKHAI_SAI_DDANG, TKhaiFormat.getTKhaiFormatByFileName(null));
	}

	@Test
	void formatByContent() throws Exception {
		assertEquals(TKhaiFormat.TKHAI_PDF, TKhaiFormat.getTKhaiFormatByContent("%PDF-1.4\n".getBytes(StandardCharsets.US_ASCII)));
		// A zip containing an xl/ entry is a workbook.
		assertEquals(TKhaiFormat.TKHAI_XLSX, TKhaiFormat.getTKhaiFormatByContent(zip("[Content_Types].xml", "xl/workbook.xml")));
		// A content-types part without any xl/ entry is another Open XML package.
		assertEquals(TKhaiFormat.TKHAI_OPENXML, TKhaiFormat.getTKhaiFormatByContent(zip("[Content_Types].xml", "word/document.xml")));
		// A zip with no content-types part is not a known kind.
		assertEquals(TKhaiFormat.TKHAI_SAI_DDANG, TKhaiFormat.getTKhaiFormatByContent(zip("readme.txt")));
		// A byte-order mark before the declaration still parses as XML.
		assertEquals(TKhaiFormat.TKHAI_XML, TKhaiFormat.getTKhaiFormatByContent("\uFEFF<?xml version=\"1.0\"?><DATA/>".getBytes(StandardCharsets.UTF_8)));
		// An unclosed element fails parsing, so the content is not counted as XML.
		assertEquals(TKhaiFormat.TKHAI_SAI_DDANG, TKhaiFormat.getTKhaiFormatByContent("<DATA>".getBytes(StandardCharsets.UTF_8)));
		assertEquals(TKhaiFormat.TKHAI_SAI_DDANG, TKhaiFormat.getTKhaiFormatByContent(new byte[] {0, 1, 2}));
	}

	@Test
	void signingDateIsReadInItsTimeZone() throws Exception {
		// 14:07:09 at GMT+7 is 07:07:09 UTC on the same day.
		Calendar date = VNPTUtils.convertStringToDate("05/03/2026 14:07:09", "DD/MM/YYYY HH:MI:SS", "GMT+7");
		Calendar utc = Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
		// clear() zeroes the milliseconds so the parsed time can match exactly.
		utc.clear();
		utc.set(2026, Calendar.MARCH, 5, 7, 7, 9);
		assertEquals(utc.getTimeInMillis(), date.getTimeInMillis());
		// The non-lenient parse rejects day 32 and month 13 instead of rolling them over.
		assertThrows(Exception.class, () -> VNPTUtils.convertStringToDate("32/13/2026 25:61:00", "DD/MM/YYYY HH:MI:SS", "GMT+7"));
	}
}
