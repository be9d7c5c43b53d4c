package iaik.asn1;

/**
 * Stand-in for the SEQUENCE class of the maker's iaik.asn1 package, which no registry serves.
 * Holds only the members this project calls; DER coding is done by BouncyCastle via DerCoder.
 */
public class SEQUENCE extends ConstructedType {

  /** Creates an empty SEQUENCE. */
  public SEQUENCE() {
    super(ASN.SEQUENCE);
  }
}
