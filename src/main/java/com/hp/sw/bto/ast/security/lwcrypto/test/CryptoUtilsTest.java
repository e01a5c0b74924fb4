/*
 * Prints one sample string as characters, as Java's own UTF-16BE bytes and as the byte array
 * LWCryptoUtils builds from its chars, then turns those bytes back into chars, so the outputs can
 * be compared by eye.
 */
package com.hp.sw.bto.ast.security.lwcrypto.test;

import com.hp.sw.bto.ast.security.lwcrypto.LWCryptoException;
import com.hp.sw.bto.ast.security.lwcrypto.LWCryptoUtils;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class CryptoUtilsTest {
	public static void main(String[] args) {
		String testString = "Hello world!!!";
		System.out.println("Test String: \n" + testString);
		char[] testStringChars = testString.toCharArray();
		System.out.println("Test String characters: \n" + Arrays.toString(testStringChars));
		try {
			// This line is the reference output: UTF-16BE writes each char as two bytes, high byte
			// first, so 'H' (0x0048) prints as 0, 72.
			System.out.println("Test string in UTF-16BE encoding: \n" + Arrays.toString(testString.getBytes("UTF-16BE")));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return;
		}
		
		byte[] byteArray = LWCryptoUtils.convertCharArrayToByteArray(testStringChars);
		System.out.println("Test string in characters, converted to byte array:\n" + Arrays.toString(byteArray));
		char[] charArray;
		try {
			charArray = LWCryptoUtils.convertByteArrayToCharArray(byteArray);
		} catch (LWCryptoException e) {
			e.printStackTrace();
			return;
		}
		System.out.println("Test string byte array converted back to the characters: \n" + Arrays.toString(charArray));
	}
}
