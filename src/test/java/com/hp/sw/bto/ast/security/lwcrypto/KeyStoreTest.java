/*
 * Drives the jceKeyStorage cipher source, LWSignature and LWPKI against key stores loaded from the
 * class path. keyStorage and rsaStorage build cipher configurations, signature builds an
 * LWSignature over java.keystore, and pki configures an LWPKI over the same store. Each test
 * creates fresh instances through these helpers rather than sharing them. An LWSignature must be
 * put into sign or verify mode with initSign or initVerify before sign or verify is called, and
 * signatureRefusesTheWrongOrder checks that any other order is refused.
 */
package com.hp.sw.bto.ast.security.lwcrypto;

import static com.hp.sw.bto.ast.security.lwcrypto.PBECipherTest.assertPBERoundTrip;
import static com.hp.sw.bto.ast.security.lwcrypto.PBECipherTest.props;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Properties;

import org.junit.Test;

/**
 * Jobs 9, 12 and 13: keys, signatures and certificates from the key stores under src/test/resources.
 */
public class KeyStoreTest {
    /**
     * Store and private-key passwords; they must match those the resource stores were created
     * with.
     */
    static final String STORE_PASSWORD = "KEYSTORE_PASSWORD";
    static final String KEY_PASSWORD = "PRIVATE_KEY_PASSWORD";

    /**
     * Every store-backed configuration shares the two passwords and varies only the type, the
     * store resource and the alias, which lets keyStorageRefusesWhatItCannotLoad break one of them
     * at a time.
     */
    static Properties keyStorage(String type, String store, String alias) {
        return props("cryptoSource", "jceKeyStorage", "keyStoreType", type, "keyStoreLocation", store,
                "keyStoreLookInClassPath", "true", "keyStorePassword", STORE_PASSWORD, "keyStoreCipherAlias", alias,
                "keyStoreAliasPassword", KEY_PASSWORD);
    }

    @Test
    public void keyStorageKeysRoundTrip() throws Exception {
        Properties aes = keyStorage("JCEKS", "secret.jceks", "aesKey");
        aes.setProperty("jcePBECryptoAlgorithm", "AES/ECB/PKCS5Padding");
        // The init data is null because the key comes from the store alias, not from a password.
        assertPBERoundTrip(aes, null);

        assertPBERoundTrip(rsaStorage(), null);
    }

    static Properties rsaStorage() {
        Properties rsa = keyStorage("jks", "java.keystore", "dukeKey");
        rsa.setProperty("jcePBECryptoAlgorithm", "RSA/ECB/PKCS1Padding");
        // asymmetricBlockCipher is set together with an RSA transformation, so the key pair stored
        // under dukeKey does the encryption.
        rsa.setProperty("cipherType", "asymmetricBlockCipher");
        return rsa;
    }

    @Test
    public void aFailedEncryptionKeepsTheTextOutOfItsMessages() throws Exception {
        // 7 characters times 40 is 280 bytes, more than one PKCS#1 v1.5 block can carry, which is
        // at most the modulus length minus 11 bytes (for example 245 bytes for a 2048-bit key).
        String text = "secret ".repeat(40); // more than one RSA block holds
        try {
            LWCryptoFactory.generatePBECipher(rsaStorage(), null, true).encrypt(text);
            fail("encrypted more than one RSA block");
        } catch (LWCryptoException e) {
            // Walks the whole cause chain, so a message wrapped at any depth that echoes the
            // plaintext fails the test.
            for (Throwable t = e; t != null; t = t.getCause()) {
                assertFalse(String.valueOf(t.getMessage()), String.valueOf(t.getMessage()).contains("secret"));
            }
        }
    }

    @Test
    public void keyStorageRefusesWhatItCannotLoad() {
        // Each entry breaks one setting: a store resource that does not exist, an alias the store
        // lacks, and a key-store type no provider knows.
        Properties[] refused = {
            keyStorage("jks", "missing.keystore", "dukeKey"),
            keyStorage("jks", "java.keystore", "noSuchAlias"),
            keyStorage("NoSuchType", "java.keystore", "dukeKey"),
        };
        for (Properties p : refused) {
            try {
                LWCryptoFactory.generatePBECipher(p, null, false);
                fail("accepted " + p);
            } catch (LWCryptoException expected) {
            }
        }
    }

    static LWSignature signature() throws LWCryptoException {
        // The store password is given here to open the store; the private-key password is supplied
        // later, to initSign.
        return LWCryptoFactory.generateSignature(props("signatureKeyStoreName", "java.keystore",
                "signatureLookInClassPath", "true", "signatureCertificateDefaultAliasName", "dukeKey",
                "singaturePrivateKeyDefaultAliasName", "dukeKey"), STORE_PASSWORD.toCharArray());
    }

    @Test
    public void eachSignatureFormVerifiesOnlyItsOwnInput() throws Exception {
        LWSignature signature = signature();
        // Passes null as the alias, so the signing key comes from the configured default alias;
        // verification below names dukeKey explicitly.
        signature.initSign("SHA256withRSA", null, KEY_PASSWORD.toCharArray());
        byte[] ofString = signature.sign("Hello");
        byte[] ofBytes = signature.sign(new byte[] {1, 2, 3});
        byte[] ofChars = signature.sign("Hello".toCharArray());

        signature.initVerify("SHA256withRSA", "dukeKey");
        assertTrue(signature.verify(ofString, "Hello"));
        assertFalse(signature.verify(ofString, "Hellp"));
        assertTrue(signature.verify(ofBytes, new byte[] {1, 2, 3}));
        assertFalse(signature.verify(ofBytes, new byte[] {1, 2, 4}));
        assertTrue(signature.verify(ofChars, "Hello".toCharArray()));
        // A signature over the char[] "Hello" does not verify against the String "Hello", so the
        // two forms are turned into different bytes before signing.
        assertFalse(signature.verify(ofChars, "Hello"));
    }

    @Test
    public void signatureRefusesTheWrongOrder() throws Exception {
        LWSignature signature = signature();
        try {
            signature.sign("before init");
            fail("signed before init");
        } catch (LWCryptoException expected) {
        }
        signature.initVerify("SHA256withRSA", null);
        try {
            signature.sign("in verify mode");
            fail("signed in verify mode");
        } catch (LWCryptoException expected) {
        }
        signature.initSign("SHA256withRSA", "dukeKey", KEY_PASSWORD.toCharArray());
        try {
            // The 256-byte array is only a signature-sized input: the call must fail because the
            // instance is in sign mode, not because of the bytes.
            signature.verify(new byte[256], new byte[] {1});
            fail("verified in sign mode");
        } catch (LWCryptoException expected) {
        }
        try {
            // lw is the only signature source value checked for refusal here.
            LWCryptoFactory.generateSignature(props("signatureCryptoSource", "lw"), STORE_PASSWORD.toCharArray());
            fail("lw signature source accepted");
        } catch (LWCryptoException expected) {
        }
    }

    @Test
    public void thumbprintIsTheDigestOfTheCertificate() throws Exception {
        // pki(props()) opens the same java.keystore with default alias dukeKey, so the certificate
        // compared is the one the signature reads.
        Certificate cert = pki(props()).getCertificate("dukeKey");
        LWSignature signature = signature();
        // Without a hash name, getThumbprint uses SHA-1 over the encoded certificate; the
        // two-argument form takes the digest name.
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(cert.getEncoded()), signature.getThumbprint("dukeKey"));
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(cert.getEncoded()),
                signature.getThumbprint("dukeKey", "SHA-256"));
    }

    /**
     * Adds the store type, class-path lookup and default alias on top of whatever p already holds,
     * so callers pass only the settings under test, such as aliasGenerationMethod. p is changed in
     * place.
     */
    static LWPKI pki(Properties p) throws LWCryptoException {
        p.setProperty("keyStoreType", "jks");
        p.setProperty("lookForKeyStoreInClasspath", "true");
        p.setProperty("defaultAliasName", "dukeKey");
        return LWPKIFactory.getLWPKIInstance(p, STORE_PASSWORD);
    }

    @Test
    public void pkiFindsAndVerifiesTheStoresCertificates() throws Exception {
        LWPKI pki = pki(props());
        // An unknown alias yields null rather than an exception.
        assertNull(pki.getCertificate("noSuchAlias"));
        assertTrue(pki.verify(pki.getCertificate()));
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("other.cer")) {
            // A certificate read from other.cer must not verify against this store.
            assertFalse(pki.verify(CertificateFactory.getInstance("X.509").generateCertificate(in)));
        }
        assertEquals("RSA", pki.getPrivateKey("dukeKey", KEY_PASSWORD).getAlgorithm());
        try {
            // A wrong key password throws rather than returning null.
            pki.getPrivateKey("dukeKey", "wrong");
            fail("wrong key password accepted");
        } catch (LWCryptoException expected) {
        }
    }

    @Test
    public void eachAliasGenerationMethodGivesItsValue() throws Exception {
        X509Certificate cert = (X509Certificate) pki(props()).getCertificate("dukeKey");
        String[][] values = {
            {"certificateIssuer", cert.getIssuerDN().getName()},
            {"certificateOwner", cert.getSubjectDN().getName()},
            {"certificateSerialNumber", cert.getSerialNumber().toString()},
            {"privateKeyAlias", "dukeKey"},
            {"publicKeyAlias", "dukeKey"},
        };
        for (String[] e : values) {
            // For each method, getPublicKeyAlias("dukeKey") must return the value taken from the
            // dukeKey certificate. e[0] is the assertion message, so a failure names the method.
            assertEquals(e[0], e[1], pki(props("aliasGenerationMethod", e[0])).getPublicKeyAlias("dukeKey"));
        }
        try {
            // The unknown method is refused when the LWPKI is created, before any alias lookup.
            pki(props("aliasGenerationMethod", "certificateColour"));
            fail("unknown alias generation method accepted");
        } catch (LWCryptoException expected) {
        }
    }
}
