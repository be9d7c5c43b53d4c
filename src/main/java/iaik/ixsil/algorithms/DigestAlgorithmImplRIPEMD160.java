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
 * This class implements the RIPE/MD-160 digest algorithm.   
 * 
 * @see DigestAlgorithm
 * @see AlgorithmFactory
 *  
 */
public class DigestAlgorithmImplRIPEMD160 
  extends DigestAlgorithm {

  /** The URI constant of this algorithm. */
  protected static final String DEFAULT_ALGORITHM_URI_ = 
    "http://www.w3.org/2001/04/xmlenc#ripemd160";
  /** 
   * The JCA algorithm ID for the RIPE/MD 160 digest algorithm. 
   * This class assumes the availability of a Provider supplying this algorithm,
   * e.g. iaik.security.provider.IAIK. 
   * */
  protected static final String RIPEMD160_JCA_ALGID_ = "RIPEMD160";

  /**
   * Initialises an instance of this implementing class with default values.   
   */  
  public DigestAlgorithmImplRIPEMD160() {    
    super();
    
    try {
      this.setURI(new URI(DEFAULT_ALGORITHM_URI_));
    }
    catch(URIException urie) {
      throw new IXSILRuntimeException("IXSILRuntime.01", urie);
    }
  }

  /**
   * Performs the RIPE/MD160 digest algorithm calculation on the input data, 
   * which must have been set prior to calling this method. 
   * 
   * @return An InputStream to reread the digest result.
   * @throws AlgorithmException in case of any error.
   */
  public InputStream digest() 
    throws AlgorithmException {  
    
    // Input must be set before this call, or the digest fails before any provider lookup.
    if(input_ == null) {
      throw new AlgorithmException("Algorithm.01");
    }
    
    try {
    	// "RIPEMD160" is not guaranteed by the JDK and needs a provider that supplies it; if none
    	// does, NoSuchAlgorithmException ends up as Algorithm.02.
    	MessageDigest messageDigest = MessageDigest.getInstance(RIPEMD160_JCA_ALGID_);
    	// The whole input is read into memory and the stream is consumed, so the digest can be
    	// computed only once per input.
    	byte[] digestValue = messageDigest.digest(
        Utils.readFromInputStream(input_));

      // The 20-byte digest is wrapped in a stream so callers read all algorithm outputs the same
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

    // The element carries only the Algorithm attribute, holding whatever URI was set, so the
    // factory's lookup URI is the one written.
    cm.setAttributeNS(null, "Algorithm", 
        uri_.toString());

    return cm;
  }
  
}
