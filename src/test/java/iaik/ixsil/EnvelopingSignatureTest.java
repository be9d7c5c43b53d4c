package iaik.ixsil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import iaik.ixsil.core.Object;
import iaik.ixsil.core.Signer;
import iaik.ixsil.core.SignerSignature;
import iaik.ixsil.exceptions.SignatureException;
import iaik.ixsil.util.URI;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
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
    Element data = signature.getSignatureDOMElement().getOwnerDocument().createElementNS("urn:data", "d:data");
    data.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:d", "urn:data");
    data.appendChild(data.getOwnerDocument().createTextNode("element content"));
    Object element = signature.createObject(data);
    element.setId("element");
    signature.addObject(element);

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

    assertFailsWith("Signature.09", signed.replace("some text to sign", "some text to sigh"));
    int value = signed.indexOf("SignatureValue>") + "SignatureValue>".length();
    char first = signed.charAt(value);
    assertFailsWith("Signature.10", signed.substring(0, value) + (first == 'A' ? 'B' : 'A') + signed.substring(value + 1));
  }
}
