package com.hp.sw.bto.ast.security.lwcrypto;

/**
 * this interface defines behaviour for building and virtiying the MAC of HMAC
 * disgest for a certain data. it doesn't resemble the JCE Mac class.
 */
public interface LWMAC
{

	/**
	 * generaet the digest vector for the given input string
	 */
	public byte[] createDigest(String data2Digist) throws LWCryptoException;

	/**
	 * generaet the digest vector for the given input array of bytes
	 */
	public byte[] createDigest(byte[] bytes2Digest);

	/**
	 * check whether the given digest correspond to the input string the method
	 * of creating the digest depends on the implementing class
	 */
	public boolean verifyDigest(byte[] digest2Verify, String data2Verify)
			throws LWCryptoException;

	/**
	 * check whether the given digest correspond to the input array of bytes
	 * the method of creating the digest depends on the implementing class
	 */
	public boolean verifyDigest(byte[] digest2Verify, byte[] bytes2verify);
}
