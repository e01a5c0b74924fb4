/*
 * Builds an LWPKI from Properties that describe a classpath JKS keystore, with the keystore
 * password as init data. It then calls the instance in order: certificate lookup by a missing
 * alias, by dukeKey and by default, verification of the default certificate, public-key alias
 * lookup under four aliasGenerationMethod values, and finally private-key retrieval. Each
 * LWCryptoException prints its trace and ends main, because later steps use the instance or
 * certificate made earlier.
 */
package com.hp.sw.bto.ast.security.lwcrypto.test;

import com.hp.sw.bto.ast.security.lwcrypto.LWCryptoException;
import com.hp.sw.bto.ast.security.lwcrypto.LWPKI;
import com.hp.sw.bto.ast.security.lwcrypto.LWPKIFactory;

import java.security.Key;
import java.security.cert.Certificate;
import java.util.Properties;

public class LWPKIFactoryTest {
	public static void main(String[] args) {
		
		// defaultAliasName is set to the same alias fetched explicitly below, so the explicit and
		// default lookups can be compared; aliasGenerationMethod is overwritten later to compare
		// alias strategies.
		Properties pkiProperties = new Properties();
		pkiProperties.put("keyStoreType", "jks");
        pkiProperties.put("keyStoreFileName", "java.keystore");
        pkiProperties.put("lookForKeyStoreInClasspath", "true");
        pkiProperties.put("defaultAliasName", "dukeKey");
        pkiProperties.put("aliasGenerationMethod", "certificateIssuer");
 
        String privateKeyPassword = "PRIVATE_KEY_PASSWORD";
        // Passed to the factory as its init data; the private key's own password is kept separate
        // and is used only at the end.
        String initData = "KEYSTORE_PASSWORD";
        LWPKI pkiInstance;
        
        try {
			pkiInstance = LWPKIFactory.getLWPKIInstance(pkiProperties, initData);
		} catch (LWCryptoException e) {
			e.printStackTrace();
			return;
		}
        
        
        Certificate cert;
		try {
			// Checks the not-found case: if the lookup returns null instead of throwing, string
			// concatenation prints the word null.
			cert = pkiInstance.getCertificate("UnexistingCertificateAlias");
		} catch (LWCryptoException e) {
			e.printStackTrace();
			return;
		}
        System.out.println("The result for retrieving UnexistingCertificateAlias: " + cert);
        
        try {
			cert = pkiInstance.getCertificate("dukeKey");
		} catch (LWCryptoException e) {
			e.printStackTrace();
			return;
		}
        System.out.println("dukeKey certificate retrived successfullly:\n" + cert.toString());
        
        try {
			cert = pkiInstance.getCertificate();
		} catch (LWCryptoException e) {
			e.printStackTrace();
			return;
		}
        System.out.println("default certificate retrived successfullly:\n" + cert);
		
        boolean validationResult;
		try {
			// Verifies the certificate from the default lookup; the message calls it dukeKey
			// because defaultAliasName points there.
			validationResult = pkiInstance.verify(cert);
		} catch (LWCryptoException e) {
			e.printStackTrace();
			return;
		}
        System.out.println("Certificate dukeKey validation result: " + validationResult );
        
        
        String publicKeyAlias;
        try {
			publicKeyAlias = pkiInstance.getPublicKeyAlias("dukeKey");
		} catch (LWCryptoException e) {
			e.printStackTrace();
			return;
		}
        System.out.println("public certificate alias for private key dukeKey: " + publicKeyAlias);
        
        // Properties.put replaces the previous method value, and a new instance is built from the
        // same object, so each getPublicKeyAlias call below runs under the new setting.
        pkiProperties.put("aliasGenerationMethod", "certificateOwner");
        try {
			pkiInstance = LWPKIFactory.getLWPKIInstance(pkiProperties, initData);
		} catch (LWCryptoException e) {
			e.printStackTrace();
			return;
		}
        
        try {
			publicKeyAlias = pkiInstance.getPublicKeyAlias("dukeKey");
		} catch (LWCryptoException e) {
			e.printStackTrace();
			return;
		}
        System.out.println("public certificate alias for private key dukeKey: " + publicKeyAlias);

        pkiProperties.put("aliasGenerationMethod", "certificateSerialNumber");
        try {
			pkiInstance = LWPKIFactory.getLWPKIInstance(pkiProperties, initData);
		} catch (LWCryptoException e) {
			e.printStackTrace();
			return;
		}
        
        try {
			publicKeyAlias = pkiInstance.getPublicKeyAlias("dukeKey");
		} catch (LWCryptoException e) {
			e.printStackTrace();
			return;
		}
        System.out.println("public certificate alias for private key dukeKey: " + publicKeyAlias);

        pkiProperties.put("aliasGenerationMethod", "privateKeyAlias");
        try {
			pkiInstance = LWPKIFactory.getLWPKIInstance(pkiProperties, initData);
		} catch (LWCryptoException e) {
			e.printStackTrace();
			return;
		}
        
        try {
			publicKeyAlias = pkiInstance.getPublicKeyAlias("dukeKey");
		} catch (LWCryptoException e) {
			e.printStackTrace();
			return;
		}
        System.out.println("public certificate alias for private key dukeKey: " + publicKeyAlias);
        
        
        
        Key privateKey;
        try {
			// Uses the last instance, the one built with privateKeyAlias, and passes the key's own
			// password rather than the keystore init data.
			privateKey = pkiInstance.getPrivateKey("dukeKey", privateKeyPassword);
		} catch (LWCryptoException e) {
			e.printStackTrace();
			return;
		}
        System.out.println("privateKey dukeKey: " + privateKey);
        
	}
}
