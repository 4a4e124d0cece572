package it.ixtaza.gel.utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bouncycastle.util.encoders.Hex;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XMLSignatureGenerator 
{
	
    public static void main(String[] args) throws Exception 
    {
    	XMLSignatureGenerator xmlG = new XMLSignatureGenerator();
    	    	
    	try
    	{
    		// Controlli sugli argomenti
			if(args.length  < 3)
			{
				// With fewer than three arguments (metadata path, p12 path, p12 password) nothing
				// is signed.
				System.out.println("Inserire gli argomenti richiesti");
			}
			else
			{
				System.out.println("Metadata file path: " + args[0]);
				System.out.println("P12 file path: " + args[1]);
				System.out.println("P12 password: ********");
				
				// Firma l'XML
				xmlG.makeEnvelopedSignature(args[0], args[1], args[2]);
			}
    	}
    	catch (Exception ex) {ex.printStackTrace();}
	}
    
    /**
     * Firma l'XML data,
     * @param xmlToSign 	: Path da firmare
     * @param pathP12 		: Keystore key store
     * @param passwordP12 	: Password del key store
     * @throws Exception 
     */

    public void makeEnvelopedSignature(String xmlToSign, String pathP12, String passwordP12) throws Exception 
    {
    	// An empty or null path or password is rejected before any file is opened.
    	if ((xmlToSign == null) || (xmlToSign.length() == 0)) throw new Exception("File path to sign is null");
    	if ((pathP12 == null) || (pathP12.length() == 0))
    	{
    	    throw new Exception("p12 path is null");
    	}
    	else
    	{
	    	if ((passwordP12 == null) || (passwordP12.length() == 0)) throw new Exception("p12 password is null");
    	}
	    	
        // Crea un'istanza della factory
    	String providerName = System.getProperty("jsr105Provider", "org.jcp.xml.dsig.internal.dom.XMLDSigRI");
    	// The provider class comes from the jsr105Provider system property and is created
    	// reflectively, so it needs a public no-argument constructor.
    	XMLSignatureFactory xmlSignatureFactory = XMLSignatureFactory.getInstance("DOM", (Provider) Class.forName(providerName).newInstance());
    	    	
    	// Digest SHA-256 per la Reference
    	DigestMethod dm = xmlSignatureFactory.newDigestMethod(DigestMethod.SHA256, null);
        
        // Transform per la firma enveloped
        Transform tm = xmlSignatureFactory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null);   
        
        // Genero l'ID da inserire come attributo dell'entity descriptor
        String generatedID = generateID();
        
        // Create a Reference to the whole document (indicated by the ID)
        Reference reference = xmlSignatureFactory.newReference(
        	"#" + generatedID, 
        	dm, 
        	Collections.singletonList(tm), 
        	null, 
        	null);
           
        // Create the CanonicalizationMethod for the signature (inclusive C14N)
        CanonicalizationMethod cm = xmlSignatureFactory.newCanonicalizationMethod(
        	CanonicalizationMethod.INCLUSIVE, 
        	(C14NMethodParameterSpec) null);

        // Create the SignatureMethod for the signature, specificato algoritmo SHA 256 e RSA
        SignatureMethod sm = xmlSignatureFactory.newSignatureMethod(SignatureMethod.RSA_SHA256, null);

        // Ottengo il keystore .p12
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
	    try (FileInputStream fis = new FileInputStream(pathP12))
	    {
	    	keyStore.load(fis, passwordP12.toCharArray());
	    }
	    
	    // Ottengo l'alias
	    Enumeration<String> en = keyStore.aliases();
	    // The loop prints every alias and keeps the last one. An empty keystore leaves "", which
	    // ends in the exception below.
	    String alias = "";
	    while (en.hasMoreElements()) 
	    {
	    	alias = en.nextElement();
	        System.out.println("alias " + alias);
	    }
	    
	    // Ottengo la chiave privata
	    PrivateKey userCertPrivateKey = (PrivateKey) keyStore.getKey(alias, passwordP12.toCharArray());
            	        	
    	// Ottengo il certificato lanciando un'eccezione del cert non lo trova
	    X509Certificate userCertificate = (X509Certificate) keyStore.getCertificate(alias);
	    // Both the certificate and the private key are required. Either one missing stops the
	    // signing.
	    if ((userCertificate == null) || (userCertPrivateKey==null)) 
	    {
	    	System.out.println("Alias " + alias + " does not exist, user Cert is null");
	    	throw new Exception("Alias " + alias + " does not exist, user Cert is null");
        } 
	    
        // Create the KeyInfo containing X509Data.
        KeyInfoFactory keyInfoFactory = xmlSignatureFactory.getKeyInfoFactory();
        X509Data x509Data = keyInfoFactory.newX509Data(Collections.singletonList(userCertificate));
        
        // Ottengo la chiave pubblica
        PublicKey userCertPublicKey = keyStore.getCertificate(alias).getPublicKey();
        System.out.println(userCertPublicKey.toString());
        
        // Salvo la chiave pubblica
        KeyValue kv = keyInfoFactory.newKeyValue(userCertPublicKey);    
        
        // Creo l'oggetto keyInfo
        ArrayList al = new ArrayList();
        al.add(x509Data); 
        al.add(kv);
        // KeyInfo carries the certificate (X509Data) first, then the bare public key (KeyValue).
        KeyInfo keyInfo = keyInfoFactory.newKeyInfo(al);

        // Create the SignedInfo
        SignedInfo signedInfo = xmlSignatureFactory.newSignedInfo(
        	cm, 
        	sm,
        	Collections.singletonList(reference));
        
        // Creazione di un nuovo documento
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness is required for DOM signing and for the qualified-name lookups
        // below.
        dbf.setNamespaceAware(true);
        // Disabilito le entità esterne
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        dbf.setExpandEntityReferences(false);
        Document document;
        try (FileInputStream fis = new FileInputStream(xmlToSign))
        {
        	document = dbf.newDocumentBuilder().parse (fis);
        }

        // Ottengo l'elemento al quale aggiungere l'attributo id
        Element element = document.getDocumentElement();              
        
        // Cerco e inserisco l'ID all'interno dell'elemento entitydescriptor
        element.setAttributeNS(null, "ID", generatedID);
        
        // Ottengo l'ID inserito
        Attr idAttr = element.getAttributeNode("ID");
        
        // Imposto che l'ID è un IDAttribute
        element.setIdAttributeNode(idAttr, true);
        
        System.out.println("xmlSignContext dal nodo: " + element.getNodeName());
        
        // Create a DOMSignContext and specify the RSA PrivateKey and
        // location of the resulting XMLSignature's parent element
        XMLSignContext xmlSignContext = new DOMSignContext(userCertPrivateKey, element);
                       
        // Create the XMLSignature
        XMLSignature signature = xmlSignatureFactory.newXMLSignature(signedInfo, keyInfo);
         
        // Sign the document
        signature.sign(xmlSignContext);
        
        File file = new File(xmlToSign).getAbsoluteFile();
        // The output name is fixed and placed in the input's directory, so an earlier result is
        // replaced.
        String xmlSigned = file.getParent() + File.separator + "sign-metadata.xml";
        OutputStream os = new FileOutputStream(xmlSigned);
        
        // Sposto la firma prima dell'SPSSODescriptor
        Node signatureNode = document.getElementsByTagName("Signature").item(0);
        Node spSSODescriptor = element.getElementsByTagName("md:SPSSODescriptor").item(0);
        element.insertBefore(signatureNode, spSSODescriptor);
        
        // Output the resulting document
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        // This is a plain identity transformer. Inclusive C14N keeps whitespace, so re-indenting
        // the output would change the digested content and break the signature.
        Transformer trans = transformerFactory.newTransformer();      
        try (os)
        {
        	trans.transform(new DOMSource(document), new StreamResult(os));
        }

        System.out.println("Metadata generated: " + file.getParent() +  File.separator + "sign-metadata.xml");
        System.out.println("GenEnveloped Done");
    }
    
    /**
     * 16 random bytes become 32 hex characters, prefixed with "_", for 33 characters in all. The
     * underscore keeps the value a valid XML ID, since an ID may not start with a digit.
     */
    private String generateID() 
    {
    	byte[] buf = new byte[16];
    	SecureRandom sr = new SecureRandom();
    	sr.nextBytes(buf);
    	return "_".concat(new String(Hex.encode(buf)));
	}

}
