package iaik.asn1;

/**
 * Stand-in for the ASN class of the maker's iaik.asn1 package, which no registry serves.
 * Holds only the members this project calls. Each ASN.1 type used here has exactly one
 * instance, so equals (identity) tells whether two objects have the same type.
 */
public final class ASN {

  /** The type BIT STRING. */
  public static final ASN BIT_STRING = new ASN();

  static final ASN BOOLEAN = new ASN();
  static final ASN INTEGER = new ASN();
  static final ASN OCTET_STRING = new ASN();
  static final ASN SEQUENCE = new ASN();

  private ASN() {
  }
}
