package com.hp.sw.bto.ast.security.lwcrypto;

/**
 * signature interface.
 */
public interface LWSignature
{
	/**
	 * init signature mechanism with a user-alias which can 
	 * identify a signer name of the public certificate of the all
	 * recours to starting sign over an input data.
	 * @param algorithm
	 *            the signature algorithm, such as SHA256withRSA
	 * @param alias
	 *            the alias of the private key. CAN be null, for the default alias
	 * @param password
	 *            the password of the private key
	 * @throws LWCryptoException
	 *             in case of internal err
	 */
	public void initSign(String algorithm, String alias, char[] password) throws LWCryptoException;
	
	/**
	 * init verification mechanism with a user-alias which can 
	 * identify the signer name of the public certificate of the all
	 * recours to start verify over an input data. 
	 * @param algorithm
	 *            the signature algorithm, such as SHA256withRSA
	 * @param alias
	 *            the alias of the certificate. CAN be null, for the default alias
	 * @throws LWCryptoException
	 *             in case of internal err
	 */
	public void initVerify(String algorithm, String alias) throws LWCryptoException;
	

	/**
	 * sign the given string.
	 * 
	 * @param data2Sign
	 *            the data to sign. NO: CAN be null
	 * @return the signature of the data
	 * @throws LWCryptoException
	 *             in case of internal err
	 */
	public byte[] sign(String data2Sign) throws LWCryptoException;

	/**
	 * return the signature of the given bytes
	 * 
	 * @param bytes2Sign
	 *            : bytes to sign
	 * @throws LWCryptoException
	 *             in case of internal err
	 */
	public byte[] sign(byte[] bytes2Sign) throws LWCryptoException;


	/**
	 * return the signature of the given chars
	 * 
	 * @param chars2Sign
	 *            : chars to sign 
	 * @throws LWCryptoException
	 *             in case of internal err
	 */
	public byte[] sign(char[] chars2Sign) throws LWCryptoException;

	
	/**
	 * check the signature of that string
	 * 
	 * @param signature
	 * @param data2verify
	 *            the data
	 * @throws LWCryptoException
	 *             in case something is really wrong, or the signature is
	 *             probably wrong. for the moment, it's the same case.
	 */
	public boolean verify(byte[] signature, String data2verify)
			throws LWCryptoException;

	/**
	 * check the signature of that array of bytes the data
	 * 
	 * @param signature
	 * @param bytes2verify
	 *            : bytes to verify
	 * @throws LWCryptoException
	 *             in case something is really wrong, or the signature is
	 *             probably wrong. for the moment, it's the same case.
	 */
	public boolean verify(byte[] signature, byte[] bytes2verify)
			throws LWCryptoException;

	/**
	 * check the signature of that array chars the data
	 * 
	 * @param signature
	 * @param chars2Verify
	 *            : the chars to verify
	 * @throws LWCryptoException
	 *             in case something is really wrong, or the signature is
	 *             probably wrong. for the moment, it's the same case.
	 */
	public boolean verify(byte[] signature, char[] chars2Verify)
			throws LWCryptoException;

	/**
	 * returns the thumbprint of a certicate of a user identified by alias.
	 * @param certificateAlias
	 *            the alias used to identify the certification. CAN NOT be null
	 * @param encType
	 *            the digest algorithm. this parameter can be null, for SHA-1
	 * @return the thumbprint of the cert.
	 * @throws LWCryptoException
	 */
	public byte[] getThumbprint(String certificateAlias, String encType) throws LWCryptoException;

	/**
	 * returns the thumbprint of a certicate of a user identified by certificateAlias.
	 * @param certificateAlias
	 *            the alias used to identify the certification. CAN NOT be null
	 * @return the thumbprint of the cert.
	 * @throws LWCryptoException
	 */
	public byte[] getThumbprint(String certificateAlias) throws LWCryptoException;
	

}
