package iaik.utils;

import iaik.asn1.structures.Name;

import javax.security.auth.x500.X500Principal;

/**
 * Stand-in for the RFC2253NameParser class of the maker's iaik.utils package, which no
 * registry serves. Holds only the members this project calls; parsing is handed to the JDK's
 * X500Principal.
 */
public class RFC2253NameParser {

  private final String name;

  /** Creates a parser for the RFC 2253 string <CODE>name</CODE>. */
  public RFC2253NameParser(String name) {
    this.name = name;
  }

  /**
   * Parses the name.
   *
   * @exception RFC2253NameParserException if the string is no valid RFC 2253 name.
   */
  public Name parse() throws RFC2253NameParserException {
    try {
      return new Name(new X500Principal(name));
    }
    catch (IllegalArgumentException ex) {
      throw new RFC2253NameParserException("Cannot parse name: " + name, ex);
    }
  }
}
