package iaik.ixsil.core;

import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.ManifestException;
import iaik.ixsil.exceptions.SignatureHandlerException;
import iaik.ixsil.exceptions.SignerException;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;
import iaik.ixsil.util.XPathUtilsInterface;

import java.io.InputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <CODE>Signer</CODE> is the class for signing XML documents in the IXSIL package. It creates the <CODE>Signature</CODE>
 * element, either as the root of a new document or inserted at a given position of an existing document.<P>
 *
 * @see SignatureHandler
 * @see Signature
 * @see SignatureProperties
 * @see SignatureProperty
 * @see SignerSignature
 * @see SignedInfo
 * @see SignerSignedInfo
 * @see Transform
 * @see TransformInstruction
 * @see Reference
 * @see SignerReference
 * @see Manifest
 * @see SignerManifest
 * @see SignerSignatureProperties
 * @see SignerSignatureProperty
 */
public class Signer extends SignatureHandler {
    /**
     * This holds the Signature built by whichever constructor or insertSignature ran last.
     */
    protected SignerSignature signature_;

    /**
     * Creates a new <CODE>Signer</CODE> object whose <CODE>Signature</CODE> element is the document element of a new document.
     *
     * @param signatureDocBaseURI The URI passed on to the <CODE>SignatureHandler</CODE>.
     *
     * @throws SignatureHandlerException If the <CODE>Signer</CODE> object cannot be created.
     */
    public Signer(URI signatureDocBaseURI) throws SignatureHandlerException {
        super(signatureDocBaseURI);
        useCase_ = SIGNING_;

        try {
            final String nsURI = "http://www.w3.org/2000/09/xmldsig#";
            final String qName = IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + "Signature";
            
            Element elem = signatureDocOM_.createElementNS(nsURI, qName);
            final String aName = IXSILInit.getInitProperty("namespacePrefix.XMLSignature");
            final String aValue = "http://www.w3.org/2000/09/xmldsig#";
            // The prefix property is used with its trailing separator. For example, "ds:" becomes
            // the declaration "xmlns:ds" by dropping the last character, and an empty prefix
            // declares the default namespace "xmlns".
            elem.setAttributeNS("http://www.w3.org/2000/xmlns/", 
                    "".equals(aName) ? "xmlns" : "xmlns:" + aName.substring(0,aName.length() - 1), 
                    aValue);
            
            // The new element becomes the document element, so the handler's document must have no
            // root element yet.
            signatureDocOM_.appendChild(elem);

            signature_ = new Signature(elem, this);
        } catch (Exception e) {
            throw new SignerException("Signer.01",e);
        }
    }

    /**
     * Creates a new <CODE>Signer</CODE> object.
     *
     * @param is An <CODE>InputStream</CODE> with the document to sign.
     * @param signatureDocBaseURI The URI passed on to the <CODE>SignatureHandler</CODE>.
     * @param signaturePosition The position where the <CODE>Signature</CODE> element has to be inserted.
     *
     * @throws SignatureHandlerException If the <CODE>Signer</CODE> object cannot be created.
     */
    public Signer(InputStream is, URI signatureDocBaseURI, Position signaturePosition) throws SignatureHandlerException {
        this(is, signatureDocBaseURI, signaturePosition, null, null);
    }

    /**
     * Creates a new <CODE>Signer</CODE> object.
     *
     * @param is An <CODE>InputStream</CODE> with the document to sign.
     * @param signatureDocBaseURI The URI passed on to the <CODE>SignatureHandler</CODE>.
     * @param signaturePosition The position where the <CODE>Signature</CODE> element has to be inserted.
     * @param schemaLocation Passed on to the <CODE>SignatureHandler</CODE>; may be <CODE>null</CODE>.
     * @param urlSchemaMapping Passed on to the <CODE>SignatureHandler</CODE>; may be <CODE>null</CODE>.
     *
     * @throws SignatureHandlerException If the <CODE>Signer</CODE> object cannot be created.
     */
    public Signer(InputStream is, URI signatureDocBaseURI, Position signaturePosition, String schemaLocation, String urlSchemaMapping) throws SignatureHandlerException {
        super(is, signatureDocBaseURI, schemaLocation, urlSchemaMapping);
        Utils.checkArgForNull(signaturePosition, "signaturePosition");
        useCase_ = SIGNING_;
        insertSignature(signaturePosition);
    }

    /**
     * Creates a new <CODE>Signer</CODE> object and appends the <CODE>Signature</CODE> element to the given document.
     *
     * @param doc The <CODE>Document</CODE> object to use.
     * @param signatureDocBaseURI The URI passed on to the <CODE>SignatureHandler</CODE>.
     *
     * @throws SignatureHandlerException If the <CODE>Signer</CODE> object cannot be created.
     */
    public Signer(Document doc, URI signatureDocBaseURI) throws SignatureHandlerException {
        super (doc, signatureDocBaseURI);

        useCase_ = SIGNING_;

        try {
            final String nsURI = "http://www.w3.org/2000/09/xmldsig#";
            final String qName = IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + "Signature";

            Element elem = signatureDocOM_.createElementNS(nsURI, qName);
            final String aName = IXSILInit.getInitProperty("namespacePrefix.XMLSignature");
            final String aValue = "http://www.w3.org/2000/09/xmldsig#";
            elem.setAttributeNS("http://www.w3.org/2000/xmlns/", 
                    "".equals(aName) ? "xmlns" : "xmlns:" + aName.substring(0,aName.length() - 1), 
                    aValue);
            // This appends to the document node itself. If doc already has a document element, DOM
            // refuses a second root and the failure surfaces as Signer.01.
            signatureDocOM_.appendChild(elem);

            signature_ = new Signature(elem, this);
        } catch (Exception e) {
            throw new SignerException("Signer.01",e);
        }
    }

    /**
     * Creates a new <CODE>Signer</CODE> object.
     *
     * @param doc The <CODE>Document</CODE> object with the document to sign.
     * @param signatureDocBaseURI The URI passed on to the <CODE>SignatureHandler</CODE>.
     * @param signaturePosition The position where the <CODE>Signature</CODE> element has to be inserted.
     *
     * @throws SignatureHandlerException If the <CODE>Signer</CODE> object cannot be created.
     */
    public Signer(Document doc, URI signatureDocBaseURI, Position signaturePosition) throws SignatureHandlerException {
        super (doc, signatureDocBaseURI);
        Utils.checkArgForNull(signaturePosition, "signaturePosition");
        useCase_ = SIGNING_;
        insertSignature(signaturePosition);
    }

    /**
     * Creates a new <CODE>Signer</CODE> object that inserts the <CODE>Signature</CODE> element into the children of
     * <CODE>parentElem</CODE> at position <CODE>index</CODE>.
     * 
     * @param parentElem The parent <CODE>Element</CODE> of the <CODE>Signature</CODE> element to be created.
     * @param signatureDocBaseURI The URI passed on to the <CODE>SignatureHandler</CODE>.
     * @param index The child index for the insertion of the <CODE>Signature</CODE> element
     * - if -1 or the number of children, the element is appended to the list of children.
     *
     * @throws SignatureHandlerException If the <CODE>Signer</CODE> object cannot be created.
     */
    public Signer(Element parentElem, URI signatureDocBaseURI, int index) throws SignatureHandlerException {
        // parentElem is dereferenced before any null check, so a null parent fails inside super
        // rather than with an argument error.
        super(parentElem.getOwnerDocument(), signatureDocBaseURI);
        useCase_ = SIGNING_;

        insertSignature(parentElem, index);
    }

    /**
     * Creates a new <CODE>Signer</CODE> object that inserts the <CODE>Signature</CODE> element into the children of
     * <CODE>parentElem</CODE> before <CODE>nextSibling</CODE>.
     * 
     * @param parentElem The parent <CODE>Element</CODE> of the <CODE>Signature</CODE> element to be created.
     * @param signatureDocBaseURI The URI passed on to the <CODE>SignatureHandler</CODE>.
     * @param nextSibling The child of <CODE>parentElem</CODE> before which the <CODE>Signature</CODE> element is inserted.
     *
     * @throws SignatureHandlerException If the <CODE>Signer</CODE> object cannot be created.
     */
    public Signer(Element parentElem, URI signatureDocBaseURI, Node nextSibling) throws SignatureHandlerException {
        super(parentElem.getOwnerDocument(), signatureDocBaseURI);
        Utils.checkArgForNull(nextSibling, "nextSibling");
        useCase_ = SIGNING_;

        insertSignature(parentElem, nextSibling);
    }

    /**
     * Creates a <CODE>Manifest</CODE> element.
     *
     * @return The new <CODE>SignerManifest</CODE> object.
     */
    public SignerManifest createManifest() {
        try {
            final String nsURI = "http://www.w3.org/2000/09/xmldsig#";
            final String qName = IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + "Manifest";

            Element elem = signatureDocOM_.createElementNS(nsURI, qName);

            return new Manifest(elem, this);
        } catch (ManifestException e) {
            throw new IXSILRuntimeException("IXSILRuntime.01", e);
        }
    }

    /**
     * Creates an empty <CODE>SignatureProperties</CODE> object.
     *
     * @return The new <CODE>SignatureProperties</CODE> object.
     */
    public SignatureProperties createSignatureProperties() {
        return new SignatureProperties(this.signatureDocOM_, null);
    }

    /**
     * Returns the <CODE>SignerSignature</CODE> object contained in this <CODE>Signer</CODE> object.
     *
     * @return The <CODE>SignerSignature</CODE> object.
     */
    public SignerSignature getSignature() {
        return signature_;
    }

    /**
     * Inserts the <CODE>Signature</CODE> element into the element selected by the XPath expression of the position,
     * at the given offset within its list of children.
     * 
     * @param position The position where to insert the <CODE>Signature</CODE> element.
     * @throws SignatureHandlerException If something goes wrong with the <CODE>Signature</CODE> element insertion.
     */
    protected void insertSignature(Position position) throws SignatureHandlerException {
        try {
            // The root element in the source document will be the context node for evaluating the XPath expression
            XPathUtilsInterface helper = XPathUtilsInterface.getInstance();
            // The XPath is evaluated with the source document element as context; prefixes used in
            // the expression must be bound in containerXPathPrefixes_.
            helper.setupContext(position.containerXPathExpr_, signatureDocOM_.getDocumentElement(), position.containerXPathPrefixes_, null);
            Node parentElem = helper.selectElement(signatureDocOM_.getDocumentElement());

            Element elem = signatureDocOM_.createElementNS("http://www.w3.org/2000/09/xmldsig#", IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + "Signature");
            final String aName = IXSILInit.getInitProperty("namespacePrefix.XMLSignature");
            final String aValue = "http://www.w3.org/2000/09/xmldsig#";
            elem.setAttributeNS("http://www.w3.org/2000/xmlns/", 
                    "".equals(aName) ? "xmlns" : "xmlns:" + aName.substring(0,aName.length() - 1), 
                    aValue);

            NodeList list = parentElem.getChildNodes();

            signatureDocOM_.createElementNS("http://www.w3.org/2000/09/xmldsig#", IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + "Signature");

            int offset = position.containerOffset_;
            // Valid offsets run from 0 to the child count inclusive; equal to the count means
            // append. Unlike the index overload, -1 is rejected here.
            if (offset < 0 || offset > list.getLength()) {
                // The message gets the XPath expression and the bad offset.
                java.lang.Object[] params = {position.containerXPathExpr_,new Integer(offset)};
                throw new SignerException("Signer.02",params);
            }

            // For example, with 3 children, offset 1 inserts before the second child and offset 3
            // appends.
            if (offset < list.getLength())
                parentElem.insertBefore(elem, list.item(offset));
            else
                parentElem.appendChild(elem);

            signature_ = new Signature(elem, this);
        } catch (Exception e) {
            // Range errors keep their Signer.02 code; anything else, such as an XPath or DOM
            // failure, becomes Signer.03.
            if (e instanceof SignerException)
                throw (SignerException) e;
            else
                throw new SignerException("Signer.03",e);
        }
    }

    /**
     * Inserts the <CODE>Signature</CODE> element into the given parent element at the given offset within its list of children.
     * 
     * @param parentElem The parent element where to insert the <CODE>Signature</CODE> element.
     * @param offset The child index where to insert the <CODE>Signature</CODE> element; -1 or the number of children appends it.
     * 
     * @throws SignatureHandlerException If something goes wrong with the <CODE>Signature</CODE> element insertion.
     */
    protected void insertSignature(Element parentElem, int offset) throws SignatureHandlerException {
        try {
            Element elem = signatureDocOM_.createElementNS("http://www.w3.org/2000/09/xmldsig#", IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + "Signature");
            final String aName = IXSILInit.getInitProperty("namespacePrefix.XMLSignature");
            final String aValue = "http://www.w3.org/2000/09/xmldsig#";
            elem.setAttributeNS("http://www.w3.org/2000/xmlns/", 
                    "".equals(aName) ? "xmlns" : "xmlns:" + aName.substring(0,aName.length() - 1), 
                    aValue);

            NodeList list = parentElem.getChildNodes();
            signatureDocOM_.createElementNS("http://www.w3.org/2000/09/xmldsig#", IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + "Signature");

            int length = list.getLength();

            // Here -1 is allowed as "append". For example, with 2 children, -1 and 2 append, 0
            // inserts first, and -2 or 3 fail.
            if (offset < -1 || offset > length) {
                java.lang.Object[] params = {parentElem.getNodeName(), new Integer(offset)};
                throw new SignerException("Signer.02",params);
            }

            if (offset >= length || offset < 0)
                parentElem.appendChild(elem);
            else
                parentElem.insertBefore(elem, list.item(offset));

            signature_ = new Signature(elem, this);
        } catch (Exception e) {
            if (e instanceof SignerException)
                throw (SignerException)e;
            else
                throw new SignerException("Signer.03", e);
        }
    }

    /**
     * Inserts the <CODE>Signature</CODE> element into the given parent element before the given child.
     * 
     * @param parentElem The parent element where to insert the <CODE>Signature</CODE> element.
     * @param nextSibling The child of <CODE>parentElem</CODE> before which the <CODE>Signature</CODE> element is inserted.
     * 
     * @throws SignatureHandlerException If something goes wrong with the <CODE>Signature</CODE> element insertion.
     */
    protected void insertSignature(Element parentElem, Node nextSibling) throws SignatureHandlerException {
        try {
            Element elem = signatureDocOM_.createElementNS("http://www.w3.org/2000/09/xmldsig#", IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + "Signature");
            final String aName = IXSILInit.getInitProperty("namespacePrefix.XMLSignature");
            final String aValue = "http://www.w3.org/2000/09/xmldsig#";
            elem.setAttributeNS("http://www.w3.org/2000/xmlns/", 
                    "".equals(aName) ? "xmlns" : "xmlns:" + aName.substring(0,aName.length() - 1), 
                    aValue);

            signatureDocOM_.createElementNS("http://www.w3.org/2000/09/xmldsig#", IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + "Signature");

            // nextSibling must be a direct child of parentElem, or insertBefore could not place
            // the element. The check reports Signer.02 instead of a DOM error.
            if (nextSibling.getParentNode() != parentElem) {
                java.lang.Object[] params = {parentElem.getNodeName(), nextSibling.getNodeName()};
                throw new SignerException("Signer.02",params);
            }

            parentElem.insertBefore(elem,nextSibling);
            signature_ = new Signature(elem, this);
        } catch (Exception e) {
            if (e instanceof SignerException)
                throw (SignerException)e;
            else
                throw new SignerException("Signer.03", e);
        }
    }

    /**
     * Withdraws the distributed namespace declarations and returns the signature document.
     *
     * @return The signature document.
     */
    public Document toDocument() {
    	// Namespace declarations distributed during processing are withdrawn first, so the
    	// returned document is in its final form. Each call runs the withdrawal again.
    	withdrawDistributedNSDeclarations();
    	return signatureDocOM_;
    }
}
