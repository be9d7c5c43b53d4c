/*
 * Exercises the digest inputs of references: what a reference feeds its digest after each
 * transform, references with no URI whose data the caller hands in, and changes to a reference's
 * chain, URI, data or digest algorithm made after the inputs were computed. The getters return
 * node sets or octet streams by a boolean flag. The tests check both forms against the escaping of
 * an ampersand. Each test then signs and verifies the serialized signature, so the digests written
 * must match what a fresh verifier recomputes.
 */
package iaik.ixsil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import iaik.ixsil.algorithms.AlgorithmFactory;
import iaik.ixsil.algorithms.Transform;
import iaik.ixsil.algorithms.TransformImplXPath;
import iaik.ixsil.core.Object;
import iaik.ixsil.core.Signer;
import iaik.ixsil.core.SignerReference;
import iaik.ixsil.core.SignerSignature;
import iaik.ixsil.core.VerifierReference;
import iaik.ixsil.core.VerifierSignature;
import iaik.ixsil.exceptions.ReferenceException;
import iaik.ixsil.exceptions.SignedInfoException;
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
    // No test here writes this file. The references are fragments of the signature itself or data
    // handed in.
    base = ShippedConfig.uriOf(new File("target/digest-input.xml"));
  }

  /**
   * Takes Object because getExplicitData and processTransforms return Object. The cast holds where
   * octets are asked for with a true flag.
   */
  static String read(java.lang.Object stream) throws Exception {
    return new String(Utils.readFromInputStream((InputStream) stream), "UTF-8");
  }

  /** A prepared signer whose signature holds an Object "text". */
  Signer signerWithText() throws Exception {
    Signer signer = new Signer(base);
    SignatureFixture.prepare(signer.getSignature());
    // The ampersand shows whether a result is octets, where it reads &amp;, or a DOM text node,
    // where it stays &.
    Object text = signer.getSignature().createObject("a & b");
    text.setId("text");
    signer.getSignature().addObject(text);
    return signer;
  }

  /**
   * The cast to TransformImplXPath holds because the factory builds that class for the URI in
   * SignatureFixture.XPATH. setXPath then sets the filter expression.
   */
  static Transform xpath(String expression) throws Exception {
    TransformImplXPath xpath = (TransformImplXPath) AlgorithmFactory.createFactory().createTransform(new URI(SignatureFixture.XPATH));
    xpath.setXPath(expression);
    return xpath;
  }

  @Test
  public void digestInputsShowWhatAReferenceDigests() throws Exception {
    Signer signer = signerWithText();
    SignerSignature signature = signer.getSignature();
    Transform xpath = xpath("self::text()");
    SignerReference plain = SignatureFixture.reference(signature.getSignerSignedInfo(), "#text", null);
    SignerReference filtered = SignatureFixture.reference(signature.getSignerSignedInfo(), "#text", new Transform[] {xpath});

    // Computes each reference's digest input before sign, so the getters below can show it.
    signature.computeDigestInputs();

    // With no transform, #text yields the whole Object element, serialized with its ds namespace
    // declaration and Id, and the & in its content written as &amp;.
    assertEquals("<ds:Object xmlns:ds=\"" + ShippedConfig.DS + "\" Id=\"text\">a &amp; b</ds:Object>",
        read(plain.getExplicitData(true)));
    // self::text() keeps only the text node of the Object, so the octets are just the escaped
    // content.
    assertEquals("a &amp; b", read(filtered.getExplicitData(true)));
    // Called with 1 and false, the reference returns the node set after its one XPath transform: a
    // single text node whose DOM value holds the plain &.
    NodeList afterXPath = (NodeList) filtered.processTransforms(1, false);
    assertEquals(1, afterXPath.getLength());
    assertEquals("a & b", afterXPath.item(0).getNodeValue());
    // The same step asked for octets serializes that node set, escaping the & again.
    assertEquals("a &amp; b", read(filtered.processTransforms(1, true)));
    // What was read is still signed.
    signature.sign();
    SignatureFixture.verifierOf(SignatureFixture.serialize(signer.toDocument()), base).verify();
  }

  @Test
  public void referenceWithoutURISignsAndVerifiesDataHandedIn() throws Exception {
    byte[] data = "data handed in by the caller".getBytes("UTF-8");
    Signer signer = new Signer(base);
    SignerSignature signature = signer.getSignature();
    SignatureFixture.prepare(signature);
    // A null URI gives the reference nothing to dereference, so its data must come from
    // setExplicitData.
    SignerReference reference = SignatureFixture.reference(signature.getSignerSignedInfo(), null, null);
    reference.setType(new URI(ShippedConfig.DS + "Object"));
    // The verifier is later handed the same octets through setRawData.
    reference.setExplicitData(new ByteArrayInputStream(data), VerifierReference.EXPLICITDATATYPE_RAW_);
    // A second reference without a URI is refused until it has one.
    SignerReference second = signature.getSignerSignedInfo().createReference();
    second.setDigestAlgorithm(reference.getDigestAlgorithm());
    try {
      // One reference already lacks a URI, so adding a second URI-less one fails with
      // SignedInfo.02. After it gets #listed, addReference accepts it.
      signature.getSignerSignedInfo().addReference(second);
      fail("only one reference may lack a URI");
    } catch (SignedInfoException e) {
      assertEquals("SignedInfo.02", e.getMessageId());
    }
    Object listed = signature.createObject("listed");
    listed.setId("listed");
    signature.addObject(listed);
    second.setURI(new URI("#listed"));
    assertNotNull(signature.getSignerSignedInfo().addReference(second));
    signature.sign();
    byte[] signed = SignatureFixture.serialize(signer.toDocument());

    VerifierSignature verifier = SignatureFixture.verifierOf(signed, base);
    // The verifier cannot find URI-less data in the document, so the octets are handed in before
    // verify. With other octets, verifyDigest of that first reference returns false.
    verifier.getVerifierSignedInfo().setRawData(new ByteArrayInputStream(data));
    verifier.verify();

    verifier.getVerifierSignedInfo().setRawData(new ByteArrayInputStream("other data".getBytes("UTF-8")));
    assertTrue(!verifier.getVerifierSignedInfo().getVerifierReferences()[0].verifyDigest());
    // Without a URI there is no Object to dereference.
    try {
      // dereferenceObject needs a URI to find the Object, so on this reference it throws with
      // Reference.09.
      verifier.getVerifierSignedInfo().getVerifierReferences()[0].dereferenceObject();
      fail("the reference has no URI");
    } catch (ReferenceException e) {
      assertEquals("Reference.09", e.getMessageId());
    }
  }

  @Test
  public void changingTheChainOrTheDataAfterDigestInputsSignsTheNewInput() throws Exception {
    Signer signer = signerWithText();
    SignerSignature signature = signer.getSignature();
    // Three references to #text are changed after computeDigestInputs. inserted gains a transform
    // at index 0, removed loses its first transform, and moved is pointed at #other. sign must
    // digest the changed chains, or the verifier would recompute different digests.
    SignerReference inserted = SignatureFixture.reference(signature.getSignerSignedInfo(), "#text", null);
    Object other = signature.createObject("other");
    other.setId("other");
    signature.addObject(other);
    SignerReference moved = SignatureFixture.reference(signature.getSignerSignedInfo(), "#text", null);
    Transform c14n = AlgorithmFactory.createFactory().createTransform(new URI(SignatureFixture.C14N));
    SignerReference removed = SignatureFixture.reference(signature.getSignerSignedInfo(), "#text", new Transform[] {xpath("self::text()"), c14n});
    signature.computeDigestInputs();
    // Reads an intermediate node set of removed before its chain changes. The later sign must not
    // reuse what was read here.
    removed.processTransforms(1, false);
    inserted.insertTransformAt(xpath("self::text()"), 0);
    removed.removeTransformAt(0);
    moved.setURI(new URI("#other"));

    SignerReference handedIn = SignatureFixture.reference(signature.getSignerSignedInfo(), null, new Transform[] {xpath("self::text()")});
    handedIn.setExplicitData(new ByteArrayInputStream("<a>old</a>".getBytes("UTF-8")), VerifierReference.EXPLICITDATATYPE_RAW_);
    // handedIn is transformed over <a>old</a> and then handed <a>new</a>. The verifier below gets
    // <a>new</a>, so signing must have digested the new octets.
    handedIn.processTransforms(1, true);
    handedIn.setExplicitData(new ByteArrayInputStream("<a>new</a>".getBytes("UTF-8")), VerifierReference.EXPLICITDATATYPE_RAW_);
    signature.sign();
    // signed again with another digest algorithm
    inserted.setDigestAlgorithm(AlgorithmFactory.createFactory().createDigestAlgorithm(new URI("http://www.w3.org/2001/04/xmlenc#sha256")));
    signature.sign();

    VerifierSignature verifier = SignatureFixture.verifierOf(SignatureFixture.serialize(signer.toDocument()), base);
    verifier.getVerifierSignedInfo().setRawData(new ByteArrayInputStream("<a>new</a>".getBytes("UTF-8")));
    verifier.verify();
  }
}
