package iaik.ixsil.keyinfo.keyname;

import iaik.ixsil.core.URIResolverParameters;
import iaik.ixsil.exceptions.KeyProviderException;
import iaik.ixsil.exceptions.KeyStoreException;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.keyinfo.KeyProviderInterface;
import iaik.ixsil.util.Utils;

import java.security.Key;
import java.security.PublicKey;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * This class is used to provide the key needed to verify the signature using
 * the KeyName child element of the KeyInfo element.
 * <p>
 * <br>This class can be used either for
 * <br>- KeyInfo generation
 * <br>or
 * <br>- key extraction.
 * <p>
 * <br>The first one is done through a specific method that creates an Element
 * array containing the KeyName Element. The Document used by this call is
 * the one passed to the constructor {@link #KeyProviderImplKeyName(Document)}.
 *    
 * <p>
 * In this case, the structure that holds the name of the key 
 * is initialized with a call to the method {@link #setKeyName(String)}.
 * No keys are extracted in this case.
 * <p>
 * <br>The second one is done through the following sequence of method calls:
 * <br>- {@link #KeyProviderImplKeyName()}.
 * <br>- {@link #setKeyInfoSubelements(Element[])}.
 * <br>- {@link #getVerifierKey()}.
 * The first element of the Element array passed to the method {@link #setKeyInfoSubelements(Element[])} 
 * must be the KeyName element.
 * <p>
 * @see iaik.ixsil.exceptions.KeyProviderException
 *
 **/
public class KeyProviderImplKeyName implements KeyProviderInterface {
  
  // Attributes

  /**
   * The document to be used to create DOM elements
   * when generating a KeyInfo Element
   **/
  protected Document signatureDOMDoc_;
  
  /**
   * The name of the key to be delivered.
   **/
  protected String keyName_;
  
  /**
   * The object for accessing the key store.
   **/
  protected KeyStoreInterface keyStore_;
  
  /**
   * The key for verifying the signature.
   **/
  protected Key verifierKey_;
  
/**
 * This constructor is to be used only for parsing.
 * If {@link #setKeyStore} is not called before {@link #getVerifierKey()},
 * the default key store implementation is used.
 */
  public KeyProviderImplKeyName() {
  }
  
  /**
   * This constructor is to be used only for generating.
   * Please note the
   * {@link #setKeyName} must be called <b>before</b> a call to
   * {@link #getKeyInfoSubelements}.
   * @param signatureDOMDoc the document used to create
   * every DOM element upon calls to {@link #getKeyInfoSubelements}.
   * If null then an IllegalArgumentException is thrown.
   */
  public KeyProviderImplKeyName(Document signatureDOMDoc) {
    // A null document is rejected here, so signatureDOMDoc_ is non-null only on instances built
    // for generation. getKeyInfoSubelements uses that to tell the two modes apart.
    Utils.checkArgForNull(signatureDOMDoc,"signatureDOMDoc");
    
    signatureDOMDoc_ = signatureDOMDoc;
   
  }

  /**
   * Gets the KeyName Element for the KeyInfo element of the signature.
   * This method can be called immediately after the
   * {@link #KeyProviderImplKeyName(Document)}
   *  constructor and a call to {@link #setKeyName}
   * if the KeyProvider class is to be used for generating the key.
   * @return the Element array containing the KeyName element.
   * If the key name is not set then the Element array is empty.
   * @exception KeyProviderException if no document was passed to the constructor.
   */
  public Element[] getKeyInfoSubelements() throws KeyProviderException  {
    
    // The parsing constructor leaves the document null, so generation on such an instance fails
    // here rather than with a NullPointerException further down.
    if (signatureDOMDoc_==null) {
      throw new KeyProviderException("KeyProvider.12");
    }
    if (keyName_!=null) {
      // The namespace URI is fixed to the XML Signature namespace. The qualified name is the
      // configured prefix followed directly by KeyName, so any separator has to be part of the
      // prefix value.
      Element keyNameElem = signatureDOMDoc_.createElementNS(
        "http://www.w3.org/2000/09/xmldsig#",
        IXSILInit.getInitProperty("namespacePrefix.XMLSignature")+"KeyName");
      Text keyName = signatureDOMDoc_.createTextNode(keyName_);
      keyNameElem.appendChild(keyName);
      return new Element[] {keyNameElem};
    } else {
      // no key name set: return an empty array
      return new Element[]{};
    }

  }
  
  /**
   * Gets the key for verifying the signature.
   * This method must be called only after a sequence of calls:
   * <br>- {@link #KeyProviderImplKeyName()}.
   * <br>- {@link #setKeyInfoSubelements(Element[])}.
   * <br>If no key store was set with {@link #setKeyStore(KeyStoreInterface)}, the
   * default key store implementation given by the key manager properties is instantiated.
   * @return the key for verifying the signature. The method
   * returns the key set with {@link #setVerifierKey} or retrieved earlier,
   * otherwise the key retrieved using
   * {@link KeyStoreInterface#getKey(String)} for the key name.
   * If the key name was not set or the method
   * {@link KeyStoreInterface#getKey(String)} does not deliver a key
   * then a {@link KeyProviderException} is thrown.
   * A KeyProviderException is also thrown if the default key store cannot be
   * instantiated or if the method {@link KeyStoreInterface#getKey(String)} throws.
   */
  public Key getVerifierKey() throws KeyProviderException {

    // A key name is required even when a key was already supplied through setVerifierKey, because
    // this check comes before the cached key is looked at.
    if (keyName_==null) {
      throw new KeyProviderException("KeyProvider.24");
    }
    // if no key has been obtained and no key store instance exists try and 
    // instantiate the specified default key store
    // otherwise report an exception
    if (keyStore_==null && verifierKey_==null) {
      // The default store is created only when neither a store nor a key was set. Its class name
      // comes from the key manager properties, and the class needs a public no-argument
      // constructor. Any failure is reported as KeyProvider.22, including a missing property or a
      // class that does not implement KeyStoreInterface.
      try {
        keyStore_ = (KeyStoreInterface)Class.forName(
        IXSILInit.getKeyManagerProperty(
        "KeyProviderImplKeyName.KeyStoreDefaultImplementingClass")).newInstance();  
      } catch (Exception e) {
          throw new KeyProviderException("KeyProvider.22",e);
      }
    }

    // a key has not been obtained already
    // use the key store for retrieving the key.
    if (verifierKey_==null) {
      // Once obtained, the key is cached in verifierKey_. Later calls return it without asking the
      // store again, even if the key name has changed in between.
      try {
        verifierKey_ = keyStore_.getKey(keyName_);
        // A null result from the store means no match. This exception is not a KeyStoreException,
        // so it leaves the method directly rather than through the catch below.
        if (verifierKey_==null) {
          throw new KeyProviderException("KeyProvider.23");
        }
      } catch (iaik.ixsil.exceptions.KeyStoreException kse) {
        throw new KeyProviderException("KeyProvider.23",kse);
      }
    }     
    return verifierKey_;
  }
  
  /**
   * Extracts the key name.
   * This method must be called only after a {@link #KeyProviderImplKeyName()} call.
   * @param keyNameSubelements must contain the KeyName element as first element, otherwise an
   * IllegalArgumentException is thrown if it is null or empty.
   */
  public void setKeyInfoSubelements(Element[] keyNameSubelements) throws
    KeyProviderException 
  {
    // Null and empty arrays are rejected. Only the first element is read; any further elements are
    // ignored.
    Utils.checkArgForNull(keyNameSubelements,"keyNameSubelements");
    Utils.checkArgForCondition("keyNameSubelements",keyNameSubelements.length<1);
    // An empty KeyName element has no child node, and the error names the element's node name.
    if (keyNameSubelements[0].getFirstChild()==null) {
      throw new KeyProviderException("KeyProvider.03",new Object[]{keyNameSubelements[0].getNodeName()});
    }
    // Surrounding whitespace is removed, so indentation inside the element does not become part of
    // the name. A key cached by an earlier getVerifierKey call is kept.
    keyName_ = keyNameSubelements[0].getFirstChild().getNodeValue().trim();
  }
  
  /**
   * Sets the name of the key to be delivered by the method {@link #getKeyInfoSubelements}.
   * @param keyName the name used for the key if not null otherwise an IllegalArgumentException is thrown.
   */
   public void setKeyName(String keyName) {
    Utils.checkArgForNull(keyName,"keyName");
   
    keyName_=keyName;
  }
  
  /**
   * Sets the KeyStore instance to be used in conjunction with this KeyProvider.
   * @param keyStore the KeyStore instance to be used if not null, otherwise an IllegalArgumentException is thrown.
   */
  public void setKeyStore(KeyStoreInterface keyStore) {
    Utils.checkArgForNull(keyStore,"keyStore");
   
    keyStore_=keyStore;
  }

 /**
  * Parameters ignored for this key provider implementation.
  */
  public void setURIResolverParameters(URIResolverParameters urip) {
    // ignored for this key provider implemenation
  }
  
  /**
   * Sets the key for verifying the signature.
   * @param verifierKey the key to be used for verifying the signature.
   * This key must be a public key - otherwise an IllegalArgumentException is thrown.
   */
  public void setVerifierKey(Key verifierKey) {
    // A null key fails the instanceof test as well, so null is rejected together with private and
    // secret keys.
    Utils.checkArgForCondition("verifierKey",!(verifierKey instanceof PublicKey));
    
    verifierKey_ = verifierKey;
  }
}
