package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class represents an algorithm. It functions as superclass for all
 * combination of algorithm class and algorithm implementation class (e.g.
 * DigestAlgorithmImplSHA1) objects.
 * 
 * @see iaik.ixsil.algorithms.CanonicalizationAlgorithm
 * @see iaik.ixsil.algorithms.DigestAlgorithm
 * @see iaik.ixsil.algorithms.SignatureAlgorithm
 *  
 */
public abstract class Algorithm {

  /** The algorithms URI. */
  protected URI uri_;

  /**
   * Gets the algorithms URI.
   * 
   * @return The URI of this algorithm.
   */
  public URI getURI() {
    // Null is returned only if no URI was set; each implementing class in this package sets one in
    // its constructor, so their instances never return null here.
    return uri_;
  }
  
  /**
   * Sets the parameters for this algorithm out of the corresponding DOM
   * element. By default, this method does nothing, as an algorithm does not 
   * have to have parameters. 
   * 
   * @throws AlgorithmException if the element can't be handled
   */
  public void setParameters(Element element) throws AlgorithmException {
    // does nothing
  }

  /**
   * Sets the algorithms URI.
   *  
   * @param uri The URI of this algorithm.
   */
  public void setURI(URI uri) {
    // A null URI is refused, so once a URI is set it cannot be cleared; toElement relies on uri_
    // being non-null.
    Utils.checkArgForNull(uri, "uri");        
    this.uri_ = uri;
  }

  /**
   * Creates a DOM subtree that represents the algorithm. 
   * 
   * @param signatureDOMDoc The DOM document where the subtree shall be created
   * (NOT inserted).
   * @return The root DOM element of the algorithm neutral subtree.
   * @throws AlgorithmException if the subtree cannot be created.
   */
  public abstract Element toElement(Document signatureDOMDoc) throws AlgorithmException;
  
}
