package iaik.ixsil.keyinfo.keyname;

import iaik.ixsil.exceptions.KeyStoreException;

import java.security.Key;

/**
 * This class defines an abstract interface for accessing
 * a keyStore.
 * Any class accessing must implement this class.
 */

   public interface KeyStoreInterface {
   
   /** 
     * Get the key from the keyStore for the specified keyName.
     * The format of the keyName is implementation dependent.
     * @param keyName the name of the key.
     * @return the key associated for keyName or null if the might not exist.
     * @exception KeyStoreException if the keyStore has not been loaded
     * or rethrows any exception orccurred.
     */
   
   public Key getKey(String keyName) throws
   iaik.ixsil.exceptions.KeyStoreException;
   
   
   
  

}
