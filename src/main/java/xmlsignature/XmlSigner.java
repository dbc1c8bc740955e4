/*
 * Signs an XML document given as bytes and returns the signed document as bytes. signXmlContent
 * parses the input and picks a signing layout from the name of a top-level node. It then builds
 * one enveloped XML signature with the caller's private key and first certificate, and serializes
 * the whole DOM back out. The sigTime field carries the signing time from the call into the second
 * layout, where it becomes a signed property.
 */
package xmlsignature;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.URIReference;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureProperties;
import javax.xml.crypto.dsig.SignatureProperty;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.ExcC14NParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.crypto.dsig.spec.XPathFilter2ParameterSpec;
import javax.xml.crypto.dsig.spec.XPathFilterParameterSpec;
import javax.xml.crypto.dsig.spec.XPathType;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.jcp.xml.dsig.internal.dom.XMLDSigRI;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds the signing time string between setSigTime and its use inside signXmlContent, so one
 * instance should not sign two documents at the same time.
 */
public class XmlSigner {

	/**
	 * The empty default is written into DateTimeStamp only if signXmlContent is given an empty
	 * string; the second layout is the only reader.
	 */
	private String sigTime = "";

	public void setSigTime(String sigTime) {
		this.sigTime = sigTime;
	}

	/**
	 * Recognised layouts are signed in place in the parsed DOM, and the serialized DOM is
	 * returned. For any other root the document is parsed and re-serialized unsigned. chain must
	 * hold at least one entry, and chain[0] must be an X509Certificate whose key matches key.
	 * Because both layouts use rsa-sha1, key must be an RSA key.
	 */
	public byte[] signXmlContent(byte[] xmlContent, PrivateKey key,Certificate [] chain, String stringTime) throws Exception {
		// set thời gian ký
		setSigTime(stringTime);
		
		// Parse the XML content into a namespace-aware DOM
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory
				.newInstance();
		// The javax.xml.crypto DOM API locates ds: elements by namespace, so a parser that is not
		// namespace-aware would break signing.
		dbFactory.setNamespaceAware(true);
		// do not resolve external entities or DTDs
		dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		dbFactory.setExpandEntityReferences(false);
		// Any parse error propagates to the caller as an exception.
		Document doc = dbFactory.newDocumentBuilder().parse(
				new ByteArrayInputStream(xmlContent));
		
		// 0 means unrecognised, 1 means an HSoThueDTu or DKyThueDTu root, and 2 means a DATA root;
		// any other value falls to the default case and leaves the document unsigned.
		int type = 0;// dung de phan loai dang xml
		for(int i = 0; i <doc.getChildNodes().getLength(); i++) {
			// xml Mau 01
			if(doc.getChildNodes().item(i) != null && ("HSoThueDTu".equals(doc.getChildNodes().item(i).getNodeName()) ||"DKyThueDTu".equals(doc.getChildNodes().item(i).getNodeName()))) {
				type = 1;
				break;
			}
			
		}
		// This scan runs after the first one, so if both kinds of name appear among the top-level
		// nodes, type ends as 2.
		for(int i = 0; i <doc.getChildNodes().getLength(); i++) {
			// xml Mau 02
			if(doc.getChildNodes().item(i) != null && ("DATA".equals(doc.getChildNodes().item(i).getNodeName()))) {
				type = 2;
				break;
			}
			
		}
		switch(type){		
		case 1:		
		// The jsr106Provider system property can name another Provider class; it is created
		// through its no-argument constructor and must extend Provider, or the cast throws.
		String providerName = System.getProperty("jsr106Provider",
				"org.jcp.xml.dsig.internal.dom.XMLDSigRI");
		XMLSignatureFactory sigFactory = XMLSignatureFactory.getInstance(
				"DOM", (Provider) Class.forName(providerName).newInstance());

		// start sign
		Node nodeToSign = null;
		String referenceURI = null;
	
		// Only the last path segment is used later, and it is searched anywhere in the document by
		// tag name, not as a rooted path.
		String xPath_data = "/HSoThueDTu/HSoKhaiThue";
		String xPath_sign = "/HSoThueDTu/CKyDTu";
		// xét đối tượng có thể nằm trong 2 thẻ HSoThueDTu hoặc DKyThueDTu
		if("DKyThueDTu".equals(doc.getDocumentElement().getNodeName())){
			xPath_data = "/DKyThueDTu/DKyThue";
			xPath_sign = "/DKyThueDTu/CKyDTu";
		}
		if(null == xPath_data) {
			throw new Exception("Không tìm thấy node qua PATH: " + xPath_data);
		}
		String elemData[] = xPath_data.split("/");// tach cac tag trong PATH
		if(null == elemData) {
			throw new Exception("Không tìm thấy node qua PATH: " + xPath_data);
		}
		String nodeDataSig = elemData[elemData.length - 1];//lay element cuoi cung trong PATH

		// The first element in document order with this tag becomes the signed node.
		NodeList nodes = doc.getElementsByTagName(nodeDataSig);//tim qua PATH PATH truyen vao
		if (nodes.getLength() > 0) {
			nodeToSign = nodes.item(0);
			if (null == nodeToSign) {
				throw new Exception("Không tìm thấy node qua PATH: " + xPath_data);
			}
// lay ID cua node can ky
			NamedNodeMap atts = nodeToSign.getAttributes();
			// The attribute name must be exactly "id" in lower case; the value found becomes the
			// fragment of the reference URI.
			for (int i = 0; atts != null && i < atts.getLength(); i++) {
				String attName = null == atts.item(i) ? null : atts.item(i).getNodeName();
				if ("id".equals(attName)) {
					referenceURI = atts.item(i).getTextContent();
				}
			}
// neu ID bang null (BCO Khong co) thi tao ID
			if (atts != null && (null == referenceURI || "".equals(referenceURI))) {
				Attr att = doc.createAttribute("id");
				referenceURI = "_NODE_TO_SIGN";
				att.setValue(referenceURI);
				atts.setNamedItem(att);
			}
		
		//tim nodesxPath_sign, node chua chu ky
		if(null == xPath_sign) {
			throw new Exception("Không tìm thấy node qua PATH: " + xPath_sign);
		}
		String eleName[] = xPath_sign.split("/");//lay cac tag tu trong PATH
		if(null == eleName) {
			throw new Exception("Không tìm thấy node qua PATH: " + xPath_sign);
		}
		String elementParentSign = eleName[eleName.length - 1];//lay tag cuoi cung lam phan tu ky
		
		NodeList nodesxPath_sign = doc.getElementsByTagName(elementParentSign);//tim node qua path xPath_sign
		// For "/HSoThueDTu/CKyDTu" the split gives ["", "HSoThueDTu", "CKyDTu"]. Index 0 is
		// skipped, index 1 appends a new CKyDTu (index 1+1=2) under the first HSoThueDTu, and
		// index 2 re-queries, so nodesxPath_sign ends holding the new element.
		if(nodesxPath_sign.getLength() < 1) {//neu ko ton tai element thi tao moi
			
			int lengthPath = eleName.length;//so tag trong path
			for(int i = 0; i< lengthPath;i++) {
// tim element tuong ung TAG theo PATH, roi tao moi phan tu trong do
				if(null == eleName[i] || "".equals(eleName[i])) continue;
				nodesxPath_sign = doc.getElementsByTagName(eleName[i]);
				Element elementParent = (Element)nodesxPath_sign.item(0);
				if(i < lengthPath - 1) {//khong lam voi TAG phan tu
					Element element = doc.createElement(eleName[i+i]);
					elementParent.appendChild(element);
				}
			}
		}
		
		// The signature element is appended as the last child of this node.
		Node sigParent = nodesxPath_sign.item(0);
		
		PublicKey publicKey = chain[0].getPublicKey();

// ---------- xong phen khai bao ID
//-----------------Phan ky -----//

		referenceURI = "#" + referenceURI;
		// A same-document fragment reference; the enveloped-signature transform drops the
		// Signature element when digesting, in case it ends up inside the signed node.
		Reference ref = sigFactory.newReference(
				referenceURI,
				sigFactory.newDigestMethod("http://www.w3.org/2000/09/xmldsig#sha1", null),
				Collections
						.singletonList(sigFactory
								.newTransform(
										"http://www.w3.org/2000/09/xmldsig#enveloped-signature",
										(TransformParameterSpec) null)), null,
				null);


// Create the KeyInfo containing the KeyValue and the X509Data.
		KeyInfoFactory keyInfoFactory = sigFactory.getKeyInfoFactory();
		List<Object> x509Content = new ArrayList<Object>();
		
		// X509Data carries the signer's subject name plus the certificate, and KeyValue carries
		// the bare public key.
		x509Content
				.add(((X509Certificate) chain[0]).getSubjectX500Principal().getName());
		x509Content.add(chain[0]);
		X509Data x509Data = keyInfoFactory.newX509Data(x509Content);
		KeyValue keyValue = keyInfoFactory.newKeyValue(publicKey);
		KeyInfo keyInfo = keyInfoFactory.newKeyInfo(Arrays.asList(new XMLStructure[]{keyValue,
				x509Data}));

		DOMSignContext dsc = new DOMSignContext(key, sigParent);

		// Without this registration the "id" attribute is not a DOM ID type, because no DTD or
		// schema declares it, and the "#id" reference would fail to resolve while signing.
		dsc.setIdAttributeNS((Element) nodeToSign, null, "id");

		
		SignedInfo signedInfo = sigFactory
				.newSignedInfo(
						sigFactory
								.newCanonicalizationMethod(
										"http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments",
										(C14NMethodParameterSpec) null),
						sigFactory
								.newSignatureMethod(
										"http://www.w3.org/2000/09/xmldsig#rsa-sha1",
										null), Collections.singletonList(ref));
		
		// An empty prefix writes the signature elements in the default namespace, with no ds:
		// prefix.
		dsc.putNamespacePrefix("http://www.w3.org/2000/09/xmldsig#", "");
// Create the XMLSignature and sign it.
		XMLSignature signature = sigFactory.newXMLSignature(signedInfo,
				keyInfo);
		signature.sign(dsc);

		break;
		}
		// Reached only when no element matches the data tag, because a successful signing leaves
		// the switch at the break above.
		throw new Exception("Không tìm thấy node qua PATH: " + xPath_data);
		
			case 2:
		
		//---Begin phan ky cho xml mau 02 ---
		
		//Thuc hien ky cho DKY_NTHUE,TDOI_TKHOAN,TBAO_NGUNG,CHUNGTU//
		//tim ND can ky
		NodeList nodes1 = doc.getElementsByTagName("DKY_NTHUE");
 		NodeList nodes2 = doc.getElementsByTagName("TDOI_TKHOAN");
		NodeList nodes3 = doc.getElementsByTagName("TBAO_NGUNG");
		NodeList nodes4 = doc.getElementsByTagName("CHUNGTU");
		//Vi tri ky
		String pathSignFinal = "";
		String pathSignPosition = "";
		
		// The checks run in order, so a later match overrides an earlier one; with CHUNGTU
		// present, NDUNG_CTU is the content and the signature goes into the first CHUNGTU whatever
		// else is present. If none match, both names stay empty and the expressions become "//".
		if(nodes1.getLength()>0){
			pathSignFinal = "DKY_NTHUE";
			pathSignPosition = "DKY_NTHUE_NH";
		}
		if(nodes2.getLength()>0){
			pathSignFinal = "TDOI_TKHOAN_NT";
			pathSignPosition = "TDOI_TKHOAN";
		}
		if(nodes3.getLength()>0){
			pathSignFinal = "TBAO_NGUNG_NT";
			pathSignPosition = "TBAO_NGUNG";
		}
		if(nodes4.getLength()>0){
			pathSignFinal = "NDUNG_CTU";
			pathSignPosition = "CHUNGTU";
		}
		String signPathntdt = "//" + pathSignFinal;
		String signPathntdtposition = "//" + pathSignPosition;
		
		
		String providerNamentdt = System.getProperty("jsr106Provider",
				"org.jcp.xml.dsig.internal.dom.XMLDSigRI");
		XMLSignatureFactory sigFactoryntdt = XMLSignatureFactory.getInstance(
				"DOM", (Provider) Class.forName(providerNamentdt).newInstance());
		List listTransformntdt = null; 
		TransformParameterSpec paramntdt = null;
		XPathFactory factoryntdt = XPathFactory.newInstance();
		XPath xpathntdt = factoryntdt.newXPath();
		XPathExpression exprntdt = xpathntdt.compile(signPathntdt);
		// compile xpath
		XPath xpathntdtposition = factoryntdt.newXPath();
		XPathExpression exprntdtposition = xpathntdtposition.compile(signPathntdtposition);
		//list element ky
		NodeList nodesntdt = (NodeList) exprntdt.evaluate(doc,	XPathConstants.NODESET);
		NodeList nodesntdtPosition = (NodeList) exprntdtposition.evaluate(doc,XPathConstants.NODESET);
		// No content element means nothing to sign, so signing stops with an exception.
		if (nodesntdt.getLength() < 1) {
			System.out.println("Không tìm thấy node qua PATH: " + signPathntdt);
			throw new Exception("Không tìm thấy node qua PATH: " + signPathntdt);
		}
		// For "//NDUNG_CTU", lastIndexOf("/") is 1, so this yields "ancestor-or-self::NDUNG_CTU".
		// That selects the element itself and everything beneath it.
		String pathntdt = "ancestor-or-self::" + signPathntdt.substring(signPathntdt.lastIndexOf("/") + 1);
		// The empty URI makes the transforms start from the whole document, and the XPath filter
		// then narrows it to the content element.
		String referenceURIntdt = "";// URI rong: tham chieu toan bo tai lieu
		Transform transformntdt = null;
		listTransformntdt = Collections.synchronizedList(new ArrayList());
		transformntdt = sigFactoryntdt.newTransform(
				"http://www.w3.org/TR/1999/REC-xpath-19991116",
				new XPathFilterParameterSpec(pathntdt));
		// XPath filter transform
		listTransformntdt.add(transformntdt);
		List xpathsntdt = new ArrayList();
		// INTERSECT keeps only the nodes the expression selects, so the digest covers just the
		// content element's subtree.
		xpathsntdt.add(new XPathType(pathntdt, XPathType.Filter.INTERSECT));
		listTransformntdt = Collections.synchronizedList(new ArrayList());
		transformntdt = sigFactoryntdt.newTransform(
				"http://www.w3.org/2002/06/xmldsig-filter2",
				new XPathFilter2ParameterSpec(xpathsntdt));
		// XPath Filter 2.0 transform
		listTransformntdt.add(transformntdt);
		// "#default" asks exclusive canonicalization to treat the default namespace as inclusive.
		// The same parameter object is reused below for the SignedInfo canonicalization.
		List prefixntdt = Collections.synchronizedList(new ArrayList());
		prefixntdt.add("#default");
		paramntdt = new ExcC14NParameterSpec(prefixntdt);
		transformntdt = sigFactoryntdt.newTransform(
				"http://www.w3.org/2001/10/xml-exc-c14n#WithComments",
				paramntdt);
		// exclusive c14n with comments transform
		listTransformntdt.add(transformntdt);

		X509Certificate certntdt = (X509Certificate) chain[0];
		PublicKey publicKeyntdt = certntdt.getPublicKey();
		
		Reference refntdt = sigFactoryntdt.newReference
		(referenceURIntdt,
				sigFactoryntdt.newDigestMethod("http://www.w3.org/2000/09/xmldsig#sha1",null), listTransformntdt, null, null);
		
		// This points at the SignatureProperty whose Id is "TimeSignature", built below inside the
		// signature's Object, so the signing time is covered by the signature too.
		Reference refDate = sigFactoryntdt.newReference("#TimeSignature",
				sigFactoryntdt.newDigestMethod("http://www.w3.org/2000/09/xmldsig#sha1",null));
		
		// Create a reference list for signedInfo
		List reflist = new ArrayList();
		reflist.add(refntdt); // add reference data
		reflist.add(refDate); // add reference Date
		
		SignedInfo signedInfontdt = sigFactoryntdt.newSignedInfo(sigFactoryntdt
						.newCanonicalizationMethod(
								"http://www.w3.org/2001/10/xml-exc-c14n#WithComments",
								(C14NMethodParameterSpec) paramntdt),
						sigFactoryntdt.newSignatureMethod(
										"http://www.w3.org/2000/09/xmldsig#rsa-sha1",
										null), reflist);
		
		// signing time as a signature property
		Element dateTimeStamp = doc.createElement("DateTimeStamp");
		// Spaces, slashes and colons are stripped from the time, so "a/b c:d" becomes "abcd".
		dateTimeStamp.setTextContent(sigTime.replace(" ", "").replace("/", "").replace(":", ""));
		
		DOMStructure domObject = new DOMStructure(dateTimeStamp);
		
		// The target "signatureProperties" matches the Id given to the Signature element when it
		// is created below.
		SignatureProperty sigProperty = sigFactoryntdt.newSignatureProperty(Collections.singletonList(domObject),
				"signatureProperties", "TimeSignature");
		
		SignatureProperties sigProperties = sigFactoryntdt.newSignatureProperties
				(Collections.singletonList(sigProperty), null);
		
		XMLObject timeStampObj = sigFactoryntdt.newXMLObject
				(Collections.singletonList(sigProperties), null, null, null);

// Create the KeyInfo containing the KeyValue and the X509Data.
		KeyInfoFactory keyInfoFactoryntdt = sigFactoryntdt.getKeyInfoFactory();
		List x509Contentntdt = new ArrayList();
		x509Contentntdt.add(certntdt.getSubjectX500Principal().getName());
		x509Contentntdt.add(certntdt);
		X509Data x509Datantdt = keyInfoFactoryntdt.newX509Data(x509Contentntdt);
		KeyValue keyValuentdt = keyInfoFactoryntdt.newKeyValue(publicKeyntdt);
		KeyInfo keyInfontdt = keyInfoFactoryntdt.newKeyInfo(Arrays.asList(new XMLStructure[]{keyValuentdt, x509Datantdt}));
		
		 // The signature is appended to the first CHUNGTU-style position node; if none exists the
		 // parent is null, and DOMSignContext rejects it with a NullPointerException.
		 DOMSignContext dscntdt = new DOMSignContext(key, nodesntdtPosition.item(0));
		 // Each dereference call builds a factory on XMLDSigRI and uses its default dereferencer,
		 // so URI resolution does not depend on the provider chosen by jsr106Provider.
		 dscntdt.setURIDereferencer(new URIDereferencer() {
			@Override
			public Data dereference(URIReference uriReferencentdt, XMLCryptoContext contextntdt)
					throws URIReferenceException {
				XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM", new XMLDSigRI());
				return fac.getURIDereferencer().dereference(uriReferencentdt, contextntdt);
			}
		});
// Create the XMLSignature, but don't sign it yet
		XMLSignature signaturentdt = sigFactoryntdt.newXMLSignature(signedInfontdt,	keyInfontdt, 
				Collections.singletonList(timeStampObj), "signatureProperties", null);

// Marshal, generate, and sign the enveloped signature.
		signaturentdt.sign(dscntdt);
		break;
		// An unrecognised root leaves the DOM unchanged; it is still serialized below.
		default:
		break;
		}

		// Output the signed document to a byte array
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// An identity Transformer copies the DOM, including any signature just added, into the
		// output stream.
		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer trans = tf.newTransformer();
		trans.transform(new DOMSource(doc), new StreamResult(os));
		os.flush();
		return os.toByteArray();
	}
}
