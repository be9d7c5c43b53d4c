package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmFactoryException;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.URI;

/**
 * Abstract factory class for creating objects of Algorithm classes and
 * implementing classes.
 * 
 * @see Algorithm
 * @see CanonicalizationAlgorithm
 * @see DigestAlgorithm
 * @see SignatureAlgorithm
 *  
 */
public abstract class AlgorithmFactory {

  /**
   * Creates a CanonicalizationAlgorithm object (and its implementing class)
   * for the given URI.
   * 
   * @param algorithmURI The URI of the desired algorithm.
   * @return The created CanonicalizationAlgorithm object.
   * @throws AlgorithmFactoryException in case of any error.
   */
  public abstract CanonicalizationAlgorithm createCanonicalizationAlgorithm(URI algorithmURI)
  throws AlgorithmFactoryException;  

  /**
   * Creates a DigestAlgorithm object (and its implementing class)
   * for the given URI.
   * 
   * @param algorithmURI The URI of the desired algorithm.
   * @return The created DigestAlgorithm object.
   * @throws AlgorithmFactoryException in case of any error.
   */
  public abstract DigestAlgorithm createDigestAlgorithm(URI algorithmURI)
  throws AlgorithmFactoryException;  

  /**
   * Creates an AlgorithmFactory object of the class configured in the
   * initialisation.
   * 
   * @return The created algorithm factory
   * @throws AlgorithmFactoryException in case of an exception.
   * @see iaik.ixsil.init.IXSILInit
   */
  public static AlgorithmFactory createFactory() 
    throws AlgorithmFactoryException {
    // Any failure (missing property, class not found, wrong type, no public no-arg constructor) is
    // wrapped in a single AlgorithmFactoryException.
    try {
      // The implementing class must have a public no-argument constructor and extend
      // AlgorithmFactory, or the cast fails. A new instance is created on every call, so nothing
      // is shared between factories.
      return (AlgorithmFactory)Class.forName(
                   IXSILInit.getInitProperty("AlgorithmFactory.ImplementingClass")
                   ).newInstance();
    }     
    catch(Exception e) {
      throw new AlgorithmFactoryException("AlgorithmFactory.01", e);
    }

  }

  /**
   * Creates a SignatureAlgorithm object (and its implementing class)
   * for the given URI.
   * 
   * @param algorithmURI The URI of the desired algorithm.
   * @return The created SignatureAlgorithm object.
   * @throws AlgorithmFactoryException in case of an error.
   */
  public abstract SignatureAlgorithm createSignatureAlgorithm(URI algorithmURI)
  throws AlgorithmFactoryException;  

  /**
   * Creates a Transform object (and its implementing class)
   * for the given URI.
   * 
   * @param algorithmURI The URI of the desired algorithm.
   * @return The created Transform object.
   * @throws AlgorithmFactoryException in case of an error.
   */
  public abstract Transform createTransform(URI algorithmURI) 
  throws AlgorithmFactoryException;
  
}
