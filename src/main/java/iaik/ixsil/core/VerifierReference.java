/*
 * Declares the read side of one signature reference during verification: its URI, type, id,
 * transforms, digest algorithm and stored digest, checks and dereferencing for the kind of target
 * it points to, and a calculated digest that can be set, read and checked with verifyDigest.
 */
package iaik.ixsil.core;

import iaik.ixsil.algorithms.DigestAlgorithm;
import iaik.ixsil.algorithms.Transform;
import iaik.ixsil.exceptions.ReferenceException;

import java.io.InputStream;

import org.w3c.dom.Element;

public interface VerifierReference {

  /**
   * These two flags are the values for the explicitDataType parameter of getExplicitData,
   * setExplicitData and processTransforms; RAW_ is false and DIGESTINPUT_ is true.
   */
  public static final boolean EXPLICITDATATYPE_RAW_ = false;
  public static final boolean EXPLICITDATATYPE_DIGESTINPUT_ = true;

  public VerifierManifest dereferenceManifest()
    throws ReferenceException;

  public Object dereferenceObject()
    throws ReferenceException;

  public VerifierSignatureProperties dereferenceSignatureProperties()
    throws ReferenceException;

  public SignatureProperty dereferenceSignatureProperty()
    throws ReferenceException;

  public byte[] getCalculatedDigest();

  public Element getDOMElement();

  public byte[] getDigest()
    throws ReferenceException;

  public DigestAlgorithm getDigestAlgorithm();

  public InputStream getExplicitData(boolean explicitDataType);

  public String getId();

  public Transform[] getTransforms();

  public String getType();

  public String getURI();

  public java.lang.Object processTransforms(int upToIxsilTransform, boolean explicitDataType)
    throws ReferenceException;

  public boolean refersToManifest();

  public boolean refersToObject();

  public boolean refersToSignatureProperties();

  public boolean refersToSignatureProperty();

  public void setCalculatedDigest(byte[] digest);

  public void setExplicitData(java.lang.Object explicitData, boolean explicitDataType);

  public boolean verifyDigest()
    throws ReferenceException;

}
