/*
 * Signs a Manifest that sits in an Object, reached from SignedInfo through a reference typed as
 * Manifest. It then checks that the Manifest's own reference is digested separately from the
 * signature. Each test loads the shipped configuration and sets one base URI for signing and
 * parsing. manifestReference re-parses the signed bytes, verifies the signature and steps through
 * the Manifest to its listed reference. The test runs that twice, on the original bytes and on
 * bytes whose listed data was edited, and it also reads an Id back from a parsed reference.
 */
package iaik.ixsil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import iaik.ixsil.algorithms.AlgorithmFactory;
import iaik.ixsil.core.Object;
import iaik.ixsil.core.Signer;
import iaik.ixsil.core.SignerManifest;
import iaik.ixsil.core.SignerReference;
import iaik.ixsil.core.SignerSignature;
import iaik.ixsil.core.VerifierManifest;
import iaik.ixsil.core.VerifierReference;
import iaik.ixsil.core.VerifierSignature;
import iaik.ixsil.exceptions.ManifestException;
import iaik.ixsil.util.URI;

import java.io.File;

import org.junit.Before;
import org.junit.Test;

public class ManifestTest {

  /**
   * Base URI given to both the Signer and the Verifier, so the same-document references "#data"
   * and "#manifest" resolve the same way on both sides.
   */
  URI base;

  @Before
  public void init() throws Exception {
    ShippedConfig.init();
    base = ShippedConfig.uriOf(new File("target/manifest.xml"));
  }

  /**
   * Index 0 is used at both levels because the test builds a SignedInfo with only the Manifest
   * reference, and a Manifest with only the one listed reference. The returned reference's digest
   * is left for the caller to check with verifyDigest.
   */
  VerifierReference manifestReference(byte[] signed) throws Exception {
    VerifierSignature signature = SignatureFixture.verifierOf(signed, base);
    signature.verify();
    VerifierReference reference = signature.getVerifierSignedInfo().getVerifierReferences()[0];
    // Holds only because the SignedInfo reference was given the Manifest Type URI when it was
    // built.
    assertTrue(reference.refersToManifest());
    return reference.dereferenceManifest().getVerifierReferences()[0];
  }

  @Test
  public void manifestInAnObjectIsSignedAndItsReferencesVerify() throws Exception {
    Signer signer = new Signer(base);
    SignerSignature signature = signer.getSignature();
    SignatureFixture.prepare(signature);
    Object data = signature.createObject("data listed in the manifest");
    data.setId("data");
    signature.addObject(data);

    SignerManifest manifest = signer.createManifest();
    manifest.setId("manifest");
    SignerReference listed = manifest.createReference();
    // A digest algorithm is set but no URI yet, so the addReference below must be refused.
    listed.setDigestAlgorithm(AlgorithmFactory.createFactory().createDigestAlgorithm(new URI(SignatureFixture.SHA1)));
    try {
      manifest.addReference(listed);
      fail("a Manifest's reference needs a URI");
    } catch (ManifestException e) {
      assertEquals("Manifest.04", e.getMessageId());
    }
    listed.setURI(new URI("#data"));
    listed.setId("listed");
    assertNotNull(manifest.addReference(listed));
    // Computed before the Manifest is wrapped in an Object, so the DigestValue is already inside
    // the Manifest when sign() digests the reference to it.
    manifest.computeDigestValues();
    signature.addObject(signature.createObject(manifest));
    SignatureFixture.reference(signature.getSignerSignedInfo(), "#manifest", null)
        .setType(new URI("http://www.w3.org/2000/09/xmldsig#Manifest"));
    signature.sign();
    // Kept as a String so the listed data can be altered with replace and turned back into bytes.
    String signed = new String(SignatureFixture.serialize(signer.toDocument()), "UTF-8");

    assertTrue(manifestReference(signed.getBytes("UTF-8")).verifyDigest());
    // The signature covers the Manifest, not the data it lists.
    assertFalse(manifestReference(signed.replace("data listed", "data changed").getBytes("UTF-8")).verifyDigest());

    // A parsed Manifest gives up a Reference that carries an Id.
    VerifierManifest parsed = SignatureFixture.verifierOf(signed.getBytes("UTF-8"), base)
        .getVerifierSignedInfo().getVerifierReferences()[0].dereferenceManifest();
    // A parsed reference can be cast to SignerReference, and the parsed Manifest to
    // SignerManifest. removeReference returns the reference it took out.
    SignerReference parsedListed = (SignerReference) parsed.getVerifierReferences()[0];
    assertEquals("listed", parsedListed.getId());
    assertEquals(parsedListed, ((SignerManifest) parsed).removeReference(parsedListed));
  }
}
