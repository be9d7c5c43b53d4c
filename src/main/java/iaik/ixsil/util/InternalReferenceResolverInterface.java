package iaik.ixsil.util;

import iaik.ixsil.exceptions.InternalReferenceResolverException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Resolves same-document references (an empty URI or a fragment) to a node set.
 */
public interface InternalReferenceResolverInterface {

  /**
   * Resolves a same-document reference.
   *
   * @param uri the reference.
   * @param document the document the reference points into.
   * @param hereResult the nodes of the here() context, e.g. the URI attribute; may be null.
   * @return the node set the reference stands for.
   * @throws InternalReferenceResolverException if the reference cannot be resolved.
   */
  public NodeList resolve(URI uri, Document document, NodeList hereResult)
  throws InternalReferenceResolverException;

}
