package iaik.ixsil.core;

/**
 * The position at which a Signer inserts the Signature element into an existing document: the
 * child offset within the container element selected by an XPath expression.
 */

public class Position {

  /** XPath expression selecting the container element, evaluated with the document element as context. */
  protected String containerXPathExpr_;

  /** Namespace prefix bindings used in the XPath expression, as "prefix uri" pairs; may be null. */
  protected String containerXPathPrefixes_;

  /** Index among the container's children before which the Signature is inserted; the number of children appends it. */
  protected int containerOffset_;

  /**
   * No argument is checked here. An offset of 2 means before the container's third child, and a
   * null prefix string means no bindings.
   */
  public Position(String containerXPathExpr, String containerXPathPrefixes, int containerOffset) {
    containerXPathExpr_ = containerXPathExpr;
    containerXPathPrefixes_ = containerXPathPrefixes;
    containerOffset_ = containerOffset;
  }

}
