/*
 * Answers every trust manager call without keeping any state: lookups return null, added
 * certificates and CRLs are dropped, and every certificate passes the trust check.
 */
package iaik.ixsil.keyinfo.x509;

import java.math.BigInteger;
import java.security.Principal;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

public class X509TrustManagerDummyImpl implements X509TrustManagerInterface
{
	public X509Certificate getCertificate(Principal issuer,BigInteger serialNumber)
	{
		return null;
	}

	public X509Certificate getCertificate(byte[] subjectKeyIdentifier)
	{
		return null;
	}

	public X509Certificate[] getCertificates(Principal subjectName)
	{
		return null;
	}

	/**
	 * Always true, so getVerifierKey returns the key of the first end-entity certificate among the
	 * X509Data certificates.
	 */
	public boolean isTrusted(X509Certificate certificate)
	{
		return true;
	}

	public void putCertificates(X509Certificate[] certificates)
	{
	}

	public void putCRL(X509CRL crl)
	{
	}
}
