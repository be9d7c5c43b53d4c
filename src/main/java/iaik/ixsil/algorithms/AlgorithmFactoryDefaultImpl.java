package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmFactoryException;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

/**
 * This is the default implementation of a factory for creating algorithm
 * objects.
 * 
 * This factory uses the algorithm properties of IXSILInit and the prefixes
 * 'Digest.', 'Signature.', 'Canonicalization.' and 'Transform.' to look up
 * the class name registered for the corresponding algorithm URI. An instance
 * of the registered implementing class is created and its URI is set.
 *   
 * @see iaik.ixsil.algorithms.AlgorithmFactory
 * @see iaik.ixsil.init.IXSILInit
 *  
 */
public class AlgorithmFactoryDefaultImpl extends AlgorithmFactory {

  /** The prefix used for digest algorithm class names registered. */
  protected static final String DIGEST_PREFIX_ = "Digest.";
  /** The prefix used for signature algorithm class names registered. */
  protected static final String SIGNATURE_PREFIX_ = "Signature.";
  /** The prefix used for canonicalization algorithm class names registered. */
  protected static final String C14N_PREFIX_ = "Canonicalization.";
  /** The prefix used for transform algorithm class names registered. */
  protected static final String TRANSFORM_PREFIX_ = "Transform.";
    
  /**
   * Creates a CanonicalizationAlgorithm object (and its implementing class)
   * for the given URI.
   * 
   * @param algorithmURI The URI of the desired algorithm.
   * @return The created CanonicalizationAlgorithm object.
   */
  public CanonicalizationAlgorithm createCanonicalizationAlgorithm(URI algorithmURI)
  throws AlgorithmFactoryException {  
    // This check sits outside the try block, so a null URI is not wrapped as
    // AlgorithmFactoryException.
    Utils.checkArgForNull(algorithmURI, "algorithmURI");
        
    try {
      CanonicalizationAlgorithm res = (CanonicalizationAlgorithm)Class.forName(
          IXSILInit.getAlgorithmProperty(
            C14N_PREFIX_ + algorithmURI.toString())).newInstance();
      
      // This overrides the URI set by the constructor, so the object reports the URI it was looked
      // up under even when one class is registered for several URIs.
      res.setURI(algorithmURI);    

      return res;
    } 
    catch(Exception e) {
      Object[] args = new Object[]{  
        algorithmURI.toString() 
      };

      // The message arguments carry the URI text, so the error names the algorithm that could not
      // be created.
      throw new AlgorithmFactoryException("AlgorithmFactory.02", args, e);
    }
  }

  /**
   * Creates a DigestAlgorithm object (and its implementing class)
   * for the given URI.
   * 
   * @param algorithmURI The URI of the desired algorithm.
   * @return The created DigestAlgorithm object.
   */
  public DigestAlgorithm createDigestAlgorithm(URI algorithmURI)
  throws AlgorithmFactoryException {  
    Utils.checkArgForNull(algorithmURI, "algorithmURI");
        
    try {
      // The lookup key is "Digest." followed by the URI text; the registered class must extend
      // DigestAlgorithm.
      DigestAlgorithm res = (DigestAlgorithm)Class.forName(
          IXSILInit.getAlgorithmProperty(
            DIGEST_PREFIX_ + algorithmURI.toString())).newInstance();
      res.setURI(algorithmURI);     

      return res;
    } 
    catch(Exception e) {
      Object[] args = new Object[]{  
          algorithmURI.toString() 
      };

      throw new AlgorithmFactoryException("AlgorithmFactory.02", args, e);
    }
  }
  
  /**
   * Creates a SignatureAlgorithm object (and its implementing class)
   * for the given URI.
   * 
   * @param algorithmURI The URI of the desired algorithm.
   * @return The created SignatureAlgorithm object.
   */
  public SignatureAlgorithm createSignatureAlgorithm(URI algorithmURI)
  throws AlgorithmFactoryException {  
    Utils.checkArgForNull(algorithmURI, "algorithmURI");
        
    try {
      // The lookup key is "Signature." followed by the URI text; the registered class must extend
      // SignatureAlgorithm.
      SignatureAlgorithm res = (SignatureAlgorithm)Class.forName(
          IXSILInit.getAlgorithmProperty(
            SIGNATURE_PREFIX_ + algorithmURI.toString())).newInstance();
      res.setURI(algorithmURI);     

      return res;
    } 
    catch(Exception e) {
      Object[] args = new Object[]{  
          algorithmURI.toString() 
      };

      throw new AlgorithmFactoryException("AlgorithmFactory.02", args, e);
    }
  }  
  
  /**
   * Creates a Transform object (and its implementing class)
   * for the given URI.
   * 
   * @param algorithmURI The URI of the desired algorithm.
   * @return The created Transform object.
   */  
  public Transform createTransform(URI algorithmURI)
  throws AlgorithmFactoryException {
    Utils.checkArgForNull(algorithmURI, "algorithmURI");
        
    try {
      // The lookup key is "Transform." followed by the URI text; the registered class must extend
      // Transform.
      Transform res = (Transform)Class.forName(
          IXSILInit.getAlgorithmProperty(
              TRANSFORM_PREFIX_ + algorithmURI.toString())).newInstance();

      res.setURI(algorithmURI);      

      return res;
    } 
    catch(Exception e) {
      Object[] args = new Object[]{  
          algorithmURI.toString()
      };

      throw new AlgorithmFactoryException("AlgorithmFactory.02", args, e);
    }
  }
  
}
