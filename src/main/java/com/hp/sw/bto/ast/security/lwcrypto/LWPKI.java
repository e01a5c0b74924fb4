package com.hp.sw.bto.ast.security.lwcrypto;

import java.security.PrivateKey;
import java.security.cert.Certificate;

/**
 * encapsulates the PKI information.
 */
public interface LWPKI
{
	/**
	 * check if the received certificate was verified (e.g., publicly), and if
	 * it is a valid cert.
	 * 
	 * @param cert :
	 *            a check whether the received cert was electronically verified 
	 * @return true iff the received cert is legal (valid) these are checks in
	 *         the implementation of the verification
	 */
	public boolean verify(Certificate cert) throws LWCryptoException;

	/**
	 * return the certificate from the key store.
	 * 
	 * @return the Certificate object
	 */
	public Certificate getCertificate(String keyName) throws LWCryptoException;
	
	/**
	 * return the certificate from the key store. (using to default value)
	 * 
	 * @return the Certificate object
	 */
	public Certificate getCertificate() throws LWCryptoException;

	/**
	 * return the private key from the key store. 
	 * 
	 * @param password : the password used for accessing the private key.
	 * @return the Private key object
	 */
	public PrivateKey getPrivateKey(String privateKeyAlias, String password) throws LWCryptoException;
	

	/**
	 * generate an alias for the public key according to the certificate that is kept in the keystore.
	 * 
	 * @param privateKeyAlias
	 * @return an Alias name for the public key
	 * @throws LWCryptoException
	 */
	public String getPublicKeyAlias(String privateKeyAlias) throws LWCryptoException;
}
