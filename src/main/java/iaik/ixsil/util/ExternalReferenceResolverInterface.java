package iaik.ixsil.util;

import iaik.ixsil.exceptions.ExternalReferenceResolverException;

/**
 * Resolves references to data outside the signature document.
 */
public interface ExternalReferenceResolverInterface {

  /**
   * Resolves a reference, made absolute against the base URI if it is relative.
   *
   * @param uri the reference.
   * @return the referenced data, an InputStream of octets.
   * @throws ExternalReferenceResolverException if the data cannot be had.
   */
  public Object resolve(URI uri) throws ExternalReferenceResolverException;

  /**
   * Sets the base URI against which relative references are resolved.
   *
   * @param baseURI the absolute base URI.
   */
  public void setBaseURI(URI baseURI);

}
