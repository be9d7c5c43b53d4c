/*
 * Checks DOMUtils parsing, serialization and schema validation of Signature elements. The tests
 * parse strings with or without validation, then check serialized output, character data,
 * registered IDs and the message ids of DOMUtilsException. One test writes its own schema to a
 * temporary folder to show that a failed validation leaves none of the caller's grammar behind.
 */
package iaik.ixsil.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import iaik.ixsil.ShippedConfig;
import iaik.ixsil.exceptions.DOMUtilsException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DOMUtilsTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * A minimal Signature with Id attributes on Signature, SignedInfo and Object; the tests below
   * find these by Id only after schema validation.
   */
  static final String SIGNATURE =
      "<ds:Signature xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" Id=\"sig\">"
      + "<ds:SignedInfo Id=\"si\"/><ds:Object Id=\"obj\">text</ds:Object></ds:Signature>";

  @Before
  public void init() throws Exception {
    ShippedConfig.init();
  }

  /**
   * getBytes uses the platform charset; all test strings here are ASCII.
   */
  static Document parse(String xml, int validation) throws DOMUtilsException {
    return DOMUtils.createDocumentFromXMLInstance(new ByteArrayInputStream(xml.getBytes()), null, validation, null, null);
  }

  @Test
  public void parsesAndSerializesADocument() throws Exception {
    Document doc = parse("<a xmlns=\"urn:a\" b=\"1\"><c>d</c></a>", DOMUtils.VALIDATION_NO_);

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    DOMUtilsImpl.serializeDocument(doc, out);
    String serialized = out.toString("UTF-8");
    assertTrue(serialized, serialized.startsWith("<?xml"));
    // The serialized output puts the attribute b before the xmlns declaration.
    assertTrue(serialized, serialized.endsWith("<a b=\"1\" xmlns=\"urn:a\"><c>d</c></a>"));

    out = new ByteArrayOutputStream();
    DOMUtilsImpl.serializeElement((Element) doc.getDocumentElement().getFirstChild(), out);
    assertEquals("<c>d</c>", out.toString("UTF-8"));

    assertEquals("d", DOMUtils.getCharacterData((Element) doc.getDocumentElement().getFirstChild()));
    // The root holds only an element child, so there is no character data and the result is null.
    assertNull(DOMUtils.getCharacterData(doc.getDocumentElement()));
    // A CDATA section, such as an XPath expression holding "<", is read as character data.
    assertEquals("x<y", DOMUtils.getCharacterData(parse("<a>x<![CDATA[<]]>y</a>", DOMUtils.VALIDATION_NO_).getDocumentElement()));
  }

  @Test
  public void validatingParseChecksTheDocumentAgainstItsSchema() throws Exception {
    // A schemaLocation pair: the XML-DSig namespace, a space, and the URI of the schema file under
    // config.
    String schemaLocation = ShippedConfig.DS + " " + ShippedConfig.uriOf(new File("config/xmldsig-core-schema.xsd"));
    Document doc = DOMUtils.createDocumentFromXMLInstance(new ByteArrayInputStream(SIGNATURE.getBytes()), null,
        DOMUtils.VALIDATION_YES_, null, schemaLocation);
    assertEquals("Object", doc.getElementById("obj").getLocalName());

    try {
      // Validation is on, but "<a/>" names no schema or DTD, so parsing fails with DOMUtils.01.
      parse("<a/>", DOMUtils.VALIDATION_YES_);
      fail("a document without a grammar is not valid");
    } catch (DOMUtilsException e) {
      assertEquals("DOMUtils.01", e.getMessageId());
    }
  }

  @Test
  public void schemaValidationRegistersTheSignatureIds() throws Exception {
    Document doc = parse("<root>" + SIGNATURE + "</root>", DOMUtils.VALIDATION_NO_);
    Element signature = (Element) doc.getDocumentElement().getFirstChild();
    // A non-validating parse registers no Ids, so the lookup by Id gives null here.
    assertNull(doc.getElementById("obj"));

    Element validated = DOMUtils.schemaValidateSignatureElement(signature, null, null);
    // The validated element replaces the original in its parent, and the checks below find it and
    // its Object by Id.
    DOMUtils.replaceSignatureElement(signature, validated);

    assertSame(validated, doc.getDocumentElement().getFirstChild());
    assertEquals("Object", doc.getElementById("obj").getLocalName());
    assertSame(validated, doc.getElementById("sig"));
  }

  @Test
  public void schemaValidationRejectsAnInvalidSignature() throws Exception {
    // a caller's schema, in which x:e holds a number
    File schema = folder.newFile("x.xsd");
    FileOutputStream out = new FileOutputStream(schema);
    out.write(("<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" targetNamespace=\"urn:x\">"
        + "<xs:element name=\"e\" type=\"xs:int\"/></xs:schema>").getBytes("UTF-8"));
    out.close();
    // Renaming SignedInfo's Id to "sig" gives two elements the same Id.
    Document doc = parse(SIGNATURE.replace("Id=\"si\"", "Id=\"sig\""), DOMUtils.VALIDATION_NO_);
    try {
      DOMUtils.schemaValidateSignatureElement(doc.getDocumentElement(), null, "urn:x " + ShippedConfig.uriOf(schema));
      fail("a duplicate Id is invalid");
    } catch (DOMUtilsException e) {
      assertEquals("DOMUtils.04", e.getMessageId());
    }
    // The failed validation leaves no grammar of the caller's behind: later ones let x:e pass laxly.
    Document later = parse(SIGNATURE.replace(">text<", "><x:e xmlns:x=\"urn:x\">text</x:e><"), DOMUtils.VALIDATION_NO_);
    // Here x:e holds "text", not an int, so this call passes only if the x.xsd grammar was
    // dropped.
    DOMUtils.schemaValidateSignatureElement(later.getDocumentElement(), null, null);
  }
}
