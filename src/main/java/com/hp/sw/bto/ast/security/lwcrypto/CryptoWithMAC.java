package com.hp.sw.bto.ast.security.lwcrypto;

import java.io.Serializable;

/**
 * Java-serialized container for ciphertext and its MAC. The decrypting side resolves only this
 * class and byte arrays.
 */
public class CryptoWithMAC implements Serializable
{
    /**byte array with the encrypted data */
    public byte[] _encryptedBytes;
    
    /**byte array with the MAC information */
    public byte[] _mac;
    
    CryptoWithMAC(byte[] encryptedBytes, byte[] mac)
    {
        _encryptedBytes = encryptedBytes;
        _mac = mac;
    }
}
