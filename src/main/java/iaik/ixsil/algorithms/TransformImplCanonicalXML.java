package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.InternalReferenceResolverImpl;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Implements the Canonical XML transform (without comments). It is also the implicit final
 * transform that turns a node set into octets.
 */
public class TransformImplCanonicalXML extends Transform {

  /** the algorithm URI that this object implements */
  protected static final String DEFAULT_ALGORITHM_URI_ = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";

  /**
   * Constructor.
   */
  public TransformImplCanonicalXML() {
    try {
      // The URI is a fixed constant, so parsing it is not expected to fail. A failure is rethrown
      // unchecked because the constructor declares no checked exception.
      setURI(new URI(DEFAULT_ALGORITHM_URI_));
    } catch (URIException uriE) {  // should never happen
      throw new IXSILRuntimeException("IXSILRuntime.01", uriE);
    }
  }

  /**
   * Returns the transform as a <code>ds:Transform</code> element; it has no parameters.
   *
   * @param signatureDOMDoc the signature document to which the element belongs.
   * @return the <code>ds:Transform</code> element.
   * @exception AlgorithmException if the algorithm information is not complete.
   */
  public Element toElement(Document signatureDOMDoc) throws AlgorithmException {

    Utils.checkArgForNull(signatureDOMDoc, "signatureDOMDoc");

    // uri_ becomes the Algorithm attribute, so the element cannot be built without it.
    if (uri_ == null)
      throw new AlgorithmException("Algorithm.20");

    // The configured prefix is joined directly to the local name, so it must include its colon.
    // For example, "ds:" gives "ds:Transform". It is read from IXSILInit, so init must have run.
    Element transformElem = signatureDOMDoc.createElementNS("http://www.w3.org/2000/09/xmldsig#", IXSILInit.getInitProperty("namespacePrefix.XMLSignature")+"Transform");
    // A null namespace makes Algorithm an unprefixed attribute, as ds:Transform requires.
    transformElem.setAttributeNS(null, "Algorithm", uri_.toString());
    return transformElem;
  }

  /**
   * Canonicalizes the input node set. An input octet stream is parsed first, and the node set of
   * the whole document without comments is canonicalized.
   *
   * @return the canonical octets (InputStream).
   * @exception AlgorithmException if there is no input or it cannot be canonicalized.
   */
  public Object transform() throws AlgorithmException {

    if ((inputNodeSet_ == null) && (inputOctetStream_ == null))
      throw new AlgorithmException("Algorithm.27", new Object[] { "Canonical XML" });

    NodeList nodeSet = inputNodeSet_;
    if (nodeSet == null) {
      try {
        // Parsed without validation, resolving relative references against the input's URI.
        Document tempDOMDoc = DOMUtils.createDocumentFromXMLInstance(inputOctetStream_, inputURI_, DOMUtils.VALIDATION_NO_, null, null);
        // Distribution runs before the node set is taken, so each element's namespace nodes are
        // its own attributes. The added declarations are not withdrawn because the temporary
        // document is discarded.
        Transform.distributeNSDeclarations(tempDOMDoc.getDocumentElement(), false);
        // The empty same-document URI selects the whole document without comments.
        nodeSet = new InternalReferenceResolverImpl().resolve(new URI(""), tempDOMDoc, null);
      } catch (Exception ex) {
        // Failures in parsing, distributing or resolving all surface as one AlgorithmException
        // wrapping the cause.
        throw new AlgorithmException("Algorithm.33", ex);
      }
    }

    // A new canonicalizer is used for every call, so the transform keeps no canonicalization state
    // between calls.
    CanonicalizationAlgorithm c14n = new CanonicalizationAlgorithmImplCanonicalXML();
    c14n.setInput(nodeSet);
    return c14n.canonicalize();
  }

}
