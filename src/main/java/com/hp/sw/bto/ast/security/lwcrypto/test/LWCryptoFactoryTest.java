package com.hp.sw.bto.ast.security.lwcrypto.test;

import com.hp.sw.bto.ast.security.lwcrypto.LWCrypto;
import com.hp.sw.bto.ast.security.lwcrypto.LWCryptoException;
import com.hp.sw.bto.ast.security.lwcrypto.LWCryptoFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Security;
import java.util.Properties;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Encrypts each text with the ciphers that a properties file describes, and decrypts it again.
 * Arguments: the properties file, the init data (password, encoded key or DPAPI entropy), texts.
 */
public class LWCryptoFactoryTest {
	public static void main(String[] args) {
		if (args.length < 3) {
			System.out.println("Usage: LWCryptoFactoryTest <properties file> <init data> <text>...");
			return;
		}
		Properties cryptoProperties = new Properties();
		try (InputStream in = new FileInputStream(args[0])) {
			cryptoProperties.load(in);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		// The jce sources use algorithms of the Bouncy Castle JCE provider.
		Security.addProvider(new BouncyCastleProvider());

		LWCrypto encrypter;
		LWCrypto decrypter;
		try {
			encrypter = LWCryptoFactory.generatePBECipher(cryptoProperties, args[1], true);
			decrypter = LWCryptoFactory.generatePBECipher(cryptoProperties, args[1], false);
		} catch (LWCryptoException e) {
			e.printStackTrace();
			return;
		}

		for (int i = 2; i < args.length; i++) {
			try {
				String encrypted = encrypter.encrypt(args[i]);
				System.out.println("Text: " + args[i]);
				System.out.println("Encrypted: " + encrypted);
				System.out.println("Decrypted: " + decrypter.decrypt(encrypted));
			} catch (LWCryptoException e) {
				e.printStackTrace();
			}
		}
	}
}
