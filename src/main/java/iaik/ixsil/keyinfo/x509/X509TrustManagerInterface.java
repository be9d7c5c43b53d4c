package iaik.ixsil.keyinfo.x509;

import iaik.ixsil.exceptions.X509TrustManagerException;

import java.math.BigInteger;
import java.security.Principal;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

/**
 * Provides services, which should be utilized by <a href="KeyProviderImplX509Data.html">KeyProviderImplX509Data</a>
 * to manage certificates and CRLs (Certificate Revocation Lists). It is up 
 * to implementations of this interface if and to what degree references to 
 * certificates and CRLs are necessary and/or supported by the supplied key
 * information.<br><br>
 * 
 */
public interface X509TrustManagerInterface
{

	/**
	 * Returns the certificate with the supplied issuer name and serial number.
	 *   
	 * @param issuerName A certificate issuer name.
	 * @param serialNumber A certificate serial number.
	 * @return The certificate with issuer name <b><i>issuerName</i></b> and
	 *         serial number <b><i>serialNumber</i></b>. If such a certificate 
	 *         could not be found then <b><i>null</i></b> is returned.
	 * @exception X509TrustManagerException If the <code>X509TrustManagerInterface</code>
	 *            implementation does not support certificate lookup by issuer name
	 *            and serial number or if internal or external processing errors 
	 *            occurred.
	 */
	public X509Certificate getCertificate(Principal issuerName, BigInteger serialNumber) throws X509TrustManagerException;

	/**
	 * Returns the certificate with the supplied subject key identifier. For a more 
	 * detailed description of subject key identifiers see <a href="../../keyinfo/x509/X509SKI.html">X509SKI</a>.<br><br>
	 * 
	 * @param subjectKeyIdentifier The subject key identifier.
	 * @return The certificate with subject key identifier <b><i>subjectKeyIdentifier</i></b>. 
	 *         If such a certificate could not be found then <b><i>null</i></b>
	 *         is returned.
	 * @exception X509TrustManagerException If the <code>X509TrustManagerInterface</code>
	 *            implementation does not support certificate lookup by subject key 
	 *            identifier or if internal or external processing errors occurred.
	 */
	public X509Certificate getCertificate(byte[] subjectKeyIdentifier) throws X509TrustManagerException;

	/**
	 * Returns all certificates with the supplied subject name.<br><br>
	 * 
	 * @param subjectName The subject name of enquired certificates.
	 * @return An array of certificates containing all X.509 certificates with 
	 *         subject name <b><i>subjectName</i></b>. If no such certificate 
	 *         could be found then <b><i>null</i></b> is returned.
	 * @exception X509TrustManagerException If the <code>X509TrustManagerInterface</code>
	 *            implementation does not support certificate lookup by subject name or 
	 *            if internal or external processing errors occurred.
	 */
	public X509Certificate[] getCertificates(Principal subjectName) throws X509TrustManagerException;

	/**
	 * Checks whether the supplied certificate is trusted in the local context.<br><br>
	 * 
	 * @param certificate The certificate to be assessed.
	 * @return <b><i>true</i></b> if <b><i>certificate</i></b> is trusted in the 
	 *         local context. Otherwise <b><i>false</i></b> is returned.
	 * @exception X509TrustManagerException If <b><i>certificate</i></b> could not
	 *            be assessed, for instance because of an encoding problem, a lacking
	 *            path to a trusted certificate or internal or external errors during
	 *            assessment.
	 */
	public boolean isTrusted(X509Certificate certificate) throws X509TrustManagerException;

	/**
	 * Adds the supplied set of certificates to the set of certificates managed 
	 * by the <code>X509TrustManagerInterface</code> implementation.<br><br>
	 * 
	 * @param certificates The certificate set to be added.
	 * @exception X509TrustManagerException If the certificate set could not be 
	 *            managed because of an internal error due to insufficient 
	 *            resources.
	 */
	public void putCertificates(X509Certificate[] certificates) throws X509TrustManagerException;

	/**
	 * Adds the supplied CRL to the set of CRLs managed by the 
	 * <code>X509TrustManagerInterface</code> implementation.<br><br>
	 * 
	 * @param crl The CRL to be added.
	 * @exception X509TrustManagerException If <b><i>crl</i></b> could not be added
	 *            because of an internal error.
	 */
	public void putCRL(X509CRL crl) throws X509TrustManagerException;
}
