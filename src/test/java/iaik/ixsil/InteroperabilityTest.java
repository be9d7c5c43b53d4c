/*
 * The first test reuses EnvelopingSignatureTest.sign and validates its output with a DOM validate
 * context of the JDK. The second builds an enveloping signature with the JDK over one data Object,
 * with a SHA-256 reference and RSA-SHA1, and hands the serialized document to this library's
 * verifier. Both directions use the RSA key pair from SignatureFixture.
 */
package iaik.ixsil;

import static org.junit.Assert.assertTrue;

import iaik.ixsil.util.URI;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Collections;

import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Signatures made here validate with the JDK's XML Signature API, and the other way round. */
public class InteroperabilityTest {

  URI base;

  @Before
  public void init() throws Exception {
    ShippedConfig.init();
    base = ShippedConfig.uriOf(new File("target/interop.xml"));
  }

  static Document parse(byte[] xml) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // Namespace awareness lets the ds elements be found by namespace and lets the JDK unmarshal
    // the Signature.
    factory.setNamespaceAware(true);
    return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
  }

  @Test
  public void signatureMadeHereValidatesWithTheJDK() throws Exception {
    // JUnit runs no @Before of EnvelopingSignatureTest for this instance, so an instance
    // initializer sets its inherited base field to this test's base.
    Document signed = parse(new EnvelopingSignatureTest() {
      { base = InteroperabilityTest.this.base; }
    }.sign());
    NodeList objects = signed.getElementsByTagNameNS(ShippedConfig.DS, "Object");
    // Validation starts at the document element, which here must be the Signature itself, and uses
    // the public key of the pair that signed.
    DOMValidateContext context = new DOMValidateContext(SignatureFixture.rsaKeys().getPublic(), signed.getDocumentElement());
    context.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE); // allows RSA-SHA1
    for (int i = 0; i < objects.getLength(); i++) {
      // A parsed DOM does not treat Id as an ID attribute, so each Object's Id is registered for
      // the #text and #element references to resolve.
      context.setIdAttributeNS((Element) objects.item(i), null, "Id");
    }

    XMLSignature signature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context);

    assertTrue(signature.validate(context));
  }

  @Test
  public void signatureMadeWithTheJDKVerifiesHere() throws Exception {
    XMLSignatureFactory f = XMLSignatureFactory.getInstance("DOM");
    // This builder is not namespace aware, but createElementNS and setAttributeNS still build
    // namespaced nodes.
    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    Element data = doc.createElementNS("urn:data", "d:data");
    data.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:d", "urn:data");
    data.appendChild(doc.createTextNode("signed by the JDK"));
    // The Object's Id data matches the reference URI #data below.
    XMLObject object = f.newXMLObject(Collections.singletonList(new DOMStructure(data)), "data", null, null);
    Reference reference = f.newReference("#data", f.newDigestMethod(DigestMethod.SHA256, null));
    SignedInfo signedInfo = f.newSignedInfo(
        f.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
        f.newSignatureMethod(SignatureMethod.RSA_SHA1, null), Collections.singletonList(reference));
    KeyInfoFactory keyInfos = f.getKeyInfoFactory();
    javax.xml.crypto.dsig.keyinfo.KeyInfo keyInfo = keyInfos.newKeyInfo(
        Collections.singletonList(keyInfos.newKeyValue(SignatureFixture.rsaKeys().getPublic())));
    // With the empty document as parent, the JDK appends the Signature as the document element, so
    // the serialized document is the enveloping signature alone.
    f.newXMLSignature(signedInfo, keyInfo, Collections.singletonList(object), null, null)
        .sign(new DOMSignContext(SignatureFixture.rsaKeys().getPrivate(), doc));

    SignatureFixture.verifierOf(SignatureFixture.serialize(doc), base).verify();
  }
}
