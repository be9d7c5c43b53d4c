/*
 * Static front for DOM helper operations: each public method makes sure an implementation object
 * exists, then forwards its arguments unchanged to the same-named DOMUtilsInterface method and
 * returns its result. The first call to any of them creates the implementation lazily through
 * instantiateImplClass, which reads a class name from the IXSIL init properties and instantiates
 * it reflectively. Every later call reuses that single shared instance. A class that cannot be
 * found, created or cast stops the call with an unchecked IXSILRuntimeException.
 */
package iaik.ixsil.util;

import iaik.ixsil.exceptions.DOMUtilsException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.init.IXSILInit;

import java.io.InputStream;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.DocumentTraversal;

/**
 *
 * A helper class that performs all necessary XML/DOM operations
 * with a help of a class implementing DOMUtilsInterface.
 *
 */
public class DOMUtils {

  public static final int VALIDATION_YES_ = 0;
  public static final int VALIDATION_NO_ = 1;
  public static final int VALIDATION_DYNAMIC_ = 2;

  /**
   * Null until the first delegating call fills it through instantiateImplClass; all static methods
   * then share this one instance.
   */
  protected static DOMUtilsInterface implementation;

	/**
	 * Convenience method to check an element whether it equals to a certain namespace
	 * and a local name
	 */
  public static boolean checkExpandedElementName(Element element, String namespace, String localName) {
    // The same null check comes before every delegation, so any entry point can be the first call;
    // a failed instantiation throws before the null field is dereferenced.
    if (implementation == null) {
      instantiateImplClass();
    }
    return implementation.checkExpandedElementName(element, namespace, localName);
  }

  public static Document createDocumentFromScratch() {
    if (implementation == null) {
      instantiateImplClass();
    }
    return implementation.createDocumentFromScratch();
  }

  public static Document createDocumentFromXMLInstance(
    InputStream source,
    URI uri,
    int validationType,
    String schemaLocation,
    String schemaNamespace)
  throws DOMUtilsException {
    if (implementation == null) {
      instantiateImplClass();
    }
    return implementation.createDocumentFromXMLInstance(source, uri, validationType, schemaLocation, schemaNamespace);
  }

  public static String getCharacterData(Element locationDOM) {
    if (implementation == null) {
      instantiateImplClass();
    }
    return implementation.getCharacterData(locationDOM);
  }

  public static Element getChildElementByTagNameNS(Element parentElement, String tagNamespace, String tagLocalName, int index) {
    if (implementation == null) {
      instantiateImplClass();
    }
    return implementation.getChildElementByTagNameNS(parentElement, tagNamespace, tagLocalName, index);
  }

  public static DocumentTraversal getDocumentTraversal(Document document) {
    if (implementation == null) {
      instantiateImplClass();
    }
    return implementation.getDocumentTraversal(document);
  }

  /**
   * Loads the class named by the DOMUtils.ImplementingClass init property, creates it with its
   * no-argument constructor and casts it to DOMUtilsInterface.
   */
  protected static void instantiateImplClass() {
    String implClassName= null;
    try {
      // the implementing class is configured in the IXSIL init properties
      implClassName= IXSILInit.getInitProperty("DOMUtils.ImplementingClass");
      implementation = (DOMUtilsInterface) Class.forName(implClassName).newInstance();
    } catch (Exception e) {
      // implClassName is still null here when reading the property itself failed, so the message
      // argument can be null; a missing class, a failing constructor and a class that does not
      // implement the interface all end in this one IXSILRuntime.02 exception, with the cause
      // attached.
      Object[] objs= {implClassName};
      throw new IXSILRuntimeException(
        "IXSILRuntime.02",
        objs,
        e);
      }
  }

  public static NodeList listToNodeList(List list) {
    if (implementation == null) {
      instantiateImplClass();
    }
    return implementation.listToNodeList(list);
  }

	public static void registerID(Document document, Element tempOMElement, String id) throws DOMUtilsException {
    if (implementation == null) {
      instantiateImplClass();
    }
    implementation.registerID(document, tempOMElement, id);
  }

  public static void replaceSignatureElement(Element sigElement, Element processElement) throws DOMUtilsException {
    if (implementation == null) {
      instantiateImplClass();
    }
    implementation.replaceSignatureElement(sigElement, processElement);
  }

  public static Element schemaValidateSignatureElement(Element sigElement, String schemaFile, String schemaLanguage) throws DOMUtilsException {
    if (implementation == null) {
      instantiateImplClass();
    }
    return implementation.schemaValidateSignatureElement(sigElement, schemaFile, schemaLanguage);
  }

  public static void setAttribute(Element element, String namespace, String name, String localPart, String value) {
    if (implementation == null) {
      instantiateImplClass();
    }
    implementation.setAttribute(element, namespace, name, localPart, value);

  }

	public static void unregisterID(Document document, String id) throws DOMUtilsException {
    if (implementation == null) {
      instantiateImplClass();
    }
    implementation.unregisterID(document, id);
  }
}
