/*
 * Checks a detached signature, whose reference names a file by a URI relative to the signature's
 * base location, so signing and verifying both read that file from disk. The test signs and
 * verifies the serialized result. It then rewrites the file and expects verification to fail with
 * message id Signature.09.
 */
package iaik.ixsil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import iaik.ixsil.core.Signer;
import iaik.ixsil.core.SignerSignature;
import iaik.ixsil.exceptions.SignatureException;
import iaik.ixsil.util.URI;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DetachedSignatureTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Before
  public void init() throws Exception {
    ShippedConfig.init();
  }

  /**
   * Replaces the file's whole content with the UTF-8 octets of the string, so the next dereference
   * of data.txt reads exactly these bytes.
   */
  static void write(File file, String content) throws Exception {
    FileOutputStream out = new FileOutputStream(file);
    out.write(content.getBytes("UTF-8"));
    out.close();
  }

  @Test
  public void detachedSignatureOverAFileBesideTheBaseVerifiesUntilTheFileChanges() throws Exception {
    File data = folder.newFile("data.txt");
    write(data, "detached data");
    // The test never writes this signature.xml. Its path only anchors the relative URI data.txt to
    // the temporary folder that holds data.txt.
    URI base = ShippedConfig.uriOf(new File(folder.getRoot(), "signature.xml"));

    Signer signer = new Signer(base);
    SignerSignature signature = signer.getSignature();
    SignatureFixture.prepare(signature);
    SignatureFixture.reference(signature.getSignerSignedInfo(), "data.txt", null);
    signature.sign();
    byte[] signed = SignatureFixture.serialize(signer.toDocument());

    SignatureFixture.verifierOf(signed, base).verify();

    // Same signed octets and base as above. Only the file's content differs, so the reference
    // digest no longer matches.
    write(data, "detached data, changed");
    try {
      SignatureFixture.verifierOf(signed, base).verify();
      fail("the file has changed");
    } catch (SignatureException e) {
      assertEquals("Signature.09", e.getMessageId());
    }
  }
}
