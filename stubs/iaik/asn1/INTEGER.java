package iaik.asn1;

import java.math.BigInteger;

/**
 * Stand-in for the INTEGER class of the maker's iaik.asn1 package, which no registry serves.
 * Holds only the members this project calls; DER coding is done by BouncyCastle via DerCoder.
 * {@link #getValue()} returns a BigInteger.
 */
public class INTEGER extends ASN1Object {

  /** Creates an INTEGER holding <CODE>value</CODE>. */
  public INTEGER(BigInteger value) {
    super(ASN.INTEGER, value);
    if (value == null) {
      throw new NullPointerException("value");
    }
  }
}
