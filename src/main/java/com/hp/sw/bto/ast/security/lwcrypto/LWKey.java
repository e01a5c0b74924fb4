package com.hp.sw.bto.ast.security.lwcrypto;

import java.io.Serializable;

/**
 * simple interface for wrapping the JCE (and maybe other) crypto keys
 */
public interface LWKey extends Serializable
{

	/**
	 * invalidate the key, so it can't be accessed later
	 */
	public void destroy();

	/**
	 * check whether the key was destroyed
	 */
	public boolean is_destroyed();

	/**
	 * encoded byte array repesenting the current key.
	 * 
	 * @see java.security.Key#getEncoded()
	 */
	public byte[] getEncoded();

	/**
	 * the name of the encoding algorithm, such as DESede, for a symmetric
	 * encryption key
	 * 
	 * @see java.security.Key#getAlgorithm()
	 */
	public String getAlgorithm();

}
