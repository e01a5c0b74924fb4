/*
 * Exercises LWCryptoFactory's key-based paths: generateCipher from raw key bytes or LWKey objects,
 * generateKey, and generateMAC from key bytes or a password. Every cipher check builds separate
 * encrypting and decrypting instances and reuses PBECipherTest's round-trip and props helpers.
 * registerProvider runs first, so configurations that name the BC provider resolve. Each refusal
 * is asserted as an LWCryptoException thrown by the factory call itself.
 */
package com.hp.sw.bto.ast.security.lwcrypto;

import static com.hp.sw.bto.ast.security.lwcrypto.PBECipherTest.BYTES;
import static com.hp.sw.bto.ast.security.lwcrypto.PBECipherTest.assertRoundTrip;
import static com.hp.sw.bto.ast.security.lwcrypto.PBECipherTest.props;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 6 to 8: ciphers from keys, key generation and MACs.
 */
public class KeyCipherTest {
    /**
     * 32 ASCII bytes, so it serves both as a 256-bit AES key and as an HMAC key in the MAC tests.
     */
    static final byte[] KEY = "0123456789abcdef0123456789abcdef".getBytes();

    @BeforeClass
    public static void registerProvider() {
        // Needed when this class runs on its own, since generatedKeysWorkAndDiffer names the
        // provider BC.
        PBECipherTest.registerProvider();
    }

    /**
     * Each factory call gets its own clone of p, so whatever generateCipher does to the Properties
     * on the encrypting side cannot affect the decrypting side.
     */
    static void assertKeyRoundTrip(Properties p, LWKey key) throws LWCryptoException {
        assertRoundTrip(LWCryptoFactory.generateCipher((Properties) p.clone(), key, true),
                LWCryptoFactory.generateCipher((Properties) p.clone(), key, false));
    }

    @Test
    public void ciphersFromKeyBytesAndKeysRoundTrip() throws Exception {
        for (String source : new String[] {"lw", "jce"}) {
            Properties p = props("cryptoSource", source);
            assertRoundTrip(LWCryptoFactory.generateCipher((Properties) p.clone(), KEY, true),
                    LWCryptoFactory.generateCipher((Properties) p.clone(), KEY, false));
            assertKeyRoundTrip(p, new LWSimpleKey(KEY, "AES"));
            assertKeyRoundTrip(p, new LWJCEKey(KEY, "AES"));
        }
        // useMacWithCrypto with a key: the MAC is an HMAC keyed with the same bytes.
        assertKeyRoundTrip(props("cryptoSource", "jce", "useMacWithCrypto", "true"), new LWSimpleKey(KEY, "AES"));
    }

    @Test
    public void cipherFromKeyRefusesOtherSources() {
        try {
            LWCryptoFactory.generateCipher(props("cryptoSource", "windowsDPAPI"), KEY, true);
            fail("windowsDPAPI accepted for a key");
        } catch (LWCryptoException expected) {
        }
        try {
            LWCryptoFactory.generateCipher(props("cryptoSource", "jceKeyStorage"), new LWSimpleKey(KEY, "AES"), true);
            fail("jceKeyStorage accepted for a key");
        } catch (LWCryptoException expected) {
        }
    }

    @Test
    public void generatedKeysWorkAndDiffer() throws Exception {
        // keySize 128 yields a 16-byte key (128 / 8), as the next assertion checks; every
        // generateKey call here passes null as the second argument.
        LWKey lwKey = LWCryptoFactory.generateKey(props("keySize", "128"), null);
        assertTrue(lwKey instanceof LWSimpleKey);
        assertEquals(16, lwKey.getEncoded().length);
        // Two calls with identical settings must return different key bytes.
        assertFalse(Arrays.equals(lwKey.getEncoded(), LWCryptoFactory.generateKey(props("keySize", "128"), null).getEncoded()));
        assertKeyRoundTrip(props("keySize", "128"), lwKey);

        Properties jce = props("cryptoSource", "jce");
        LWKey jceKey = LWCryptoFactory.generateKey(jce, null);
        assertTrue(jceKey instanceof LWJCEKey);
        // With no keySize, the jce source gives a 32-byte key, that is 256 bits.
        assertEquals(32, jceKey.getEncoded().length);
        assertFalse(Arrays.equals(jceKey.getEncoded(), LWCryptoFactory.generateKey(jce, null).getEncoded()));
        assertKeyRoundTrip(jce, jceKey);
        assertKeyRoundTrip(props("cryptoSource", "jce", "jceProvider", "BC"),
                LWCryptoFactory.generateKey(props("cryptoSource", "jce", "jceProvider", "BC"), null));

        // After destroy, getEncoded still returns an array of the original 16-byte length, but
        // filled with zeros, and is_destroyed reports true.
        lwKey.destroy();
        assertTrue(lwKey.is_destroyed());
        assertArrayEquals(new byte[16], lwKey.getEncoded());
    }

    @Test
    public void keyGenerationRefusesUnknownSourcesAndAlgorithms() {
        // Each entry fails for a single reason: a source generateKey does not take, an engine name
        // no provider offers, or a provider name that is not registered.
        Properties[] refused = {
            props("cryptoSource", "windowsDPAPI"),
            props("cryptoSource", "jce", "engineName", "NoSuchCipher"),
            props("cryptoSource", "jce", "jceProvider", "NoSuchProvider"),
        };
        for (Properties p : refused) {
            try {
                LWCryptoFactory.generateKey(p, null);
                fail("accepted " + p);
            } catch (LWCryptoException expected) {
            }
        }
    }

    @Test
    public void macsVerifyTheirOwnDataAndAgreeAcrossSources() throws Exception {
        for (String hash : new String[] {"SHA256", "SHA1", "MD5"}) {
            // The same hash name through the lw and jce sources must give byte-identical digests,
            // and a digest from one must verify in the other. The String "data" and its UTF-8
            // bytes count as the same input.
            LWMAC lw = LWCryptoFactory.generateMAC(props("macHashName", hash), KEY);
            LWMAC jce = LWCryptoFactory.generateMAC(props("macHashName", hash, "cryptoSource", "jce"), KEY);
            byte[] digest = lw.createDigest("data");
            assertArrayEquals(digest, jce.createDigest("data".getBytes("UTF-8")));
            assertTrue(jce.verifyDigest(digest, "data"));
            // Changing a single character of the data makes verification fail.
            assertFalse(lw.verifyDigest(digest, "date"));
        }
        for (String source : new String[] {"lw", "jce"}) {
            // In the password form of generateMAC, two MACs built from the same password agree. A
            // different password, or different data, does not verify.
            LWMAC mac = LWCryptoFactory.generateMAC(props("cryptoSource", source), "password");
            byte[] digest = mac.createDigest(BYTES);
            assertTrue(LWCryptoFactory.generateMAC(props("cryptoSource", source), "password").verifyDigest(digest, BYTES));
            assertFalse(mac.verifyDigest(digest, new byte[] {1}));
            assertFalse(LWCryptoFactory.generateMAC(props("cryptoSource", source), "other").verifyDigest(digest, BYTES));
        }
    }

    @Test
    public void macRefusesUnknownHashOrType() {
        // SHA512 is refused for both sources, while SHA256, SHA1 and MD5 pass in the test above.
        // An unknown macType and the windowsDPAPI source are refused as well.
        Properties[] refused = {
            props("macHashName", "SHA512"),
            props("macHashName", "SHA512", "cryptoSource", "jce"),
            props("macType", "cmac"),
            props("cryptoSource", "windowsDPAPI"),
        };
        for (Properties p : refused) {
            try {
                LWCryptoFactory.generateMAC(p, KEY);
                fail("accepted " + p);
            } catch (LWCryptoException expected) {
            }
        }
        try {
            LWCryptoFactory.generateMAC(props("macHashName", "SHA512"), "password");
            fail("unknown hash accepted for a password");
        } catch (LWCryptoException expected) {
        }
    }
}
