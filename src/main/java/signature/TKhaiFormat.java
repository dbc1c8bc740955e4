package signature;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.helpers.DefaultHandler;

/** The kinds of declaration file the applet signs, told by the file name or by the content. */
public class TKhaiFormat {
	public static final int TKHAI_SAI_DDANG = 0;
	public static final int TKHAI_XML = 1;
	public static final int TKHAI_PDF = 2;
	public static final int TKHAI_XLSX = 3;
	public static final int TKHAI_OPENXML = 4;

	public static int getTKhaiFormatByFileName(String fileName) {
		String name = fileName == null ? "" : fileName.toLowerCase();
		if (name.endsWith(".xml")) {
			return TKHAI_XML;
		} else if (name.endsWith(".pdf")) {
			return TKHAI_PDF;
		} else if (name.endsWith(".xlsx")) {
			return TKHAI_XLSX;
		} else if (name.endsWith(".docx")) {
			return TKHAI_OPENXML;
		}
		return TKHAI_SAI_DDANG;
	}

	public static int getTKhaiFormatByContent(byte[] content) {
		if (content == null) {
			return TKHAI_SAI_DDANG;
		}
		if (startsWith(content, "%PDF")) {
			return TKHAI_PDF;
		}
		if (startsWith(content, "PK\u0003\u0004")) {
			return getPackageFormat(content);
		}
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			// do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.newSAXParser().parse(new ByteArrayInputStream(content), new DefaultHandler());
			return TKHAI_XML;
		} catch (Exception ex) {
			return TKHAI_SAI_DDANG;
		}
	}

	// An Office Open XML package: a zip with [Content_Types].xml; a workbook keeps its parts under xl/
	private static int getPackageFormat(byte[] content) {
		boolean openXml = false;
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(content))) {
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
				if (entry.getName().startsWith("xl/")) {
					return TKHAI_XLSX;
				}
				openXml |= entry.getName().equals("[Content_Types].xml");
			}
		} catch (Exception ex) {
			return TKHAI_SAI_DDANG;
		}
		return openXml ? TKHAI_OPENXML : TKHAI_SAI_DDANG;
	}

	private static boolean startsWith(byte[] content, String prefix) {
		byte[] start = prefix.getBytes(StandardCharsets.ISO_8859_1);
		return content.length >= start.length && Arrays.equals(Arrays.copyOf(content, start.length), start);
	}
}
