package iaik.ixsil.keyinfo.x509;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.BOOLEAN;
import iaik.asn1.DerCoder;
import iaik.asn1.SEQUENCE;
import iaik.ixsil.core.URIResolverParameters;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.KeyProviderException;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.keyinfo.KeyProviderInterface;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.Utils;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.SignatureException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Key provider for XMLDSig X509Data content. With a signature document it turns its X509Data list
 * into ds:X509Data elements. Without one it can only parse elements and derive a verifier key,
 * because getKeyInfoSubelements needs the document. The list keeps insertion order, and that order
 * decides which certificate getVerifierKey tries first.
 */
public class KeyProviderImplX509Data implements KeyProviderInterface
{
	/**
	 * JCA name of the X.509 certificate implementation.
	 */
	protected static final String JCA_CERTTYPE_X509_ = "X.509";

	/**
	 * The X509Data key representation format.   
	 */
	protected Vector x509Data_;

	/**
	 * The XML signature DOM document.<br><br> 
	 */
	protected Document signatureDOMDoc_;

	/**
	 * The trust manager associated with this <code>KeyProvider</code> instance.<br><br> 
	 */
	protected X509TrustManagerInterface trustManager_;


	/**
	 * Creates a new instance of <a href="KeyProviderImplX509Data.html">KeyProviderImplX509Data</a>.
	 */
	public KeyProviderImplX509Data()
	{
		// creates the X.509 data
		x509Data_ = new Vector();
	}


	/**
	 * Creates a new instance of <a href="KeyProviderImplX509Data.html">KeyProviderImplX509Data</a>
	 * <b>for signature generation purposes</b>.
	 *
	 * @param signatureDOMDoc The XML signature DOM document.
	 */
	public KeyProviderImplX509Data(Document signatureDOMDoc)
	{
		// checks arguments for null
		Utils.checkArgForNull(signatureDOMDoc,"signatureDOMDoc");

		// creates the X.509 data
		x509Data_ = new Vector();

		// sets the signature DOM document
		this.signatureDOMDoc_ = signatureDOMDoc;
	}


	/**
	 * Creates a DOM element representation of the supplied <code>X509CRL</code> 
	 * object.<br><br>
	 * 
	 * @param crl The <code>X509CRL</code> object.
	 * @return A DOM element representation of <b><i>crl</i></b>.
	 */
	protected Element createX509CRLDOMElem(X509CRL crl)
	{
		// creates a <ds:X509CRL> element
		Element x509CRLDOMElem = signatureDOMDoc_.createElementNS("http://www.w3.org/2000/09/xmldsig#",IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + "X509CRL");

		// Encoding a CRL can throw a checked exception, which this method may not declare, so it
		// is rewrapped below.
		try 
		{
			// sets the content of the <ds:X509CRL> element
			byte[] base64CRL = Utils.base64Encode(crl.getEncoded());
			// Base64 output is ASCII only, so the default-charset String constructor gives the
			// same text on any ASCII-compatible platform charset.
			String str_base64CRL = new String(base64CRL);
			x509CRLDOMElem.appendChild(signatureDOMDoc_.createTextNode(str_base64CRL));
		}
		catch (Exception ex)
		{
			// This is an unchecked wrapper, so getKeyInfoSubelements passes it on as a runtime
			// exception rather than as a KeyProviderException.
			throw new IXSILRuntimeException("IXSILRuntime.01",ex);
		}
	
		// returns the <ds:X509CRL> element
		return x509CRLDOMElem;
	}

	/**
	 * Creates a DOM element representation of the supplied <code>X509Certificate</code> 
	 * object.<br><br>
	 * 
	 * @param certificate The <code>X509Certificate</code> object.
	 * @return A DOM element representation of <b><i>certificate</i></b>.
	 */
	protected Element createX509CertificateDOMElem(X509Certificate certificate)
	{
		// creates a <ds:X509Certificate> element
		Element x509CertificateDOMElem = signatureDOMDoc_.createElementNS("http://www.w3.org/2000/09/xmldsig#",IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + "X509Certificate");

		try 
		{
			// sets the content of the <ds:X509Certificate> element
			byte[] base64Certificate = Utils.base64Encode(certificate.getEncoded());
			String str_base64Certificate = new String(base64Certificate);
			x509CertificateDOMElem.appendChild(signatureDOMDoc_.createTextNode(str_base64Certificate));
		}
		catch (Exception ex)
		{
			throw new IXSILRuntimeException("IXSILRuntime.01",ex);
		}
	
		// returns the <ds:X509Certificate> element
		return x509CertificateDOMElem;
	}

	/**
	 * Creates a DOM element representation of the supplied X.509 issuer name and
	 * serial number representation.<br><br>
	 * 
	 * @param issuerSerial The <code>X509IssuerSerial</code> object.
	 * @return A DOM element representation of <b><i>issuerSerial</i></b>.
	 */
	protected Element createX509IssuerSerialDOMElem(X509IssuerSerial issuerSerial)
	{
		// creates a <ds:X509IssuerSerial> element
		Element x509IssuerSerialDOMElem = signatureDOMDoc_.createElementNS("http://www.w3.org/2000/09/xmldsig#",IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + "X509IssuerSerial");

		// creates a <ds:X509IssuerName> element
		Node x509IssuerNameNode = signatureDOMDoc_.createElementNS("http://www.w3.org/2000/09/xmldsig#",IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + "X509IssuerName");
		x509IssuerSerialDOMElem.appendChild(x509IssuerNameNode);
		x509IssuerNameNode.appendChild(signatureDOMDoc_.createTextNode(issuerSerial.getIssuerNameString()));

		// creates a <ds:X509SerialNumber> element
		Node x509SerialNumberNode = signatureDOMDoc_.createElementNS("http://www.w3.org/2000/09/xmldsig#",IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + "X509SerialNumber");
		x509IssuerSerialDOMElem.appendChild(x509SerialNumberNode);
		// The serial number is written in decimal, matching parseX509IssuerSerial, which reads it
		// back with the decimal BigInteger constructor. For example, 255 is written as "255", not
		// "ff".
		x509SerialNumberNode.appendChild(signatureDOMDoc_.createTextNode(issuerSerial.getSerialNumber().toString()));
	
		// returns the <ds:X509IssuerSerial> element
		return x509IssuerSerialDOMElem;
	}

	/**
	 * Creates a DOM element representation of the supplied <code>X509SKI</code> 
	 * object.<br><br>
	 * 
	 * @param ski The <code>X509SKI</code> object.
	 * @return A DOM element representation of <b><i>ski</i></b>.
	 */
	protected Element createX509SKIDOMElem(X509SKI ski)
	{
		// creates a <ds:X509SKI> element
		Element x509SKIDOMElem = signatureDOMDoc_.createElementNS("http://www.w3.org/2000/09/xmldsig#",IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + "X509SKI");

		try
		{
			// sets the content of the <ds:X509SKI> element
			String str_base64SKI = new String(Utils.base64Encode(ski.getSKIValue()));
			x509SKIDOMElem.appendChild(signatureDOMDoc_.createTextNode(str_base64SKI)); 
		}
		catch (Exception ex)
		{
			throw new IXSILRuntimeException("IXSILRuntime.01",ex);
		}
	
		// returns the <ds:X509SKI> element
		return x509SKIDOMElem;
	}

	/**
	 * Creates a DOM element representation of the supplied <code>X509SubjectName</code> 
	 * object.<br><br>
	 * 
	 * @param subjectName The <code>X509SubjectName</code> object.
	 * @return A DOM element representation of <b><i>subjectName</i></b>.
	 */
	protected Element createX509SubjectNameDOMElem(X509SubjectName subjectName)
	{
		// creates a <ds:X509SubjectName> element
		Element x509SubjectNameDOMElem = signatureDOMDoc_.createElementNS("http://www.w3.org/2000/09/xmldsig#",IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + "X509SubjectName");

		// sets the content of the <ds:X509SubjectName> element
		x509SubjectNameDOMElem.appendChild(signatureDOMDoc_.createTextNode(subjectName.getSubjectNameString()));
	
		// returns the <ds:X509SubjectName> element
		return x509SubjectNameDOMElem;
	}

	/**
	 * Returns a list of XMLDSig <code>&lt;X509Data&gt;</code> elements representing
	 * the associated key.<br><br>
	 *
	 * @return A list of XMLDSig <code>&lt;X509Data&gt;</code> elements.
	 * @exception KeyProviderException If the <code>KeyProviderInterface</code> 
	 *            implementation cannot return a suitable list of elements 
	 *            representing the associated key.
	 */
	public Element[] getKeyInfoSubelements() throws KeyProviderException
	{
		// no signature DOM document to create elements with
		if (signatureDOMDoc_ == null)
			throw new KeyProviderException("KeyProvider.12");

		// the key representation format as DOM elements
		Element[] x509DataElements;

		// no associated X.509 data?
		if (x509Data_.size() == 0)
		{
			// returns null
			x509DataElements = null;
		}
		else
		{
			// creates the DOM element array
			x509DataElements = new Element[x509Data_.size()];

			// processes all X.509 data
			for (int i=0;i<x509Data_.size();i++)
			{
				// creates a <ds:X509Data> element
				Element x509DataDOMElem = signatureDOMDoc_.createElementNS("http://www.w3.org/2000/09/xmldsig#",IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + "X509Data");

				// gets the i-th <ds:X509Data> object
				X509Data x509Data = (X509Data) x509Data_.elementAt(i);

				// processes all certificate hints
				for (int j=0;j<x509Data.getHintNumber();j++)
				{
					// gets the j-th hint
					Object hint = x509Data.getHintAt(j);

					// Each hint maps to exactly one child element, and the ds:X509Data content
					// keeps the hint order of the list.
					Element hintDOMElem;

					// creates the corresponding DOM element according to the type
					if (hint instanceof X509CRL)
					{
						// X509CRL and X509Certificate are unrelated classes, so the order of these
						// tests does not change which branch matches.
						hintDOMElem = createX509CRLDOMElem((X509CRL) hint);	
					}
					else if (hint instanceof X509Certificate)
					{
						hintDOMElem = createX509CertificateDOMElem((X509Certificate) hint);		
					}
					else if (hint instanceof X509SKI)
					{
						hintDOMElem = createX509SKIDOMElem((X509SKI) hint);		
					}
					else if (hint instanceof X509IssuerSerial)
					{
						hintDOMElem = createX509IssuerSerialDOMElem((X509IssuerSerial) hint);
					}
					else if (hint instanceof X509SubjectName)
					{
						hintDOMElem = createX509SubjectNameDOMElem((X509SubjectName) hint);	
					}
					else
					{
						// X509Data only accepts the hint types handled above
						throw new IXSILRuntimeException("IXSILRuntime.01");
					}

					// appends the hint DOM element to the X.509 data DOM element
					x509DataDOMElem.appendChild(hintDOMElem);
				}

				// appends the X.509 data DOM element to the result set
				x509DataElements[i] = x509DataDOMElem; 
			}
		}

		// This is null, not an empty array, when no X509Data was added, so callers must test for
		// null.
		return x509DataElements;
	}

	/**
	 * Returns the verifier key.<br><br>
	 * 
	 * @return The verifier key.
	 * @exception KeyProviderException If no verifier key can be generated.
	 */
	public Key getVerifierKey() throws KeyProviderException
	{
		// creates and initializes the default X.509 trust manager (if any) 
		if (trustManager_ == null)
		{
			// The trust manager is created once and kept in the field. Later calls reuse it
			// together with every certificate and CRL already put into it.
			try 
			{
				String trustManagerClassname = IXSILInit.getKeyManagerProperty("KeyProviderImplX509Data.X509TrustManagerDefaultImplementingClass");
				// The configured class needs a public no-argument constructor and must implement
				// X509TrustManagerInterface. An unknown class or a wrong type ends in
				// KeyProvider.05.
				trustManager_ = (X509TrustManagerInterface) Class.forName(trustManagerClassname).newInstance();
			}
			catch (Exception ex)
			{
				throw new KeyProviderException("KeyProvider.05",ex);
			}
		}

		// creates a certificate list
		Vector certificateList = new Vector();
		// creates a CRL list
		Vector crlList = new Vector();
		// creates a other X509Data list
		Vector otherX509DataList = new Vector();

		// processes all X.509 data objects
		for (int i=0;i<x509Data_.size();i++)
		{
			// gets the i-th X.509 data object
			X509Data x509Data = (X509Data) x509Data_.get(i);
		
			// processes all hints in *unknown* order
			for (int j=0;j<x509Data.getHintNumber();j++)
			{
				// gets the j-th hint
				Object hint = x509Data.getHintAt(j);

				// analyzes the runtime type of the hint
				if (hint instanceof X509CRL)
				{
					// puts the hint into the CRL list
					crlList.add(hint);
				}
				else if (hint instanceof X509Certificate)
				{
					// Hints from all X509Data entries are pooled, so a certificate is judged
					// against the certificates of every entry, not only its own.
					certificateList.add(hint);
				}
				else
				{
					// SKI, issuer-serial and subject-name hints wait until the certificates
					// carried directly have been tried.
					otherX509DataList.add(hint);
				}
			}
		}

		try
		{
			// inserts all X.509 certificates into the trust manager
			X509Certificate[] cc = new X509Certificate[certificateList.size()];

			for (int i=0; i< cc.length; i++)
			{
				cc[i] = (X509Certificate)certificateList.get(i);
			}

			// Certificates and CRLs go to the trust manager before any trust check or lookup, so
			// isTrusted and the getCertificate lookups below can use them.
			trustManager_.putCertificates(cc);

			// inserts all X.509 CRLs into the trust manager
			Enumeration e = crlList.elements();	
			while (e.hasMoreElements()) 
			{
				trustManager_.putCRL((X509CRL)e.nextElement());
				System.err.println("Added CRL");
			}

			// searches for a trusted end-entity certificate
			for (int i=0;i<cc.length;i++)
			{
				// The first match in pooled hint order wins. Passing all supplied certificates
				// lets isEndEntityCertificate reject one that signed another supplied certificate.
				if ((isEndEntityCertificate(cc[i],cc)) && (trustManager_.isTrusted(cc[i])))
					return cc[i].getPublicKey();
			}

			// searches for an end-entity certificate within the other X509Data
			for (int i=0; i< otherX509DataList.size(); i++)
			{
				Object ref = otherX509DataList.get(i);

				// checks the type of ref
				if (ref instanceof X509SKI)
				{
					// Certificates found by lookup are checked with no companion array, so only
					// basicConstraints and keyUsage decide whether they are end-entity.
					X509Certificate certWithSKI = trustManager_.getCertificate(((X509SKI)ref).getSKIValue());

					if ((certWithSKI != null) && (isEndEntityCertificate(certWithSKI,null)) && (trustManager_.isTrusted(certWithSKI)))
						return certWithSKI.getPublicKey();
				}
				else if (ref instanceof X509IssuerSerial)
				{
					X509Certificate certWithIssuerSerial = trustManager_.getCertificate(((X509IssuerSerial)ref).getIssuerName(),((X509IssuerSerial)ref).getSerialNumber());

					if ((certWithIssuerSerial != null) && (isEndEntityCertificate(certWithIssuerSerial,null)) && (trustManager_.isTrusted(certWithIssuerSerial)))
						return certWithIssuerSerial.getPublicKey();
				}
				else if (ref instanceof X509SubjectName)
				{
					// Both null and an empty array mean no match here. When more than one
					// certificate matches, the hint is passed over even if one of them would
					// qualify.
					X509Certificate[] certsWithSubjectName = trustManager_.getCertificates(((X509SubjectName)ref).getSubjectName());

					// only an unambiguous subject name is accepted
					if ((certsWithSubjectName != null) && (certsWithSubjectName.length == 1) && (isEndEntityCertificate(certsWithSubjectName[0],null)) && (trustManager_.isTrusted(certsWithSubjectName[0])))
						return certsWithSubjectName[0].getPublicKey();
				}
			}
		}
		catch (Exception ex)
		{
			// This also catches KeyProviderException from isEndEntityCertificate, so any failure
			// during the search surfaces as KeyProvider.15 with the original as cause.
			throw new KeyProviderException("KeyProvider.15",ex);
		}
	
		// could not find an appropriate certificate
		throw new KeyProviderException("KeyProvider.13",new Object[]{"X509Data"}); 
	}

	/**
	 * Returns the <a href="X509Data.html">X509Data</a> object at the supplied 
	 * position in the associated <u>ordered</u> list of <a href="X509Data.html">X509Data</a>
	 * objects.<br><br>
	 * 
	 * @param position The position of the <a href="X509Data.html">X509Data</a> 
	 *                 object.
	 * @return The <a href="X509Data.html">X509Data</a> object at <b><i>position</i></b>. 
	 *         If <b><i>position</i></b> is invalid then <b><i>null</i></b> is 
	 *         returned.
	 */
	public X509Data getX509DataAt(int position)
	{
		// is position valid?
		if ((position<0) || (position>=x509Data_.size()))
			return null;

		// returns the X509Data
		return (X509Data) x509Data_.elementAt(position);
	}

	/**
	 * Returns the size of the associated <u>ordered</u> list of <a href="X509Data.html">X509Data</a>
	 * objects.<br><br> 
	 * 
	 * @return The size of the associated list of <a href="X509Data.html">X509Data</a>
	 *         objects.
	 */
	public int getX509DataNumber()
	{
		return x509Data_.size();
	}

	/**
	 * Inserts a new <a href="X509Data.html">X509Data</a> object at the supplied 
	 * position in the associated <u>ordered</u> list of <a href="X509Data.html">X509Data</a>
	 * objects.<br><br>
	 * 
	 * @param x509Data The <a href="X509Data.html">X509Data</a> object to be inserted.
	 * @param position The position at which the <a href="X509Data.html">X509Data</a> 
	 *                 object will be inserted.
	 * @return The inserted <a href="X509Data.html">X509Data</a> object.
	 *         If <b><i>position</i></b> is invalid then <b><i>null</i></b> is 
	 *         returned.
	 * @exception KeyProviderException If <b><i>x509Data</i></b> contains no
	 *            certificate hint.
	 * @exception NullPointerException If <b><i>x509Data</i></b> is <b><i>null</i></b>.
	 */
	public X509Data insertX509DataAt(X509Data x509Data, int position) throws KeyProviderException
	{
		// checks x509Data for null
		Utils.checkArgForNull(x509Data,"data");

		// is position valid?
		if ((position<0) || (position>x509Data_.size()))
			return null;

		// does the X509Data contain no hint?
		if (x509Data.getHintNumber() == 0)
			throw new KeyProviderException("KeyProvider.14");

		// inserts the X509Data
		x509Data_.insertElementAt(x509Data,position);

		// Valid positions run from 0 to size inclusive, so position size appends. An invalid
		// position returns null before the empty-hint check, so an empty X509Data at a bad
		// position yields null rather than an exception.
		return x509Data;
	}


	/**
	 * <p>Checks whether the passed X.509 certificate is an end-entity certificate,
	 *    using the <code>BasicConstraints</code> extension, the <code>keyCertSign</code>
	 *    bit of the <code>KeyUsage</code> extension and, if supplied, the other
	 *    certificates issued with the public key of the checked certificate.
	 * </p>
	 * 
	 * @param certificate The certificate to check
	 * @param certificates An optional array of all certificates to check<br>
	 *        for other certificates issued with the same public key
	 * @return True if certificate is an end-entity, false if it is not an end-entity
	 * @throws KeyProviderException if any error occured during the check
	 */
	public static boolean isEndEntityCertificate(X509Certificate certificate, X509Certificate[] certificates) throws KeyProviderException
	{
		// These are the object identifiers of the basicConstraints and keyUsage certificate
		// extensions.
		String BASIC_CONSTRAINTS  = "2.5.29.19";
		String KEY_USAGE = "2.5.29.15";

		try
		{
			// check for basic constraint ext
			byte[] basicConstraints = certificate.getExtensionValue(BASIC_CONSTRAINTS);
	
			// When basicConstraints is present it alone decides, and the keyUsage and issuing
			// checks below are never reached.
			if (basicConstraints!=null) 
			{
				// getExtensionValue returns the DER-encoded OCTET STRING that wraps the extension
				// value, so the decoded object is usually that wrapper rather than the SEQUENCE.
				ASN1Object asnObj = DerCoder.decode(basicConstraints);
				// extract the sequence, unwrapping it if necessary
				SEQUENCE basicConstraintsSeq = null;
	
				if (asnObj instanceof SEQUENCE)
				{
					basicConstraintsSeq = (SEQUENCE)asnObj;
				}
				else
				{
					// This decodes the wrapped bytes a second time to reach the inner SEQUENCE.
					basicConstraintsSeq = (SEQUENCE)DerCoder.decode((byte[])asnObj.getValue());
				}
	
				// check for an empty sequence
				if (basicConstraintsSeq.countComponents()==0)
				{
					// CA flag is optional in basic constraints extension
					return true;
				}
	
				// In the basicConstraints syntax the optional cA BOOLEAN comes first, and the
				// value true marks a CA.
				ASN1Object firstComponent = basicConstraintsSeq.getComponentAt(0);
	
				// a BIT_STRING first component carries no CA flag
				if (firstComponent.getAsnType().equals(ASN.BIT_STRING))
				{
					// seems to be a end-entity certificate, because we do not have an CA trust flag
					return true;
				}
	
				// return CA cert value
				// false means that this certificate is no CA certificate,
				// but a end entity certificate
				return (!((Boolean)((BOOLEAN)firstComponent).getValue()).booleanValue());
			}
	
			// without a basic constraints ext the certificate can only be
			// classified by the indicators for a CA cert checked below
	
			// check key usage flags
			byte[] keyUsageBytes = certificate.getExtensionValue(KEY_USAGE);
	
			if (keyUsageBytes!=null)
			{			
				// The same OCTET STRING wrapping applies here as for basicConstraints.
				ASN1Object asnObj = DerCoder.decode(keyUsageBytes);
	
				BIT_STRING keyUsage = null;
	
				// extract the bit string, unwrapping it if necessary
				if (asnObj instanceof BIT_STRING)
				{
					keyUsage = (BIT_STRING)asnObj;
				}
				else
				{
					keyUsage = (BIT_STRING)DerCoder.decode((byte[])asnObj.getValue());
	
				}
	
				// keyUsage bits are numbered from 0 (digitalSignature), and bit 5 is keyCertSign.
				// For example, digitalSignature plus keyCertSign reads "100001", whose character 5
				// is '1'. A string shorter than six characters has no bit 5 and counts as not set.
				String asnBinStr = keyUsage.getBinaryString();
	
				if (asnBinStr.length()>=6)
				{
					if (asnBinStr.charAt(5)=='1')
					{
						// keyCertSign bit is set, so the certificate belongs to a CA
						return false;
					}
				}
	
			}
	
			// check whether another supplied certificate was signed with
			// the public key of this certificate
	
			if (certificates!=null)
			{
				// Without basicConstraints or keyCertSign, a certificate still counts as a CA if
				// it verifies another supplied certificate.
				for (int i=0; i<certificates.length; i++)
				{				
					// This skips the certificate itself and any certificate whose issuer name
					// differs from this subject name, so verify runs only on possible children.
					if (!certificate.equals(certificates[i]) && certificate.getSubjectDN().equals(certificates[i].getIssuerDN()))
					{
						try
						{
							// Only SignatureException means "not signed by this key". Other verify
							// failures propagate and end in KeyProvider.19.
							certificates[i].verify(certificate.getPublicKey());
	
							// another cert is signed with the public key of certificate
							return false;
						}
						catch (SignatureException ignore)
						{
							// signature does not fit to the public key
						}
					}
				}
	
				// No supplied certificate was signed with this key.
				return true;
			}
	
			// no basic constraint ext and no CA indicator found, so this has to be an end-entity cert
			return true;
	
		}
		catch (Exception ex)
		{
			// Malformed DER, unexpected ASN.1 types and failing verifications all end here as
			// KeyProvider.19.
			throw new KeyProviderException("KeyProvider.19",ex);
		}

	}	

	/**
	 * Parses the supplied DOM element to create an <code>X509CRL</code> object. 
	 * The restriction to a single <code>&lt;ds:X509CRL&gt;</code> element is by 
	 * convention and must be ensured by the caller.<br><br>
	 * 
	 * @param x509CRLDOMElem The DOM element representing a <code>&lt;ds:X509CRL&gt;</code> 
	 *                       element.
	 * @return An <code>X509CRL</code> object representation of 
	 *         <b><i>x509CRLDOMElem</i></b>.
	 * @exception KeyProviderException If <b><i>x509CRLDOMElem</i></b> cannot be 
	 *                                 transformed into an <code>X509CRL</code> object.
	 */
	protected X509CRL parseX509CRL(Element x509CRLDOMElem) throws KeyProviderException
	{
		try
		{		
			// gets the text content of the <ds:X509CRL> element
			Text x509CRLTextNode = (Text) x509CRLDOMElem.getFirstChild();
			// The Base64 text must be the first child node. A leading comment or element fails the
			// cast and ends in KeyProvider.06.
			String str_base64CRL = x509CRLTextNode.getNodeValue();
			// Base64 is ASCII, so default-charset bytes match the text.
			byte[] base64CRL = str_base64CRL.getBytes();  
	
			// Base64-decodes the CRL
			byte[] CRLBytes = Utils.base64Decode(base64CRL);
	
			// creates and initializes a CertificateFactory
			CertificateFactory x509CertFactory = CertificateFactory.getInstance(JCA_CERTTYPE_X509_);
	
			// returns the CRL
			return (X509CRL) x509CertFactory.generateCRL(new ByteArrayInputStream(CRLBytes));
		}
		catch (Exception ex)
		{
			throw new KeyProviderException("KeyProvider.06",ex);
		}
	}

	/**
	 * Parses the supplied DOM element to create an <code>X509Certificate</code> 
	 * object. The restriction to a single <code>&lt;ds:X509Certificate&gt;</code> 
	 * element is by convention and must be ensured by the caller.<br><br>
	 * 
	 * @param x509CertificateDOMElem The DOM element representing a <code>&lt;ds:X509Certificate&gt;</code> 
	 *                               element.
	 * @return An <code>X509Certificate</code> object representation of 
	 *         <b><i>x509CertificateDOMElem</i></b>.
	 * @exception KeyProviderException If <b><i>x509CertificateDOMElem</i></b> cannot be 
	 *                                 transformed into an <code>X509Certificate</code> object.
	 */
	protected X509Certificate parseX509Certificate(Element x509CertificateDOMElem) throws KeyProviderException
	{
		try
		{		
			// gets the text content of the <ds:X509Certificate> element
			Text x509CertificateTextNode = (Text) x509CertificateDOMElem.getFirstChild();
			String str_base64Certificate = x509CertificateTextNode.getNodeValue();
			byte[] base64Certificate = str_base64Certificate.getBytes();
	
			// Base64-decodes the certificate
			byte[] encodedCertificate = Utils.base64Decode(base64Certificate);

			// creates and initializes a CertificateFactory
			CertificateFactory x509CertFactory = CertificateFactory.getInstance(JCA_CERTTYPE_X509_);

			// returns the certificate
			return (X509Certificate) x509CertFactory.generateCertificate(new ByteArrayInputStream(encodedCertificate));
		}
		catch (Exception ex)
		{
			throw new KeyProviderException("KeyProvider.07",ex);
		}
	}

	/**
	 * Parses the supplied DOM element to create an <code>X509IssuerSerial</code> 
	 * object. The restriction to a single <code>&lt;ds:X509IssuerSerial&gt;</code> 
	 * element is by convention and must be ensured by the caller.<br><br>
	 * 
	 * @param x509IssuerSerialDOMElem The DOM element representing a <code>&lt;ds:X509IssuerSerial&gt;</code> 
	 *                                element.
	 * @return An <code>X509IssuerSerial</code> object representation of 
	 *         <b><i>x509IssuerSerialDOMElem</i></b>.
	 * @exception KeyProviderException If <b><i>x509IssuerSerialDOMElem</i></b> cannot 
	 *                                 be transformed into an <code>X509IssuerSerial</code> 
	 *                                 object.
	 */
	protected X509IssuerSerial parseX509IssuerSerial(Element x509IssuerSerialDOMElem) throws KeyProviderException
	{
		try
		{
			// gets the <ds:X509IssuerName> child element
			Node x509IssuerNameNode = DOMUtils.getChildElementByTagNameNS(x509IssuerSerialDOMElem,"http://www.w3.org/2000/09/xmldsig#","X509IssuerName",1);
	
			// gets the <ds:X509SerialNumber> child element
			Node x509SerialNumberNode = DOMUtils.getChildElementByTagNameNS(x509IssuerSerialDOMElem,"http://www.w3.org/2000/09/xmldsig#","X509SerialNumber",1);

			// gets the text content of the <ds:X509IssuerName> child element
			Text x509IssuerNameTextNode = (Text) x509IssuerNameNode.getFirstChild();
	
			// gets the text content of the <ds:X509SerialNumber> child element
			Text x509SerialNumberTextNode = (Text) x509SerialNumberNode.getFirstChild();
	
			// transforms the X509SerialNumber into its BigInteger representation
			BigInteger x509SerialNumber;
			try
			{
				// The serial number must be a decimal integer, and surrounding whitespace is
				// trimmed. For example, " 4096 " gives 4096, while a form such as "0x10" fails
				// with KeyProvider.11.
				x509SerialNumber = new BigInteger(x509SerialNumberTextNode.getNodeValue().trim());
			}
			catch (Exception ex)
			{
				throw new KeyProviderException("KeyProvider.11",new Object[]{"BigInteger","X509SerialNumber"});
			}

			// creates an X509IssuerSerial object out of X509IssuerName and X509SerialNumber
			try 
			{
				String x509IssuerName = x509IssuerNameTextNode.getNodeValue().trim(); 
				// Any failure while building the object from the issuer name text is reported as
				// KeyProvider.11.
				return new X509IssuerSerial(x509IssuerName,x509SerialNumber);
			}
			catch (Exception ex)
			{
				throw new KeyProviderException("KeyProvider.11",new Object[]{"X509 name","X509IssuerName"});
			}
		}
		catch (Exception ex)
		{
			// This passes the specific KeyProvider.11 through unchanged instead of hiding it
			// behind the generic KeyProvider.08.
			if (ex instanceof KeyProviderException)
				throw (KeyProviderException) ex;
			else
				throw new KeyProviderException("KeyProvider.08",ex);
		}
	}

	/**
	 * Parses the supplied DOM element to create an <code>X509SKI</code> object. 
	 * The restriction to a single <code>&lt;ds:X509SKI&gt;</code> element is by 
	 * convention and must be ensured by the caller.<br><br>
	 * 
	 * @param x509SKIDOMElem The DOM element representing a <code>&lt;ds:X509SKI&gt;</code> 
	 *                       element.
	 * @return An <code>X509SKI</code> object representation of 
	 *         <b><i>x509SKIDOMElem</i></b>.
	 * @exception KeyProviderException If <b><i>x509SKIDOMElem</i></b> cannot be 
	 *                                 transformed into an <code>X509SKI</code> object.
	 */
	protected X509SKI parseX509SKI(Element x509SKIDOMElem) throws KeyProviderException
	{
		try
		{
			// gets the text content of the <ds:X509SKI> element
			Text x509SKITextNode = (Text) x509SKIDOMElem.getFirstChild();
			String str_base64SKI = x509SKITextNode.getNodeValue();
			byte[] base64SKI = str_base64SKI.getBytes();
	
			// Base64-decodes the SKI
			byte[] SKIBytes = Utils.base64Decode(base64SKI);
	
			// returns the SKI object
			return new X509SKI(SKIBytes);
		}
		catch (Exception ex)
		{
			throw new KeyProviderException("KeyProvider.09",ex);
		}

	}

	/**
	 * Parses the supplied DOM element to create an <code>X509SubjectName</code> 
	 * object. The restriction to a single <code>&lt;ds:X509SubjectName&gt;</code> 
	 * element is by convention and must be ensured by the caller.<br><br>
	 * 
	 * @param x509SubjectNameDOMElem The DOM element representing a <code>&lt;ds:X509SubjectName&gt;</code> 
	 *                               element.
	 * @return An <code>X509SubjectName</code> object representation of 
	 *         <b><i>x509SubjectNameDOMElem</i></b>.
	 * @exception KeyProviderException If <b><i>x509SubjectNameDOMElem</i></b> cannot 
	 *                                 be transformed into an <code>X509SubjectName</code> 
	 *                                 object.
	 */
	protected X509SubjectName parseX509SubjectName(Element x509SubjectNameDOMElem) throws KeyProviderException
	{
		try
		{
			// The inner try tags any failure, including a missing child node, as an invalid
			// subject name (KeyProvider.11). The outer catch then passes that through.
			try
			{
				// get the subject names value
				String x509SubjectNameValue = x509SubjectNameDOMElem.getFirstChild().getNodeValue().trim();

				// create an X509SubjectName object out of the subject name
				return new X509SubjectName(x509SubjectNameValue);
			}
			catch (Exception ex)
			{
				throw new KeyProviderException("KeyProvider.11",new Object[]{"X509 name","X509SubjectName"},ex);
			}
		}
		catch (Exception ex)
		{
			if (ex instanceof KeyProviderException)
				throw (KeyProviderException) ex;
			else
				throw new KeyProviderException("KeyProvider.10",ex);
		}
	}

	/**
	 * Removes <i>all</i> blanks from the supplied string.<br><br>
	 * 
	 * @param toTrim The string for which <i>all</i> blanks have to be removed.
	 * @return <i>toTrim</i> without <i>all</i> blanks.
	 */
	public static String removeBlanks(String toTrim)
	{
		// The default delimiters are space, tab, newline, carriage return and form feed, so "AB
		// C\nD" becomes "ABCD". A null argument throws NullPointerException here.
		StringTokenizer stringTokenizer = new StringTokenizer(toTrim);
		StringBuffer stringBuffer = new StringBuffer(toTrim.length());
		while (stringTokenizer.hasMoreTokens())
			stringBuffer.append(stringTokenizer.nextToken());
		return stringBuffer.toString();
	}

	/**
	 * Removes the <a href="X509Data.html">X509Data</a> object at the supplied 
	 * position from the associated <u>ordered</u> list of <a href="X509Data.html">X509Data</a>
	 * objects.<br><br>
	 * 
	 * @param position The position of the <a href="X509Data.html">X509Data</a> 
	 *                 object.
	 * @return The removed <a href="X509Data.html">X509Data</a> object. If 
	 *         <b><i>position</i></b> is invalid then <b><i>null</i></b> is 
	 *         returned.
	 */
	public X509Data removeX509DataAt(int position)
	{
		// is position valid?
		if ((position<0) || (position>=x509Data_.size()))
			return null;

		// gets the X509Data
		X509Data x509Data = (X509Data) x509Data_.elementAt(position);

		// removes the X509Data
		x509Data_.removeElementAt(position);

		return x509Data;
	}

	/**
	 * Sets the associated key.<br><br>
	 * 
	 * @param x509DataElements The list of XMLDSig <code>&lt;X509Data&gt;</code> 
	 *                         elements from which the corresponding key will be extracted.
	 * @exception IllegalArgumentException If <b><i>x509DataElements</i></b> is
	 *            <b><i>null</i></b>.
	 * @exception KeyProviderException If <b><i>x509DataElements</i></b> cannot
	 *            be used to initialize the <code>KeyProviderInterface</code> 
	 *            implementation.
	 */
	public void setKeyInfoSubelements(Element[] x509DataElements) throws KeyProviderException
	{
		// checks arguments for null
		Utils.checkArgForNull(x509DataElements,"x509DataElements");

		// processes all given X.509 data elements
		for (int i=0;i<x509DataElements.length;i++)
		{
			// gets the i-th <ds:X509Data> element
			Element x509DataDOMElem = x509DataElements[i];

			// gets a reference to the first child node
			NodeList x509DataChildren = x509DataDOMElem.getChildNodes();
			// finds the first child element node of the <ds:X509Data> node
			int x509DataChildPos;
			// This skips leading whitespace text and comments to reach the first element child of
			// ds:X509Data.
			for (x509DataChildPos=0;x509DataChildren.item(x509DataChildPos).getNodeType()!=Node.ELEMENT_NODE;x509DataChildPos++);
			Element anX509Hint = (Element) x509DataChildren.item(x509DataChildPos);
		
			/*
			 *  Construct the X509Data object
			 */

			// creates a new X509Data object
			X509Data x509Data = new X509Data();

			// sets the index of the current certificate hint
			int currentCertificateHintIndex = 0;

			// extract data from child of <ds:X509Data> 
			boolean lastChild;
			// Each round turns the current child into a hint, then looks for the next element
			// sibling. The loop ends when none is left.
			do
			{
				// determines the type of the current certificate hint
				boolean isX509CRL = DOMUtils.checkExpandedElementName(anX509Hint,"http://www.w3.org/2000/09/xmldsig#","X509CRL");
				boolean isX509Certificate = DOMUtils.checkExpandedElementName(anX509Hint,"http://www.w3.org/2000/09/xmldsig#","X509Certificate");
				boolean isX509IssuerSerial = DOMUtils.checkExpandedElementName(anX509Hint,"http://www.w3.org/2000/09/xmldsig#","X509IssuerSerial");
				boolean isX509SKI = DOMUtils.checkExpandedElementName(anX509Hint,"http://www.w3.org/2000/09/xmldsig#","X509SKI");
				boolean isX509SubjectName = DOMUtils.checkExpandedElementName(anX509Hint,"http://www.w3.org/2000/09/xmldsig#","X509SubjectName");

				// Elements of any other name or namespace fall through all branches and add no
				// hint.
				if (isX509CRL)
				{
					// the hint contains a CRL => creates it
					X509CRL x509CRL = parseX509CRL(anX509Hint);

					// inserts the CRL as new certificate hint
					x509Data.insertHintAt(x509CRL,currentCertificateHintIndex);
				}
				else if (isX509Certificate)
				{
					// the hint contains a certificate => creates it
					X509Certificate x509Certificate = parseX509Certificate(anX509Hint);

					// inserts the certificate as new certificate hint
					x509Data.insertHintAt(x509Certificate,currentCertificateHintIndex);
				}
				else if (isX509IssuerSerial)
				{
					// the hint contains an issuer name and serial number combination
					// => creates it
					X509IssuerSerial x509IssuerSerial = parseX509IssuerSerial(anX509Hint);

					// inserts the certificate hint
					x509Data.insertHintAt(x509IssuerSerial,currentCertificateHintIndex);
				}
				else if (isX509SKI)
				{
					// the hint contains a SKI => creates it
					X509SKI x509SKI = parseX509SKI(anX509Hint);

					// inserts the certificate hint
					x509Data.insertHintAt(x509SKI,currentCertificateHintIndex);
				}
				else if (isX509SubjectName)
				{
					// the hint contains a subject name => creates it
					X509SubjectName x509SubjectName = parseX509SubjectName(anX509Hint);

					// inserts the certificate hint
					x509Data.insertHintAt(x509SubjectName,currentCertificateHintIndex);
				}

				// prepares the next round; the next hint goes after those inserted so far
				currentCertificateHintIndex = x509Data.getHintNumber();

				// determines whether this is the last child of the <ds:X509Data>
				lastChild = true;		
				// k is incremented before it is read, so the scan starts just after the current
				// hint and stops at the last child.
				for (int k=x509DataChildPos;k<x509DataChildren.getLength()-1;)
				{
					k++;
					if (x509DataChildren.item(k).getNodeType() == Node.ELEMENT_NODE)
					{
						lastChild = false;
						// Advancing the position lets the next scan start after this element.
						x509DataChildPos=k;	
						anX509Hint = (Element) x509DataChildren.item(x509DataChildPos);
						break;
					}
				}
			}
			while (!lastChild);

			// adds the X509Data object
			x509Data_.add(x509Data);
		}
	}

	/**
	 * Sets the trust manager associated with this <code>KeyProvider</code> 
	 * instance.<br><br>
	 *
	 * @param trustManager The trust manager associated with this <code>KeyProvider</code> 
	 *                     instance.
	 * @exception NullPointerException If <b><i>trustManager</i></b> is 
	 *                                 <b><i>null</i></b>.
	 */
	public void setTrustManager(X509TrustManagerInterface trustManager)
	{
		// checks trustManager for null
		Utils.checkArgForNull(trustManager,"trustManager");

		// sets the trust manager
		trustManager_ = trustManager;
	}


	/**
	 * Hints are resolved from the element content and the trust manager, so URI resolver
	 * parameters are not needed here.
	 */
	public void setURIResolverParameters(URIResolverParameters parameters)
	{
		// nothing to do here!
	}
}
