package iaik.asn1;

import java.io.IOException;
import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;

/**
 * Stand-in for the DerCoder class of the maker's iaik.asn1 package, which no registry serves.
 * Holds only the members this project calls. Parsing and DER encoding are handed to
 * BouncyCastle (org.bouncycastle.asn1); the types supported are SEQUENCE, INTEGER, BOOLEAN,
 * BIT STRING and OCTET STRING.
 */
public final class DerCoder {

  private DerCoder() {
  }

  /**
   * Decodes one DER encoded ASN.1 object. An OCTET STRING (such as an extension value from
   * X509Certificate.getExtensionValue) is not unwrapped: its getValue() gives the octets.
   *
   * @exception IOException if the bytes are no valid encoding, hold trailing data or a type
   * that is not supported.
   */
  public static ASN1Object decode(byte[] der) throws IOException {
    return fromPrimitive(ASN1Primitive.fromByteArray(der));
  }

  static byte[] encode(ASN1Object obj) throws IOException {
    return toPrimitive(obj).getEncoded(ASN1Encoding.DER);
  }

  private static ASN1Object fromPrimitive(ASN1Primitive p) throws IOException {
    if (p instanceof ASN1Sequence) {
      SEQUENCE seq = new SEQUENCE();
      for (ASN1Encodable e : ((ASN1Sequence) p).toArray()) {
        seq.addComponent(fromPrimitive(e.toASN1Primitive()));
      }
      return seq;
    }
    if (p instanceof ASN1Integer) {
      return new INTEGER(((ASN1Integer) p).getValue());
    }
    if (p instanceof ASN1Boolean) {
      return new BOOLEAN(((ASN1Boolean) p).isTrue());
    }
    if (p instanceof ASN1BitString) {
      ASN1BitString bits = (ASN1BitString) p;
      return new BIT_STRING(bits.getBytes(), bits.getPadBits());
    }
    if (p instanceof ASN1OctetString) {
      return new ASN1Object(ASN.OCTET_STRING, ((ASN1OctetString) p).getOctets());
    }
    throw new IOException("Unsupported ASN.1 type: " + p.getClass().getName());
  }

  private static ASN1Primitive toPrimitive(ASN1Object obj) {
    if (obj instanceof ConstructedType) {
      ConstructedType ct = (ConstructedType) obj;
      ASN1EncodableVector v = new ASN1EncodableVector();
      for (int i = 0; i < ct.countComponents(); i++) {
        v.add(toPrimitive(ct.getComponentAt(i)));
      }
      return new DERSequence(v);
    }
    if (obj instanceof INTEGER) {
      return new ASN1Integer((BigInteger) obj.getValue());
    }
    if (obj instanceof BOOLEAN) {
      return ASN1Boolean.getInstance(((Boolean) obj.getValue()).booleanValue());
    }
    if (obj instanceof BIT_STRING) {
      return new DERBitString((byte[]) obj.getValue(), ((BIT_STRING) obj).padBits);
    }
    return new DEROctetString((byte[]) obj.getValue());
  }
}
