package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.util.Utils;

import java.io.InputStream;

/**
 * This class is the base class of all digest algorithms.
 *
 * @see AlgorithmFactory#createDigestAlgorithm
 */
public abstract class DigestAlgorithm extends Algorithm {

  /** The data to be digested. */
  protected InputStream input_;

  /**
   * Calculates the digest of the input data, which must have been set before.
   *
   * @return An InputStream to reread the digest value.
   * @throws AlgorithmException if there is no input or the digest cannot be calculated.
   */
  public abstract InputStream digest() throws AlgorithmException;

  /**
   * Sets the data to be digested.
   *
   * @param input the data to be digested.
   */
  public void setInput(InputStream input) {
    // The argument is checked before it is stored, so a rejected stream leaves the previous input
    // in place.
    Utils.checkArgForNull(input, "input");
    // The stream is kept as given and is read by digest(), not here.
    input_ = input;
  }

}
