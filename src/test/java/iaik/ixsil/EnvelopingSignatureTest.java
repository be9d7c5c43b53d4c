/*
 * Tests enveloping signatures, whose signed data sits in Object elements inside the Signature and
 * is found through same-document Id references. sign builds one with a text Object and an element
 * Object and returns the serialized octets. Other tests here, and InteroperabilityTest, reuse
 * those octets. The checks are that altered data and an altered SignatureValue fail with their own
 * message ids, that failure messages have their parts filled in, and that replaced Ids no longer
 * resolve.
 */
package iaik.ixsil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import iaik.ixsil.core.Object;
import iaik.ixsil.core.Signer;
import iaik.ixsil.core.SignerSignature;
import iaik.ixsil.core.VerifierReference;
import iaik.ixsil.exceptions.ReferenceException;
import iaik.ixsil.exceptions.SignatureException;
import iaik.ixsil.keyinfo.KeyManagerImpl;
import iaik.ixsil.keyinfo.KeyProviderImplKeyValue;
import iaik.ixsil.util.URI;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class EnvelopingSignatureTest {

  URI base;

  @Before
  public void init() throws Exception {
    ShippedConfig.init();
    base = ShippedConfig.uriOf(new File("target/enveloping.xml"));
  }

  byte[] sign() throws Exception {
    Signer signer = new Signer(base);
    SignerSignature signature = signer.getSignature();
    SignatureFixture.prepare(signature);

    Object text = signature.createObject("some text to sign");
    text.setId("text");
    signature.addObject(text);
    // The element is created in the Signature's owner document and declares its own d prefix, so
    // it keeps its namespace inside the Object.
    Element data = signature.getSignatureDOMElement().getOwnerDocument().createElementNS("urn:data", "d:data");
    data.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:d", "urn:data");
    data.appendChild(data.getOwnerDocument().createTextNode("element content"));
    Object element = signature.createObject(data);
    element.setId("element");
    signature.addObject(element);

    // The references #text and #element resolve only because each Object got its Id before
    // signing.
    SignatureFixture.reference(signature.getSignerSignedInfo(), "#text", null);
    SignatureFixture.reference(signature.getSignerSignedInfo(), "#element", null);
    signature.sign();
    return SignatureFixture.serialize(signer.toDocument());
  }

  void assertFailsWith(String messageId, String signatureDocument) throws Exception {
    try {
      SignatureFixture.verifierOf(signatureDocument.getBytes("UTF-8"), base).verify();
      fail("verification must fail with " + messageId);
    } catch (SignatureException e) {
      assertEquals(messageId, e.getMessageId());
    }
  }

  @Test
  public void envelopingSignatureVerifies() throws Exception {
    String signed = new String(sign(), "UTF-8");

    SignatureFixture.verifierOf(signed.getBytes("UTF-8"), base).verify();

    // One changed letter of the signed text breaks that reference's digest, which gives
    // Signature.09.
    assertFailsWith("Signature.09", signed.replace("some text to sign", "some text to sigh"));
    // Swaps the first character of the SignatureValue content: A becomes B, and anything else, say
    // M, becomes A. The reference digests stay intact while the signature value no longer checks,
    // which gives Signature.10.
    int value = signed.indexOf("SignatureValue>") + "SignatureValue>".length();
    char first = signed.charAt(value);
    assertFailsWith("Signature.10", signed.substring(0, value) + (first == 'A' ? 'B' : 'A') + signed.substring(value + 1));
  }

  @Test
  public void failuresSayWhatFailedWithTheirPartsFilledIn() throws Exception {
    SignerSignature signature = new Signer(base).getSignature();
    KeyManagerImpl keyManager = new KeyManagerImpl(signature.getSignatureDOMElement().getOwnerDocument());
    // A key provider without a document cannot write its KeyInfo subelements.
    keyManager.addKeyProvider(new KeyProviderImplKeyValue());
    try {
      // The failure surfaces here in setKeyManager, before any signing.
      signature.setKeyManager(keyManager);
      fail("the KeyInfo cannot be written");
    } catch (SignatureException e) {
      assertEquals("The KeyInfo could not be set in the Signature element.", e.getMessage());
    }

    VerifierReference text = SignatureFixture.verifierOf(sign(), base).getVerifierSignedInfo().getVerifierReferences()[0];
    try {
      // #text names an Object, not a Manifest, so dereferenceManifest throws. The message with the
      // URI filled in is on the wrapped throwable.
      text.dereferenceManifest();
      fail("#text refers to an Object");
    } catch (ReferenceException e) {
      assertEquals("The Manifest element referenced by the URI #text could not be dereferenced.", e.getWrappedThrowable().getMessage());
    }
  }

  @Test
  public void changedIdsAreNoLongerFound() throws Exception {
    Signer signer = new Signer(base);
    SignerSignature signature = signer.getSignature();
    SignatureFixture.prepare(signature);
    signature.sign();
    Document doc = signer.toDocument();
    // Each Id is set twice. After the second call the first value must be gone from the document's
    // Id lookup, while signedInfo resolves to the SignedInfo element.
    signature.setId("a");
    signature.setId("signature");
    signature.getSignerSignedInfo().setId("b");
    signature.getSignerSignedInfo().setId("signedInfo");
    signature.setSignatureValueId("c");
    signature.setSignatureValueId("value");

    assertNull(doc.getElementById("a"));
    assertNull(doc.getElementById("b"));
    assertNull(doc.getElementById("c"));
    assertEquals("SignedInfo", doc.getElementById("signedInfo").getLocalName());
  }
}
