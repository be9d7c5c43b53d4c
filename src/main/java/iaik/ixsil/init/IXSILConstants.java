package iaik.ixsil.init;

/**
 * Constants used throughout the library.
 */

public interface IXSILConstants {

  /**
   * The line separator of the platform, used for exception messages and serialized documents.
   */

  public static final String NL_ = System.getProperty("line.separator");

}
