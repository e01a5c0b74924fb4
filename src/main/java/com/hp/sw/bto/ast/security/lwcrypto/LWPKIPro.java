/*
 * Answers certificate and private-key lookups against one KeyStore given at construction, together
 * with a default alias and an alias generator. verify checks an X509 certificate's validity dates,
 * then accepts it only if the keystore holds an entry with an equal certificate. getPublicKeyAlias
 * fetches the certificate stored under a private-key alias and passes it with that alias to the
 * generator. Keystore and key-recovery failures are rethrown as LWCryptoException.
 */
package com.hp.sw.bto.ast.security.lwcrypto;

import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

/**
 * keystore based implementation of the LWPKI interface.
 */
public class LWPKIPro implements LWPKI
{

	private KeyStore _keyStore;

	private String _defaultAliasName;
	
	private CertAliasGenerator _aliasGenerator;

	public LWPKIPro(KeyStore keyStore, String defaultAliasName, CertAliasGenerator aliasGenerator)
	{
		_keyStore = keyStore;
		_defaultAliasName = defaultAliasName;
		_aliasGenerator = aliasGenerator;
	}

	public boolean verify(Certificate cert) throws LWCryptoException
	{
		// the basic check is that the cert's dates are legal with the
		// current's date, and that is belong to the certificates 
		// in the keystore...

		// first, check the date.
		if (cert instanceof X509Certificate)
		{
			// Certificates that are not X509 skip the date check and go straight to the keystore
			// lookup.
			try
			{
				((X509Certificate) cert).checkValidity();
			}
			catch (CertificateExpiredException e)
			{
				// this is the very opposite of the verification.
				return false;
			}
			catch (CertificateNotYetValidException e)
			{
				return false;
			}
		}

		try
		{
			// KeyStore returns the alias of an entry whose certificate equals cert, or null when
			// none matches, so null means the cert is unknown here.
			String alias = _keyStore.getCertificateAlias(cert);
			
			return alias != null;
		}
		catch (KeyStoreException e)
		{
			throw new LWCryptoException(
					"Exception while accessing the keyStore", e);
		}

	}

	public Certificate getCertificate(String keyName) throws LWCryptoException
	{
		Certificate cert;
		try
		{
			cert =  _keyStore.getCertificate(keyName);
		}
		catch (KeyStoreException e)
		{
			throw new LWCryptoException(
					"Exception while accessing the keyStore", e);
		}
		
		return cert;
	}

	public Certificate getCertificate() throws LWCryptoException
	{
		Certificate cert;
		try
		{
			// KeyStore returns null for an alias it lacks, so a missing default entry yields null
			// rather than an exception.
			cert =  _keyStore.getCertificate(_defaultAliasName);
		}
		catch (KeyStoreException e)
		{
			throw new LWCryptoException(
					"Exception while accessing the keyStore", e);
		}
		
		return cert;
	}

	public PrivateKey getPrivateKey(String privateKeyAlias, String password)
			throws LWCryptoException
	{
		Key key;
		try
		{
			// The password must be non-null, since it is converted to chars before the lookup.
			key = _keyStore.getKey(privateKeyAlias, password.toCharArray());
		}
		catch (KeyStoreException e)
		{
			throw new LWCryptoException(
					"Exception while accessing the keyStore", e);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new LWCryptoException(
					"algorithm for recovering the key from keyStore cannot be found.", e);
		}
		catch (UnrecoverableKeyException e)
		{
			throw new LWCryptoException(
					"key cannot be recovered (e.g., the given password is wrong).", e);
		}

		// A null key, returned when the alias is absent, also fails this test and reaches the "not
		// instance of PrivateKey" error.
		if (key instanceof PrivateKey)
		{
			return (PrivateKey) key;
		}
		else
		{
			throw new LWCryptoException(
					"the Key stored with alias" + privateKeyAlias + " is not instance of PrivateKey");
		}
	}
	
	public String getPublicKeyAlias(String privateKeyAlias) throws LWCryptoException
	{
		Certificate cert;
		try
		{
			cert = getCertificate(privateKeyAlias);
		}
		catch (LWCryptoException e)
		{
			throw new LWCryptoException(
					"Exception while trying to extract private's key public certificate.", e);
		}
		// The stored certificate must be X509; any other type fails this cast with
		// ClassCastException.
		return _aliasGenerator.generateAlias((X509Certificate) cert, privateKeyAlias);
	}


}
