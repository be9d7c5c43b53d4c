package iaik.ixsil.exceptions;

/**
 * Thrown in the case of an exception according to algorithm processing.
 */

public class AlgorithmException extends IXSILException {


  // constructors


  /**
   * Constructor with no parameter.
   */

  public AlgorithmException() {

    // The message is the fixed text for "no exception message specified", and no message ID is
    // set.
    super();

  }
    
    
  /**
   * Constructor for specifying a message identifier.
   *
   * @param   messageId   message identifier which points to an exception message in the resource bundle.
   */

  public AlgorithmException(String messageId) {

    // The message is looked up when the exception is built; an unknown ID, or a bundle that was
    // never loaded, gives the "not found" text.
    super(messageId);

  }
    
    
  /**
   * Constructor for specifying a message identifier and a wrapped Throwable.
   *
   * @param   messageId   message identifier which points to an exception message in the resource bundle.
   * @param   wrapped     the Throwable that was caught, and which now should wrapped inside this exception.
   */

  public AlgorithmException(String messageId, Throwable wrapped) {

    // The wrapped throwable is kept in a separate field, not as the JDK cause, and is printed by
    // printStackTrace.
    super(messageId, wrapped);

  }
    
    
  /**
   * Constructor for specifying a message identifier and an array of strings, each string type representative now, with 
   * conversion to object type.
   *
   * @param   messageId   message identifier which points to an exception message in the resource bundle.
   * @param   messageParts   string array of message parts which are automatically inserted to the message.
   */

  public AlgorithmException(String messageId, Object[] messageParts) {

    // The parts are filled into the message's {n} placeholders with MessageFormat.
    super(messageId, messageParts);

  }


  /**
   * Constructor to create an exception object with a persistent detail message, using both a Throwable and an array of Strings.
   *
   * @param messageId                the message identifier ID, pointing to a message key in the resource bundle file.
   * @param messageParts             array of string objects which are automatically inserted to the message.
   * @param throwable                the 'trigger' exception throwable.
   */

  public AlgorithmException(String messageId, Object[] messageParts, Throwable throwable) {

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

  public AlgorithmException(Throwable throwable) {

    // No message ID is set, so getMessageId returns its placeholder text.
    super(throwable);

  }


}
