/*
 * Resolves same-document URIs against a DOM Document into NodeLists. An empty URI yields every
 * node of the document without comments, and the fragment xpointer(/) yields every node with
 * comments; traverseSubtree collects both in document order. Any other fragment, a bare name or
 * xpointer(id('name')), is looked up through an XPath id() call. The flat form then returns the
 * element with its descendants, attributes and namespace nodes, and the forest form returns the
 * element alone. URIs with a scheme, authority, path or query are rejected.
 */
package iaik.ixsil.util;

import iaik.ixsil.exceptions.InternalReferenceResolverException;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A lightweight internal reference resolver for same-document references
 * used in IXSIL Signature processing.
 *
 */
public class InternalReferenceResolverImpl
implements InternalReferenceResolverInterface {

  /**
   * Result-format codes for the protected resolve: FLAT_RESULT_ backs the public resolve, and
   * FOREST_RESULT_ backs resolveForest.
   */
  public static final int FLAT_RESULT_ = 1;
  public static final int FOREST_RESULT_ = 2;

  protected static final String XPATHEXPR_ALLCHILDREN_ = "/child::node()";

	/**
	 * Returns a new list, left empty for a null node, filled by traverseSubtree starting with no
	 * previous sibling.
	 */
	protected List getAllNodes(Node document, boolean omitComments) {
		List list = new Vector();
  	if (document != null) {
			traverseSubtree(document, list, null, omitComments);
		}
    return list;
  }

  /**
	 * Returns a nodeset containing Nodes that together form the "object" of the
	 * given URI (w.r.t. the enclosing document).
	 */
  public NodeList resolve(
    URI uri,
    Document document,
    NodeList hereResult)
  throws InternalReferenceResolverException {
    return resolve(uri, document, hereResult, FLAT_RESULT_);
  }

  protected NodeList resolve(
    URI uri,
    Document document,
    NodeList hereResult,
    int resultFormat)
  throws InternalReferenceResolverException {
    // check parameters
    Utils.checkArgForNull(uri, "uri");
    Utils.checkArgForNull(document, "xmlDocumentOM");

    try {
      // An empty URI yields the whole document with comments left out (omitComments true drops
      // them in traverseSubtree).
      if (uri.isEmpty()) {
        return DOMUtils.listToNodeList(getAllNodes(document, true));
      }
      else if (uri.isReference()) {
        if (uri.getReference().equals("xpointer(/)")) {
          return DOMUtils.listToNodeList(getAllNodes(document, false));
        }

        String idValue = uri.getReference();
        if (uri.getReference().startsWith("xpointer(id(")) {
          // strip "xpointer(id('" and "'))"
          idValue = idValue.substring("xpointer(id(".length() + 1, idValue.length() - 3);
        }

        // Both reference forms become the same XPath call, e.g. id('foo'), evaluated with the
        // document element as context.
        String xpathExpression = Utils.searchReplace("id('VALUE')", "VALUE", idValue);
        XPathUtilsInterface xpathUtils = XPathUtilsInterface.getInstance();

				xpathUtils.setupContext(xpathExpression, document.getDocumentElement(), null, null);
        Element element = xpathUtils.selectElement(document.getDocumentElement());

        if (resultFormat == FLAT_RESULT_) {
          // Selects the element and all its descendants (.//.) plus every attribute and namespace
          // node within that subtree, so the flat result spans the whole referenced subtree.
          xpathUtils.setupContext("(.//. | .//@* | .//namespace::*)", element, null, null);
				  NodeList nodeList = xpathUtils.selectNodeSet(element);

					// bare-name references exclude comment nodes
					if (!uri.getReference().startsWith("xpointer(id(")) {
						List returnedNodes = new ArrayList();
						for (int i = 0; i < nodeList.getLength(); i++) {
							Node node = nodeList.item(i);
							if (node.getNodeType() != Node.COMMENT_NODE) {
								returnedNodes.add(node);
							}
						}
				  	return DOMUtils.listToNodeList(returnedNodes);
					}
				  return nodeList;
        }
        else {
          List list = new ArrayList();
          list.add(element);
		  		return DOMUtils.listToNodeList(list);
        }
      }
      else {
        Object[] objs = {uri.toString()};
        throw new InternalReferenceResolverException(
          "InternalReferenceResolver.01",
          objs);
      }
    }
    catch (Exception e) {
      // Exceptions of this class, such as the InternalReferenceResolver.01 rejection above, pass
      // through unchanged; anything else, e.g. a failing XPath evaluation, is wrapped as
      // InternalReferenceResolver.02 with the URI as argument.
      if (e instanceof InternalReferenceResolverException) {
        throw ((InternalReferenceResolverException)e);
      }
      Object[] objs = {uri};
      throw new InternalReferenceResolverException(
        "InternalReferenceResolver.02",
        objs,
        e);
    }
  }

  public NodeList resolveForest(
    URI uri,
    Document document,
    NodeList hereResult)
  throws InternalReferenceResolverException {
    return resolve(uri, document, hereResult, FOREST_RESULT_);
  }

  /**
   * sibling is the previous sibling node, used only to merge adjacent text; omitComments true
   * means comments are left out.
   */
  protected void traverseSubtree(Node node, List list, Node sibling, boolean omitComments) {
    // Appends in document order: an element, then its attributes, then its children recursively,
    // each child receiving the child before it as sibling.
    switch (node.getNodeType()) {
      case Node.ELEMENT_NODE:
			{
        list.add(node);
        NamedNodeMap attributes = node.getAttributes();
				if (attributes != null) {
		      for (int i = 0; i < attributes.getLength(); i++) {
            list.add(attributes.item(i));
	        }
				}
	      Node child = node.getFirstChild();
				Node previous = null;
        while (child != null) {
					traverseSubtree(child, list, previous, omitComments);
					previous = child;
          child = child.getNextSibling();
        }
        return;
			}
      case Node.TEXT_NODE:
      case Node.CDATA_SECTION_NODE:
				// adjacent text nodes are represented by the first one only
				if (sibling != null) {
					// A text or CDATA node right after another text or CDATA node is skipped, so a
					// run of three adjacent text nodes contributes only its first.
					if (sibling.getNodeType() == Node.TEXT_NODE
							|| sibling.getNodeType() == Node.CDATA_SECTION_NODE) {
						return;
					}
				}
				// fall through

      case Node.PROCESSING_INSTRUCTION_NODE:
			{
        list.add(node);
        return;
			}

      case Node.COMMENT_NODE:
			{
				if (!omitComments) {
        	list.add(node);
				}
       	return;
			}
			case Node.DOCUMENT_FRAGMENT_NODE:
			case Node.DOCUMENT_NODE:
			{
				list.add(node);
      	NodeList l = node.getChildNodes();
      	// At document or fragment level only processing instructions, elements and, unless
      	// omitted, comments are kept; text and document type children are dropped, and each
      	// element starts with no previous sibling.
      	for (int i = 0; i < l.getLength(); i++) {
      		Node child = l.item(i);
					if (child.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE) {
						list.add(child);
					}
					else if (child.getNodeType() == Node.ELEMENT_NODE) {
						traverseSubtree(child, list, null, omitComments);
					}
					else if (child.getNodeType() == Node.COMMENT_NODE && !omitComments) {
						list.add(child);
					}
       	}
				return;
			}
      // Other node types, such as entity references met inside elements, are dropped together with
      // everything below them.
      default:
      {
        return;
      }
    }
  }
}
