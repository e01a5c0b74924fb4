package com.hp.sw.bto.ast.security.lwcrypto;

import java.io.Serializable;
import java.security.Key;

import javax.crypto.spec.SecretKeySpec;

/**
 * wrapper class shadow java.security.Key type
 */
public class LWJCEKey implements LWKey, Serializable
{
	static final long serialVersionUID = 1;

	// the key for the JCE.
	private Key _key;

	// a tag for destroy method.
	private boolean _destroyed;

	/**
	 * generate a JCEKey out of a Key instance
	 * 
	 * @param key
	 *            : the JCE key to be wrapped
	 * @param algorithm
	 *            : not used; the algorithm is the one reported by the
	 *            wrapped key.
	 */
	public LWJCEKey(Key key, String algorithm)
	{
		// The algorithm argument is ignored; getAlgorithm reports the wrapped key's algorithm.
		_key = key;
		_destroyed = false;
	}

	/**
	 * generate a JCEKey out of the encoded form of a key
	 * 
	 * @param data :
	 *            the encoded form of key
	 * @param algorithm
	 *            : the algorithm to be used for that key.
	 */
	public LWJCEKey(byte[] data, String algorithm)
	{
		// SecretKeySpec copies the bytes and throws IllegalArgumentException on null or empty data
		// or a null algorithm.
		_key = new SecretKeySpec(data, algorithm);
		_destroyed = false;
	}

	/**
	 * implement the LWKey interface's destroy key. only marks the key as
	 * destroyed; the wrapped key stays accessible via the get_key method
	 */
	public void destroy()
	{
		// getEncoded and getAlgorithm keep working after this; only is_destroyed changes.
		_destroyed = true;
	}

	public boolean is_destroyed()
	{
		return _destroyed;
	}

	public byte[] getEncoded()
	{
		return _key.getEncoded();
	}

	public String getAlgorithm()
	{
		return _key.getAlgorithm();
	}

	public Key get_key()
	{
		return _key;
	}

}
