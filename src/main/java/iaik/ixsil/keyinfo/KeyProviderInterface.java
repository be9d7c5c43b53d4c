package iaik.ixsil.keyinfo;

import iaik.ixsil.core.URIResolverParameters;
import iaik.ixsil.exceptions.KeyProviderException;

import java.security.Key;

import org.w3c.dom.Element;

/**
 * <p>Defines interfaces for a KeyProvider of an IXSIL application.</p>
 *
 * <p>A KeyProvider abstracts mechanisms for delivery of verification
 * key material.
 *
 */
public interface KeyProviderInterface {
    // ------------------------------------------------------------------------   
    // methods to be used during signing or verifying a signature:
    // (getKeyInfoSubelements is a signing method)
    // ------------------------------------------------------------------------   

    /**
     * Knows about its internal structure (the KeyInfo subelements).
     * Call this during signing xml signature documents.
     *   
     * @return array of Element that contain the KeyInfo subelements
     *         which must be placed into the KeyInfo element.
     */
    public Element[] getKeyInfoSubelements() throws KeyProviderException;

    // ------------------------------------------------------------------------   
    // methods to be used during verifying a signature:
    // ------------------------------------------------------------------------   
    /**
     * Returns the key that this KeyProvider refers to.
     *   
     * @return the Key
     *
     * @throws KeyProviderException
     */
    public Key getVerifierKey() throws KeyProviderException;

    
    // ------------------------------------------------------------------------   
    // helper methods to be used before signing or verifying a signature:
    // ------------------------------------------------------------------------   

    /**
     * <p>The <em>keyInfoSubelements</em> are subelements of the KeyInfo element.
     *    This KeyProvider is responsible for the semantics of
     *    these subelements.</p>
     *
     * @param keyInfoSubelements
     *          KeyInfo subelements 
     *          which had been parsed from a signature document.
     *
     * @throws KeyProviderException
     */
    public void setKeyInfoSubelements(Element[] keyInfoSubelements) throws KeyProviderException;



    /**
     * <p>sets the URIResolverParameters used when resolving
     * URIs contained in the KeyInfo subelements.<p>
     *
     * @param uRIResolverParameters  The URIResolverParameters.
     */
    public void setURIResolverParameters(URIResolverParameters uRIResolverParameters);
}
