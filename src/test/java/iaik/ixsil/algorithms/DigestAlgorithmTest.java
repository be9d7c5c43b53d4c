/*
 * Runs once per row of digest URI and JCA name. Each run checks that the library's digest of fixed
 * bytes equals MessageDigest's, and that toElement writes a DigestMethod carrying the URI. It also
 * checks that digest() with no input fails with Algorithm.01. The RIPEMD-160 row relies on the
 * BouncyCastle provider that ShippedConfig.init installs.
 */
package iaik.ixsil.algorithms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import iaik.ixsil.ShippedConfig;
import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;
import org.w3c.dom.Element;

@RunWith(Parameterized.class)
public class DigestAlgorithmTest {

  /**
   * Each run is labelled with its URI, the first column.
   */
  @Parameters(name = "{0}")
  public static Collection parameters() {
    return Arrays.asList(new Object[][] {
      {"http://www.w3.org/2001/04/xmldsig-more#md5", "MD5"},
      {"http://www.w3.org/2000/09/xmldsig#sha1", "SHA-1"},
      {"http://www.w3.org/2001/04/xmlenc#sha256", "SHA-256"},
      {"http://www.w3.org/2001/04/xmlenc#sha384", "SHA-384"},
      {"http://www.w3.org/2001/04/xmlenc#sha512", "SHA-512"},
      {"http://www.w3.org/2001/04/xmlenc#ripemd160", "RIPEMD160"},
    });
  }

  /**
   * Parameterized creates one instance per row and fills these fields through the constructor.
   */
  final String uri;
  final String jcaName;

  public DigestAlgorithmTest(String uri, String jcaName) {
    this.uri = uri;
    this.jcaName = jcaName;
  }

  @Before
  public void init() throws Exception {
    ShippedConfig.init();
  }

  @Test
  public void digestsLikeMessageDigestAndWritesItsMethod() throws Exception {
    byte[] data = "data to digest".getBytes("UTF-8");
    DigestAlgorithm digest = AlgorithmFactory.createFactory().createDigestAlgorithm(new URI(uri));

    digest.setInput(new ByteArrayInputStream(data));

    // digest() returns a stream, which is read fully before the comparison.
    assertArrayEquals(MessageDigest.getInstance(jcaName).digest(data), Utils.readFromInputStream(digest.digest()));
    Element method = digest.toElement(DOMUtils.createDocumentFromScratch());
    assertEquals("DigestMethod", method.getLocalName());
    assertEquals(uri, method.getAttribute("Algorithm"));
  }

  @Test
  public void digestWithoutInputFails() throws Exception {
    try {
      // setInput is never called, so the algorithm has nothing to digest.
      AlgorithmFactory.createFactory().createDigestAlgorithm(new URI(uri)).digest();
      fail("there is no input");
    } catch (AlgorithmException e) {
      assertEquals("Algorithm.01", e.getMessageId());
    }
  }
}
