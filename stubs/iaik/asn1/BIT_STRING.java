package iaik.asn1;

/**
 * Stand-in for the BIT_STRING class of the maker's iaik.asn1 package, which no registry serves.
 * Holds only the members this project calls; it is created by DerCoder (decoding by
 * BouncyCastle). {@link #getValue()} returns the bytes holding the bits.
 */
public class BIT_STRING extends ASN1Object {

  final int padBits;

  BIT_STRING(byte[] bytes, int padBits) {
    super(ASN.BIT_STRING, bytes);
    this.padBits = padBits;
  }

  /**
   * Returns the bits as a string of '0' and '1', bit 0 (the most significant bit of the first
   * byte) first; unused trailing bits are left out. For keyUsage, character 5 is keyCertSign.
   */
  public String getBinaryString() {
    byte[] bytes = (byte[]) getValue();
    int length = bytes.length * 8 - padBits;
    StringBuilder bits = new StringBuilder(length);
    for (int i = 0; i < length; i++) {
      bits.append(((bytes[i / 8] >> (7 - i % 8)) & 1) == 1 ? '1' : '0');
    }
    return bits.toString();
  }
}
