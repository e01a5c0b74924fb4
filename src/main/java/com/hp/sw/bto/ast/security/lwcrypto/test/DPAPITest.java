/*
 * Loads a native library from a fixed path, then runs two protect and unprotect round trips
 * through DataProtector. The first uses a String and the second uses its UTF-8 bytes; each prints
 * the protected length and the recovered text.
 */
package com.hp.sw.bto.ast.security.lwcrypto.test;

import java.io.UnsupportedEncodingException;

import net.sourceforge.jdpapi.DataProtector;

public class DPAPITest {
	public static void main(String[] args) {
		// The load happens before the DataProtector is created; a failed load throws an unchecked
		// error and ends main.
		System.load("D:\\StarTeam\\SharedSecurity\\SharedSecurityDev\\ws\\assets\\lwcrypto\\modules\\LWJDPAPI\\release\\LWJDPAPI.dll");
		System.out.println("Loaded");

		DataProtector dprotector = new DataProtector();

		byte[] petia = dprotector.protect("vasia");
		System.out.println("Protected "+petia.length+" bytes.");
		
		String vasia = dprotector.unprotect(petia);
		System.out.println("Unprotected string: "+vasia);
		
		try {
			petia = dprotector.protect("vasia".getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		System.out.println("Protected "+petia.length+" bytes.");
		
		try {
			vasia = new String(dprotector.unprotectToBytes(petia), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		System.out.println("Unprotected string: "+vasia);
		
	}
}
