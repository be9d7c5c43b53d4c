package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class is the base class of all transforms. A transform takes either a node set or an
 * octet stream as input, and gives a node set (NodeList) or an octet stream (InputStream).
 *
 * @see AlgorithmFactory#createTransform
 */
public abstract class Transform extends Algorithm {

  /** The namespace of namespace declaration attributes. */
  protected static final String XMLNS_NAMESPACE_ = "http://www.w3.org/2000/xmlns/";

  /** The input node set; null if the input is an octet stream. */
  protected NodeList inputNodeSet_;

  /** The input octet stream; null if the input is a node set. */
  protected InputStream inputOctetStream_;

  /** The absolute URI the input was resolved from; null for a same-document reference. */
  protected URI inputURI_;

  /**
   * Sets an octet stream as input; a node set set before is dropped.
   *
   * @param input the input octets.
   * @param inputURI the absolute URI of the input, may be null.
   */
  public void setInput(InputStream input, URI inputURI) {
    // Checked before any field changes, so a rejected argument leaves the previous input set
    // untouched.
    Utils.checkArgForNull(input, "input");
    inputOctetStream_ = input;
    // At most one of the two input fields is ever non-null, so transform() can tell the input kind
    // by which one is set.
    inputNodeSet_ = null;
    inputURI_ = inputURI;
  }

  /**
   * Sets a node set as input; an octet stream set before is dropped.
   *
   * @param input the input node set.
   * @param inputURI the absolute URI of the input, may be null.
   */
  public void setInput(NodeList input, URI inputURI) {
    Utils.checkArgForNull(input, "input");
    inputNodeSet_ = input;
    // Drops any earlier octet stream so the two input fields never hold inputs at the same time.
    inputOctetStream_ = null;
    inputURI_ = inputURI;
  }

  /**
   * Applies the transform to its input.
   *
   * @return the output, a node set (NodeList) or an octet stream (InputStream).
   * @throws AlgorithmException if there is no input or the transform fails.
   */
  public abstract Object transform() throws AlgorithmException;

  /**
   * Copies every namespace declaration in scope onto each element that does not declare that
   * prefix itself, so that an element's own namespace declaration attributes are all its namespace
   * nodes (Xalan over DOM would hand back an ancestor's declaration instead).
   *
   * @param elem an element of the tree to be processed.
   * @param wholeDocument if true the whole document holding <code>elem</code> (from its document
   *        element) is processed, else only <code>elem</code> and its descendants.
   * @return the list of added declarations (Attr), for
   *         {@link #withdrawDistributedNSDeclarations(Element, List)}.
   */
  public static List distributeNSDeclarations(Element elem, boolean wholeDocument) {
    Utils.checkArgForNull(elem, "elem");

    // A reference resolves in the document even from an element not attached yet (a Manifest).
    if (wholeDocument && elem.getOwnerDocument().getDocumentElement() != null) {
      elem = elem.getOwnerDocument().getDocumentElement();
    }

    // The declarations in scope above elem, nearest last so that it wins.
    List ancestors = new ArrayList();
    // Climbing stops at the first non-element parent: the Document node, a fragment, or null for a
    // detached element. With the document element as start, no ancestors are collected.
    for (Node n = elem.getParentNode(); n != null && n.getNodeType() == Node.ELEMENT_NODE; n = n.getParentNode()) {
      // Inserting at the front orders the ancestors outermost first.
      ancestors.add(0, n);
    }
    Map inScope = new HashMap();
    // Outermost first, so a nearer redeclaration of a prefix overwrites the outer one in the map.
    for (int i = 0; i < ancestors.size(); i++) {
      putNSDeclarations((Element) ancestors.get(i), inScope);
    }

    List added = new ArrayList();
    distributeNSDeclarations(elem, inScope, added);
    return added;
  }

  /**
   * Adds the declarations of <code>inScope</code> that <code>elem</code> lacks, then goes on with
   * its child elements.
   */
  protected static void distributeNSDeclarations(Element elem, Map inScope, List added) {
    Map own = new HashMap();
    // The element's own declarations are never overwritten, including one that undeclares the
    // default namespace.
    putNSDeclarations(elem, own);

    Iterator iter = inScope.entrySet().iterator();
    while (iter.hasNext()) {
      Map.Entry decl = (Map.Entry) iter.next();
      if (!own.containsKey(decl.getKey())) {
        // The map key is the qualified name, e.g. "xmlns:ds", so the attribute gets that exact
        // prefix.
        elem.setAttributeNS(XMLNS_NAMESPACE_, (String) decl.getKey(), (String) decl.getValue());
        // The DOM looks a declaration up by its local name, e.g. "ds" for "xmlns:ds", and "xmlns"
        // for the default namespace.
        added.add(elem.getAttributeNodeNS(XMLNS_NAMESPACE_, localNameOf((String) decl.getKey())));
      }
    }

    // This is a fresh map per element. Children only read it, so siblings share one map, and a
    // child's own declarations never reach its siblings.
    Map childScope = new HashMap(inScope);
    childScope.putAll(own);
    // Recursion depth equals the element nesting depth below the start element.
    for (Node child = elem.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child.getNodeType() == Node.ELEMENT_NODE) {
        distributeNSDeclarations((Element) child, childScope, added);
      }
    }
  }

  /**
   * Puts the namespace declarations of an element into a map, qualified name to value.
   */
  protected static void putNSDeclarations(Element elem, Map declarations) {
    NamedNodeMap attrs = elem.getAttributes();
    for (int i = 0; i < attrs.getLength(); i++) {
      Attr attr = (Attr) attrs.item(i);
      // Only namespace declarations carry this namespace URI; ordinary attributes are skipped.
      if (XMLNS_NAMESPACE_.equals(attr.getNamespaceURI())) {
        declarations.put(attr.getName(), attr.getValue());
      }
    }
  }

  /**
   * Returns the local name of a namespace declaration's qualified name ("xmlns" for the default).
   */
  protected static String localNameOf(String qualifiedName) {
    int colon = qualifiedName.indexOf(':');
    // "xmlns:ds" gives "ds"; "xmlns" has no colon and is returned whole.
    return (colon == -1) ? qualifiedName : qualifiedName.substring(colon + 1);
  }

  /**
   * Removes the namespace declarations that
   * {@link #distributeNSDeclarations(Element, boolean)} added, leaving the others.
   *
   * @param elem the element of the tree the declarations were distributed in.
   * @param addedNSDecls the list returned by distributeNSDeclarations.
   */
  public static void withdrawDistributedNSDeclarations(Element elem, List addedNSDecls) {
    Utils.checkArgForNull(elem, "elem");
    Utils.checkArgForNull(addedNSDecls, "addedNSDecls");

    for (int i = 0; i < addedNSDecls.size(); i++) {
      Attr attr = (Attr) addedNSDecls.get(i);
      // The owner is null if the attribute was already removed, so such an entry is skipped rather
      // than removed twice.
      Element owner = attr.getOwnerElement();
      if (owner != null) {
        // Only the recorded Attr nodes are removed; declarations present before distribution stay.
        owner.removeAttributeNode(attr);
      }
    }
  }

}
