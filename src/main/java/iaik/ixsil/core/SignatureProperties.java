package iaik.ixsil.core;

import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;

/**
 *  Represents a ds:SignatureProperties element that carries properties of the
 *  XML signature, or in other words information containers about the enclosing
 *  XML signature.
 *
 */
public class SignatureProperties implements SignerSignatureProperties,
    VerifierSignatureProperties {

    protected String id_;
    protected Element signaturePropertiesDOMElem_;
    protected List signatureProperties_;
    /**
     * Holds the container elements of the children that carry an Id.
     */
    protected Set signaturePropertyElemsWithID_;
    /**
     * Once true, the Id and child list are frozen; every mutator returns early.
     */
    protected boolean addedToContainer_;

    // --------------------------------------------------------------------------

    /**
     *  Creates a <em>signing</em> <code>SignatureProperties</code> object in
     *  the specified document with the specified ID.
     *
     * @param owningDoc
     *            the document the <code>SignatureProperties</code> belongs
     *            to.
     * @param id
     *            the identity that uniquely identifies the <code>SignatureProperties</code>
     *            within the document object model where it resides; may be <code>null</code>.
     */
    protected SignatureProperties(Document owningDoc, String id) {
        Utils.checkArgForNull(owningDoc, "owningDoc");

        signatureProperties_ = new ArrayList();
        signaturePropertyElemsWithID_ = new HashSet();
        addedToContainer_ = false;
        signaturePropertiesDOMElem_ = owningDoc
                .createElementNS(
                        "http://www.w3.org/2000/09/xmldsig#",
                        IXSILInit
                                .getInitProperty("namespacePrefix.XMLSignature")
                                + "SignatureProperties");
        // A null id adds no attribute and leaves id_ null.
        if(id != null) {
            signaturePropertiesDOMElem_.setAttributeNS(null,
                    "Id", id);
            id_ = id;
        }
    }

    // --------------------------------------------------------------------------

    /**
     *  Base constructor of a <em>verifying</em> <code>SignatureProperties</code>
     *  object, that creates an equivalent <code>SignatureProperties</code>
     *  object from a given unwrapped ds:SignatureProperties element.
     *
     * @param signaturePropertiesDOMElem
     *            the ds:SignatureProperties element which is to be wrapped by
     *            this object.
     * @param owningDoc
     *            the document the <code>SignatureProperties</code> belongs
     *            to.
     */
    protected SignatureProperties(Element signaturePropertiesDOMElem,
            Document owningDoc) {
        Utils.checkArgForNull(owningDoc, "owningDoc");
        Utils.checkArgForNull(signaturePropertiesDOMElem, "propertiesDOMElem");

        // An element from another document is deep-imported so that it can live in owningDoc. The
        // original stays untouched.
        if(signaturePropertiesDOMElem.getOwnerDocument() != owningDoc) {
            signaturePropertiesDOMElem = (Element)owningDoc.importNode(
                    signaturePropertiesDOMElem, true);
        }

        this.signaturePropertiesDOMElem_ = signaturePropertiesDOMElem;
        signatureProperties_ = new ArrayList();
        signaturePropertyElemsWithID_ = new HashSet();
        addedToContainer_ = false;
        // getAttributeNS returns an empty string, not null, when Id is absent, so getId differs
        // from the signing constructor here.
        id_ = signaturePropertiesDOMElem.getAttributeNS(null,
                "Id");

        Element signaturePropertyElem;
        // Child indexes start at 1. The loop stops at the first missing index, so each
        // SignatureProperty child is wrapped in order; the element itself stays where it is.
        int i = 1;
        do {
            signaturePropertyElem = DOMUtils.getChildElementByTagNameNS(
                    signaturePropertiesDOMElem, "http://www.w3.org/2000/09/xmldsig#",
                    "SignatureProperty", i++);
            if(signaturePropertyElem != null) {
                SignatureProperty signatureProperty = new SignatureProperty(
                        signaturePropertyElem, owningDoc);
                signatureProperties_.add(signatureProperty);
                signatureProperty.addedToContainer_ = true;
            }
        }
        while(signaturePropertyElem != null);
    }

    // --------------------------------------------------------------------------

    /**
     *  See interface definition.
     */
    public SignatureProperty addSignatureProperty(
            SignatureProperty signatureProperty) {
        Utils.checkArgForNull(signatureProperty, "signatureProperty");

        if(addedToContainer_) {
            return null;
        }
        // A property already in a container, or with no target, is rejected with null instead of
        // an exception.
        if(signatureProperty.addedToContainer_) {
            return null;
        }
        if(signatureProperty.target_ == null) {
            return null;
        }

        if(signatureProperty.getId() != null) {
            signaturePropertyElemsWithID_
                    .add(signatureProperty.containerDOMElem_);
        }
        // appendChild moves the property's container element into this element, so the DOM and the
        // list stay in the same order.
        signaturePropertiesDOMElem_.appendChild(signatureProperty.containerDOMElem_);
        signatureProperties_.add(signatureProperty);
        signatureProperty.addedToContainer_ = true;

        return signatureProperty;
    }

    // --------------------------------------------------------------------------

    /**
     *  See interface definition.
     */
    public SignatureProperty createSignatureProperty(String id) {
        return new SignatureProperty(signaturePropertiesDOMElem_.getOwnerDocument(),
                id);
    }

    // --------------------------------------------------------------------------

    /**
     *  See interface definition.
     */
    public SignatureProperty createSignatureProperty(
            DocumentFragment signaturePropertyContent) {
        return new SignatureProperty(signaturePropertiesDOMElem_
                .getOwnerDocument(), signaturePropertyContent);
    }

    // --------------------------------------------------------------------------

    /**
     *  See interface definition.
     */
    public SignatureProperty createSignatureProperty(
            Element propertyDOMElement) {
        return new SignatureProperty(signaturePropertiesDOMElem_.getOwnerDocument(),
                propertyDOMElement);
    }

    // --------------------------------------------------------------------------

    /**
     *  See interface definition.
     */
    public String getId() {
        return id_;
    }

    // --------------------------------------------------------------------------

    /**
     *  See interface definition.
     */
    public SignatureProperty[] getSignatureProperties() {
        // An empty container returns null rather than a zero-length array.
        if(signatureProperties_.size() == 0) {
            return null;
        }

        SignatureProperty[] result = new SignatureProperty[signatureProperties_
                .size()];
        for(int i = 0; i < signatureProperties_.size(); i++) {
            result[i] = (SignatureProperty)signatureProperties_.get(i);
        }

        return result;
    }

    // --------------------------------------------------------------------------

    /**
     *  See interface definition.
     */
    public SignatureProperty removeSignatureProperty(
            SignatureProperty signatureProperty) {
        Utils.checkArgForNull(signatureProperty, "signatureProperty");

        if(addedToContainer_) {
            return null;
        }
        // Membership uses the list's equals, and a property belonging to another container returns
        // null.
        if(!signatureProperties_.contains(signatureProperty)) {
            return null;
        }

        if(signatureProperty.getId() != null) {
            signaturePropertyElemsWithID_
                    .remove(signatureProperty.containerDOMElem_);
        }
        signaturePropertiesDOMElem_.removeChild(signatureProperty.containerDOMElem_);
        signatureProperties_.remove(signatureProperty);
        signatureProperty.addedToContainer_ = false;

        return signatureProperty;
    }

    // --------------------------------------------------------------------------

    /**
     *  See interface definition.
     */
    public void setId(String id) {
        if(addedToContainer_) {
            return;
        }

        id_ = id;
        DOMUtils.setAttribute(signaturePropertiesDOMElem_,
                null, "", "Id", id);
    }

    // --------------------------------------------------------------------------

    /**
     *  See interface definition.
     */
    public Element toElement() {
        // Returns a deep copy, so changes to the result do not reach this object's element.
        return (Element)signaturePropertiesDOMElem_.cloneNode(true);
    }

}
