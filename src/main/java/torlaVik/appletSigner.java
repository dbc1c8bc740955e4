/*
 * An applet whose JavaScript-callable methods sign a document with a certificate key and post the
 * result to a server by HTTP. Each entry point runs in a privileged block and hands its work to
 * BaseSignFile.sign() through performSign. A signing run builds an InitSigning from the hex
 * certificate serial and the applet parameters, gets a PIN in initSign (from a browser cookie or a
 * dialog), signs in performSignTKhai according to tkhaiFormat, and uploads the bytes. The statics
 * certSerial, domainAddress and continued, and the fields signer, tkhaiFormat and
 * selectedUploadFileName, carry state between calls, so javaScriptChooseFile normally runs before
 * the file-based sign and upload calls.
 */
package torlaVik;

import Util.Base64Utils;
import Util.VNPTUtils;

import java.applet.Applet;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivateKey;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import netscape.javascript.JSObject;

import ooxmlSignatureLib.OOXMLSigner;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;

import pdfsignature.PDFSigner;

import signature.TKhaiFormat;

import obnoZo.BaseSignFile;
import obnoZo.ConfigInfo;
import obnoZo.InitSigning;
import obnoZo.PINCodeDialog;

import xmlsignature.XmlSigner;

/**
 * Browser-embedded signer; every public javaScript* method is meant to be called from page script,
 * and all of them share the instance and static state below.
 */
public class appletSigner extends Applet {

    private InitSigning signer;
    private String pkcs11LibraryNameList;
    private String fileNameFieldName;
    private String dateSinging;
    private String timezoneSinging;
    private String tinValid;
    protected String versionHTKK = "310";
    /**
     * Holds a TKhaiFormat constant; TKHAI_SAI_DDANG marks a format not yet known, which
     * performSignTKhai then resolves from the content.
     */
    protected int tkhaiFormat;
    /**
     * Absolute path of the local file to sign or upload, set by chooseFileAction or read from the
     * page field in signingInfo.
     */
    protected String selectedUploadFileName;
    /**
     * Static, so it outlives a single call: the sign entry points set it, and loadConfig,
     * saveConfig and deleteConfig use it as the cookie name for the saved PIN.
     */
    public static String certSerial;
    public static String domainAddress;
    public static String data;
    /**
     * Once true, initSign skips the PIN dialog; only invisibleSigning sets it, and nothing here
     * sets it back to false.
     */
    public static boolean continued = false;
    /**
     * While true, signingInfo keeps selectedUploadFileName instead of reading it from the page
     * field.
     */
    public static boolean flag = false;
    private ConfigInfo configInfo;

    /**
     * The file chooser runs inside doPrivileged so the local file access uses the applet's own
     * permissions rather than those of the calling script.
     */
    public void javaScriptChooseFile() {
        AccessController.doPrivileged(new PrivilegedAction() {
            @Override
            public Object run() {
                chooseFileAction();
                return null;
            }
        });
    }

    /**
     * The statics are set before signing because initSign looks up and stores the PIN cookie under
     * appletSigner.certSerial, while signClient itself uses the parameters.
     */
    public void javaScriptSignTKhaiClient(String data, String certSerial, String domainAddress) throws Exception {
        AccessController.doPrivileged(new PrivilegedExceptionAction() {
            @Override
            public Object run() throws Exception {
                appletSigner.certSerial = certSerial;
                appletSigner.domainAddress = domainAddress;

                new BaseSignFile() {
                    @Override
                    public void performSign() throws Exception {
                        signClient(data, certSerial, domainAddress);
                    }
                }.sign();

                return null;
            }
        });
    }

    /**
     * invisibleSigning sets continued only after its first signClient, so the first call still
     * shows the PIN dialog and later calls reuse the saved PIN silently.
     */
    public void javaScriptSignTKhaiClientWithoutPass(String data, String certSerial, String domainAddress) throws Exception {
        AccessController.doPrivileged(new PrivilegedExceptionAction() {
            @Override
            public Object run() throws Exception {
                appletSigner.certSerial = certSerial;
                appletSigner.domainAddress = domainAddress;

                new BaseSignFile() {
                    @Override
                    public void performSign() throws Exception {
                        invisibleSigning(data, certSerial, domainAddress);
                    }
                }.sign();
                return null;
            }

        });

    }

    /**
     * data is a comma-separated list of Base64 documents; each is signed and uploaded on its own
     * in multiSign.
     */
    public void javaScriptMultiSignTKhaiClient(String data, String certSerial, String domainAddress) throws Exception {
        AccessController.doPrivileged(new PrivilegedExceptionAction() {
            @Override
            public Object run() throws Exception {
                appletSigner.certSerial = certSerial;
                appletSigner.domainAddress = domainAddress;

                new BaseSignFile() {
                    @Override
                    public void performSign() throws Exception {
                        multiSign(data, certSerial, domainAddress);
                    }
                }.sign();
                return null;
            }

        });

    }

    /**
     * Signs the local file in selectedUploadFileName, so javaScriptChooseFile (or the page field)
     * must have supplied a path first.
     */
    public void javaScriptSignTKhai(String certSerial, String domainAddress) throws Exception {
        AccessController.doPrivileged(new PrivilegedExceptionAction() {
            @Override
            public Object run() throws Exception {
                appletSigner.certSerial = certSerial;
                appletSigner.domainAddress = domainAddress;
                new BaseSignFile() {
                    @Override
                    public void performSign() throws Exception {
                        appletSigner.this.sign();
                    }
                }.sign();
                return null;
            }
        });
    }

    /**
     * Sets neither certSerial nor domainAddress, so it relies on values left by an earlier
     * javaScriptSign* call; with certSerial still null, signingInfo fails when it strips spaces
     * from it.
     */
    public void javaScriptSignBKe() throws Exception {
        AccessController.doPrivileged(new PrivilegedExceptionAction() {
            @Override
            public Object run() throws Exception {
                new BaseSignFile() {
                    @Override
                    public void performSign() throws Exception {
                        appletSigner.this.sign();
                    }
                }.sign();
                return null;
            }
        });
    }

    /**
     * Uploads the file chosen earlier; any failure, wrapped or not by doPrivileged, is logged and
     * shown as an error message rather than thrown to the page.
     */
    public void javaScriptUploadFile(String urlUpload) throws Exception {
        // Read outside the privileged block so the inner class sees a fixed path even if a later
        // call changes the field.
        final String uploadFile = selectedUploadFileName;
        try {
            AccessController.doPrivileged(new PrivilegedExceptionAction() {
                @Override
                public Object run() throws Exception {
                    upload(uploadFile, urlUpload);

                    JOptionPane.showMessageDialog(null, "Quá trình thực hiện nộp thành công!");
                    return null;
                }
            });
        } catch (Exception ex) {
            Logger.getLogger(appletSigner.class.getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(null, "Quá trình thực hiện nộp bị lỗi!");
        }
    }

    /**
     * Parameters are read once at start-up; the null layout means the applet places no components
     * automatically.
     */
    @Override
    public void init() {
        getParameters();
        this.setLayout(null);
    }

    /**
     * getParameter gives null for any parameter missing from the page, and these values go
     * unchecked into InitSigning and the date conversion.
     */
    private void getParameters() {
        fileNameFieldName = getParameter("fileNameFieldName");
        dateSinging = getParameter("dateSinging");
        timezoneSinging = getParameter("timezoneSinging");
        tinValid = getParameter("tinValid");
        pkcs11LibraryNameList = getParameter("pkcs11LibraryNameList");
    }

    /**
     * Prepares a fresh signer for one run; besides the serial it copies the applet parameters read
     * in init.
     */
    public void signingInfo(String certSerial) {

        JSObject browserWindow = JSObject.getWindow(this);
        // The field id comes from the fileNameFieldName parameter and is pasted into the evaluated
        // script as is.
        JSObject fileNameField = (JSObject) browserWindow.eval("document.getElementById('" + fileNameFieldName + "')");

        if (!flag) {
            selectedUploadFileName = (String) fileNameField.getMember("value");

        }

        // The certificate serial arrives as hex; the signer expects it in decimal
        String hex = certSerial.replace(" ", "");
        // Radix 16 parsing: "01 A2" becomes "01A2" and then 418; any non-hex character throws
        // NumberFormatException.
        BigInteger bi = new BigInteger(hex, 16);
        String decimalSerial = "" + bi;

        signer = new InitSigning();
        signer.setActiveCertSerialNumber(decimalSerial);
        signer.setPkcs11LibraryNameList(pkcs11LibraryNameList);
        signer.setTinValid(tinValid);
        signer.setDateSinging(dateSinging);
        signer.setTimezoneSinging(timezoneSinging);

    }

    /**
     * Only the last path element is sent as the file name; try-with-resources closes the stream
     * even though the inner upload closes it as well.
     */
    private void upload(String filePath, String urlUpload) throws Exception {
        String fileName = new File(filePath).getName();
        try (FileInputStream uploadFileReader = new FileInputStream(filePath)) {
            upload(uploadFileReader, fileName, urlUpload);
        }
    }

    /**
     * Sends the stream as the raw body of a single POST, naming the file only in the
     * Content-Disposition header.
     */
    private void upload(InputStream uploadFileReader, String fileName, String urlUpload) throws Exception {

        Logger.getLogger(appletSigner.class.getName()).log(Level.INFO, urlUpload);
        URL urlConnect = new URL(urlUpload);
        HttpURLConnection connection = (HttpURLConnection) urlConnect.openConnection();

        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setUseCaches(true);

        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "binary/octet-stream");
        connection.setRequestProperty("Content-Disposition", "form-data; filename=\"" + fileName + "\"");
        connection.connect();

        DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
        try {
            int numBytesToRead = 1024;
            int availableBytesToRead;
            // Copies in chunks of at most 1024 bytes while available() reports data, which for the
            // file and byte-array streams used here is the remaining length: 2500 bytes go as
            // 1024, 1024 and 452.
            while ((availableBytesToRead = uploadFileReader.available()) > 0) {
                byte[] bufferBytesRead = availableBytesToRead >= numBytesToRead ? new byte[numBytesToRead] : new byte[availableBytesToRead];
                uploadFileReader.read(bufferBytesRead);
                dos.write(bufferBytesRead);
                dos.flush();
            }
            uploadFileReader.close();
        } finally {
            if (dos != null) {
                dos.close();
            }
        }
        // The response is read only after the body stream is closed, which is when
        // HttpURLConnection sends the request.
        int responseCode = connection.getResponseCode();
        connection.disconnect();
        // Integer division keeps only the status class, so 200 to 299 pass and, for example, 302
        // gives 3 and throws.
        if (responseCode / 100 != 2) {
            throw new IOException("Máy chủ từ chối tệp tải lên, mã lỗi " + responseCode);
        }
    }

    /**
     * After the first successful client signing, later initSign calls stop asking for the PIN.
     */
    private void invisibleSigning(String fileData, String serialCustomer, String domainAddress) throws Exception {
        signClient(fileData, serialCustomer, domainAddress);
        continued = true;
    }

    /**
     * The PIN is asked once for the whole batch; an entry that is not Base64 is skipped without a
     * message, and a failure on one entry is shown and the loop moves on.
     */
    private void multiSign(String dataIn, String serialCustomer, String domainAddress) throws Exception {
        signingInfo(serialCustomer);
        initSign();
        String[] doc = Pattern.compile(",").split(dataIn);
        for (int i = 0; i < doc.length; i++) {
            if (Base64Utils.IsBase64(doc[i])) {
                byte[] unsigned = Base64Utils.base64Decode(doc[i]);
                try {
                    // Resetting to the undetermined format forces content detection for each
                    // entry, so the previous entry's format is not reused.
                    this.tkhaiFormat = TKhaiFormat.TKHAI_SAI_DDANG;
                    byte[] signedTKhai = performSignTKhai(unsigned, signer.getPrivateKey(), signer.getCertificateChain(), VNPTUtils.convertStringToDate(dateSinging, "DD/MM/YYYY HH:MI:SS", timezoneSinging), signer.getProvider());
                    InputStream inputStream = new ByteArrayInputStream(signedTKhai);
                    // Detected again from the signed bytes to pick the extension: PDF gets .pdf,
                    // XML gets .xml, and anything else, including a raw signature or OOXML, is
                    // sent as plain "ClientSigned".
                    this.tkhaiFormat = TKhaiFormat.getTKhaiFormatByContent(signedTKhai);
                    String fileName = "ClientSigned";
                    if (tkhaiFormat == TKhaiFormat.TKHAI_PDF) {
                        fileName = fileName + ".pdf";
                    } else if (tkhaiFormat == TKhaiFormat.TKHAI_XML) {
                        fileName = fileName + ".xml";
                    }

                    upload(inputStream, fileName, domainAddress);
                    JOptionPane.showMessageDialog(this, "Ký tệp tờ khai " + (i + 1) + "thành công!", "Thông báo", JOptionPane.INFORMATION_MESSAGE);

                } catch (Exception ex) {
                    Logger.getLogger(appletSigner.class.getName()).log(Level.SEVERE, null, ex);
                    JOptionPane.showMessageDialog(this, "Không thể ký được tệp tờ khai: " + (i + 1));
                }
            }

        }
    }

    /**
     * Signs the file on disk, writes the output beside it or over it (see signedFileName), then
     * uploads that output to domainAddress.
     */
    private void sign() throws Exception {
        signingInfo(certSerial);
        initSign();
        // tkhaiFormat here is the value chooseFileAction derived from the file name; only an
        // undetermined value leads to detection from content.
        performSignTKhai(selectedUploadFileName, signer.getPrivateKey(), signer.getCertificateChain(), VNPTUtils.convertStringToDate(dateSinging, "DD/MM/YYYY HH:MI:SS", timezoneSinging), signer.getProvider());
        upload(signedFileName(selectedUploadFileName), domainAddress);
        JOptionPane.showMessageDialog(null, "Ký tệp tờ khai thành công!");
    }

    /**
     * Builds the signer like signingInfo but without reading the page field, so no local file path
     * is involved.
     */
    private void signClient(String fileData, String serialCustomer, String addressDomain) throws Exception {
        signer = new InitSigning();
        String hex = serialCustomer.replace(" ", "");
        BigInteger bi = new BigInteger(hex, 16);
        String decimalSerial = "" + bi;
        signer.setActiveCertSerialNumber(decimalSerial);
        signer.setPkcs11LibraryNameList(pkcs11LibraryNameList);
        signer.setTinValid(tinValid);
        signer.setDateSinging(dateSinging);
        signer.setTimezoneSinging(timezoneSinging);

        // The PIN step runs before the input is checked, so a non-Base64 string is reported only
        // after the PIN prompt, and the method then returns without throwing.
        initSign();
        if (Base64Utils.IsBase64(fileData)) {
            byte[] unsignedFile = Base64Utils.base64Decode(fileData);
            this.tkhaiFormat = TKhaiFormat.TKHAI_SAI_DDANG;
            byte[] signedFile = performSignTKhai(unsignedFile, signer.getPrivateKey(), signer.getCertificateChain(), VNPTUtils.convertStringToDate(dateSinging, "DD/MM/YYYY HH:MI:SS", timezoneSinging), signer.getProvider());
            InputStream inputStream = new ByteArrayInputStream(signedFile);
            this.tkhaiFormat = TKhaiFormat.getTKhaiFormatByContent(signedFile);
            String fileName = "ClientSigned";
            if (tkhaiFormat == TKhaiFormat.TKHAI_PDF) {
                fileName = fileName + ".pdf";
            } else if (tkhaiFormat == TKhaiFormat.TKHAI_XML) {
                fileName = fileName + ".xml";
            }
            upload(inputStream, fileName, addressDomain);
            JOptionPane.showMessageDialog(null, "Ký tệp tờ khai thành công!", "Thông báo", JOptionPane.INFORMATION_MESSAGE);
        } else {
            JOptionPane.showMessageDialog(this, "Chuỗi đầu vào không đúng định dạng Base64", "Thông báo lỗi", JOptionPane.INFORMATION_MESSAGE);
        }

    }

    /**
     * Reads the whole file into memory, signs it and writes the result to the path chosen by
     * signedFileName.
     */
    private void performSignTKhai(String fileFullName, PrivateKey key, Certificate[] certChain, Calendar dateSinging, String providerName) throws Exception {
        byte[] byteTKhai = FileUtils.readFileToByteArray(new File(fileFullName));
        byte[] bytesignedTKhai = performSignTKhai(byteTKhai, key, certChain, dateSinging, providerName);
        Base64Utils.base64Encode(bytesignedTKhai);
        // For XML, OOXML and PDF the target is the input path itself, so the unsigned file is
        // replaced by the signed one.
        FileUtils.writeByteArrayToFile(new File(signedFileName(fileFullName)), bytesignedTKhai);
    }

    // Only a raw signature for an unknown format: the document stays and the signature goes beside it
    private String signedFileName(String fileFullName) {
        // Uses the format as resolved during signing: "a.xml" detected as XML is rewritten in
        // place, while an undetected format gives "a.xml.sig".
        return tkhaiFormat == TKhaiFormat.TKHAI_SAI_DDANG ? fileFullName + ".sig" : fileFullName;
    }

    /**
     * Picks the signer from tkhaiFormat, resolving it from the bytes first if it is still
     * undetermined; the method may thus change tkhaiFormat as a side effect.
     */
    private byte[] performSignTKhai(byte[] byteTKhai, PrivateKey key, Certificate[] certChain, Calendar dateSinging, String providerName) throws Exception {

        Logger.getLogger(appletSigner.class.getName()).log(Level.INFO, "tkhaiFormat " + tkhaiFormat);
        // A format set from the file name is kept even when the content would be detected
        // differently.
        if (tkhaiFormat == TKhaiFormat.TKHAI_SAI_DDANG) {
            tkhaiFormat = TKhaiFormat.getTKhaiFormatByContent(byteTKhai);
        }
        if (tkhaiFormat == TKhaiFormat.TKHAI_XML) {
            Logger.getLogger(appletSigner.class.getName()).log(Level.INFO, "SignXml");
            XmlSigner xmlSigner = new XmlSigner();
            // this.dateSinging is the raw string parameter; the Calendar argument of the same name
            // is used only by the PDF branch.
            return xmlSigner.signXmlContent(byteTKhai, key, certChain, this.dateSinging);
        } else if (tkhaiFormat == TKhaiFormat.TKHAI_XLSX || tkhaiFormat == TKhaiFormat.TKHAI_OPENXML) {
            Logger.getLogger(appletSigner.class.getName()).log(Level.INFO, "SignDocx");
            OOXMLSigner ooxmlSigner = new OOXMLSigner();
            // The OOXML signer receives no signing time or provider name.
            return ooxmlSigner.signOOXMLFile(byteTKhai, key, certChain);
        } else if (tkhaiFormat == TKhaiFormat.TKHAI_PDF) {
            PDFSigner pdfSigner = new PDFSigner();
            byte[] signedFileContent = pdfSigner.signPDFContent(dateSinging, byteTKhai, providerName, key, certChain);
            Logger.getLogger(appletSigner.class.getName()).log(Level.INFO, "AfterSignPDF");
            return signedFileContent;
        } else {
            // Unknown format: return only the raw signature over the content
            Signature signatureAlgorithm = Signature.getInstance("SHA1withRSA");
            // Only the key is used here; providerName and certChain play no part in the raw
            // signature.
            signatureAlgorithm.initSign(key);
            signatureAlgorithm.update(byteTKhai);
            return signatureAlgorithm.sign();
        }
    }

    /**
     * Stores the chosen path both in the field and in the page element so the page and later sign
     * or upload calls agree.
     */
    protected void chooseFileAction() {

        JSObject browserWindow = JSObject.getWindow(this);
        JSObject fileNameField = (JSObject) browserWindow.eval("document.getElementById('" + fileNameFieldName + "')");

        JFileChooser fileChooser = new JFileChooser();
        // Opens the chooser in the folder of the previous choice, if there was one.
        if (selectedUploadFileName != null) {
            File directory = new File(selectedUploadFileName).getParentFile();
            fileChooser.setCurrentDirectory(directory);
        }
        if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            selectedUploadFileName = fileChooser.getSelectedFile().getAbsolutePath();
            fileNameField.setMember("value", selectedUploadFileName);
        }
        // Runs even when the dialog is cancelled, so the format is derived again from the previous
        // path, which may still be null.
        tkhaiFormat = TKhaiFormat.getTKhaiFormatByFileName(selectedUploadFileName);
        System.out.println("tkhaiFormat - dev" + tkhaiFormat);
    }

    /**
     * File.length returns 0 when the file does not exist, so a missing file looks the same as an
     * empty one.
     */
    protected long getFileSize(String selectedUploadFileName) {

        File fs = new File(selectedUploadFileName);

        return fs.length();
    }

    // Reads the saved PIN for the current certificate from the browser cookie
    private ConfigInfo loadConfig() {

        ConfigInfo myConfig = null;
        String data = "";

        // The cookie name is the serial string exactly as the page passed it, spaces and all,
        // matching what saveConfig writes.
        final String search = certSerial + "=";
        final JSObject myBrowser = JSObject.getWindow(this);
        final JSObject myDocument = (JSObject) myBrowser.getMember("document");
        final String myCookie = (String) myDocument.getMember("cookie");

        if (null != myCookie && myCookie.length() > 0) {
            // Takes the first place where "serial=" appears in the cookie string.
            int offset = myCookie.indexOf(search);

            if (offset != -1) {
                offset += search.length();

                // The value runs to the next ';' or, for the last cookie, to the end of the
                // string.
                int end = myCookie.indexOf(";", offset);
                if (end == -1) {
                    end = myCookie.length();
                }

                data = myCookie.substring(offset, end);
                String savedPinCode = new String(Base64.decodeBase64(data));

                myConfig = new ConfigInfo();
                myConfig.setPinCode(savedPinCode.getBytes());
                myConfig.setSavePINCode(true);
            }
        }

        // Null means no cookie or no entry for this serial; initSign then starts from an empty
        // ConfigInfo.
        return myConfig;
    }

    /**
     * Must run after signer is created, since it stores the PIN settings in signer and opens the
     * token with the PIN.
     */
    private void initSign() throws Exception {
        configInfo = this.loadConfig();

        if (configInfo == null) {
            configInfo = new ConfigInfo();
        }
        // When continued is true the dialog is skipped and the PIN prefilled from the cookie, if
        // any, goes straight through.
        boolean isNotConfirmPin = continued;

        String tokenPin = null;
        if (configInfo.getPinCode() != null) {
            tokenPin = new String(configInfo.getPinCode());
        }

        PINCodeDialog pinDialog = new PINCodeDialog();
        pinDialog.setTokenPINCode(tokenPin);
        pinDialog.setSavePINCode(configInfo.isSavePINCode());
        try {
            if (!isNotConfirmPin) {
                pinDialog.setModal(true);
                pinDialog.setVisible(true);

                if (!PINCodeDialog.DIALOG_RESULT) {
                    throw new Exception();
                }
            }

            configInfo.setPinCode(pinDialog.getTokenPINCode().getBytes());
            configInfo.setSavePINCode(pinDialog.isSavePINCode());
            this.saveConfig(pinDialog.getTokenPINCode(), pinDialog.isSavePINCode());
        } catch (Throwable ex) {
            Logger.getLogger(appletSigner.class.getName()).log(Level.INFO, ex.getMessage());
            // Rethrows only when the dialog was shown and its result was false, ending the whole
            // signing run.
            if (!isNotConfirmPin && !PINCodeDialog.DIALOG_RESULT) {
                // The PIN dialog was cancelled or closed: stop the signing
                throw ex;
            }
        } finally {
            pinDialog.dispose();
        }

        // configInfo must hold a PIN by now: one typed in the dialog, one read from the cookie, or
        // one set before an error that was swallowed above.
        String pinCode = new String(configInfo.getPinCode());
        signer.setConfigInfo(configInfo);

        signer.initSign(pinCode);

    }

    /**
     * Saves the PIN in a cookie named by certSerial, Base64 encoded, valid for one month and for
     * the whole site; with saving turned off the cookie is removed.
     */
    private void saveConfig(String pinCode, boolean savePINCode) throws IOException {
        if (!savePINCode) {
            deleteConfig();
            return;
        }
        JSObject win = JSObject.getWindow(this);
        JSObject doc = (JSObject) win.getMember("document");
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, 1);
        // The expiry uses Date.toString, so its format depends on the JVM's locale rules rather
        // than on the cookie date standard.
        String cookieExpire = ("; expires=" + c.getTime().toString());
        String base64 = new String(Base64.encodeBase64(pinCode.getBytes()));
        String cookie = certSerial + "=" + base64 + cookieExpire + "; path=/";
        doc.setMember("cookie", cookie);
    }

    /**
     * Writes the same cookie with an empty value and an expiry one month in the past, which makes
     * the browser discard it.
     */
    private void deleteConfig() {
        System.out.println("delete cookie");
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, -1);
        String expires = ("; expires=" + c.getTime().toString());
        String expiredCookie = certSerial + "=" + expires + "; path=/";
        final JSObject myBrowser = JSObject.getWindow(this);
        final JSObject myDocument = (JSObject) myBrowser.getMember("document");
        myDocument.setMember("cookie", expiredCookie);
    }

}
