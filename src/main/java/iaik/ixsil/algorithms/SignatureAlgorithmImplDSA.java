package iaik.ixsil.algorithms;

import iaik.asn1.ASN1;
import iaik.asn1.ConstructedType;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.Signature;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.util.Arrays;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
* This class implements DSA in the form SHA1 digest +
* DSA digital signature.
*/
public class SignatureAlgorithmImplDSA extends SignatureAlgorithm
{
	//------------------------------MEMBER VARIABLES--------------------------

	// the Uniform Resource Identifier of the default signature algorithm
	protected static final String DEFAULT_ALGORITHM_URI_ =
		"http://www.w3.org/2000/09/xmldsig#dsa-sha1";

	// the algorithm identifier for the Java Cryptographic Architecture (JCA)
	protected static final String DSA_JCA_ALGID_ = "SHA1withDSA";

	// the signer private key
	protected DSAPrivateKey privateKey_;

	// the verifier public key
	protected DSAPublicKey publicKey_;

	//---------------------------CONSTRUCTORS---------------------------------

	/**
	* The constructor of this class. It initializes itself with
	* default values.
	*/
	public SignatureAlgorithmImplDSA()
	{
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
	* Calculates the signature of the input data and returns the
	* result in the special format required by XML DSIG.
	* @return the signature as an input stream
	* @exception alge the algorithm can not be performed
	*            (e. g. no key, no input, internal error)
	*/
	public InputStream sign() throws AlgorithmException
	{
		// The key is checked before the input, so with neither set Algorithm.10 is reported.
		if (privateKey_ == null)
		{
			throw new AlgorithmException("Algorithm.10");
		}

		if (input_ == null)
		{
			throw new AlgorithmException("Algorithm.11");
		}

		try
		{
			// If the named provider was removed after setJCEProviderName, getInstance throws, and
			// the catch below wraps that as Algorithm.12.
			Signature engine =
				(jCEProviderName_ == null) ?
					Signature.getInstance(DSA_JCA_ALGID_) :
					Signature.getInstance(DSA_JCA_ALGID_, jCEProviderName_);
			engine.initSign(privateKey_);
			engine.update(Utils.readFromInputStream(input_));

			// The JCA engine returns a DER SEQUENCE of two INTEGERs, r and s. XML DSIG instead
			// wants their raw values concatenated.
			byte[] javaEncodedSignature = engine.sign();

			// convert signature format (ASN.1 encoding to r/s)
			ASN1 javaEncodedSignatureASN1 = new ASN1(javaEncodedSignature);

			BigInteger r =
				(BigInteger) ((INTEGER) javaEncodedSignatureASN1.getComponentAt(0)).
				getValue();

			BigInteger s =
				(BigInteger) ((INTEGER) javaEncodedSignatureASN1.getComponentAt(1)).
				getValue();

			// toByteArray gives minimal two's complement. A 20-byte value with its top bit set
			// comes out as 21 bytes with a leading 0x00. A value below 2^152 comes out as 19 bytes
			// or fewer.
			byte[] rBytes = r.toByteArray();
			byte[] sBytes = s.toByteArray();

			// Both values are brought to exactly 20 bytes, so the output always has a fixed width.
			rBytes = removeSignumAndAlign20(rBytes);
			sBytes = removeSignumAndAlign20(sBytes);

			// specification: |r|=|s|=20
			byte[] signature = new byte[40];
			// r fills bytes 0-19 and s fills bytes 20-39, both big-endian.
			System.arraycopy(rBytes, 0, signature, 0, 20);
			System.arraycopy(sBytes, 0, signature, 20, 20);

			return new ByteArrayInputStream(signature);
		}
		catch (Exception e)
		{
			throw new AlgorithmException("Algorithm.12", e);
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

		return element;
	}

	/**
	* Tests if an appropriate verifier key has been set for verification.
	* @return true if no appropriate verifier key has been set,
	*         false otherwise
	*/
	public boolean verifierKeyUnknown()
	{
		return (publicKey_ == null);
	}

	/**
	* Tests if the signature of the input data is valid for the set key.
	* @param signatureAsInputStream the signature to check for as an input stream
	* @return true if the passed signature could be verified,
	*         false otherwise
	* @exception alge the algorithm can not be performed
	*            (e. g. no key, no input, internal error,
	*            signature has wrong length)
	*/
	public boolean verify(InputStream signatureAsInputStream)
		throws AlgorithmException
	{
		Utils.checkArgForNull(signatureAsInputStream, "signature");

		if (publicKey_ == null)
		{
			throw new AlgorithmException("Algorithm.13");
		}

		if (input_ == null)
		{
			throw new AlgorithmException("Algorithm.11");
		}

		try
		{
			byte[] signatureAsByteArray =
				Utils.readFromInputStream(signatureAsInputStream);

			// Only the 40-byte form is accepted. The catch below rethrows Algorithm.37 unchanged.
			if (signatureAsByteArray.length != 40)
			{
				throw new AlgorithmException("Algorithm.37");
			}

			// leading zero byte keeps r and s positive
			byte[] rBytes = new byte[21];
			byte[] sBytes = new byte[21];
			// Without the zero prefix, a first byte of 0x80 or higher would make the BigInteger
			// negative.
			System.arraycopy(signatureAsByteArray, 0, rBytes, 1, 20);
			System.arraycopy(signatureAsByteArray, 20, sBytes, 1, 20);

			BigInteger r = new BigInteger(rBytes);
			BigInteger s = new BigInteger(sBytes);

			// convert signature format (r/s to ASN.1 encoding)
			ConstructedType javaEncodedSignatureASN1 = new SEQUENCE();
			javaEncodedSignatureASN1.addComponent(new INTEGER(r));
			javaEncodedSignatureASN1.addComponent(new INTEGER(s));
			// The r/s pair is re-encoded as the DER SEQUENCE that the JCA engine expects,
			// reversing the conversion in sign().
			byte[] javaEncodedSignature = (new ASN1(javaEncodedSignatureASN1)).
				toByteArray();

			Signature engine =
				(jCEProviderName_ == null) ?
					Signature.getInstance(DSA_JCA_ALGID_) :
					Signature.getInstance(DSA_JCA_ALGID_, jCEProviderName_);

			engine.initVerify(publicKey_);
			engine.update(Utils.readFromInputStream(input_));

			// A mismatching signature returns false. Engine errors are wrapped as Algorithm.14.
			return engine.verify(javaEncodedSignature);
		}
		catch (Exception e)
		{
			if (e instanceof AlgorithmException) // to preserve more specific exceptions
			{
				throw (AlgorithmException)e;
			}

			throw new AlgorithmException("Algorithm.14", e);
		}
	}

	//--------------------------ATTRIBUTE ACCESS------------------------------

	/**
	* Sets the DSA private key needed for the signature generation.
	* @param signerKey the private key
	*/
	public void setSignerKey(DSAPrivateKey signerKey)
	{
		Utils.checkArgForNull(signerKey, "signerKey");
		privateKey_ = signerKey;
	}

	/**
	* Sets the DSA public key needed for the signature verification.
	* @param verifierKey the public key
	* @exception alge the algorithm does not process this key
	*            (e. g. no DSA public key)
	*/
	public void setVerifierKey(Key verifierKey) throws AlgorithmException
	{
		Utils.checkArgForNull(verifierKey, "verifierKey");

		// Only a DSAPublicKey is accepted. When a key is rejected, any previously set key stays in
		// place.
		if (!(verifierKey instanceof DSAPublicKey))
		{
			throw new AlgorithmException("Algorithm.36");
		}

		publicKey_ = (DSAPublicKey)verifierKey;
	}

	//----------------------INTERNAL METHODS----------------------------------

	/*
	* Removes the leading sign byte of the passed byte array (present if
	* the MSB of the value is set) and returns a byte array with length 20
	 * (leading bytes with 0x00 are added).
	 * @param origBytes the array of bytes to process
	 * @return the length-20 byte array representation of the
	 *         big integer passed in origBytes
	*/
	protected byte[] removeSignumAndAlign20(byte[] origBytes)
	{
		// Worked lengths: 21 bytes (sign byte present) drops byte 0. 20 bytes copies straight
		// across. 19 bytes lands at offset 1, leaving one leading zero byte.
		byte[] normalized = new byte[20];
		Arrays.fill(normalized, (byte)0x00);

		if (origBytes.length == 21) // sign byte present
		{
			System.arraycopy(origBytes, 1, normalized, 0, 20);
		}
		else
		{
			System.arraycopy(origBytes, 0, normalized,
				20 - origBytes.length, origBytes.length);
		}

		return normalized;
	}
}
