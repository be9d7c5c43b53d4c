package iaik.ixsil.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import iaik.asn1.structures.Name;
import iaik.ixsil.ShippedConfig;

import java.util.Random;

import org.junit.Test;

public class UtilsTest {

  @Test
  public void base64RoundTrip() throws Exception {
    byte[] data = new byte[200];
    // A fixed seed keeps the data the same on every run.
    new Random(1).nextBytes(data);

    byte[] encoded = Utils.base64Encode(data);

    // 200 bytes give 268 characters, which wrap into four lines; the output breaks lines with LF
    // only, so CR is dropped from the JDK MIME form.
    assertEquals(java.util.Base64.getMimeEncoder().encodeToString(data).replace("\r", ""), new String(encoded, "ASCII"));
    assertArrayEquals(data, Utils.base64Decode(encoded));
    // A line break inside a four-character group is skipped when decoding.
    assertArrayEquals("abc".getBytes(), Utils.base64Decode("YW\nJj".getBytes()));
  }

  @Test
  public void convertsXMLSignatureDistinguishedNames() throws Exception {
    ShippedConfig.init();
    // RFC 2253 escapes: a UTF-8 encoded umlaut, an escaped comma and a trailing escaped space.
    Name name = Utils.xMLSignatureDNameString2Name(" O=Example\\, Inc.,CN=J\\C3\\A4ger\\20 ");

    assertEquals("O=Example\\, Inc.,CN=J\u00e4ger\\20", Utils.name2XMLSignatureDNameString(name));
    // The trailing space parses the same whether escaped as "\20" or as "\ ".
    assertEquals(name, Utils.xMLSignatureDNameString2Name("O=Example\\, Inc.,CN=J\u00e4ger\\ "));

    // An escaped backslash, written as such or in hex, comes out as RFC 2253 writes it.
    assertEquals("CN=a\\\\b", Utils.name2XMLSignatureDNameString(Utils.xMLSignatureDNameString2Name("CN=a\\\\b")));
    assertEquals("CN=a\\\\b", Utils.name2XMLSignatureDNameString(Utils.xMLSignatureDNameString2Name("CN=a\\5Cb")));
  }
}
