package iaik.ixsil.keyinfo.keyname;

import iaik.ixsil.exceptions.KeyStoreException;
import iaik.ixsil.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

/**
 * This class defines a container for a keyStore to be used by the
 * KeyProviderImplKeyName class.
 * <p>
 * The methods {@link #loadKeyStore(java.lang.String,java.lang.String,java.lang.String,java.lang.String)}, {@link #saveKeyStore(java.lang.String,java.lang.String)}, {@link #addKeyToStore(java.lang.String,java.security.Key,java.lang.String,java.security.cert.Certificate[])}, {@link #addCertToStore(java.lang.String,java.security.cert.Certificate)}, {@link #deleteEntry}, may be used to initialize a keyStore and to
 * provided for maintenance functionality offered by the
 * {@link java.security.KeyStore} class.
 * <p>
 * After the keyStore has been initialized then it can be
 * used to retrieve keys. Please see the method description for
 * the {@link #getKey(String)} method for explanation of how
 * the name translates to a key.
 * <p>
 * The behaviour for key retrieval for keys that are used to encrypt,such as:
 * <ul>
 * <li>the keys of the javax.crypto.SecretKey type.</li>
 * <li>the private keys matching a public key
 * certificate contained in a certificate
 * which is contained in the certficate chain for an alias in a keyStore.
 * The keyStore can also contain the certificates for the certification
 * authorities that issues the certificates of the owners of the private keys.</li>
 * </ul><br>
 * can be set using the {@link #setSecretKeyPassword} method.
 * This method sets the password for the keys that are used to
 * encrypt information. The method {@link #clearSecretKeyPassword} is to be used
 * when it is required to clear the memory containing the password.
 * <p> If the {@link #setSecretKeyPassword} is not called then the {@link #getKey(String)}
 * method will not be able to deliver decryption keys.
 *   
 */
public class KeyStoreImpl implements KeyStoreInterface {
  
  /**
   * The name for the default KeyStore type.
   */
  public static final String  DEFAULT_KEYSTORE_TYPE_
    = "IAIKKeyStore";
  
  /**
   * The name for the default Provider name.
   */
  public static final String  DEFAULT_PROVIDER_
   = "IAIK";
  
  
  /** The keyStore object.
   */
  protected KeyStore keyStore_;
  
  /**
   * The password for retrieving keys from the keyStore.
   */
  char[] secretKeyPassword_;
  
 /**
  * Creates a new instance suitable for initializing
  * using the {@link #loadKeyStore(java.lang.String,java.lang.String,java.lang.String,java.lang.String)} method.
  */
  public KeyStoreImpl() {
  }

  /**
   * This method adds a new certificate to the keystore.
   * The method {@link #saveKeyStore} can be called to persists the changes to disk.
   * <p>Note: If the entry already exists, it will be replaced.
   * <br> Internal Error handling:
   * <ul>
   * <li> If the alias param is null then an IllegalArgumentException is thrown.</li>
   * <li> If the certificate param is null then an IllegalArgumentException is thrown.</li>
   * <li> If the keyStore has not been initialized a KeyStoreException is thrown
   * describing this as the cause by a call to the {@link #loadKeyStore(java.lang.String,java.lang.String,java.lang.String,java.lang.String)}.</li>
   * <li> If keyStore_.setCertificateEntry(alias,certificate) throws then a KeyStoreException
   * is thrown having the exception thrown by the keyStore_.setCertificateEntry(alias,certificate) as cause.
   * <ul>
   * @param alias the alias to be used when adding the certificate to the keyStore.
   * @param cert the certificate to be added.
   * @exception iaik.ixsil.exceptions.KeyStoreException If the keyStore has not been initialized or the internal implementation
   * of {@link java.security.KeyStore#setCertificateEntry} throws a KeyStoreException. 
   *
   */
  public void addCertToStore(String alias, Certificate cert) throws
  iaik.ixsil.exceptions.KeyStoreException {
    // Every operation checks for a loaded store first. On an unloaded store a null alias therefore
    // yields KeyStore.02, not an IllegalArgumentException.
    if (keyStore_==null) {
      throw new iaik.ixsil.exceptions.KeyStoreException("KeyStore.02");
    }
    Utils.checkArgForNull(alias,"alias");
    Utils.checkArgForNull(cert,"certificate");
    
    try {
      // Changes stay in memory until saveKeyStore writes them out.
      keyStore_.setCertificateEntry(alias,cert);
    } catch (java.security.KeyStoreException kse) {
      throw new iaik.ixsil.exceptions.KeyStoreException("KeyStore.04",kse);
    }
  }
 
  /**
   * This method adds a new key to the keystore.
   * The method {@link #saveKeyStore} can be called to persists the changes to disk.
   * <p>Note: If the key is a private key, user certificate must be provided
   * (representing a valid certificate chain that should
   * be associated with the private key). If the chain is null, no chain
   * is associated to the private key.
   * If the entry already exists then it will be replaced.
   * <br> Internal Error handling:
   * <ul>
   * <li> If the alias param is null then an IllegalArgumentException is thrown.</li>
   * <li> If the key param is null then an IllegalArgumentException is thrown.</li>
   * <li> If the password param is null then an IllegalArgumentException is thrown.</li>
   * <li> If the keyStore has not been initialized a KeyStoreException is thrown
   * describing this as the cause by a call to the {@link #loadKeyStore(java.lang.String,java.lang.String,java.lang.String,java.lang.String)}.</li>
   * <li> If keyStore_.setKeyEntry(alias,certificate) throws then a KeyStoreException
   * is thrown having the exception thrown by the keyStore_.setKeyEntry(alias,certificate) as cause.
   * <ul>
   * @param alias the alias to be used when adding the key to the keyStore.
   * @param key the key to be added.
   * @param password the password used when accessing the key.
   * @param chain the certificate chain to be used for the key, if the key is a private key.
   * @exception iaik.ixsil.exceptions.KeyStoreException if the keyStore has not been initialized or the internal implementation
   * of {@link java.security.KeyStore#setKeyEntry} throws a KeyStoreException.
   *
   */
  public void addKeyToStore(String alias, java.security.Key key,String password,
   Certificate chain[]) throws iaik.ixsil.exceptions.KeyStoreException {
    if (keyStore_==null) {
      throw new iaik.ixsil.exceptions.KeyStoreException("KeyStore.02");
    }
    Utils.checkArgForNull(alias,"alias");
    Utils.checkArgForNull(key,"key");
    Utils.checkArgForNull(password,"password");
    
    try {
      // The password String is turned into a new char array on each call. A null chain is passed
      // unchanged to KeyStore.setKeyEntry.
      keyStore_.setKeyEntry(alias,key,password.toCharArray(),chain);
    } catch (java.security.KeyStoreException kse) {
      throw new iaik.ixsil.exceptions.KeyStoreException("KeyStore.05",kse);
    }
  }
  
  /**
   * This method clear the memory contining the password to be used for
   * deciphering keys from the keyStore.
   * @see #setSecretKeyPassword
   */
  public void clearSecretKeyPassword() {
    // The array is overwritten in place rather than dropped, so the password characters do not
    // stay in memory. Nothing happens when no password was ever set.
    if (secretKeyPassword_!=null) {
      for (int i=0;i<secretKeyPassword_.length;i++) {
        secretKeyPassword_[i]=0;
      }
    } 
  }
 
  /**
   * Deletes an entry from the specified keyStore.
   * The method {@link #saveKeyStore} can be called to persists the changes to disk.
   * <br> Internal Error handling:
   * <ul>
   * <li> If the alias param is null then an IllegalArgumentException is thrown.</li>
   * <li> If the keyStore has not been initialized a KeyStoreException is thrown
   * describing this as the cause by a call to the {@link #loadKeyStore(java.lang.String,java.lang.String,java.lang.String,java.lang.String)}.</li>
   * <li> If keyStore_.deleteEntry(alias) throws then a KeyStoreException
   * is thrown having the exception thrown by the keyStore_.deleteEntry(alias) as cause.
   * <ul>
   * @param alias the alias of the entry to be deleted from the keyStore.
   * @exception iaik.ixsil.exceptions.KeyStoreException If the keyStore has not been initialized or the internal implementation
   * of {@link java.security.KeyStore#deleteEntry} throws a KeyStoreException.
   *
   */
  public void deleteEntry(String alias) throws
  iaik.ixsil.exceptions.KeyStoreException {
    if (keyStore_==null) {
      throw new iaik.ixsil.exceptions.KeyStoreException("KeyStore.02");
    }
    Utils.checkArgForNull(alias,"alias");
    
    try {
      keyStore_.deleteEntry(alias);
    } catch (java.security.KeyStoreException kse) {
      throw new iaik.ixsil.exceptions.KeyStoreException("KeyStore.06",kse);
    }
  }
 
  /** 
   * Get the key from the keyStore for the specified keyName.
   * The keyName is first considered to be an alias
   * within the keyStore.
   * If the alias exists within the keyStore then if it has
   * <ul><li>
   * a certificate then return the associated <b>public</b> key.
   * </li><li>
   * no certificate then, if the
   * user has set a
   * password previously using the {@link #setSecretKeyPassword} method,
   * the key for the alias is returned, otherwise a {@link iaik.ixsil.exceptions.KeyStoreException}
   * is thrown.
   * </li></ul>
   * Otherwise, the certificates of the keyStore are retrieved in turn
   * and according to their type:
   * <ul><li>
   * X509Certificate then the subject name of the owner is compared
   * against the keyName to see if they are equal or if the keyName is
   * contained in the subject name, returning in this
   * case the associated <b>public</b> key.
   * </li><li>
   * other type of certificate then null is returned.
   * </li></ul>
   * @param keyName the name of the key.
   * @return the key associated for keyName or null if no matching key exists.
   * @exception KeyStoreException if the keyStore has not been loaded, or if the <code>keyName</code>
   * exists within the keyStore without certificate and no secret key password has been set,
   * or rethrows any exception orccurred.
   */
  public java.security.Key getKey(String keyName) throws
  iaik.ixsil.exceptions.KeyStoreException {
    if (keyStore_==null) {
      throw new iaik.ixsil.exceptions.KeyStoreException("KeyStore.02");
    }
    Utils.checkArgForNull(keyName,"keyName");
    
    java.security.Principal keyNamePrincipal = null;
    X509Certificate x509Cert = null;
    java.security.Key key = null;
    String alias = null;
    try {
       // An exact alias match takes priority over the subject search below. An alias that equals
       // some other certificate's subject therefore still resolves to its own entry.
       if(keyStore_.containsAlias(keyName)) {
         Certificate cert = keyStore_.getCertificate(keyName);
         // For entries with a certificate only the certificate's public key is returned, never a
         // private key stored under the same alias.
         if (cert!=null) {
            key = cert.getPublicKey();
         } else {
           // Without a certificate the entry is read as a key protected by the secret key
           // password. The KeyStoreException thrown when no password is set is caught below and
           // rethrown wrapped as KeyStore.08.
           if (secretKeyPassword_!=null) {
             key = keyStore_.getKey(keyName,secretKeyPassword_);
           } else {
             throw new iaik.ixsil.exceptions.KeyStoreException("Keystore.07");
           }
         }
        return key;
       } else {
         // the alias does not exist: iterate over the alias list
         // and look for a certificate whose subject matches the key name
          Enumeration aliases = keyStore_.aliases();
          while (aliases.hasMoreElements()) {
            alias = (String)aliases.nextElement();
            Certificate cert = keyStore_.getCertificate(alias);
            // Only X.509 certificates take part in the subject match. Aliases that hold another
            // certificate type or no certificate are passed over.
            if (cert instanceof X509Certificate) {
              x509Cert = (X509Certificate)cert;
              // A match is either equality with getName() or the key name occurring anywhere in
              // toString() of the subject. Example: the key name "Test" matches the subject
              // "CN=Test Signer, O=Org" as a substring. The first matching alias in enumeration
              // order wins, and that order depends on the store implementation.
              keyNamePrincipal = x509Cert.getSubjectDN();
              // first check to see if the names are equal
              if ((keyNamePrincipal.getName().equals(keyName))
                // check now if the KeyName is a substring of the 
                  // string representation of the DN
                  ||(keyNamePrincipal.toString().indexOf(keyName)>=0)) {
               key = x509Cert.getPublicKey(); 
               return key;
              }
                         
            }else {// other certificates and entries without one: go on with the next alias
              continue;
            }   
         } 
       }
    } catch (Exception e) {
      // Every exception raised during the lookup reaches the caller as KeyStore.08 with the
      // original as cause, including the KeyStoreException thrown above.
      throw new iaik.ixsil.exceptions.KeyStoreException("KeyStore.08",e);
    }
    // no matching certificate found
    return null;
  }
 
  /**
   * Load uninitialized a keyStore from disk.
   * @param name the name of the keyStore file to load. 
   * If the name value is null then the keystore is initialized as empty.
   * @param password the password to be used check the integrity of the keyStore.
   * If the password value is null then the keystore is initialized as empty.
   * @param type the type of the keyStore.If the value is null then the default is used. 
   * @param provider the provider to be used for this purpose.If the value is null then the default is used.
   * @exception KeyStoreException if the file does not exists or it fails the integrity check
   * due to password mismatch or if it does not contain a keyStore or
   * rethrows any exception occurred.
   */
  public void loadKeyStore(String name,String password,String type,String provider) throws iaik.ixsil.exceptions.KeyStoreException {
    
    // A null type or provider falls back to the IAIK defaults. If no provider is registered under
    // that name, the failure is reported as KeyStore.01.
    if (type==null) {
      type=DEFAULT_KEYSTORE_TYPE_;
    }
    if (provider==null) {
      provider=DEFAULT_PROVIDER_;
    }
    
    KeyStore keyStore = null;
    try {
      keyStore = KeyStore.getInstance(type,provider);
      // A null name or a null password gives an empty store rather than an error. A file is read
      // only when both are given.
      if (name!=null && password!=null) {
        File keyStoreFile = new File(name);
      // A missing file is an error, not an empty store. This exception is caught below and
      // rethrown as KeyStore.01 with itself as cause.
      if (keyStoreFile.exists()) {
        FileInputStream keyStoreIn = new FileInputStream(keyStoreFile);
        try {
          keyStore.load(keyStoreIn,password.toCharArray());
        } finally {
          // The stream is closed whether or not load succeeds, including when the password is
          // wrong.
          keyStoreIn.close();
        }
      } else {
         throw new iaik.ixsil.exceptions.KeyStoreException(
          "KeyStore.01");
      }
      } else {
        // load(null, null) initializes an empty in-memory store, which KeyStore requires before
        // any entry can be added.
        keyStore.load(null,null);
      }
    } catch (Exception e) {
      throw new iaik.ixsil.exceptions.KeyStoreException("KeyStore.01",e);
    }
    // keyStore_ is replaced only after a successful load, so a failed call leaves any previously
    // loaded store in use.
    keyStore_ = keyStore;
  }

  /**
   * Writes the keyStore to disk.
   * @param name the name of the file to write the keyStore.
   * @param password the password to be used protect the persisted keyStore. 
   * @exception iaik.ixsil.exceptions.KeyStoreException if the keyStore has not been initialized
   * or if writing the keyStore fails.
   */
  public void saveKeyStore(String name, String password) throws
  iaik.ixsil.exceptions.KeyStoreException {
      // Checked before the arguments, as in the other maintenance methods.
      if (keyStore_==null) {
        throw new iaik.ixsil.exceptions.KeyStoreException("KeyStore.02");
      }
      Utils.checkArgForNull(name,"name");
      Utils.checkArgForNull(password,"password");
      
      try {
        // An existing file with this name is overwritten.
        FileOutputStream fos = new FileOutputStream(name);
        try {
          keyStore_.store(fos,password.toCharArray());
        } finally {
          // The stream is closed even if storing fails. Exceptions from either step are reported
          // as KeyStore.03.
          fos.close();
        }
      } catch (Exception e) {
        throw new iaik.ixsil.exceptions.KeyStoreException("KeyStore.03",e);
      }
    
  }
  /**
   * Sets the password for retrieving a key from the keyStore.
   * @param password the password to be used to retrieve keys from the keyStore.
   */
  public void setSecretKeyPassword(String password) {
    Utils.checkArgForNull(password,"password");
    
    // toCharArray yields a new array owned by this object, so clearSecretKeyPassword can wipe it
    // without touching the caller's String.
    secretKeyPassword_=password.toCharArray();
  }

}
