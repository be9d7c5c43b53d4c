package iaik.ixsil.exceptions;

/**
 * Thrown when a general exception occurs within the <code>DOM</code> module (package) of this library.
 */

public class DOMUtilsException extends IXSILException {


  // constructors


  /**
   * Constructor with no parameter.
   */

  public DOMUtilsException() {

    // This uses the base class's default message text.
    super();

  }


  /**
   * Constructor for specifying a message identifier.
   *
   * @param   messageId   message identifier which points to an IXSIL message in the resource bundle.
   */

  public DOMUtilsException(String messageId) {

    // The message is resolved from the bundle that is current when the exception is created.
    super(messageId);

  }
    
    
  /**
   * Constructor for specifying a message identifier and a wrapped Throwable.
   *
   * @param   messageId   message identifier which points to an IXSIL message in the resource bundle.
   * @param   wrapped     the Throwable that was caught, and which now should wrapped inside this exception.
   */

  public DOMUtilsException(String messageId, Throwable wrapped) {

    // The throwable is not set as the JDK cause, so getCause() returns null.
    super(messageId, wrapped);

  }
    
    
  /**
   * Constructor for specifying a message identifier and an array of strings, each string type representative now, with 
   * conversion to object type.
   *
   * @param   messageId   message identifier which points to an IXSIL message in the resource bundle.
   * @param   messageParts   string array of message parts which are automatically inserted to the message.
   */

  public DOMUtilsException(String messageId, Object[] messageParts) {

    // The parts are formatted into the pattern with MessageFormat.
    super(messageId, messageParts);

  }


  /**
   * Constructor to create an exception object with a persistent detail message, using both a Throwable and an array of Strings.
   *
   * @param messageId                the message identifier ID, pointing to a message key in the resource bundle file.
   * @param messageParts             array of string objects which are automatically inserted to the message.
   * @param throwable                the 'trigger' exception throwable.
   */

  public DOMUtilsException(String messageId, Object[] messageParts, Throwable throwable) {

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

  public DOMUtilsException(Throwable throwable) {

    // The message ID stays null.
    super(throwable);

  }


}
