package iaik.ixsil.keyinfo;

import iaik.ixsil.core.URIResolverParameters;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.InitException;
import iaik.ixsil.exceptions.KeyManagerException;
import iaik.ixsil.exceptions.KeyProviderException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import java.security.Key;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * <h2>Implementation of the VerifierKeyManager and SignerKeyManager interfaces</h2>
 */
public class KeyManagerImpl implements VerifierKeyManager,SignerKeyManager{

    /**
     * Id of the KeyInfo element.
     */
    protected String id_;

    /**
     * The KeyProviders (KeyProviderInterface) of this KeyManager.
     */
    protected Vector keyProviders_= new Vector();

    /**
     * Signature document.
     */
    protected Document signatureDOMDoc_;

    /**
     * A URIResolverParameters object which is passed
     * to all KeyProviders created by this KeyManager.
     */
    protected URIResolverParameters uRIResolverParameters_;
              
                      
    /**
     * The KeyProvider which delivered the verifier key.
     */
    protected KeyProviderInterface keyProvider_;

    /**
     * Default constructor.
     */
    public KeyManagerImpl() {
    }

    /**
     * Constructor with explicit parameters.
     *
     * @param signatureDOMDoc
     *            owner document for the KeyInfo element.
     */
    public KeyManagerImpl( Document signatureDOMDoc) {
        // The no-argument constructor leaves signatureDOMDoc_ null, and getKeyInfo then needs a
        // document, so only this constructor suits signing.
        this();
        Utils.checkArgForNull(signatureDOMDoc,"signatureDOMDoc");
        signatureDOMDoc_=signatureDOMDoc;
    }


        

    /**
     * <p>adds a KeyProvider (a Class implementing the
     * KeyProviderInterface) to this KeyManager.
     *
     * <p>For KeyManagers which are used for verifying signatures,
     * this adds a key retrieval 'method' to the list of providers
     * tried by <code>getVerifierKey</code>.
     * <p>For signers, the KeyInfo subelements of the KeyProvider
     * are placed into the KeyInfo element.
     *
     * @param  kpi
     *         The KeyProvider to be added.
     */
    public void addKeyProvider(KeyProviderInterface kpi) {
        // Providers are kept in insertion order, and that order sets both the KeyInfo child order
        // and the lookup order in getVerifierKey. Adding the same instance twice keeps two
        // entries.
        Utils.checkArgForNull(kpi,"keyProvider");
        keyProviders_.add(kpi);
    }

            

    /**
     * <p>Gets the id of this KeyManager;</p>
     *
     */
    public String getId() {
        return id_;
    }


    /**      
     * Returns the KeyInfo element associated with this KeyManager.
     *
     * <p>getKeyInfo returns the subelements provided by every KeyProvider
     * that is associated with this keyManager.
     * In doing this, KeyInfo information from all
     * KeyProviders associated with this keyManager is
     * gathered.
     * <p>This information is wrapped by a
     * newly created KeyInfo element in
     * the namespace "http://www.w3.org/2000/09/xmldsig#".
     *
     * @return the KeyInfo element, or null if it has no subelements.
     *
     * @throws KeyManagerException
     *            if a KeyProvider fails to deliver its subelements.
     */
    public Element getKeyInfo() throws KeyManagerException {
        int i=0;
        try {
            // The prefix comes from the init property and is glued directly before the local name,
            // so the configured value must already carry its colon (or be empty).
            Element keyInfo = signatureDOMDoc_.createElementNS("http://www.w3.org/2000/09/xmldsig#",
                    IXSILInit.getInitProperty("namespacePrefix.XMLSignature")+
                    "KeyInfo");
            // An absent id writes no Id attribute, because setKeyInfo turns an empty attribute
            // into null.
            if (id_ != null) {
                keyInfo.setAttributeNS(null, "Id", id_);
            }
            // i stays declared outside the try so the catch block can report which provider
            // failed.
            for(i = 0; i < keyProviders_.size(); i++){
                KeyProviderInterface kpi=(KeyProviderInterface)keyProviders_.get(i);
                Element[] keyInfoSubElements=kpi.getKeyInfoSubelements();
                for(int j = 0; j < keyInfoSubElements.length; j++){
                    // Subelements are appended to this KeyInfo as returned, so a provider must
                    // give elements owned by signatureDOMDoc_.
                    keyInfo.appendChild(keyInfoSubElements[j]);
                }
            }
            // Providers that return empty arrays, or an empty provider list, give null rather than
            // an empty KeyInfo element.
            if(keyInfo.getChildNodes().getLength() == 0){
                    return null;
            }
            return keyInfo;
        }
        catch(KeyProviderException e) {
            // The reported index is 1-based: a failure in the first provider (i = 0) reports 1.
            Object[] parameters = {new Integer(i+1)};
            throw new KeyManagerException("KeyManager.05",
                                             parameters,
                                             e);
        }
    }


    /**      
     * <p>Gets the KeyProvider which delivered the last verifier key.</p>
     */
    public KeyProviderInterface getKeyProvider() {
        return keyProvider_;
    }
        
    /**      
     * <p>Gets all the KeyProviders associated with this KeyManager.</p>
     *
     * @return  An array of KeyProviderInterface in the order they were added,
     *          or null if no KeyProviders are available.
     */
    public KeyProviderInterface[] getKeyProviders() {
        // This returns null, not an empty array, when no provider is registered, so callers must
        // check for null.
        if(keyProviders_.size() == 0){
            return null;
        }
        // The result is a fresh array, so changing it does not change this manager's list.
        KeyProviderInterface[] kpis = new KeyProviderInterface[keyProviders_.size()];
        for(int j = 0; j < keyProviders_.size(); j++){
            kpis[j] = (KeyProviderInterface)keyProviders_.get(j);
        }
        return kpis;
    }

    /**
     * This builds the property key with at least two digits. For example, 1 gives "Subelement.01",
     * 12 gives "Subelement.12", and 100 gives "Subelement.100".
     */
    protected String getSubelementName(int i) throws InitException{
        final String subelement="Subelement.";
        String formatString="00";
        NumberFormat numberFormat = new DecimalFormat(formatString); 
        return IXSILInit.getKeyManagerProperty(subelement
                                               +numberFormat.format(i)
                                               );
    }
    
    /** 
     * <p>returns the raw key for verifying a signature.</p>
     *   
     * <p>The KeyProviders associated with this KeyManager are tried
     * in the order they were added; the key of the first one which
     * delivers a key is returned.
     *
     * @return a Verifier Key
     *
     * @throws KeyManagerException
     *             if no KeyProvider is available or none of them
     *             delivers a key.
     */
    public Key getVerifierKey() throws KeyManagerException {
        // An empty list gets its own message, "KeyManager.03", which keeps it apart from the case
        // where every provider failed.
        if(keyProviders_.size()==0){
            throw new KeyManagerException("KeyManager.03");
        }
        // The first provider that returns without throwing wins, even if the key it returns is
        // null. Later providers are not consulted.
        for(int i = 0; i < keyProviders_.size(); i++){
            try{
                KeyProviderInterface kpi=(KeyProviderInterface)keyProviders_.get(i);
                Key verifierKey=kpi.getVerifierKey();
                // keyProvider_ is recorded only on success, so after a full failure it still holds
                // the provider from an earlier successful call.
                keyProvider_ = kpi;
                return verifierKey;
            }
            catch (Exception e){
                if (IXSILInit.getPrintDebugLog()) {
                        e.printStackTrace();
                    }
                continue;
            }
        }
        throw new KeyManagerException("KeyManager.04");
    }



    /**
     * <p>removes a KeyProvider (a Class implementing the
     * KeyProviderInterface) from this KeyManager.
     *
     * @param  kpi
     *         The KeyProvider to be removed
     */
    public void removeKeyProvider(KeyProviderInterface kpi) {
        Utils.checkArgForNull(kpi,"keyProvider");
        // Removes only the first entry equal to kpi. Removing an unknown provider does nothing.
        keyProviders_.remove(kpi);
    }

    /**
     * <p>Sets the id of this KeyManager</p>
     *
     * @param  id
     *     a String containing the Id of this KeyManager;
     *     null resets the id of this object.
     */
    public void setId(String id) {
        id_ = id;
    }

    /**                        
     * <p>fills this KeyManager with properties from the parameter keyInfo.</p>
     * All <em> subelements</em> of keyInfo that contain information from
     * which key values can be deduced (KeyResolvable subelements),
     * are added to correspondingly initialized KeyProviders.
     * Which subelements are handled that way is determined by 
     * the KeyManager property entries <code>Subelement.NN</code>.
     *
     * @param  keyInfo
     *         The KeyInfo Element
     *
     */
    public void setKeyInfo(Element keyInfo) throws KeyManagerException {
        try{
            // getAttributeNS returns an empty string when the attribute is absent, which the next
            // line maps to null.
            id_=keyInfo.getAttributeNS(null,"Id");
            if("".equals(id_)) id_=null; //empty String IS NO VALID ID
            // Property entries are numbered from 1, and scanning stops at the first missing
            // number. With 01 and 03 configured but no 02, entry 03 is never read.
            int i=1;
            String subelementName=getSubelementName(i);
            while(subelementName != null){
                //subelementName is of the form <namespaceURI:localName>
                String nsPrefix=subelementName.substring(0,subelementName.lastIndexOf(':'));
                String localName=subelementName.substring(subelementName.lastIndexOf(':')+1);
                // Occurrences are counted from 1. A configured name with no matching child is
                // skipped and creates no provider.
                Element nextChildElement= DOMUtils.getChildElementByTagNameNS(
                                               keyInfo,
                                               nsPrefix,
                                               localName,1);
                if(nextChildElement != null){
                    String keyProviderClassName
                         =IXSILInit.getKeyManagerProperty(subelementName);
                    if(keyProviderClassName == null){
                        //no KeyProvider class configured for this subelement
                        Object[] parameters = {subelementName};
                        throw new KeyManagerException(
                                   "KeyManager.01",parameters);
                    }
                    //now collect subelements with the same name into a Vector
                    Vector subelements=new Vector();
                    // Occurrence 1 was already fetched above, so collection continues at 2. All
                    // same-named children go to one provider, in document order.
                    int occurrence=2;
                    do {
                        subelements.add(nextChildElement);
                        nextChildElement=DOMUtils.getChildElementByTagNameNS(
                                               keyInfo,
                                               nsPrefix,
                                               localName,occurrence++);
                    } 
                    while(nextChildElement != null);
                    //create KeyProvider
                    KeyProviderInterface keyProvider
                        =(KeyProviderInterface)Class.forName(keyProviderClassName).newInstance(); 
                    // This must be set before setKeyInfoSubelements, because providers that
                    // resolve URIs may need these parameters while parsing. If it is never set,
                    // the field is null here.
                    keyProvider.setURIResolverParameters(uRIResolverParameters_);
                    Element[] subelementsArray=new Element[subelements.size()];
                    for(int j=0;j<subelements.size();j++){
                        subelementsArray[j]=(Element) subelements.get(j);
                    }
                    keyProvider.setKeyInfoSubelements(subelementsArray);    
                    //add KeyProvider to KeyManager 
                    keyProviders_.add(keyProvider);
                }   
                i++; //next Property entry               
                subelementName=getSubelementName(i);
            }
        }
        catch(Exception e){
            // KeyManagerException passes through unchanged. Everything else, including class
            // loading and provider errors, is wrapped as "KeyManager.02".
            if (e instanceof KeyManagerException) throw (KeyManagerException) e;
            throw new KeyManagerException(
                    "KeyManager.02",e);
        }   
    }
               

    /**                        
     * <p>allows to set the parameters that are passed to
     * the built-in URIResolvers.</p>
     *
     */
    public void setURIResolverParameters(URIResolverParameters uRIResolverParameters){
        // null does not clear the parameters. It installs a default parameters object built on a
        // placeholder file URI, so providers never receive null from this setter.
        if(uRIResolverParameters==null){
            try {
                uRIResolverParameters_ = new  URIResolverParameters(
                                         new URI("file:dummy")
                                         );
            }
            catch(URIException e){
                // This URI is a constant, so a URIException here is treated as unexpected and
                // rethrown unchecked.
                throw new IXSILRuntimeException("IXSILRuntime.01",e);
            }
        }
        else {
            uRIResolverParameters_ = uRIResolverParameters;
        }
    }
}
