/*
 * Wraps a Bouncy Castle BufferedBlockCipher as an LWCrypto that works in one direction only: an
 * instance built for encryption only encrypts, and one built for decryption only decrypts. Byte
 * encryption runs the input through processBytes and then doFinal into a buffer sized by
 * getOutputSize, then passes the ciphertext to the base class to wrap it with an optional MAC.
 * Byte decryption reverses this: it unwraps and checks the MAC first, decrypts, then trims the
 * output to the bytes actually produced. The string methods inherited from LWBlockCryptoBase call
 * these byte methods and add UTF-8 conversion and text encoding around them.
 */
package com.hp.sw.bto.ast.security.lwcrypto;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.RuntimeCryptoException;

public class LWBlockCrypto extends LWBlockCryptoBase implements LWCrypto
{
    /**
     * Never initialised in this class, so it must arrive initialised for the same direction as
     * forEncryption. Every call shares it, which is why encrypt and decrypt are synchronized.
     */
    private BufferedBlockCipher _cipher;
    /**
     * Only toString reads this value; it takes no part in encryption.
     */
    private int _keySize;
    
    /**
     * 
     * @param cipher - the Cipher to use
     * @param encodingMode - the encoding applied to the encrypted bytes of string data
     * @param forEncryption - true for encryption, false for decryption
     * @param keySize - the key size, used in the description of this instance
     * @param mac - if not null, the mac of the encrypted bytes will be added 
     * on encrypt call, and the mac verification will be made on decrypt call
     */
    public LWBlockCrypto(BufferedBlockCipher cipher, 
                         LWEncoding encodingMode,
                         boolean forEncryption,
                         int keySize,
                         LWMAC mac)
    {
        super(forEncryption, encodingMode, mac);
        _cipher = cipher;
        _keySize = keySize;
    }
    
    
    
    /**
     * Synchronized because processBytes and doFinal change the shared cipher's internal buffer and
     * must run for one message without another call interleaving.
     */
    public synchronized byte[] encrypt(byte [] bytes) throws LWCryptoException
    {
        if (!_forEncryption)
        {
            throw new LWCryptoException("The class initialized for decryption tried to be used for encryption");
        }
        
        // One allocation covers both the processBytes output and the final block; for example, if
        // the cipher pads to 16-byte blocks, 20 input bytes need 32.
        byte encryptedBytes[] = new byte [_cipher.getOutputSize(bytes.length)];
        int offset;
        
        try
        {
            // The return value is how far processBytes wrote; whole blocks may be written now
            // while the rest stays buffered in the cipher until doFinal.
            offset = _cipher.processBytes(bytes, 
                                          0, 
                                          bytes.length, 
                                          encryptedBytes, 
                                          0);    
        }
        catch(RuntimeCryptoException e)
        {
            throw new LWCryptoException("Unable to encrypt " +
                                                    bytes.length + 
                                                    " bytes: " + 
                                                    LWCryptoUtils.arrayOfBytesToString(bytes) +
                                                    "Current configuration is: " + this.toString(),
                                                    e);
        }
        
        try
        {
            // doFinal writes the buffered tail, plus any padding, starting where processBytes
            // stopped. Its checked InvalidCipherTextException is a CryptoException, so runtime and
            // checked failures are wrapped separately below.
            _cipher.doFinal(encryptedBytes, offset);    
        }
        catch (RuntimeCryptoException e)
        {
            throw new LWCryptoException("Unable to finalize encryption for the following bytes: " +
                                                    LWCryptoUtils.arrayOfBytesToString(bytes) +
                                                    ", " +
                                                    offset +
                                                    " bytes were already precessed. Bytes encrypted so far: " +
                                                    LWCryptoUtils.arrayOfBytesToString(encryptedBytes)+
                                                    ". Current configuration is: " +
                                                    this.toString(),
                                                    e);
        }
        catch(CryptoException e)
        {
            throw new LWCryptoException("Unable to finalize encryption for the following bytes: " +
                                                LWCryptoUtils.arrayOfBytesToString(bytes) +
                                                ", " +
                                                offset +
                                                " bytes were already precessed. Bytes encrypted so far: " +
                                                LWCryptoUtils.arrayOfBytesToString(encryptedBytes)+
                                                ". Current configuration is: " +
                                                this.toString(),
                                                e);
        }
        
        byte[] dataBytes = null;

        try
        {
            // With a MAC configured, the ciphertext is replaced by a serialized CryptoWithMAC;
            // without one it passes through unchanged.
            dataBytes = addMacToEncryptedBytes(encryptedBytes);
        }
        catch (LWCryptoException e)
        {
            throw new LWCryptoException("Unable to add MAC to encrypted bytes", 
                                        e);
        }
        return dataBytes;
    }
    
    
    
    /**
     * Mirror of encrypt. The MAC, if configured, is checked before the cipher is touched, so
     * altered or wrongly formatted input fails without decrypting anything.
     */
    public synchronized byte[] decrypt(byte [] encryptedBytes) throws LWCryptoException
    {
        if (_forEncryption)
        {
            throw new LWCryptoException("The class initialized for encryption tried to be used for decryption");
        }
        byte[] encryptedBytesWithoutMAC = null;
        
        try
        {
            encryptedBytesWithoutMAC = extractEncryptedBytesAndVerifyMac(encryptedBytes);
        }
        catch (LWCryptoException e1)
        {
            throw new LWCryptoException("Unable to extract encrypted Bytes from encryptedByteswithMac byte array", e1);
        }
        
        // For decryption this is only an upper bound, because padding removed by doFinal is known
        // only afterwards; the buffer may be longer than the plaintext.
        int expectedOutputSize = _cipher.getOutputSize(encryptedBytesWithoutMAC.length);
        
        byte decryptedBytes[] = new byte [expectedOutputSize];
        int offset;
        
        try
        {
            offset = _cipher.processBytes(encryptedBytesWithoutMAC, 
                                          0, 
                                          encryptedBytesWithoutMAC.length, 
                                          decryptedBytes, 
                                          0);    
        }
        catch(RuntimeCryptoException e)
        {
            throw new LWCryptoException("Unable to decrypt " +
                                        encryptedBytesWithoutMAC.length +
                                        " bytes: " + 
                                        LWCryptoUtils.arrayOfBytesToString(encryptedBytesWithoutMAC) +
                                        "Current configuration is: " + this.toString(),
                                        e);
        }

        try
        {
            // Here the doFinal count is added, so offset ends as the exact plaintext length.
            offset+=_cipher.doFinal(decryptedBytes, offset);
        }
        catch (RuntimeCryptoException e)
        {
            throw new LWCryptoException("Unable to finalize decryption for the following " +
                                                    encryptedBytesWithoutMAC.length + 
                                                    " bytes: " +
                                                    LWCryptoUtils.arrayOfBytesToString(encryptedBytesWithoutMAC) +
                                                    ", " +
                                                    offset +
                                                    " bytes were already precessed. Current configuration is: " +
                                                    this.toString(),
                                                    e);
        }
        catch(CryptoException e)
        {
            throw new LWCryptoException("Unable to finalize decryption for the following " +
                                                    encryptedBytesWithoutMAC.length + 
                                                    " bytes: " +
                                                    LWCryptoUtils.arrayOfBytesToString(encryptedBytesWithoutMAC) +
                                                    ", " +
                                                    offset +
                                                    " bytes were already precessed. Current configuration is: " +
                                                    this.toString(),
                                                    e);
        }

        byte truncatedDecryptedBytes[] = null;
        
        // Example: 32 ciphertext bytes with 16-byte blocks allocate 32; if doFinal strips 12
        // padding bytes, offset is 20 and a 20-byte copy is returned. When nothing is stripped,
        // the buffer is returned without copying.
        if (offset == expectedOutputSize)
        {
            truncatedDecryptedBytes = decryptedBytes;        
        }
        else
        {
            truncatedDecryptedBytes = new byte[offset];
            System.arraycopy(decryptedBytes, 
                             0, 
                             truncatedDecryptedBytes, 
                             0, 
                             truncatedDecryptedBytes.length);
        }
        return truncatedDecryptedBytes;
    }
    

    /**
     * Builds a one-line summary of the underlying algorithm, encoding, direction and key size for
     * exception messages; 140 only presizes the buffer.
     */
    public String toString() 
    {
        StringBuffer lwBlockCrypto = new StringBuffer(140);
        
        lwBlockCrypto.append(this.getClass().getName());
        lwBlockCrypto.append(
        "[ cipher: ").append(_cipher.getUnderlyingCipher().getAlgorithmName()).append(", ");
        lwBlockCrypto.append(" Encoding mode:  ").append(_encodingMode).append(", ");
        lwBlockCrypto.append(" forEncryption: ").append(_forEncryption).append(", ");
        lwBlockCrypto.append(" keysize: ").append(_keySize).append("]");
        
        return lwBlockCrypto.toString();
    }
}
