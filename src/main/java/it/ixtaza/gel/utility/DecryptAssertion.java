package it.ixtaza.gel.utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Scanner;

import org.bouncycastle.cms.CMSEnvelopedDataParser;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.Recipient;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;

public class DecryptAssertion 
{
	
	public static void main(String[] args) 
	{
		// With fewer than three arguments (counter file, p12 path, p12 password) only a message is
		// printed.
		if(args.length  < 3)
			System.out.println("Inserire gli argomenti richiesti");
		else
		{
			System.out.println("SPID_GEL_Counter file path: " + args[0]);
			System.out.println("P12 file path: " + args[1]);
			System.out.println("P12 password: ********");
			
			try 
			{
				// Aggiungo Provider Security
				Security.addProvider(new BouncyCastleProvider());
				
				// Ottengo i File gestiti dal main
		        File encrypted = new File(args[0]);
		        // The output is always written next to the input file, under a fixed name,
		        // replacing any existing file.
		        File decrypted = new File(encrypted.getAbsoluteFile().getParent() + File.separator + "SPID_GEL_Counter_decrypted.txt");
		        
		        // Ottengo la chiave privata
		        PrivateKey privateKey = getPrivateKey(new File(args[1]), args[2]);

		        // Decripto l'asserzione cifrata fornita da SPID
		        decrypt(privateKey, encrypted, decrypted);
		        
			}
			catch(Exception e)
			{
				// Any failure is only printed, and main still returns normally.
				e.printStackTrace();
			}
	        
		}
	}

	/**
	 * In questo metodo faccio lo split degli attributi codificati nel file di testo dato dall'utente, estraggo il contenuto cifrato, lo decripto e ricostruisco il file di
	 * testo con gli attributi decriptati.
	 * 
	 * @param privateKey			chiave privata con la quale decriptare il contenuto
	 * @param encrypted				file di testo da decriptare
	 * @param decryptedDestination	file di testo di destinazione
	 * @throws IOException
	 * @throws CMSException
	 */
	private static void decrypt(PrivateKey privateKey, File encrypted, File decryptedDestination) throws IOException, CMSException 
	{
		// The file is split into fields on '|'. String.split drops trailing empty fields, so a
		// trailing '|' is not written back.
		String[] spidData = new String(Files.readAllBytes(encrypted.toPath())).split("\\|");
		InputStream decryptedStream = null;
		Scanner s = null;
		PrintWriter out = null;
		try 
		{
			for(int i=0; i<spidData.length; i++)
			{
				if(spidData[i].startsWith("CF=") || 
				   spidData[i].startsWith("SHIB-REQ=") || 
				   spidData[i].startsWith("IDPC-REQ=") ||
				   spidData[i].startsWith("SPID-RESP=") ||
				   spidData[i].startsWith("IDPC-RESP="))
				{
					// The key keeps the '=' so that key.length() skips it. For "CF=abc", key is
					// "CF=" and the encrypted part is "abc".
					String key = spidData[i].substring(0, spidData[i].indexOf("=") + 1);				// Parte dell'attributo di SPID non da decriptare
					byte[] encryptedData = spidData[i].substring(key.length()).getBytes();						// Parte dell'attributo di SPID da decriptare
					CMSEnvelopedDataParser parser = new CMSEnvelopedDataParser(Base64.decode(encryptedData));	// Inizializzazione dell'oggetto che consente di parserizzare e decriptare la parte cifrata dell'attributo
					// Only the first recipient is used. An envelope with no recipients throws.
					RecipientInformation recInfo = getSingleRecipient(parser);									// Ottengo le informazioni del recipient
					Recipient recipient = new JceKeyTransEnvelopedRecipient(privateKey);						// Inizializzo il recipient con la chiave privata
					decryptedStream = recInfo.getContentStream(recipient).getContentStream();
					s = new Scanner(decryptedStream);
					// With "\A" as the delimiter, the Scanner returns the whole decrypted stream
					// as one token. An empty stream gives "".
					s.useDelimiter("\\A");		
					String decryptString = s.hasNext() ? s.next() : "";
					s.close();
					// CF is written back as plain decrypted text. The other four fields are
					// Base64-encoded again after decryption.
					if(spidData[i].startsWith("SHIB-REQ=") || 
					   spidData[i].startsWith("IDPC-REQ=") || 
					   spidData[i].startsWith("SPID-RESP=") ||
					   spidData[i].startsWith("IDPC-RESP="))
					{
						// L'attributo in questione lo riencodo in base 64 dopo averlo decriptato in modo tale da riottenere il contenuto dell'asserzione 					
						// in formato base 64
						decryptString = new String(Base64.encode(decryptString.getBytes()));
					}
					spidData[i] = key + decryptString;	// Ricostruisco l'attributo originale con il contenuto dell'attributo decriptato
				}
			}
			// Fields without one of the five prefixes are copied unchanged, in their original
			// order.
			StringBuilder builder = new StringBuilder();
			// Ricostruisco il contenuto del file con gli attributi modificati
			for (String sDecrypt : spidData) {
				builder.append("|" + sDecrypt);
			}
			String str = builder.toString();
			// Every field was prefixed with '|', so only the leading one is removed. For
			// ["a","b"], "|a|b" becomes "a|b".
			str = str.replaceFirst("\\|", "");										// Elimino il primo carattere ("|") dal contentuo del nuovo file
        	out = new PrintWriter(decryptedDestination.toPath().toString());
        	out.write(str);															// Scrivo il conteunot ottenuto sul file di destinazione
        	out.flush();
        	System.out.println(String.format("Decrypted '%s' to '%s'", encrypted.getAbsolutePath(), decryptedDestination.getAbsolutePath()));
		}
		finally
		{
			if(decryptedStream != null)
				decryptedStream.close();
			if(s != null)
				s.close();
			if(out != null)
				out.close();
		}
	}

	/**
	 * Metodo che ottiene la chiave privata dal keystore .p12
	 * 
	 * @param file			file keystore .p12
	 * @param password		password del keystore .p12
	 * @return				chiave privata
	 * @throws Exception
	 */
	private static PrivateKey getPrivateKey(File file, String password) throws Exception 
	{
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream fis = new FileInputStream(file))
		{
			ks.load(fis, password.toCharArray());
		}
	
		Enumeration<String> aliases = ks.aliases();
		// The key of the first alias is used, and it is read with the keystore password. An empty
		// keystore makes nextElement throw.
		String alias = aliases.nextElement();
		return (PrivateKey) ks.getKey(alias, password.toCharArray());
	}
	
	private static RecipientInformation getSingleRecipient(CMSEnvelopedDataParser parser) {
        Collection<RecipientInformation> recInfos = parser.getRecipientInfos().getRecipients();
        Iterator<RecipientInformation> recipientIterator = recInfos.iterator();
        if (!recipientIterator.hasNext())
            throw new RuntimeException("Could not find recipient");
        return recipientIterator.next();
    }
}
