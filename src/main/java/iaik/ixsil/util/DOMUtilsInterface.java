package iaik.ixsil.util;

import iaik.ixsil.exceptions.DOMUtilsException;

import java.io.InputStream;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.DocumentTraversal;

/**
 * Contract for the pluggable DOM helper that DOMUtils instantiates by reflection; an
 * implementation must be public and have a public no-argument constructor.
 */
public interface DOMUtilsInterface {

  /**
	 * Convenience method to check an element whether it equals to a certain namespace
	 * and a local name
	 */
	public boolean checkExpandedElementName(Element element, String namespace, String localName);

  public Document createDocumentFromScratch();

  /**
   * validationType takes one of the DOMUtils VALIDATION_ constants; schemaLocation and
   * schemaNamespace go with them.
   */
  public Document createDocumentFromXMLInstance(
    InputStream source,
    URI uri,
    int validationType,
    String schemaLocation,
    String schemaNamespace)
  throws DOMUtilsException;

  /**
   * Get the character data of the given element.
   */
	public String getCharacterData(Element anElement);

  /**
   * Get the child element with a given namespace and given local name
   * at the given index for a given element.
   */
	public Element getChildElementByTagNameNS(Element parentElement, String tagNamespace, String tagLocalName, int index);

  public DocumentTraversal getDocumentTraversal(Document document);

  /**
   * Wraps a List of Nodes as a DOM NodeList, keeping the list order.
   */
  public NodeList listToNodeList(List list);

  /**
   * Makes id resolvable to tempOMElement within document; unregisterID undoes it for the same id.
   */
  public void registerID(Document document, Element tempOMElement, String id) throws DOMUtilsException;

  public void replaceSignatureElement(Element sigElement, Element processElement) throws DOMUtilsException;

  public Element schemaValidateSignatureElement(Element sigElement, String schemaFile, String schemaLanguage) throws DOMUtilsException;

  public void setAttribute(Element element, String namespace, String name, String localPart, String value);

  public void unregisterID(Document document, String id) throws DOMUtilsException;
}
