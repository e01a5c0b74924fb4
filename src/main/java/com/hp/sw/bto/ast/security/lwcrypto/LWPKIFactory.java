package com.hp.sw.bto.ast.security.lwcrypto;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Properties;

/**
 * a factory class for generating LWPKI objects
 */
public class LWPKIFactory
{
	/**
	 * initData is the keystore password given to load and must not be null. Missing properties
	 * fall back to defaults: platform keystore type, "java.keystore", file system lookup,
	 * "lwssoKeyName", "privateKeyAlias".
	 */
	public static LWPKI getLWPKIInstance(Properties conf, String initData)
			throws LWCryptoException
	{
		// extract the keyStoreType from the props.
		String keyStoreType;

		if (conf.containsKey("keyStoreType"))
		{
			// extract keyStoreType from the confuration file.
			keyStoreType = conf.getProperty("keyStoreType");
		}
		else
		{
			// take the default key store type.
			keyStoreType = KeyStore.getDefaultType();
		}

		KeyStore keyStore;
		try
		{
			keyStore = KeyStore.getInstance(keyStoreType);
		}
		catch (KeyStoreException e)
		{
			throw new LWCryptoException(
					"Unable to get the instance of keyStore object of type "
							+ keyStoreType, e);
		}

		String keyStoreFileName;
		// look for keyStoreFileName
		if (conf.containsKey("keyStoreFileName"))
		{
			keyStoreFileName = conf.getProperty("keyStoreFileName");
		}
		else
		{
			// look for the default file name.
			keyStoreFileName = "java.keystore";
		}

		// set default value for lookForKeyStoreInClaspath.
		boolean lookForKeyStoreInClaspath;
		if (conf.containsKey("lookForKeyStoreInClasspath"))
		{
			// Only "true", in any case, gives true; any other value gives false.
			lookForKeyStoreInClaspath = Boolean.valueOf(
					conf.getProperty("lookForKeyStoreInClasspath"))
					.booleanValue();
		}
		else
		{
			lookForKeyStoreInClaspath = false;
		}

		InputStream stream;

		if (lookForKeyStoreInClaspath)
		{
			// we want to access the information in the classpath.
			// look for that resource in current class loader.
			stream = LWPKIFactory.class.getClassLoader().getResourceAsStream(
					keyStoreFileName);

			if (stream == null)
			{
				// throw exception. if the user wanted that the keystore would be
				// accessed from the classpath, he MUST get it there...
				throw new LWCryptoException(
						"Cannot find in classpath the keyStoreFileName "
								+ keyStoreFileName);
			}
		}
		else
		{

			try
			{
				// A relative name is resolved against the process working directory.
				stream = new FileInputStream(keyStoreFileName);
			}
			catch (FileNotFoundException e)
			{
				throw new LWCryptoException(
						"Exception while trying to open the keyStore file "
								+ keyStoreFileName, e);
			}

		}

		try
		{
			// KeyStore.load reports a wrong password as IOException, so that case lands in the
			// first catch.
			keyStore.load(stream, initData.toCharArray());
		}
		catch (IOException e)
		{
			throw new LWCryptoException("Exception loading keystore from file "
					+ keyStoreFileName, e);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new LWCryptoException("Exception loading keystore from file "
					+ keyStoreFileName, e);
		}
		catch (CertificateException e)
		{
			throw new LWCryptoException("Exception loading keystore from file "
					+ keyStoreFileName, e);
		}
		finally
		{
			// The stream is closed whether or not load succeeded.
			try
			{
				stream.close();
			}
			catch (IOException e)
			{
				// a failed close doesn't affect the loaded keystore
			}
		}

		String defaultAliasName;

		if (conf.containsKey("defaultAliasName"))
		{
			defaultAliasName = conf.getProperty("defaultAliasName");
		}
		else
		{
			// set the default alias name.
			defaultAliasName = "lwssoKeyName";
		}

		String aliasGenerationMethod;

		if (conf.containsKey("aliasGenerationMethod"))
		{
			aliasGenerationMethod = conf.getProperty("aliasGenerationMethod");
		}
		else
		{
			// set the default alias generation method.
			aliasGenerationMethod = "privateKeyAlias";
		}

		CertAliasGenerator aliasGenerator;

		try
		{
			aliasGenerator = getAliasGenerator(aliasGenerationMethod);
		}
		catch (LWCryptoException e)
		{
			throw new LWCryptoException(
					"Exception while generating aliasGenerator instance.", e);
		}

		return new LWPKIPro(keyStore, defaultAliasName, aliasGenerator);
	}

	/**
	 * Names are compared case-sensitively; a null or unknown name throws. "publicKeyAlias" selects
	 * the same generator as "privateKeyAlias".
	 */
	private static CertAliasGenerator getAliasGenerator(
			String aliasGenerationMethod) throws LWCryptoException
	{
		if ("certificateIssuer"
				.equals(aliasGenerationMethod))
		{
			return BasicCertAliasGenerator.CERTIFICATE_ISSUER_ALIAS;
		}
		else if ("certificateOwner"
				.equals(aliasGenerationMethod))
		{
			return BasicCertAliasGenerator.CERTIFICATE_OWNER_ALIAS;
		}
		else if ("certificateSerialNumber"
				.equals(aliasGenerationMethod))
		{
			return BasicCertAliasGenerator.CERTIFICATE_SERIAL_NUMBER_ALIAS;
		}
		else if ("privateKeyAlias".equals(aliasGenerationMethod))
		{
			return BasicCertAliasGenerator.PRIVATE_KEY_ALIAS;
		}
		else if ("publicKeyAlias".equals(aliasGenerationMethod))
		{
			return BasicCertAliasGenerator.PRIVATE_KEY_ALIAS;
		}
		else
		{
			throw new LWCryptoException(
					"Unsupported alias generation method");
		}

	}
}
