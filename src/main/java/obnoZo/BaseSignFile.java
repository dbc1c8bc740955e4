/*
 * Wraps a subclass's signing step with error handling. sign() runs performSign(), logs any
 * failure, shows a Swing message dialog and rethrows. The exception is for the token's wrong-PIN
 * and wrong-PIN-length errors, where sign() calls itself again so the user can re-enter the PIN.
 * getRootCause walks the cause chain so token errors are found even when wrapped inside an
 * IOException.
 */
package obnoZo;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import sun.security.pkcs11.wrapper.PKCS11Exception;

import torlaVik.appletSigner;

public abstract class BaseSignFile {
	/**
	 * Catch order matters: FileNotFoundException is an IOException, so it must come first to get
	 * its own message. Anything that is not an Exception is wrapped in a new Exception, so callers
	 * see only the declared type.
	 */
	public void sign() throws Exception {
		try {
			performSign();
		} catch (FileNotFoundException ex) {
			Logger.getLogger(appletSigner.class.getName()).log(Level.SEVERE, null, ex);
			JOptionPane.showMessageDialog(null, "Không thể ký được tệp tờ khai do không tìm thấy hay đang được sử dụng bởi chương trình khác: ",
                    "Thông báo lỗi", JOptionPane.INFORMATION_MESSAGE);
			throw ex;
		} catch (IOException ex) {
			Logger.getLogger(appletSigner.class.getName()).log(Level.SEVERE, null, ex);
			// The PKCS11 error sits at the end of the cause chain; for example, an IOException
			// caused by a PKCS11Exception yields the PKCS11Exception.
			if (getRootCause(ex) instanceof PKCS11Exception) {
				PKCS11Exception pkcs11Ex = (PKCS11Exception) getRootCause(ex);
				if (pkcs11Ex.getErrorCode() == 0xA0L) {
					Logger.getLogger(InitSigning.class.getName()).log(Level.SEVERE, null, ex);
					// This branch does not rethrow, so sign() returns normally once a later
					// attempt succeeds; each failed attempt nests one more call.
					JOptionPane.showMessageDialog(null, "Số Pin của token bạn nhập không đúng!");
					// Cho nhap lai
					sign();
				}
				else if (pkcs11Ex.getErrorCode() == 0xA2L) {
					Logger.getLogger(InitSigning.class.getName()).log(Level.SEVERE, null, ex);
					JOptionPane.showMessageDialog(null, "Độ dài mã pin PIN không đúng!");
					sign();
				}
				else if (pkcs11Ex.getErrorCode() == 0xA4L) {
					Logger.getLogger(InitSigning.class.getName()).log(Level.INFO, null, ex);
					JOptionPane.showMessageDialog(null, "Mã Pin của bạn đã bị khóa, mong bạn liên hệ với người quản trị để mở khóa token!");
					throw ex;
				}
				else {
					// A blank message is not shown, but the exception is still rethrown.
					if (ex.getMessage() != null && !ex.getMessage().trim().equalsIgnoreCase("")) {
						JOptionPane.showMessageDialog(null, "Không thể ký được tệp tờ khai: " + ex.getMessage(),
								"Thông báo lỗi", JOptionPane.INFORMATION_MESSAGE);
					}
					throw ex;
				}
			} else {
				JOptionPane.showMessageDialog(null, "Không thể ký được tệp tờ khai: " + ex.getMessage(),
						"Thông báo lỗi", JOptionPane.INFORMATION_MESSAGE);
				throw ex;
			}
		} catch (Exception ex) {
			Logger.getLogger(appletSigner.class.getName()).log(Level.SEVERE, null, ex);
			if (ex.getMessage() != null && !ex.getMessage().trim().equalsIgnoreCase("")) {
				JOptionPane.showMessageDialog(null, "Không thể ký được tệp tờ khai: " + ex.getMessage(),
						"Thông báo lỗi", JOptionPane.INFORMATION_MESSAGE);
			}
			throw ex;
		} catch (Throwable ex) {
			Logger.getLogger(appletSigner.class.getName()).log(Level.SEVERE, null, ex);
			throw new Exception(ex);
		}
	}

	/**
	 * Returns the last non-null cause, the argument itself when it has no cause, or null for null
	 * input.
	 */
	public static Throwable getRootCause(Throwable throwable) {    
        Throwable cause = throwable;
        if(cause != null)
        {
	        while(cause.getCause() != null)
	        {
	            cause = cause.getCause();
	        }
        }
        return cause; 
    }
	
	public abstract void performSign() throws Exception;
}
