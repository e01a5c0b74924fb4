/*
 * Takes one UTF-16 byte array and prints it as hex, Base64 and URL-style Base64, each twice: once
 * with JAXB's DatatypeConverter and once with LWCryptoUtils, so each pair can be compared.
 */
package com.hp.sw.bto.ast.security.lwcrypto.test;

import com.hp.sw.bto.ast.security.lwcrypto.LWCryptoUtils;

import java.io.UnsupportedEncodingException;

import javax.xml.bind.DatatypeConverter;

public class GeneralPlayground {
	public static void main(String[] args) throws UnsupportedEncodingException {

		String plainString = "Hello World!!! Brown fox jumps over the lazy dog!,./?~`1234567890-=+_)(*&^%$#@!~  !!!";
		System.out.println("Original string: " + plainString);

		byte[] plainBytes;
		try {
			// Java's UTF-16 encoder writes a big-endian byte order mark first, so every printed
			// form starts with the encoding of the bytes FE FF.
			plainBytes = plainString.getBytes("UTF-16");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return;
		}
		System.out.println("jaxb encoder - Hex encoding:\n"
				+ DatatypeConverter.printHexBinary(plainBytes).toLowerCase());
		System.out.println("Bouncy Castle encoder - Hex encoding:\n"
				+ new String(LWCryptoUtils.hexEncode(plainBytes), "UTF-8"));
		System.out.println("jaxb encoder - Base64 encoding:\n"
				+ DatatypeConverter.printBase64Binary(plainBytes));
		System.out.println("Bouncy Castle encoder - Base64 encoding:\n"
				+ new String(LWCryptoUtils.base64Encode(plainBytes), "UTF-8"));
		// Builds the URL-style form from plain Base64 by swapping + for -, / for _ and = for ., so
		// any padding shows as dots.
		System.out
				.println("jaxb encoder - Base64 URL encoding:\n"
						+ DatatypeConverter.printBase64Binary(plainBytes)
								.replaceAll("\\+", "-")
								.replaceAll("/", "_").replaceAll("=", "."));
		System.out.println("Bouncy Castle encoder - Base64 URL encoding:\n"
				+ new String(LWCryptoUtils.base64UrlEncode(plainBytes), "UTF-8"));
	}
}
