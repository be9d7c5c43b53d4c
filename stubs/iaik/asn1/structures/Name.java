package iaik.asn1.structures;

import java.security.Principal;

import javax.security.auth.x500.X500Principal;

/**
 * Stand-in for the Name class of the maker's iaik.asn1.structures package, which no registry
 * serves. Holds only the members this project calls: an X.500 distinguished name, kept and
 * rendered as RFC 2253 string by the JDK's X500Principal.
 */
public class Name implements Principal {

  private final X500Principal principal;

  /** Creates a Name for <CODE>principal</CODE> (used by iaik.utils.RFC2253NameParser). */
  public Name(X500Principal principal) {
    if (principal == null) {
      throw new NullPointerException("principal");
    }
    this.principal = principal;
  }

  /** Returns the name as RFC 2253 string. */
  public String getRFC2253String() {
    return principal.getName(X500Principal.RFC2253);
  }

  /** Returns the name as RFC 2253 string. */
  public String getName() {
    return getRFC2253String();
  }

  /** Two Names are equal if their canonical RFC 2253 forms are equal. */
  public boolean equals(Object obj) {
    return obj instanceof Name && principal.equals(((Name) obj).principal);
  }

  public int hashCode() {
    return principal.hashCode();
  }

  public String toString() {
    return getRFC2253String();
  }
}
