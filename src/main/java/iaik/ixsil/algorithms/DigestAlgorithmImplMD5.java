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
 * This class implements the MD5 digest algorithm.   
 * 
 * @see DigestAlgorithm
 * @see AlgorithmFactory
 *  
 */
public class DigestAlgorithmImplMD5 
  extends DigestAlgorithm {

  /** The URI constant of this algorithm. */
  protected static final String DEFAULT_ALGORITHM_URI_ = 
    "http://www.w3.org/2001/04/xmldsig-more#md5";
  /** The JCA algorithm ID for the MD5 digest algorithm, here MD5. */
  protected static final String MD5_JCA_ALGID_ = "MD5";

  /**
   * Initialises an instance of this implementing class with default values.   
   */  
  public DigestAlgorithmImplMD5() {    
    super();
    
    try {
      this.setURI(new URI(DEFAULT_ALGORITHM_URI_));
    }
    catch(URIException urie) {
      throw new IXSILRuntimeException("IXSILRuntime.01", urie);
    }
  }

  /**
   * Performs the MD5 digest algorithm calculation on the input data, which 
   * must have been set prior to calling this method.
   * 
   * @return An InputStream to reread the digest result.
   * @throws AlgorithmException in case of any error.
   */
  public InputStream digest() 
    throws AlgorithmException {  
    
    // Input must be set before this call; the check runs before any provider lookup.
    if(input_ == null) {
      throw new AlgorithmException("Algorithm.01");
    }
    
    try {
    	// "MD5" must be supplied by an installed JCA provider; if it is not, the lookup failure is
    	// wrapped below.
    	MessageDigest messageDigest = MessageDigest.getInstance(MD5_JCA_ALGID_);
    	// The whole input is read into memory before hashing, so memory use grows with the input
    	// size. The input stream is consumed, so a second call cannot produce the same result from
    	// it.
    	byte[] digestValue = messageDigest.digest(Utils.readFromInputStream(input_));
    	
      // The 16-byte digest is returned as a stream so callers read all algorithm outputs the same
      // way.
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
    // The document is only used to create the element; the caller must insert it.
    Utils.checkArgForNull(signatureDOMDoc, "signatureDOMDoc");
    
    if(uri_ == null) {
      throw new AlgorithmException("Algorithm.20");
    }
    
    // create the root element
    Element cm = (signatureDOMDoc.createElementNS(
      "http://www.w3.org/2000/09/xmldsig#",  
      IXSILInit.getInitProperty("namespacePrefix.XMLSignature")
        + "DigestMethod"));

    // No DigestMethod parameters exist, so the element has only the Algorithm attribute.
    cm.setAttributeNS(null, "Algorithm", 
        uri_.toString());

    return cm;
  }
}
