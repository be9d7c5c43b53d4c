package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.Key;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Class implementing the RSA signature algorithm with SHA-512. 
 *
 */
public class SignatureAlgorithmImplRSASHA512 extends SignatureAlgorithm {

	/**
	 * The algorithm URI.
	 */
	protected static final String DEFAULT_ALGORITHM_URI_ = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha512";
	
	
	/**
	 * The JCA algorithm ID for SHA-512 with RSA.
	 */
	protected static final String RSA_SHA512_JCA_ALGID_ = "SHA512withRSA";
	
	
	/**
	 * The private key for being used for signing.
	 */
	protected RSAPrivateKey privateKey_;
	
	
	/**
	 * The public key for being used for verifying.
	 */
	protected RSAPublicKey publicKey_;
	
	
	
	/**
	 * Get a new instance of this class.
	 */
	public SignatureAlgorithmImplRSASHA512() {
		// Setting the fixed URI here lets toElement run without a separate setURI call. The
		// checked URIException becomes an unchecked one, so the constructor declares none.
		try {
			setURI(new URI(DEFAULT_ALGORITHM_URI_));
			// never happens
		} catch (URIException e) {
			throw new IXSILRuntimeException("IXSILRuntime.01",e);
		}
	}

	
	/**
	 * Set the private key for signing.
	 * 
	 * @param signerKey
	 *            The key for signing the document.
	 */
	public void setSignerKey(RSAPrivateKey signerKey) {
		Utils.checkArgForNull(signerKey, "signerKey");
		privateKey_ = signerKey;
	}

	
	/**
	 * Set the key for verifying. It has to be an RSA public key.
	 * 
	 * @param verifierKey
	 *            The key for verifying the signature.
	 * @throws AlgorithmException
	 *             If an error occurs.
	 */
	public void setVerifierKey(Key verifierKey) throws AlgorithmException {
		Utils.checkArgForNull(verifierKey, "verifierKey");
		// The parameter is a plain Key so that a key read from KeyInfo can be handed in. A non-RSA
		// key is refused, and publicKey_ keeps its old value.
		if (!(verifierKey instanceof RSAPublicKey)) {
			throw new AlgorithmException("Algorithm.35");
		}
		publicKey_ = (RSAPublicKey) verifierKey;
	}


	/**
	 * Does the signature job.
	 * 
	 * @return The signature value.
	 * @throws AlgorithmException
	 *             If an error occurs.
	 */
	public InputStream sign() throws AlgorithmException {
		// These checks sit outside the try block, so their own message keys reach the caller
		// instead of being wrapped as Algorithm.17.
		if (privateKey_ == null) {
			throw new AlgorithmException("Algorithm.15");
		}
		if (input_ == null) {
			throw new AlgorithmException("Algorithm.16");
		}
		try {
			Signature signature = null;
			// Without a provider name, the most preferred provider that supports SHA512withRSA is
			// used. A named provider that is missing fails, and that failure is wrapped below.
			if (jCEProviderName_ == null) {
				signature = Signature.getInstance(RSA_SHA512_JCA_ALGID_);
			} else {
				signature = Signature.getInstance(RSA_SHA512_JCA_ALGID_, jCEProviderName_);
			}
			// initSign has to come before update, otherwise the JCA throws.
			signature.initSign(privateKey_);
			signature.update(Utils.readFromInputStream(input_));
			// The raw signature bytes are returned with no further encoding.
			return new ByteArrayInputStream(signature.sign());
		} catch (Exception e) {
			throw new AlgorithmException("Algorithm.17",e);
		}
		
	}


	/**
	 * Convert this signature algorithm to a DOM element.
	 * 
	 * @param signatureDOMDoc
	 *            The DOM document to which this element is to be added. It's
	 *            needed for creating the element node.
	 * @return The DOM element that represents this signature.
	 * @throws AlgorithmException
	 *             If an error occurs.
	 */
	public Element toElement(Document signatureDOMDoc) throws AlgorithmException {
		// check whether the URI has been set. If not, throw an exception.
		Utils.checkArgForNull(signatureDOMDoc, "signatureDOMDoc");
		if (uri_ == null) {
			throw new AlgorithmException("Algorithm.20");
		}

		// The element stays in the 2000/09 namespace even though the algorithm URI comes from
		// xmldsig-more. The prefix is prepended as is, so it must hold its own colon.
		Element signatureMethodElement = signatureDOMDoc.createElementNS("http://www.w3.org/2000/09/xmldsig#",
						IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + "SignatureMethod");
		signatureMethodElement.setAttributeNS(null, "Algorithm", uri_.toString());
		return signatureMethodElement;
	}


	/**
	 * Determines whether the verifier key of this algorithm instance is unknown. If
	 * the verifier is not known, it has to be loaded from the
	 * <code>iaik.ixsil.core.KeyInfo</code> element during the signature verification.
	 * 
	 * @return <code>true</code> if the verifier key is unknown, <code>false</code>
	 *         else.
	 */
	public boolean verifierKeyUnknown() {
		// Only the public key counts here; a signer key alone still leaves this true.
		return (publicKey_ == null);
	}


	/**
	 * Does the verification job.
	 * 
	 * @param signature
	 *            The signature to be verified.
	 * @return <code>true</code> if the signature is valid, <code>false</code>
	 *         else.
	 * @throws AlgorithmException
	 *             If an error occurs.
	 */
	public boolean verify(InputStream signature) throws AlgorithmException {
		Utils.checkArgForNull(signature, "signature");
		if (publicKey_ == null) {
			throw new AlgorithmException("Algorithm.18");
		}
		if (input_ == null) {
			throw new AlgorithmException("Algorithm.11");
		}
		
		try {
			Signature sigAlgorithm = null;
			if (jCEProviderName_ == null) {
				sigAlgorithm = Signature.getInstance(RSA_SHA512_JCA_ALGID_);
			} else {
				sigAlgorithm = Signature.getInstance(RSA_SHA512_JCA_ALGID_, jCEProviderName_);
			}
			sigAlgorithm.initVerify(publicKey_);
			sigAlgorithm.update(Utils.readFromInputStream(input_));
			// A signature that does not match yields false. Bytes the provider cannot parse throw
			// instead and end up as Algorithm.19.
			return sigAlgorithm.verify(Utils.readFromInputStream(signature));
			
		} catch (Exception e) {
			if (e instanceof AlgorithmException) {
				throw (AlgorithmException) e;
			} else {
				throw new AlgorithmException("Algorithm.19",e);
			}
		}
	}
}
