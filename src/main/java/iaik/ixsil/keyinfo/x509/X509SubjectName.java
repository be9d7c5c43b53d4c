package iaik.ixsil.keyinfo.x509;

import iaik.ixsil.util.Utils;
import iaik.utils.RFC2253NameParserException;

import java.security.Principal;

/**
 * A certificate hint of X509Data: the subject's distinguished name of a certificate
 * (<code>&lt;ds:X509SubjectName&gt;</code>).
 */
public class X509SubjectName
{
	/** The subject name, parsed from its RFC 2253 string. */
	protected Principal subjectName_;

	/** The subject name as given, an RFC 2253 string. */
	protected String subjectNameString_;

	/**
	 * @param subjectName The subject's distinguished name as an RFC 2253 string.
	 * @exception RFC2253NameParserException If <b><i>subjectName</i></b> is no RFC 2253 name.
	 */
	public X509SubjectName(String subjectName) throws RFC2253NameParserException
	{
		Utils.checkArgForNull(subjectName,"subjectName");
		// A name that is no RFC 2253 name throws here, before either field is set, so no hint
		// exists with only one of the two forms.
		subjectName_ = Utils.xMLSignatureDNameString2Name(subjectName);
		subjectNameString_ = subjectName;
	}

	/**
	 * Returns the parsed form; getSubjectNameString returns the string it came from.
	 */
	public Principal getSubjectName()
	{
		return subjectName_;
	}

	public String getSubjectNameString()
	{
		return subjectNameString_;
	}
}
