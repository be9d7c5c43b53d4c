package iaik.utils;

import java.util.Base64;

import org.bouncycastle.util.encoders.Hex;

/**
 * Stand-in for the Util class of the maker's iaik.utils package, which no registry serves.
 * Holds only the members this project calls; Base64 is handed to the JDK, hex decoding to
 * BouncyCastle.
 */
public final class Util {

  private Util() {
  }

  /**
   * Encodes to Base64 as in RFC 2045: lines of at most 76 characters, separated by CRLF.
   */
  public static byte[] Base64Encode(byte[] data) {
    return Base64.getMimeEncoder().encode(data);
  }

  /**
   * Decodes hex digit pairs, e.g. "C3A4" or "\C3\A4"; backslashes, colons and whitespace
   * between the pairs are skipped.
   *
   * @exception RuntimeException for other characters or an odd number of digits.
   */
  public static byte[] toByteArray(String hex) {
    String digits = hex.replaceAll("[\\\\:\\s]", "");
    if (digits.length() % 2 != 0) {
      throw new IllegalArgumentException("Odd number of hex digits: " + hex);
    }
    return Hex.decode(digits);
  }
}
