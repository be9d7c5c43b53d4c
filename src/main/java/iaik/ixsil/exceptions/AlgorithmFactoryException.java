package iaik.ixsil.exceptions;

/**
 * Thrown if a general exception occurs within the AlgorithmFactory.
 */

public class AlgorithmFactoryException extends IXSILException {


  // constructors


  /**
   * Constructor with no parameter.
   */

  public AlgorithmFactoryException() {

    // This falls back to the base class's default message.
    super();

  }


  /**
   * Constructor for specifying a message identifier.
   *
   * @param   messageId   message identifier which points to anIXSIL message in the resource bundle.
   */

  public AlgorithmFactoryException(String messageId) {

    // The message text is fixed at construction time from the bundle that is loaded at that
    // moment.
    super(messageId);

  }
    
    
  /**
   * Constructor for specifying a message identifier and a wrapped Throwable.
   *
   * @param   messageId   message identifier which points to an IXSIL message in the resource bundle.
   * @param   wrapped     the Throwable that was caught, and which now should wrapped inside this exception.
   */

  public AlgorithmFactoryException(String messageId, Throwable wrapped) {

    // The throwable is kept for printStackTrace and not passed on as the JDK cause.
    super(messageId, wrapped);

  }
    
    
  /**
   * Constructor for specifying a message identifier and an array of strings, each string type representative now, with 
   * conversion to object type.
   *
   * @param   messageId   message identifier which points to an IXSIL message in the resource bundle.
   * @param   messageParts   string array of message parts which are automatically inserted to the message.
   */

  public AlgorithmFactoryException(String messageId, Object[] messageParts) {

    // Parts are inserted with MessageFormat, so a single quote in the pattern suppresses
    // placeholders.
    super(messageId, messageParts);

  }


  /**
   * Constructor to create an exception object with a persistent detail message, using both a Throwable and an array of Strings.
   *
   * @param messageId                the message identifier ID, pointing to a message key in the resource bundle file.
   * @param messageParts             array of string objects which are automatically inserted to the message.
   * @param throwable                the 'trigger' exception throwable.
   */

  public AlgorithmFactoryException(String messageId, Object[] messageParts, Throwable throwable) {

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

  public AlgorithmFactoryException(Throwable throwable) {

    // The base class sets no message ID here.
    super(throwable);

  }


}
