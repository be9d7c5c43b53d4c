/*
 * Runs once per row: a signature URI, the key algorithm it takes, a key algorithm it must refuse,
 * and the message ID of that refusal. signsAndVerifies signs fixed bytes and verifies three cases:
 * with the matching public key, with another key of the same kind, and over altered bytes. It also
 * checks the Algorithm attribute written by toElement. keyOfTheWrongKind expects setVerifierKey to
 * throw. Key pairs come from a static cache so each one is generated once per run.
 */
package iaik.ixsil.algorithms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import iaik.ixsil.ShippedConfig;
import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import java.io.ByteArrayInputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/** The RSA and DSA signature methods, made by the factory from their URIs. */
@RunWith(Parameterized.class)
public class SignatureAlgorithmTest {

  @Parameters(name = "{0}")
  public static Collection parameters() {
    return Arrays.asList(new Object[][] {
      {"http://www.w3.org/2000/09/xmldsig#rsa-sha1", "RSA", "DSA", "Algorithm.35"},
      {"http://www.w3.org/2001/04/xmldsig-more#rsa-md5", "RSA", "DSA", "Algorithm.35"},
      {"http://www.w3.org/2001/04/xmldsig-more#rsa-ripemd160", "RSA", "DSA", "Algorithm.35"},
      {"http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", "RSA", "DSA", "Algorithm.35"},
      {"http://www.w3.org/2001/04/xmldsig-more#rsa-sha384", "RSA", "DSA", "Algorithm.35"},
      {"http://www.w3.org/2001/04/xmldsig-more#rsa-sha512", "RSA", "DSA", "Algorithm.35"},
      {"http://www.w3.org/2000/09/xmldsig#dsa-sha1", "DSA", "RSA", "Algorithm.36"},
    });
  }

  /**
   * Keyed by algorithm name plus number, for example "RSA1", "RSA2" or "DSA1". Being static, it is
   * shared by every parameterized instance.
   */
  static final Map KEYS = new HashMap();

  final String uri;
  final String keyAlgorithm;
  final String otherKeyAlgorithm;
  final String wrongKeyMessageId;

  public SignatureAlgorithmTest(String uri, String keyAlgorithm, String otherKeyAlgorithm, String wrongKeyMessageId) {
    this.uri = uri;
    this.keyAlgorithm = keyAlgorithm;
    this.otherKeyAlgorithm = otherKeyAlgorithm;
    this.wrongKeyMessageId = wrongKeyMessageId;
  }

  @Before
  public void init() throws Exception {
    ShippedConfig.init();
  }

  static KeyPair keyPair(String algorithm, int n) throws Exception {
    String name = algorithm + n;
    if (!KEYS.containsKey(name)) {
      KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
      // DSA pairs are 1024 bits and RSA pairs 2048 bits.
      generator.initialize(algorithm.equals("DSA") ? 1024 : 2048);
      KEYS.put(name, generator.generateKeyPair());
    }
    return (KeyPair) KEYS.get(name);
  }

  /** The signer key setters take the key's own type, so they are called by name. */
  static void setSignerKey(SignatureAlgorithm algorithm, Key key) throws Exception {
    for (int i = 0; i < algorithm.getClass().getMethods().length; i++) {
      java.lang.reflect.Method m = algorithm.getClass().getMethods()[i];
      if (m.getName().equals("setSignerKey")) {
        m.invoke(algorithm, new Object[] {key});
        return;
      }
    }
    fail("no setSignerKey");
  }

  /**
   * A new algorithm instance for each check, so no key or input carries over from an earlier
   * verify.
   */
  boolean verify(byte[] data, byte[] signature, Key key) throws Exception {
    SignatureAlgorithm verifier = AlgorithmFactory.createFactory().createSignatureAlgorithm(new URI(uri));
    verifier.setVerifierKey(key);
    verifier.setInput(new ByteArrayInputStream(data));
    return verifier.verify(new ByteArrayInputStream(signature));
  }

  @Test
  public void signsAndVerifies() throws Exception {
    byte[] data = "<SignedInfo/>".getBytes("UTF-8");
    KeyPair keys = keyPair(keyAlgorithm, 1);
    SignatureAlgorithm signer = AlgorithmFactory.createFactory().createSignatureAlgorithm(new URI(uri));
    setSignerKey(signer, keys.getPrivate());
    signer.setInput(new ByteArrayInputStream(data));

    byte[] signature = Utils.readFromInputStream(signer.sign());

    assertTrue(verify(data, signature, keys.getPublic()));
    // Pair 2 is a separate key pair of the same kind, so this signature must not verify with it.
    assertFalse(verify(data, signature, keyPair(keyAlgorithm, 2).getPublic()));
    // Same meaning as "<SignedInfo/>" but different bytes, so the signature must not verify.
    assertFalse(verify("<SignedInfo></SignedInfo>".getBytes("UTF-8"), signature, keys.getPublic()));
    assertEquals(uri, signer.toElement(DOMUtils.createDocumentFromScratch()).getAttribute("Algorithm"));
  }

  @Test
  public void keyOfTheWrongKindFails() throws Exception {
    SignatureAlgorithm verifier = AlgorithmFactory.createFactory().createSignatureAlgorithm(new URI(uri));
    try {
      // RSA methods are given a DSA key and expect Algorithm.35; the DSA method is given an RSA
      // key and expects Algorithm.36.
      verifier.setVerifierKey(keyPair(otherKeyAlgorithm, 1).getPublic());
      fail("a " + otherKeyAlgorithm + " key is refused");
    } catch (AlgorithmException e) {
      assertEquals(wrongKeyMessageId, e.getMessageId());
    }
  }
}
