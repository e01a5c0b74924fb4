/*
 * Turns a Properties map of string settings into ready-to-use crypto objects: LWCrypto ciphers,
 * LWMAC authenticators, random LWKey keys and an LWSignature. A public generator reads each
 * setting with containsKey/getProperty and falls back to a hard-coded default. It then picks a
 * backend by the cryptoSource setting: Bouncy Castle engines for "lw", the JCE for "jce" and
 * "jceKeyStorage", or LWDPAPICrypto for "windowsDPAPI". The chosen names go to a private builder
 * that creates and initializes the engine. Password-based paths derive keys with PKCS#12 or JCE
 * PBE, using the PBE_INIT constant as salt, while raw-key paths use the given bytes unchanged. All
 * public generators except generateSignature are synchronized on the class, which guards the
 * cached dialog password in _initData, and several write normalized settings back into the
 * caller's Properties.
 */
package com.hp.sw.bto.ast.security.lwcrypto;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.BlowfishEngine;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.NullEngine;
import org.bouncycastle.crypto.generators.PKCS12ParametersGenerator;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.DESParameters;
import org.bouncycastle.crypto.params.DESedeParameters;
import org.bouncycastle.crypto.params.KeyParameter;

public class LWCryptoFactory {
    /**
     * Fixed salt for all password-based derivations here: its bytes are the PKCS#12 salt, the JCE
     * PBEParameterSpec salt, and the DES/DESede key padding. DES-family JCE and JCE-compatible
     * branches take only its first 8 bytes. Changing it changes every derived key, so data
     * encrypted before the change could no longer be decrypted.
     */
    private static final String PBE_INIT = "TiuapwyhdItldfyvcascatrWUtmsyhtlvruaDXd";

    /**
     * Password last typed into the init-data dialog, shared by every caller in the JVM. Once set,
     * later generatePBECipher calls with queryInitDataFromUser=true reuse it and ignore their
     * initData argument. Reads and writes happen only inside the class-synchronized
     * generatePBECipher.
     */
    private static String _initData = null;

    /**
     * Builds a cipher whose key comes from the string initData. Depending on the settings,
     * initData is a password for PBE derivation, an encoded raw key, DPAPI entropy, or only MAC
     * input for the key-store source. Unknown cryptoSource values end in an LWCryptoException.
     * Optional MAC objects are built first from the same initData and passed into the cipher.
     */
    public synchronized static LWCrypto generatePBECipher(Properties cryptoParameters, String initData, boolean forEncryption)
        throws LWCryptoException{
    	// A null map means "all defaults". A caller's non-null map is used in place, so the
    	// cleanup and the put calls below change the caller's own Properties.
    	if (cryptoParameters == null)
    		cryptoParameters = new Properties();
    	
    	LWCryptoUtils.deleteAllNullAndEmptyElements(cryptoParameters);

    	boolean directKeyEncoded = false;
        // Boolean.valueOf is true only for "true" in any letter case; any other text, such as
        // "yes" or "1", gives false.
        if (cryptoParameters.containsKey("directKeyEncoded"))
        	directKeyEncoded = Boolean.valueOf(cryptoParameters.getProperty("directKeyEncoded")).booleanValue();
        
        // Direct-key mode: initData is not a password but an encoded key. Its decoded bytes go
        // straight to generateCipher, which skips PBE derivation, the password dialog and the
        // DPAPI and key-store sources. generateCipher accepts only lw or jce.
        if (directKeyEncoded) {
        	// try to extract key bytes from the string if the key is encoded
        	String directKeyEncoding = "Base64"; 
        	if (cryptoParameters.containsKey("directKeyEncoding"))
        		directKeyEncoding = cryptoParameters.getProperty("directKeyEncoding");

        	byte[] keyBytes;
			try {
				keyBytes = decodeDirectKey(initData, directKeyEncoding);
			} catch (LWCryptoException e) {
				// Keeps the failing encoding name in the message and chains the decoder's
				// exception as the cause.
				throw new LWCryptoException("Unable to extract the key bytes from the given string encoded with " + directKeyEncoding, e);
			}
        	// The same Properties travel on, so engineName, keySize, encodingMode and MAC settings
        	// still apply to the decoded key.
        	return generateCipher(cryptoParameters, keyBytes, forEncryption);
        }
        
        String cryptoSource = "lw"; 
        if (cryptoParameters.containsKey("cryptoSource"))
        	cryptoSource = cryptoParameters.getProperty("cryptoSource");
        // "lwJCECompatible" is an alias: it becomes "lw" with lwJCEPBECompatibilityMode=true. It
        // is written back into the map, so the generateMAC call below and later calls with this
        // map see the plain "lw" source.
        if (cryptoSource.equals("lwJCECompatible")) {
        	cryptoSource = "lw";
        	cryptoParameters.put("cryptoSource", "lw");
        	cryptoParameters.put("lwJCEPBECompatibilityMode", "true");
        }

        // query init data from user
        // _initData contains last supplied by user password
        // if it is not null, don't ask again
        boolean queryInitDataFromUser = false;
        if (cryptoParameters.containsKey("queryInitDataFromUser"))
        	queryInitDataFromUser = Boolean.valueOf(cryptoParameters.getProperty("queryInitDataFromUser")).booleanValue();
        // Interactive mode: the password comes from a Swing dialog on the first call and from the
        // _initData cache afterwards. In both cases the initData argument is replaced.
        if (queryInitDataFromUser) {
        	// Cancelling the dialog yields "" and that empty string is cached too. The dialog
        	// therefore does not reappear, and every later cipher in this mode is derived from the
        	// empty password.
        	if (_initData == null) {
	        	// Dialog title and label can be overridden per call, but they matter only on the
	        	// first call, before the cache is filled.
	        	String initDataDialogHeader = "Crypto Initialization";
	        	if (cryptoParameters.containsKey("initDataDialogHeader"))
	        		initDataDialogHeader = cryptoParameters.getProperty("initDataDialogHeader");
	        	
	        	String initDataDialogLabel = "Please, enter the init data:";
	        	if (cryptoParameters.containsKey("initDataDialogLabel"))
	        		initDataDialogLabel = cryptoParameters.getProperty("initDataDialogLabel");
	        	initData = queryInitDataFromUser(initDataDialogHeader, initDataDialogLabel);
	        	_initData = initData;
        	}
        	else
        		initData = _initData;
        }
        
        // default encoding is Base64
        String encodingMode = "Base64";
        // The encodingMode name is handed to LWEncoding, which the cipher objects use for their
        // textual input and output.
        if (cryptoParameters.containsKey("encodingMode"))
        	encodingMode = cryptoParameters.getProperty("encodingMode");
        
        // cipherType is consulted only by the jceKeyStorage branch. There, "asymmetricBlockCipher"
        // with forEncryption selects the certificate's public key.
        String cipherType = "symmetricBlockCipher";
        if (cryptoParameters.containsKey("cipherType"))
        	cipherType = cryptoParameters.getProperty("cipherType");
        
        LWCrypto crypto = null;
        if (cryptoSource.equals("lw") || cryptoSource.equals("jce")) {
            // Iteration count shared by the cipher derivation and, unless macPbeCount is set, the
            // MAC derivation. A non-numeric value throws NumberFormatException, which is not
            // wrapped in LWCryptoException.
            int pbeCount = LWCryptoConstants.PBE_COUNT_DEFAULT;
            if (cryptoParameters.containsKey("pbeCount"))
                pbeCount = Integer.parseInt(cryptoParameters.getProperty("pbeCount"));

            boolean useMacWithCrypto = false;
            if (cryptoParameters.containsKey("useMacWithCrypto"))
                useMacWithCrypto = Boolean.valueOf(cryptoParameters.getProperty("useMacWithCrypto")).booleanValue();
            LWMAC mac = null;
            // The MAC is keyed from the same initData through generateMAC(Properties, String),
            // with its own defaults (SHA256 for lw, PBEWithHmacSHA1 for jce). A directKeyEncoded
            // map would make it decode initData as a key, but that mode has already returned
            // above.
            if (useMacWithCrypto) {
                mac = generateMAC(cryptoParameters, initData);
            }
            
            if (cryptoSource.equals("lw")) {
                String engineName = "AES";
                if (cryptoParameters.containsKey("engineName"))
                	engineName = cryptoParameters.getProperty("engineName");
                
                // paddingModeName, if present, wins over algorithmModeName as the block mode name.
                // Only "CBC" is accepted later, by generateCipherEngineMode.
                String algorithmModeName = "CBC";
                if (cryptoParameters.containsKey("paddingModeName"))
                	algorithmModeName = cryptoParameters.getProperty("paddingModeName");
                else if (cryptoParameters.containsKey("algorithmModeName"))
                	algorithmModeName = cryptoParameters.getProperty("algorithmModeName");
                
                // In the lw path only PKCS7Padding and PKCS5Padding pass; both map to the same
                // PaddedBufferedBlockCipher.
                String algorithmPaddingName = "PKCS7Padding";
                if (cryptoParameters.containsKey("algorithmPaddingName"))
                	algorithmPaddingName = cryptoParameters.getProperty("algorithmPaddingName");
                
                // Key size in bits. For AES and Blowfish it sets the PKCS#12 derived key length,
                // e.g. 256 gives a 32-byte key. The DES branches of the non-compatible derivation
                // ignore it.
                int keySize = LWCryptoConstants.KEY_SIZE_DEFAULT;
                if (cryptoParameters.containsKey("keySize"))
                	keySize = Integer.parseInt(cryptoParameters.getProperty("keySize"));

                // Digest that drives PKCS#12 key derivation. SHA1, SHA256 and MD5 are recognized;
                // anything else throws during derivation.
                String pbeDigestAlgorithm = "SHA1";
                if (cryptoParameters.containsKey("pbeDigestAlgorithm"))
                    pbeDigestAlgorithm = cryptoParameters.getProperty("pbeDigestAlgorithm");
                
                // When true, generateJCECompatiblePBECipherParams also derives an IV, mimicking
                // JCE PBE ciphers. When false, generatePBECipherParams derives only the key.
                boolean jcePBECompatibilityMode = false;
                if (cryptoParameters.containsKey("lwJCEPBECompatibilityMode"))
                	jcePBECompatibilityMode = Boolean.valueOf(cryptoParameters.getProperty("lwJCEPBECompatibilityMode")).booleanValue();

                // The Bouncy Castle path assembles engine, CBC mode and padding itself, so every
                // piece above matters here.
                crypto = generateLWBCPBEBlockCipher(engineName,
                                                    keySize,
                                                    algorithmModeName,
                                                    algorithmPaddingName,
                                                    encodingMode,
                                                    pbeCount,
                                                    initData,
                                                    pbeDigestAlgorithm,
                                                    forEncryption,
                                                    mac,
                                                    jcePBECompatibilityMode);
            }
            else {
                // A null provider name makes the JCE lookups below use the default provider search
                // order.
                String jceProviderName = null;
                if (cryptoParameters.containsKey("jceProvider"))
                    jceProviderName = cryptoParameters.getProperty("jceProvider");

                // In the jce branch the whole algorithm comes from this one PBE name. engineName,
                // mode, padding and keySize are not read there.
                String pbeCryptoAlgorithmName = "PBEWITHSHA256AND256BITAES-CBC-BC";
                if (cryptoParameters.containsKey("jcePBECryptoAlgorithm"))
                    pbeCryptoAlgorithmName = cryptoParameters.getProperty("jcePBECryptoAlgorithm");

                crypto = generateJCEPBEBlockCipher(encodingMode, pbeCount, initData, forEncryption, mac, pbeCryptoAlgorithmName, jceProviderName);
            }
        }
        else if (cryptoSource.equals("windowsDPAPI")) {
        	// The DPAPI source takes its own settings. initData is passed to LWDPAPICrypto as
        	// UTF-8 bytes, and no MAC is created in this branch.
        	String dpapiDllLocation = "LWJDPAPI.dll";
        	if (cryptoParameters.containsKey("dpapiDllLocation"))
        		dpapiDllLocation = cryptoParameters.getProperty("dpapiDllLocation");
        	
        	boolean dpapiLocalMachine = false;
        	if (cryptoParameters.containsKey("dpapiLocalMachine"))
        		dpapiLocalMachine = Boolean.valueOf(cryptoParameters.getProperty("dpapiLocalMachine")).booleanValue();
        	
        	crypto = generateDPAPICipher(dpapiDllLocation, encodingMode, initData, dpapiLocalMachine, forEncryption);
        }
        else if (cryptoSource.equals("jceKeyStorage")) {
            
            // jce key-store based common ciphers
            boolean useMacWithCrypto = false;
            if (cryptoParameters.containsKey("useMacWithCrypto"))
                useMacWithCrypto = Boolean.valueOf(cryptoParameters.getProperty("useMacWithCrypto")).booleanValue();
            LWMAC mac = null;
            if (useMacWithCrypto) {
                mac = generateMAC(cryptoParameters, initData);
            }

            String jceProviderName = null;
            if (cryptoParameters.containsKey("jceProvider"))
                jceProviderName = cryptoParameters.getProperty("jceProvider");

            // The transformation is read from the same jcePBECryptoAlgorithm key as the jce
            // branch, but here it names a plain cipher such as "AES/CBC/NOPADDING", not a PBE
            // algorithm.
            String cryptoAlgorithmName = "AES/CBC/NOPADDING";
            if (cryptoParameters.containsKey("jcePBECryptoAlgorithm"))
                cryptoAlgorithmName = cryptoParameters.getProperty("jcePBECryptoAlgorithm");

            String keyStorageType = null;
            if (cryptoParameters.containsKey("keyStoreType"))
                keyStorageType = cryptoParameters.getProperty("keyStoreType");
            else 
            	keyStorageType = "jks";
            // No location means the store is loaded from a null stream; see
            // generateKeyStorageCipher.
            String keyStorageLocation = null;
            if (cryptoParameters.containsKey("keyStoreLocation"))
                keyStorageLocation = cryptoParameters.getProperty("keyStoreLocation");
            
            boolean keyStorageLookInClassPath = false;
            if (cryptoParameters.containsKey("keyStoreLookInClassPath"))
                keyStorageLookInClassPath = Boolean.valueOf(cryptoParameters.getProperty("keyStoreLookInClassPath")).booleanValue();
            
            String keyStorageCipherAliasName = "defaultAlias";
            if (cryptoParameters.containsKey("keyStoreCipherAlias"))
                keyStorageCipherAliasName = cryptoParameters.getProperty("keyStoreCipherAlias");

            // Both passwords may be absent. A null store password loads without an integrity
            // password, and a null alias password reads the entry with a null password.
            String keyStoragePassword = null;
            if (cryptoParameters.containsKey("keyStorePassword"))
                keyStoragePassword = cryptoParameters.getProperty("keyStorePassword");

            String keyStorageAliasPassword = null;
            if (cryptoParameters.containsKey("keyStoreAliasPassword"))
                keyStorageAliasPassword = cryptoParameters.getProperty("keyStoreAliasPassword");
            
            String algorithmPaddingName = null;
            if (cryptoParameters.containsKey("algorithmPaddingName"))
            	algorithmPaddingName = cryptoParameters.getProperty("algorithmPaddingName");

            crypto = generateKeyStorageCipher(encodingMode, mac, jceProviderName, cipherType, cryptoAlgorithmName,
            								  keyStorageType, keyStorageLocation, keyStorageLookInClassPath, 
            								  keyStorageCipherAliasName, algorithmPaddingName, keyStorageAliasPassword,
            								  forEncryption, keyStoragePassword);
        }
        else 
            throw new LWCryptoException("Cryptographic source " + cryptoSource + " is not supported");

        return crypto;
    }

    /**
     * Builds a block cipher from raw key bytes. There is no password derivation, dialog, DPAPI or
     * key store. The bytes are used as the key and, when useMacWithCrypto is set, also as the HMAC
     * key. Only the lw and jce sources are allowed.
     */
    public synchronized static LWCrypto generateCipher(Properties cryptoParameters, byte[] keyBytes, boolean forEncryption)
        throws LWCryptoException {
    	if (cryptoParameters == null)
    		cryptoParameters = new Properties();
    	
    	LWCryptoUtils.deleteAllNullAndEmptyElements(cryptoParameters);
    	
    	String cryptoSource = "lw"; 
        if (cryptoParameters.containsKey("cryptoSource"))
        	cryptoSource = cryptoParameters.getProperty("cryptoSource");
        if (cryptoSource.equals("lwJCECompatible")) {
        	cryptoSource = "lw";
        	cryptoParameters.put("cryptoSource", "lw");
            cryptoParameters.put("lwJCEPBECompatibilityMode", "true");
        }
        
        // Checked after the lwJCECompatible rewrite, so that alias is accepted as lw. The
        // compatibility flag it sets has no effect on raw keys.
        if (!cryptoSource.equals("lw") && !cryptoSource.equals("jce"))
            throw new LWCryptoException("Cryptographic source " + cryptoSource + 
            							" is not supported in this configuration");

        // default type is symmetric block cipher
        String cipherType = "symmetricBlockCipher";
        if (cryptoParameters.containsKey("cipherType"))
            cipherType = cryptoParameters.getProperty("cipherType");
        
        String engineName = "AES";
        if (cryptoParameters.containsKey("engineName"))
        	engineName = cryptoParameters.getProperty("engineName");

        String algorithmModeName = "CBC";
        if (cryptoParameters.containsKey("paddingModeName"))
        	algorithmModeName = cryptoParameters.getProperty("paddingModeName");
        else if (cryptoParameters.containsKey("algorithmModeName"))
        	algorithmModeName = cryptoParameters.getProperty("algorithmModeName");
        String algorithmPaddingName = "PKCS7Padding";
        if (cryptoParameters.containsKey("algorithmPaddingName"))
        	algorithmPaddingName = cryptoParameters.getProperty("algorithmPaddingName");
        
        // keySize is only forwarded to LWBlockCrypto; the key length is whatever keyBytes holds.
        int keySize = LWCryptoConstants.KEY_SIZE_DEFAULT;
        if (cryptoParameters.containsKey("keySize"))
        	keySize = Integer.parseInt(cryptoParameters.getProperty("keySize"));

        // default encoding is Base64
        String encodingMode = "Base64";
        if (cryptoParameters.containsKey("encodingMode"))
        	encodingMode = cryptoParameters.getProperty("encodingMode");
        
        boolean useMacWithCrypto = false;
        if (cryptoParameters.containsKey("useMacWithCrypto"))
            useMacWithCrypto = Boolean.valueOf(cryptoParameters.getProperty("useMacWithCrypto")).booleanValue();
        LWMAC mac = null;
        if (useMacWithCrypto) {
            // The HMAC reuses the cipher key bytes unchanged through generateMAC(Properties,
            // byte[]).
            mac = generateMAC(cryptoParameters, keyBytes);
        }
        LWCrypto crypto = null; 
        if (cryptoSource.equals("lw")) {
            // Bouncy Castle path: keyBytes are wrapped in a KeyParameter. Their length must suit
            // the engine (16, 24 or 32 bytes for AES), or cipher initialization fails.
            crypto = generateLWBCBlockCipher(engineName,
                                             keySize,
                                             algorithmModeName,
                                             algorithmPaddingName,
                                             encodingMode,
                                             keyBytes,
                                             forEncryption,
                                             mac);
        }
        else {
            String jceProviderName = null;
            if (cryptoParameters.containsKey("jceProvider"))
                jceProviderName = cryptoParameters.getProperty("jceProvider");
            
            // Wrapping the bytes in LWSimpleKey sends them down the SecretKeySpec branch of
            // generateJCEBlockCipher.
            crypto = generateJCEBlockCipher(engineName,
				                              algorithmModeName,
				                              algorithmPaddingName,
				                              encodingMode,
				                              new LWSimpleKey(keyBytes, engineName), 
				                              forEncryption, 
				                              mac,
				                              jceProviderName);
        }

        return crypto;
    }
    
    /**
     * Same as the byte[] overload but takes an LWKey. The lw path needs key.getEncoded() to return
     * bytes. The jce path passes the LWKey through, so a JCE key without an encoding can still be
     * used there.
     */
    public static synchronized LWCrypto generateCipher(Properties cryptoParameters, LWKey key, boolean forEncryption)
    					 throws LWCryptoException {
    	if (cryptoParameters == null)
    		cryptoParameters = new Properties();
    	
    	LWCryptoUtils.deleteAllNullAndEmptyElements(cryptoParameters);

    	String cryptoSource = "lw"; 
        if (cryptoParameters.containsKey("cryptoSource"))
        	cryptoSource = cryptoParameters.getProperty("cryptoSource");
        if (cryptoSource.equals("lwJCECompatible")) {
        	cryptoSource = "lw";
        	cryptoParameters.put("cryptoSource", "lw");
        	cryptoParameters.put("lwJCEPBECompatibilityMode", "true");
        }

        if (!cryptoSource.equals("lw") && !cryptoSource.equals("jce")) 
            throw new LWCryptoException("Cryptographic source " + cryptoSource + 
										" is not supported in this configuration");
        
        // default type is symmetric block cipher
        String cipherType = "symmetricBlockCipher"; 
        if (cryptoParameters.containsKey("cipherType"))
            cipherType = cryptoParameters.getProperty("cipherType");

        String engineName = "AES";
        if (cryptoParameters.containsKey("engineName"))
        	engineName = cryptoParameters.getProperty("engineName");

        String algorithmModeName = "CBC";
        if (cryptoParameters.containsKey("paddingModeName"))
        	algorithmModeName = cryptoParameters.getProperty("paddingModeName");
        else if (cryptoParameters.containsKey("algorithmModeName"))
        	algorithmModeName = cryptoParameters.getProperty("algorithmModeName");
        String algorithmPaddingName = "PKCS7Padding";
        if (cryptoParameters.containsKey("algorithmPaddingName"))
        	algorithmPaddingName = cryptoParameters.getProperty("algorithmPaddingName");
        
        int keySize = LWCryptoConstants.KEY_SIZE_DEFAULT;
        if (cryptoParameters.containsKey("keySize"))
        	keySize = Integer.parseInt(cryptoParameters.getProperty("keySize"));

        String encodingMode = "Base64";
        if (cryptoParameters.containsKey("encodingMode"))
        	encodingMode = cryptoParameters.getProperty("encodingMode");
        
        boolean useMacWithCrypto = false;
        if (cryptoParameters.containsKey("useMacWithCrypto"))
            useMacWithCrypto = Boolean.valueOf(cryptoParameters.getProperty("useMacWithCrypto")).booleanValue();
        LWMAC mac = null;
        // The MAC is built only when the key exposes encoded bytes. Otherwise mac stays null even
        // with useMacWithCrypto=true, and the cipher is created without one.
        if (useMacWithCrypto && key.getEncoded() != null)
            mac = generateMAC(cryptoParameters, key.getEncoded());	  
        
        LWCrypto crypto = null; 
        if (cryptoSource.equals("lw")) {
            // key.getEncoded() is called again and fed into a KeyParameter, so this branch depends
            // on the key having an encoding.
            crypto = generateLWBCBlockCipher(engineName,
                                             keySize,
                                             algorithmModeName,
                                             algorithmPaddingName,
                                             encodingMode,
                                             key.getEncoded(),
                                             forEncryption,
                                             mac);
        }
        else {
            String jceProviderName = null;
            if (cryptoParameters.containsKey("jceProvider"))
                jceProviderName = cryptoParameters.getProperty("jceProvider");
            // generateJCEBlockCipher converts the LWKey itself: LWSimpleKey becomes a
            // SecretKeySpec, and any other type is cast to LWJCEKey.
            crypto = generateJCEBlockCipher(engineName,
		                                    algorithmModeName,
		                                    algorithmPaddingName,
		                                    encodingMode,
		                                    key, 
		                                    forEncryption, 
		                                    mac,
		                                    jceProviderName);
        }
        
        return crypto;
    }

    /**
     * Shows a modal OK/Cancel dialog holding the given label and a password field, and blocks the
     * calling thread until the user closes it. The result is the typed text, or "" when the dialog
     * is not confirmed.
     */
    private static String queryInitDataFromUser(String initDataDialogHeader, String initDataDialogLabel) {
    	// A throwaway frame parents the dialog and is disposed right after it returns, so no
    	// window is left open.
    	JFrame frame = new JFrame();
    	frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    	
    	// The 10 sets the field's visible width in columns, not a limit on password length.
    	JPasswordField password = new JPasswordField(10);
    	JLabel label = new JLabel(initDataDialogLabel);

    	Object[] ob = new Object[2];
    	ob[0] = label;
    	ob[1] = password;
    
    	int result = JOptionPane.showOptionDialog(frame,             
    											  ob, 
                                                  initDataDialogHeader,
                                                  JOptionPane.OK_CANCEL_OPTION, 
                                                  JOptionPane.QUESTION_MESSAGE, 
                                                  null, null, null);
    	frame.dispose();
    	// OK_OPTION is the only confirming result. Cancel and closing the window both fall through
    	// to the empty string.
    	if (result == JOptionPane.OK_OPTION) {
    	    return new String(password.getPassword()); 
    	}
    	else
    		// return empty string if user didn't supply its data
    		return "";	
    }
    
    /**
     * Builds an HMAC keyed directly with initBytes, so no PBE is involved. cryptoParameters must
     * be non-null: unlike the String overload it does not substitute an empty map or clean it.
     * lwJCECompatible is still rewritten to lw in the caller's map.
     */
    public synchronized static LWMAC generateMAC(Properties cryptoParameters, byte[] initBytes)
        throws LWCryptoException{
        String cryptoSource = "lw";
        if (cryptoParameters.containsKey("cryptoSource"))
        	cryptoSource = cryptoParameters.getProperty("cryptoSource");
        if (cryptoSource.equals("lwJCECompatible")) {
        	cryptoSource = "lw";
        	cryptoParameters.put("cryptoSource", "lw");
            cryptoParameters.put("lwJCEPBECompatibilityMode", "true");
        }
        
        // Only lw (Bouncy Castle HMac) and jce (javax.crypto.Mac) can build a MAC.
        if (!cryptoSource.equals("lw") && !cryptoSource.equals("jce"))
            throw new LWCryptoException("Cryptographic source " + cryptoSource + " is not supported");
        
        LWMAC mac = null;
        String macType = "hmac";
        if (cryptoParameters.containsKey("macType"))
            macType = cryptoParameters.getProperty("macType");

        // SHA256 by default; SHA1 and MD5 are the other accepted names in both backends.
        String macHashName = "SHA256";
        if (cryptoParameters.containsKey("macHashName"))
        	macHashName = cryptoParameters.getProperty("macHashName");

        // "hmac" is the only supported MAC type; any other value throws after the hash name has
        // been read.
        if (macType.equals("hmac")) {
            if (cryptoSource.equals("lw")) {
                mac = generateLWBCHMAC(macHashName, initBytes);  
            } else {
                String jceProviderName = null;
                if (cryptoParameters.containsKey("jceProvider"))
                    jceProviderName = cryptoParameters.getProperty("jceProvider");
                mac = generateJCEMAC(macHashName, initBytes, jceProviderName);                
            }
        } else 
            throw new LWCryptoException("Current implementation supports only hmac MAC algorithm in this mode. The algorithm " +
                                        macType + " is not supported.");
        
        return mac;
    }

    /**
     * Builds an HMAC whose key is derived from a password. With directKeyEncoded=true the string
     * is decoded to raw bytes and handed to the byte[] overload instead. The lw path uses PKCS#12
     * derivation; the jce path uses a JCE PBE MAC algorithm.
     */
    public synchronized static LWMAC generateMAC(Properties cryptoParameters, String initData)
        throws LWCryptoException{
    	if (cryptoParameters == null)
    		cryptoParameters = new Properties();
    	
    	LWCryptoUtils.deleteAllNullAndEmptyElements(cryptoParameters);
    	
    	boolean directKeyEncoded = false;
        if (cryptoParameters.containsKey("directKeyEncoded"))
        	directKeyEncoded = Boolean.valueOf(cryptoParameters.getProperty("directKeyEncoded")).booleanValue();
        
        // Direct-key mode: the decoded bytes key the HMAC as they are, so macPbeCount and
        // pbeMacAlgorithm are not used.
        if (directKeyEncoded) {
        	// try to extract key bytes from the string if the key is encoded
        	String directKeyEncoding = "Base64"; 
        	if (cryptoParameters.containsKey("directKeyEncoding"))
        		directKeyEncoding = cryptoParameters.getProperty("directKeyEncoding");

        	byte[] keyBytes = null;
			try {
				keyBytes = decodeDirectKey(initData, directKeyEncoding);
			} catch (LWCryptoException e) {
				throw new LWCryptoException("Unable to extract the key bytes from the given string encoded with " + directKeyEncoding, e);
			}
        	return generateMAC(cryptoParameters, keyBytes);
        }
        
        String cryptoSource = "lw";
        if (cryptoParameters.containsKey("cryptoSource"))
        	cryptoSource = cryptoParameters.getProperty("cryptoSource");
        if (cryptoSource.equals("lwJCECompatible")) {
        	cryptoSource = "lw";
        	cryptoParameters.put("cryptoSource", "lw");
            cryptoParameters.put("lwJCEPBECompatibilityMode", "true");
        }

        if (!cryptoSource.equals("lw") && !cryptoSource.equals("jce"))
            throw new LWCryptoException("Cryptographic source " + cryptoSource + " is not supported");
        
        LWMAC mac = null;
        String macType = "hmac";
        if (cryptoParameters.containsKey("macType"))
            macType = cryptoParameters.getProperty("macType");
        // macPbeCount takes priority over pbeCount. For example, macPbeCount=1000 with pbeCount=20
        // gives 1000, and with only pbeCount=20 it gives 20. This lets the MAC use a different
        // count from the cipher sharing the map.
        int pbeCount = LWCryptoConstants.PBE_COUNT_DEFAULT;
        if (cryptoParameters.containsKey("macPbeCount"))
        	pbeCount = Integer.parseInt(cryptoParameters.getProperty("macPbeCount"));
        else if (cryptoParameters.containsKey("pbeCount"))
        	pbeCount = Integer.parseInt(cryptoParameters.getProperty("pbeCount"));

        if (macType.equals("hmac")) {
            // The lw path picks its digest from macHashName. The jce path names the whole
            // algorithm through pbeMacAlgorithm and does not read macHashName.
            if (cryptoSource.equals("lw")) {
                String macHashName = "SHA256";
                if (cryptoParameters.containsKey("macHashName"))
                	macHashName = cryptoParameters.getProperty("macHashName");
                mac = generateLWBCPBEHMAC(macHashName, initData, pbeCount);
            }
            else {
                String jceProviderName = null;
                if (cryptoParameters.containsKey("jceProvider"))
                    jceProviderName = cryptoParameters.getProperty("jceProvider");
                String pbeMacAlgorithmName = "PBEWithHmacSHA1";
                if (cryptoParameters.containsKey("pbeMacAlgorithm"))
                    pbeMacAlgorithmName = cryptoParameters.getProperty("pbeMacAlgorithm");
                mac = generateJCEPBEMAC(pbeCount, initData, pbeMacAlgorithmName, jceProviderName);
            }
        } else
            throw new LWCryptoException("Current implementation supports only hmac MAC algorithm in this mode. The algorithm " +
                                        macType + " is not supported.");
        
        return mac;
    }

    /**
     * Creates a fresh random symmetric key of keySize bits: SecureRandom bytes for lw, or a JCE
     * KeyGenerator for jce. cryptoParameters must be non-null, and lwJCECompatible is not
     * rewritten here, so it falls into the error branch.
     */
    public synchronized static LWKey generateKey(Properties cryptoParameters, byte[] salt)
        throws LWCryptoException{
        String engineName = "AES";
        if (cryptoParameters.containsKey("engineName"))
        	engineName = cryptoParameters.getProperty("engineName");
        
        int keySize = LWCryptoConstants.KEY_SIZE_DEFAULT;
        if (cryptoParameters.containsKey("keySize"))
        	keySize = Integer.parseInt(cryptoParameters.getProperty("keySize"));

        String cryptoSource = "lw";
        if (cryptoParameters.containsKey("cryptoSource"))
        	cryptoSource = cryptoParameters.getProperty("cryptoSource");
        
        LWKey key = null;
        if (cryptoSource.equals("lw")) {
            SecureRandom sr = new SecureRandom();
            // Integer division turns bits into bytes: 256 gives 32 bytes and 128 gives 16, while a
            // size that is not a multiple of 8, such as 100, is truncated to 12 bytes.
            byte[] keyBytes = new byte[keySize / 8];
            sr.nextBytes(keyBytes);
            key = new LWSimpleKey(keyBytes, engineName);
            Arrays.fill(keyBytes, (byte) 0);
        } else if (cryptoSource.equals("jce")) {
            String jceProviderName = null;
            if (cryptoParameters.containsKey("jceProvider"))
                jceProviderName = cryptoParameters.getProperty("jceProvider");
            KeyGenerator jceKeyGen = null;
            javax.crypto.SecretKey jceSecretKey = null;
            if (jceProviderName == null) {
                try {
					jceKeyGen = KeyGenerator.getInstance(engineName);
				} catch (NoSuchAlgorithmException e) {
				    throw new LWCryptoException("Algorithm " + engineName + " is not supported by default provider.", e);
				}
                // KeyGenerator.init takes the size in bits. An unsupported size for the algorithm
                // throws the JCE's unchecked InvalidParameterException, which is not wrapped.
                jceKeyGen.init(keySize);
                jceSecretKey = jceKeyGen.generateKey();
				key = new LWJCEKey(jceSecretKey, engineName);
            }
            else {
                try {
                    jceKeyGen = KeyGenerator.getInstance(engineName, jceProviderName);
				} catch (NoSuchAlgorithmException e) {
                    throw new LWCryptoException("Algorithm " + engineName + " is not supported by provider " + jceProviderName + ".", e);
                } catch (NoSuchProviderException e) {
					throw new LWCryptoException("Provider " + jceProviderName + " is not supported"); 
                }
				jceKeyGen.init(keySize);
				jceSecretKey = jceKeyGen.generateKey();
				key = new LWJCEKey(jceSecretKey, engineName);
            }
        }
        else
            throw new LWCryptoException("Only jce and lw modes are supported.");
        
        return key;
    }
    
    /**
     * Creates an LWJCEAsymmetricKeySignature from signature-prefixed settings and the key store
     * password. "jce" is the default and the only accepted source. The private-key alias is read
     * from the key as spelled here, "singaturePrivateKeyDefaultAliasName". This method is not
     * synchronized and does not touch _initData.
     */
    public static LWSignature generateSignature(Properties signatureProperties, char[] password)
    throws LWCryptoException {
    	LWSignature signature = null;
    	String cryptoSource = "jce";
    	if (signatureProperties.containsKey("signatureCryptoSource"))
    		cryptoSource = signatureProperties.getProperty("signatureCryptoSource");
    	
        String jceProviderName = null;
        if (signatureProperties.containsKey("signatureJCEProviderName"))
            jceProviderName = signatureProperties.getProperty("signatureJCEProviderName");
    	
        String keyStoreName = null;
        if (signatureProperties.containsKey("signatureKeyStoreName"))
            keyStoreName = signatureProperties.getProperty("signatureKeyStoreName");
        
        String keyStoreType = "jks";
        if (signatureProperties.containsKey("signatureKeyStoreType"))
            keyStoreType = signatureProperties.getProperty("signatureKeyStoreType");

        boolean lookInClassPath = false;
        if (signatureProperties.containsKey("signatureLookInClassPath"))
            lookInClassPath = Boolean.valueOf(signatureProperties.getProperty("signatureLookInClassPath")).booleanValue();

        // Both default alias names fall back to empty strings rather than null.
        String certificateDefaultAliasName = "";
        if (signatureProperties.containsKey("signatureCertificateDefaultAliasName"))
        	certificateDefaultAliasName = signatureProperties.getProperty("signatureCertificateDefaultAliasName");

        String privateKeyDefaultAliasName = "";
        if (signatureProperties.containsKey("singaturePrivateKeyDefaultAliasName"))
        	privateKeyDefaultAliasName = signatureProperties.getProperty("singaturePrivateKeyDefaultAliasName");

        if ("jce".equals(cryptoSource))
    		signature = new LWJCEAsymmetricKeySignature(jceProviderName, keyStoreName, keyStoreType, 
    													password, lookInClassPath, 
    													certificateDefaultAliasName, privateKeyDefaultAliasName);
    	else
    		throw new LWCryptoException("Only jce cryptography source is supported in this version");
    	
    	return signature;
    }
    
    /**
     * Builds a JCE PBE MAC: the named SecretKeyFactory turns the password into a PBE key. A Mac of
     * the same algorithm name is then initialized with that key plus a PBEParameterSpec carrying
     * the same salt and iteration count.
     */
    private static LWMAC generateJCEPBEMAC(int pbeCount, String initData, String pbeMacAlgorithmName, String jceProviderName) 
    	throws LWCryptoException {
        // pbe salt initialization block
        byte[] salt = null;
        try {
            // The full PBE_INIT byte sequence is the salt; MAC algorithms get no 8-byte truncation
            // here.
            salt = PBE_INIT.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e1) {
            throw new LWCryptoException("Unable to retrieve UTF-8 bytes from salt", e1);
        }
        
        // create jcePBEKey out of the init data and salt
        // this key is to be used with given MAC algorithm
        PBEKeySpec pbeKeySpec = null;
        SecretKeyFactory keyFact = null;
        
        if (jceProviderName == null) {
            try {
                keyFact = SecretKeyFactory.getInstance(pbeMacAlgorithmName);
            } catch (Exception e) {
                throw new LWCryptoException("Unable to create an instance of SecretKeyFactory of type: " + pbeMacAlgorithmName, e);
            }
        } else {
            try {
                keyFact = SecretKeyFactory.getInstance(pbeMacAlgorithmName, jceProviderName);
            } catch (Exception e) {
                throw new LWCryptoException("Unable to create an instance of SecretKeyFactory of type: " + pbeMacAlgorithmName +
                                            ". JCE Provider: " + jceProviderName, e);
            }
        }
        
        try {
        	// A null initData makes toCharArray throw inside this try, so it is reported as
        	// "Unable to create PBEKeySpec object." rather than escaping as a bare
        	// NullPointerException.
        	pbeKeySpec = new PBEKeySpec(initData.toCharArray(), salt, pbeCount);
        } catch (Exception e1) {
            throw new LWCryptoException("Unable to create PBEKeySpec object.", e1);
        }
        
        Key key = null;
        try {
            key = keyFact.generateSecret(pbeKeySpec);
        } catch (InvalidKeySpecException e1) {
            throw new LWCryptoException("Unable to create secret key from given spec", e1);
        }
        
        // initialize MAC algorithm object
        
        Mac mac = null;
        if (jceProviderName == null) {
            try {
                mac = Mac.getInstance(pbeMacAlgorithmName);
            } catch (Exception e) {
                throw new LWCryptoException("Unable generate Mac " + pbeMacAlgorithmName, e);
            }
        } else {
            try {
                mac = Mac.getInstance(pbeMacAlgorithmName, jceProviderName);
            } catch (Exception e) {
                throw new LWCryptoException("Unable generate Mac " + pbeMacAlgorithmName, e);
            }
        }
        
        try {
            // Salt and count are supplied again as parameters because a PBE Mac initializes from
            // the key plus a PBEParameterSpec.
            mac.init(key, new PBEParameterSpec(salt, pbeCount));
        } catch (Exception e1) {
            throw new LWCryptoException("Cannot initialize Mac with PBEKey", e1);
        }
        
        return new LWJCEMAC(mac);
    }
    
    /**
     * Builds a JCE HMAC keyed with raw bytes. The short hash name (SHA1, SHA256 or MD5) is mapped
     * to the JCA name HmacSHA1, HmacSHA256 or HmacMD5. The mapped name is reused as the
     * SecretKeySpec algorithm so the key matches the Mac.
     */
    private static LWMAC generateJCEMAC(String macHashName, byte[] initData, String jceProviderName)
    	throws LWCryptoException {
        Mac mac = null;
        String hmacAlgorithmName = null;
        if (jceProviderName == null) {
            if (macHashName.equals("SHA1")) {
                try {
					mac = Mac.getInstance("HmacSHA1");
					hmacAlgorithmName = "HmacSHA1";
				} catch (NoSuchAlgorithmException e) {
					throw new LWCryptoException("Cannot get an instance of MAC for algorithm HmacSHA1", e);
				}
            } else if (macHashName.equals("SHA256")) {
                try {
					mac = Mac.getInstance("HmacSHA256");
					hmacAlgorithmName = "HmacSHA256";
				} catch (NoSuchAlgorithmException e) {
					throw new LWCryptoException("Cannot get an instance of MAC for algorithm HmacSHA256", e);
				}
            } else if (macHashName.equals("MD5")) {
                try {
					mac = Mac.getInstance("HmacMD5");
					hmacAlgorithmName = "HmacMD5";
				} catch (NoSuchAlgorithmException e) {
					throw new LWCryptoException("Cannot get an instance of MAC for algorithm HmacMD5", e);
				}
            } else {
                throw new LWCryptoException("Hash function: " + macHashName + " is not supported for current configuration");
            }
        } else {
            // With a provider name, getInstance can also throw NoSuchProviderException, which is
            // why these branches catch Exception.
            if (macHashName.equals("SHA1")) {
                try {
					mac = Mac.getInstance("HmacSHA1", jceProviderName);
					hmacAlgorithmName = "HmacSHA1";
				} catch (Exception e) {
					throw new LWCryptoException("Cannot get an instance of MAC for algorithm HmacSHA1. JCE Provider: " + jceProviderName, e);
				}
            } else if (macHashName.equals("SHA256")) {
                try {
					mac = Mac.getInstance("HmacSHA256", jceProviderName);
					hmacAlgorithmName = "HmacSHA256";
				} catch (Exception e) {
					throw new LWCryptoException("Cannot get an instance of MAC for algorithm HmacSHA256. JCE Provider: " + jceProviderName, e);
				}
            } else if (macHashName.equals("MD5")) {
                try {
					mac = Mac.getInstance("HmacMD5", jceProviderName);
					hmacAlgorithmName = "HmacMD5";
				} catch (Exception e) {
					throw new LWCryptoException("Cannot get an instance of MAC for algorithm HmacMD5. JCE Provider: " + jceProviderName, e);
				}
            } else {
                throw new LWCryptoException("Hash function: " + macHashName + " is not supported for current configuration");
            }
        }
        // SecretKeySpec rejects a null or empty byte array with an IllegalArgumentException, which
        // is not converted to LWCryptoException.
        SecretKeySpec macKey = new SecretKeySpec(initData, hmacAlgorithmName);
        
        try {
            mac.init(macKey);
        } catch (InvalidKeyException e1) {
            throw new LWCryptoException("Cannot initialize Mac with PBEKey", e1);
        }
        return new LWJCEMAC(mac);
    }
        
    /**
     * Bouncy Castle PBE HMAC: PKCS#12 derives a MAC key as long as the digest output, and HMac is
     * keyed with it. SHA256 gives 256 bits (32 bytes), SHA1 gives 160 bits and MD5 gives 128 bits.
     */
    private static LWMAC generateLWBCPBEHMAC(String macHashName, String initData, int pbeCount)
        throws LWCryptoException {
        byte[] salt = null;
        try {
            salt = PBE_INIT.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e1) {
            throw new LWCryptoException("Unable to retrieve UTF-8 bytes from salt", e1);
        }
        
        Digest digest = null;
        if (macHashName.equals("SHA256"))
            digest = new SHA256Digest();
        else if (macHashName.equals("SHA1"))
            digest = new SHA1Digest();
        else if (macHashName.equals("MD5"))
            digest = new MD5Digest();
        else
            throw new LWCryptoException("Mach Hash function: " + macHashName + " is not supported in this configuration.");
        
        // One Digest instance serves both HMac and the generator. The key is fully derived on the
        // next lines before hmac.init, so the two users of the digest never interleave.
        HMac hmac = new HMac(digest);
        PBEParametersGenerator generator = new PKCS12ParametersGenerator(digest);
        // PKCS12PasswordToBytes encodes the password as big-endian UTF-16 with a two-byte zero
        // terminator. For example, "ab" becomes 00 61 00 62 00 00, six bytes. A null initData
        // throws NullPointerException here, outside any try.
        generator.init(PBEParametersGenerator.PKCS12PasswordToBytes(initData.toCharArray()), salt, pbeCount); 
        CipherParameters cipherparams = generator.generateDerivedMacParameters(digest.getDigestSize()*8);
        
        try {
			hmac.init(cipherparams);
		} catch (Exception e) {
			throw new LWCryptoException("Unable to initialize hmac based on digest: " + macHashName, e);
		} 
        
        return new LWHMAC(hmac);
    }

    /**
     * Bouncy Castle HMAC keyed directly with the given bytes; the digest choice matches
     * generateLWBCPBEHMAC.
     */
    private static LWMAC generateLWBCHMAC(String macHashName, byte[] initData) 
    	throws LWCryptoException {
        Digest digest = null;
        if (macHashName.equals("SHA256"))
            digest = new SHA256Digest();
        else if (macHashName.equals("SHA1"))
            digest = new SHA1Digest();
        else if (macHashName.equals("MD5"))
            digest = new MD5Digest();
        else
            throw new LWCryptoException("Mach Hash function: " + macHashName + " is not supported in this configuration.");
        
        HMac hmac = new HMac(digest);
        
        try {
			hmac.init(new KeyParameter(initData));
		} catch (Exception e) {
			throw new LWCryptoException("Unable to initialize hmac based on digest: " + macHashName, e);
		}
        
        return new LWHMAC(hmac);
    }
    
    /**
     * Wraps LWDPAPICrypto with initData's UTF-8 bytes. A null initData throws NullPointerException
     * from getBytes, which neither catch block handles.
     */
    private static LWCrypto generateDPAPICipher(String dpapiDLLLocation, String encodingMode, String initData, boolean dpapiLocalMachine, boolean forEncryption)
    	throws LWCryptoException {
    	LWEncoding encoding = new LWEncoding(encodingMode);
    	
    	LWCrypto crypto = null;
    	try {
    		crypto = new LWDPAPICrypto(dpapiDLLLocation, encoding, initData.getBytes("UTF-8"), dpapiLocalMachine, forEncryption);
		} catch (LWCryptoException e) {
    		// The error message lists the DLL location, encoding and direction but replaces the
    		// initData value with "...".
    		throw new LWCryptoException("Unable to create LWDPAPICrypto object with the following parameters: " + 
    									"dpapiDllLocation=" + dpapiDLLLocation + ", " + 
    									"encoding=" + encoding + ", " + 
    									"initData=... " + 
    									"forEncryption=" + forEncryption, e);
		} catch (UnsupportedEncodingException e) {
			throw new LWCryptoException("Unable to retrieve UTF8 bytes from initData: " + initData);
		}

    	return crypto;
    }

    /**
     * Bouncy Castle PBE cipher: the named engine is wrapped in CBC and a padded buffer, then
     * initialized with parameters derived from the password. The result is an LWBlockCrypto that
     * also carries the optional MAC.
     */
    private static LWCrypto generateLWBCPBEBlockCipher(String engineName, int keySize, String algorithmMode,
                                                       String algorithmPadding, String encodingMode, int pbeCount, String initData,
                                                       String pbeDigestAlgorithm, boolean forEncryption, LWMAC mac,
                                                       boolean jcePBECompatibilityMode) throws LWCryptoException{
        BlockCipher engine = generateBlockCipherEngine(engineName);
        BlockCipher cipherEngineMode = generateCipherEngineMode(algorithmMode, engine);
        LWEncoding encoding = new LWEncoding(encodingMode);
        BufferedBlockCipher cipher = null;
        CipherParameters cipherparams = null;
        
        // Both names map to PaddedBufferedBlockCipher with its default PKCS7 padding. For 8- and
        // 16-byte blocks, PKCS5 and PKCS7 produce the same bytes.
        if (algorithmPadding.equals("PKCS7Padding") || algorithmPadding.equals("PKCS5Padding")) 
            cipher = new PaddedBufferedBlockCipher(cipherEngineMode);
        else
            throw new LWCryptoException("Algorithm padding " + algorithmPadding + " is not supported in this mode");
       
        // The compatible derivation returns key plus IV, while the other returns only key
        // material. Switching the flag for existing data therefore changes the bytes that decrypt
        // it.
        if (jcePBECompatibilityMode)
            cipherparams = generateJCECompatiblePBECipherParams(engineName, keySize, pbeCount, initData, pbeDigestAlgorithm);
        else
            cipherparams = generatePBECipherParams(engineName, keySize, pbeCount, initData, pbeDigestAlgorithm);
 
        try {
            // CBC and the engines report bad parameters, such as a wrong key length, as
            // IllegalArgumentException; this turns them into LWCryptoException.
            cipher.init(forEncryption, cipherparams);
        } catch (IllegalArgumentException e) {
            throw new LWCryptoException("Unable to initialize cipher: " + "forEncryption=true" + 
            							", algorithm=" + cipher.getUnderlyingCipher().getAlgorithmName(), e);
        }
        return new LWBlockCrypto(cipher, encoding, forEncryption, keySize, mac);
    }
    
    /**
     * Bouncy Castle cipher keyed directly with the given bytes in a KeyParameter. Engine, mode and
     * padding are assembled as in the PBE builder. keySize is not used to size or check the key;
     * it only goes on to LWBlockCrypto.
     */
    private static LWCrypto generateLWBCBlockCipher(String engineName,
                                                    int keySize,
                                                    String algorithmModeName,
                                                    String algorithmPadding,
                                                    String encodingMode,
                                                    byte[]key,
                                                    boolean forEncryption,
                                                    LWMAC mac)
        throws LWCryptoException {
        
        BlockCipher engine = generateBlockCipherEngine(engineName);
        BlockCipher cipherEngineMode = generateCipherEngineMode(algorithmModeName, engine);
        
        LWEncoding encoding = new LWEncoding(encodingMode);
        BufferedBlockCipher cipher = null;
        CipherParameters cipherparams = null;
        
        if (algorithmPadding.equals("PKCS7Padding") || algorithmPadding.equals("PKCS5Padding")) 
            cipher = new PaddedBufferedBlockCipher(cipherEngineMode);
        else
            throw new LWCryptoException("Algorithm padding " + algorithmPadding + " is not supported in this mode");
        
        cipherparams = new KeyParameter(key);
 
        try {
            cipher.init(forEncryption, cipherparams);
        } catch (IllegalArgumentException e) {
            throw new LWCryptoException("Unable to initialize cipher: " + "forEncryption=true" + 
            							", algorithm=" + cipher.getUnderlyingCipher().getAlgorithmName(), e);
        }
        return new LWBlockCrypto(cipher, encoding, forEncryption, keySize, mac);
    }
    
	/**
	 * Loads a KeyStore (from a file, the classpath or a null stream) and picks a key by alias. It
	 * initializes a JCE Cipher with that key in the requested direction and wraps it as
	 * LWJCEBlockCrypto.
	 */
	private static LWCrypto generateKeyStorageCipher(String encodingMode, LWMAC mac, 
																	 String jceProviderName, 
																	 String cipherType, String cryptoAlgorithmName, String keyStorageType, String keyStorageLocation,
																	 boolean keyStorageLookInClassPath, String keyStorageCipherAliasName,
																	 String algorithmPaddingName, String keyStorageAliasPassword, 
																	 boolean forEncryption, String keyStoragePassword)
													    throws LWCryptoException {
		Cipher cipher = null;
		LWEncoding encoding = new LWEncoding(encodingMode);
		
		KeyStore ks = null;
		
		if (jceProviderName == null) {
			try {
				ks = KeyStore.getInstance(keyStorageType);
			} catch (KeyStoreException e1) {
				throw new LWCryptoException("Unable to create an instance of key storage type: " + keyStorageType, e1);
			}
		}
		else {
			try {
				ks = KeyStore.getInstance(keyStorageType, jceProviderName);
			} catch (Exception e) {
				throw new LWCryptoException("Unable to create an instance of key storage type: " + keyStorageType
												+ ", provider name: " + jceProviderName, e);
			}
		}
		
		// With no location the store is loaded from a null stream. For file-based types this gives
		// an empty store; the error text names HSM use, where the provider supplies the entries.
		if (keyStorageLocation == null) {
			try {
				if (keyStoragePassword != null)
					ks.load(null, keyStoragePassword.toCharArray());
				else
					ks.load(null, null);
			} catch (Exception e) {
				throw new LWCryptoException("Cannot load key store from null keyStorageLocation (should work for HSM)", e);
			}
		}
		else {
			InputStream is = null;
			// Classpath lookup goes through LWPKIFactory's class loader, and a missing resource
			// fails at once with a message naming the location.
			if (keyStorageLookInClassPath) {
				is = LWPKIFactory.class.getClassLoader().getResourceAsStream(keyStorageLocation);
				if (is == null)
					throw new LWCryptoException("Cannot find in classpath the key store " + keyStorageLocation);
			}
			else
				try {
					is = new FileInputStream(keyStorageLocation);
				} catch (Exception e) {
					throw new LWCryptoException("Unable to create input stream from the following file: " + keyStorageLocation, e);
				}
			try {
				ks.load(is, keyStoragePassword != null ? keyStoragePassword.toCharArray() : null);
			} catch (Exception e) {
				throw new LWCryptoException("Unable to load key store from the following location: " + keyStorageLocation, e);
			} finally {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
		
		Key key = null;
		// Asymmetric encryption uses the certificate's public key. If the alias has no
		// certificate, getCertificate returns null and the resulting NullPointerException is
		// caught and reported as an extraction failure.
		if (forEncryption && cipherType.equals("asymmetricBlockCipher")) {
			try {
				key = ks.getCertificate(keyStorageCipherAliasName).getPublicKey();
			} catch (Exception e) {
				throw new LWCryptoException("Unable to extract public key with alias: " + keyStorageCipherAliasName + 
											", key store location: " + keyStorageLocation, e);
			}
		}
		else if (keyStorageAliasPassword != null) {
			try {
				key = ks.getKey(keyStorageCipherAliasName, keyStorageAliasPassword.toCharArray());
			} catch (Exception e) {
				throw new LWCryptoException("Unable to extract key with alias: " + keyStorageCipherAliasName + 
											", key store location: " + keyStorageLocation, e);
			}
		}
		else {
			try {
				key = ks.getKey(keyStorageCipherAliasName, null);
			} catch (Exception e) {
				throw new LWCryptoException("Unable to extract key with alias: " + keyStorageCipherAliasName + 
						", key store location: " + keyStorageLocation, e);
			}
		}
		

		if (jceProviderName == null) {
			try {
				cipher = Cipher.getInstance(cryptoAlgorithmName);
			} catch (Exception e) {
				throw new LWCryptoException("Unable to get the Cipher instance with the following parameters: " +
											"cipher name and mode: " + cryptoAlgorithmName, e);
			}
		}
		else {
			try {
				cipher = Cipher.getInstance(cryptoAlgorithmName, jceProviderName);
			} catch (Exception e) {
				throw new LWCryptoException("Unable to get the Cipher instance with the following parameters: " +
											"cipher name and mode: " + cryptoAlgorithmName + ", " + "provider name: " + jceProviderName, e);
			}
		}
		
		// The cipher is initialized without an explicit parameter spec, so any IV or other
		// parameters are left to the provider.
		if (forEncryption) {
			try {
				cipher.init(Cipher.ENCRYPT_MODE, key);
			} catch (InvalidKeyException e) {
				throw new LWCryptoException("Unable to initialize cipher " + cryptoAlgorithmName + " for encryption mode with given key.", e);
			}
		}
		else {
			try {
				cipher.init(Cipher.DECRYPT_MODE, key);
			} catch (InvalidKeyException e) {
				throw new LWCryptoException("Unable to initialize cipher " + cryptoAlgorithmName + " for decryption mode with given key.", e);
			} 
		}
		LWCrypto crypto = null;
		try {
			crypto = new LWJCEBlockCrypto(cipher, encoding, forEncryption, mac);
		} catch (LWCryptoException e) {
			throw new LWCryptoException("Unable to create LWJCEBlockCrypto with forEncryption=" + forEncryption, e);
		}			
		
		return crypto;
	}
	
    /**
     * JCE PBE cipher: one algorithm name selects both the SecretKeyFactory that turns the password
     * into a key and the Cipher. Both use the same salt and iteration count.
     */
    private static LWCrypto generateJCEPBEBlockCipher(String encodingMode, int pbeCount, String initData, 
    																boolean forEncryption, LWMAC mac, String pbeCryptoAlgorithmName,
    																String jceProviderName) throws LWCryptoException{
        byte[] pbeInitBytes = null;
        try {
            pbeInitBytes = PBE_INIT.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e3) {
            throw new LWCryptoException("Unable to extract UTF-8 bytes from PBE_INIT string.", e3);
        }
        
        // DES based algorithms take an 8 byte salt
        byte[] salt = null;
        // The endsWith checks are case-sensitive. For example, "PBEWithMD5AndDES" takes the 8-byte
        // salt, while the default "PBEWITHSHA256AND256BITAES-CBC-BC" and an upper-case
        // "PBEWITHMD5ANDDES" use the full PBE_INIT bytes.
        if (pbeCryptoAlgorithmName.endsWith("AndDES") ||
        		pbeCryptoAlgorithmName.endsWith("DESede") ||
        		pbeCryptoAlgorithmName.endsWith("AndTripleDES")) {
            salt = new byte[8];
            // The salt is the first 8 bytes of PBE_INIT.
            System.arraycopy(pbeInitBytes, 0, salt, 0, salt.length);
        }
        else
            salt = pbeInitBytes;
       
        PBEKeySpec pbeKeySpec = null;

        try {
			// A null initData throws inside this try and is reported as a PBEKeySpec creation
			// failure.
			pbeKeySpec = new PBEKeySpec(initData.toCharArray(), salt, pbeCount);
		} catch (Exception e1) {
			throw new LWCryptoException("Unable to create PBEKeySpec object.", e1);
		}
        
        SecretKeyFactory keyFact = null;
        if (jceProviderName == null) {
	        try {
				keyFact = SecretKeyFactory.getInstance(pbeCryptoAlgorithmName);
			} catch (Exception e) {
				throw new LWCryptoException("Unable to create an instance of SecretKeyFactory for cipher: " + 
											pbeCryptoAlgorithmName, e);
			}
        } else {
            try {
                keyFact = SecretKeyFactory.getInstance(pbeCryptoAlgorithmName, jceProviderName);
            } catch (Exception e) {
                throw new LWCryptoException("Unable to create an instance of SecretKeyFactory for cipher: " + 
                        					pbeCryptoAlgorithmName + ". " +
        									"JCE Provider: " + jceProviderName, e);
            }
        }
        Key key = null;
        try {
			key = keyFact.generateSecret(pbeKeySpec);
		} catch (InvalidKeySpecException e1) {
			throw new LWCryptoException("Unable to create secret key from given spec", e1);
		}
		
        Cipher cipher = null;
        if (jceProviderName == null) {
	        try {
				cipher = Cipher.getInstance(pbeCryptoAlgorithmName);
			} catch (Exception e) {
				throw new LWCryptoException("Unable to get the Cipher instance with the following parameters: " +
											"cipher name and mode: " + pbeCryptoAlgorithmName, e);
			}
        } else {
            try {
                cipher = Cipher.getInstance(pbeCryptoAlgorithmName, jceProviderName);
            } catch (Exception e) {
                throw new LWCryptoException("Unable to get the Cipher instance with the following parameters: " +
                							"cipher name and mode: " + pbeCryptoAlgorithmName + ". " + 
                							"JCE Provider: " + jceProviderName, e);
            }
        }
        
		LWEncoding encoding = new LWEncoding(encodingMode);
        if (forEncryption) {
            try {
                // The salt and count are in the PBEKeySpec too, but the PBEParameterSpec passed to
                // init is what gives the cipher its PBE parameters.
                cipher.init(Cipher.ENCRYPT_MODE, key, new PBEParameterSpec(salt, pbeCount));
            } catch (Exception e) {
                throw new LWCryptoException("Unable to initialize Cipher: " + cipher.getAlgorithm() + " with given key for encryption.", e);
            } 
        }
        else {
            try {
                cipher.init(Cipher.DECRYPT_MODE, key, new PBEParameterSpec(salt, pbeCount));
            } catch (Exception e) {
                throw new LWCryptoException("Unable to initialize Cipher: " + cipher.getAlgorithm() + " with given key for decryption.", e);
            } 
        }
        LWCrypto crypto = null;
        try {
			crypto = new LWJCEBlockCrypto(cipher, encoding, forEncryption, mac);
		} catch (LWCryptoException e) {
			throw new LWCryptoException("Unable to create LWJCEBlockCrypto with forEncryption=" + forEncryption, e);
		}
		
        return crypto;
    }
    
    /**
     * JCE block cipher from an LWKey: it builds the transformation "engine/mode/padding" (e.g.
     * "AES/CBC/PKCS7Padding") and gets a Cipher for it. The Cipher is initialized with a
     * block-sized IV and wrapped in LWJCEBlockCrypto.
     */
    private static LWCrypto generateJCEBlockCipher(String engineName,
                                                   String algorithmModeName,
                                                   String algorithmPaddingName,
                                                   String encodingMode,
                                                   LWKey lwKey,
                                                   boolean forEncryption,
                                                   LWMAC mac,
                                                   String jceProviderName)
    throws LWCryptoException{
        
    	Key key = null;        
        // LWSimpleKey bytes are wrapped in a SecretKeySpec tagged with engineName. Any other LWKey
        // is cast to LWJCEKey, so a different implementation throws ClassCastException, which is
        // not wrapped.
        if (LWSimpleKey.class.isInstance(lwKey))
            key = new SecretKeySpec(lwKey.getEncoded(), engineName);
        else
            key = ((LWJCEKey) lwKey).get_key();
        // constructs cipher parameters combined as a single string
        // of the following format: "engineName/algorithmModeName/algorithmPaddingName"
        StringBuffer cipherParametersBuffer = new StringBuffer(40);
        cipherParametersBuffer.append(engineName)
        					  .append("/")
        					  .append(algorithmModeName)
        					  .append("/")
        					  .append(algorithmPaddingName);
        
        Cipher cipher = null;
        if (jceProviderName == null) {
	        try {
				cipher = Cipher.getInstance(cipherParametersBuffer.toString());
			} catch (Exception e) {
				throw new LWCryptoException("Unable to get the Cipher instance with the following parameters: " +
											"engineName: " + engineName, e);
			}
        } else {
            try {
                cipher = Cipher.getInstance(cipherParametersBuffer.toString(), jceProviderName);
            } catch (Exception e) {
                throw new LWCryptoException("Unable to get the Cipher instance with the following parameters: " +
                							"engineName: " + engineName + ". " + 
                							"JCE Provider: " + jceProviderName, e);
            }
        }
        
		LWEncoding encoding = new LWEncoding(encodingMode);
        if (forEncryption) {
            try {
                // The IV is a new byte array of the cipher's block size, 16 bytes for AES, filled
                // with zeros. Encryption and decryption build the same IV, so a decrypting
                // instance matches an encrypting one without the IV being stored.
                cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(new byte[cipher.getBlockSize()]));
            } catch (Exception e) {
                throw new LWCryptoException("Unable to initialize Cipher: " + cipher.getAlgorithm() + 
                							" with given keySpec for encryption.", e);
            } 
        }
        else {
            try {
                cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[cipher.getBlockSize()]));
            } catch (Exception e) {
                throw new LWCryptoException("Unable to initialize Cipher: " + cipher.getAlgorithm() + 
                							" with given keySpec for decryption.", e);
            } 
        }
        LWCrypto crypto = null;
        try {
			crypto = new LWJCEBlockCrypto(cipher, encoding, forEncryption, mac);
		} catch (LWCryptoException e) {
			throw new LWCryptoException("Unable to create LWJCEBlockCrypto with forEncryption=" + forEncryption, e);
		}
       
        return crypto;
    }
    
    /**
     * Derives key material only, with no IV. AES and Blowfish use PKCS#12 with the chosen digest.
     * DES and DESede take raw bytes of initData followed by PBE_INIT. Null initData counts as the
     * empty password, and a null engine name becomes "Null", which yields null parameters.
     */
    private static CipherParameters generatePBECipherParams(String engineName, int keySize, int pbeCount,
                                                            String initData, String pbeDigestAlgorithm) throws LWCryptoException {
        if (initData == null)
            initData = "";
        if (engineName == null)
            engineName = "Null";
                
        Digest digest = null;
        PBEParametersGenerator generator = null;
        CipherParameters cipherparams = null; 
        byte[] initBytes = null;
        byte[] init8BytesForDES = null;
        byte[] init24BytesFor3DES = null;
        
        // pbeDigestAlgorithm is checked only on this branch; the DES branches do not use it.
        if (engineName.equals("AES") || engineName.equals("Blowfish")) {
            if (pbeDigestAlgorithm.equals("SHA1"))
                digest = new SHA1Digest();
            else if (pbeDigestAlgorithm.equals("SHA256"))
                digest = new SHA256Digest();
            else if (pbeDigestAlgorithm.equals("MD5"))
                digest = new MD5Digest();
            else
                throw new LWCryptoException("Digest " + pbeDigestAlgorithm + " is not supported in current configuration");
                
            generator = new PKCS12ParametersGenerator(digest);
            generator.init(PBEParametersGenerator.PKCS12PasswordToBytes(initData.toCharArray()), PBE_INIT.getBytes(), pbeCount);
            // generateDerivedParameters(keySize) returns a key of keySize bits without an IV. For
            // example, 256 gives a 32-byte AES key.
            cipherparams = generator.generateDerivedParameters(keySize);
        }
        else if (engineName.equals("DES")) {
            // The DES key is the first 8 bytes of initData followed by PBE_INIT, in the platform
            // default charset. For example, a 10-character ASCII password like "password12" fills
            // all 8 bytes itself, so PBE_INIT adds nothing.
            initBytes = (initData + PBE_INIT).getBytes();
            init8BytesForDES = new byte[8];
            System.arraycopy(initBytes, 0, init8BytesForDES, 0, init8BytesForDES.length);
            cipherparams = new DESParameters(init8BytesForDES);
        }
        else if (engineName.equals("DESede") || engineName.equals("3DES")) {
            // Same idea with 24 bytes: a 10-byte ASCII password supplies the first 10 and PBE_INIT
            // the next 14. A password of 24 bytes or more leaves PBE_INIT unused.
            initBytes = (initData + PBE_INIT).getBytes();
            init24BytesFor3DES = new byte[24];
            System.arraycopy(initBytes, 0, init24BytesFor3DES, 0, init24BytesFor3DES.length);
            cipherparams = new DESedeParameters(init24BytesFor3DES);
        }
        else if (engineName.equals("Null")) {
            cipherparams = null;
        }
        else
            throw new LWCryptoException("Block cipher " + engineName + " is not supported");
        
        return cipherparams;
    }
    
    /**
     * Derives key and IV with PKCS#12 in the style of JCE "PBEWithSHA...And..." ciphers, so lw
     * ciphers in compatibility mode produce the same key and IV as such JCE ciphers. The digest is
     * validated for every engine, including Null.
     */
    private static CipherParameters generateJCECompatiblePBECipherParams(String engineName, int keySize, int pbeCount,
            																String initData, String pbeDigestAlgorithm) 
    throws LWCryptoException{
        if (initData == null)
            initData = "";
        if (engineName == null)
            engineName = "Null";
                
        Digest digest = null;
        PBEParametersGenerator generator = null;
        CipherParameters cipherparams = null; 
        
        if (pbeDigestAlgorithm.equals("SHA1"))
            digest = new SHA1Digest();
        else if (pbeDigestAlgorithm.equals("SHA256"))
            digest = new SHA256Digest();
        else if (pbeDigestAlgorithm.equals("MD5")) 
            digest = new MD5Digest();
        else
            throw new LWCryptoException("Digest " + pbeDigestAlgorithm + " is not supported in current configuration");
          
        generator = new PKCS12ParametersGenerator(digest);
        
        // here we mimic behaviour of JCE "PBEwithSHA...and<AlgorithmName>" key spec type
        if (engineName.equals("AES") || engineName.equals("Blowfish")) {
            try {
                generator.init(PBEParametersGenerator.PKCS12PasswordToBytes(initData.toCharArray()),
                                PBE_INIT.getBytes("UTF-8"),
                                pbeCount);
            } catch (Exception e) {
                throw new LWCryptoException("Unable to initialize PKCS12ParametersGenerator with the following paramters: " + 
                                                "digest=" + digest.getAlgorithmName() + ", and some initString, salt and pbeCount.", e);               
            }
            // Returns the key plus a 128-bit IV. For example, keySize=256 yields a 32-byte key and
            // a 16-byte IV from the same password, salt and count.
            cipherparams = generator.generateDerivedParameters(keySize, 128); // for AES it creates IV of size 128 bit 
        }
        else if (engineName.equals("DES") || engineName.equals("DESede") || engineName.equals("3DES")) {
            // DES-family engines take an 8-byte salt, the first 8 bytes of PBE_INIT's UTF-8
            // encoding.
            byte[] salt = new byte[8];
            try {
                System.arraycopy(PBE_INIT.getBytes("UTF-8"), 0, salt, 0, salt.length);
            } catch (Exception e) {
                throw new LWCryptoException("Unable to copy bytes to target salt array", e);
            }
            generator.init(PBEParametersGenerator.PKCS12PasswordToBytes(initData.toCharArray()),
                            salt,
                            pbeCount);
            // A 64-bit IV matches the 8-byte DES block. keySize must suit the engine, for example
            // 64 for DES or 192 for DESede, or cipher init rejects the key.
            cipherparams = generator.generateDerivedParameters(keySize, 64);
        }
        else if (engineName.equals("Null")) {
            cipherparams = null;
        }
        else
            throw new LWCryptoException("Block cipher " + engineName + " is not supported");
        
        return cipherparams;
    }

    
    /**
     * CBC is the only mode accepted; any other name, ECB included, throws.
     */
    private static BlockCipher generateCipherEngineMode(String algorithmModeName, BlockCipher engine) 
        throws LWCryptoException{
        if (algorithmModeName.equals("CBC"))
            return new CBCBlockCipher(engine);        
        throw new LWCryptoException("Unsupported block cipher mode: " + algorithmModeName);
    }
    
    /**
     * Maps an engine name to a Bouncy Castle engine. "DESede" and "3DES" are synonyms, and "Null"
     * gives NullEngine. Names are case-sensitive, so "aes" is rejected.
     */
    private static BlockCipher generateBlockCipherEngine(String engine) throws LWCryptoException {
        if (engine.equals("AES"))
            return new AESEngine();
        else if (engine.equals("DES"))
            return new DESEngine();
        else if (engine.equals("Blowfish"))
            return new BlowfishEngine();
        else if (engine.equals("DESede") || engine.equals("3DES"))
            return new DESedeEngine();
        else if (engine.equals("Null"))
            return new NullEngine();
        else
            throw new LWCryptoException("Block cipher " + engine + " is not supported");
    }

    /**
     * Turns an encoded key string into raw key bytes: the string's UTF-8 bytes are decoded by an
     * LWEncoding for the given encoding name. Decoder errors of any type become LWCryptoException.
     * A null initData throws NullPointerException from getBytes, which the
     * UnsupportedEncodingException catch does not cover.
     */
    private static byte[] decodeDirectKey(String initData, String directKeyEncoding) throws LWCryptoException {
    	LWEncoding decoder = new LWEncoding(directKeyEncoding);
    	byte[] encodedBytes;
		try {
			encodedBytes = initData.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new LWCryptoException("Unable to extract UTF-8 bytes from the key string", e);
		}
		byte[] decodedBytes = null;
		try {
			decodedBytes = decoder.decode(encodedBytes);
		} catch (Exception e) {
	    	throw new LWCryptoException("Unable to decode given bytes. Encoding mode: " + decoder, e);
		}
		return decodedBytes;
    }
        
}
