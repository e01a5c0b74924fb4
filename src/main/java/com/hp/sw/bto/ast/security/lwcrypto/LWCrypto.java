/*
 * Two-way contract with a string form and a byte form for each direction; a decrypt call expects
 * the output of the matching encrypt.
 */
package com.hp.sw.bto.ast.security.lwcrypto;

public interface LWCrypto 
{
    public String encrypt(String text) throws LWCryptoException;
    
    public byte[] encrypt(byte [] bytes) throws LWCryptoException;
    
    public String decrypt(String encryptedText) throws LWCryptoException;
    
    public byte[] decrypt(byte [] encryptedBytes) throws LWCryptoException;
}
