package iaik.utils;

/**
 * Stand-in for the RFC2253NameParserException class of the maker's iaik.utils package, which
 * no registry serves: thrown by {@link RFC2253NameParser} for a name it cannot parse.
 */
public class RFC2253NameParserException extends Exception {

  private static final long serialVersionUID = 1L;

  RFC2253NameParserException(String message, Throwable cause) {
    super(message, cause);
  }
}
