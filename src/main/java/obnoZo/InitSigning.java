/*
 * Picks the signing key from PKCS#11 tokens. For each library in the semicolon-separated list it
 * gets one shared provider, logs in with the PIN through a keystore load, and takes the first key
 * entry whose X.509 certificate serial, as a decimal string, equals the active serial. That
 * certificate must carry the taxpayer code in its subject and be valid at the signing date. The
 * setters must be called before initSign, and the getters are read afterwards.
 */
package obnoZo;

import Util.VNPTUtils;

import java.security.AuthProvider;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Finds, on the tokens of the PKCS#11 libraries, the key whose certificate has the active serial,
 * after logging in with the PIN.
 */
public class InitSigning {

	// One SunPKCS11 provider a library for the whole applet: a key only signs through the provider that loaded it
	private static final Map<String, AuthProvider> PROVIDERS = new HashMap<>();

	/**
	 * Compared with BigInteger.toString(), so it must be the serial in decimal, not hex.
	 */
	private String activeCertSerialNumber;
	private String pkcs11LibraryNameList;
	/**
	 * Null or empty skips the taxpayer code check.
	 */
	private String tinValid;
	/**
	 * Read as DD/MM/YYYY HH:MI:SS in the zone named by timezoneSinging, or in the default zone
	 * when that is null.
	 */
	private String dateSinging;
	private String timezoneSinging;
	private ConfigInfo configInfo;
	/**
	 * The key, chain and provider stay null until a search succeeds, and they keep their earlier
	 * values when a later initSign fails.
	 */
	private PrivateKey privateKey;
	private Certificate[] certificateChain;
	/**
	 * A Signature for the key must be created with this provider name.
	 */
	private String provider;

	public void initSign(String pin) throws Exception {
		for (String library : pkcs11LibraryNameList.split(";")) {
			KeyStore keyStore;
			AuthProvider tokenProvider;
			try {
				// A library that cannot be loaded fails here and is skipped. A wrong PIN fails
				// later, in load, and is not caught, so it ends the whole search.
				tokenProvider = getTokenProvider(library.trim());
				keyStore = KeyStore.getInstance("PKCS11", tokenProvider);
				// the PIN is checked at every signing, not only at the first
				tokenProvider.logout();
			} catch (GeneralSecurityException | ProviderException ex) {
				Logger.getLogger(InitSigning.class.getName()).log(Level.INFO, "Bỏ qua thư viện " + library + ": " + ex);
				continue;
			}
			// A wrong PIN throws an IOException whose root cause is a PKCS11Exception.
			keyStore.load(null, pin.toCharArray());
			for (String alias : Collections.list(keyStore.aliases())) {
				Certificate certificate = keyStore.getCertificate(alias);
				if (keyStore.isKeyEntry(alias) && certificate instanceof X509Certificate
						&& ((X509Certificate) certificate).getSerialNumber().toString().equals(activeCertSerialNumber)) {
					// A failing check throws at once instead of trying other aliases or libraries.
					checkCertificate((X509Certificate) certificate);
					// No password is passed because the load has already logged the token in.
					privateKey = (PrivateKey) keyStore.getKey(alias, null);
					certificateChain = keyStore.getCertificateChain(alias);
					provider = tokenProvider.getName();
					return;
				}
			}
		}
		// Reached when no library has a matching key entry, including when every library was
		// skipped.
		throw new Exception("Không tìm thấy chứng thư số có số serial " + activeCertSerialNumber + " trên token!");
	}

	private void checkCertificate(X509Certificate certificate) throws Exception {
		if (tinValid != null && !tinValid.isEmpty() && !certificate.getSubjectX500Principal().getName().contains(tinValid)) {
			throw new Exception("Chứng thư số không phải của người nộp thuế có mã số thuế " + tinValid + "!");
		}
		try {
			// A date that cannot be parsed throws its own exception past this catch; only a
			// certificate that is expired or not yet valid gets the message below.
			certificate.checkValidity(VNPTUtils.convertStringToDate(dateSinging, "DD/MM/YYYY HH:MI:SS", timezoneSinging).getTime());
		} catch (CertificateException ex) {
			throw new Exception("Chứng thư số không còn hiệu lực tại thời điểm ký " + dateSinging + "!");
		}
	}

	private static synchronized AuthProvider getTokenProvider(String library) {
		AuthProvider tokenProvider = PROVIDERS.get(library);
		if (tokenProvider == null) {
			// The leading -- makes configure read the text as the configuration itself. The name
			// follows the map size (token0, token1, ...), so each library gets its own provider
			// name.
			tokenProvider = (AuthProvider) Security.getProvider("SunPKCS11")
					.configure("--name=token" + PROVIDERS.size() + "\nlibrary=" + library);
			Security.addProvider(tokenProvider);
			PROVIDERS.put(library, tokenProvider);
		}
		return tokenProvider;
	}

	public void setActiveCertSerialNumber(String activeCertSerialNumber) {
		this.activeCertSerialNumber = activeCertSerialNumber;
	}

	public void setPkcs11LibraryNameList(String pkcs11LibraryNameList) {
		this.pkcs11LibraryNameList = pkcs11LibraryNameList;
	}

	public void setTinValid(String tinValid) {
		this.tinValid = tinValid;
	}

	public void setDateSinging(String dateSinging) {
		this.dateSinging = dateSinging;
	}

	public void setTimezoneSinging(String timezoneSinging) {
		this.timezoneSinging = timezoneSinging;
	}

	public void setConfigInfo(ConfigInfo configInfo) {
		this.configInfo = configInfo;
	}

	public PrivateKey getPrivateKey() {
		return privateKey;
	}

	public Certificate[] getCertificateChain() {
		return certificateChain;
	}

	public String getProvider() {
		return provider;
	}
}
