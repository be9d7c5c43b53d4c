package iaik.ixsil.keyinfo;

import iaik.ixsil.core.URIResolverParameters;
import iaik.ixsil.exceptions.KeyManagerException;

import java.security.Key;

import org.w3c.dom.Element;

/**
 * <p>Interface for all XML Signature KeyInfo verification
 * relevant operations of a KeyManager object.</p>
 *
 */
public interface VerifierKeyManager{

    /**    
     * <p>gets the id of this KeyManager.</p>
     */
    public String getId();
        

               
    /**
     * <p>Returns the verifier Key determined by the KeyInfo element set.</P>
     *
     * @throws KeyManagerException
     *            KeyManagerException
     */
    public Key getVerifierKey() throws KeyManagerException;
                
    /**
     * <p>This method sets the KeyInfo element from which
     *	the key information is taken</p>
     *
     * @param keyInfo
     *         The value of the KeyInfo element to be given to the keyManager
     *
     * @throws KeyManagerException
     *            in case the KeyInfo element cannot be processed.
     **/
    public void setKeyInfo(Element keyInfo) throws KeyManagerException;

    /**
     * <p>gets the the currently used KeyProviderInterface for
     * verifying a signature (which depends on the value set
     * with <code>setKeyInfo</code>).</p>
     *
     * @return <p>the KeyProviderInterface.</p>
     */
    public KeyProviderInterface getKeyProvider();
    
    
    /**
     * <p>gets all the KeyProviders associated with this KeyManager.</p>
     */
    public KeyProviderInterface[] getKeyProviders();
               
    /**
     * <p>allows to set the parameters that are passed to
     * the built-in URIResolvers.<p>
     *
     */
    public void setURIResolverParameters(URIResolverParameters uRIResolverParameters);
}
