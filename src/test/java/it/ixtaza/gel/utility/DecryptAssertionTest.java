/*
 * Tests the counter-file decryption tool end to end. Each test writes a pipe-separated KEY=VALUE
 * file into a temporary directory, runs DecryptAssertion.main on it with the test PKCS12 keystore,
 * and checks the _decrypted.txt file written beside it. Values are enveloped by encrypt for the
 * keystore's own certificate, so assertions compare plain or base64 text and never ciphertext.
 */
package it.ixtaza.gel.utility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.util.encoders.Base64;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class DecryptAssertionTest 
{
	/**
	 * Resolved against the working directory, so tests must run from the project root; its
	 * password is secret throughout.
	 */
	static final String P12 = "src/test/resources/sp.p12";

	@TempDir
	Path dir;

	@Test
	public void decryptsEveryEncryptedField() throws Exception 
	{
		Path counter = dir.resolve("SPID_GEL_Counter.txt");
		// Only CF and the four request and response fields are enveloped; DATA and NOTE stay plain
		// and must pass through unchanged.
		Files.write(counter, ("DATA=2026-12-12|CF=" + encrypt("RSSMRA80A01H501U") + "|NOTE=x|SHIB-REQ=" + encrypt("<req/>")
			+ "|IDPC-REQ=" + encrypt("<idpc-req/>") + "|SPID-RESP=" + encrypt("<resp/>") + "|IDPC-RESP=" + encrypt("<idpc-resp/>")).getBytes());

		DecryptAssertion.main(new String[] {counter.toString(), P12, "secret"});

		// CF comes back as plain text, while the four XML fields come back as base64 of their
		// decrypted bytes, in the original field order.
		assertEquals("DATA=2026-12-12|CF=RSSMRA80A01H501U|NOTE=x|SHIB-REQ=" + base64("<req/>") + "|IDPC-REQ=" + base64("<idpc-req/>")
			+ "|SPID-RESP=" + base64("<resp/>") + "|IDPC-RESP=" + base64("<idpc-resp/>"),
			Files.readString(dir.resolve("SPID_GEL_Counter_decrypted.txt")));
	}

	@Test
	public void tooFewArgumentsWritesNothing() throws Exception 
	{
		Path counter = dir.resolve("SPID_GEL_Counter.txt");
		Files.write(counter, ("CF=" + encrypt("RSSMRA80A01H501U")).getBytes());

		// With the password missing, main must return without throwing and create no output file.
		DecryptAssertion.main(new String[] {counter.toString(), P12});

		assertFalse(Files.exists(dir.resolve("SPID_GEL_Counter_decrypted.txt")));
	}

	// Busta CMS in base 64 per il certificato del keystore di test
	private static String encrypt(String content) throws Exception 
	{
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new FileInputStream(P12), "secret".toCharArray());
		CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
		// The envelope is addressed to the certificate under the keystore's first alias.
		generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator((X509Certificate) ks.getCertificate(ks.aliases().nextElement())));
		// AES-128-CBC with a fresh random content key, so identical input gives a different
		// envelope on each call.
		byte[] envelope = generator.generate(new CMSProcessableByteArray(content.getBytes(StandardCharsets.UTF_8)),
			new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).build()).getEncoded();
		return Base64.toBase64String(envelope);
	}

	/**
	 * Builds the expected form of the XML fields after decryption.
	 */
	private static String base64(String content) 
	{
		return Base64.toBase64String(content.getBytes(StandardCharsets.UTF_8));
	}
}
