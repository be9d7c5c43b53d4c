package iaik.ixsil.core;

import iaik.ixsil.algorithms.DigestAlgorithm;
import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.exceptions.ReferenceException;
import iaik.ixsil.exceptions.TransformInstructionException;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Date;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 *  Represents a ds:Reference element.
 *
 */
class Reference extends TransformInstruction implements SignerReference,
    VerifierReference {

    /**
     * Links back to the handler that created this reference; the handler's useCase_ picks signing
     * or verifying setup, and its addedNSDecls_ is shared by every reference of the same
     * signature.
     */
    protected SignatureHandler signatureHandler_;
    protected Element digestValueDOMElem_;
    protected Attr idAttr_;
    protected DigestAlgorithm digestAlgorithm_;
    protected boolean addedToContainer_;
    /**
     * Holds the raw, not Base64-encoded, computed digest. calculateDigestValue returns this array
     * once it is set, so the transforms run at most once per reference until the field is cleared.
     */
    protected byte[] cachedComputedDigestValue_;

    // --------------------------------------------------------------------------

    /**
     *  Creates a reference object from the specified ds:Reference element.
     *
     * @param referenceDOMElem
     *            the ds:Reference element represented by this object.
     * @param sigHandler
     *            the signature handler that creates this object.
     * @exception ReferenceException
     *                if the caller or a sub-operation is unable to create the
     *                object.
     */
    protected Reference(Element referenceDOMElem,
            SignatureHandler sigHandler) throws ReferenceException,
            TransformInstructionException {
        super(referenceDOMElem, sigHandler);

        signatureHandler_ = sigHandler;
        // A true useCase_ matches SIGNING_ in SignatureHandler. Signing starts with empty state,
        // while verifying reads Id, DigestMethod and DigestValue from the existing element.
        if(signatureHandler_.useCase_) {
            signingInit();
        }
        else {
            verifyingInit();
        }
    }

    // --------------------------------------------------------------------------

    /**
     *  See interface definition.
     */
    public byte[] calculateDigestValue() throws ReferenceException {
        // Without a digest algorithm nothing can be hashed. On the signing side this stays null
        // until setDigestAlgorithm is called.
        if(digestAlgorithm_ == null) {
            throw new ReferenceException("Reference.04");
        }
        // verifyDigest and computeDigest both come through here, and so does any value given to
        // setCalculatedDigest, which is then returned without recomputing.
        if(cachedComputedDigestValue_ != null) {
            // Already computed before (in case of a call of verifyDigest())
            return cachedComputedDigestValue_;
        }

        try {
            // Runs all transforms. The trailing flags are passed as true and false here, whereas
            // processTransforms passes its own flag and true; the result is read back from
            // cachedTransformInput_ on the next line.
            internalProcessTransforms(transforms_.size(), true, false);

            digestAlgorithm_.setInput((InputStream)cachedTransformInput_);

            Date begin = new Date();
            // The digest stream can be read only once, so the debug branch copies it into bytes
            // and rewraps them in a ByteArrayInputStream. That lets the read below still see the
            // full value.
            InputStream digestValue = digestAlgorithm_.digest();
            Date end = new Date();
            if(IXSILInit.getPrintDebugLog()) {
                // Elapsed time is padded to five digits, so a 42 ms digest prints as 00042.
                String duration = new DecimalFormat("00000").format(end
                        .getTime() - begin.getTime());
                IXSILInit.getDebugLogPrintStream().print(
                        "-------------------- Computed Digest Value: Start of output ");
                IXSILInit.getDebugLogPrintStream().println(
                        "--------------------");
                byte[] digestValueBytes = Utils
                        .readFromInputStream(digestValue);
                IXSILInit.getDebugLogPrintStream().println(
                        Utils.byteArrayToString(digestValueBytes));
                digestValue = new ByteArrayInputStream(digestValueBytes);
                IXSILInit.getDebugLogPrintStream().print(
                        "----------- Computed Digest Value: End of output ");
                IXSILInit.getDebugLogPrintStream().println(
                        "(Duration = " + duration + "ms) ----------");
            }

            // Caching happens only on success. Any exception leaves the cache null, so the next
            // call recomputes.
            cachedComputedDigestValue_ = Utils
                    .readFromInputStream(digestValue);
            return cachedComputedDigestValue_;
        }
        catch(Exception e) {
            throw new ReferenceException("Reference.06", e);
        }
        finally {
          // Get the objects created in internalProcessTransforms() ready
          // for garbage collection
          cachedTransformInput_ = null;
          posOfLastInvokedTransform_ = -1;
          finalC14NApplied_ = false;
        }
    }

    // --------------------------------------------------------------------------

    /**
     *  See interface definition.
     */
    public void computeDigest() throws ReferenceException {
        try {
            byte[] digestValue = Utils
                    .base64Encode(calculateDigestValue());

            // A fresh DigestValue element is built each time with the configured prefix. Calling
            // this method again replaces the earlier element instead of adding a second one.
            Element newDigestValueDOMElem = transInstrDOMElem_
                    .getOwnerDocument().createElementNS(
                            "http://www.w3.org/2000/09/xmldsig#",
                            IXSILInit
                            .getInitProperty("namespacePrefix.XMLSignature")
                            + "DigestValue");
            newDigestValueDOMElem.appendChild(transInstrDOMElem_
                    .getOwnerDocument().createTextNode(
                            new String(digestValue)));

            if(digestValueDOMElem_ != null) {
                // replaceChild keeps the DigestValue at its existing position among the children.
                transInstrDOMElem_.replaceChild(newDigestValueDOMElem,
                        digestValueDOMElem_);
            }
            else {
                // On first computation the element is appended last. This puts it after
                // DigestMethod only if setDigestAlgorithm was called before this method.
                transInstrDOMElem_.appendChild(newDigestValueDOMElem);
            }
            digestValueDOMElem_ = newDigestValueDOMElem;
        }
        catch(Exception e) {
            // A ReferenceException from calculateDigestValue is rethrown as is, so its message key
            // is not wrapped in Reference.07.
            if(e instanceof ReferenceException) {
                throw (ReferenceException)e;
            }
            else {
                throw new ReferenceException("Reference.07", e);
            }
        }
    }

    // --------------------------------------------------------------------------

    /**
     *  See interface definition.
     */
    public VerifierManifest dereferenceManifest() throws ReferenceException {
        try {
            // Evaluates the reference and requires the result to be a ds:Manifest. Both failure
            // modes surface as Reference.09.
            Element manifestElem = dereferenceSpecialElement("Manifest");
            return new Manifest(manifestElem, signatureHandler_);
        }
        catch(Exception e) {
            throw new ReferenceException("Reference.09", new java.lang.Object[]{
                    "Manifest", getURI()}, e);
        }
    }

    // --------------------------------------------------------------------------

    /**
     *  See interface definition.
     */
    public Object dereferenceObject() throws ReferenceException {
        try {
            Element objectElem = dereferenceSpecialElement("Object");
            // Object here is the package class of that name; the code writes java.lang.Object in
            // full wherever it means the Java root type.
            return new Object(objectElem, transInstrDOMElem_.getOwnerDocument());
        }
        catch(Exception e) {
            throw new ReferenceException("Reference.09", new java.lang.Object[]{
                    "Object", getURI()}, e);
        }
    }

    // --------------------------------------------------------------------------

    /**
     *  See interface definition.
     */
    public VerifierSignatureProperties dereferenceSignatureProperties()
        throws ReferenceException {
        try {
            Element sigPropertiesElem = dereferenceSpecialElement("SignatureProperties");
            return new SignatureProperties(sigPropertiesElem, transInstrDOMElem_
                    .getOwnerDocument());
        }
        catch(Exception e) {
            throw new ReferenceException("Reference.09", new java.lang.Object[]{
                    "SignatureProperties", getURI()}, e);
        }
    }

    // --------------------------------------------------------------------------

    /**
     *  See interface definition.
     */
    public SignatureProperty dereferenceSignatureProperty()
        throws ReferenceException {
        try {
            Element sigPropertyElem = dereferenceSpecialElement("SignatureProperty");
            return new SignatureProperty(sigPropertyElem, transInstrDOMElem_
                    .getOwnerDocument());
        }
        catch(Exception e) {
            throw new ReferenceException("Reference.09", new java.lang.Object[]{
                    "SignatureProperty", getURI()}, e);
        }
    }

    // --------------------------------------------------------------------------

    /**
     *  Dereferences this Reference object in the context of a ds:Manifest,
     *  ds:Object, ds:SignatureProperty, and ds:SignatureProperties element
     *  (hence the name "special"), and, in case of successful dereferencing ,
     *  returns the element that it evaluates to.
     *
     * @param specialDefSigElemContext
     *            the context of the dereferencing (see above).
     * @return the dereferenced element.
     * @exception ReferenceException
     *                if the object was not successfully dereferenced or the
     *                dereferneced element is not a signature definition element
     *                of the context type.
     */
    protected Element dereferenceSpecialElement(
            String specialDefSigElemContext) throws ReferenceException {
        // Special dereferencing needs a URI. A reference without a URI attribute cannot point to a
        // sibling element, so it fails before any transform runs.
        if(uriAttr_ == null) {
            throw new ReferenceException("Reference.05");
        }

        try {
            // Passing false leaves out the final canonicalisation. The result is
            // either a NodeList or an octet stream, depending on what the last transform produces.
            java.lang.Object transformResult = processTransforms(transforms_.size(),
                    false);

            Element specialDefSigElem = null;
            boolean foundSpecialDefSigElem = false;

            if(!(transformResult instanceof InputStream)) {
                NodeList listOfDefSigElems = (NodeList)transformResult;
                // The first element in the node set with the expected xmldsig name wins. Text and
                // other non-element nodes are skipped.
                for(int i = 0; i < listOfDefSigElems.getLength(); i++) {
                    if(listOfDefSigElems.item(i) instanceof Element) {
                        foundSpecialDefSigElem = DOMUtils
                                .checkExpandedElementName(
                                        (Element)listOfDefSigElems.item(i),
                                        "http://www.w3.org/2000/09/xmldsig#",
                                        specialDefSigElemContext);
                        if(foundSpecialDefSigElem) {
                            specialDefSigElem = (Element)listOfDefSigElems
                                    .item(i);
                            break;
                        }
                    }
                }
            }
            else {
                // Parse the octet stream without validation
                specialDefSigElem = DOMUtils.createDocumentFromXMLInstance(
                        (InputStream)transformResult, null, DOMUtils.VALIDATION_NO_,
                        null, null).getDocumentElement();
                foundSpecialDefSigElem = DOMUtils.checkExpandedElementName(
                        specialDefSigElem, "http://www.w3.org/2000/09/xmldsig#",
                        specialDefSigElemContext);
            }

            // Without a match this throws Reference.10, but the catch below rewraps it as
            // Reference.09 with the cause attached.
            if(!foundSpecialDefSigElem) {
                throw new ReferenceException("Reference.10", new java.lang.Object[]{
                        specialDefSigElemContext});
            }

            return specialDefSigElem;
        }
        catch(Exception e) {
            throw new ReferenceException("Reference.09", new java.lang.Object[]{
                    specialDefSigElemContext, getURI()}, e);
        }
    }

    // --------------------------------------------------------------------------

    /**
     *  See interface definition.
     */
    public byte[] getCalculatedDigest() {
        // This returns null until a digest has been computed or set, and again after
        // verifyingInit.
        return cachedComputedDigestValue_;
    }

    // --------------------------------------------------------------------------

    /**
     *  See interface definition.
     */
    public byte[] getDigest() throws ReferenceException {
        try {
            // Reads the text of the first child of DigestValue and Base64-decodes it. A missing
            // element or a non-text first child ends up as Reference.13.
            return Utils.base64Decode(((Text)digestValueDOMElem_
                    .getFirstChild()).getNodeValue().getBytes());
        }
        catch(Exception e) {
            if(e instanceof ReferenceException) {
                throw (ReferenceException)e;
            }
            else {
                throw new ReferenceException("Reference.13", e);
            }
        }
    }

    // --------------------------------------------------------------------------

    /**
     *  See interface definition.
     */
    public DigestAlgorithm getDigestAlgorithm() {
        return digestAlgorithm_;
    }

    // --------------------------------------------------------------------------

    /**
     *  See interface definition.
     */
    public String getId() {
        // Reports null, not an empty string, when no Id attribute exists.
        return idAttr_ == null ? null : idAttr_.getValue();
    }

    // --------------------------------------------------------------------------

    /**
     *  Internally verifies the digest value in the ds:Reference element.
     *
     * @return indicates whether the digest value was successfully verified.
     * @exception ReferenceException
     *                if the static digest value could not be retrieved from the
     *                ds:Reference element, the digest value could not be
     *                calculated, or an error occured during the digest
     *                verification.
     * @see #calculateDigestValue
     */
    protected boolean internalVerifyDigest() throws ReferenceException {
        try {
            // The calculated digest comes first, so a transform failure is reported before a
            // missing or malformed DigestValue would be.
            byte[] calculatedDigest = calculateDigestValue();
            byte[] referenceDigest = Utils
                    .base64Decode(((Text)digestValueDOMElem_
                    .getFirstChild()).getNodeValue().getBytes());

            if(IXSILInit.getPrintDebugLog()) {
                IXSILInit.getDebugLogPrintStream().print(
                        "-------------------- Reference Digest Value: Start of output ");
                IXSILInit.getDebugLogPrintStream().println(
                        "-------------------");
                IXSILInit.getDebugLogPrintStream().println(
                        Utils.byteArrayToString(referenceDigest));
                IXSILInit.getDebugLogPrintStream().print(
                        "--------------------- Reference Digest Value: End of output ");
                IXSILInit.getDebugLogPrintStream().println(
                        "--------------------");
            }

            // Compares byte by byte on the decoded values. Arrays of different lengths are simply
            // unequal and throw nothing.
            return Arrays.equals(calculatedDigest, referenceDigest);
        }
        catch(Exception e) {
            if(e instanceof ReferenceException) {
                throw (ReferenceException)e;
            }
            else {
                throw new ReferenceException("Reference.08", e);
            }
        }
    }

    // --------------------------------------------------------------------------

    /**
     *  See interface definition.
     */
    public java.lang.Object processTransforms(int endPos, boolean digestInput)
        throws ReferenceException {
        try {
            // Namespace declarations are distributed over the document as it is now, also to
            // elements attached since an earlier distribution.
            signatureHandler_.distributeNSDeclarations(transInstrDOMElem_);

            return internalProcessTransforms(endPos, digestInput,
                    true);
        }
        catch(TransformInstructionException e) {
            // Only transform failures reset the pipeline state here. On success the state is left
            // for the caller to continue from.
            cachedTransformInput_ = null;
            posOfLastInvokedTransform_ = -1;
            finalC14NApplied_ = false;
            throw new ReferenceException("Reference.12", e);
        }
    }

    // --------------------------------------------------------------------------

    /**
     *  See interface definition.
     */
    public boolean refersToManifest() {
        // Each refersTo check compares the Type attribute exactly, with case kept. A missing
        // attribute gives false.
        if(typeAttr_ == null)
            return false;

        if(typeAttr_.getValue() == null)
            return false;

        return typeAttr_.getValue().equals("http://www.w3.org/2000/09/xmldsig#Manifest");
    }

    // --------------------------------------------------------------------------

    /**
     *  See interface definition.
     */
    public boolean refersToObject() {
        if(typeAttr_ == null)
            return false;

        if(typeAttr_.getValue() == null)
            return false;

        return typeAttr_.getValue().equals("http://www.w3.org/2000/09/xmldsig#Object");
    }

    // --------------------------------------------------------------------------

    /**
     *  See interface definition.
     */
    public boolean refersToSignatureProperties() {
        if(typeAttr_ == null)
            return false;

        if(typeAttr_.getValue() == null)
            return false;

        return typeAttr_.getValue().equals(
                "http://www.w3.org/2000/09/xmldsig#SignatureProperties");
    }

    // --------------------------------------------------------------------------

    /**
     *  See interface definition.
     */
    public boolean refersToSignatureProperty() {
        if(typeAttr_ == null)
            return false;

        if(typeAttr_.getValue() == null)
            return false;

        return typeAttr_.getValue()
                .equals("http://www.w3.org/2000/09/xmldsig#SignatureProperty");
    }

    // --------------------------------------------------------------------------

    /**
     *  See interface definition.
     */
    public void setCalculatedDigest(byte[] digest) {
        // Overwrites the cache that calculateDigestValue returns, so a value set here is what gets
        // encoded and verified.
        cachedComputedDigestValue_ = digest;
    }

    // --------------------------------------------------------------------------

    /**
     *  See interface definition.
     */
    public void setDigestAlgorithm(DigestAlgorithm digestAlgorithm)
        throws ReferenceException {
        Utils.checkArgForNull(digestAlgorithm, "digestAlgorithm");

        try {
            // First call: the new DigestMethod is placed before any existing DigestMethod child,
            // or appended if there is none.
            if(digestAlgorithm_ == null) {
                Element digestMethodDOMElement = DOMUtils
                        .getChildElementByTagNameNS(transInstrDOMElem_,
                                "http://www.w3.org/2000/09/xmldsig#",
                                "DigestMethod", 1);
                if(digestMethodDOMElement == null) {
                    transInstrDOMElem_.appendChild(digestAlgorithm
                            .toElement(transInstrDOMElem_
                                    .getOwnerDocument()));
                }
                else {
                    transInstrDOMElem_.insertBefore(
                            digestAlgorithm
                                    .toElement(transInstrDOMElem_
                                            .getOwnerDocument()),
                            digestMethodDOMElement);
                }
            }
            else {
                // Later calls replace the first DigestMethod child in place, so the element keeps
                // a single DigestMethod.
                Element digestMethodDOMElement = DOMUtils
                        .getChildElementByTagNameNS(transInstrDOMElem_,
                                "http://www.w3.org/2000/09/xmldsig#",
                                "DigestMethod", 1);
                transInstrDOMElem_.replaceChild(digestAlgorithm
                        .toElement(transInstrDOMElem_.getOwnerDocument()),
                        digestMethodDOMElement);
            }
            // The field is assigned only after the DOM update succeeds, so an AlgorithmException
            // leaves the previous algorithm in force.
            digestAlgorithm_ = digestAlgorithm;
            // A digest computed with the former algorithm is dropped.
            cachedComputedDigestValue_ = null;
        }
        catch(AlgorithmException e) {
            throw new ReferenceException("Reference.02", e);
        }
    }

    // --------------------------------------------------------------------------

    /**
     *  See interface definition.
     */
    public void setId(String id) {
        // Once the reference is inside a container its Id is frozen, and this call is silently
        // ignored.
        if(addedToContainer_) {
            return;
        }

        DOMUtils.setAttribute(transInstrDOMElem_, null,
                "", "Id", id);
        // A null id clears the cached attribute. Otherwise the node is read back from the element,
        // so idAttr_ tracks the DOM.
        idAttr_ = id == null ? null : transInstrDOMElem_.getAttributeNodeNS(
                null, "Id");
    }

    // --------------------------------------------------------------------------

    /**
     *  See interface definition. A digest computed from former data is dropped.
     */
    public void setExplicitData(java.lang.Object explicitData, boolean explicitDataInResult) {
        super.setExplicitData(explicitData, explicitDataInResult);
        cachedComputedDigestValue_ = null;
    }

    // --------------------------------------------------------------------------

    /**
     *  Initializes the reference in the case of use of the signing XML
     *  interface IXSIL.
     *
     * @see #verifyingInit
     */
    protected void signingInit() {
        digestValueDOMElem_ = null;
        idAttr_ = null;
        digestAlgorithm_ = null;
        addedToContainer_ = false;
        cachedComputedDigestValue_ = null;
    }

    // --------------------------------------------------------------------------

    /**
     *  See interface definition.
     */
    public boolean verifyDigest() throws ReferenceException {
        try {
            signatureHandler_.distributeNSDeclarations(transInstrDOMElem_);

            return internalVerifyDigest();
        }
        catch(Exception e) {
            cachedTransformInput_ = null;
            posOfLastInvokedTransform_ = -1;
            finalC14NApplied_ = false;

            if(e instanceof ReferenceException) {
                throw (ReferenceException)e;
            }
            else {
                throw new ReferenceException("Reference.08", e);
            }
        }
    }

    // --------------------------------------------------------------------------

    /**
     *  Initializes the verifier-reference in the case of use of the verifing
     *  XML interface IXVIL.
     *
     * @exception ReferenceException
     *                if the ds:Reference element lacks one or several elements
     *                or attributes crucial for keeping the object consistent.
     * @see #signingInit
     */
    protected void verifyingInit() throws ReferenceException {
        try {
            // Set idAttr_
            idAttr_ = transInstrDOMElem_.getAttributeNodeNS(null, "Id");

            // Set digestAlgorithm_
            Element digestMethodDOMElement = DOMUtils
                    .getChildElementByTagNameNS(transInstrDOMElem_,
                            "http://www.w3.org/2000/09/xmldsig#",
                            "DigestMethod", 1);
            String digestAlgorithmURIString = digestMethodDOMElement
                    .getAttributeNS(null, "Algorithm");
            // Builds the algorithm from the DigestMethod Algorithm URI, then hands over the whole
            // element so the algorithm can read any parameters. A missing DigestMethod fails here
            // as Reference.01.
            digestAlgorithm_ = algorithmFactory_
                    .createDigestAlgorithm(new URI(digestAlgorithmURIString));
            digestAlgorithm_.setParameters(digestMethodDOMElement);

            // Find digestValueDOMElem_
            digestValueDOMElem_ = DOMUtils.getChildElementByTagNameNS(
                    transInstrDOMElem_, "http://www.w3.org/2000/09/xmldsig#",
                    "DigestValue", 1);

            // Clearing the cache ensures verification always computes fresh instead of reusing a
            // value.
            cachedComputedDigestValue_ = null;
        }
        catch(Exception e) {
            throw new ReferenceException("Reference.01", e);
        }
    }

}
