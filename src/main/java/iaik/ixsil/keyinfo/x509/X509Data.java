package iaik.ixsil.keyinfo.x509;

import iaik.ixsil.util.Utils;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Vector;

/**
 * This is the ordered list of certificate hints for one ds:X509Data element. The insertHintAt
 * overloads admit only the five hint types, reject null, and allow duplicates. Insert positions
 * run from 0 to size inclusive, while get and remove need 0 to size-1. An empty list is allowed
 * here, but KeyProviderImplX509Data refuses it in insertX509DataAt.
 */
public class X509Data
{
	/**
	 * The list of certificate hints, each of which being a <code>X509SKI</code>
	 * object, a <code>X509IssuerSerial</code> object, a <code>X509SubjectName</code>
	 * object, an <code>X509Certificate</code> object or an <code>X509CRL</code>
	 * object. 
	 */
	protected Vector certificateHints_ = new Vector();


	/**
	 * Returns the certificate hint at the supplied position in the associated
	 * <u>ordered</u> list of certificate hints.<br><br>
	 * 
	 * @param position The position of the certificate hint.
	 * @return The certificate hint at <b><i>position</i></b>.
	 * @exception IllegalArgumentException If the associated list of certificate 
	 *            hints does not contain a certificate hint at <b><i>position</i></b>.
	 */
	public Object getHintAt(int position)
	{
		// The condition states the invalid case. It is true for a position outside 0 to size-1,
		// which is then rejected.
		Utils.checkArgForCondition("position",(position<0) || (position>=certificateHints_.size()));

		// returns the certificate hint at <i>position</i>
		return certificateHints_.get(position);
	}

	/**
	 * Returns the number of certificate hints in the associated <u>ordered</u> 
	 * list of certificate hints.<br><br> 
	 * 
	 * @return The number of certificate hints in the associated <u>ordered</u> 
	 *         list of certificate hints.
	 */
	public int getHintNumber()
	{
		// KeyProviderImplX509Data iterates from 0 up to this value and refuses to insert an
		// X509Data for which it is 0.
		return certificateHints_.size();
	}

	/**
	 * Inserts the supplied <code>X509IssuerSerial</code> object into the associated
	 * <u>ordered</u> list of certificate hints at <i>position</i>.<br><br>
	 * 
	 * @param issuerSerial The <code>X509IssuerSerial</code> object.
	 * @param position The position for the insertion.
	 * @return The inserted <b><i>issuerSerial</i></b>.
	 * @exception IllegalArgumentException If <b><i>issuerSerial</i></b> is 
	 *            <b><i>null</i></b>.
	 * @exception IllegalArgumentException If <b><i>position</i></b> does not
	 *            denote a valid position within the associated <u>ordered</u> 
	 *            list of certificate hints.
	 */
	public X509IssuerSerial insertHintAt(X509IssuerSerial issuerSerial, int position)
	{
		// checks arguments for null
		Utils.checkArgForNull(issuerSerial,"issuerSerial");
		// checks argument conditions
		Utils.checkArgForCondition("issuerSerial",(position<0) || (position>certificateHints_.size()));

		// inserts the X.509 issuer name and serial number pair
		certificateHints_.insertElementAt(issuerSerial,position);

		// returns <b><i>issuerSerial</i></b>
		return issuerSerial;
	}

	/**
	 * Inserts the supplied <code>X509SKI</code> object into the associated
	 * <u>ordered</u> list of certificate hints at <i>position</i>.<br><br>
	 * 
	 * @param subjectKeyIdentifier The <code>X509SKI</code> object.
	 * @param position The position for the insertion.
	 * @return The inserted <b><i>subjectKeyIdentifier</i></b>.
	 * @exception IllegalArgumentException If <b><i>subjectKeyIdentifier</i></b> 
	 *            is <b><i>null</i></b>.
	 * @exception IllegalArgumentException If <b><i>position</i></b> does not
	 *            denote a valid position within the associated <u>ordered</u> 
	 *            list of certificate hints.
	 */
	public X509SKI insertHintAt(X509SKI subjectKeyIdentifier, int position)
	{
		// checks arguments for null
		Utils.checkArgForNull(subjectKeyIdentifier,"subjectKeyIdentifier");
		// checks argument conditions
		Utils.checkArgForCondition("subjectKeyIdentifier",(position<0) || (position>certificateHints_.size()));

		// inserts the X.509 subject key identifier
		certificateHints_.insertElementAt(subjectKeyIdentifier,position);

		// returns <b><i>subjectKeyIdentifier</i></b> 
		return subjectKeyIdentifier;
	}

	/**
	 * Inserts the supplied <code>X509SubjectName</code> object into the associated
	 * <u>ordered</u> list of certificate hints at <i>position</i>.<br><br>
	 * 
	 * @param subjectName The <code>X509SubjectName</code> object.
	 * @param position The position for the insertion.
	 * @return The inserted <b><i>subjectName</i></b>.
	 * @exception IllegalArgumentException If <b><i>subjectName</i></b> is 
	 *            <b><i>null</i></b>.
	 * @exception IllegalArgumentException If <b><i>position</i></b> does not
	 *            denote a valid position within the associated <u>ordered</u> 
	 *            list of certificate hints.
	 */
	public X509SubjectName insertHintAt(X509SubjectName subjectName, int position)
	{
		// checks arguments for null
		Utils.checkArgForNull(subjectName,"subjectName");
		// checks argument conditions
		Utils.checkArgForCondition("subjectName",(position<0) || (position>certificateHints_.size()));

		// inserts the X.509 subject name
		certificateHints_.insertElementAt(subjectName,position);

		// returns <b><i>subjectName</i></b> 
		return subjectName;
	}

	/**
	 * Inserts the supplied <code>X509CRL</code> object into the associated
	 * <u>ordered</u> list of certificate hints at <i>position</i>.<br><br>
	 * 
	 * @param cRL The <code>X509CRL</code> object.
	 * @param position The position for the insertion.
	 * @return The inserted <b><i>cRL</i></b>.
	 * @exception IllegalArgumentException If <b><i>cRL</i></b> is <b><i>null</i></b>.
	 * @exception IllegalArgumentException If <b><i>position</i></b> does not
	 *            denote a valid position within the associated <u>ordered</u> 
	 *            list of certificate hints.
	 */
	public X509CRL insertHintAt(X509CRL cRL, int position)
	{
		// checks arguments for null
		Utils.checkArgForNull(cRL,"cRL");
		// checks argument conditions
		Utils.checkArgForCondition("position",(position<0) || (position>certificateHints_.size()));

		// inserts the X.509 CRL
		certificateHints_.insertElementAt(cRL,position);

		// returns <b><i>cRL</i></b> 
		return cRL;
	}

	/**
	 * Inserts the supplied <code>X509Certificate</code> object into the associated
	 * <u>ordered</u> list of certificate hints at <i>position</i>.<br><br>
	 * 
	 * @param certificate The <code>X509Certificate</code> object.
	 * @param position The position for the insertion.
	 * @return The inserted <b><i>certificate</i></b>.
	 * @exception IllegalArgumentException If <b><i>certificate</i></b> is 
	 *            <b><i>null</i></b>.
	 * @exception IllegalArgumentException If <b><i>position</i></b> does not
	 *            denote a valid position within the associated <u>ordered</u> 
	 *            list of certificate hints.
	 */
	public X509Certificate insertHintAt(X509Certificate certificate, int position)
	{
		// checks arguments for null
		Utils.checkArgForNull(certificate,"certificate");
		// checks argument conditions
		Utils.checkArgForCondition("position",(position<0) || (position>certificateHints_.size()));

		// inserts the X.509 certificate
		certificateHints_.insertElementAt(certificate,position);

		// returns <b><i>certificate</i></b> 
		return certificate;
	}

	/**
	 * Removes the certificate hint from the supplied position in the associated
	 * <u>ordered</u> list of certificate hints.<br><br>
	 * 
	 * @param position The position from which the certificate hint has to be 
	 *                 removed.
	 * @return The removed certificate hint at <b><i>position</i></b>.
	 * @exception IllegalArgumentException If the associated list of certificate 
	 *            hints does not contain a certificate hint at <b><i>position</i></b>.
	 */
	public Object removeHintAt(int position)
	{
		// Later hints shift down by one. Removing position 0 from [a, b, c] leaves [b, c], with b
		// now at 0.
		Utils.checkArgForCondition("position",(position<0) || (position>=certificateHints_.size()));

		// removes the certificate hint at <b><i>position</i></b>
		return certificateHints_.remove(position);
	}
}
