/*
 * Checks that URI splits a string into its parts and classifies it, and that absolutizeURI joins a
 * relative URI to a base. Dot segments are removed as java.net.URI removes them, and a string with
 * a space fails with message id URI.01.
 */
package iaik.ixsil.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import iaik.ixsil.ShippedConfig;
import iaik.ixsil.exceptions.URIException;

import org.junit.Test;

public class URITest {

  @Test
  public void parsesAndClassifiesURIs() throws Exception {
    URI uri = new URI("http://example.org/a/b?q=1#frag");
    assertEquals("http", uri.getScheme());
    assertEquals("example.org", uri.getAuthority());
    assertEquals("/a/b", uri.getPath());
    assertEquals("q=1", uri.getQuery());
    assertEquals("frag", uri.getReference());
    assertTrue(uri.isAbsolute());

    assertTrue(new URI("").isEmpty());
    // The empty URI is empty but not a reference; only a URI with a fragment such as #id is one.
    assertFalse(new URI("").isReference());
    assertTrue(new URI("#id").isReference());
    assertFalse(new URI("a.xml").isAbsolute());
    assertFalse(new URI("a.xml").isEmpty());
  }

  @Test
  public void absolutizesRelativeURIsAgainstABase() throws Exception {
    ShippedConfig.init();
    URI base = new URI("file:/dir/sub/sig.xml");
    assertEquals("file:/dir/sub/data.xml", URI.absolutizeURI(base, new URI("data.xml")).toString());
    assertEquals("file:/dir/other/data.xml", URI.absolutizeURI(base, new URI("../other/data.xml")).toString());
    assertEquals("file:/abs.xml", URI.absolutizeURI(base, new URI("/abs.xml")).toString());
    // A fragment-only URI stays as it is and is not joined to the base.
    assertEquals("#id", URI.absolutizeURI(base, new URI("#id")).toString());
    // Percent escapes are kept undecoded, and the result still counts as a reference.
    URI xpointer = URI.absolutizeURI(base, new URI("#xpointer(id(%22x%22))"));
    assertEquals("#xpointer(id(%22x%22))", xpointer.toString());
    assertTrue(xpointer.isReference());
    assertEquals("http://x/y", URI.absolutizeURI(base, new URI("http://x/y")).toString());
    // RFC 3986 section 5.2.3: a base with an authority and an empty path merges as "/" + path.
    assertEquals("http://a/g", URI.absolutizeURI(new URI("http://a"), new URI("g")).toString());
  }

  @Test
  public void removesDotSegmentsAsJavaNetURIDoes() throws Exception {
    ShippedConfig.init();
    String base = "http://a/b/c/d;p?q";
    String[] relative = {"..", "../..", ".", "./g/.", "g/..", "./g"};
    for (int i = 0; i < relative.length; i++) {
      // The relative string is the assertion message, so a failure names its case.
      assertEquals(relative[i], java.net.URI.create(base).resolve(relative[i]).toString(),
          URI.absolutizeURI(new URI(base), new URI(relative[i])).toString());
    }
  }

  @Test
  public void malformedURIFails() throws Exception {
    ShippedConfig.init();
    try {
      new URI("a b");
      fail("a space is not allowed in a URI");
    } catch (URIException e) {
      assertEquals("URI.01", e.getMessageId());
      // The message quotes the rejected input.
      assertTrue(e.getMessage(), e.getMessage().contains("a b"));
    }
  }
}
