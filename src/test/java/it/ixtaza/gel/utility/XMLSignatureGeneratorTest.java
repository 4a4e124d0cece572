/*
 * Tests the metadata signer. One test signs a minimal SAML EntityDescriptor through
 * XMLSignatureGenerator.main, then checks the written sign-metadata.xml for an added root ID, the
 * Signature's position and cryptographic validity against the keystore certificate. The other test
 * checks the argument guards of makeEnvelopedSignature by their exception messages.
 */
package it.ixtaza.gel.utility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XMLSignatureGeneratorTest 
{
	static final String P12 = "src/test/resources/sp.p12";

	@TempDir
	Path dir;

	@Test
	public void signsMetadataBeforeSPSSODescriptor() throws Exception 
	{
		Path metadata = dir.resolve("metadata.xml");
		Files.writeString(metadata, "<md:EntityDescriptor xmlns:md=\"urn:oasis:names:tc:SAML:2.0:metadata\" entityID=\"https://sp.test/\">"
			+ "<md:SPSSODescriptor protocolSupportEnumeration=\"urn:oasis:names:tc:SAML:2.0:protocol\"/></md:EntityDescriptor>");

		XMLSignatureGenerator.main(new String[] {metadata.toString(), P12, "secret"});

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed both for finding Signature by its namespace and for
		// validating it.
		dbf.setNamespaceAware(true);
		Document document = dbf.newDocumentBuilder().parse(dir.resolve("sign-metadata.xml").toFile());
		Element root = document.getDocumentElement();
		String id = root.getAttribute("ID");
		// The generator must add an ID made of an underscore followed by 32 lowercase hex digits.
		assertTrue(id.matches("_[0-9a-f]{32}"), id);
		// Without a schema the parser does not treat ID as an ID attribute, so it is registered
		// here; otherwise the #id reference could not be resolved during validation.
		root.setIdAttribute("ID", true);
		Element signature = (Element) document.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
		assertEquals(root, signature.getParentNode());
		// The signature must be a direct child of the root, placed right before SPSSODescriptor.
		assertEquals("md:SPSSODescriptor", signature.getNextSibling().getNodeName());

		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new FileInputStream(P12), "secret".toCharArray());
		DOMValidateContext context = new DOMValidateContext(ks.getCertificate(ks.aliases().nextElement()).getPublicKey(), signature);
		XMLSignature xmlSignature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context);
		// The single reference points at the root's ID, so the signature covers the whole
		// EntityDescriptor.
		assertEquals("#" + id, ((Reference) xmlSignature.getSignedInfo().getReferences().get(0)).getURI());
		assertTrue(xmlSignature.validate(context));
	}

	@Test
	public void refusesMissingArguments() 
	{
		XMLSignatureGenerator xmlG = new XMLSignatureGenerator();
		// An empty file path is rejected with the same message as a null one, and an empty
		// password likewise.
		assertEquals("File path to sign is null", assertThrows(Exception.class, () -> xmlG.makeEnvelopedSignature("", P12, "secret")).getMessage());
		assertEquals("p12 path is null", assertThrows(Exception.class, () -> xmlG.makeEnvelopedSignature("metadata.xml", null, "secret")).getMessage());
		assertEquals("p12 password is null", assertThrows(Exception.class, () -> xmlG.makeEnvelopedSignature("metadata.xml", P12, "")).getMessage());
	}
}
