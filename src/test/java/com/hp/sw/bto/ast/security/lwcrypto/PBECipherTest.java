/*
 * Covers LWCryptoFactory.generatePBECipher: round trips for each lw engine, encoding and digest,
 * wrong passwords, one-direction instances, refused settings, and compatibility between jce and
 * lwJCECompatible. It also covers the MAC check and direct keys. The static helpers props,
 * assertRoundTrip, assertPBERoundTrip and registerProvider, and the TEXT and BYTES data, are
 * shared with the other test classes in this package. Every round trip encrypts with one instance
 * and decrypts with a separately created one.
 */
package com.hp.sw.bto.ast.security.lwcrypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.Security;
import java.util.Properties;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 1 to 5: password-based encryption through LWCryptoFactory.generatePBECipher.
 */
public class PBECipherTest {
    /**
     * Contains non-ASCII letters, so the String path must carry characters beyond ASCII through
     * encryption, encoding and decryption.
     */
    static final String TEXT = "Hello world, \u00e9t\u00e9!";
    /**
     * Includes zero, -1 and the extremes -128 and 127, so byte sign handling is exercised.
     */
    static final byte[] BYTES = {0, 1, 2, -1, -128, 127, 42};

    @BeforeClass
    public static void registerProvider() {
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Takes alternating keys and values; an odd count throws ArrayIndexOutOfBoundsException when
     * it reads the missing last value. For example, props("a", "1", "b", "2") sets a=1 and b=2,
     * and props() gives empty Properties.
     */
    static Properties props(String... keysAndValues) {
        Properties p = new Properties();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            p.setProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        return p;
    }

    /** Encrypts with one instance, decrypts with another, for a String and a byte[]. */
    static void assertRoundTrip(LWCrypto encrypter, LWCrypto decrypter) throws LWCryptoException {
        assertEquals(TEXT, decrypter.decrypt(encrypter.encrypt(TEXT)));
        assertArrayEquals(BYTES, decrypter.decrypt(encrypter.encrypt(BYTES)));
    }

    static void assertPBERoundTrip(Properties p, String password) throws LWCryptoException {
        // Each instance gets its own clone, so changes that one factory call makes to the
        // Properties cannot reach the other.
        assertRoundTrip(LWCryptoFactory.generatePBECipher((Properties) p.clone(), password, true),
                LWCryptoFactory.generatePBECipher((Properties) p.clone(), password, false));
    }

    static void assertRefused(Properties p) {
        try {
            // The refusal may come from either the factory call or the first encrypt; both count,
            // so a setting that is only checked on use still passes.
            LWCrypto crypto = LWCryptoFactory.generatePBECipher(p, "secret", true);
            crypto.encrypt(TEXT);
            fail("accepted " + p);
        } catch (LWCryptoException expected) {
        }
    }

    @Test
    public void lwSourceRoundTripsEachEngineEncodingAndDigest() throws Exception {
        // props() gives the defaults. The other entries vary engine, key size, encoding, digest
        // and iteration count, including the 3DES spelling and the Null engine.
        Properties[] configurations = {
            props(),
            props("engineName", "Blowfish", "encodingMode", "Hex", "pbeDigestAlgorithm", "SHA256"),
            props("engineName", "AES", "keySize", "128", "encodingMode", "Base64Url", "pbeDigestAlgorithm", "MD5",
                    "pbeCount", "7"),
            props("engineName", "DES"),
            props("engineName", "DESede"),
            props("engineName", "3DES"),
            props("engineName", "Null"),
            props("cryptoSource", "lw", "algorithmModeName", "CBC", "algorithmPaddingName", "PKCS5Padding"),
        };
        for (Properties p : configurations) {
            assertPBERoundTrip(p, "secret");
        }
    }

    @Test
    public void anotherPasswordDoesNotDecrypt() throws Exception {
        // A null Properties is accepted and gives the default configuration.
        String encrypted = LWCryptoFactory.generatePBECipher(null, "secret", true).encrypt(TEXT);
        LWCrypto other = LWCryptoFactory.generatePBECipher(null, "Secret", false);
        // A different password may either throw or decrypt to something other than TEXT, and both
        // are accepted, since a padding check does not always catch a wrong key.
        try {
            assertNotEquals(TEXT, other.decrypt(encrypted));
        } catch (LWCryptoException refused) {
        }
    }

    @Test
    public void eachInstanceWorksInOneDirectionOnly() throws Exception {
        LWCrypto encrypter = LWCryptoFactory.generatePBECipher(null, "secret", true);
        LWCrypto decrypter = LWCryptoFactory.generatePBECipher(null, "secret", false);
        String encrypted = encrypter.encrypt(TEXT);
        try {
            // The encrypt flag fixes the direction: the encrypting instance must refuse decrypt,
            // and the decrypting one must refuse encrypt.
            encrypter.decrypt(encrypted);
            fail("encrypting instance decrypted");
        } catch (LWCryptoException expected) {
        }
        try {
            decrypter.encrypt(BYTES);
            fail("decrypting instance encrypted");
        } catch (LWCryptoException expected) {
        }
    }

    @Test
    public void unknownSettingsAreRefused() {
        // Each value is one the factory does not take; for the lw source, the CBC mode with
        // PKCS5Padding passes in the round-trip test above.
        assertRefused(props("engineName", "Twofish"));
        assertRefused(props("encodingMode", "Base32"));
        assertRefused(props("algorithmPaddingName", "ISO10126Padding"));
        assertRefused(props("algorithmModeName", "ECB"));
        assertRefused(props("pbeDigestAlgorithm", "SHA512"));
        assertRefused(props("cryptoSource", "openssl"));
    }

    @Test
    public void lwJCECompatibleDecryptsWhatJceEncrypted() throws Exception {
        LWCrypto jce = LWCryptoFactory.generatePBECipher(props("cryptoSource", "jce"), "secret", true);
        LWCrypto lw = LWCryptoFactory.generatePBECipher(
                props("cryptoSource", "lwJCECompatible", "pbeDigestAlgorithm", "SHA256"), "secret", false);
        assertRoundTrip(jce, lw);

        jce = LWCryptoFactory.generatePBECipher(
                props("cryptoSource", "jce", "jcePBECryptoAlgorithm", "PBEWithSHA1AndDESede"), "secret", true);
        lw = LWCryptoFactory.generatePBECipher(
                props("cryptoSource", "lwJCECompatible", "engineName", "DESede", "keySize", "192"), "secret", false);
        assertRoundTrip(jce, lw);
    }

    @Test
    public void jceSourceRoundTrips() throws Exception {
        assertPBERoundTrip(props("cryptoSource", "jce"), "secret");
        // Names the BC provider explicitly, which is why registerProvider must run first.
        assertPBERoundTrip(props("cryptoSource", "jce", "jcePBECryptoAlgorithm", "PBEWithMD5AndDES", "jceProvider", "BC"),
                "secret");
    }

    @Test
    public void macIsCheckedBeforeDecryption() throws Exception {
        byte[] key = new byte[32];
        String encodedKey = new String(LWCryptoUtils.base64Encode(key), "UTF-8");
        Object[][] configurations = {
            {props("useMacWithCrypto", "true"), "secret"},
            {props("useMacWithCrypto", "true", "cryptoSource", "jce"), "secret"},
            {props("useMacWithCrypto", "true", "directKeyEncoded", "true", "macHashName", "SHA1"), encodedKey},
        };
        for (Object[] c : configurations) {
            Properties p = (Properties) c[0];
            String password = (String) c[1];
            assertPBERoundTrip(p, password);

            byte[] encrypted = LWCryptoFactory.generatePBECipher((Properties) p.clone(), password, true).encrypt(BYTES);
            // Flipping the lowest bit of the last byte changes the ciphertext. Decryption must
            // then fail on the MAC check, which is why the message is searched for "MAC
            // verification failed" rather than accepting any error.
            encrypted[encrypted.length - 1] ^= 1;
            try {
                LWCryptoFactory.generatePBECipher((Properties) p.clone(), password, false).decrypt(encrypted);
                fail("changed ciphertext accepted for " + p);
            } catch (LWCryptoException expected) {
                assertTrue(LWCryptoUtils.throwableToString(expected).contains("MAC verification failed"));
            }
        }
    }

    @Test
    public void directKeyDecryptsWhatGenerateCipherEncrypted() throws Exception {
        byte[] key = new byte[32];
        // Key bytes run 0, 7, 14 and so on up to 31 * 7 = 217, each cast to byte.
        for (int i = 0; i < key.length; i++) {
            key[i] = (byte) (i * 7);
        }
        // generateCipher with null Properties and the raw key must interoperate with
        // generatePBECipher using directKeyEncoded and the same key written as Base64 (no
        // directKeyEncoding set), Hex or Base64Url.
        LWCrypto encrypter = LWCryptoFactory.generateCipher(null, key, true);
        assertRoundTrip(encrypter, LWCryptoFactory.generatePBECipher(props("directKeyEncoded", "true"),
                new String(LWCryptoUtils.base64Encode(key), "UTF-8"), false));
        assertRoundTrip(encrypter, LWCryptoFactory.generatePBECipher(
                props("directKeyEncoded", "true", "directKeyEncoding", "Hex"),
                new String(LWCryptoUtils.hexEncode(key), "UTF-8"), false));
        assertRoundTrip(encrypter, LWCryptoFactory.generatePBECipher(
                props("directKeyEncoded", "true", "directKeyEncoding", "Base64Url"),
                new String(LWCryptoUtils.base64UrlEncode(key), "UTF-8"), false));
    }
}
