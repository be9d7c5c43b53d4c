package iaik.ixsil.core;

import iaik.ixsil.algorithms.Algorithm;
import iaik.ixsil.algorithms.AlgorithmFactory;
import iaik.ixsil.algorithms.Transform;
import iaik.ixsil.algorithms.TransformImplCanonicalXML;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.ReferenceException;
import iaik.ixsil.exceptions.TransformInstructionException;
import iaik.ixsil.exceptions.UtilsException;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Shared base for elements that carry a URI, a Type and a ds:Transforms chain. The transform chain
 * result is cached together with posOfLastInvokedTransform_: -1 means nothing is resolved yet, and
 * a value k from 0 to transforms_.size() means cachedTransformInput_ holds the output after the
 * first k transforms. A later call that asks for a position at or after k continues from the cache
 * instead of resolving again.
 */
public abstract class TransformInstruction {

    /**
     * Same meaning as the SignerReference constants: false places explicit data before the first
     * transform, true places it after the last one.
     */
    public static final boolean EXPLICITDATATYPE_RAW_ = false;
    public static final boolean EXPLICITDATATYPE_RESULT_ = true;

    /**
     * DOM Element representing this transform instruction
     */
    protected Element transInstrDOMElem_;

    /**
     * Attribute of the current reference's URI
     */
    protected Attr uriAttr_;

    /**
     * Attribute of the current reference's Type
     */
    protected Attr typeAttr_;

    /**
     * The parameters for the external and internal URI-resolvers
     */
    protected URIResolverParameters uriResolverParameters_;

    /**
     * The algorithm factory
     */
    protected AlgorithmFactory algorithmFactory_;

    /**
     * The list of transforms to be applied to the digest data
     */
    protected List transforms_;

    /**
     * The data at the current position of the transform chain (InputStream or NodeList)
     */
    protected java.lang.Object cachedTransformInput_;

    /**
     * integer indicating the number of the last processed transform in this transform
     * chain
     */
    protected int posOfLastInvokedTransform_;

    /**
     * boolean indicating whether the optional final C14N transform was appended (and
     * included in the position concept)
     */
    protected boolean finalC14NApplied_;

    /**
     * Constructs a new instance from the specified DOM element.
     * 
     * @param root
     *            DOM element that will be interpreted as a transform instruction
     * @param signatureHandler
     *            the signature handler providing resolver parameters and use case
     * @exception TransformInstructionException
     *                if any problems occur while parsing <code>root</code>
     */
    protected TransformInstruction(Element root, SignatureHandler signatureHandler)
            throws TransformInstructionException {
        // The handler's use case chooses the mode: true builds an empty instruction for signing,
        // false parses an existing element for verifying.
        uriResolverParameters_ = signatureHandler.uriResolverParameters_;
        if (signatureHandler.useCase_) {
            signingInit(root);
        } else {
            verifyingInit(root);
        }
    }

    /**
     * Variant that takes the resolver parameters and the signing/verifying mode directly instead
     * of from a handler.
     */
    protected TransformInstruction(Element root,
            URIResolverParameters uriResolverParameters, boolean isSigning)
            throws TransformInstructionException {
        uriResolverParameters_ = uriResolverParameters;

        if (isSigning) {
            signingInit(root);
        } else {
            verifyingInit(root);
        }
    }

    /**
     * Creates a ds:Transforms element in the transInstrDOMElem_ and inserts it at the
     * right position
     * 
     * @return The created ds:Transforms element
     */
    protected Element createAndInsertTransforms() {
        // The element name uses the prefix from the configuration property
        // namespacePrefix.XMLSignature, so the element is prefixed exactly as that property is
        // set.
        Element tfDOMElem = transInstrDOMElem_.getOwnerDocument().createElementNS(
                "http://www.w3.org/2000/09/xmldsig#",
                (IXSILInit.getInitProperty("namespacePrefix.XMLSignature")
                        + "Transforms"));
        // ds:Transforms must come before ds:DigestMethod and ds:DigestValue inside the reference,
        // so it is inserted before the first of those that exists, and appended only when neither
        // exists.
        Element nextElement = DOMUtils.getChildElementByTagNameNS(transInstrDOMElem_,
                "http://www.w3.org/2000/09/xmldsig#", "DigestMethod", 1);

        if (nextElement == null) { // Search for DigestValue
            nextElement = DOMUtils.getChildElementByTagNameNS(transInstrDOMElem_,
                    "http://www.w3.org/2000/09/xmldsig#", "DigestValue", 1);
        }
        if (nextElement == null) { // Both missing
            transInstrDOMElem_.appendChild(tfDOMElem);
        } else {
            transInstrDOMElem_.insertBefore(tfDOMElem, nextElement);
        }
        return tfDOMElem;
    }

    /**
     * Returns the W3C DOM Element representing this transform instruction.
     * 
     * @return the DOM element of this transform instruction
     */
    public Element getDOMElement() {
        return transInstrDOMElem_;
    }

    /**
     * Returns the explicit data if it is available as an InputStream at the requested
     * position of the transform chain, otherwise null.
     * 
     * @param explicitDataInResult
     *            false for the input of the transform chain, true for its result
     * @return stream containing the explicit data, or null
     */
    public InputStream getExplicitData(boolean explicitDataInResult) {
        // Explicit data can only be returned while the cache still sits at the point where it was
        // set: position 0 for raw data, or the end of the chain for digest input. Once further
        // transforms have run, the cache holds derived data and null is returned.
        if ((!explicitDataInResult && posOfLastInvokedTransform_ == 0)
                || (explicitDataInResult && posOfLastInvokedTransform_ == transforms_
                        .size())) {
            if (!(cachedTransformInput_ instanceof InputStream)) {
                return null;
            }
            // A copy is returned, so the cached stream stays readable for the digest
            try {
                byte[] data = Utils.readFromInputStream((InputStream) cachedTransformInput_);
                cachedTransformInput_ = new ByteArrayInputStream(data);
                return new ByteArrayInputStream(data);
            } catch (UtilsException e) {
                throw new IXSILRuntimeException("IXSILRuntime.01", e);
            }
        } else {
            return null;
        }
    }

    /**
     * Returns the array of Transform objects that this reference uses. The transform are
     * in the order in which they will be applied to the data.
     * 
     * @return array of Transform objects in the order they get applied, null if no
     *         transforms used
     */
    public Transform[] getTransforms() {
        Transform[] temp;

        // Returns null rather than an empty array, as documented in the interface.
        if (transforms_.size() == 0) { // No transforms used?
            return null;
        }
        temp = new Transform[transforms_.size()];
        for (int i = 0; i < transforms_.size(); i++) { // Create array
            temp[i] = (Transform) transforms_.get(i);
        }
        return temp;
    }

    /**
     * Returns the number of transforms that this reference uses.
     * 
     * @return the number of transforms
     */
    public int getTransformsNumber() {
        return transforms_.size();
    }

    /**
     * Returns the type attribute of this reference as a String.
     * 
     * @return the type of this reference, or null if none is specified
     */
    public String getType() {
        return (typeAttr_ == null) ? null : typeAttr_.getValue();
    }

    /**
     * Returns the uri attribute of this reference as a String.
     * 
     * @return the URI of this reference, or null if none is specified
     */
    public String getURI() {
        return (uriAttr_ == null) ? null : uriAttr_.getValue();
    }

    /**
     * Inserts the specified transform into the transform chain at the specified
     * position.
     * 
     * @param transform
     *            the transform to insert
     * @param position
     *            the position where to insert the transform (0 <= position <=
     *            getTransformsNumber())
     * @exception ReferenceException
     *                if the transform cannot be inserted
     */
    public void insertTransformAt(Transform transform, int position)
            throws ReferenceException {
        int posWithoutAddedTransform;
        Element transformsDOMElem;
        Element refNextElement;

        Utils.checkArgForNull(transform, "transform");

        // position may equal size() so that a transform can be appended at the end.
        Utils.checkArgForCondition("position",
                position < 0 || position > transforms_.size());

        posWithoutAddedTransform = transforms_.size();
        try { // Update transforms_ structure as first
            // The list is updated before the DOM so that the DOM position can be compared with the
            // old size held in posWithoutAddedTransform. A cached chain result that reaches past
            // the new transform, or was canonicalized at the end, is dropped.
            transforms_.add(position, transform);
            if (posOfLastInvokedTransform_ > position || finalC14NApplied_) {
                cachedTransformInput_ = null;
                posOfLastInvokedTransform_ = -1;
                finalC14NApplied_ = false;
            }

            // Search for Transforms element to insert into
            transformsDOMElem = DOMUtils.getChildElementByTagNameNS(transInstrDOMElem_,
                    "http://www.w3.org/2000/09/xmldsig#", "Transforms", 1);
            if (transformsDOMElem == null) {
                transformsDOMElem = createAndInsertTransforms();
            }
            // DOM indices start at 1. Inserting at list position p means placing the new element
            // before the Transform that is currently (p+1)-th; for example, inserting at 0 goes
            // before Transform #1.
            if (position < posWithoutAddedTransform) {
                refNextElement = DOMUtils.getChildElementByTagNameNS(transformsDOMElem,
                        "http://www.w3.org/2000/09/xmldsig#", "Transform", (position + 1));
                transformsDOMElem.insertBefore(transform
                        .toElement(transInstrDOMElem_.getOwnerDocument()),
                        refNextElement);
            } else {
                transformsDOMElem.appendChild(transform
                        .toElement(transInstrDOMElem_.getOwnerDocument()));
            }
        } catch (Exception ex) {
            throw new ReferenceException("TransformInstruction.02", ex);
        }
    }

    /**
     * Runs the transform chain of this reference up to the specified position, reusing
     * the cached result of previous calls where possible. If no data is cached yet, the
     * URI of the reference is resolved first.
     * 
     * @param positionOfLastIncludedTransform
     *            the number of transforms to be processed (0 <= value <= number of
     *            transforms)
     * @param addFinalITC
     *            if true and all transforms have been processed with a node set as
     *            result, a final canonical XML transform is applied
     * @param asInputStream
     *            if true and the result is an InputStream, a fresh copy of it is
     *            returned so that the cached data stays readable
     * @return the result of the processed transforms (InputStream or NodeList)
     * @exception TransformInstructionException
     *                Thrown if transform processing fails
     */
    protected java.lang.Object internalProcessTransforms(int positionOfLastIncludedTransform,
            boolean addFinalITC, boolean asInputStream)
            throws TransformInstructionException {
        // Only the upper bound is checked here; a negative value is not rejected by this check.
        Utils.checkArgForCondition("positionOfLastIncludedTransform",
                (positionOfLastIncludedTransform > transforms_.size()));

        // With no URI, processing can only continue when explicit data has set
        // posOfLastInvokedTransform_ to 0 or more; otherwise there is nothing to resolve.
        if (uriAttr_ == null && posOfLastInvokedTransform_ < 0) { // No explicit data
            // set and no URI given
            throw new TransformInstructionException("TransformInstruction.03");
        }

        // The cache cannot move backward. Reset when an earlier position is requested, or when the
        // same end position is requested without the final C14N although the cached data already
        // had it applied.
        if ((positionOfLastIncludedTransform < posOfLastInvokedTransform_)
                || ((positionOfLastIncludedTransform == posOfLastInvokedTransform_)
                        && finalC14NApplied_
                        && !addFinalITC)) {
            // Need to reprocess reference
            cachedTransformInput_ = null;
            posOfLastInvokedTransform_ = -1;
            finalC14NApplied_ = false;
        }

        try {

            URI baseURI;
            URI uri = (uriAttr_ != null ? new URI(uriAttr_.getValue()) : null);

            // Same-document references (empty URI or a fragment only) get no base URI; other URIs
            // are made absolute against the configured base URI and passed to the transforms.
            if (uri == null || uri.isEmpty() || uri.isReference()) {
                baseURI = null;
            } else {
                baseURI = URI.absolutizeURI(uriResolverParameters_.baseURI_, uri);
            }

            if (posOfLastInvokedTransform_ < 0) {
                // Resolve the transform input
                List nodeList;
                // This point is reached only when nothing is cached, and the check above
                // guarantees uriAttr_ is not null in that case.
                URI resolveURI = new URI(uriAttr_.getValue());
                Date t1;
                Date t2;

                nodeList = new ArrayList();
                // The URI attribute node itself is handed to the internal resolver as context.
                nodeList.add(uriAttr_);
                t1 = new Date();
                if (resolveURI.isEmpty() || resolveURI.isReference()) { // internal
                    // resolving
                    cachedTransformInput_ = uriResolverParameters_.internalRefResolver_
                            .resolve(resolveURI, transInstrDOMElem_.getOwnerDocument(),
                                    DOMUtils.listToNodeList(nodeList));
                } else { // external resolving
                    cachedTransformInput_ = uriResolverParameters_.externalRefResolver_
                            .resolve(resolveURI);
                }
                t2 = new Date();
                // Position 0 means the resolved data is cached and no transform has been applied
                // yet.
                posOfLastInvokedTransform_ = 0;
                // Start of Debug output ------------------------------
                if (IXSILInit.getPrintDebugLog()) {
                    String duration = new DecimalFormat("00000")
                            .format(t2.getTime() - t1.getTime());
                    IXSILInit.getDebugLogPrintStream().print(
                            "-------------------- Result of URI resolving: Start of output ");
                    IXSILInit.getDebugLogPrintStream().println(
                            "------------------");

                    if (!(cachedTransformInput_ instanceof InputStream)) { // Nodeset
                        IXSILInit.getDebugLogPrintStream().println(
                                "  Result is a XPath node set");
                        NodeList resNodeList = ((NodeList) cachedTransformInput_);
                        IXSILInit.getDebugLogPrintStream().println(
                                "  No. of nodes: " + resNodeList.getLength());
                        for (int i = 0; i < resNodeList.getLength(); i++) {
                            IXSILInit.getDebugLogPrintStream().println(
                                    "Node " + i + ":\n  Name: "
                                            + resNodeList.item(i).getNodeName()
                                            + "\n  Value: "
                                            + resNodeList.item(i).getNodeValue());
                        }
                    } else { // InputStream
                        // Reading the stream for the log uses it up, so it is replaced with an
                        // in-memory copy of the same bytes.
                        byte[] data = Utils
                                .readFromInputStream((InputStream) cachedTransformInput_);
                        IXSILInit.getDebugLogPrintStream().println(new String(data));
                        cachedTransformInput_ = new ByteArrayInputStream(data);
                    }

                    IXSILInit.getDebugLogPrintStream().print(
                            "---------- Result of URI resolving: End of output ");
                    IXSILInit.getDebugLogPrintStream().println(
                            "(Duration = " + duration + "ms) ---------");
                }
                // End of debug output --------------------------------
            }

            // Resumes from the cached position. If the requested position equals the cached one,
            // no transform runs.
            for (int i = posOfLastInvokedTransform_; i < positionOfLastIncludedTransform;
                    i++) {

                if (cachedTransformInput_ instanceof InputStream) {
                    ((Transform) transforms_.get(i)).setInput(
                            (InputStream) cachedTransformInput_, baseURI);
                } else {
                    ((Transform) transforms_.get(i)).setInput(
                            (NodeList) cachedTransformInput_, baseURI);
                }
                // Start of transform applying and result output printing -----------
                {
                    Date t1;
                    Date t2;
                    String duration;

                    t1 = new Date();
                    cachedTransformInput_ = ((Transform) transforms_.get(i))
                            .transform();
                    t2 = new Date();
                    if (IXSILInit.getPrintDebugLog()) {
                        duration = new DecimalFormat("00000").format(t2.getTime()
                                - t1.getTime());
                        String iteration = new DecimalFormat("000").format(i + 1);
                        IXSILInit.getDebugLogPrintStream().println(
                                "------------------------ " + iteration
                                        + ". Transform: Start of output -----------------------");

                        if (!(cachedTransformInput_ instanceof InputStream)) { // Nodeset
                            IXSILInit.getDebugLogPrintStream().println(
                                    "  Result is a XPath node set");
                            NodeList resNodeList = (NodeList) cachedTransformInput_;
                            IXSILInit.getDebugLogPrintStream().println(
                                    "  No. of nodes: " + resNodeList.getLength());
                            for (int j = 0; j < resNodeList.getLength(); j++) {
                                IXSILInit.getDebugLogPrintStream().println(
                                        "Node " + j + ":\n  Name: "
                                                + resNodeList.item(j).getNodeName()
                                                + "\n  Value: "
                                                + resNodeList.item(j).getNodeValue());
                            }
                        } else { // InputStream
                            byte[] data = Utils
                                    .readFromInputStream((InputStream) cachedTransformInput_);
                            IXSILInit.getDebugLogPrintStream().println(new String(data));
                            // The stream was consumed by the debug log, so a fresh copy of the
                            // bytes replaces it.
                            cachedTransformInput_ = new ByteArrayInputStream(data);
                        }

                        IXSILInit.getDebugLogPrintStream().println(
                                "--------------- " + iteration
                                        + ". Transform: End of output (Duration = "
                                        + duration + "ms) -------------");
                    }
                }
                // End of transform applying and result output printing -------------
            }
            // The cache now represents the output at the requested position, whether or not any
            // transform ran.
            posOfLastInvokedTransform_ = positionOfLastIncludedTransform;

            // A node set at the end of the chain is canonicalized implicitly
            if (posOfLastInvokedTransform_ == transforms_.size()
                    && !finalC14NApplied_
                    && addFinalITC && cachedTransformInput_ instanceof NodeList) {
                // A node set that reaches the end of the chain is turned into bytes with canonical
                // XML. The flag records that this step was applied so the check above can reset
                // the cache if the unconverted node set is asked for later.
                Transform trans = new TransformImplCanonicalXML();
                trans.setInput((NodeList) cachedTransformInput_, baseURI);

                // Start of debug block ----------------------
                Date t1;
                Date t2;
                String duration;

                t1 = new Date();
                cachedTransformInput_ = trans.transform();
                t2 = new Date();
                finalC14NApplied_ = true;
                if (IXSILInit.getPrintDebugLog()) {
                    duration = new DecimalFormat("00000").format(t2.getTime()
                            - t1.getTime());
                    IXSILInit.getDebugLogPrintStream().print(
                            "--------------------- Final C14n Transform: Start of output ");
                    IXSILInit.getDebugLogPrintStream().println(
                            "--------------------");

                    byte[] data = Utils
                            .readFromInputStream((InputStream) cachedTransformInput_);
                    IXSILInit.getDebugLogPrintStream().println(new String(data));
                    cachedTransformInput_ = new ByteArrayInputStream(data); // Reset of
                    // input

                    IXSILInit.getDebugLogPrintStream().print(
                            "------------ Final C14n Transform: End of output ");
                    IXSILInit.getDebugLogPrintStream().println(
                            "(Duration = " + duration + "ms) ----------");
                }
                // End of debug block ----------------------
            }

            // Callers receive their own stream over the same bytes, so reading the result does not
            // drain the cached stream for later calls. A node set is returned as is.
            if (asInputStream) { // Return a copy so the cached stream stays readable
                if (cachedTransformInput_ instanceof InputStream) {
                    byte[] data = Utils
                            .readFromInputStream((InputStream) cachedTransformInput_);
                    cachedTransformInput_ = new ByteArrayInputStream(data); // Reset of
                    // input
                    return new ByteArrayInputStream(data);
                } else { // Result is a node set
                    return cachedTransformInput_;
                }
            } else {
                return cachedTransformInput_;
            }
        } catch (Exception ex) {
            throw new TransformInstructionException("TransformInstruction.04", ex);
        }
    }

    /**
     * Removes the transform at the specified position. This will cause all transforms
     * after it to shift down one position.
     * 
     * @param position
     *            the position in the transform chain of the transform to be removed (0
     *            <= position < getTransformsNumber())
     */
    public void removeTransformAt(int position) {
        int sizeAfterRemoval;
        Element transformsDomElem;
        Element transformDomElem;

        Utils.checkArgForCondition("position", (position < 0)
                || (position >= transforms_.size()));

        // The size after removal; 0 means the only transform is being removed, so the now empty
        // ds:Transforms element is dropped as well.
        sizeAfterRemoval = transforms_.size() - 1;
        transforms_.remove(position);
        // A cached chain result that reaches past the removed transform is dropped.
        if (posOfLastInvokedTransform_ > position) {
            cachedTransformInput_ = null;
            posOfLastInvokedTransform_ = -1;
            finalC14NApplied_ = false;
        }
        transformsDomElem = DOMUtils.getChildElementByTagNameNS(transInstrDOMElem_,
                "http://www.w3.org/2000/09/xmldsig#", "Transforms", 1);
        if (sizeAfterRemoval == 0) { // Last transform removed
            transInstrDOMElem_.removeChild(transformsDomElem);
        } else {
            // DOM indices start at 1, so list position p is the (p+1)-th Transform element.
            transformDomElem = DOMUtils.getChildElementByTagNameNS(transformsDomElem,
                    "http://www.w3.org/2000/09/xmldsig#", "Transform", position + 1);
            transformsDomElem.removeChild(transformDomElem);
        }
    }

    /**
     * Sets the data of this reference to explicitData so it does not have to be fetched
     * by the resolver.
     * 
     * explicitDataInResult determines if the explicitData is used as final result (value
     * true) or only as input of the first transform (false)
     * 
     * @param explicitData
     *            the explicit data (an InputStream or a NodeList)
     * @param explicitDataInResult
     *            EXPLICITDATATYPE_RAW_ or EXPLICITDATATYPE_RESULT_
     */
    public void setExplicitData(java.lang.Object explicitData, boolean explicitDataInResult) {

        Utils.checkArgForNull(explicitData, "explicitData");
        Utils.checkArgForCondition("explicitData", !(explicitData instanceof InputStream)
                && !(explicitData instanceof NodeList));

        cachedTransformInput_ = explicitData;
        // Places the cache at the start of the chain (0) or at its end (size()). For example, with
        // 3 transforms and true, the data is used directly as digest input and no transforms run.
        // A transform inserted or removed before this position later drops the data.
        posOfLastInvokedTransform_ = (!explicitDataInResult) ? 0 : transforms_.size();
        finalC14NApplied_ = false;
    }

    /**
     * Sets the Type attribute of this reference to the specified URI.
     * 
     * @param type
     *            the new type URI or null if none
     */
    public void setType(URI type) {
        String typeStr = (type == null) ? null : type.toString();
        // A null value is passed through to DOMUtils.setAttribute. The attribute node is looked up
        // again afterwards so that typeAttr_ reflects the element.
        DOMUtils.setAttribute(transInstrDOMElem_, null, "", "Type", typeStr);
        typeAttr_ = transInstrDOMElem_.getAttributeNodeNS(null, "Type");
    }

    /**
     * Sets the URI attribute of this reference to the specified URI.
     * 
     * @param uri
     *            the new URI or null if none
     */
    public void setURI(URI uri) {
        String uriStr = (uri == null) ? null : uri.toString();
        // The attribute node is looked up again after the change so that uriAttr_ refers to the
        // element's current URI attribute, or null.
        DOMUtils.setAttribute(transInstrDOMElem_, null, "", "URI", uriStr);
        uriAttr_ = transInstrDOMElem_.getAttributeNodeNS(null, "URI");
        // Data resolved from the former URI is dropped.
        cachedTransformInput_ = null;
        posOfLastInvokedTransform_ = -1;
        finalC14NApplied_ = false;
    }

    /**
     * Initializes this reference according to the specified DOM element in signing mode.
     */
    protected void signingInit(Element root) {
        // Signing starts with no attributes and an empty chain. The DOM element is used as given
        // and its existing children are not parsed.
        transInstrDOMElem_ = root;

        uriAttr_ = null;
        typeAttr_ = null;
        algorithmFactory_ = null;
        transforms_ = new ArrayList();
        cachedTransformInput_ = null;
        posOfLastInvokedTransform_ = -1;
        finalC14NApplied_ = false;
    }

    /**
     * Initializes this reference according to the specified DOM element in verifying
     * mode.
     */
    protected void verifyingInit(Element root) throws TransformInstructionException {
        try {
            transInstrDOMElem_ = root;

            // Initialize URI variable
            uriAttr_ = transInstrDOMElem_.getAttributeNodeNS(null, "URI");
            typeAttr_ = transInstrDOMElem_.getAttributeNodeNS(null, "Type");
            algorithmFactory_ = AlgorithmFactory.createFactory();
            transforms_ = new ArrayList();
            Element tfsDOMElem = DOMUtils.getChildElementByTagNameNS(transInstrDOMElem_,
                    "http://www.w3.org/2000/09/xmldsig#", "Transforms", 1);
            if (tfsDOMElem != null) { // Transforms present
                Element tfDOMElem = null;
                // DOMUtils child lookups are indexed from 1. The loop ends at the first missing
                // index, so the order of Transform elements becomes the order of the chain.
                int tfDOMElemIndex = 1; // Starting at 1
                Algorithm trans;
                do {
                    tfDOMElem = DOMUtils.getChildElementByTagNameNS(tfsDOMElem,
                            "http://www.w3.org/2000/09/xmldsig#", "Transform", tfDOMElemIndex);
                    if (tfDOMElem != null) {
                        String uriStr = tfDOMElem.getAttributeNS(null, "Algorithm");
                        trans = algorithmFactory_.createTransform(new URI(uriStr));
                        // Each transform reads its own parameters from its ds:Transform element.
                        trans.setParameters(tfDOMElem);
                        transforms_.add(trans);
                        tfDOMElemIndex++;
                    }
                } while (tfDOMElem != null);
            }
            // No cached data yet
            cachedTransformInput_ = null;
            // No transforms processed yet
            posOfLastInvokedTransform_ = -1;
            // Final C14N not applied yet
            finalC14NApplied_ = false;
        } catch (Exception ex) {
            // Any failure while parsing or creating a transform is wrapped, so a partly
            // initialized instance is never returned.
            throw new TransformInstructionException("TransformInstruction.01", ex);
        }
    }

}
