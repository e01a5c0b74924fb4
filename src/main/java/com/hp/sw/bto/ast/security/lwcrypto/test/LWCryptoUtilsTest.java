/*
 * Sends one ASCII-only text through LWCryptoUtils' Base64 and then its URL-style Base64. Each
 * encoded result is printed, passed back to the matching decoder and printed again, so the decoded
 * lines can be checked against the original.
 */
package com.hp.sw.bto.ast.security.lwcrypto.test;

import com.hp.sw.bto.ast.security.lwcrypto.LWCryptoUtils;

import java.io.UnsupportedEncodingException;

public class LWCryptoUtilsTest {
	public static void main(String[] args) {

		String text = "Testab;kalsdfla;j dlkfjef;df";
		System.out.println("Original text: " + text);

		String base64EncodedText;
		try {
			base64EncodedText = new String(LWCryptoUtils.base64Encode(text
					.getBytes("UTF-8")));
			System.out.println("Base64 encoded text: " + base64EncodedText);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			// Returning here keeps base64EncodedText definitely assigned for the decode step. The
			// decode catches below just continue, because nothing later needs their result.
			return;
		}

		try {
			// new String without a charset decodes with the platform default, not with the UTF-8
			// used before encoding.
			String base64DecodedText = new String(
					LWCryptoUtils.base64Decode(base64EncodedText
							.getBytes("UTF-8")));
			System.out.println("Base64 decoded text: " + base64DecodedText);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		String base64UrlEncodedText;
		try {
			base64UrlEncodedText = new String(
					LWCryptoUtils.base64UrlEncode(text.getBytes("UTF-8")));
			System.out
					.println("Base64Url encoded text: " + base64UrlEncodedText);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return;
		}

		try {
			String base64UrlDecodedText = new String(
					LWCryptoUtils.base64UrlDecode(base64UrlEncodedText
							.getBytes("UTF-8")));
			System.out.println("Base64Url decoded text: " + base64UrlDecodedText);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

	}
}
