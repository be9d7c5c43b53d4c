package iaik.ixsil.exceptions;

/**
 * Thrown in the case of an exception according to XPath processing.
 */

public class XPathUtilsException extends IXSILException {


  // constructors


  /**
   * Constructor with no parameter.
   */

  public XPathUtilsException() {

    // Every constructor forwards to IXSILException unchanged. This type lets callers separate
    // failures in evaluating XPath expressions from other library errors.
    super();

  }
    
    
  /**
   * Constructor for specifying a message identifier.
   *
   * @param   messageId   message identifier which points to an exception message in the resource bundle.
   */

  public XPathUtilsException(String messageId) {

    // The identifier refers to the messages loaded by IXSILException.init, which IXSILInit.init
    // calls first.
    super(messageId);

  }
    
    
  /**
   * Constructor for specifying a message identifier and a wrapped Throwable.
   *
   * @param   messageId   message identifier which points to an exception message in the resource bundle.
   * @param   wrapped     the Throwable that was caught, and which now should wrapped inside this exception.
   */

  public XPathUtilsException(String messageId, Throwable wrapped) {

    super(messageId, wrapped);

  }
    
    
  /**
   * Constructor for specifying a message identifier and an array of strings, each string type representative now, with 
   * conversion to object type.
   *
   * @param   messageId   message identifier which points to an exception message in the resource bundle.
   * @param   messageParts   string array of message parts which are automatically inserted to the message.
   */

  public XPathUtilsException(String messageId, Object[] messageParts) {

    // The parts are filled into the identified message, so their count and order must match it.
    super(messageId, messageParts);

  }


  /**
   * Constructor to create an exception object with a persistent detail message, using both a Throwable and an array of Strings.
   *
   * @param messageId                the message identifier ID, pointing to a message key in the resource bundle file.
   * @param messageParts             array of string objects which are automatically inserted to the message.
   * @param throwable                the 'trigger' exception throwable.
   */

  public XPathUtilsException(String messageId, Object[] messageParts, Throwable throwable) {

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

  public XPathUtilsException(Throwable throwable) {

    // With only a cause, no message identifier has to exist in the resources.
    super(throwable);

  }


}
