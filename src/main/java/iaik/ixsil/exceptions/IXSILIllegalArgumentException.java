package iaik.ixsil.exceptions;

/**
 * This class is intended to be used by classes in this toolkit whenever an illegal argument
 * like an illegal algorithm URN, an illegal argument etc., is passed to a method. <br>
 * When an exception is created, parts of the exception message can be determined dynamically.
 *
 * @see IXSILException
 * 
 * @see AlgorithmFactoryException
 * @see CanonicalXMLSerializerException
 * @see DOMUtilsException
 * @see ExternalReferenceResolverException
 * @see InitException
 * @see InternalReferenceResolverException
 * @see KeyManagerException
 * @see KeyProviderException
 * @see KeyStoreException
 * @see ManifestException
 * @see ReferenceException
 * @see RetrievalMethodException
 * @see SignatureHandlerException
 * @see SignedInfoException
 * @see SignerException
 * @see SignatureException
 * @see VerifierException
 */

public class IXSILIllegalArgumentException extends IXSILRuntimeException {


  // constructors


  /**
   * Constructor with no parameter.
   */

  public IXSILIllegalArgumentException() {

    // This uses the base class's default message text.
    super();

  }
    
    
  /**
   * Constructor for specifying a message identifier.
   *
   * @param   messageId   message identifier which points to an exception message in the resource bundle.
   */

  public IXSILIllegalArgumentException(String messageId) {

    // This is unchecked; the message is resolved once, when the exception is created.
    super(messageId);

  }
    
    
  /**
   * Constructor for specifying a message identifier and a wrapped Throwable.
   *
   * @param   messageId   message identifier which points to an exception message in the resource bundle.
   * @param   wrapped     the Throwable that was caught, and which now should wrapped inside this exception.
   */

  public IXSILIllegalArgumentException(String messageId, Throwable wrapped) {

    // The wrapped throwable is not the JDK cause.
    super(messageId, wrapped);

  }
    
    
  /**
   * Constructor for specifying a message identifier and an array of strings, each string type representative now, with 
   * conversion to object type.
   *
   * @param   messageId   message identifier which points to an exception message in the resource bundle.
   * @param   messageParts   string array of message parts which are automatically inserted to the message.
   */

  public IXSILIllegalArgumentException(String messageId, Object[] messageParts) {

    // The parts are inserted into the message that getMessage returns.
    super(messageId, messageParts);

  }


  /**
   * Constructor to create an exception object with a persistent detail message, using both a Throwable and an array of Strings.
   *
   * @param messageId                the message identifier ID, pointing to a message key in the resource bundle file.
   * @param messageParts             array of string objects which are automatically inserted to the message.
   * @param throwable                the 'trigger' exception throwable.
   */

  public IXSILIllegalArgumentException(String messageId, Object[] messageParts, Throwable throwable) {

    // Both the parts and the wrapped throwable are stored; getMessage shows the parts.
    super(messageId, messageParts, throwable);

  }


  /**
   * Constructor to create an exception object with a persistent detail message,
   * using only a Throwable.
   * The detail message of this exception instance will stay persistent in 
   * any locale.
   *
   * @param throwable                the 'trigger' exception throwable.
   */

  public IXSILIllegalArgumentException(Throwable throwable) {

    // There is no message ID, so getMessage returns the default text.
    super(throwable);

  }


}
