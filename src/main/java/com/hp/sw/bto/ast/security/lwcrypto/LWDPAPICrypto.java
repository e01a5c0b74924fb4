/*
 * Encrypts and decrypts data with Windows DPAPI through the jdpapi library, whose native library
 * is loaded by the constructor. The string methods chain UTF-8 bytes, DPAPI protection and an
 * LWEncoding text form, and decryption undoes those steps in reverse order, so reading a string
 * back relies on the same encoding mode, entropy and scope flag. The constructor fixes each
 * instance to one direction, and the string methods check it; the byte methods do not.
 */
package com.hp.sw.bto.ast.security.lwcrypto;

import java.io.UnsupportedEncodingException;

import net.sourceforge.jdpapi.DPAPIException;
import net.sourceforge.jdpapi.DataProtector;

public class LWDPAPICrypto implements LWCrypto {
    /**
     * Selects which string method may run: true allows only encrypt(String), false allows only
     * decrypt(String).
     */
    private boolean _forEncryption;

    private String _dpapiDllLocation;

    private LWEncoding _encodingMode;

    /**
     * Passed to every DataProtector as its local-machine flag.
     */
    private boolean _localMachine;

    /**
     * Extra entropy handed to DPAPI; data protected with one value must be unprotected with the
     * same value. toString leaves it out.
     */
    private byte[] _entropy;

    public LWDPAPICrypto(String dpapiDllLocation, LWEncoding encodingMode, byte[] entropy, boolean localMachine,
            boolean forEncryption) throws LWCryptoException {
        this._forEncryption = forEncryption;
        this._dpapiDllLocation = dpapiDllLocation;
        this._encodingMode = encodingMode;
        this._localMachine = localMachine;
        this._entropy = entropy;

        // System.load needs the full path to the library file; each way it can fail is turned into
        // LWCryptoException, so a bad path fails at construction rather than on the first encrypt
        // or decrypt.
        try {
            // load the jdpapi native library:
            System.load(dpapiDllLocation);
        } catch (SecurityException e) {
            throw new LWCryptoException(
                    "Java security manager exists and its checkLink method doesn't allow loading of the specified dynamic library.", e);
        } catch (UnsatisfiedLinkError e) {
            throw new LWCryptoException(dpapiDllLocation + " was not found", e);
        } catch (NullPointerException e) {
            throw new LWCryptoException("dpapiDllLocation is null", e);
        }
    }

    public String encrypt(String text) throws LWCryptoException {
        if (!_forEncryption) {
            throw new LWCryptoException("The class initialized for decryption tried to be used for encryption");
        }

        byte[] inputBytes;
        try {
            inputBytes = text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new LWCryptoException("Cannot extract UTF-8 bytes from input string: " + text + ". Current Cofiguration is: "
                    + this.toString());
        }

        byte[] encryptedBytes;
        try {
            // Delegates to the byte overload, which does not check _forEncryption again.
            encryptedBytes = this.encrypt(inputBytes);
        } catch (LWCryptoException e) {
            throw new LWCryptoException("Unable to encrypt the bytes of the given string. Current configuration is: "
                    + this.toString(), e);
        }

        byte[] base64EncodedEncryptedBytes;
        try {
            // Turns the binary DPAPI output into printable ASCII, so the UTF-8 decode below
            // reproduces those bytes exactly.
            base64EncodedEncryptedBytes = _encodingMode.encode(encryptedBytes);
        } catch (Exception e) {
            throw new LWCryptoException("Unable to encode the given bytes. Encoding mode: " + _encodingMode, e);
        }

        try {
            return new String(base64EncodedEncryptedBytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new LWCryptoException("Cannot create UTF-8 String from encoded bytes: "
                    + LWCryptoUtils.arrayOfBytesToString(base64EncodedEncryptedBytes) + ". Current configuration is: "
                    + this.toString(), e);
        }

    }

    public byte[] encrypt(byte[] bytes) throws LWCryptoException {
        // A new DataProtector is built for each call from the stored entropy and scope, so no
        // protector object is shared between calls.
        DataProtector dataProtector = new DataProtector(_entropy, _localMachine);

        try {
            return dataProtector.protect(bytes);
        } catch (DPAPIException e) {
            throw new LWCryptoException("DataProtection of given bytes failed.", e);
        }

    }

    public String decrypt(String encryptedString) throws LWCryptoException {
        if (_forEncryption) {
            throw new LWCryptoException("The class initialized for encryption tried to be used for decryption");
        }

        byte[] encryptedBytesBase64;
        try {
            // The input is expected to be the ASCII text produced by encrypt(String) with the same
            // encoding mode.
            encryptedBytesBase64 = encryptedString.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new LWCryptoException("Exception while trying to extract bytes from the UTF-8 string: " + encryptedString
                    + ". Current configuration is: " + this.toString(), e);
        }

        byte[] encryptedBytes;
        try {
            // Text that is not valid in the configured encoding fails here, before any DPAPI call
            // is made.
            encryptedBytes = _encodingMode.decode(encryptedBytesBase64);
        } catch (Exception e) {
            throw new LWCryptoException("Unable to decode given bytes. Encoding mode: " + _encodingMode, e);
        }

        byte[] decryptedBytes;
        try {
            // Delegates to the byte overload, which does not check _forEncryption again.
            decryptedBytes = this.decrypt(encryptedBytes);
        } catch (LWCryptoException e) {
            throw new LWCryptoException("Unable to decrypt the following bytes: " + LWCryptoUtils.arrayOfBytesToString(encryptedBytes)
                    + ", which were decoded from the following string: " + encryptedString, e);
        }

        try {
            // Decoding as UTF-8 mirrors the getBytes("UTF-8") in encrypt(String), giving back the
            // original text.
            return new String(decryptedBytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new LWCryptoException("Unable to create UTF-8 string from the following bytes: "
                    + LWCryptoUtils.arrayOfBytesToString(decryptedBytes)
                    + ", which were decrypted from the following bytes: " + LWCryptoUtils.arrayOfBytesToString(encryptedBytes)
                    + ", which were decoded from the following string: " + encryptedString, e);
        }

    }

    public byte[] decrypt(byte[] encryptedBytes) throws LWCryptoException {
        DataProtector dataProtector = new DataProtector(_entropy, _localMachine);

        try {
            return dataProtector.unprotectToBytes(encryptedBytes);
        } catch (DPAPIException e) {
            throw new LWCryptoException("DataUnProtection of given bytes failed. bytes=" + LWCryptoUtils.arrayOfBytesToString(encryptedBytes), e);
        }

    }

    @Override
    public String toString() {
        // 140 is only an initial capacity hint for the description built below.
        StringBuffer lwBlockCrypto = new StringBuffer(140);

        lwBlockCrypto.append(this.getClass().getName());
        lwBlockCrypto.append("@");
        lwBlockCrypto.append(Integer.toHexString(this.hashCode()));
        lwBlockCrypto.append("[ Encryption: ").append("Windows DPAPI").append(", ");

        lwBlockCrypto.append(" dpapiDllLocation:  ").append(this._dpapiDllLocation).append(", ");
        lwBlockCrypto.append(" encodingMode:  ").append(this._encodingMode).append(", ");
        lwBlockCrypto.append(" forEncryption: ").append(_forEncryption).append(", ");
        lwBlockCrypto.append(" localMachine: ").append(_localMachine).append("]");

        return lwBlockCrypto.toString();
    }
}
