/*
 * Keeps the XML Signature SignedInfo element and a Java view of it (Id, canonicalization and
 * signature algorithms, and the list of Reference objects) in step. The constructor picks the
 * mode. For signing, the state starts empty and is built by the setters and addReference, which
 * edit the DOM and the fields together. For verifying, the state is read once from an existing
 * element. In both modes at most one reference may lack a URI, and referenceWithoutURIExists_
 * records whether it is present, because setRawData hands its stream to that reference.
 */
package iaik.ixsil.core;

import iaik.ixsil.algorithms.AlgorithmFactory;
import iaik.ixsil.algorithms.CanonicalizationAlgorithm;
import iaik.ixsil.algorithms.SignatureAlgorithm;
import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.exceptions.DOMUtilsException;
import iaik.ixsil.exceptions.IXSILException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.SignedInfoException;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

class SignedInfo implements SignerSignedInfo, VerifierSignedInfo {
    protected SignatureHandler signatureHandler_;
    protected Element signedInfoDOMElem_;
    protected Attr idAttr_;
    protected SignatureAlgorithm signatureAlgorithm_;
    protected CanonicalizationAlgorithm canonicalizationAlgorithm_;
    /**
     * Reference objects in the order they were added or read. During signing, each one's element
     * is also a child of signedInfoDOMElem_.
     */
    protected List references_;
    /**
     * True while references_ holds the one reference without a URI. addReference and verifyingInit
     * set it, and removeReference clears it.
     */
    protected boolean referenceWithoutURIExists_;

    protected SignedInfo(Element root, SignatureHandler signatureHandler) throws SignedInfoException {
        signatureHandler_ = signatureHandler;

        // Both init methods assign signedInfoDOMElem_ and references_, which every other method
        // relies on.
        if(signatureHandler_.useCase_) // signing
            signingInit(root);
        else // verifying
            verifyingInit(root);

    }

    public SignerReference addReference(SignerReference signerReference) throws SignedInfoException {
        Utils.checkArgForNull(signerReference, "signerReference");

        Reference reference = (Reference)signerReference;

        // A reference already marked as added to a container yields null, and neither this object
        // nor the DOM changes.
        if (reference.addedToContainer_)
            return null;

        // At most one reference may lack a URI, because setRawData feeds its data to that single
        // reference. A second one fails with SignedInfo.02, before anything is changed.
        if (reference.getURI() == null) {
            if (referenceWithoutURIExists_)
                throw new SignedInfoException( "SignedInfo.02");

            referenceWithoutURIExists_ = true;
        }

        try {
            // The reference's Id is registered against its element in the owning document. A DOM
            // failure becomes an unchecked exception.
            if (reference.idAttr_ != null) {
                DOMUtils.registerID(signedInfoDOMElem_.getOwnerDocument(), reference.transInstrDOMElem_, reference.getId());
            }
        } catch (DOMUtilsException e) {
            throw new IXSILRuntimeException("IXSILRuntime.01", e);
        }

        // Marking the reference blocks a second add. removeReference clears the mark, so a removed
        // reference can be added again.
        reference.addedToContainer_ = true;

        signedInfoDOMElem_.appendChild(reference.transInstrDOMElem_);
        references_.add(reference);
        return reference;
    }

    public SignerReference createReference() {
        try {
            // The element name uses the configured namespace prefix. The new reference is detached
            // until it is passed to addReference.
            Element elem = signedInfoDOMElem_.getOwnerDocument().createElementNS("http://www.w3.org/2000/09/xmldsig#", IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + "Reference");
            return new Reference (elem, signatureHandler_);
        } catch (IXSILException e) {
            throw new IXSILRuntimeException("IXSILRuntime.01", e);
        }
    }

    public CanonicalizationAlgorithm getCanonicalizationAlgorithm() {
        return canonicalizationAlgorithm_;
    }

    public String getId() {
        return (idAttr_ == null)?null:idAttr_.getValue();
    }

    public SignatureAlgorithm getSignatureAlgorithm() {
        return signatureAlgorithm_;
    }

    public SignerReference[] getSignerReferences() {
        // With no references, the result is an empty array, while getVerifierReferences returns
        // null in that case.
        java.lang.Object[] temp = references_.toArray();

        if (temp == null)
            return null;

        Reference [] signerReferences = new Reference[temp.length];

        for (int i = 0; i<signerReferences.length; i++) {
            signerReferences[i] = (Reference)temp[i];
        }

        return signerReferences;
    }

    public VerifierReference[] getVerifierReferences() {
        if (references_.size() == 0)
            return null;

        VerifierReference [] verifierReferences = new VerifierReference[references_.size()];

        for (int i = 0; i<verifierReferences.length; i++) {
            verifierReferences[i] = (VerifierReference)references_.get(i);
        }

        return verifierReferences;
    }

    public SignerReference removeReference(SignerReference signerReference) {
        Utils.checkArgForNull(signerReference, "signerReference");

        Reference reference = (Reference)signerReference;

        // Membership uses the list's equals check, and a reference not held here yields null with
        // nothing changed.
        if (!references_.contains(reference))
            return null;

        try {
            // Undoes addReference step by step: unregisters the Id, clears the added mark,
            // detaches the element, and drops the list entry.
            if (reference.idAttr_ != null) {
                DOMUtils.unregisterID(signedInfoDOMElem_.getOwnerDocument(), reference.getId());
            }
        } catch (DOMUtilsException e) {
            throw new IXSILRuntimeException("IXSILRuntime.01", e);
        }

        reference.addedToContainer_ = false;
        signedInfoDOMElem_.removeChild(reference.transInstrDOMElem_);
        boolean removed = references_.remove(reference);

        // The flag is cleared only when the removed reference is the one without a URI.
        if (reference.getURI() == null && removed)
            referenceWithoutURIExists_ = false;

        return reference;
    }

    public void setCanonicalizationAlgorithm(CanonicalizationAlgorithm canonicalizationAlgorithm) throws SignedInfoException {
        Utils.checkArgForNull(canonicalizationAlgorithm, "canonicalizationAlgorithm");

        try {
            // The first call inserts CanonicalizationMethod before SignatureMethod, or before the
            // first Reference, or else appends it. This keeps the DOM order
            // CanonicalizationMethod, SignatureMethod, Reference whatever order the setters run
            // in. Example: after setSignatureAlgorithm and one addReference, the children are
            // SignatureMethod and Reference, so the new element goes before SignatureMethod.
            if (canonicalizationAlgorithm_ == null) {
                // insert canonicalization algorithm
                Element nextChild = DOMUtils.getChildElementByTagNameNS(signedInfoDOMElem_, "http://www.w3.org/2000/09/xmldsig#", "SignatureMethod", 1);
                if (nextChild == null) {
                    nextChild = DOMUtils.getChildElementByTagNameNS(signedInfoDOMElem_, "http://www.w3.org/2000/09/xmldsig#", "Reference", 1);
                    if (nextChild == null) {
                        signedInfoDOMElem_.appendChild(canonicalizationAlgorithm.toElement(signedInfoDOMElem_.getOwnerDocument()));
                    } else {
                        signedInfoDOMElem_.insertBefore(canonicalizationAlgorithm.toElement(signedInfoDOMElem_.getOwnerDocument()), nextChild);
                    }
                } else {
                    signedInfoDOMElem_.insertBefore(canonicalizationAlgorithm.toElement(signedInfoDOMElem_.getOwnerDocument()), nextChild);
                }
            } else {
                // Later calls swap the existing element in place, so its position is kept.
                Element oldDOMElem = DOMUtils.getChildElementByTagNameNS(signedInfoDOMElem_, "http://www.w3.org/2000/09/xmldsig#", "CanonicalizationMethod", 1);
                signedInfoDOMElem_.replaceChild(canonicalizationAlgorithm.toElement(signedInfoDOMElem_.getOwnerDocument()), oldDOMElem);
            }
        } catch (AlgorithmException e) {
            // If the algorithm cannot build its element, the error becomes SignedInfo.04 and the
            // field keeps its old value.
            throw new SignedInfoException ("SignedInfo.04", e);
        }

        // The field is assigned only after the DOM edit succeeded, so the null test above still
        // reflects whether the element exists.
        canonicalizationAlgorithm_ = canonicalizationAlgorithm;
    }

    public void setId(String id) {
        // The old Id is read before the attribute is written, which changes the value of the
        // node that idAttr_ holds.
        String oldId = getId();
        DOMUtils.setAttribute(signedInfoDOMElem_, null, "", "Id", id);

        try {
            // The old Id is unregistered before the new one is registered, so only the current Id
            // maps to this element.
            if (oldId != null)
                DOMUtils.unregisterID(signedInfoDOMElem_.getOwnerDocument(), oldId);

            if (id != null)
                DOMUtils.registerID(signedInfoDOMElem_.getOwnerDocument(), signedInfoDOMElem_, id);

        }catch (DOMUtilsException e) {
            throw new IXSILRuntimeException("IXSILRuntime.01", e);
        }

        // Re-reading the attribute node lets getId report the new value; a null id leaves getId
        // returning null.
        idAttr_ = (id == null)?null:signedInfoDOMElem_.getAttributeNodeNS(null, "Id");
    }

    public void setRawData(InputStream rawData) {
        // If no reference lacks a URI, the stream is silently ignored. The loop stops at the first
        // match, since at most one can exist.
        Iterator it = references_.iterator();

        // the raw data belongs to the single reference without URI
        while (it.hasNext()) {
            Reference r = (Reference)it.next();

            if (r.getURI() == null) {
                r.setExplicitData (rawData, TransformInstruction.EXPLICITDATATYPE_RAW_);
                break;
            }
        }
    }

    public void setSignatureAlgorithm (SignatureAlgorithm signatureAlgorithm) throws SignedInfoException {
        Utils.checkArgForNull(signatureAlgorithm, "signatureAlgorithm");

        try {
            // The first call inserts SignatureMethod before the first Reference, or appends it if
            // there is none. When CanonicalizationMethod is added later, it goes in front of this
            // element.
            if (signatureAlgorithm_ == null) {
                // insert signature algorithm
                Element nextChild = DOMUtils.getChildElementByTagNameNS(signedInfoDOMElem_, "http://www.w3.org/2000/09/xmldsig#", "Reference", 1);
                if (nextChild == null) {
                    signedInfoDOMElem_.appendChild(signatureAlgorithm.toElement(signedInfoDOMElem_.getOwnerDocument()));
                } else {
                    signedInfoDOMElem_.insertBefore(signatureAlgorithm.toElement(signedInfoDOMElem_.getOwnerDocument()), nextChild);
                }
            } else {
                // Later calls replace the existing SignatureMethod element in place.
                Element oldDOMElem = DOMUtils.getChildElementByTagNameNS(signedInfoDOMElem_, "http://www.w3.org/2000/09/xmldsig#", "SignatureMethod", 1);
                signedInfoDOMElem_.replaceChild(signatureAlgorithm.toElement(signedInfoDOMElem_.getOwnerDocument()), oldDOMElem);
            }
        } catch (AlgorithmException e) {
            // A failure to build the element becomes SignedInfo.03 and leaves the field unchanged.
            throw new SignedInfoException ("SignedInfo.03", e);
        }

        signatureAlgorithm_ = signatureAlgorithm;
    }

    /**
     * Initializes this <CODE>SignedInfo</CODE> object for signing.
     *
     * @param root The <CODE>SignedInfo</CODE> element.
     */
    protected void signingInit(Element root) {
        // Everything starts absent. getId returns null and both algorithm getters return null
        // until the setters run.
        signedInfoDOMElem_ = root;
        idAttr_ = null;
        signatureAlgorithm_ = null;
        canonicalizationAlgorithm_ = null;
        references_ = new ArrayList();
        referenceWithoutURIExists_ = false;

    }

    /**
     * Initializes this <CODE>SignedInfo</CODE> object for verifying.
     *
     * @param root The <CODE>SignedInfo</CODE> element.
     *
     * @throws SignedInfoException If this <CODE>SignedInfo</CODE> object for verifying cannot be initialized.
     */
    protected void verifyingInit(Element root) throws SignedInfoException {
        try {
            signedInfoDOMElem_ = root;

            // read Id attribute, if it exists
            idAttr_ = signedInfoDOMElem_.getAttributeNodeNS(null, "Id");

            // read CanonicalizationMethod element
            AlgorithmFactory factory = AlgorithmFactory.createFactory();

            // Index 1 selects the first matching child. If the element is missing, the lookup
            // result is null and the dereference below fails, which ends up as SignedInfo.01.
            Element c14nMethod = DOMUtils.getChildElementByTagNameNS(signedInfoDOMElem_, "http://www.w3.org/2000/09/xmldsig#", "CanonicalizationMethod", 1);

            String algorithmURI = c14nMethod.getAttributeNS(null, "Algorithm");
            // The algorithm object is created from the Algorithm attribute URI and then given the
            // element so it can take its parameters from it.
            canonicalizationAlgorithm_ = factory.createCanonicalizationAlgorithm(new URI(algorithmURI));
            canonicalizationAlgorithm_.setParameters(c14nMethod);

            // read SignatureMethod element
            Element sigMethod = DOMUtils.getChildElementByTagNameNS(signedInfoDOMElem_, "http://www.w3.org/2000/09/xmldsig#", "SignatureMethod", 1);

            algorithmURI = sigMethod.getAttributeNS(null, "Algorithm");
            signatureAlgorithm_ = factory.createSignatureAlgorithm(new URI(algorithmURI));
            signatureAlgorithm_.setParameters(sigMethod);

            // read references
            references_ = new ArrayList();
            referenceWithoutURIExists_ = false;

            Element referenceElem = null;
            int i=1; // child element index starts at 1

            // Reference children are fetched by a rising 1-based index until a lookup returns
            // null. Example: with three References, i takes 1, 2 and 3, and the fourth lookup ends
            // the loop.
            do {
                referenceElem = DOMUtils.getChildElementByTagNameNS(signedInfoDOMElem_, "http://www.w3.org/2000/09/xmldsig#", "Reference", i);

                if (referenceElem != null) {
                    Reference reference = new Reference(referenceElem, signatureHandler_);

                    // The same rule as in addReference applies: a second reference without a URI
                    // rejects the whole SignedInfo.
                    if (reference.getURI() == null) {
                        if (referenceWithoutURIExists_)
                            throw new SignedInfoException( "SignedInfo.02");

                        referenceWithoutURIExists_ = true;
                    }

                    references_.add(reference);
                    i++;
                }

            } while (referenceElem != null);
        } catch (Exception e) {
            // SignedInfo.02 is rethrown unchanged so its code survives. Any other exception during
            // reading is wrapped as SignedInfo.01.
            if (e instanceof SignedInfoException) {
                throw (SignedInfoException)e;
            } else {
                throw new SignedInfoException( "SignedInfo.01", e);
            }
        }
    }
}
