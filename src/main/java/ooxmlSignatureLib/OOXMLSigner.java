package ooxmlSignatureLib;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.xml.crypto.dsig.dom.DOMSignContext;

import org.apache.jcp.xml.dsig.internal.dom.DOMSignedInfo;
import org.apache.poi.ooxml.util.DocumentHelper;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.poifs.crypt.dsig.SignatureConfig;
import org.apache.poi.poifs.crypt.dsig.SignatureInfo;

public class OOXMLSigner {

	/** Returns the Office Open XML package (xlsx, docx) with an Office digital signature of the key and chain. */
	public byte[] signOOXMLFile(byte[] pkg, PrivateKey key, Certificate[] chain) throws Exception {
		List<X509Certificate> certificates = new ArrayList<>();
		for (Certificate certificate : chain) {
			// Every chain entry must be X.509, or this cast throws.
			certificates.add((X509Certificate) certificate);
		}
		SignatureConfig signatureConfig = new SignatureConfig();
		signatureConfig.setKey(key);
		signatureConfig.setSigningCertificateChain(certificates);
		// The caller's bytes are only read; the signed package is returned as a new array.
		try (OPCPackage opcPackage = OPCPackage.open(new ByteArrayInputStream(pkg))) {
			SignatureInfo signatureInfo = new SignatureInfo();
			signatureInfo.setSignatureConfig(signatureConfig);
			signatureInfo.setOpcPackage(opcPackage);
			// POI's own confirmSignature signs through SunRsaSign, which cannot use a key that stays on the
			// token: the canonical SignedInfo is signed here through the key's own provider
			DOMSignContext signContext = signatureInfo.createXMLSignContext(DocumentHelper.createDocument());
			DOMSignedInfo signedInfo = signatureInfo.preSign(signContext);
			ByteArrayOutputStream canonicalSignedInfo = new ByteArrayOutputStream();
			signedInfo.canonicalize(signContext, canonicalSignedInfo);
			// Only RSA keys fit here. The digest part comes from the config, so it agrees with the
			// digest named in SignedInfo.
			Signature signature = Signature.getInstance(signatureConfig.getDigestAlgo().ecmaString + "withRSA");
			signature.initSign(key);
			// Exactly the canonical SignedInfo bytes are signed, as a verifier canonicalizes them
			// the same way.
			signature.update(canonicalSignedInfo.toByteArray());
			// postSign takes the signature value Base64-encoded.
			signatureInfo.postSign(signContext, Base64.getEncoder().encodeToString(signature.sign()));
			ByteArrayOutputStream signedPackage = new ByteArrayOutputStream();
			opcPackage.save(signedPackage);
			return signedPackage.toByteArray();
		}
	}
}
