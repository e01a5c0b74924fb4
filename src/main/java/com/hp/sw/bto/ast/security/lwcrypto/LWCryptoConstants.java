/*
 * Holds only compile-time constants, which Java copies into the classes that use them, so changing
 * a value requires recompiling those classes. The groups cover algorithm, padding, engine,
 * encoding, source and keystore-type names, the configuration keys for crypto, keystore,
 * direct-key and signature settings, and numeric defaults for key size and PBE iterations.
 */
package com.hp.sw.bto.ast.security.lwcrypto;

/**
 * defines values and property names for the different crypto settings, and
 * other static constants that affect the crypto and key generation process.
 */
public class LWCryptoConstants 
{
    /** The default key size*/
    public static final int KEY_SIZE_DEFAULT = 256;
    
    /** default iteration count used for password based encryption*/
    public static final int PBE_COUNT_DEFAULT = 20; 
    
    
    
    /** Names of the paddings*/
    public static final String PKCS7_PADDING        = "PKCS7Padding";
    /**
     * PKCS5Padding is the JCE standard name. For 8- and 16-byte blocks it pads like PKCS7, adding
     * n bytes each of value n, so 11 bytes in a 16-byte block gain 5 bytes of value 5.
     */
    public static final String PKCS5_PADDING        = "PKCS5Padding";
    /**
     * Without padding, the input length must be a whole number of blocks, for example a multiple
     * of 16 bytes for AES.
     */
    public static final String NO_PADDING           = "NoPadding"; 
    /** Names of the providers*/    
    public static final String BC_JCE_PROVIDER      = "BC";
    
    /** Block encryption engines*/
    public static final String AES_ENGINE           = "AES";
    /**
     * DES works on 8-byte blocks with an 8-byte key of which 56 bits count; AES works on 16-byte
     * blocks.
     */
    public static final String DES_ENGINE           = "DES";
    public static final String BLOWFISH_ENGINE      = "Blowfish";
    /**
     * DESede is the JCE standard name for Triple DES; DES_EDE_ENGINE_OLD_NAME holds the other name
     * of the same engine.
     */
    public static final String DESEDE_ENGINE        = "DESede";
    public static final String NULL_ENGINE          = "Null";
    
    /** old name of the TripleDES (DESede) engine */
    public static final String DES_EDE_ENGINE_OLD_NAME = "3DES";    
    
    /** MAC types*/
    public static final String HMAC_MAC = "hmac";
    
    /** Digest algorithm names*/
    public static final String SHA_256_DIGEST = "SHA256";
    /**
     * Digest sizes: SHA-256 gives 32 bytes, SHA-1 gives 20 and MD5 gives 16.
     */
    public static final String SHA_1_DIGEST = "SHA1";
    public static final String MD5_DIGEST = "MD5";
    
    /** PBE algorithms*/
    public static final String PBE_WITH_MD5_AND_DES_ALGORITHM = "PBEWithMD5AndDES";
    /**
     * The -BC suffix marks a Bouncy Castle algorithm name; the 256-bit AES key here matches
     * KEY_SIZE_DEFAULT.
     */
    public static final String PBE_WITH_SHA256_AND_256BIT_AES_CBC_BC_ALGORITHM = "PBEWITHSHA256AND256BITAES-CBC-BC";
    public static final String PBE_WITH_HMAC_SHA1 = "PBEWithHmacSHA1";
    
    /** JCE standard names*/
    public static final String AES_CBC_NO_PADDING_JCE_ALGORITHM = "AES/CBC/NOPADDING";
    /**
     * In CBC mode each block is chained to the previous ciphertext block, so an initialisation
     * vector of one block is needed, 16 bytes for AES.
     */
    public static final String CBC_CIPHER_MODE = "CBC";
    
    
    /** Encoding modes*/
    public static final String BASE_64_ENCODING     = "Base64";
    /**
     * URL-safe Base64 replaces + and / with - and _. Both Base64 forms turn each 3 bytes into 4
     * characters, so 32 bytes become 44 characters with padding.
     */
    public static final String BASE_64_URL_ENCODING = "Base64Url";
    /**
     * Hex doubles the length: 32 bytes become 64 characters.
     */
    public static final String HEX_ENCODING         = "Hex";
    
    /** Cipher types, telling which block cipher implementation to use**/
    public static final String SYMMETRIC_BLOCK_CIPHER = "symmetricBlockCipher";
    public static final String ASYMMETRIC_BLOCK_CIPHER = "asymmetricBlockCipher";
    
    /** Crypto source names, telling whether to encrypt using windows DPAPI,
     * the lw implementation of basic encryption or the JCE
     * */
    public static final String WINDOWS_DPAPI_CRYPTO_SOURCE  = "windowsDPAPI";
    public static final String LW_CRYPTO_SOURCE             = "lw";
    public static final String JCE_CRYPTO_SOURCE            = "jce";
    
    
    /** JCE KeyStore types*/
    public static final String JKS_JCE_STORAGE_TYPE     = "jks";
    /**
     * A PKCS11 keystore lives on a token reached through a provider, while PKCS12 and jks stores
     * are files.
     */
    public static final String PKCS11_JCE_STORAGE_TYPE  = "PKCS11";
    public static final String PKCS12_JCE_STORAGE_TYPE  = "PKCS12";
    
    /** Other crypto sources*/
    public static final String LW_JCE_COMPATIBLE_CRYPTO_SOURCE = "lwJCECompatible";
    public static final String JCE_KEY_STORAGE_CRYPTO_SOURCE = "jceKeyStorage";
                                                    
    /** crypto configuration property names*/
    public static final String CRYPTO_SOURCE_PROPERTY_NAME               = "cryptoSource";
    /**
     * These values are configuration keys, and a constant's name need not match its key:
     * CIPHER_MODE_PROPERTY_NAME is "algorithmMode", while ALGORITHM_MODE_NAME_PROPERTY_NAME is
     * "algorithmModeName", a different key.
     */
    public static final String CIPHER_TYPE_PROPERTY_NAME                 = "cipherType";
    public static final String DEFAULT_CIPHER_ALIAS_NAME                 = "defaultAlias";
    public static final String DEFAULT_JAVA_KEYSTORE_NAME                = "java.keystore";
    public static final String ENGINE_NAME_PROPERTY_NAME                 = "engineName";
    /**
     * PBE_COUNT_DEFAULT, 20, is the matching default value in this class.
     */
    public static final String PBE_COUNT_PROPERTY_NAME                   = "pbeCount";
    public static final String PADDING_MODE_NAME_PROPERTY_NAME           = "paddingModeName";
    public static final String ALGORITHM_MODE_NAME_PROPERTY_NAME         = "algorithmModeName";
    public static final String ALGORITHM_PADDING_NAME_PROPERTY_NAME      = "algorithmPaddingName";
    /**
     * KEY_SIZE_DEFAULT, 256, is the matching default value in this class.
     */
    public static final String KEY_SIZE_PROPERTY_NAME                    = "keySize";
    public static final String ENCODING_MODE_PROPERTY_NAME               = "encodingMode";
    public static final String DPAPI_DLL_LOCATION_PROPERTY_NAME          = "dpapiDllLocation";
    public static final String DPAPI_LOCAL_MACHINE_PROPERTY_NAME         = "dpapiLocalMachine";
    /**
     * MAC settings have their own hash name, key size and PBE count keys, separate from the
     * cipher's keySize and pbeCount.
     */
    public static final String MAC_TYPE_PROPERTY_NAME                    = "macType"; 
    public static final String MAC_HASH_NAME_PROPERTY_NAME               = "macHashName"; 
    public static final String MAC_KEY_SIZE_PROPERTY_NAME                = "macKeySize"; 
    public static final String MAC_PBE_COUNT_PROPERTY_NAME               = "macPbeCount";
    public static final String USE_MAC_WITH_CRYPTO_PROPERTY_NAME         = "useMacWithCrypto";
    public static final String QUERY_INIT_DATA_FROM_USER_PROPERTY_NAME   = "queryInitDataFromUser";
    public static final String INIT_DATA_DIALOG_HEADER_PROPERTY_NAME     = "initDataDialogHeader";
    public static final String INIT_DATA_DIALOG_LABEL_PROPERTY_NAME      = "initDataDialogLabel";
    /**
     * The key strings differ from those of ALGORITHM_MODE_NAME_PROPERTY_NAME and
     * ALGORITHM_PADDING_NAME_PROPERTY_NAME, so configuration must use the exact string each lookup
     * expects.
     */
    public static final String CIPHER_MODE_PROPERTY_NAME                 = "algorithmMode";
    public static final String CIPHER_PADDING_PROPERTY_NAME              = "algorithmPadding";
    public static final String PBE_MAC_ALGORITHM_PROPERTY_NAME           = "pbeMacAlgorithm";
    public static final String JCE_PBE_CRYPTO_ALGORITHM_PROPERTY_NAME    = "jcePBECryptoAlgorithm";
    public static final String PBE_DIGEST_ALGORITHM_PROPERTY_NAME        = "pbeDigestAlgorithm";
    public static final String LW_JCE_PBE_COMPATIBILITY_MODE_PROPERTY_NAME = "lwJCEPBECompatibilityMode";
    public static final String JCE_PROVIDER_PROPERTY_NAME                = "jceProvider";
    
    
    /** key store property names*/
    public static final String KEY_STORE_TYPE_PROPERTY_NAME              = "keyStoreType";
    /**
     * Separate alias keys allow the cipher key and the MAC key to be different entries in one
     * keystore.
     */
    public static final String KEY_STORE_CIPHER_ALIAS_PROPERTY_NAME      = "keyStoreCipherAlias";
    public static final String KEY_STORE_MAC_ALIAS_PROPERTY_NAME         = "keyStoreMacAlias";
    public static final String KEY_STORE_LOCATION_PROPERTY_NAME          = "keyStoreLocation";
    /**
     * A Java KeyStore has one password for the store and may protect each entry with its own,
     * hence the store and alias password keys.
     */
    public static final String KEY_STORE_PASSWORD_PROPERTY_NAME          = "keyStorePassword";
    public static final String KEY_STORE_ALIAS_PASSWORD_PROPERTY_NAME    = "keyStoreAliasPassword";
    public static final String KEY_STORE_LOOK_IN_CLASSPATH_PROPERTY_NAME = "keyStoreLookInClassPath";
  
    /** Direct key property names*/
    public static final String DIRECT_KEY_ENCODED_PROPERTY_NAME          = "directKeyEncoded";
    /**
     * The encoded key and the name of the encoding used for its text are separate entries.
     */
    public static final String DIRECT_KEY_ENCODING_PROPERTY_NAME         = "directKeyEncoding";
    
    /** signature keystore property names*/
    public static final String SIGNATURE_CRYPTO_SOURCE_PROPERTY_NAME     = "signatureCryptoSource";
    /**
     * These keys repeat the keystore settings under a signature prefix, so the signing keystore is
     * configured apart from the cipher keystore.
     */
    public static final String SIGNATURE_JCE_PROVIDER_NAME_PROPERTY_NAME = "signatureJCEProviderName";
    public static final String SIGNATURE_KEYSTORE_NAME_PROPERTY_NAME     = "signatureKeyStoreName";
    public static final String SIGNATURE_KEYSTORE_TYPE_PROPERTY_NAME     = "signatureKeyStoreType";
    public static final String SIGNATURE_KEYSTORE_LOOK_IN_CLASSPATH_PROPERTY_NAME     = "signatureLookInClassPath";
    /**
     * The certificate and the private key each get their own default alias key.
     */
    public static final String SIGNATURE_CERTIFICATE_DEFAULT_ALIAS_NAME_PROPERTY_NAME = "signatureCertificateDefaultAliasName";
    public static final String SIGNATURE_PRIVATE_KEY_DEFAULT_ALIAS_NAME_PROPERTY_NAME = "singaturePrivateKeyDefaultAliasName";
}
