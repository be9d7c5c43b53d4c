package iaik.ixsil.keyinfo.x509;

import iaik.ixsil.util.Utils;
import iaik.utils.RFC2253NameParserException;

import java.math.BigInteger;
import java.security.Principal;

/**
 * A certificate hint of X509Data: the issuer's distinguished name and the serial number of a
 * certificate (<code>&lt;ds:X509IssuerSerial&gt;</code>).
 */
public class X509IssuerSerial
{
	/** The issuer name, parsed from its RFC 2253 string. */
	protected Principal issuerName_;

	/** The issuer name as given, an RFC 2253 string. */
	protected String issuerNameString_;

	/** The serial number. */
	protected BigInteger serialNumber_;

	/**
	 * @param issuerName The issuer's distinguished name as an RFC 2253 string.
	 * @param serialNumber The certificate's serial number.
	 * @exception RFC2253NameParserException If <b><i>issuerName</i></b> is no RFC 2253 name.
	 */
	public X509IssuerSerial(String issuerName, BigInteger serialNumber) throws RFC2253NameParserException
	{
		Utils.checkArgForNull(issuerName,"issuerName");
		Utils.checkArgForNull(serialNumber,"serialNumber");
		// The name is parsed here so that a malformed one fails at construction; the string is
		// kept as given beside the parsed form.
		issuerName_ = Utils.xMLSignatureDNameString2Name(issuerName);
		issuerNameString_ = issuerName;
		serialNumber_ = serialNumber;
	}

	/**
	 * Returns the name parsed at construction; it is never null, since the constructor refuses a
	 * null string.
	 */
	public Principal getIssuerName()
	{
		return issuerName_;
	}

	public String getIssuerNameString()
	{
		return issuerNameString_;
	}

	public BigInteger getSerialNumber()
	{
		return serialNumber_;
	}
}
