/*
 * Runs once per row of HMAC URI and JCA Mac name. The first test compares the library's output
 * with javax.crypto.Mac truncated to a chosen bit length. It carries that length through the
 * method element into a new instance, and verifies with the right and then a wrong key. The second
 * test writes a length below 80 bits and expects setParameters to refuse it.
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
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collection;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** The HMAC signature methods, made by the factory from their URIs. */
@RunWith(Parameterized.class)
public class HMACAlgorithmTest {

  @Parameters(name = "{0}")
  public static Collection parameters() {
    return Arrays.asList(new Object[][] {
      {"http://www.w3.org/2000/09/xmldsig#hmac-sha1", "HmacSHA1"},
      {"http://www.w3.org/2001/04/xmldsig-more#hmac-md5", "HmacMD5"},
      {"http://www.w3.org/2001/04/xmldsig-more#hmac-ripemd160", "HmacRIPEMD160"},
      {"http://www.w3.org/2001/04/xmldsig-more#hmac-sha256", "HmacSHA256"},
      {"http://www.w3.org/2001/04/xmldsig-more#hmac-sha384", "HmacSHA384"},
      {"http://www.w3.org/2001/04/xmldsig-more#hmac-sha512", "HmacSHA512"},
    });
  }

  /**
   * The same key is given to the JCA Mac and to the library, so their outputs can be compared byte
   * for byte.
   */
  static final SecretKeySpec KEY = new SecretKeySpec("a shared secret".getBytes(), "HMAC");

  final String uri;
  final String jcaName;

  public HMACAlgorithmTest(String uri, String jcaName) {
    this.uri = uri;
    this.jcaName = jcaName;
  }

  @Before
  public void init() throws Exception {
    ShippedConfig.init();
  }

  /** The HMAC classes share no base class beyond SignatureAlgorithm, so these are called by name. */
  static Object call(Object target, String method, int arg) throws Exception {
    try {
      return target.getClass().getMethod(method, new Class[] {Integer.TYPE}).invoke(target, new Object[] {new Integer(arg)});
    } catch (InvocationTargetException e) {
      throw (Exception) e.getCause();
    }
  }

  SignatureAlgorithm create() throws Exception {
    return AlgorithmFactory.createFactory().createSignatureAlgorithm(new URI(uri));
  }

  @Test
  public void signsVerifiesAndTruncates() throws Exception {
    byte[] data = "<SignedInfo/>".getBytes("UTF-8");
    Mac engine = Mac.getInstance(jcaName);
    engine.init(KEY);
    byte[] mac = engine.doFinal(data);
    // The length is in bits: half the full MAC length, but never below 80. For example, HMAC-SHA1
    // gives 20 bytes, so 80 bits, kept as 10 bytes. HMAC-MD5 gives 16 bytes, so 64 bits, raised to
    // 80. HMAC-SHA512 gives 64 bytes, so 256 bits, or 32 bytes.
    int length = Math.max(80, mac.length * 4);

    SignatureAlgorithm signer = create();
    // Uses the reflective setter of SignatureAlgorithmTest, since the key setter's parameter type
    // differs per class.
    SignatureAlgorithmTest.setSignerKey(signer, KEY);
    call(signer, "setOutputLength", length);
    signer.setInput(new ByteArrayInputStream(data));
    byte[] signature = Utils.readFromInputStream(signer.sign());
    // The expected value is the first length/8 bytes of the full MAC. Arrays.toString makes a
    // mismatch readable.
    assertEquals(Arrays.toString(Arrays.copyOf(mac, length / 8)), Arrays.toString(signature));

    Document doc = DOMUtils.createDocumentFromScratch();
    Element method = signer.toElement(doc);
    // The method element's first child holds the output length as text.
    assertEquals(String.valueOf(length), DOMUtils.getCharacterData((Element) method.getFirstChild()));
    SignatureAlgorithm verifier = create();
    verifier.setParameters(method);
    // getOutputLength is called by name as well; it returns the Integer read from the element.
    assertEquals(new Integer(length), verifier.getClass().getMethod("getOutputLength", new Class[0]).invoke(verifier, new Object[0]));
    verifier.setVerifierKey(KEY);
    verifier.setInput(new ByteArrayInputStream(data));
    assertTrue(verifier.verify(new ByteArrayInputStream(signature)));
    // A fresh input stream is set for each verify.
    verifier.setVerifierKey(new SecretKeySpec("another secret".getBytes(), "HMAC"));
    verifier.setInput(new ByteArrayInputStream(data));
    assertFalse(verifier.verify(new ByteArrayInputStream(signature)));
  }

  @Test
  public void outputLengthAgainstTheRuleOfSetParametersFails() throws Exception {
    SignatureAlgorithm signer = create();
    // 72 bits is accepted on the signing side and written out; only reading it back through
    // setParameters refuses it.
    call(signer, "setOutputLength", 72);
    Element method = signer.toElement(DOMUtils.createDocumentFromScratch());
    try {
      create().setParameters(method);
      fail("less than 80 bits is refused");
    } catch (AlgorithmException e) {
      assertEquals("Algorithm.04", e.getMessageId());
    }
  }
}
