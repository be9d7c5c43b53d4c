package iaik.ixsil.util;

import iaik.ixsil.exceptions.ExternalReferenceResolverException;

import java.net.URL;

/**
 * Resolves external references by reading the resource they name (file: and the other URL
 * schemes of the platform).
 */
public class ExternalReferenceResolverImpl implements ExternalReferenceResolverInterface {

  /** The base URI against which relative references are resolved. */
  protected URI baseURI_;

  /**
   * The base URI must not be null; setBaseURI checks this.
   */
  public ExternalReferenceResolverImpl(URI baseURI) {
    setBaseURI(baseURI);
  }

  /**
   * Returns an InputStream over the resource the reference names.
   */
  public Object resolve(URI uri) throws ExternalReferenceResolverException {
    Utils.checkArgForNull(uri, "uri");
    URI absoluteURI = null;
    try {
      // A relative reference is taken against the base URI first; the URL is then built from the
      // URI without its reference part.
      absoluteURI = URI.absolutizeURI(baseURI_, uri);
      return new URL(absoluteURI.getURIWithoutReference()).openStream();
    } catch (Exception e) {
      // The message names the absolute URI if it was computed before the failure, else the
      // reference as given.
      Object[] args = {String.valueOf(absoluteURI != null ? absoluteURI : uri)};
      throw new ExternalReferenceResolverException("ExternalReferenceResolver.01", args, e);
    }
  }

  public void setBaseURI(URI baseURI) {
    Utils.checkArgForNull(baseURI, "baseURI");
    baseURI_ = baseURI;
  }

}
