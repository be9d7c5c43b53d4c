/*
 * Compares the library's inclusive and exclusive canonical XML with the output of the JDK's
 * XML-DSig TransformService on the same node sets. jdk() parses XML, collects every non-comment
 * node with its attributes, marshals any parameters into a CanonicalizationMethod element and runs
 * the transform. The library side gets its node set from XPointerReferenceResolver. Each test
 * asserts equal UTF-8 strings, for a whole document and for a subtree selected by Id.
 */
package iaik.ixsil.util;

import static org.junit.Assert.assertEquals;

import iaik.ixsil.ShippedConfig;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.dom.DOMStructure;

import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.spec.ExcC14NParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CanonicalXMLSerializerTest {

  /**
   * Covers canonicalization rules: an XML declaration and comments, CRLF, attributes out of order
   * and in single quotes, an unused namespace, escaped characters, a CDATA section and an empty
   * element.
   */
  static final String XML =
      "<?xml version=\"1.0\"?>\n<!-- top -->\n"
      + "<r xmlns=\"urn:default\" xmlns:p=\"urn:p\" xmlns:unused=\"urn:unused\" z=\"1\" a='2' p:m=\"3\">\r\n"
      + "  <p:e b=\"&lt;&amp;&quot;\" xmlns:q=\"urn:q\">x<![CDATA[y<]]>z<!-- inner --></p:e>\n"
      + "  <empty/>\n</r>\n";

  @Before
  public void init() throws Exception {
    ShippedConfig.init();
  }

  /** The JDK's canonicalization of the node set of the whole document without comments. */
  static String jdk(String algorithm, TransformParameterSpec spec) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    // Coalescing merges the CDATA section into the text around it, so the JDK sees one text node
    // "xy<z".
    factory.setCoalescing(true);
    Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(XML.getBytes("UTF-8")));
    List nodes = new ArrayList();
    collect(doc, nodes);
    return jdk(algorithm, spec, nodes);
  }

  /** The JDK's canonicalization of a node set. */
  static String jdk(String algorithm, TransformParameterSpec spec, final List nodes) throws Exception {
    Document doc = DOMUtils.createDocumentFromScratch();
    // The JDK reads the parameters (the PrefixList) only from their marshalled form.
    TransformService c14n = TransformService.getInstance(algorithm, "DOM");
    c14n.init(spec);
    Element parent = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", "ds:CanonicalizationMethod");
    // marshalParams writes the parameters as children of parent; the DOMSignContext constructor
    // needs a key and a parent node.
    c14n.marshalParams(new DOMStructure(parent), new DOMSignContext(new SecretKeySpec(new byte[1], "HMAC"), parent));
    OctetStreamData out = (OctetStreamData) c14n.transform(new NodeSetData() {
      public Iterator iterator() {
        return nodes.iterator();
      }
    }, null);
    // The octet stream is read fully and decoded as UTF-8, the encoding of canonical XML.
    return new String(Utils.readFromInputStream(out.getOctetStream()), "UTF-8");
  }

  /**
   * Adds a node, then its attributes, then its children in document order, and skips comment
   * nodes. With namespace-aware parsing the xmlns declarations are among the attributes, so
   * namespace declarations enter the set in that form.
   */
  static void collect(Node node, List nodes) {
    if (node.getNodeType() == Node.COMMENT_NODE) {
      return;
    }
    nodes.add(node);
    NamedNodeMap attrs = node.getAttributes();
    for (int i = 0; attrs != null && i < attrs.getLength(); i++) {
      nodes.add(attrs.item(i));
    }
    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
      collect(child, nodes);
    }
  }

  /**
   * Parses without validation and resolves the empty same-document URI "", which the tests compare
   * with the JDK's comment-free node set of the whole document.
   */
  static NodeList wholeDocument() throws Exception {
    Document doc = DOMUtils.createDocumentFromXMLInstance(new ByteArrayInputStream(XML.getBytes("UTF-8")), null, DOMUtils.VALIDATION_NO_, null, null);
    return new XPointerReferenceResolver().resolve(new URI(""), doc, null);
  }

  static String exclusive(NodeList nodes) throws Exception {
    return new String(Utils.readFromInputStream(
        CanonicalXMLSerializerImpl.getExclusiveCanonicalXMLSerializer(nodes, null, true).serialize()), "UTF-8");
  }

  static List list(NodeList nodes) {
    List list = new ArrayList();
    for (int i = 0; i < nodes.getLength(); i++) {
      list.add(nodes.item(i));
    }
    return list;
  }

  @Test
  public void exclusiveCanonicalXMLRendersOnlyTheDeclarationsTheJDKDoes() throws Exception {
    // The undeclaration xmlns="" appears on b both directly under p:a and under c, so the test
    // shows which of the two exclusive C14N keeps.
    Document doc = DOMUtilsTest.parse("<r xmlns=\"urn:d\"><p:a xmlns:p=\"urn:p\" Id=\"e\"><b xmlns=\"\"/><c><b xmlns=\"\"/></c></p:a></r>", DOMUtils.VALIDATION_NO_);
    // Registers Id as an ID so that "#e" resolves to the p:a subtree.
    DOMUtils.registerID(doc, (Element) doc.getDocumentElement().getFirstChild(), "e");
    NodeList subtree = new XPointerReferenceResolver().resolve(new URI("#e"), doc, null);
    assertEquals(jdk(CanonicalizationMethod.EXCLUSIVE, null, list(subtree)), exclusive(subtree));
  }

  @Test
  public void canonicalXMLOfAWholeDocumentEqualsTheJDKs() throws Exception {
    String expected = jdk(CanonicalizationMethod.INCLUSIVE, null);

    String actual = new String(Utils.readFromInputStream(
        CanonicalXMLSerializerImpl.getCanonicalXMLSerializer(wholeDocument(), true).serialize()), "UTF-8");

    assertEquals(expected, actual);
  }

  @Test
  public void exclusiveCanonicalXMLOfAWholeDocumentEqualsTheJDKs() throws Exception {
    // "unused" goes into the InclusiveNamespaces PrefixList on both sides, so that prefix is
    // treated as in inclusive C14N even though no name uses it.
    String expected = jdk(CanonicalizationMethod.EXCLUSIVE, new ExcC14NParameterSpec(Arrays.asList(new String[] {"unused"})));

    String actual = new String(Utils.readFromInputStream(
        CanonicalXMLSerializerImpl.getExclusiveCanonicalXMLSerializer(wholeDocument(), "unused", true).serialize()), "UTF-8");

    assertEquals(expected, actual);
  }
}
