/*
 * Checks that BaseSignFile.sign rethrows whatever performSign throws, unchanged, after the page's
 * user has been shown a message for it.
 */
package obnoZo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

import sun.security.pkcs11.wrapper.PKCS11Exception;
import torlaVik.Page;

public class BaseSignFileTest {

	/**
	 * The anonymous subclass's performSign always throws the given failure, so the test covers
	 * only how sign handles it.
	 */
	static BaseSignFile failingWith(IOException failure) {
		return new BaseSignFile() {
			@Override
			public void performSign() throws Exception {
				throw failure;
			}
		};
	}

	@Test
	void aLockedPinAndAnyOtherFailureAreShownAndStopTheSigning() throws Exception {
		Page page = new Page();
		// 0xA4 is the PKCS#11 CKR_PIN_LOCKED code; even as the cause of an IOException it yields
		// the locked-PIN message.
		IOException locked = new IOException("load failed", new PKCS11Exception(0xA4L, null));
		assertSame(locked, assertThrows(IOException.class, () -> failingWith(locked).sign()));
		IOException refused = new IOException("Connection refused");
		assertSame(refused, assertThrows(IOException.class, () -> failingWith(refused).sign()));
		// Any other failure is shown with its own message appended.
		assertEquals(List.of("Mã Pin của bạn đã bị khóa, mong bạn liên hệ với người quản trị để mở khóa token!",
				"Không thể ký được tệp tờ khai: Connection refused"), page.seen);
	}
}
