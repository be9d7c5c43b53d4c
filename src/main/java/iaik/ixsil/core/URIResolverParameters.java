package iaik.ixsil.core;

import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.util.ExternalReferenceResolverImpl;
import iaik.ixsil.util.ExternalReferenceResolverInterface;
import iaik.ixsil.util.InternalReferenceResolverInterface;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;
import iaik.ixsil.util.XPointerReferenceResolver;

/**
 * Holds the base URI and the internal and external resolvers that TransformInstruction uses to
 * fetch reference data. The fields are read directly by classes in this package.
 */
public class URIResolverParameters {
    /**
     * The base URI used for resolving references. Initialized with a dummy URI if none
     * is given.
     */
    protected URI baseURI_;

    /**
     * Interface for resolving local (internal) references
     */
    protected InternalReferenceResolverInterface internalRefResolver_;

    /**
     * Interface for resolving external references
     */
    protected ExternalReferenceResolverInterface externalRefResolver_;

    /**
     * Creates parameter setting using <code>uriResolverParameters</code>
     * 
     * @param uriResolverParameters
     *            the parameters to copy
     */
    public URIResolverParameters(URIResolverParameters uriResolverParameters) {
        // Copies the references only, so the resolver objects are shared with the source instance.
        baseURI_ = uriResolverParameters.baseURI_;
        internalRefResolver_ = uriResolverParameters.internalRefResolver_;
        externalRefResolver_ = uriResolverParameters.externalRefResolver_;
    }

    /**
     * Creates context with default setting. Fails and throws RT exception when default
     * values cannot be used
     * 
     * @param base
     *            base URI for later use
     */
    public URIResolverParameters(URI base) {
        try {
            baseURI_ = base;
            if (baseURI_ == null) {
                // A null base is replaced with a placeholder file URI so that the external
                // resolver and URI absolutization always have a base.
                baseURI_ = new URI("file:dummy");
            }
            internalRefResolver_ = new XPointerReferenceResolver();
            externalRefResolver_ = new ExternalReferenceResolverImpl(baseURI_);
        } catch (Exception ex) {
            throw new IXSILRuntimeException("IXSILRuntime.01", ex);
        }
    }

    /**
     * Gets the base URI for resolving external references.
     * 
     * @return the current base URI
     */
    public URI getBaseURI() {
        return baseURI_;
    }

    /**
     * Returns the ExternalReferenceResolver set for external URI resolvements
     * 
     * @return resolver set or the default resolver
     */
    public ExternalReferenceResolverInterface getExternalReferenceResolver() {
        return externalRefResolver_;
    }

    /**
     * Returns the InternalReferenceResolver set for resolving references in the XML
     * document.
     * 
     * @return resolver set or the default resolver
     */
    public InternalReferenceResolverInterface getInternalReferenceResolver() {
        return internalRefResolver_;
    }

    /**
     * Sets the base URI for resolving external references. The baseURI parameter must not
     * be null
     * 
     * @param baseURI
     *            the new base URI to set
     */
    public void setBaseURI(URI baseURI) {
        Utils.checkArgForNull(baseURI, "baseURI");
        this.baseURI_ = baseURI;
        // The external resolver also keeps the base URI, so both copies are updated together. A
        // resolver set later through setExternalReferenceResolver does not receive the current
        // base automatically.
        externalRefResolver_.setBaseURI(baseURI);
    }

    /**
     * Sets the ExternalReferenceResolver for external URI resolvements
     * 
     * @param externalRefResolver
     *            new external reference resolver to be used
     */
    public void setExternalReferenceResolver(
            ExternalReferenceResolverInterface externalRefResolver) {
        Utils.checkArgForNull(externalRefResolver, "externalRefResolver");

        this.externalRefResolver_ = externalRefResolver;
    }

    /**
     * Sets the InternalReferenceResolver for resolving internal references inside the XML
     * document
     * 
     * @param internalRefResolver
     *            new internal reference resolver to be used
     */
    public void setInternalReferenceResolver(
            InternalReferenceResolverInterface internalRefResolver) {
        Utils.checkArgForNull(internalRefResolver, "internalRefResolver");

        this.internalRefResolver_ = internalRefResolver;
    }
}
