package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
* This class implements SHA-512. Note that this algorithm will only work
 * if a suitable engine is available through the standard JCA service
 * provider mechanism.
*/
public class DigestAlgorithmImplSHA512 extends DigestAlgorithm
{
	//------------------------------MEMBER VARIABLES--------------------------

	// the Uniform Resource Identifier of the default digest algorithm
	protected static final String DEFAULT_ALGORITHM_URI_ =
		"http://www.w3.org/2001/04/xmlenc#sha512";

	// the algorithm identifier for the Java Cryptographic Architecture (JCA)
	protected static final String SHA512_JCA_ALGID_ = "SHA-512";
	

	//---------------------------CONSTRUCTORS---------------------------------

	/**
	* The constructor of this class.
	*/
	public DigestAlgorithmImplSHA512()
	{
		// The URI is a fixed constant, so a URIException here can only come from that constant. It
		// is rethrown unchecked so the constructor declares no checked exception.
		try
		{
			setURI(new URI(DEFAULT_ALGORITHM_URI_));
		}
		catch (URIException urie)
		{
			throw new IXSILRuntimeException("IXSILRuntime.01", urie);
		}
	}
	
	//----------------------MAIN FUNCTIONALITY--------------------------------

	/**
	* Calculates the digest of the input data in a stand-alone manner.
	* @return the digest as an input stream
	* @exception alge the algorithm can not be performed
	*            (e. g. no input, internal error)
	*/
	public InputStream digest() throws AlgorithmException
	{
		// input_ is inherited from DigestAlgorithm, and a digest cannot be computed until it has
		// been set.
		if (input_ == null)
		{
			throw new AlgorithmException("Algorithm.01");
		}

		try
		{
			// Any registered provider offering "SHA-512" is used, and no provider name is
			// consulted. If no provider offers it, the NoSuchAlgorithmException is wrapped as
			// Algorithm.02.
			byte[] digest =
				MessageDigest.getInstance(SHA512_JCA_ALGID_).digest(
				Utils.readFromInputStream(input_));

			// A SHA-512 digest is always 64 bytes.
			return new ByteArrayInputStream(digest);
		}
		catch (Exception e)
		{
			throw new AlgorithmException("Algorithm.02", e);
		}
	}

	/**
	* Creates an XML representation of the algorithm.
	* @param signatureDOMDoc the DOM document where the XML representation
	*        should be created (usually passed as the signature's owner
	*        document)
	* @return an XML representation of the XML signature as DOM element
	* @exception alge the algorithm can not be represented in XML
	*            (e. g. no URI)
	*/
	public Element toElement(
		Document signatureDOMDoc) throws AlgorithmException
	{
		Utils.checkArgForNull(signatureDOMDoc, "signatureDOMDoc");

		if (uri_ == null)
		{
			throw new AlgorithmException("Algorithm.20");
		}

		// The element lives in the XML Signature namespace, and its prefix comes from the
		// configured init property.
		Element element =
			signatureDOMDoc.createElementNS(
				"http://www.w3.org/2000/09/xmldsig#",
				IXSILInit.getInitProperty(
					"namespacePrefix.XMLSignature") +
				"DigestMethod");

		element.setAttributeNS(null,
			"Algorithm",
			uri_.toString());

		return element;
	}
}
