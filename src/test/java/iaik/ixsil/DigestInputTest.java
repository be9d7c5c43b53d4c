package iaik.ixsil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import iaik.ixsil.algorithms.AlgorithmFactory;
import iaik.ixsil.algorithms.Transform;
import iaik.ixsil.algorithms.TransformImplXPath;
import iaik.ixsil.core.Object;
import iaik.ixsil.core.Signer;
import iaik.ixsil.core.SignerReference;
import iaik.ixsil.core.SignerSignature;
import iaik.ixsil.core.VerifierReference;
import iaik.ixsil.core.VerifierSignature;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.NodeList;

public class DigestInputTest {

  URI base;

  @Before
  public void init() throws Exception {
    ShippedConfig.init();
    base = ShippedConfig.uriOf(new File("target/digest-input.xml"));
  }

  static String read(java.lang.Object stream) throws Exception {
    return new String(Utils.readFromInputStream((InputStream) stream), "UTF-8");
  }

  @Test
  public void digestInputsShowWhatAReferenceDigests() throws Exception {
    Signer signer = new Signer(base);
    SignerSignature signature = signer.getSignature();
    SignatureFixture.prepare(signature);
    Object text = signature.createObject("a & b");
    text.setId("text");
    signature.addObject(text);
    TransformImplXPath xpath = (TransformImplXPath) AlgorithmFactory.createFactory().createTransform(new URI(SignatureFixture.XPATH));
    xpath.setXPath("self::text()");
    SignerReference plain = SignatureFixture.reference(signature.getSignerSignedInfo(), "#text", null);
    SignerReference filtered = SignatureFixture.reference(signature.getSignerSignedInfo(), "#text", new Transform[] {xpath});

    signature.computeDigestInputs();

    assertEquals("<ds:Object xmlns:ds=\"" + ShippedConfig.DS + "\" Id=\"text\">a &amp; b</ds:Object>",
        read(plain.getExplicitData(true)));
    assertEquals("a &amp; b", read(filtered.getExplicitData(true)));
    NodeList afterXPath = (NodeList) filtered.processTransforms(1, false);
    assertEquals(1, afterXPath.getLength());
    assertEquals("a & b", afterXPath.item(0).getNodeValue());
    assertEquals("a &amp; b", read(filtered.processTransforms(1, true)));
  }

  @Test
  public void referenceWithoutURISignsAndVerifiesDataHandedIn() throws Exception {
    byte[] data = "data handed in by the caller".getBytes("UTF-8");
    Signer signer = new Signer(base);
    SignerSignature signature = signer.getSignature();
    SignatureFixture.prepare(signature);
    SignerReference reference = SignatureFixture.reference(signature.getSignerSignedInfo(), null, null);
    reference.setExplicitData(new ByteArrayInputStream(data), VerifierReference.EXPLICITDATATYPE_RAW_);
    signature.sign();
    byte[] signed = SignatureFixture.serialize(signer.toDocument());

    VerifierSignature verifier = SignatureFixture.verifierOf(signed, base);
    verifier.getVerifierSignedInfo().setRawData(new ByteArrayInputStream(data));
    verifier.verify();

    verifier = SignatureFixture.verifierOf(signed, base);
    verifier.getVerifierSignedInfo().setRawData(new ByteArrayInputStream("other data".getBytes("UTF-8")));
    assertTrue(!verifier.getVerifierSignedInfo().getVerifierReferences()[0].verifyDigest());
  }
}
