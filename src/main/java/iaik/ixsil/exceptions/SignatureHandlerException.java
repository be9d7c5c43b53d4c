package iaik.ixsil.exceptions;

/**
 * Thrown if a general exception occurs at the top level processing of the signature.
 */

public class SignatureHandlerException extends IXSILException {


  // constructors


  /**
   * Constructor with no parameter.
   */

  public SignatureHandlerException() {

    // This is the checked type declared by the Verifier constructors.
    super();

  }


  /**
   * Constructor for specifying a message identifier.
   *
   * @param   messageId   message identifier which points to an IXSIL message in the resource bundle.
   */

  public SignatureHandlerException(String messageId) {

    // The message text is resolved at construction.
    super(messageId);

  }
    
    
  /**
   * Constructor for specifying a message identifier and a wrapped Throwable.
   *
   * @param   messageId   message identifier which points to an IXSIL message in the resource bundle.
   * @param   wrapped     the Throwable that was caught, and which now should wrapped inside this exception.
   */

  public SignatureHandlerException(String messageId, Throwable wrapped) {

    // The wrapped throwable is not the JDK cause.
    super(messageId, wrapped);

  }
    
    
  /**
   * Constructor for specifying a message identifier and an array of strings, each string type representative now, with 
   * conversion to object type.
   *
   * @param   messageId   message identifier which points to an IXSIL message in the resource bundle.
   * @param   messageParts   string array of message parts which are automatically inserted to the message.
   */

  public SignatureHandlerException(String messageId, Object[] messageParts) {

    // The parts fill the pattern's placeholders.
    super(messageId, messageParts);

  }


  /**
   * Constructor to create an exception object with a persistent detail message, using both a Throwable and an array of Strings.
   *
   * @param messageId                the message identifier ID, pointing to a message key in the resource bundle file.
   * @param messageParts             array of string objects which are automatically inserted to the message.
   * @param throwable                the 'trigger' exception throwable.
   */

  public SignatureHandlerException(String messageId, Object[] messageParts, Throwable throwable) {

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

  public SignatureHandlerException(Throwable throwable) {

    // No message ID is set.
    super(throwable);

  }


}
