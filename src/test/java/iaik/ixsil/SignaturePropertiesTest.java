/*
 * Puts three SignatureProperty elements into a SignatureProperties element held in an Object. It
 * signs that element through a SignedInfo reference typed as SignatureProperties. Then it parses
 * the serialized signature and reads the properties back, in order, before verifying. It also
 * checks that a property without a Target is not added.
 */
package iaik.ixsil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import iaik.ixsil.core.Signer;
import iaik.ixsil.core.SignerSignature;
import iaik.ixsil.core.SignatureProperties;
import iaik.ixsil.core.SignatureProperty;
import iaik.ixsil.core.VerifierReference;
import iaik.ixsil.core.VerifierSignature;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.URI;

import java.io.File;

import org.junit.Before;
import org.junit.Test;

public class SignaturePropertiesTest {

  @Before
  public void init() throws Exception {
    ShippedConfig.init();
  }

  @Test
  public void signaturePropertiesInAnObjectAreSignedAndReadBack() throws Exception {
    URI base = ShippedConfig.uriOf(new File("target/properties.xml"));
    Signer signer = new Signer(base);
    SignerSignature signature = signer.getSignature();
    // The Id that each property's Target "#signature" points to.
    signature.setId("signature");
    SignatureFixture.prepare(signature);

    SignatureProperties properties = signer.createSignatureProperties();
    properties.setId("properties");
    // Created before any Target is set, so the add that follows returns null.
    SignatureProperty property = properties.createSignatureProperty("signed at noon");
    // A property without a Target is refused.
    assertNull(properties.addSignatureProperty(property));
    property.setTarget("#signature");
    // The same property object, now with a Target, is added as the first entry.
    properties.addSignatureProperty(property);
    String[] texts = {"signed at noon", "second", "third"};
    // Starts at 1 because texts[0] was added above. The result is the order "signed at noon",
    // "second", "third".
    for (int i = 1; i < texts.length; i++) {
      SignatureProperty next = properties.createSignatureProperty(texts[i]);
      next.setTarget("#signature");
      properties.addSignatureProperty(next);
    }
    signature.addObject(signature.createObject(properties));
    SignatureFixture.reference(signature.getSignerSignedInfo(), "#properties", null)
        .setType(new URI("http://www.w3.org/2000/09/xmldsig#SignatureProperties"));
    signature.sign();

    // Serialized and parsed again, so everything below reads the parsed XML and not the signer's
    // DOM.
    VerifierSignature verifier = SignatureFixture.verifierOf(SignatureFixture.serialize(signer.toDocument()), base);
    VerifierReference reference = verifier.getVerifierSignedInfo().getVerifierReferences()[0];
    assertTrue(reference.refersToSignatureProperties());
    // Read before verify: reading leaves the signed document as it is.
    SignatureProperty[] read = reference.dereferenceSignatureProperties().getSignatureProperties();
    verifier.verify();
    // One property added before the loop plus two from it.
    assertEquals(3, read.length);
    assertEquals("#signature", read[0].getTarget());
    for (int i = 0; i < texts.length; i++) {
      // The character data of each element matches texts in the same position, which shows the
      // order was kept.
      assertEquals(texts[i], DOMUtils.getCharacterData(read[i].toElement()));
    }
  }
}
