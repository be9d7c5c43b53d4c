package iaik.utils;

import java.io.FilterInputStream;
import java.io.InputStream;
import java.util.Base64;

/**
 * Stand-in for the Base64InputStream class of the maker's iaik.utils package, which no
 * registry serves. Holds only the member this project calls: reading it decodes the Base64
 * text of the underlying stream, ignoring line breaks and other characters outside the Base64
 * alphabet. Decoding is handed to the JDK's MIME Base64 decoder.
 */
public class Base64InputStream extends FilterInputStream {

  /**
   * Creates a stream decoding the Base64 text read from <CODE>in</CODE>.
   *
   * @param decode must be <CODE>true</CODE> (decoding); encoding is not supported.
   * @exception IllegalArgumentException if <CODE>decode</CODE> is <CODE>false</CODE>.
   */
  public Base64InputStream(InputStream in, boolean decode) {
    super(Base64.getMimeDecoder().wrap(in));
    if (!decode) {
      throw new IllegalArgumentException("Only decoding is supported");
    }
  }
}
