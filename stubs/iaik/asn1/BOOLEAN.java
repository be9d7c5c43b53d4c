package iaik.asn1;

/**
 * Stand-in for the BOOLEAN class of the maker's iaik.asn1 package, which no registry serves.
 * Holds only the members this project calls; it is created by DerCoder (decoding by
 * BouncyCastle). {@link #getValue()} returns a Boolean.
 */
public class BOOLEAN extends ASN1Object {

  BOOLEAN(boolean value) {
    super(ASN.BOOLEAN, Boolean.valueOf(value));
  }
}
