/*
 * Declares what a verifier reads from one signature: its element, value, ids, objects, signed info
 * and key manager, with computeDigestInputs and verify able to throw SignatureException.
 */
package iaik.ixsil.core;

import iaik.ixsil.exceptions.SignatureException;
import iaik.ixsil.keyinfo.VerifierKeyManager;

import org.w3c.dom.Element;

public interface VerifierSignature {

  public void computeDigestInputs()
    throws SignatureException;

  public String getId();

  public VerifierKeyManager getKeyManager()
    throws SignatureException;

  public Object[] getObjects();

  public Element getSignatureDOMElement();

  public byte[] getSignatureValue();

  public String getSignatureValueId();

  public VerifierSignedInfo getVerifierSignedInfo();

  public void setKeyManager(VerifierKeyManager verifierKeyManager);

  public void verify()
    throws SignatureException;

}
