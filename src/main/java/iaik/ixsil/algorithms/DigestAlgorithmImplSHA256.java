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
 * This class implements the SHA-256 digest algorithm.   
 * 
 * @see DigestAlgorithm
 * @see AlgorithmFactory
 *  
 */
public class DigestAlgorithmImplSHA256 
  extends DigestAlgorithm {

  /** The URI constant of this algorithm. */
  protected static final String DEFAULT_ALGORITHM_URI_ = 
    "http://www.w3.org/2001/04/xmlenc#sha256";
  /** 
   * The JCA algorithm ID for the SHA-256 digest algorithm, here SHA-256. 
   * This class assumes the availability of a Provider supplying this algorithm,
   * e.g. iaik.security.provider.IAIK. 
   * */
  protected static final String SHA256_JCA_ALGID_ = "SHA-256";

  /**
   * Initialises an instance of this implementing class with default values.   
   */  
  public DigestAlgorithmImplSHA256() {    
    super();
    
    try {
      this.setURI(new URI(DEFAULT_ALGORITHM_URI_));
    }
    catch(URIException urie) {
      throw new IXSILRuntimeException("IXSILRuntime.01", urie);
    }
  }

  /**
   * Performs the SHA-256 digest algorithm calculation on the input data, which 
   * must have been set prior to calling this method.
   * 
   * @return An InputStream to reread the digest result.
   * @throws AlgorithmException in case of any error.
   */
  public InputStream digest() 
    throws AlgorithmException {  
    
    // Input must be set before this call; a null input is reported separately from failures in the
    // digest itself.
    if(input_ == null) {
      throw new AlgorithmException("Algorithm.01");
    }
    
    try {
    	// "SHA-256" must come from an installed provider; if the lookup fails, it is wrapped as
    	// Algorithm.02.
    	MessageDigest messageDigest = MessageDigest.getInstance(SHA256_JCA_ALGID_);
    	// The whole input is buffered in memory before hashing, and the stream is consumed, so the
    	// digest can be computed only once per input.
    	byte[] digestValue = messageDigest.digest(
        Utils.readFromInputStream(input_));

    	// The 32-byte digest is returned as a stream for a uniform interface across algorithms.
    	return new ByteArrayInputStream(digestValue);
    }
    catch(Exception e) {
      throw new AlgorithmException("Algorithm.02", e);    
    }
  }

  /**
   * Creates a DOM subtree that represents the algorithm.
   * 
   * @param signatureDOMDoc The DOM document where the subtree shall be created
   * (NOT inserted).
   * @return The root DOM element of the algorithm neutral subtree.
   * @throws AlgorithmException if the subtree cannot be created.
   */
  public Element toElement(Document signatureDOMDoc)
    throws AlgorithmException {
    // The document is only used as a factory for the element; it is not modified here.
    Utils.checkArgForNull(signatureDOMDoc, "signatureDOMDoc");
    
    if(uri_ == null) {
      throw new AlgorithmException("Algorithm.20");
    }
    
    // create the root element
    Element cm = (signatureDOMDoc.createElementNS(
      "http://www.w3.org/2000/09/xmldsig#",  
      IXSILInit.getInitProperty("namespacePrefix.XMLSignature")
        + "DigestMethod"));

    // Only the Algorithm attribute is written; it holds whatever URI was last set.
    cm.setAttributeNS(null, "Algorithm", 
        uri_.toString());

    return cm;
  }
  
}
