/*
 * Tests how references are resolved, both inside a document and to outside files. The XPointer
 * resolver is checked on same-document references. Both internal resolvers are checked on an
 * unknown id. A relative external URI is resolved against a base. Each test starts from one small
 * document in which r holds comment c and element a; a carries Id x and holds b and comment d.
 * names turns a resolved node list into sorted strings, so a whole selection can be compared as
 * text.
 */
package iaik.ixsil.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import iaik.ixsil.ShippedConfig;
import iaik.ixsil.exceptions.InternalReferenceResolverException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ReferenceResolverTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  Document doc;

  @Before
  public void init() throws Exception {
    ShippedConfig.init();
    doc = DOMUtilsTest.parse("<r><!--c--><a Id=\"x\"><b/><!--d--></a></r>", DOMUtils.VALIDATION_NO_);
    // The document is parsed without validation or a DTD, so Id is not an ID by itself.
    // Registering it lets #x and id('x') find element a.
    DOMUtils.registerID(doc, (Element) doc.getElementsByTagName("a").item(0), "x");
  }

  /** The names of the nodes, sorted; the xml namespace node that XPath adds is left out. */
  static List names(NodeList nodes) {
    List names = new ArrayList();
    for (int i = 0; i < nodes.getLength(); i++) {
      Node n = nodes.item(i);
      // Comments are keyed by their text, so c and d stay apart. Attributes appear by name, which
      // is why Id shows up in results.
      names.add(n.getNodeType() == Node.COMMENT_NODE ? "#comment:" + n.getNodeValue() : n.getNodeName());
    }
    // List.remove(Object) drops only the first match.
    names.remove("xmlns:xml");
    Collections.sort(names);
    return names;
  }

  @Test
  public void resolvesSameDocumentReferences() throws Exception {
    InternalReferenceResolverInterface resolver = new XPointerReferenceResolver();

    // The empty URI selects the whole document without comments, so c is missing.
    List whole = names(resolver.resolve(new URI(""), doc, null));
    assertTrue(whole.contains("r") && whole.contains("b"));
    assertFalse(whole.toString(), whole.contains("#comment:c"));

    // A bare name gives a, its attribute and b, but leaves out comment d.
    assertEquals("[Id, a, b]", names(resolver.resolve(new URI("#x"), doc, null)).toString());

    // xpointer(/) keeps comments, unlike the empty URI.
    List root = names(resolver.resolve(new URI("#xpointer(/)"), doc, null));
    assertTrue(root.toString(), root.contains("#comment:c") && root.contains("#comment:d") && root.contains("b"));

    // Unlike #x, xpointer(id('x')) keeps a's comment d.
    assertEquals("[#comment:d, Id, a, b]", names(resolver.resolve(new URI("#xpointer(id('x'))"), doc, null)).toString());
    // a part that selects nothing gives way to the next part
    assertEquals("[#comment:d, Id, a, b]", names(resolver.resolve(new URI("#xpointer(id('y'))xpointer(id('x'))"), doc, null)).toString());
  }

  @Test
  public void unknownIdFails() throws Exception {
    InternalReferenceResolverInterface[] resolvers = {new InternalReferenceResolverImpl(), new XPointerReferenceResolver()};
    for (int i = 0; i < resolvers.length; i++) {
      try {
        resolvers[i].resolve(new URI("#nothere"), doc, null);
        fail("no element has this id");
      } catch (InternalReferenceResolverException e) {
        // Both resolvers report the same message id for an id that matches no element.
        assertEquals("InternalReferenceResolver.02", e.getMessageId());
      }
    }
  }

  @Test
  public void resolvesARelativeExternalReferenceAgainstItsBase() throws Exception {
    File data = folder.newFile("data.txt");
    FileOutputStream out = new FileOutputStream(data);
    out.write("external bytes".getBytes("UTF-8"));
    out.close();

    // The base is the URI of a sig.xml that is never created. Only its folder matters, so data.txt
    // resolves to the file written above.
    ExternalReferenceResolverInterface resolver =
        new ExternalReferenceResolverImpl(ShippedConfig.uriOf(new File(folder.getRoot(), "sig.xml")));
    InputStream in = (InputStream) resolver.resolve(new URI("data.txt"));

    assertEquals("external bytes", new String(Utils.readFromInputStream(in), "UTF-8"));
  }
}
