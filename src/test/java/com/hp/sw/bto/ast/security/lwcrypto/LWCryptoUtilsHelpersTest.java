/*
 * Checks the Base64, Base64Url and Hex encoders, both through LWCryptoUtils and through
 * LWEncoding. It also checks the char/byte conversion and small formatting and property-cleanup
 * helpers. Each check is either a round trip or a comparison with a fixed expected value, so a
 * change in output format shows up as a failure.
 */
package com.hp.sw.bto.ast.security.lwcrypto;

import static com.hp.sw.bto.ast.security.lwcrypto.PBECipherTest.BYTES;
import static com.hp.sw.bto.ast.security.lwcrypto.PBECipherTest.props;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Properties;

import org.junit.Test;

/**
 * Job 14: LWCryptoUtils and LWEncoding.
 */
public class LWCryptoUtilsHelpersTest {
    @Test
    public void encodersRoundTrip() throws Exception {
        assertArrayEquals(BYTES, LWCryptoUtils.base64Decode(LWCryptoUtils.base64Encode(BYTES)));
        assertArrayEquals(BYTES, LWCryptoUtils.base64UrlDecode(LWCryptoUtils.base64UrlEncode(BYTES)));
        assertArrayEquals(BYTES, LWCryptoUtils.hexDecode(LWCryptoUtils.hexEncode(BYTES)));
        // The input bytes -5 and -1 are 0xfb and 0xff. Hex gives "fbff", Base64 gives "+/8=", and
        // Base64Url gives "-_8.", whose padding character is "." rather than "=".
        String[][] encodedForms = {{"Base64", "+/8="}, {"Base64Url", "-_8."}, {"Hex", "fbff"}};
        for (String[] form : encodedForms) {
            LWEncoding encoding = new LWEncoding(form[0]);
            assertEquals(form[1], new String(encoding.encode(new byte[] {-5, -1}), "UTF-8"));
            assertArrayEquals(BYTES, encoding.decode(encoding.encode(BYTES)));
        }
        try {
            // Encoding names are case-sensitive: "Base64" passes above, but "base64" is refused.
            new LWEncoding("base64");
            fail("unknown encoding accepted");
        } catch (LWCryptoException expected) {
        }
    }

    @Test
    public void charsAndBytesConvertBothWays() throws Exception {
        char[] chars = {'A', '\u00e9', '\u20ac', '\uffff'};
        byte[] bytes = LWCryptoUtils.convertCharArrayToByteArray(chars);
        // Each char becomes two bytes, high byte first: 'A' is 0x0041, giving 0, 0x41, and U+20AC
        // gives 0x20, 0xac.
        assertArrayEquals(new byte[] {0, 0x41, 0, (byte) 0xe9, 0x20, (byte) 0xac, -1, -1}, bytes);
        assertArrayEquals(chars, LWCryptoUtils.convertByteArrayToCharArray(bytes));
        try {
            // An odd byte count cannot be split into two-byte chars, so it is refused.
            LWCryptoUtils.convertByteArrayToCharArray(new byte[3]);
            fail("odd length accepted");
        } catch (LWCryptoException expected) {
        }
        // Each byte is printed in decimal followed by ", ", all between "[ " and " ]".
        assertEquals("[ 1, -1,  ]", LWCryptoUtils.arrayOfBytesToString(new byte[] {1, -1}));
        assertTrue(LWCryptoUtils.throwableToString(new LWCryptoException("outer", new IllegalStateException("inner")))
                .contains("Caused by: java.lang.IllegalStateException: inner"));
    }

    @Test
    public void nullAndEmptyPropertiesAreRemoved() {
        Properties p = props("kept", "value", "empty", "");
        // The non-String value is removed along with the empty string, leaving only the "kept"
        // entry.
        p.put("notAString", Integer.valueOf(1));
        LWCryptoUtils.deleteAllNullAndEmptyElements(p);
        assertEquals(props("kept", "value"), p);
    }
}
