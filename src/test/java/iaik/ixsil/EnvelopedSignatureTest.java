/*
 * Tests enveloped signatures, where the Signature element is placed inside the signed document and
 * kept out of its own digest by an XPath transform on URI "". Signers are built at a Position,
 * which is an XPath with a prefix binding and a child index, at a child index of an element, or
 * before a given child. Each signed document must verify and then fail with Signature.09 once its
 * content changes. Further tests cover verifiers built from a DOM document or from the Signature
 * element, verification with the signature schema, and positions that do not fit.
 */
package iaik.ixsil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import iaik.ixsil.algorithms.AlgorithmFactory;
import iaik.ixsil.algorithms.Transform;
import iaik.ixsil.algorithms.TransformImplXPath;
import iaik.ixsil.core.Position;
import iaik.ixsil.core.Signer;
import iaik.ixsil.core.SignerSignature;
import iaik.ixsil.core.Verifier;
import iaik.ixsil.exceptions.SignatureException;
import iaik.ixsil.exceptions.SignerException;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.URI;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class EnvelopedSignatureTest {

  /**
   * The tests rely on the two item children: index 1 places the Signature between them, index 3 is
   * out of range, and the text two is what gets altered.
   */
  static final String DOCUMENT = "<doc xmlns=\"urn:doc\"><item>one</item><item>two</item></doc>";

  URI base;

  @Before
  public void init() throws Exception {
    ShippedConfig.init();
    base = ShippedConfig.uriOf(new File("target/enveloped.xml"));
  }

  /** Signs the whole document but the Signature: URI "" with an XPath transform. */
  static Document sign(Signer signer) throws Exception {
    SignerSignature signature = signer.getSignature();
    SignatureFixture.prepare(signature);
    TransformImplXPath enveloped = (TransformImplXPath) AlgorithmFactory.createFactory().createTransform(new URI(SignatureFixture.XPATH));
    // Keeps every node that is neither the Signature nor inside it. The Signature inserted into
    // the document therefore does not change its own digest input.
    enveloped.setXPath("not(ancestor-or-self::ds:Signature)");
    SignatureFixture.reference(signature.getSignerSignedInfo(), "", new Transform[] {enveloped});
    signature.sign();
    return signer.toDocument();
  }

  static Document parse(String xml) throws Exception {
    // Parses without validation (VALIDATION_NO_) into a DOM document the signer can insert into.
    return DOMUtils.createDocumentFromXMLInstance(new ByteArrayInputStream(xml.getBytes("UTF-8")), null, DOMUtils.VALIDATION_NO_, null, null);
  }

  void assertVerifiesUntilChanged(byte[] signed) throws Exception {
    SignatureFixture.verifierOf(signed, base).verify();
    try {
      // Replacing two with too changes content covered by the URI "" reference, so verification
      // reports Signature.09.
      SignatureFixture.verifierOf(new String(signed, "UTF-8").replace(">two<", ">too<").getBytes("UTF-8"), base).verify();
      fail("the enveloping document has changed");
    } catch (SignatureException e) {
      assertEquals("Signature.09", e.getMessageId());
    }
  }

  @Test
  public void signsAtAPositionOfAnExistingDocument() throws Exception {
    // /d:doc is resolved with d bound to urn:doc. Index 1 puts the Signature at child index 1,
    // between the two items, as the assertion below checks.
    Signer signer = new Signer(new ByteArrayInputStream(DOCUMENT.getBytes("UTF-8")), base, new Position("/d:doc", "d urn:doc", 1));
    Document signed = sign(signer);

    assertEquals("Signature", signed.getDocumentElement().getChildNodes().item(1).getLocalName());
    assertVerifiesUntilChanged(SignatureFixture.serialize(signed));
  }

  @Test
  public void signsIntoAnElementAtAnIndexOrBeforeAChild() throws Exception {
    Document atIndex = parse(DOCUMENT);
    // Index -1 appends the Signature as the element's last child.
    sign(new Signer(atIndex.getDocumentElement(), base, -1));
    assertEquals("Signature", atIndex.getDocumentElement().getLastChild().getLocalName());
    assertVerifiesUntilChanged(SignatureFixture.serialize(atIndex));

    Document beforeChild = parse(DOCUMENT);
    Element first = (Element) beforeChild.getDocumentElement().getFirstChild();
    // Passing a child inserts the Signature before it, so the Signature becomes the first child.
    sign(new Signer(beforeChild.getDocumentElement(), base, first));
    assertEquals("Signature", beforeChild.getDocumentElement().getFirstChild().getLocalName());

    // The verifier also takes a DOM document, or the Signature element itself.
    Document read = parse(new String(SignatureFixture.serialize(beforeChild), "UTF-8"));
    // One verifier finds the Signature by //ds:Signature with the fixture's ds binding. The other
    // is handed the Signature element directly.
    new Verifier(read, base, "//ds:Signature", SignatureFixture.DS_BINDING).getSignature().verify();
    read = parse(new String(SignatureFixture.serialize(beforeChild), "UTF-8"));
    new Verifier((Element) read.getDocumentElement().getFirstChild(), base).getSignature().verify();
  }

  @Test
  public void signsTextAppendedNextToExistingText() throws Exception {
    Document doc = parse(DOCUMENT);
    // The first item then holds two adjacent text nodes. Serialized and parsed again they read
    // back as one text, and the digest must still match.
    doc.getDocumentElement().getFirstChild().appendChild(doc.createTextNode(" and two"));
    sign(new Signer(doc.getDocumentElement(), base, -1));
    assertVerifiesUntilChanged(SignatureFixture.serialize(doc));
  }

  @Test
  public void aVerifierGivenTheSignatureSchemaLeavesItToLaterVerifiers() throws Exception {
    byte[] signed = SignatureFixture.serialize(sign(new Signer(new ByteArrayInputStream(DOCUMENT.getBytes("UTF-8")), base, new Position("/d:doc", "d urn:doc", 1))));
    // Pairs the ds namespace with the location of the shipped schema file, separated by a space,
    // as in a schemaLocation value.
    String schema = ShippedConfig.DS + " " + ShippedConfig.uriOf(new File("config/xmldsig-core-schema.xsd"));
    // After this verifier uses the schema, the plain verifier below must still verify the same
    // octets.
    new Verifier(new ByteArrayInputStream(signed), base, "//ds:Signature", SignatureFixture.DS_BINDING, null, schema).getSignature().verify();
    SignatureFixture.verifierOf(signed, base).verify();
  }

  @Test
  public void positionOutOfRangeFails() throws Exception {
    try {
      // The document element has only two children, so index 3 makes the signer fail with
      // Signer.02.
      new Signer(new ByteArrayInputStream(DOCUMENT.getBytes("UTF-8")), base, new Position("/d:doc", "d urn:doc", 3));
      fail("the document element has two children");
    } catch (SignerException e) {
      assertEquals("Signer.02", e.getMessageId());
    }
    Document doc = parse(DOCUMENT);
    try {
      // The text inside the first item is not a child of doc, so inserting before it fails with a
      // message naming doc and #text.
      new Signer(doc.getDocumentElement(), base, doc.getDocumentElement().getFirstChild().getFirstChild());
      fail("the text is no child of the document element");
    } catch (SignerException e) {
      assertEquals("The Signature element cannot be inserted into doc at the invalid position #text.", e.getMessage());
    }
  }
}
