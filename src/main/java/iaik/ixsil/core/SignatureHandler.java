package iaik.ixsil.core;

import iaik.ixsil.algorithms.Transform;
import iaik.ixsil.exceptions.SignatureHandlerException;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.ExternalReferenceResolverInterface;
import iaik.ixsil.util.InternalReferenceResolverInterface;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 *  This class provides methods necessary for the signing and verifying XML
 *  interfaces to work on the concrete object model of a signature instance (a
 *  ds:Signature element). Objects of this type are surrogates that give access
 *  to the signature object model for both the signing and the verifying XML
 *  interface.
 *
 */
abstract class SignatureHandler {
    /**
     * These match Reference's useCase_ test: true selects signing initialisation and false selects
     * verifying.
     */
    protected final static boolean SIGNING_ = true;

    protected final static boolean VERIFYING_ = false;

    protected boolean validated_;

    protected Document signatureDocOM_;

    protected URIResolverParameters uriResolverParameters_;

    protected boolean useCase_;

    /**
     * This stays null until the first distribution. It records the declarations to remove in
     * withdrawDistributedNSDeclarations.
     */
    protected List addedNSDecls_;

    // -------------------------------------------------------------------------

    /**
     *  Base constructor that creates a surrogate <code>SignatureHandler</code>
     *  and sets the parameters necessary for URI resolution during dereferences
     *  of ds:Reference elements.
     *
     * @param signatureDocBaseURI
     *            the base URI against which relative URIs to signature
     *            resources, especially URIs in ds:Reference elements, are
     *            resolved; may be null.
     * @exception SignatureHandlerException
     *                if the empty signature document could not be created.
     */
    protected SignatureHandler(URI signatureDocBaseURI)
        throws SignatureHandlerException {
        if(signatureDocBaseURI != null) {
            // A base URI, when given, must be absolute; checkArgForCondition is passed the
            // violating condition, which is true for a relative URI.
            Utils.checkArgForCondition("signatureDocBaseURI",
                    !signatureDocBaseURI.isAbsolute());
        }
        uriResolverParameters_ = new URIResolverParameters(
                signatureDocBaseURI);

        try {
            signatureDocOM_ = DOMUtils.createDocumentFromScratch();
        }
        catch(Exception e) {
            throw new SignatureHandlerException("SignatureHandler.01", e);
        }
    }

    // -------------------------------------------------------------------------

    /**
     *  Base constructor of a verifying signature handler that creates a
     *  surrogate <code>SignatureHandler</code>, a document object model
     *  representation of the XML signature instance, and sets the parameters
     *  necessary for URI resolution during dereferences of ds:Reference
     *  elements. This document object model (a DOM document) is created as
     *  follows:
     *  <ul>
     *    <li> An attempt is made to create a validating document building.
     *    <li> If the first step fails the signature object model is created
     *    without validation.
     *  </ul>
     *
     * @param signatureDocStream
     *            the stream of the object (file) containing the XML signature.
     * @param signatureDocBaseURI
     *            the base URI against which relative URIs to signature
     *            resources, especially URIs in ds:Reference elements, are
     *            resolved; may be null.
     * @param defaultSchemaLocationURI
     *            the schema location used for the validating attempt.
     * @param urlSchemaMapping
     *            the URL to schema mapping used for the validating attempt.
     * @exception SignatureHandlerException
     *                if both sub-operations were not successful in creating a
     *                signature object model.
     */
    protected SignatureHandler(InputStream signatureDocStream,
            URI signatureDocBaseURI, String defaultSchemaLocationURI,
            String urlSchemaMapping) throws SignatureHandlerException {
        Utils.checkArgForNull(signatureDocStream, "signatureDocStream");
        if(signatureDocBaseURI != null) {
            Utils.checkArgForCondition("signatureDocBaseURI",
                    !signatureDocBaseURI.isAbsolute());
        }

        Date begin = new Date();
        try {
            uriResolverParameters_ = new URIResolverParameters(
                    signatureDocBaseURI);

            // The stream is read fully into memory so that it can be parsed twice, once validating
            // and once not, since an InputStream cannot be rewound.
            byte[] signatureDocArray = Utils
                    .readFromInputStream(signatureDocStream);

            // Validating parse first, non-validating parse as fallback
            try {
                // VALIDATION_YES_ asks for a validating parse against the given schema location and
                // mapping. validated_ records whether it succeeded.
                signatureDocOM_ = DOMUtils.createDocumentFromXMLInstance(
                        new ByteArrayInputStream(signatureDocArray),
                        uriResolverParameters_.baseURI_,
                        DOMUtils.VALIDATION_YES_,
                        defaultSchemaLocationURI, urlSchemaMapping);
                validated_ = true;
            }
            catch(Exception e) {
                validated_ = false;
            }
            if(!validated_) {
                // The fallback uses VALIDATION_NO_, a non-validating parse without schema, and its
                // failure surfaces as SignatureHandler.02.
                signatureDocOM_ = DOMUtils.createDocumentFromXMLInstance(
                        new ByteArrayInputStream(signatureDocArray),
                        uriResolverParameters_.baseURI_,
                        DOMUtils.VALIDATION_NO_, null, null);
            }
        }
        catch(Exception e) {
            throw new SignatureHandlerException("SignatureHandler.02", e);
        }

        if(IXSILInit.getPrintDebugLog()) {
            Date end = new Date();
            String duration = new DecimalFormat("00000").format(end
                    .getTime()
                    - begin.getTime());
            IXSILInit.getDebugLogPrintStream()
                    .print(
                            "--------- Created signature document object model ");
            IXSILInit.getDebugLogPrintStream().println(
                    "(Duration = " + duration + "ms) ---------");
        }
    }

    // -------------------------------------------------------------------------

    /**
     *  Base constructor of a signing signature handler that creates a surrogate
     *  <code>SignatureHandler</code> based on the specified document object
     *  model representation of the XML signature instance, and sets the
     *  parameters necessary for URI resolution during dereferences of
     *  ds:Reference elements.
     *
     * @param signatureDocOM
     *            the document object model of the XML signature.
     * @param signatureDocBaseURI
     *            the base URI against which relative URIs to signature
     *            resources, especially URIs in ds:Reference elements, are
     *            resolved; may be null.
     */
    protected SignatureHandler(Document signatureDocOM,
            URI signatureDocBaseURI) {
        Utils.checkArgForNull(signatureDocOM, "signatureDocOM");
        if(signatureDocBaseURI != null) {
            Utils.checkArgForCondition("signatureDocBaseURI",
                    !signatureDocBaseURI.isAbsolute());
        }

        signatureDocOM_ = signatureDocOM;
        // A caller-supplied DOM is marked validated without checking it.
        validated_ = true;
        uriResolverParameters_ = new URIResolverParameters(
                signatureDocBaseURI);
    }

    // -------------------------------------------------------------------------

    /**
     *  Returns the external URI resolver currently associated with the
     *  <code>SignatureHandler</code>.
     *
     * @return the external URI resolver currently set for this <code>SignatureHandler</code>
     *         object; may be null.
     * @see #setExternalRefResolver
     */
    public ExternalReferenceResolverInterface getExternalRefResolver() {
        return uriResolverParameters_.externalRefResolver_;
    }

    // -------------------------------------------------------------------------

    /**
     *  Returns the internal URI resolver currenty associated with the
     *  <code>SignatureHandler</code>.
     *
     * @return the internal URI resolver currently set for this <code>SignatureHandler</code>
     *         object; may be null.
     * @see #setInternalRefResolver
     */
    public InternalReferenceResolverInterface getInternalRefResolver() {
        return uriResolverParameters_.internalRefResolver_;
    }

    // -------------------------------------------------------------------------

    /**
     *  Sets the external URI resolver for the <code>SignatureHandler</code>.
     *
     * @param externalRefResolver
     *            the external URI resolver to set.
     * @see #getExternalRefResolver
     */
    public void setExternalRefResolver(
            ExternalReferenceResolverInterface externalRefResolver) {
        Utils
                .checkArgForNull(externalRefResolver, "externalRefResolver");
        uriResolverParameters_.externalRefResolver_ = externalRefResolver;
    }

    // -------------------------------------------------------------------------

    /**
     *  Sets the internal URI resolver for the <code>SignatureHandler</code>.
     *
     * @param internalRefResolver
     *            the internal URI resolver to set.
     * @see #getInternalRefResolver
     */
    public void setInternalRefResolver(
            InternalReferenceResolverInterface internalRefResolver) {
        Utils
                .checkArgForNull(internalRefResolver, "internalRefResolver");
        uriResolverParameters_.internalRefResolver_ = internalRefResolver;
    }

    // -------------------------------------------------------------------------

    /**
     *  Distributes the namespace declarations over the document holding the
     *  element as it is now, and records the added ones for
     *  {@link #withdrawDistributedNSDeclarations()}. Elements that already
     *  carry a distributed declaration get no second one.
     *
     * @param elem an element of the signature document.
     */
    protected void distributeNSDeclarations(Element elem) {
        List added = Transform.distributeNSDeclarations(elem, true);
        if(addedNSDecls_ == null) {
            addedNSDecls_ = added;
        } else {
            addedNSDecls_.addAll(added);
        }
    }

    // -------------------------------------------------------------------------

    /**
     *  Withdraws namespace declarations that were added by the IXSIL API to the
     *  document object model representation of the signature, and were not
     *  present in the original object model.
     *
     */
    public void withdrawDistributedNSDeclarations() {
        // Nothing is withdrawn if no declarations were distributed or the document has no root. In
        // the second case the list is kept for a later call.
        if(addedNSDecls_ != null) {
            Element signatureDocElem = signatureDocOM_.getDocumentElement();
            if(signatureDocElem != null) {
                Transform.withdrawDistributedNSDeclarations(
                        signatureDocElem, addedNSDecls_);
                addedNSDecls_ = null;
            }
        }
    }

}
