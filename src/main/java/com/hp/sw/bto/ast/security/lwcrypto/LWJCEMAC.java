package com.hp.sw.bto.ast.security.lwcrypto;

import javax.crypto.Mac;

/**
 * this is a Wrapper class for JCE's MAC digist generator.
 */
public class LWJCEMAC extends LWMACBase implements LWMAC
{
	// the JCE MAC class
	Mac _mac;

	/**
	 * create JCE wrapped MAC
	 * 
	 * @param mac
	 *            : the internal JCE mac instance
	 */
	public LWJCEMAC(Mac mac)
	{
		_mac = mac;
	}

	/**
	 * The Mac must already be initialized; doFinal resets it, so consecutive digests don't affect
	 * each other.
	 */
	public byte[] createDigest(byte[] bytes2disgest)
	{
		return _mac.doFinal(bytes2disgest);
	}

}
