/*
 * Signs one text in three forms (a char array, a String and its UTF-16BE bytes) with
 * SHA256withRSA, using a key from a JKS keystore. It then verifies each signature against the form
 * it was made from. The single LWSignature object is set up for signing, used three times, then
 * set up again for verifying. Every failure prints its trace and ends main.
 */
package com.hp.sw.bto.ast.security.lwcrypto.test;

import com.hp.sw.bto.ast.security.lwcrypto.LWCryptoException;
import com.hp.sw.bto.ast.security.lwcrypto.LWJCEAsymmetricKeySignature;
import com.hp.sw.bto.ast.security.lwcrypto.LWSignature;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class LWSignatureTest {
	public static void main(String[] args) {
		LWSignature signature;
		try {
			signature = new LWJCEAsymmetricKeySignature(null, "C:\\Temp\\keystore\\keystore.jks", 
					"jks", "KEYSTORE_PASSWORD".toCharArray(), false, "lwsso", "lwsso");
		} catch (LWCryptoException e) {
			e.printStackTrace();
			return;
		}
		
		try {
			// Signing takes the private key's password as well as the alias; verification below
			// takes only the alias.
			signature.initSign("SHA256withRSA", "lwsso", "PRIVATE_KEY_PASSWORD".toCharArray());
		} catch (LWCryptoException e) {
			e.printStackTrace();
			return;
		}
		
		char[] stringToSignChars = {'H', 'e', 'l', 'l', 'o', ' ', 'w', 'o', 'r', 'l', 'd', '!', '!', '!'};
		System.out.println("Characters to sign: \n" + Arrays.toString(stringToSignChars));
		byte[] charSignatureArray;
		try {
			charSignatureArray = signature.sign(stringToSignChars);
		} catch (LWCryptoException e) {
			e.printStackTrace();
			return;
		}
		System.out.println("Signature with SHA256withRSA: \n" + Arrays.toString(charSignatureArray));
		
		String stringToSign = new String(stringToSignChars);
		System.out.println("UTF-8 String to sign: \n" + stringToSign);
		byte[] utf8SignatureArray;
		try {
			utf8SignatureArray = signature.sign(stringToSign);
		} catch (LWCryptoException e) {
			e.printStackTrace();
			return;
		}
		System.out.println("Signature with SHA256withRSA: \n" + Arrays.toString(utf8SignatureArray));
		
		byte[] utf16beBytesToSign;
		try {
			utf16beBytesToSign = stringToSign.getBytes("UTF-16BE");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return;
		}
		
		System.out.println("UTF 16BE Bytes to Sign: \n" + Arrays.toString(utf16beBytesToSign));
		
		
		byte[] utf16beSignatureArray;
		try {
			// SHA256withRSA with the standard PKCS#1 v1.5 padding is deterministic, so identical
			// input bytes under one key give identical signatures, which is what makes the printed
			// arrays comparable.
			utf16beSignatureArray = signature.sign(utf16beBytesToSign);
		} catch (LWCryptoException e) {
			e.printStackTrace();
			return;
		}
		System.out.println("Signature with SHA256withRSA (should be similar to characters signature):\n" + Arrays.toString(utf16beSignatureArray));
		
		
		boolean result;
		try {
			signature.initVerify("SHA256withRSA", "lwsso");
		} catch (LWCryptoException e) {
			e.printStackTrace();
			return;
		}
		
		try {
			// Each verify pairs a signature with the input form that produced it: the char array
			// here, then the String, then the UTF-16BE bytes.
			result = signature.verify(charSignatureArray, stringToSignChars);
		} catch (LWCryptoException e) {
			e.printStackTrace();
			return;
		}
		System.out.println("Characters array signature verification result: " + result);
		
		try {
			result = signature.verify(utf8SignatureArray, stringToSign);
		} catch (LWCryptoException e) {
			e.printStackTrace();
			return;
		}
		System.out.println("UTF-8 String signature verification result: " + result);
		
		
		try {
			result = signature.verify(utf16beSignatureArray, utf16beBytesToSign);
		} catch (LWCryptoException e) {
			e.printStackTrace();
			return;
		}
		System.out.println("UTF-16BE String signature verification result: " + result);
		
		
	}
}
