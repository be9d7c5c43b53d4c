/*
 * Gives the tests one way to sign and read signatures. prepare configures SignedInfo and KeyInfo
 * on a SignerSignature before sign() is called. reference adds SHA-1 references, and serialize
 * turns the signed DOM into bytes. verifierOf parses those bytes back into a VerifierSignature.
 * All signing shares a single RSA key pair that is created lazily.
 */
package iaik.ixsil;

import iaik.ixsil.algorithms.AlgorithmFactory;
import iaik.ixsil.algorithms.SignatureAlgorithmImplRSA;
import iaik.ixsil.algorithms.Transform;
import iaik.ixsil.core.SignerReference;
import iaik.ixsil.core.SignerSignature;
import iaik.ixsil.core.SignerSignedInfo;
import iaik.ixsil.core.Verifier;
import iaik.ixsil.core.VerifierSignature;
import iaik.ixsil.keyinfo.KeyManagerImpl;
import iaik.ixsil.keyinfo.KeyProviderImplKeyValue;
import iaik.ixsil.util.DOMUtilsImpl;
import iaik.ixsil.util.URI;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;

import org.w3c.dom.Document;

/**
 * Signs and verifies the way the library's callers do: C14N and RSA-SHA1 on SignedInfo, SHA-1
 * references, the public key written into KeyInfo as a KeyValue.
 */
public class SignatureFixture {

  public static final String C14N = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";
  public static final String SHA1 = "http://www.w3.org/2000/09/xmldsig#sha1";
  public static final String RSA_SHA1 = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
  public static final String XPATH = "http://www.w3.org/TR/1999/REC-xpath-19991116";
  /**
   * The prefix, a space, then the namespace URI: the form the Verifier is given for its namespace
   * bindings.
   */
  public static final String DS_BINDING = "ds " + ShippedConfig.DS;

  /**
   * Cached after the first rsaKeys call, so every signature in one run uses the same key pair.
   */
  static KeyPair rsa;

  public static KeyPair rsaKeys() throws Exception {
    if (rsa == null) {
      KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
      // 2048-bit modulus; the pair is generated only once because of the null check above.
      generator.initialize(2048);
      rsa = generator.generateKeyPair();
    }
    return rsa;
  }

  /** Sets C14N and RSA-SHA1 on SignedInfo, and writes the public key as a KeyValue. */
  public static void prepare(SignerSignature signature) throws Exception {
    AlgorithmFactory factory = AlgorithmFactory.createFactory();
    SignerSignedInfo signedInfo = signature.getSignerSignedInfo();
    signedInfo.setCanonicalizationAlgorithm(factory.createCanonicalizationAlgorithm(new URI(C14N)));
    // The factory returns the general SignatureAlgorithm type; the cast reaches setSignerKey,
    // which takes an RSAPrivateKey.
    SignatureAlgorithmImplRSA rsaSha1 = (SignatureAlgorithmImplRSA) factory.createSignatureAlgorithm(new URI(RSA_SHA1));
    rsaSha1.setSignerKey((RSAPrivateKey) rsaKeys().getPrivate());
    signedInfo.setSignatureAlgorithm(rsaSha1);

    // The key manager and KeyValue provider are built on the Signature element's own document, so
    // the KeyInfo nodes they create belong to it.
    Document doc = signature.getSignatureDOMElement().getOwnerDocument();
    KeyManagerImpl keyManager = new KeyManagerImpl(doc);
    KeyProviderImplKeyValue keyValue = new KeyProviderImplKeyValue(doc);
    keyValue.setVerifierKey(rsaKeys().getPublic());
    keyManager.addKeyProvider(keyValue);
    signature.setKeyManager(keyManager);
  }

  /** Adds a SHA-1 reference to SignedInfo. */
  public static SignerReference reference(SignerSignedInfo signedInfo, String uri, Transform[] transforms) throws Exception {
    SignerReference reference = signedInfo.createReference();
    // A null uri leaves the reference without a URI.
    if (uri != null) {
      reference.setURI(new URI(uri));
    }
    reference.setDigestAlgorithm(AlgorithmFactory.createFactory().createDigestAlgorithm(new URI(SHA1)));
    // Inserting transform i at index i keeps the array order; a null array adds no transforms.
    for (int i = 0; transforms != null && i < transforms.length; i++) {
      reference.insertTransformAt(transforms[i], i);
    }
    // Added only after URI, digest and transforms are set. The reference is returned so callers
    // can still set a Type on it.
    signedInfo.addReference(reference);
    return reference;
  }

  public static byte[] serialize(Document doc) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    DOMUtilsImpl.serializeDocument(doc, out);
    return out.toByteArray();
  }

  /** Reads a signature document as the verifier's callers do. */
  public static VerifierSignature verifierOf(byte[] signatureDocument, URI baseURI) throws Exception {
    // The Signature element is found with the XPath "//ds:Signature", where ds is bound through
    // DS_BINDING.
    return new Verifier(new ByteArrayInputStream(signatureDocument), baseURI, "//ds:Signature", DS_BINDING).getSignature();
  }
}
