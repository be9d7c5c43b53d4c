package iaik.ixsil.examples;

import iaik.ixsil.algorithms.AlgorithmFactory;
import iaik.ixsil.algorithms.SignatureAlgorithmImplRSA;
import iaik.ixsil.core.Signer;
import iaik.ixsil.core.SignerReference;
import iaik.ixsil.core.SignerSignature;
import iaik.ixsil.core.SignerSignedInfo;
import iaik.ixsil.core.Verifier;
import iaik.ixsil.exceptions.IXSILException;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.keyinfo.KeyManagerImpl;
import iaik.ixsil.keyinfo.KeyProviderImplKeyValue;
import iaik.ixsil.util.DOMUtilsImpl;
import iaik.ixsil.util.URI;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;

import org.w3c.dom.Document;

/**
 * Example: signs a file with a detached XML signature (RSA-SHA1, a new RSA key whose public half
 * goes into KeyInfo), writes the signature document beside it as <i>file</i>.signature.xml,
 * verifies that document and prints the result.
 * <p>
 * Usage: <code>SignFile file [init properties file]</code>; the init file defaults to
 * config/init.properties.
 */
public class SignFile {

  public static void main(String[] args) throws Exception {
    if (args.length < 1) {
      System.err.println("Usage: SignFile file [init properties file]");
      // Exit status 2 marks a usage error, distinct from an exception thrown by main.
      System.exit(2);
    }
    // Made absolute so that the file name and directory below are well defined. For example,
    // /tmp/a.xml gives /tmp/a.xml.signature.xml.
    File data = new File(args[0]).getAbsoluteFile();
    File initFile = new File(args.length > 1 ? args[1] : "config/init.properties").getAbsoluteFile();
    File signatureFile = new File(data.getPath() + ".signature.xml");
    // The signature file is the base, so the bare file name referenced below resolves to the data
    // file beside it, e.g. file:/tmp/a.xml.
    URI baseURI = new URI(signatureFile.toURI().toString());

    // Must run before building algorithms and elements, which read the init and algorithm
    // properties.
    IXSILInit.init(new URI(initFile.toURI().toString()));

    // Sign: a reference to the file by its name, relative to the signature document.
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    KeyPair keys = generator.generateKeyPair();
    AlgorithmFactory factory = AlgorithmFactory.createFactory();
    Signer signer = new Signer(baseURI);
    SignerSignature signature = signer.getSignature();
    SignerSignedInfo signedInfo = signature.getSignerSignedInfo();
    signedInfo.setCanonicalizationAlgorithm(factory.createCanonicalizationAlgorithm(new URI("http://www.w3.org/TR/2001/REC-xml-c14n-20010315")));
    // The cast gives access to setSignerKey, which takes an RSAPrivateKey.
    SignatureAlgorithmImplRSA rsa = (SignatureAlgorithmImplRSA) factory.createSignatureAlgorithm(new URI("http://www.w3.org/2000/09/xmldsig#rsa-sha1"));
    rsa.setSignerKey((RSAPrivateKey) keys.getPrivate());
    signedInfo.setSignatureAlgorithm(rsa);
    SignerReference reference = signedInfo.createReference();
    // A relative reference holding only the file name, so signature and data can be moved
    // together.
    reference.setURI(new URI(null, null, data.getName(), null, null));
    reference.setDigestAlgorithm(factory.createDigestAlgorithm(new URI("http://www.w3.org/2000/09/xmldsig#sha1")));
    signedInfo.addReference(reference);
    // The key manager and KeyInfo provider are created for the signer's document, so that document
    // is fetched first.
    Document doc = signer.toDocument();
    KeyManagerImpl keyManager = new KeyManagerImpl(doc);
    KeyProviderImplKeyValue keyValue = new KeyProviderImplKeyValue(doc);
    // Only the public key is placed in the signature; the private key stays in memory.
    keyValue.setVerifierKey(keys.getPublic());
    keyManager.addKeyProvider(keyValue);
    signature.setKeyManager(keyManager);
    signature.sign();

    FileOutputStream out = new FileOutputStream(signatureFile);
    // Serialized after sign(), so the written document carries the computed signature value.
    DOMUtilsImpl.serializeDocument(signer.toDocument(), out);
    out.close();
    System.out.println("Signature written to " + signatureFile);

    // Verify the written document; the verifier takes the key from its KeyInfo.
    FileInputStream in = new FileInputStream(signatureFile);
    try {
      // Uses the same base URI as signing, so the reference again resolves to the data file. The
      // "ds" prefix in the expression is bound by the prefix string.
      new Verifier(in, baseURI, "//ds:Signature", "ds http://www.w3.org/2000/09/xmldsig#").getSignature().verify();
      System.out.println("Signature verified: true");
    } catch (IXSILException e) {
      System.out.println("Signature verified: false (" + e.getMessage() + ")");
    } finally {
      // The input file is closed whether verification succeeds or fails.
      in.close();
    }
  }
}
