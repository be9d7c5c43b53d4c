package iaik.ixsil.core;

import org.w3c.dom.Element;

/**
 * The verifier-side view of a Manifest element.
 */

public interface VerifierManifest {

  /**
   * Accessors only; there is no setter, so this view reads a Manifest but cannot change it.
   */
  public String getId();

  public VerifierReference[] getVerifierReferences();

  public Element toElement();

}
