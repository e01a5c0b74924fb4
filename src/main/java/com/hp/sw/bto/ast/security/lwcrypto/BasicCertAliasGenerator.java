/*
 * Derives an alias for an X.509 certificate in one of four fixed ways: subject DN name, issuer DN
 * name, decimal serial number, or the alias the caller passes in. Each public singleton carries a
 * private mode code that hashCode returns, and generateAlias switches on that code, so callers
 * pick a strategy by choosing an instance.
 */
package com.hp.sw.bto.ast.security.lwcrypto;

import java.security.cert.X509Certificate;

public class BasicCertAliasGenerator implements CertAliasGenerator 
{

	/**
	 * Mode code from 1 to 4. The constructor is private, so only the four singletons below can
	 * carry one.
	 */
	private int _hashCode;
	
    private static final int _CERTIFICATE_OWNER_ALIAS         = 1;
    private static final int _CERTIFICATE_ISSUER_ALIAS        = 2;
    private static final int _CERTIFICATE_SERIAL_NUMBER_ALIAS = 3;
    private static final int _PRIVATE_KEY_ALIAS               = 4;
    
    public static final BasicCertAliasGenerator CERTIFICATE_OWNER_ALIAS         = new BasicCertAliasGenerator(_CERTIFICATE_OWNER_ALIAS);
    public static final BasicCertAliasGenerator CERTIFICATE_ISSUER_ALIAS        = new BasicCertAliasGenerator(_CERTIFICATE_ISSUER_ALIAS);
    public static final BasicCertAliasGenerator CERTIFICATE_SERIAL_NUMBER_ALIAS = new BasicCertAliasGenerator(_CERTIFICATE_SERIAL_NUMBER_ALIAS);
    public static final BasicCertAliasGenerator PRIVATE_KEY_ALIAS               = new BasicCertAliasGenerator(_PRIVATE_KEY_ALIAS);
    
    private BasicCertAliasGenerator(int hashCode)
    {
        _hashCode = hashCode;
    }

    public int hashCode()
    {
        return _hashCode;
    }

	public String generateAlias(X509Certificate cert, String alias) 
	{
		String retValue = null;
		switch (this.hashCode())
		{
			case _CERTIFICATE_OWNER_ALIAS:
				retValue = cert.getSubjectDN().getName();
				break;

			case _CERTIFICATE_ISSUER_ALIAS:
				retValue = cert.getIssuerDN().getName();
				break;
	        
			case _CERTIFICATE_SERIAL_NUMBER_ALIAS:
				// BigInteger.toString gives base 10, so serial 0x1F becomes "31".
				retValue = cert.getSerialNumber().toString();
				break;

			// This mode ignores the certificate and returns the alias unchanged. It is the only
			// mode where cert may be null without a NullPointerException.
			case _PRIVATE_KEY_ALIAS:
				retValue = alias;
				break;
			
			default:
				retValue = cert.getSubjectDN().getName();
				break;
		}
		return retValue;
	}

}
