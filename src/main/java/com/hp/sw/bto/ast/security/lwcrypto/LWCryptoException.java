/*
 * Checked exception used throughout this package; the two-argument constructor keeps the
 * underlying cause for chained stack traces.
 */
package com.hp.sw.bto.ast.security.lwcrypto;

public class LWCryptoException extends Exception 
{
    public LWCryptoException(String message, Throwable e) 
    {
        super(message, e);
    }
    
    public LWCryptoException(String message) 
    {
        super(message);
    }
}
