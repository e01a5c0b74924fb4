/*
 * Signs data and verifies signatures with keys and certificates from a JCA KeyStore, which the
 * constructor opens once from a null source, a classpath resource or a file. A single
 * java.security.Signature object is kept between calls: initSign or initVerify must come first,
 * and the latest of them decides whether sign or verify may run. The String and char[] overloads
 * convert input to bytes, delegate to the synchronized byte overloads, then zero their temporary
 * byte copies. getThumbprint reads the store independently of that signing state.
 */
package com.hp.sw.bto.ast.security.lwcrypto;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.util.Arrays;

public class LWJCEAsymmetricKeySignature implements LWSignature {
    /**
     * Loaded once by the constructor and only read afterwards.
     */
    private KeyStore _keyStore;

    /**
     * Null until the first initSign or initVerify; sign and verify refuse to run while it is null.
     */
    private Signature _sign;

    private String _certificateDefaultAliasName;

    private String _privateKeyDefaultAliasName;

    /**
     * Set together with _sign: true after initSign, false after initVerify.
     */
    private boolean _forSigning;

    /**
     *
     * @param jceProviderName
     *            if it is null or empty string then use the default system provider
     * @param keyStoreName
     *            if it is null or empty string then null is used to initialize the key store (useful for HSM)
     * @param keyStoreType
     *            cannot be null
     * @param keyStorePassword
     *            can be null
     * @param keyStoreLookInClasspath
     *            desribes if and 'keyStoreName' which represents a file should be first looked in classpath. If it is false, then 'keyStoreName' is considered as full path
     *            to the file. The 'keyStoreLookInClasspath' doesn't play part when 'keyStoreName' is null or empty string.
     * @param certificateDefaultAliasName
     *            the alias of the certificate that should be used for signature verification, when alias was not provided to initVerify
     * @param privateKeyDefaultAliasName
     *            the alias of the private key that should be used for singing, when the alias was not provided to initSign
     * @throws LWCryptoException
     */
    public LWJCEAsymmetricKeySignature(String jceProviderName, String keyStoreName, String keyStoreType, char[] keyStorePassword,
            boolean keyStoreLookInClasspath, String certificateDefaultAliasName, String privateKeyDefaultAliasName) throws LWCryptoException {
        KeyStore keyStore;
        this._certificateDefaultAliasName = certificateDefaultAliasName;
        this._privateKeyDefaultAliasName = privateKeyDefaultAliasName;
        // A blank provider name, including one of only spaces, falls back to the default JCA
        // provider lookup.
        if (jceProviderName == null || "".equals(jceProviderName.trim())) {
            try {
                keyStore = KeyStore.getInstance(keyStoreType);
            } catch (KeyStoreException e) {
                throw new LWCryptoException("Unable to create KeyStore instance of type: " + keyStoreType, e);
            }
        } else {
            try {
                keyStore = KeyStore.getInstance(keyStoreType, jceProviderName);
            } catch (Throwable e) {
                throw new LWCryptoException("Unable to create KeyStore instance of type: " + keyStoreType + " with provider: " + jceProviderName, e);
            }
        }

        // With no store name, load(null, password) asks the provider to initialise the store
        // without a stream, as token-based keystores expect.
        if (keyStoreName == null || "".equals(keyStoreName.trim())) {
            try {
                keyStore.load(null, keyStorePassword);
            } catch (Throwable e) {
                throw new LWCryptoException("Cannot load key store from null keyStorageLocation (should work for HSM)", e);
            }

        } else {
            InputStream stream;
            if (keyStoreLookInClasspath) {
                // The resource is resolved through the class loader of LWPKIFactory, so
                // keyStoreName is a path relative to that loader's classpath roots, without a
                // leading slash.
                stream = LWPKIFactory.class.getClassLoader().getResourceAsStream(keyStoreName);
                // null if the resource cannot be found or cannot be accessed:
                if (stream == null) {
                    throw new LWCryptoException("Cannot find in classpath the key store " + keyStoreName);
                }
            } else {
                try {
                    stream = new FileInputStream(keyStoreName);
                } catch (Exception e) {
                    throw new LWCryptoException("Unable to create input stream from the following file: " + keyStoreName, e);
                }
            }

            try {
                keyStore.load(stream, keyStorePassword);
            } catch (Exception e) {
                throw new LWCryptoException("Unable to load key store from the following location: " + keyStoreName, e);
            } finally {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        }

        this._keyStore = keyStore;
        this._sign = null;
    }

    /**
     * Computes the SHA-1 digest of the entire encoded certificate stored under the given alias.
     *
     * @param alias certificate alias
     * @return the thumbprint bytes
     * @throws LWCryptoException
     */
    public byte[] getThumbprint(String alias) throws LWCryptoException {
        return getThumbprint(alias, null);
    }

    /**
     * Computes the digest of the entire encoded certificate stored under the given alias.
     *
     * @param alias certificate alias
     * @param encType digest algorithm name; "SHA-1" is used when null or empty
     * @return the thumbprint bytes
     * @throws LWCryptoException
     */
    public byte[] getThumbprint(String alias, String encType) throws LWCryptoException {
        Certificate cert = null;

        // A null or empty algorithm name becomes "SHA-1"; any other name, e.g. "SHA-256", goes to
        // MessageDigest.getInstance unchanged.
        if (encType == null || encType.length() < 1) {
            encType = "SHA-1";
        }

        try {
            cert = _keyStore.getCertificate(alias);
        } catch (Throwable e) {
            throw new LWCryptoException("Failed to retrieve the key with alias :" + alias + "from keystore provided by: " + _keyStore.getProvider().getName(), e);
        }

        try {
            MessageDigest md = MessageDigest.getInstance(encType);
            // getCertificate returns null for an alias with no certificate; the resulting
            // NullPointerException is caught below and reported as a thumbprint failure.
            md.update(cert.getEncoded());

            return md.digest();
        } catch (Exception e) {
            throw new LWCryptoException("Unable to get Thumbprint of certificate " + alias, e);
        }
    }

    public synchronized void initVerify(String algorithm, String alias) throws LWCryptoException {
        // Only null falls back to the default certificate alias; an empty string is looked up as
        // given.
        if (alias == null) {
            alias = _certificateDefaultAliasName;
        }

        Certificate cert = null;
        try {
            cert = _keyStore.getCertificate(alias);
        } catch (Throwable e) {
            throw new LWCryptoException("Failed to retrieve the key with alias :" + alias + "from keystore provided by: " + _keyStore.getProvider().getName(), e);
        }

        Signature sign;
        try {
            // The Signature comes from the default provider lookup, not from the keystore's
            // provider.
            sign = Signature.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new LWCryptoException("Unable to create the instance of Signature for algorithm: " + algorithm);
        }

        try {
            sign.initVerify(cert);
        } catch (InvalidKeyException e) {
            throw new LWCryptoException("Certificate with alias:  " + alias + " cert: " + cert + " cannot be used for validating the signature for algorithm: "
                    + algorithm, e);
        }

        // Replaces any earlier Signature, discarding unfinished updates, and switches this object
        // to verify mode.
        this._sign = sign;
        this._forSigning = false;
    }

    public synchronized void initSign(String algorithm, String alias, char[] password) throws LWCryptoException {
        // Only null falls back to the default private key alias; an empty string is looked up as
        // given.
        if (alias == null) {
            alias = _privateKeyDefaultAliasName;
        }

        Key key;
        try {
            // getKey returns null when the alias holds no key; null fails the instanceof check
            // below, so a missing alias is reported as not being a PrivateKey, as is an alias
            // holding a secret key.
            key = _keyStore.getKey(alias, password);
        } catch (Throwable e) {
            throw new LWCryptoException("Failed to retrieve the key with alias :" + alias + "from keystore provided by: " + _keyStore.getProvider().getName(), e);
        }
        if (!(key instanceof PrivateKey)) {
            throw new LWCryptoException("the key under the alias: " + alias + " is not an instance of PrivateKey, cannot be used for signing.");
        }

        Signature sign;
        try {
            sign = Signature.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new LWCryptoException("Unable to create the instance of Signature for algorithm: " + key.getAlgorithm(), e);
        }

        try {
            sign.initSign((PrivateKey) key);
        } catch (InvalidKeyException e) {
            throw new LWCryptoException("Key with alias:  " + alias + " for algorithm: " + key.getAlgorithm() + " cannot be used for signature for algorithm: "
                    + algorithm, e);
        }

        // Replaces any earlier Signature, discarding unfinished updates, and switches this object
        // to sign mode.
        this._sign = sign;
        this._forSigning = true;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.hp.sw.bto.ast.security.lwcrypto.LWSignature#sign(byte[])
     */
    public synchronized byte[] sign(byte[] input) throws LWCryptoException {
        // Both checks enforce the call order: an init call first, and initSign rather than
        // initVerify.
        if (_sign == null) {
            throw new LWCryptoException("Signature object is not initialized, please call init() method before first usage");
        }
        if (!_forSigning) {
            throw new LWCryptoException("The sign object was initialized for signature verification and not for signing");
        }

        try {
            // update and sign run on the same shared Signature; sign() resets it to its state
            // right after initSign, so each call signs only its own input and the object can be
            // reused without another initSign.
            _sign.update(input);
        } catch (SignatureException e) {
            throw new LWCryptoException("Failed to update the Signature object with the following input: " + Arrays.toString(input), e);
        }

        try {
            return _sign.sign();
        } catch (SignatureException e) {
            throw new LWCryptoException("Failed to create the signature of the following input: " + Arrays.toString(input), e);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.hp.sw.bto.ast.security.lwcrypto.LWSignature#sign(java.lang.String)
     */
    public byte[] sign(String input) throws LWCryptoException {
        if (input == null) {
            throw new LWCryptoException("Cannot sign null string");
        }
        byte[] inputBytes;
        try {
            // Uses UTF-8, so the same text gives different bytes here than through the char[]
            // overload: "A" signs 0x41 here but 0x00 0x41 there, and verification must use the
            // matching overload.
            inputBytes = input.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e1) {
            throw new LWCryptoException("UTF-8 encoding is not supported", e1);
        }

        byte[] signature = this.sign(inputBytes);

        // Zeroes the temporary byte copy after signing; the String itself is unchanged.
        Arrays.fill(inputBytes, (byte) 0);

        return signature;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.hp.sw.bto.ast.security.lwcrypto.LWSignature#sign(char[])
     */
    public byte[] sign(char[] input) throws LWCryptoException {
        if (input == null) {
            throw new LWCryptoException("Cannot sign null string");
        }
        // Two big-endian bytes per char, not UTF-8, so this signature matches only verify(byte[],
        // char[]) over the same chars.
        byte[] inputBytes = LWCryptoUtils.convertCharArrayToByteArray(input);

        byte[] signature = this.sign(inputBytes);

        // Zeroes the temporary byte copy after signing; the caller's char array is left as is.
        Arrays.fill(inputBytes, (byte) 0);

        return signature;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.hp.sw.bto.ast.security.lwcrypto.LWSignature#verify(byte[], java.lang.String)
     */
    public boolean verify(byte[] signature, String input) throws LWCryptoException {
        // A null input yields false instead of the exception sign throws for null.
        if (input == null) {
            return false;
        }

        byte[] inputBytes;
        try {
            // Must use the same UTF-8 conversion as sign(String) for a matching signature to
            // verify.
            inputBytes = input.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e1) {
            throw new LWCryptoException("UTF-8 encoding is not supported", e1);
        }

        boolean result = this.verify(signature, inputBytes);

        Arrays.fill(inputBytes, (byte) 0);

        return result;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.hp.sw.bto.ast.security.lwcrypto.LWSignature#verify(byte[], byte[])
     */
    public synchronized boolean verify(byte[] signature, byte[] input) throws LWCryptoException {
        if (_sign == null) {
            throw new LWCryptoException("Signature object is not initialized, please call init() method before first usage");
        }
        // Verification needs the Signature to have been set up by initVerify; after initSign this
        // call is refused.
        if (_forSigning) {
            throw new LWCryptoException("The sign object was initialized for signing and not for signature verification");
        }

        try {
            _sign.update(input);
        } catch (SignatureException e) {
            throw new LWCryptoException("Failed to update the Signature object with the following input: " + Arrays.toString(input), e);
        }

        try {
            // Returns false for a well-formed signature that does not match; a malformed one
            // raises SignatureException, which is wrapped here. Like sign(), verify() resets the
            // object, so it can be reused for the next check.
            return _sign.verify(signature);
        } catch (SignatureException e) {
            throw new LWCryptoException("Failed to verify the signature for the following input: " + Arrays.toString(input), e);
        }
    }

    public boolean verify(byte[] signature, char[] input) throws LWCryptoException {
        // A null input yields false, as in the String overload.
        if (input == null) {
            return false;
        }

        // Uses the same two-byte conversion as sign(char[]), so only a signature made over chars
        // verifies here.
        byte[] inputBytes = LWCryptoUtils.convertCharArrayToByteArray(input);

        boolean result = this.verify(signature, inputBytes);

        Arrays.fill(inputBytes, (byte) 0);

        return result;
    }
}
