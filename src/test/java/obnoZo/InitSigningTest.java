/*
 * Runs InitSigning against the SoftHSM2 token named in the page's params. The library list always
 * starts with a missing library, so every test also covers skipping one.
 */
package obnoZo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.Signature;

import org.junit.jupiter.api.Test;

import sun.security.pkcs11.wrapper.PKCS11Exception;
import torlaVik.Page;

/** InitSigning on the SoftHSM2 token, with the page's params unless a test changes one. */
public class InitSigningTest {

	/**
	 * The hex serial is turned into decimal because initSign compares decimal strings; for
	 * example, 0badc0de becomes 195936478.
	 */
	static InitSigning signer(String serialHex, String tin, String date) throws Exception {
		InitSigning signer = new InitSigning();
		signer.setActiveCertSerialNumber(new BigInteger(serialHex, 16).toString());
		signer.setPkcs11LibraryNameList("/nonexistent/libtoken.so;" + Page.params().getProperty("pkcs11LibraryNameList"));
		signer.setTinValid(tin);
		signer.setDateSinging(date);
		signer.setTimezoneSinging("GMT+7");
		return signer;
	}

	@Test
	void findsTheKeyOfTheSerialPassingOverALibraryThatCannotBeLoaded() throws Exception {
		// The tax code matches the token certificate and the date falls inside its validity, so
		// every check passes.
		InitSigning signer = signer(Page.SERIAL, "0100109106", "12/12/2026 09:30:00");
		signer.initSign(Page.PIN);
		assertEquals(Page.CERTIFICATE, signer.getCertificateChain()[0]);
		// The key is used through the provider that loaded it; the signature is then verified with
		// the certificate's public key on the default providers.
		Signature signature = Signature.getInstance("SHA256withRSA", signer.getProvider());
		signature.initSign(signer.getPrivateKey());
		signature.update(new byte[] {1});
		byte[] signed = signature.sign();
		signature = Signature.getInstance("SHA256withRSA");
		signature.initVerify(Page.CERTIFICATE);
		signature.update(new byte[] {1});
		assertTrue(signature.verify(signed));
	}

	/**
	 * The second signer still fails after a good login because initSign logs out before loading.
	 * 0xA0 is the PKCS#11 CKR_PIN_INCORRECT code.
	 */
	@Test
	void wrongPinReachesTheCallerAsPkcs11ExceptionA0EvenAfterARightOne() throws Exception {
		signer(Page.SERIAL, null, "12/12/2026 09:30:00").initSign(Page.PIN);
		IOException refused = assertThrows(IOException.class, () -> signer(Page.SERIAL, null, "12/12/2026 09:30:00").initSign("999999"));
		// The PKCS#11 error sits at the root of the IOException's cause chain.
		assertEquals(0xA0L, ((PKCS11Exception) BaseSignFile.getRootCause(refused)).getErrorCode());
	}

	@Test
	void refusesAnUnknownSerialAnotherTaxCodeAndADateOutsideTheCertificate() throws Exception {
		// With no alias matching, the search ends in the final "not found" exception.
		Exception unknown = assertThrows(Exception.class, () -> signer("0badc0de", null, "12/12/2026 09:30:00").initSign(Page.PIN));
		assertTrue(unknown.getMessage().startsWith("Không tìm thấy chứng thư số"), unknown.getMessage());
		// A tax code absent from the subject is refused, and the message names that code.
		Exception otherTaxpayer = assertThrows(Exception.class, () -> signer(Page.SERIAL, "0300000001", "12/12/2026 09:30:00").initSign(Page.PIN));
		assertTrue(otherTaxpayer.getMessage().contains("0300000001"), otherTaxpayer.getMessage());
		// the certificate is valid from 01/01/2026 in the zone of the machine that made it
		Exception expired = assertThrows(Exception.class, () -> signer(Page.SERIAL, null, "30/12/2025 09:30:00").initSign(Page.PIN));
		// The date is read at GMT+7, before the start of the certificate's validity.
		assertTrue(expired.getMessage().contains("hiệu lực"), expired.getMessage());
	}
}
