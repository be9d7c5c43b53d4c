package iaik.ixsil.keyinfo;

import iaik.ixsil.core.URIResolverParameters;
import iaik.ixsil.exceptions.KeyManagerException;

import org.w3c.dom.Element;

/**
 * <p>Interface for all XML Signature KeyInfo creation
 * relevant operations of a KeyManager object.</p>
 *
 */
public interface SignerKeyManager{

    /**    
     * Gets the id of this KeyManager.
     */
    public String getId();
        

    /**            
     * Returns the KeyInfo element associated with this KeyManager.</p>
     *
     * @return The KeyInfo element that shall be filled into the
     *            signature document.
     *
     * @throws KeyManagerException
     *            if the KeyInfo element cannot be created.
     */
    public Element getKeyInfo() throws KeyManagerException;
                

    /**
     * <p>gets all the KeyProviders associated with this KeyManager.</p>
     *
     */
    public KeyProviderInterface[] getKeyProviders();

    /**
     * <p>allows to set the parameters that are passed to
     * the built-in URIResolvers.</p>
     *
     */
    public void setURIResolverParameters(URIResolverParameters uRIResolverParameters);
}
