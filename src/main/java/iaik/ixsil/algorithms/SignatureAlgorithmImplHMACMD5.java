package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.Key;
import java.security.MessageDigest;

import javax.crypto.Mac;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
* This class implements the HMAC (keyed-hash message authentication code)
* algorithm with the hash function MD5.
*/
public class SignatureAlgorithmImplHMACMD5 extends SignatureAlgorithm
{
	//------------------------------MEMBER VARIABLES--------------------------

	// the Uniform Resource Identifier of the default MAC algorithm
	protected static final String DEFAULT_ALGORITHM_URI_ =
		"http://www.w3.org/2001/04/xmldsig-more#hmac-md5";

	// the algorithm identifier for the Java Cryptographic Architecture (JCA)
	protected static final String HMAC_MD5_JCA_ALGID_ = "HmacMD5";

	// the MAC length (length of the underlying MD5 hash value)
	protected static final int HASH_LENGTH_ = 128;

	// the secret key
	protected Key secretKey_;

	// the desired output length
	protected int outputLength_;

	//----------------------------CONSTRUCTORS----------------------------------

	/**
	* The constructor of this class. It initializes itself with
	* default values.
	*/
	public SignatureAlgorithmImplHMACMD5()
	{
		try
		{
			setURI(new URI(DEFAULT_ALGORITHM_URI_));
		}
		catch (URIException urie)
		{
			throw new IXSILRuntimeException("IXSILRuntime.01", urie);
		}

		// The default of 128 bits is the full MD5 output of 16 bytes. At this default, toElement
		// writes no HMACOutputLength.
		outputLength_ = HASH_LENGTH_;
	}

	//----------------------MAIN FUNCTIONALITY--------------------------------

	/**
	* Calculates the MAC of the input data.
	* @return the MAC as an input stream
	* @exception alge the algorithm can not be performed
	*            (e. g. no key, no input, internal error)
	*/
	public InputStream sign() throws AlgorithmException
	{
		// The key is checked before the input, so with neither set Algorithm.06 is reported.
		if (secretKey_ == null)
		{
			throw new AlgorithmException("Algorithm.06");
		}

		if (input_ == null)
		{
			throw new AlgorithmException("Algorithm.07");
		}

		try
		{
			// Provider selection follows jCEProviderName_. A null name lets the highest-priority
			// provider of HmacMD5 serve.
			Mac engine = (jCEProviderName_ == null) ?
					Mac.getInstance(HMAC_MD5_JCA_ALGID_) :
					Mac.getInstance(HMAC_MD5_JCA_ALGID_, jCEProviderName_);
			engine.init(secretKey_);
			byte[] m = engine.doFinal(Utils.readFromInputStream(input_));

			// The MAC is truncated to its leading outputLength_/8 bytes, e.g. 80 bits keeps the
			// first 10 of 16 bytes. Both setters keep outputLength_ a multiple of 8 no larger than
			// 128, so the count never exceeds m.length.
			return new ByteArrayInputStream(m, 0, outputLength_ / 8);
		}
		catch (Exception e)
		{
			throw new AlgorithmException("Algorithm.08", e);
		}
	}

	/**
	* Creates an XML representation of the algorithm and its parameters.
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

		Element element =
			signatureDOMDoc.createElementNS(
				"http://www.w3.org/2000/09/xmldsig#",
				IXSILInit.getInitProperty(
					"namespacePrefix.XMLSignature") +
				"SignatureMethod");

		element.setAttributeNS(null,
			"Algorithm",
			uri_.toString());

		/*
		* The output length should not be included in the element, if it equals
		* the default value. So it is included only if a different length is
		* set.
		*/
		if (outputLength_ != HASH_LENGTH_)
		{
			// The value is written as decimal bits, the same form setParameters parses back.
			Node lengthElement =
				signatureDOMDoc.createElementNS(
					"http://www.w3.org/2000/09/xmldsig#",
					IXSILInit.getInitProperty(
						"namespacePrefix.XMLSignature") +
					"HMACOutputLength");
			lengthElement.appendChild(
				signatureDOMDoc.createTextNode(Integer.toString(outputLength_)));
			element.appendChild(lengthElement);
		}

		return element;
	}

	/**
	* Tests if an appropriate verifier key has been set for verification.
	* @return true if no appropriate verifier key has been set,
	*         false otherwise
	*/
	public boolean verifierKeyUnknown()
	{
		// One key field serves both signing and verification.
		return (secretKey_ == null);
	}

	/**
	* Tests if the MAC of the input data is valid for the set key.
	* @param signature the MAC to check for as an input stream
	* @return true if the passed MAC could be verified,
	*         false otherwise
	* @exception alge the algorithm can not be performed
	*            (e. g. no key, no input, internal error)
	*/
	public boolean verify(InputStream signature) throws AlgorithmException
	{
		Utils.checkArgForNull(signature, "signature");

		try
		{
			// Verification recomputes the MAC at the current output length and compares bytes. A
			// provided MAC of a different length therefore never matches. A missing key or input
			// shows up here as Algorithm.09 wrapping the error from sign().
			byte[] computedSignature = Utils.readFromInputStream(sign());

			byte[] providedSignature = Utils.readFromInputStream(signature);

			return MessageDigest.isEqual(computedSignature, providedSignature);
		}
		catch (Exception e)
		{
			throw new AlgorithmException("Algorithm.09", e);
		}
	}

	//--------------------------ATTRIBUTE ACCESS------------------------------

	/**
	* Gets the output length of generated MACs.
	* The default output length is 128.
	* @return the output length in bits
	*/
	public int getOutputLength()
	{
		return outputLength_;
	}

	/**
	* Sets the output length of generated MACs as defined in XML DSIG
	* (bit string truncation, leftmost bits).
	* The output length may be up to the maximum output length
	* of the underlying hash function (MD5: 128 bits).
	* @param outputLength the desired output length in bits
	*        (1..maxLength, divisible by 8)
	* @exception alge the algorithm can not be
	*            performed with this output length (out of range
	*            or not divisible by 8)
	*/
	public void setOutputLength(int outputLength)
		throws AlgorithmException
	{
		// This setter accepts any multiple of 8 from 8 to 128. That is looser than setParameters,
		// which also requires at least 80.
		if ((outputLength <= 0) || (outputLength > HASH_LENGTH_) ||
			(outputLength % 8 != 0))
		{
			throw new AlgorithmException("Algorithm.04",
				new Object[]{new Integer(HASH_LENGTH_)});
		}

		outputLength_ = outputLength;
	}

	/**
	* Sets the algorithm parameters. These parameters are extracted
	* from the corresponding <code>ds:SignatureMethod</code> or
	* <code>ds:DigestMethod</code> element which is passed to this method.
	* @param algorithmElement the XML representation of this
	*        algorithm as DOM element (a <code>ds:SignatureMethod</code>
	*        or a <code>ds:DigestMethod</code> element ), should not be null
	* @exception alge the internal algorithm parameters  could not be
	*            set according to the XML representation (e. g. wrong
	*            parameter size)
	*/
	public void setParameters(
		Element algorithmElement) throws AlgorithmException
	{
		Utils.checkArgForNull(algorithmElement, "algorithmElement");

		try
		{
			Text textNode;

			// When no HMACOutputLength child exists, the current output length is left unchanged.
			Node lengthElement =
				DOMUtils.getChildElementByTagNameNS(algorithmElement,
					"http://www.w3.org/2000/09/xmldsig#",
					"HMACOutputLength", 1);

			if (lengthElement != null)
			{
				// If the first child is not a Text node, the cast fails and the error is wrapped
				// as Algorithm.05.
				textNode = (Text)lengthElement.getFirstChild();

				if (textNode == null)
				{
					throw new AlgorithmException("Algorithm.03");
				}

				// Non-numeric text throws NumberFormatException, which is wrapped as Algorithm.05.
				// The minimum is max(80, 128/2) = 80, so accepted values are 80, 88 and so on up
				// to 128.
				int outputLength =
					Integer.parseInt(
					textNode.getNodeValue().trim());

				// XML DSIG: at least 80 bits and at least half the hash length
				if ((outputLength % 8 != 0) || (outputLength > HASH_LENGTH_)
				 || (outputLength < Math.max(80, HASH_LENGTH_ / 2)))
				{
					throw new AlgorithmException("Algorithm.04",
						new Object[]{new Integer(HASH_LENGTH_)});
				}

				outputLength_ = outputLength;
			}
		}
		catch (Exception e)
		{
			if (e instanceof AlgorithmException) // to preserve more specific exceptions
			{
				throw (AlgorithmException)e;
			}

			throw new AlgorithmException("Algorithm.05", e);
		}
	}

	/**
	* Sets the secret generic key needed for the signature/MAC generation.
	* Note that the secret key has to be set explicitly before starting
	* the signature generation. Otherwise an exception is thrown.
	* Setting the signer key always overrides a previously set
	* verifier key.
	* @param signerKey the secret generic key (e. g. a byte[] object as a
	*        <code>SecretKeySpec</code>)
	 */
	public void setSignerKey(Key signerKey)
	{
		Utils.checkArgForNull(signerKey, "signerKey");
		// Signer and verifier keys share secretKey_, so whichever setter ran last wins.
		secretKey_ = signerKey;
	}

	/**
	* Sets the secret generic key needed for the signature/MAC verification.
	* Note that the secret key has to be set explicitly before starting
	* the (manual) signature verification. Otherwise an exception is thrown.
	* Setting the verifier key always overrides a previously set
	* signer key.
	* @param verifierKey the secret generic key (e. g. a byte[] object as a
	*        <code>SecretKeySpec</code>)
	 */
	public void setVerifierKey(Key verifierKey)
	{
		Utils.checkArgForNull(verifierKey, "verifierKey");
		// This overwrites the same field as setSignerKey.
		secretKey_ = verifierKey;
	}
}
