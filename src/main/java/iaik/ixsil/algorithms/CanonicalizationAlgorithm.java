package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.util.Utils;

import java.io.InputStream;

import org.w3c.dom.NodeList;

/**
 * This class is the base class of all canonicalization algorithms.
 *
 * @see AlgorithmFactory#createCanonicalizationAlgorithm
 */
public abstract class CanonicalizationAlgorithm extends Algorithm {

  /** The node set to be canonicalized. */
  protected NodeList inputNodeSet_;

  /**
   * Canonicalizes the input node set, which must have been set before.
   *
   * @return An InputStream to read the canonical octets.
   * @throws AlgorithmException if there is no input or it cannot be canonicalized.
   */
  public abstract InputStream canonicalize() throws AlgorithmException;

  /**
   * Sets the node set to be canonicalized.
   *
   * @param inputNodeSet the node set (XPath data model) to be canonicalized.
   */
  public void setInput(NodeList inputNodeSet) {
    // The argument is checked before it is stored, so a rejected argument leaves the previously
    // set node set in place.
    Utils.checkArgForNull(inputNodeSet, "inputNodeSet");
    // The caller's list is kept as given; a later call replaces it, and canonicalize() reads
    // whichever list was set last.
    inputNodeSet_ = inputNodeSet;
  }

}
