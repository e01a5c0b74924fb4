package com.hp.sw.bto.ast.security.lwcrypto;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

/**
 * an abstract class built over LWMAC. implement some of the trivial methdos for
 * subclasses of the class see that for more info about the interface
 * 
 * @see LWMAC
 */
public abstract class LWMACBase implements LWMAC
{

	/**
	 * generaet the digest vector for the given input string We extract the
	 * UTF-8 bytes of the string. and then call the bytetfied digest method. the
	 * method of creating the digest depends on the implementing class
	 */
	public byte[] createDigest(String data2Disgist) throws LWCryptoException
	{
		byte[] bytes2Digist = null;
		try
		{
			// The text is encoded as UTF-8, so a string's digest equals the digest of its UTF-8
			// bytes.
			bytes2Digist = data2Disgist.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new LWCryptoException(
					"Cannot extract UTF-8 bytes from input string: "
							+ data2Disgist + ". Current Cofiguration is: "
							+ this.toString());
		}
		// Delegates to the byte[] overload, which the subclass implements.
		return createDigest(bytes2Digist);
	}

	/**
	 * check whether the given digest correspond to the input string the method
	 * of creating the digest depends on the implementing class We extract the
	 * UTF-8 bytes of the string. and then call the bytetfied verify method.
	 */
	public boolean verifyDigest(byte[] digest, String data2Disgist)
			throws LWCryptoException
	{
		byte[] bytes2Digist = null;
		try
		{
			// Same UTF-8 encoding as createDigest, so a digest made from a string verifies against
			// the same string.
			bytes2Digist = data2Disgist.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new LWCryptoException(
					"Cannot extract UTF-8 bytes from input string: "
							+ data2Disgist + ". Current Cofiguration is: "
							+ this.toString());
		}
		return verifyDigest(digest, bytes2Digist);
	}

	/**
	 * check whether the given digest correspond to the input array of bytes
	 * the method of creating the digest depends on the implementing class We
	 * create a new digest of the bytes and compare it to the given one.
	 */
	public boolean verifyDigest(byte[] digest, byte[] bytes2Digist)
	{
		// The digest is recomputed and compared in constant time; a digest of a different length
		// never matches.
		byte[] newDigest = createDigest(bytes2Digist);

		// internal comperation
		return MessageDigest.isEqual(digest, newDigest);
	}

}
