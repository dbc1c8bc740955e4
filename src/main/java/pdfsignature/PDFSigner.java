package pdfsignature;

import java.io.ByteArrayOutputStream;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Calendar;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.lowagie.text.pdf.PdfStamper;

public class PDFSigner {

	/**
	 * Adds an approval signature (PKCS#7 with the chain and the signing time) computed through the
	 * named provider, so that a token key that never leaves the token can sign.
	 */
	public byte[] signPDFContent(Calendar signDate, byte[] pdf, String providerName, PrivateKey key, Certificate[] chain) throws Exception {
		ByteArrayOutputStream signedPdf = new ByteArrayOutputStream();
		PdfStamper stamper = PdfStamper.createSignature(new PdfReader(pdf), signedPdf, '\0');
		PdfSignatureAppearance appearance = stamper.getSignatureAppearance();
		// Must name a registered provider that can use the key, such as the token provider from
		// InitSigning.
		appearance.setProvider(providerName);
		// No CRLs are embedded.
		appearance.setCrypto(key, chain, null, PdfSignatureAppearance.WINCER_SIGNED);
		appearance.setSignDate(signDate);
		// Closing computes the signature and writes the output; until then signedPdf is empty.
		stamper.close();
		return signedPdf.toByteArray();
	}
}
