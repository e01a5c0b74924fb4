/*
 * Computes an HMAC over the whole input on each call with one shared Bouncy Castle HMac; calls are
 * synchronized so concurrent updates cannot mix.
 */
package com.hp.sw.bto.ast.security.lwcrypto;

import org.bouncycastle.crypto.macs.HMac;

public class LWHMAC extends LWMACBase implements LWMAC {
    HMac _hmac;

    public LWHMAC(HMac hmac) {
        _hmac = hmac;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.hp.sw.bto.ast.security.lwcrypto.LWMAC#createDigest(byte[])
     */
    public synchronized byte[] createDigest(byte[] input) {
        _hmac.update(input, 0, input.length);

        byte[] result = new byte[_hmac.getMacSize()];

        _hmac.doFinal(result, 0);
        _hmac.reset();

        return result;
    }
}
