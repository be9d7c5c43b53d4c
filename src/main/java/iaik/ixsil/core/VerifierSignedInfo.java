/*
 * Declares the signed info a verifier reads: canonicalization and signature algorithms, id and
 * references, plus a setter for its raw input stream.
 */
package iaik.ixsil.core;

import iaik.ixsil.algorithms.CanonicalizationAlgorithm;
import iaik.ixsil.algorithms.SignatureAlgorithm;

import java.io.InputStream;

public interface VerifierSignedInfo {

  public CanonicalizationAlgorithm getCanonicalizationAlgorithm();

  public String getId();

  public SignatureAlgorithm getSignatureAlgorithm();

  public VerifierReference[] getVerifierReferences();

  public void setRawData(InputStream rawData);

}
