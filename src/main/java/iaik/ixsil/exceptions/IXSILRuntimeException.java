package iaik.ixsil.exceptions;

import iaik.ixsil.init.IXSILConstants;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Superclass of all `runtime exceptions' thrown by IXSIL classes. <br>
 * The intrinsic exception message depends on a message ID which points to an entry in the resource 
 * message bundle.
 *
 * @see IXSILIllegalArgumentException
 *
 * @see AlgorithmFactoryException
 * @see CanonicalXMLSerializerException
 * @see DOMUtilsException
 * @see ExternalReferenceResolverException
 * @see IXSILException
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

public class IXSILRuntimeException extends RuntimeException {


  // static stuff


  /**
   * Contains localized exception messages.
   *
   * @pre Value is assigned by the init module once in each run.
   */

  protected static ResourceBundle exceptionMessages_;


  /**
   * Contains a warning message which is used to signal something like
   * "the following exceptions are wrapped in another exception".
   *
   * @pre Value is assigned by the init module once in each run.
   */

  protected static String wrappingMessage_;


  // member variables


  /**
   * Contains {@link String} object containing the message identifier ID for exceptions.
   */

  protected String messageId_;


  /**
   * This exception is used to encapsule another exception which has occured.
   */

  protected Throwable wrappedThrowable_ = null;


  // constructors


  /**
   * This constructor creates an exception object with a default detail message.
   */

  public IXSILRuntimeException() {

    // The message is fixed text; messageId_ stays null.
    super("No exception message specified.");

  }


  /**
   * This constructor creates an exception object with a detail message,
   * which is persistent under a special locale (i.e. the message #
   * belonging to a certain message ID in the first level language, 
   * and not using the LATEST set locale, which could give a
   * chaos of mixed language exception messages).
   *
   * @param   messageId              identifier ID, pointing to a message key in the resource bundle file.
   *
   * @pre messageId_ refers to a valid message ID in the resource bundle files.
   */

  public IXSILRuntimeException(String messageId) {

    // The message is resolved once, here, as in IXSILException.
    super(getExceptionMessage(messageId));
    this.messageId_ = messageId;

  }


  /**
   * This constructor creates an exception object with a persistent detail message
   * which is should hold a thrown Throwable.
   *
   * @param messageId                the message identifier ID, pointing to a message key in the resource bundle file.
   * @param throwable                the 'trigger' exception throwable.
   * 
   * @pre messageId_ refers to a valid message ID in the resource bundle files.
   */

  public IXSILRuntimeException(String messageId, Throwable throwable) {

    this(messageId);
    this.wrappedThrowable_ = throwable;

  }


  /**
   * This constructor creates an exception object with a persistent detail message,
   * which is given by a message ID and an array of <code>Strings</code>.
   *
   * @param messageId                the message identifier ID, pointing to a message key in the resource bundle file.
   * @param placeholders             array of string objects which are automatically inserted to the message.
   *
   * @pre messageId_ refers to a valid message ID in the resource bundle files.
   */

  public IXSILRuntimeException(String messageId, Object[] placeholders) {

    // The formatted text is the message that getMessage returns.
    super(MessageFormat.format(getExceptionMessage(messageId), placeholders));
    this.messageId_ = messageId;

  }


  /**
   * This constructor creates an exception object with a persistent detail message, using both a Throwable and an array of Strings.
   *
   * @param messageId                the message identifier ID, pointing to a message key in the resource bundle file.
   * @param placeholders             array of string objects which are automatically inserted to the message.
   * @param throwable                the 'trigger' exception throwable.
   * 
   * @pre messageId_ refers to a valid message ID in the resource bundle files.
   */

  public IXSILRuntimeException(String messageId, Object[] placeholders, Throwable throwable) {

    this(messageId, placeholders);
    this.wrappedThrowable_ = throwable;

  }


  /**
   * This constructor creates an exception object with a detail message,
   * using a Throwable.
   * No particular detail message is setup here.
   *
   * @param throwable                the 'trigger' exception throwable.
   */

  public IXSILRuntimeException(Throwable throwable) {

    // There is no message ID and the default text is used.
    this();
    this.wrappedThrowable_ = throwable;

  }


  // private methods


  /**
   * Returns the localized exception message for a given message ID.
   *
   * @param messageId                the message identifier ID, pointing to a message key in the resource bundle file.
   */

  private static String getExceptionMessage(String messageId) {

    // The catch covers a null bundle and a missing key.
    try {

      return (exceptionMessages_.getString(messageId));

    } catch (Throwable t) {

      return ("No exception message found.");

    }

  }


  // public methods


  /**
   * Returns the exception message ID.
   *
   * @return The message ID of the exception.
   */

  public String getMessageId() {

    // A placeholder string is returned in place of null.
    if (this.messageId_ == null) {
      return ("No exception message identifier specified.");
    } else {
      return (this.messageId_);
    }

  }


  /**
   * Returns the wrapped exception.
   * May be <code>null</code>.
   *
   * @return The wrapped exception.
   */

  public Throwable getWrappedThrowable() {

    return (this.wrappedThrowable_);

  }


  /**
   * Sets up the message cache and loads the localized IXSIL exception messages.
   * 
   * @param language The requested language identified by a string with two characters 
   *                   (referring to ISO639). May be <code>null</code>.
   * @param country  The requested country identified by a string with two characters 
   *                   (referring to ISO3166). May be <code>null</code>.
   */

  public static void init(String language, String country) {

    // If either value is null, the bundle for the default locale is loaded.
    if ((language == null) || (country == null)) {
      exceptionMessages_ = ResourceBundle.getBundle("iaik/ixsil/exceptions/exceptionMessages");
    } else {
      exceptionMessages_ = ResourceBundle.getBundle("iaik/ixsil/exceptions/exceptionMessages", new Locale(language, country));
    }

    // This throws if the WrappingMessage key is missing; it holds a separate copy from
    // IXSILException's copy.
    wrappingMessage_ = IXSILConstants.NL_ + IXSILConstants.NL_ + exceptionMessages_.getString("WrappingMessage") + 
                       IXSILConstants.NL_ + IXSILConstants.NL_;

  }


  /**
   * Prints the stack trace including the stack trace
   * of a wrapped exception.
   * <br>
   * @pre exceptionMessages_ != null
   */

  public void printStackTrace() {

    // Locks System.err so the two traces print together.
    synchronized (System.err) {
  
      super.printStackTrace(System.err);
      if (this.wrappedThrowable_ != null) {
        System.err.println(wrappingMessage_);
        this.wrappedThrowable_.printStackTrace();
      }

    }

  }


  /**
   * Prints the stack trace including the stack trace
   * of a wrapped exception.
   * <p>
   * @param out  the stream to use for output.
   * <br>
   * @pre exceptionMessages_ != null
   */

  public void printStackTrace(PrintStream out) {

    // Locks the given stream to keep the traces together.
    synchronized (out) {
  
      super.printStackTrace(out);
      if (this.wrappedThrowable_ != null) {
        out.println(wrappingMessage_);
        this.wrappedThrowable_.printStackTrace(out);
      }

    }

  }


  /**
   * Prints the stack trace including the stack trace
   * of a wrapped exception.
   *
   * @param out  the stream to use for output.
   * <br>
   * @pre exceptionMessages_ != null
   */

  public void printStackTrace(PrintWriter out) {

    // Locks the given writer to keep the traces together.
    synchronized (out) {
  
      super.printStackTrace(out);
      if (this.wrappedThrowable_ != null) {
        out.println(wrappingMessage_);
        this.wrappedThrowable_.printStackTrace(out);
      }

    }

  }


}
