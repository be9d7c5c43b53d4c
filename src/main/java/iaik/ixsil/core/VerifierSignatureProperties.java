/*
 * Declares the id, property entries and element form of signature properties.
 */
package iaik.ixsil.core;

import org.w3c.dom.Element;

public interface VerifierSignatureProperties {

  public String getId();

  public SignatureProperty[] getSignatureProperties();

  public Element toElement();

}
