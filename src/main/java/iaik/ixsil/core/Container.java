package iaik.ixsil.core;

import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.Utils;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;

/**
 * This is an abstract class for generic XML Digital Signature container
 * elements such as ds:Object.
 */
public abstract class Container {

  /**
   * The DOM element of this Container
   */
  protected Element containerDOMElem_;

  /**
   * Creates an instance from a string.
   *
   * @param owningDoc		the document that will be the owner document for this
   *				Container
   * @param elementTagName	the name of the tag of the element to be created,
   *				without namespace prefix.
   *				The namespace prefix will be prepended automatically, so
   *				the element name can for example be set to
   *				"SignatureProperty" to create a
   *				ds:SignatureProperty element.
   * @param content		the String to be set as content of the Container
   */
  protected Container(Document owningDoc, String elementTagName, String content) {

    // check the arguments for null
    Utils.checkArgForNull(owningDoc, "owningDoc");
    Utils.checkArgForNull(elementTagName, "elementTagName");
    // The empty-name test comes after the null test, so length() is never called on null.
    Utils.checkArgForCondition("elementTagName", elementTagName.length() == 0);
    Utils.checkArgForNull(content, "content");

    // create the generic container element in the owner document
    this.containerDOMElem_ =
      owningDoc.createElementNS("http://www.w3.org/2000/09/xmldsig#",
				IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + elementTagName);

    // append the content to the container element
    this.containerDOMElem_.appendChild(owningDoc.createTextNode(content));

  } // end of constructor (with one String argument)

  /**
   * Creates an instance from a DOM Document fragment.
   *
   * @param owningDoc		the document that will be the owner document for this
   *				Container
   * @param elementTagName	the name of the tag of the element to be created,
   *				without namespace prefix.
   *				The namespace prefix will be prepended automatically, so
   *				the element name can for example be set to
   *				"SignatureProperty" to create a
   *				ds:SignatureProperty element.
   * @param fragment		the DOM Document fragment to be set as content of
   *				the Container
   */
  protected Container(Document owningDoc, String elementTagName, DocumentFragment fragment) {

    // check the arguments for null
    Utils.checkArgForNull(owningDoc, "owningDoc");
    // The name and fragment are checked before use, because the fragment's owner document is read
    // below.
    Utils.checkArgForNull(elementTagName, "elementTagName");
    Utils.checkArgForCondition("elementTagName", elementTagName.length() == 0);
    // A fragment already owned by owningDoc is appended as it is. One from another document is
    // deep-imported, so the container gets a copy and the original fragment is left unchanged.
    Utils.checkArgForNull(fragment, "content");

    // create the generic container element in the owner document
    this.containerDOMElem_ =
      owningDoc.createElementNS("http://www.w3.org/2000/09/xmldsig#",
				IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + elementTagName);

    // append the content to the container element (importing it into the
    // owner document, if necessary)
    if (fragment.getOwnerDocument() != owningDoc) {

      // import the fragment from the foreign document
      this.containerDOMElem_.appendChild(owningDoc.importNode(fragment, true));

    } else { // fragement already is in owning document

      // append fragement
      this.containerDOMElem_.appendChild(fragment);

    } // fragment already in the owner document

  } // end of constructor (with one DocumentFragment argument)

  /**
   * Creates an instance from a DOM element.
   *
   * @param owningDoc		the document that will be the owner document for this
   *				Container
   * @param elementTagName	the name of the tag of the element to be created,
   *				without namespace prefix.
   *				The namespace prefix will be prepended automatically, so
   *				the element name can for example be set to
   *				"SignatureProperty" to create a
   *				ds:SignatureProperty element.
   * @param content		the DOM element to be set as content of the Container
   */
  protected Container(Document owningDoc, String elementTagName, Element content) {

    // check the arguments for null
    Utils.checkArgForNull(owningDoc, "owningDoc");
    Utils.checkArgForNull(elementTagName, "elementTagName");
    Utils.checkArgForCondition("elementTagName", elementTagName.length() == 0);
    // When content already belongs to owningDoc, appendChild moves it out of its current parent.
    // Otherwise a deep copy is imported and the original element stays where it was.
    Utils.checkArgForNull(content, "content");

    // create the generic container element in the owner document
    this.containerDOMElem_ =
      owningDoc.createElementNS("http://www.w3.org/2000/09/xmldsig#",
				IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + elementTagName);

    // append the content to the container element (importing it into the
    // owner document, if necessary)
    if (content.getOwnerDocument() != owningDoc) {

      // import the element from the foreign document
      this.containerDOMElem_.appendChild(owningDoc.importNode(content, true));

    } else { // the DOM Element is from the same document

      // append the element
      this.containerDOMElem_.appendChild(content);

    } // DOM element already in the owner document

  } // end of constructor (with one Element argument)

  /**
   * Creates a Container from a DOM element.
   *
   * @param containerDOMElem	the DOM element to create the Container from
   * @param owningDoc		the document that will be the owner document for this
   *				Container
   */
  protected Container(Element containerDOMElem, Document owningDoc) {

    // check the arguments for null
    Utils.checkArgForNull(containerDOMElem, "containerDOMElem");
    // An element from another document is replaced by a deep imported copy, so later changes
    // through this Container do not reach the passed element.
    Utils.checkArgForNull(owningDoc, "owningDoc");

    // remember the container element (imported into the owner document, if necessary)
    if (containerDOMElem.getOwnerDocument() != owningDoc) {

      // import the containerDOMElem node
      this.containerDOMElem_ = (Element)owningDoc.importNode(containerDOMElem, true);

    } else { // the element is already in the owner document

      // use the containerDOMElem node
      this.containerDOMElem_ = containerDOMElem;

    }

  } // end of constructor (with two arguments)

  /**
   * Returns a deep copy: edits to the result do not change this Container, and every call builds a
   * new tree.
   */
  public Element toElement () {

    // just return a clone 
    return (Element)this.containerDOMElem_.cloneNode(true);

  } // end of method toElement()

} // end of class Container
