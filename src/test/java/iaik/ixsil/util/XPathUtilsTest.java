/*
 * Tests XPathUtilsInterface: namespace prefixes given as a string, node-set, element and boolean
 * selection, here(), and the error when selectElement matches more than one element. Each test
 * first calls setupContext and then one select method.
 */
package iaik.ixsil.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import iaik.ixsil.ShippedConfig;
import iaik.ixsil.exceptions.XPathUtilsException;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XPathUtilsTest {

  Document doc;

  @Before
  public void init() throws Exception {
    ShippedConfig.init();
    // r and its children are in the default namespace urn:r, so expressions must name them through
    // a bound prefix.
    doc = DOMUtilsTest.parse("<r xmlns=\"urn:r\"><e n=\"1\"/><e n=\"2\"/><f/></r>", DOMUtils.VALIDATION_NO_);
  }

  @Test
  public void selectsWithNamespacePrefixesGivenAsPairs() throws Exception {
    XPathUtilsInterface xpath = XPathUtilsInterface.getInstance();
    Element root = doc.getDocumentElement();

    // Namespaces are given as whitespace-separated prefix and URI pairs. The unused q binding
    // shows that extra pairs do no harm.
    xpath.setupContext("/p:r/p:e", root, "p urn:r q urn:q", null);
    assertEquals(2, xpath.selectNodeSet(root).getLength());

    xpath.setupContext("p:e[@n='2']", root, "p urn:r", null);
    assertEquals("2", xpath.selectElement(root).getAttribute("n"));

    xpath.setupContext("count(p:e) = 2", root, "p urn:r", null);
    assertTrue(xpath.selectBoolean(root));
    xpath.setupContext("p:g", root, "p urn:r", null);
    // p:g matches nothing, and an empty node set converts to false.
    assertFalse(xpath.selectBoolean(root));
  }

  @Test
  public void hereGivesTheNodesHandedIn() throws Exception {
    XPathUtilsInterface xpath = XPathUtilsInterface.getInstance();
    Element f = (Element) doc.getDocumentElement().getLastChild();

    // The last argument supplies the nodes that here() returns, here just f.
    xpath.setupContext("here()/..", f, null, DOMUtils.listToNodeList(Collections.singletonList(f)));

    // The context passed is doc, yet here() still gives f, so the result is f's parent r.
    assertSame(doc.getDocumentElement(), xpath.selectElement(doc));
  }

  @Test
  public void selectElementNeedsExactlyOneElement() throws Exception {
    XPathUtilsInterface xpath = XPathUtilsInterface.getInstance();
    Element root = doc.getDocumentElement();
    xpath.setupContext("p:e", root, "p urn:r", null);
    try {
      xpath.selectElement(root);
      fail("two elements are selected");
    } catch (XPathUtilsException e) {
      assertEquals("XPathUtils.05", e.getMessageId());
      // The message holds the number of elements matched, here 2.
      assertTrue(e.getMessage(), e.getMessage().contains("2"));
    }
  }
}
