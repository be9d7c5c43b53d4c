package iaik.ixsil.core;

import iaik.ixsil.util.DOMUtils;

import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;

/**
 * This class represents a ds:Object element of XML Signature. It can be used
 * by an XML Signature creating application to embed encoded or plain data 
 * into an XML Signature document, e.g. to create enveloping signatures.<br>
 * Furthermore, the <code>Object</code> class acts as a container for 
 * ds:SignatureProperties and ds:Manifest elements.
 *
 * @see SignatureProperties, SignatureProperty, Manifest
 */
public class Object extends Container {

  /**
   * The "Id" of this <code>Object</code>
   */
  protected String id_;

  /**
   * The "MimeType" of this <code>Object</code>
   */
  protected String mimeType_;

  /**
   * The "Encoding" of this <code>Object</code>
   */
  protected String encoding_;

  /**
   * The contained elements that have an "Id" attribute, or null if they are
   * not tracked for this <code>Object</code>
   */
  protected Set containedElemsWithID_;

  /**
   * Tells if the <code>Object</code> has already been added into a
   * <code>Signature</code> or a <code>Signer</code> instance
   */
  protected boolean addedToSignature_;

  /**
   * Creates a new instance from a Manifest.
   *
   * @param owningDoc	the document that will be the owner document for this
   *			<code>Object</code>
   * @param manifest	the Manifest to create the Object from
   */
  protected Object(Document owningDoc, Manifest manifest) {

    // create a generic ds:Object element by the default constructor
    super(owningDoc, "Object", manifest.manifestDOMElem_);

    // take over the Manifest's ds:Reference elements that have an "Id" attribute
    this.containedElemsWithID_ = new HashSet();
    // The set is copied once. The Manifest is marked as added at the end of this constructor, so
    // add and remove calls can no longer change its set afterwards.
    this.containedElemsWithID_.addAll(manifest.referenceElemsWithID_);

    // if the Manifest has an "Id" attribute, put its the element reference
    // into the HashSet
    if (manifest.idAttr_ != null) {
      // The ds:Manifest element itself is tracked only when it carries an Id attribute, set either
      // by parsing or by setId.
      this.containedElemsWithID_.add(manifest.manifestDOMElem_);
    }

    // this Object has not been added into a Signature yet
    this.addedToSignature_ = false;

    // the Manifest can only be added into one ds:Object
    manifest.addedToContainer_ = true;

  } // end of constructor (argument Manifest)

  /**
   * Creates a new instance from a SignatureProperties.
   *
   * @param owningDoc	the document that will be the owner document for this
   *			<code>Object</code>
   * @param signatureProperties	the SignatureProperties to create the Object from
   */
  protected Object(Document owningDoc, SignatureProperties signatureProperties) {

    // create a generic ds:Object element by the default constructor
    super(owningDoc, "Object", signatureProperties.signaturePropertiesDOMElem_);

    // take over the ds:SignatureProperty elements that have an "Id" attribute
    this.containedElemsWithID_ = new HashSet();
    // Copied once; the SignatureProperties is marked as added at the end of this constructor.
    this.containedElemsWithID_.addAll(signatureProperties.signaturePropertyElemsWithID_);

    // if the SignatureProperties has an "Id" attribute, put its the element reference
    // into the HashSet
    if (signatureProperties.id_ != null) {
      // The ds:SignatureProperties element is tracked only when its id_ field is non-null.
      this.containedElemsWithID_.add(signatureProperties.signaturePropertiesDOMElem_);
    }

    // this Object has not been added into a Signature yet
    this.addedToSignature_ = false;

    // the SignatureProperties can only be added into one ds:Object
    signatureProperties.addedToContainer_ = true;

  } // end of constructor (argument SignatureProperties)

  /**
   * Creates a new instance from a String.
   *
   * @param owningDoc	the document that will be the owner document for this
   *			<code>Object</code>
   * @param content	the String to create the Object from
   */
  protected Object(Document owningDoc, String content) {

    // create a generic ds:Object element by the default constructor
    super(owningDoc, "Object", content);

    // contained elements with an "Id" attribute are not tracked
    this.containedElemsWithID_ = null;

    // this Object has not been added into a Signature yet
    this.addedToSignature_ = false;

  } // end of constructor (argument string)

  /**
   * Creates a new instance from a DOM <code>DocumentFragment</code> object.
   *
   * @param owningDoc	the document that will be the owner document for this
   *			<code>Object</code>
   * @param content	the document fragment to create the Object from
   */
  protected Object(Document owningDoc, DocumentFragment content) {

    // create a generic ds:Object element by the default constructor
    super(owningDoc, "Object", content);

    // contained elements with an "Id" attribute are not tracked
    this.containedElemsWithID_ = null;

    // this Object has not been added into a Signature yet
    this.addedToSignature_ = false;

  } // end of constructor (argument DocumentFragment)

  /**
   * Creates a new instance from a DOM <code>Element</code>.
   *
   * @param owningDoc	the document that will be the owner document for this
   *			<code>Object</code>
   * @param content	the DOM element to create the Object from
   */
  protected Object(Document owningDoc, Element content) {

    // create a generic ds:Object element by the default constructor
    super(owningDoc, "Object", content);

    // contained elements with an "Id" attribute are not tracked
    this.containedElemsWithID_ = null;

    // this Object has not been added into a Signature yet
    this.addedToSignature_ = false;

  } // end of constructor (argument Element)

  /**
   * Creates a new instance from a DOM <code>Element</code> object.
   *
   * @param objectDOMElem	the ds:Object element to create the Object from
   * @param owningDoc		the document that will be the owner document for this
   *				<code>Object</code>
   */
  protected Object(Element objectDOMElem, Document owningDoc) {

    // use the given ds:Object element
    super(objectDOMElem, owningDoc);

    // contained elements with an "Id" attribute are not tracked
    this.containedElemsWithID_ = null;

    // this Object has not been added into a Signature yet
    this.addedToSignature_ = false;

    // get the "Id" attribute value
    this.id_ = objectDOMElem.getAttributeNS(null, "Id");

    // get the "MimeType" attribute value
    this.mimeType_ = objectDOMElem.getAttributeNS(null, "MimeType");

    // get the "Encoding" attribute value
    this.encoding_ = objectDOMElem.getAttributeNS(null, "Encoding");

  } // end of constructor (argument Element and Document)

  /**
   * Returns the value of the <b>Encoding</b> attribute of this <code>Object</code>.
   *
   * @return	the value of the <b>Encoding</b> attribute of this <code>Object</code>
   */
  public String getEncoding() {

    // return the value of the "Encoding" attribute
    return(this.encoding_);

  } // end of method getEncoding

  /**
   * Returns the value of the <b>Id</b> attribute of this <code>Object</code>.
   *
   * @return	the value of the <b>Id</b> attribute of this <code>Object</code>
   */
  public String getId() {

    // return the value of the "Id" attribute
    return(this.id_);

  } // end of method getId

  /**
   * Returns the value of the <b>MimeType</b> attribute of this <code>Object</code>.
   *
   * @return	the value of the <b>MimeType</b> attribute of this <code>Object</code>
   */
  public String getMimeType() {

    // return the value of the "MimeType" attribute
    return(this.mimeType_);

  } // end of method getMimeType

  /**
   * Sets the value of the <b>Encoding</b> attribute of this <code>Object</code>.
   *
   * @param encodingValue	the desired value of the <b>Encoding</b> attribute, or null, to remove
   *				the <b>Encoding</b> attribute
   */
  public void setEncoding(String encodingValue) {

    // set the new "Encoding" attribute
    this.encoding_ = encodingValue;
    // Unlike setId, this is not blocked after the Object has been added to a Signature. The field
    // and the DOM attribute are updated together; null removes the attribute.
    DOMUtils.setAttribute(this.containerDOMElem_, null, "", "Encoding", encodingValue);

  } // end of method setEncoding

  /**
   * Sets the value of the <b>Id</b> attribute of this <code>Object</code>.
   *
   * @param idValue	the desired value of the <b>Id</b> attribute, or null, to remove
   *			the <b>Id</b> attribute
   */
  public void setId(String idValue) {

    // updating the status of the Object is prohibited if we already
    // had added the Object into a Signature
    if (this.addedToSignature_) {
      // Ignored silently once the Object is in a Signature, so its Id cannot change after that.
      return;
    }

    // set the new "Id" attribute
    this.id_ = idValue;
    // getId reads this field, not the DOM. For an Object parsed from an element, a missing Id
    // reads as the empty string (DOM getAttributeNS), whereas setId(null) makes it null.
    DOMUtils.setAttribute(this.containerDOMElem_, null, "", "Id", idValue);

  } // end of method setId

  /**
   * Sets the value of the <b>MimeType</b> attribute of this <code>Object</code>.
   *
   * @param mimeTypeValue	the desired value of the <b>MimeType</b> attribute, or null,
   *				to remove the <b>MimeType</b> attribute
   */
  public void setMimeType(String mimeTypeValue) {

    // set the new "MimeType" attribute
    this.mimeType_ = mimeTypeValue;
    // Not blocked after the Object has been added to a Signature. The field and the DOM attribute
    // are kept in step; null removes the attribute.
    DOMUtils.setAttribute(this.containerDOMElem_, null, "", "MimeType", mimeTypeValue);

  } // end of method setMimeType

} // end of class Object
