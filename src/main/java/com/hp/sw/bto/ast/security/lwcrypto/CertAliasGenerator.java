/*
 * Strategy for naming a certificate, given the certificate and a caller-supplied alias.
 */
package com.hp.sw.bto.ast.security.lwcrypto;

import java.security.cert.X509Certificate;

public interface CertAliasGenerator 
{
	public String generateAlias(X509Certificate cert, String alias);
}
