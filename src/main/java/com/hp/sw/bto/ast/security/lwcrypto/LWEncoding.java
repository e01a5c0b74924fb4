/*
 * Selects one of three Bouncy Castle text encodings by name and applies it to byte arrays in both
 * directions; DPAPI code uses it to turn ciphertext into text and back.
 */
package com.hp.sw.bto.ast.security.lwcrypto;

import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;
import org.bouncycastle.util.encoders.UrlBase64;

public class LWEncoding {

    /**
     * can be: "Base64", "Base64Url" or "Hex"
     */
    protected String _encodingMode;

    /**
     * Stores the matching string literal rather than the argument, so encode and decode can
     * compare by identity: literals are interned, so "Base64" here is the same object as "Base64"
     * there. Any other name, including null, is rejected.
     */
    public LWEncoding(String encodingMode) throws LWCryptoException {
        if ("Base64".equals(encodingMode)) {
            this._encodingMode = "Base64";
        } else if ("Base64Url".equals(encodingMode)) {
            this._encodingMode = "Base64Url";
        } else if ("Hex".equals(encodingMode)) {
            this._encodingMode = "Hex";
        } else {
            throw new LWCryptoException("Encoding Mode " + encodingMode + " is not supported by the system");
        }
    }

    public byte[] encode(byte[] bytes) {
        if (_encodingMode == "Base64") {
            return Base64.encode(bytes);
        } else if (_encodingMode == "Base64Url") {
            return UrlBase64.encode(bytes);
        } else {
            return Hex.encode(bytes);
        }
    }

    public byte[] decode(byte[] bytes) {
        if (_encodingMode == "Base64") {
            return Base64.decode(bytes);
        } else if (_encodingMode == "Base64Url") {
            return UrlBase64.decode(bytes);
        } else {
            return Hex.decode(bytes);
        }
    }

    @Override
    public String toString() {
        return _encodingMode;
    }
}
