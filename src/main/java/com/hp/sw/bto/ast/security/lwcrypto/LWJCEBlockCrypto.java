package com.hp.sw.bto.ast.security.lwcrypto;

import javax.crypto.Cipher;
import javax.crypto.ShortBufferException;

/**
 * This is wrapper class for JCE block cipher encryption class. it is used for
 * doing the actual encryption/decryption for the methods.
 */
public class LWJCEBlockCrypto extends LWBlockCryptoBase implements LWCrypto
{


	// the actual encryption class
	private Cipher _cipher;

	/**
	 * generate instance of this block cipher class over an already
	 * initialized JCE cipher.
	 */
	public LWJCEBlockCrypto(Cipher cipher, LWEncoding encoding,
			boolean forEncryption, LWMAC mac) throws LWCryptoException
	{
		// The cipher is used as given, already initialized; only the forEncryption flag is checked
		// later, so the cipher's own mode must match it.
		super(forEncryption, encoding, mac);
		_cipher = cipher;
	}

	public byte[] encrypt(byte[] bytes2encrypt) throws LWCryptoException
	{
		// The direction is fixed at construction, so one instance serves either encryption or
		// decryption, never both.
		if (!_forEncryption)
		{
			throw new LWCryptoException(
					"The class initialized for decryption tried to be used for encryption");
		}

		// getOutputSize is an upper bound for update plus doFinal on this input, so one buffer
		// holds the output of both steps.
		byte[] encryptedBytes = new byte[_cipher.getOutputSize(bytes2encrypt.length)];

		int outputLen = 0;
		try
		{
			// encrypt the data
			outputLen = _cipher.update(bytes2encrypt, 0,
					bytes2encrypt.length, encryptedBytes, outputLen);
		}
		catch (IllegalStateException e)
		{
			throw new LWCryptoException("Unable to encrypt "
					+ bytes2encrypt.length + " bytes. Current configuration is: "
					+ this.toString(), e);
		}
		catch (ShortBufferException e)
		{
			throw new LWCryptoException("Unable to encrypt "
					+ bytes2encrypt.length + " bytes. Current configuration is: "
					+ this.toString(), e);
		}

		try
		{
			// finish the cipher operation
			outputLen += _cipher.doFinal(encryptedBytes, outputLen);
		}
		catch (Exception e)
		{
			throw new LWCryptoException(
					"Unable to finalize encryption of "
							+ bytes2encrypt.length + " bytes, "
							+ outputLen
							+ " bytes were already precessed. Current configuration is: "
							+ this.toString(),
					e);
		}

		// trim the output when fewer bytes were written than estimated
		if (outputLen != encryptedBytes.length)
		{
			byte[] encryptedBytesFinal = new byte[outputLen];
			System.arraycopy(encryptedBytes, 0, encryptedBytesFinal, 0, outputLen);
			encryptedBytes = encryptedBytesFinal;
		}

		byte[] dataBytes;
		try
		{
			dataBytes = addMacToEncryptedBytes(encryptedBytes);
		}
		catch (LWCryptoException e)
		{
			throw new LWCryptoException(
					"Unable to add MAC to encrypted bytes", e);
		}

		return dataBytes;
	}

	/**
	 * The MAC is checked and stripped before the cipher sees any data; a MAC failure is rethrown
	 * before decryption starts.
	 */
	public byte[] decrypt(byte[] encryptedBytesWithMAC) throws LWCryptoException
	{
		if (_forEncryption)
		{
			throw new LWCryptoException(
					"The class initialized for encryption tried to be used for decryption");
		}
		byte[] encryptedBytes;
		try
		{
			encryptedBytes = extractEncryptedBytesAndVerifyMac(encryptedBytesWithMAC);
		}
		catch (LWCryptoException e)
		{
			throw new LWCryptoException(
					"Unable to extract encrypted Bytes from encryptedByteswithMac byte array",
					e);
		}

		// This is only an upper bound; with padding fewer bytes may be written, e.g. 32 reserved
		// and 28 written gives a 28-byte result below.
		int expectedOutputSize = _cipher.getOutputSize(encryptedBytes.length);
		byte[] decryptedBytes = new byte[expectedOutputSize];

		int outputLen = 0;
		try
		{
			// decrypt the data
			outputLen = _cipher.update(encryptedBytes, 0, encryptedBytes.length,
					decryptedBytes, outputLen);
		}
		catch (IllegalStateException e)
		{
			throw new LWCryptoException("Unable to decrypt "
					+ encryptedBytes.length + " bytes: "
					+ LWCryptoUtils.arrayOfBytesToString(encryptedBytes) + "Current configuration is: "
					+ this.toString(), e);
		}
		catch (ShortBufferException e)
		{
			throw new LWCryptoException("Unable to decrypt "
					+ encryptedBytes.length + " bytes: "
					+ LWCryptoUtils.arrayOfBytesToString(encryptedBytes) + "Current configuration is: "
					+ this.toString(), e);
		}

		try
		{
			// finish the cipher operation
			outputLen += _cipher.doFinal(decryptedBytes, outputLen);
		}
		catch (Exception e)
		{
			throw new LWCryptoException(
					"Unable to finalize decryption for the following "
							+ encryptedBytes.length + " bytes: "
							+ LWCryptoUtils.arrayOfBytesToString(encryptedBytes)
							+ ", " + outputLen
							+ " bytes were already precessed. Current configuration is: "
							+ this.toString(), e);
		}


		// trim the output when padding made it shorter than expected
		byte[] decryptedBytesFinal;
		// When the sizes match, the buffer itself is returned without a copy.
		if (outputLen == expectedOutputSize)
		{
			decryptedBytesFinal = decryptedBytes;
		}
		else
		{
			decryptedBytesFinal = new byte[outputLen];
			System.arraycopy(decryptedBytes, 0, decryptedBytesFinal, 0,
					decryptedBytesFinal.length);
		}

		return decryptedBytesFinal;
	}


	/**
	 * return all important params of this instance
	 */
	public String toString()
	{
		// This text ends up in exception messages; 140 is only the initial buffer capacity.
		StringBuffer lwBlockCrypto = new StringBuffer(140);
		lwBlockCrypto.append(this.getClass().getName());
		lwBlockCrypto.append("[ cipher: ").append(_cipher.getAlgorithm())
				.append(", ");
		lwBlockCrypto.append(" Encoding mode:  ").append(_encodingMode).append(
				", ");
		lwBlockCrypto.append(" forEncryption: ").append(_forEncryption).append(
				",]");

		return lwBlockCrypto.toString();
	}

}
