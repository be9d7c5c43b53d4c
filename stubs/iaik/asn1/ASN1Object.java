package iaik.asn1;

/**
 * Stand-in for the ASN1Object class of the maker's iaik.asn1 package, which no registry
 * serves. Holds only the members this project calls; DER coding is handed to BouncyCastle
 * by {@link DerCoder}. A plain instance stands for a decoded OCTET STRING.
 */
public class ASN1Object {

  private final ASN asnType;
  private final Object value;

  ASN1Object(ASN asnType, Object value) {
    this.asnType = asnType;
    this.value = value;
  }

  /**
   * Returns the value: a BigInteger for INTEGER, a Boolean for BOOLEAN, the bytes for BIT STRING
   * and OCTET STRING, the components (ASN1Object[]) for SEQUENCE.
   */
  public Object getValue() {
    return value;
  }

  /** Returns the ASN.1 type of this object. */
  public ASN getAsnType() {
    return asnType;
  }
}
