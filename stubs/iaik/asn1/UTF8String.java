package iaik.asn1;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the UTF8String class of the maker's iaik.asn1 package, which no registry
 * serves. Holds only the member this project calls; decoding is handed to the JDK's UTF-8
 * charset.
 */
public final class UTF8String {

  private UTF8String() {
  }

  /**
   * Decodes UTF-8 bytes to a String.
   *
   * @exception CharacterCodingException if the bytes are not valid UTF-8.
   */
  public static String getStringFromUTF8Encoding(byte[] utf8) throws CharacterCodingException {
    return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(utf8)).toString();
  }
}
