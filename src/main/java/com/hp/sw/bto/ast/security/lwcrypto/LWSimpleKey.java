package com.hp.sw.bto.ast.security.lwcrypto;

import java.io.Serializable;
import java.util.Arrays;

/**
 * wrapper class shadow java.security.Key type.
 */
public class LWSimpleKey implements LWKey, Serializable
{
	static final long serialVersionUID = 1;

	// this is the data of the given key.
	private byte[] _data;

	// a tag for destroy method.
	private boolean _destroyed;

	// the algorithm for that key
	private String _algorithmName;

	/**
	 * generate a simple key out of a bytes array
	 * 
	 * @param data
	 *            : the encoded form of key
	 * @param algorithmName
	 *            : the algorithm to be used for that key.
	 *            no check is done here.
	 */
	public LWSimpleKey(byte[] data, String algorithmName)
	{
		// copy the array, so the caller's array is not shared.
		_data = new byte[data.length];
		// A null data array throws NullPointerException here.
		System.arraycopy(data, 0, _data, 0, data.length);

		_destroyed = false;
		_algorithmName = algorithmName;
	}

	/**
	 * implement the LWKey interface's destroy key. actually clean the data, so
	 * it won't be accessible via the encoded method.
	 */
	public void destroy()
	{
		// Zeroes the internal copy only; getEncoded then returns zeros of the original length.
		Arrays.fill(_data, (byte)0);
		_destroyed = true;
	}

	public boolean is_destroyed()
	{
		return _destroyed;
	}

	public byte[] getEncoded()
	{
		// return a copy, so the key data can't be changed from outside.
		byte[] newArray = new byte[_data.length];
		// A new copy on each call, so callers can't change or keep a reference to the key bytes.
		System.arraycopy(_data, 0, newArray, 0, newArray.length);
		
		return newArray;
	}

	public String getAlgorithm()
	{
		return _algorithmName;
	}
	
	/**
	 * Wipes the key when the object is finalized; the JVM gives no guarantee when, or whether,
	 * this runs.
	 */
	protected void finalize() throws Throwable
	{
		Arrays.fill(_data, (byte)0);
		_destroyed = true;
		super.finalize();
	}

}
