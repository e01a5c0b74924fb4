/*
 * Stand-in for the jdpapi library (a JNI wrapper of the Windows Data Protection API), which no
 * registry serves and which needs Windows. Only the members this project calls.
 *
 * Like DPAPI, a protected blob is bound to its scope (the current user, or the local machine) and
 * to the entropy: it is AES-GCM under a key hashed from both, with a random IV in front.
 */
package net.sourceforge.jdpapi;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DataProtector {
    private static final int IV_LENGTH = 12;

    private final SecretKeySpec key;

    /** No entropy, current user scope. */
    public DataProtector() {
        this(null, false);
    }

    public DataProtector(byte[] entropy, boolean localMachine) {
        String scope = localMachine ? "machine" : "user:" + System.getProperty("user.name");
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(scope.getBytes(StandardCharsets.UTF_8));
            digest.update((byte) 0);
            if (entropy != null) {
                digest.update(entropy);
            }
            key = new SecretKeySpec(digest.digest(), "AES");
        } catch (GeneralSecurityException e) {
            throw new DPAPIException("Unable to derive the protection key", e);
        }
    }

    public byte[] protect(byte[] data) {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(data);
            byte[] blob = Arrays.copyOf(iv, IV_LENGTH + sealed.length);
            System.arraycopy(sealed, 0, blob, IV_LENGTH, sealed.length);
            return blob;
        } catch (GeneralSecurityException e) {
            throw new DPAPIException("Unable to protect data", e);
        }
    }

    public byte[] protect(String data) {
        return protect(data.getBytes(StandardCharsets.UTF_8));
    }

    public byte[] unprotectToBytes(byte[] blob) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, blob, 0, IV_LENGTH));
            return cipher.doFinal(blob, IV_LENGTH, blob.length - IV_LENGTH);
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new DPAPIException("Unable to unprotect data", e);
        }
    }

    public String unprotect(byte[] blob) {
        return new String(unprotectToBytes(blob), StandardCharsets.UTF_8);
    }
}
