/*
 * Tests the XPath, XPath Filter 2 and canonical XML transforms on a small document parsed again
 * before each test. Transforms are written with toElement and read back with setParameters into
 * new instances. The read instances are then applied to the whole-document node set from the
 * XPointer resolver. Failures are checked for an XPath transform without an expression and for
 * empty XPath elements. The canonical XML transform is given both a node set and an octet stream.
 */
package iaik.ixsil.algorithms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import iaik.ixsil.ShippedConfig;
import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.exceptions.IXSILIllegalArgumentException;
import iaik.ixsil.util.CanonicalXMLSerializerImpl;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;
import iaik.ixsil.util.XPointerReferenceResolver;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TransformTest {

  /**
   * p:skip holds c, and sig is where the XPath transform's element is attached, so here() can
   * exclude it.
   */
  static final String XML = "<r xmlns:p=\"urn:p\"><a><b/></a><p:skip><c/></p:skip><d/><sig/></r>";

  Document doc;

  @Before
  public void init() throws Exception {
    ShippedConfig.init();
    // Parsed fresh for each test, because one test appends a Transform element under sig.
    doc = DOMUtils.createDocumentFromXMLInstance(new ByteArrayInputStream(XML.getBytes("UTF-8")), null, DOMUtils.VALIDATION_NO_, null, null);
  }

  static Transform create(String uri) throws Exception {
    return AlgorithmFactory.createFactory().createTransform(new URI(uri));
  }

  /** The names of the elements of a node set, in order. */
  static String elements(NodeList nodes) {
    List names = new ArrayList();
    for (int i = 0; i < nodes.getLength(); i++) {
      if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
        names.add(nodes.item(i).getNodeName());
      }
    }
    return names.toString();
  }

  NodeList wholeDocument() throws Exception {
    // The empty URI resolves to a node set of the whole document.
    return new XPointerReferenceResolver().resolve(new URI(""), doc, null);
  }

  @Test
  public void xPathTransformFiltersANodeSetAndAnOctetStream() throws Exception {
    TransformImplXPath written = (TransformImplXPath) create("http://www.w3.org/TR/1999/REC-xpath-19991116");
    // Leaves out p:skip and the element holding the transform, found through here().
    written.setXPath("not(ancestor-or-self::x:skip) and count(ancestor-or-self::node() | here()/../..) != count(ancestor-or-self::node())");
    // Binds x to urn:p, so x:skip in the expression matches p:skip even though the prefixes
    // differ.
    written.addNSDeclaration("x", new URI("urn:p"));
    try {
      // A declaration with an empty namespace URI is refused with IXSILIllegalArgument.02.
      written.addNSDeclaration("e", new URI(""));
      fail("xmlns:e=\"\" is no namespace declaration");
    } catch (IXSILIllegalArgumentException e) {
      assertEquals("IXSILIllegalArgument.02", e.getMessageId());
    }
    Element transformElem = written.toElement(doc);
    // Attached under sig before reading, so here() has the ancestors the expression climbs
    // through.
    doc.getElementsByTagName("sig").item(0).appendChild(transformElem);

    Transform read = create("http://www.w3.org/TR/1999/REC-xpath-19991116");
    // The read instance takes the expression and the x binding from the element.
    read.setParameters(transformElem);
    read.setInput(wholeDocument(), null);
    assertEquals("[r, a, b, d]", elements((NodeList) read.transform()));

    TransformImplXPath octets = (TransformImplXPath) create("http://www.w3.org/TR/1999/REC-xpath-19991116");
    octets.setXPath("not(self::b)");
    // Octet input is parsed by the transform. The XPath element is set explicitly because
    // setParameters was never called on this instance.
    octets.setInput(new ByteArrayInputStream("<r><a><b/></a></r>".getBytes("UTF-8")), null);
    octets.setXPathElement(DOMUtils.createDocumentFromScratch().createElement("XPath"));
    assertEquals("[r, a]", elements((NodeList) octets.transform()));
  }

  @Test
  public void xPathTransformWithoutExpressionFails() throws Exception {
    try {
      // toElement with no expression set fails with Algorithm.23.
      create("http://www.w3.org/TR/1999/REC-xpath-19991116").toElement(doc);
      fail("there is no expression");
    } catch (AlgorithmException e) {
      assertEquals("Algorithm.23", e.getMessageId());
    }
    // An empty XPath element, as read by the XPath and the XPath Filter 2 transform.
    String[][] transformAndNS = {{"http://www.w3.org/TR/1999/REC-xpath-19991116", ShippedConfig.DS},
        {"http://www.w3.org/2002/06/xmldsig-filter2", "http://www.w3.org/2002/06/xmldsig-filter2"}};
    for (int i = 0; i < transformAndNS.length; i++) {
      // The XPath child is in the DS namespace for the XPath transform and in the filter2
      // namespace for Filter 2. It has no text, so each expects Algorithm.25.
      Element transformElem = doc.createElementNS(ShippedConfig.DS, "ds:Transform");
      transformElem.appendChild(doc.createElementNS(transformAndNS[i][1], "XPath"));
      try {
        create(transformAndNS[i][0]).setParameters(transformElem);
        fail("the XPath element is empty");
      } catch (AlgorithmException e) {
        assertEquals("Algorithm.25", e.getMessageId());
      }
    }
  }

  @Test
  public void xPathFilter2IntersectsSubtractsAndUnites() throws Exception {
    Map ns = new HashMap();
    ns.put("x", new URI("urn:p"));
    TransformImplXPath2 written = (TransformImplXPath2) create("http://www.w3.org/2002/06/xmldsig-filter2");
    // Filters run in order. The intersect keeps the subtrees of a and p:skip (a, b, p:skip, c),
    // and the subtract takes away the b and c subtrees. The union adds c back, giving a, p:skip, c
    // in document order. Only the first filter needs the x binding, so the others pass null.
    written.addXPathFilter("//a | //x:skip", TransformImplXPath2.FILTER_MODE_INTERSECT_, ns);
    written.addXPathFilter("//b | //c", TransformImplXPath2.FILTER_MODE_SUBTRACT_, null);
    written.addXPathFilter("//c", TransformImplXPath2.FILTER_MODE_UNION_, null);
    Element transformElem = written.toElement(doc);

    Transform read = create("http://www.w3.org/2002/06/xmldsig-filter2");
    read.setParameters(transformElem);
    read.setInput(wholeDocument(), null);

    assertEquals("[a, p:skip, c]", elements((NodeList) read.transform()));
    // References are digested again after sign() or verify(): the transform gives the same result.
    assertEquals("[a, p:skip, c]", elements((NodeList) read.transform()));
  }

  @Test
  public void canonicalXMLTransformTurnsANodeSetIntoCanonicalOctets() throws Exception {
    Transform c14n = create("http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
    NodeList nodes = wholeDocument();
    c14n.setInput(nodes, null);
    // For a node-set input, the transform returns canonical octets as an InputStream.
    byte[] fromNodeSet = Utils.readFromInputStream((InputStream) c14n.transform());

    // Expected to match the serializer applied directly to the same node set.
    assertEquals(new String(Utils.readFromInputStream(CanonicalXMLSerializerImpl.getCanonicalXMLSerializer(nodes, true).serialize())),
        new String(fromNodeSet, "UTF-8"));
    // For octet input, the XML declaration and the comment outside the root are dropped.
    // Attributes are sorted and written with double quotes, and the empty element becomes a start
    // and end tag pair.
    c14n.setInput(new ByteArrayInputStream(("<?xml version=\"1.0\"?><!-- x --><r b='1'   a='2'><e/></r>").getBytes("UTF-8")), null);
    assertEquals("<r a=\"2\" b=\"1\"><e></e></r>", new String(Utils.readFromInputStream((InputStream) c14n.transform()), "UTF-8"));
  }
}
