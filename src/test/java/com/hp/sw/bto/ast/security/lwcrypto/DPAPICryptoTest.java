/*
 * Checks that the windowsDPAPI source of LWCryptoFactory.generatePBECipher round-trips under one
 * entropy and scope, and refuses ciphertext under any other entropy or scope. It also checks that
 * a library path that cannot be loaded is refused. Every configuration is built through dpapi, so
 * the scope is passed as the dpapiLocalMachine text "true" or "false".
 */
package com.hp.sw.bto.ast.security.lwcrypto;

import static com.hp.sw.bto.ast.security.lwcrypto.PBECipherTest.TEXT;
import static com.hp.sw.bto.ast.security.lwcrypto.PBECipherTest.assertPBERoundTrip;
import static com.hp.sw.bto.ast.security.lwcrypto.PBECipherTest.props;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Properties;

import org.junit.Test;

/**
 * Job 10: Windows DPAPI, here through the stand-in in stubs/. Any library the JVM has not loaded
 * itself serves as the DPAPI library.
 */
public class DPAPICryptoTest {
    static Properties dpapi(String library, String localMachine) {
        return props("cryptoSource", "windowsDPAPI", "dpapiDllLocation", library, "dpapiLocalMachine", localMachine);
    }

    /**
     * Built from the java.home system property, so the path follows whichever JVM runs the tests.
     */
    static final String LIBRARY = new File(System.getProperty("java.home"), "lib/libattach.so").getPath();

    @Test
    public void roundTripsOnlyWithTheSameEntropyAndScope() throws Exception {
        assertPBERoundTrip(dpapi(LIBRARY, "false"), "entropy");
        // Encrypted in local-machine scope with entropy "entropy". The loop then tries index 0
        // (user scope, same entropy) and index 1 (same scope, entropy "other"), so each attempt
        // differs from the encryption in exactly one setting.
        String encrypted = LWCryptoFactory.generatePBECipher(dpapi(LIBRARY, "true"), "entropy", true).encrypt(TEXT);
        Properties[] others = {dpapi(LIBRARY, "false"), dpapi(LIBRARY, "true")};
        String[] entropies = {"entropy", "other"};
        for (int i = 0; i < others.length; i++) {
            try {
                LWCryptoFactory.generatePBECipher(others[i], entropies[i], false).decrypt(encrypted);
                fail("decrypted with " + others[i] + " and entropy " + entropies[i]);
            } catch (LWCryptoException expected) {
            }
        }
    }

    @Test
    public void unloadableLibraryIsRefused() {
        try {
            LWCryptoFactory.generatePBECipher(dpapi("/no/such/LWJDPAPI.dll", "false"), "entropy", true);
            fail("missing library accepted");
        } catch (LWCryptoException expected) {
        }
    }
}
