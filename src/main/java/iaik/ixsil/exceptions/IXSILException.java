package iaik.ixsil.exceptions;

import iaik.ixsil.init.IXSILConstants;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * This class is intended to be used by classes in this toolkit as the base class of all types of exceptions that
 * are caught in the library itself. <br>
 * When an exception is created, parts of the exception message can be determined dynamically.
 *
 * @see IXSILIllegalArgumentException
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

public class IXSILException extends Exception {


  // static stuff


  /**
   * Contains exception messages.
   */

  protected static ResourceBundle exceptionMessages_;


  /**
   * Message shown before stored exception is displayed via the various <code>printStackTrace</code>
   * routines.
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

  public IXSILException() {

    // The message is fixed text; messageId_ stays null.
    super("No exception message specified.");

  }


  /**
   * This constructor creates an exception object with a detail message
   * which is persistent under a special locale (i.e. the message #
   * belonging to a certain message ID in the first level language, 
   * and not using the LATEST set locale, which could give a
   * chaos of mixed language exception messages).
   *
   * @param   messageId              identifier ID, pointing to a message key in the resource bundle file.
   *
   * @pre exceptionInfos_ contains a valid message identified bye the specified <code>messageID</code>.
   */
  public IXSILException(String messageId) {

    // The message is resolved once, here, so later calls to init with another locale do not change
    // it.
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
   * @pre exceptionInfos_ contains a valid message identified bye the specified <code>messageID</code>.
   */

  public IXSILException(String messageId, Throwable throwable) {

    // The message is chained first; the wrapped throwable is kept apart from the JDK cause.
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
   * @pre exceptionInfos_ contains a valid message identified bye the specified <code>messageID</code>.
   */

  public IXSILException(String messageId, Object[] placeholders) {

    // If the ID is missing, the fallback text has no placeholders and the parts are dropped.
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
   * @pre exceptionInfos_ contains a valid message identified bye the specified <code>messageID</code>.
   */

  public IXSILException(String messageId, Object[] placeholders, Throwable throwable) {

    this(messageId, placeholders);
    this.wrappedThrowable_ = throwable;

  }


  /**
   * This constructor creates an exception object with a persistent detail message,
   * using only a Throwable.
   * No particular detail message is setup here.
   *
   * @param throwable                the 'trigger' exception throwable.
   */

  public IXSILException(Throwable throwable) {

    // There is no message ID and the default text is used.
    this();
    this.wrappedThrowable_ = throwable;

  }


  // protected methods


  /**
   * Returns the exception message for a given message key.
   *
   * @param messageId                the message key.
   */

  protected static String getExceptionMessage(String messageId) {

    // The catch covers both a bundle that is still null before init and a key missing from the
    // bundle.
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

    // A placeholder string is returned instead of null, so callers cannot use null to tell that no
    // ID was set.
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

    // If either value is null, the default locale's bundle is loaded; a language alone is ignored.
    if ((language == null) || (country == null)) {
      exceptionMessages_ = ResourceBundle.getBundle("iaik/ixsil/exceptions/exceptionMessages");
    } else {
      exceptionMessages_ = ResourceBundle.getBundle("iaik/ixsil/exceptions/exceptionMessages", new Locale(language, country));
    }
    
    // Reads a required key; if it is missing from the bundle, this throws a
    // MissingResourceException.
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

    // Locks System.err so that both traces print as one block when several threads print.
    synchronized (System.err) {
  
      super.printStackTrace(System.err);
      if (this.wrappedThrowable_ != null) {
        // Before init has run this prints "null".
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

    // Locks the given stream so that the two traces stay together.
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

    // Locks the writer so that the two traces stay together.
    synchronized (out) {
  
      super.printStackTrace(out);
      if (this.wrappedThrowable_ != null) {
        out.println(wrappingMessage_);
        this.wrappedThrowable_.printStackTrace(out);
      }

    }

  }

}
