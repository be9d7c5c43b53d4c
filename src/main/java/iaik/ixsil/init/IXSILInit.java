package iaik.ixsil.init;

import iaik.ixsil.exceptions.IXSILException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.InitException;
import iaik.ixsil.util.URI;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.Properties;

/**
 * Initializes the library. Callers start it with {@link #init(URI)} on the URI of the init
 * properties file, which also names the algorithm and key manager properties files (relative to
 * itself) and the debug log settings.
 */

public class IXSILInit {


  // static stuff


  /** The absolute URI of the init properties file. */

  protected static URI initPropertiesURI_;

  /**
   * All three property sets stay null until init; the getters treat null as not initialized.
   */
  protected static Properties initProperties_;

  protected static Properties algorithmProperties_;

  protected static Properties keyManagerProperties_;

  /**
   * These defaults hold before init: no debug log, and System.err as its stream.
   */
  protected static boolean printDebugLog_ = false;

  protected static PrintStream debugLogPrintStream_ = System.err;


  /**
   * Initializes the library from an init properties file.
   *
   * @param initPropertiesURI the absolute URI of the init properties file.
   * @throws InitException if one of the properties files cannot be read.
   */

  public static void init(URI initPropertiesURI) throws InitException {

    // The messages are loaded first, so that the exceptions thrown below carry theirs.
    IXSILException.init(null, null);
    // Both exception families get their messages, since either may be thrown once init has run.
    IXSILRuntimeException.init(null, null);

    // Stored before the loads below because resolveInitProperty resolves against it.
    initPropertiesURI_ = initPropertiesURI;
    initProperties_ = loadProperties(initPropertiesURI);
    // Resolved relative to the init file. For example, file:/app/config/init.properties with
    // "alg.properties" gives file:/app/config/alg.properties.
    algorithmProperties_ = loadProperties(resolveInitProperty("Init.AlgorithmProperties"));
    keyManagerProperties_ = loadProperties(resolveInitProperty("Init.KeyManagerProperties"));

    // Only the exact string "true" enables the log; a missing value or "TRUE" leaves it off.
    printDebugLog_ = "true".equals(getInitProperty("DebugLog.Print"));
    // Reset on every init, so a later init without DebugLog.File goes back to System.err.
    debugLogPrintStream_ = System.err;
    if (getInitProperty("DebugLog.File") != null) {
      try {
        URI logURI = resolveInitProperty("DebugLog.File");
        // The file is opened in append mode so earlier log lines survive, and with autoflush on so
        // each println reaches the file at once.
        debugLogPrintStream_ = new PrintStream(new FileOutputStream(logURI.getPathUnescaped(), true), true);
      } catch (Exception e) {
        Object[] args = {getInitProperty("DebugLog.File")};
        // The message shows the raw property value, not the resolved URI.
        throw new InitException("Init.03", args, e);
      }
    }

  }


  /**
   * Resolves the value of an init property against the URI of the init properties file.
   */

  protected static URI resolveInitProperty(String key) throws InitException {

    String value = getInitProperty(key);
    try {
      // A relative value is resolved against the init file, and an absolute one is used as is.
      return URI.absolutizeURI(initPropertiesURI_, new URI(value));
    } catch (Exception e) {
      Object[] args = {key, initPropertiesURI_};
      // Any parse or resolve failure is reported with both the key and the init file's URI.
      throw new InitException("Init.02", args, e);
    }

  }


  /**
   * Loads a properties file from an absolute URI.
   */

  protected static Properties loadProperties(URI propertiesURI) throws InitException {

    try {
      Properties properties = new Properties();
      // Opened through java.net.URL, so any scheme URL supports can hold the properties.
      InputStream in = new URL(propertiesURI.toString()).openStream();
      try {
        properties.load(in);
      } finally {
        // Closed even when load throws.
        in.close();
      }
      return properties;
    } catch (Exception e) {
      // String.valueOf turns a null URI into "null" instead of failing again while building the
      // message.
      Object[] args = {String.valueOf(propertiesURI)};
      throw new InitException("Init.01", args, e);
    }

  }


  // public methods


  /**
   * Returns an init property, or <code>null</code> if it is not set or the library is not
   * initialized.
   */

  public static String getInitProperty(String key) {

    // Returns null before init instead of failing, unlike getKeyManagerProperty.
    return (initProperties_ == null) ? null : initProperties_.getProperty(key);

  }


  /**
   * Returns an algorithm property, or <code>null</code> if it is not set or the library is not
   * initialized.
   */

  public static String getAlgorithmProperty(String key) {

    return (algorithmProperties_ == null) ? null : algorithmProperties_.getProperty(key);

  }


  /**
   * Returns a key manager property, or <code>null</code> if it is not set.
   *
   * @throws InitException if the library is not initialized.
   */

  public static String getKeyManagerProperty(String key) throws InitException {

    if (keyManagerProperties_ == null) {
      // Before init this throws; after init, a missing key returns null.
      throw new InitException("Init.04");
    }
    return keyManagerProperties_.getProperty(key);

  }


  /**
   * Returns the absolute URI of the init properties file given to {@link #init(URI)}.
   */

  public static URI getInitPropertiesURI() {

    return initPropertiesURI_;

  }


  /**
   * Returns the stream the debug log is written to.
   */

  public static PrintStream getDebugLogPrintStream() {

    return debugLogPrintStream_;

  }


  /**
   * Returns whether the debug log is printed.
   */

  public static boolean getPrintDebugLog() {

    return printDebugLog_;

  }

}
