/*
 * Holds what the block-cipher LWCrypto classes share: the direction flag, the text encoding and an
 * optional MAC. The string encrypt and decrypt methods chain UTF-8 conversion, the byte-level
 * encrypt or decrypt a subclass supplies, and the encoding, in opposite orders. A subclass calls
 * addMacToEncryptedBytes after encrypting and extractEncryptedBytesAndVerifyMac before decrypting,
 * so the MAC covers the ciphertext. Both sides must agree on whether a MAC is used, or the two
 * byte formats will not match.
 */
package com.hp.sw.bto.ast.security.lwcrypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;

public abstract class LWBlockCryptoBase implements LWCrypto 
{
    /**
     * Fixed at construction; encrypt and decrypt check it first and throw on the wrong direction.
     */
    protected boolean _forEncryption;
    protected LWEncoding _encodingMode;
    /**
     * Optional: null means ciphertext is handled bare; non-null means it is wrapped with a digest
     * on encrypt and checked on decrypt.
     */
    protected LWMAC _mac;
    
    
    protected LWBlockCryptoBase(boolean forEncryption, LWEncoding encodingMode, LWMAC mac)
    {
        _forEncryption = forEncryption;
        _encodingMode = encodingMode;
        _mac = mac;
    }
  
    
    /**
     * adds the mac digest to the encrypted bytes
     * @param encryptedBytes - actual data
     * @return either encryptedBytes or a serialized CryptoWithMAC
     * @throws LWCryptoException if we were unable to serialize the crypted data and its md associated
     */
	protected byte[] addMacToEncryptedBytes(byte[] encryptedBytes)
			throws LWCryptoException
	{
		byte[] dataBytes;
		// With a MAC, the ciphertext and its digest are Java-serialized together as one
		// CryptoWithMAC, so the output is longer than the ciphertext and starts with a
		// serialization stream header. Without a MAC the same array is returned.
		if (_mac != null)
        {
            byte[] mac = _mac.createDigest(encryptedBytes);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos;
            
            try 
            {
                // ByteArrayOutputStream does not throw on write, but the ObjectOutputStream
                // constructor declares IOException, so it must still be caught.
                oos = new ObjectOutputStream(baos);
            } 
            catch (IOException e1) 
            {
                throw new LWCryptoException("Unable to create ObjectOutputStream for serialization connected to ByteArrayOutputStream.", e1);
            }
            
            try 
            {
                oos.writeObject(new CryptoWithMAC(encryptedBytes, mac));
            } 
            catch (IOException e1) 
            {
                throw new LWCryptoException("Unable to serialized to ObjectOutputStream connected to ByteArrayOutputStream.", e1);
            }
            
            dataBytes = baos.toByteArray();
        }
        else
        {
            dataBytes = encryptedBytes;
        }
		return dataBytes;
	}
    
    /**
     * reads a serialized CryptoWithMAC and verifies its mac
     * @param encryptedBytes - the data produced by addMacToEncryptedBytes
     * @return the encrypted bytes without the mac, or encryptedBytes when no mac is used
     * @throws LWCryptoException if the data cannot be read or the mac verification fails
     */
	protected byte[] extractEncryptedBytesAndVerifyMac(byte[] encryptedBytes)
			throws LWCryptoException
	{
		byte[] encryptedBytesWithoutMAC;
		// The input must be the serialized CryptoWithMAC that addMacToEncryptedBytes produced;
		// bare ciphertext fails when the ObjectInputStream constructor reads the stream header.
		if (_mac != null)
		{
		    ByteArrayInputStream bis = new ByteArrayInputStream(encryptedBytes);
		    ObjectInputStream ois;
		    try 
		    {
		        ois = new ObjectInputStream(bis)
		        {
		            // Only CryptoWithMAC and byte arrays ("[B" is the JVM name of byte[]) may be
		            // resolved; any other class name stops reading with InvalidClassException
		            // before that class is loaded.
		            protected Class resolveClass(ObjectStreamClass desc)
		                    throws IOException, ClassNotFoundException
		            {
		                String name = desc.getName();
		                if (!CryptoWithMAC.class.getName().equals(name) && !"[B".equals(name))
		                {
		                    throw new InvalidClassException(name, "Unexpected class in encrypted data");
		                }
		                return super.resolveClass(desc);
		            }
		        };
		    } 
		    catch (IOException e1) 
		    {
		        throw new LWCryptoException("Unable to read from ObjectInputStream", e1);
		    }
		    Object cryptoWithMACObject;
		    
		    try 
		    {
		        cryptoWithMACObject = ois.readObject();
		    } 
		    catch (ClassNotFoundException e1) 
		    {
		        throw new LWCryptoException("Cannot creat the encrypted object from ObjectInputStream", e1);
		    }
		    catch (IOException e1) 
		    {
		        throw new LWCryptoException("Cannot read the encrypted object from ObjectInputStream", e1);
		    }
		    
		    CryptoWithMAC cryptoWithMAC;
		    
		    try
		    {
		        // A stream whose top-level object is a bare byte array passes the class filter but
		        // fails this cast.
		        cryptoWithMAC = (CryptoWithMAC)cryptoWithMACObject;
		    }
		    catch(ClassCastException e)
		    {
		        throw new LWCryptoException("", e);
		    }
		    
		    // Decryption continues only if the stored digest matches the embedded ciphertext;
		    // otherwise the data is rejected before any cipher work.
		    if(!_mac.verifyDigest(cryptoWithMAC._mac, 
		                          cryptoWithMAC._encryptedBytes))
		    {
		        throw new LWCryptoException("MAC verification failed");
		    }
		    
		    encryptedBytesWithoutMAC = cryptoWithMAC._encryptedBytes;
		}
		else
		{
		    encryptedBytesWithoutMAC = encryptedBytes;
		}
		return encryptedBytesWithoutMAC;
	}
    
	/**
	 * Converts the text to UTF-8 bytes, runs the subclass's encrypt(byte[]), which may add the
	 * MAC, then turns the binary result into printable bytes with _encodingMode and reads those as
	 * a UTF-8 string. A null text fails at getBytes with a NullPointerException, which is not
	 * wrapped.
	 */
	public String encrypt(String text) throws LWCryptoException 
    {
        if (!_forEncryption)
        {
            throw new LWCryptoException("The class initialized for decryption tried to be used for encryption");
        }

        byte inputBytes[] ;

        try
        {
            // Every Java platform must support UTF-8, so this catch is not expected to run.
            inputBytes = text.getBytes("UTF-8");    
        }
        catch(UnsupportedEncodingException e)
        {
            throw new LWCryptoException("Cannot extract UTF-8 bytes from input string: " +
                                        text + 
                                        ". Current Cofiguration is: " +
                                        this.toString());
        }
        
        byte [] encryptedBytes;
        
        try
        {
            encryptedBytes = encrypt(inputBytes);
        }
        catch(LWCryptoException e)
        {
            throw new LWCryptoException("Unable to encrypt the bytes of the given string. Current configuration is: " +
                                        this.toString(), 
                                        e);
        }
        
        byte [] base64EncodedEncryptedBytes;
        
        try
        {
            // Any exception from the encoder, checked or not, is wrapped with the encoding mode
            // named.
            base64EncodedEncryptedBytes = _encodingMode.encode(encryptedBytes);
        }
        catch(Exception e)
        {
            throw new LWCryptoException("Unable to encode the given bytes. Encoding mode: " + _encodingMode, e);
        }
        String output;
        
        try
        {
            output = new String(base64EncodedEncryptedBytes, "UTF-8");    
        }
        catch(UnsupportedEncodingException e)
        {
            throw new LWCryptoException("Cannot create UTF-8 String from encoded bytes: " +
                                        LWCryptoUtils.arrayOfBytesToString(base64EncodedEncryptedBytes)+
                                        ". Current configuration is: " +
                                        this.toString(),
                                        e);
        }
        
        return output;
    }

	/**
	 * Reverse of encrypt(String): UTF-8 bytes, decode with _encodingMode, the subclass's
	 * decrypt(byte[]) including the MAC check, then a UTF-8 string. Both sides must use the same
	 * encoding mode, since Hex text given to a Base64 decoder fails or yields different bytes.
	 */
	public String decrypt(String encryptedString) throws LWCryptoException
	{
	    if (_forEncryption)
	    {
	        throw new LWCryptoException("The class initialized for encryption tried to be used for decryption");
	    }
	    
	    byte [] encryptedBytesBase64;
	    
	    try
	    {
	        encryptedBytesBase64 = encryptedString.getBytes("UTF-8");
	    }
	    catch(UnsupportedEncodingException e)
	    {
	        throw new LWCryptoException("Exception while trying to extract bytes from the UTF-8 string: " +
	                                    encryptedString +
	                                    ". Current configuration is: " + 
	                                    this.toString(), 
	                                    e);
	    }
	    
	    byte [] encryptedBytes;
	    
	    try
	    {
	        encryptedBytes = _encodingMode.decode(encryptedBytesBase64);
	    }
	    catch(Exception e)
	    {
	        throw new LWCryptoException("Unable to decode given bytes. Encoding mode: " + _encodingMode, e);
	    }
	    byte [] decryptedBytes;
	    
	    try
	    {
	        decryptedBytes = decrypt(encryptedBytes);
	    }
	    catch(LWCryptoException e)
	    {
	        throw new LWCryptoException("Unable to decrypt the following bytes: " +
	                                    LWCryptoUtils.arrayOfBytesToString(encryptedBytes)+
	                                    ", which were decoded from the following string: " +
	                                    encryptedString,
	                                    e);
	    }
	    String result;
	    
	    try
	    {
	        // The plaintext is read as UTF-8 to match encrypt(String); byte sequences that are not
	        // valid UTF-8 turn into replacement characters rather than an exception.
	        result = new String(decryptedBytes, "UTF-8");
	    }
	    catch(UnsupportedEncodingException e)
	    {
	        throw new LWCryptoException("Unable to create UTF-8 string from the following bytes: " +
	                                    LWCryptoUtils.arrayOfBytesToString(decryptedBytes) +
	                                    ", which were decrypted from the following bytes: " +
	                                    LWCryptoUtils.arrayOfBytesToString(encryptedBytes)+
	                                    ", which were decoded from the following string: " +
	                                    encryptedString,
	                                    e);
	    }
	    
	    return result;
	}
}
