package iaik.asn1;

import java.io.IOException;

/**
 * Stand-in for the ASN1 class of the maker's iaik.asn1 package, which no registry serves.
 * Holds only the members this project calls: a wrapper around one ASN.1 object, DER
 * decoded and encoded by BouncyCastle through {@link DerCoder}.
 */
public class ASN1 {

  private final ASN1Object obj;

  /**
   * Parses DER encoded bytes.
   *
   * @exception IOException if the bytes cannot be decoded.
   */
  public ASN1(byte[] der) throws IOException {
    this.obj = DerCoder.decode(der);
  }

  /** Wraps an ASN.1 object. */
  public ASN1(ASN1Object obj) {
    if (obj == null) {
      throw new NullPointerException("obj");
    }
    this.obj = obj;
  }

  /**
   * Returns the component at <CODE>index</CODE> of the wrapped constructed object.
   *
   * @exception IllegalStateException if the wrapped object is not constructed.
   */
  public ASN1Object getComponentAt(int index) {
    if (!(obj instanceof ConstructedType)) {
      throw new IllegalStateException("Not a constructed ASN.1 type");
    }
    return ((ConstructedType) obj).getComponentAt(index);
  }

  /** Returns the DER encoding of the wrapped object. */
  public byte[] toByteArray() throws IOException {
    return DerCoder.encode(obj);
  }
}
