/*
 * Signs a small document with RSA or DSA keys, fills its KeyInfo through a pluggable writer,
 * parses the result back and checks that verification finds the right key. sign() builds the
 * Signer, an Object "data" with a Reference to it, and a KeyManagerImpl on the signature's own
 * document, then hands the signer and manager to a KeyInfoWriter before signing. The keyValue,
 * keyName and retrievalMethod factories build those writers. The tests cover KeyValue, X509Data
 * with six hint kinds, KeyName lookup in a PKCS12 key store, RetrievalMethod to same-document and
 * relative-file data, and KeyInfo whose providers fail.
 */
package iaik.ixsil.keyinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import iaik.ixsil.ShippedConfig;
import iaik.ixsil.SignatureFixture;
import iaik.ixsil.algorithms.AlgorithmFactory;
import iaik.ixsil.algorithms.SignatureAlgorithm;
import iaik.ixsil.algorithms.SignatureAlgorithmImplDSA;
import iaik.ixsil.algorithms.SignatureAlgorithmImplRSA;
import iaik.ixsil.algorithms.Transform;
import iaik.ixsil.algorithms.TransformImplXPath;
import iaik.ixsil.core.Object;
import iaik.ixsil.core.Signer;
import iaik.ixsil.core.SignerSignature;
import iaik.ixsil.core.URIResolverParameters;
import iaik.ixsil.core.VerifierSignature;
import iaik.ixsil.exceptions.KeyManagerException;
import iaik.ixsil.exceptions.RetrievalMethodException;
import iaik.ixsil.exceptions.SignatureException;
import iaik.ixsil.keyinfo.keyname.KeyProviderImplKeyName;
import iaik.ixsil.keyinfo.keyname.KeyStoreImpl;
import iaik.ixsil.keyinfo.retrieval.KeyProviderImplRetrievalMethod;
import iaik.ixsil.keyinfo.retrieval.RetrievalMethod;
import iaik.ixsil.keyinfo.x509.KeyProviderImplX509Data;
import iaik.ixsil.keyinfo.x509.X509Data;
import iaik.ixsil.keyinfo.x509.X509IssuerSerial;
import iaik.ixsil.keyinfo.x509.X509SKI;
import iaik.ixsil.keyinfo.x509.X509SubjectName;
import iaik.ixsil.util.URI;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.util.Base64;

import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1OctetString;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Signing writes KeyInfo through KeyManagerImpl and a key provider; the verifier finds the key. */
public class KeyInfoTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Base URI passed to each Signer and to the verifiers, except in the relative-file test, which
   * needs a base inside the temporary folder.
   */
  URI base;

  @Before
  public void init() throws Exception {
    ShippedConfig.init();
    base = ShippedConfig.uriOf(new File("target/keyinfo.xml"));
  }

  /** Fills the signer's KeyInfo; may add Objects the KeyInfo points at. */
  interface KeyInfoWriter {
    /**
     * Called by sign() after the Object "data" and its Reference exist but before the key manager
     * is attached and the signature is computed, so any Object it adds ends up in the serialized
     * signature.
     */
    void write(Signer signer, KeyManagerImpl keyManager) throws Exception;
  }

  /**
   * Returns the serialized signature document. The algorithm follows the key type: a DSAPrivateKey
   * gets dsa-sha1 and every other key gets RSA-SHA1, so a key that is neither DSA nor RSA fails
   * with a ClassCastException in the RSA branch.
   */
  byte[] sign(PrivateKey key, KeyInfoWriter writer) throws Exception {
    Signer signer = new Signer(base);
    SignerSignature signature = signer.getSignature();
    AlgorithmFactory factory = AlgorithmFactory.createFactory();
    signature.getSignerSignedInfo().setCanonicalizationAlgorithm(factory.createCanonicalizationAlgorithm(new URI(SignatureFixture.C14N)));
    SignatureAlgorithm algorithm;
    if (key instanceof DSAPrivateKey) {
      algorithm = factory.createSignatureAlgorithm(new URI("http://www.w3.org/2000/09/xmldsig#dsa-sha1"));
      ((SignatureAlgorithmImplDSA) algorithm).setSignerKey((DSAPrivateKey) key);
    } else {
      algorithm = factory.createSignatureAlgorithm(new URI(SignatureFixture.RSA_SHA1));
      ((SignatureAlgorithmImplRSA) algorithm).setSignerKey((RSAPrivateKey) key);
    }
    signature.getSignerSignedInfo().setSignatureAlgorithm(algorithm);
    Object data = signature.createObject("signed data");
    data.setId("data");
    signature.addObject(data);
    // The only Reference points at the Object by its Id "data".
    SignatureFixture.reference(signature.getSignerSignedInfo(), "#data", null);

    // The key manager and each provider are built on the signature's owner document, so the
    // elements they create belong to the same DOM tree as the signature.
    KeyManagerImpl keyManager = new KeyManagerImpl(doc(signer));
    writer.write(signer, keyManager);
    signature.setKeyManager(keyManager);
    signature.sign();
    return SignatureFixture.serialize(signer.toDocument());
  }

  static Document doc(Signer signer) {
    return signer.getSignature().getSignatureDOMElement().getOwnerDocument();
  }

  static KeyPair keyPair(String algorithm) throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
    generator.initialize(algorithm.equals("DSA") ? 1024 : 2048);
    return generator.generateKeyPair();
  }

  /**
   * Writer for a KeyValue holding the given public key, so the verifier reads the key straight out
   * of the KeyInfo.
   */
  static KeyInfoWriter keyValue(final PublicKey key) {
    return new KeyInfoWriter() {
      public void write(Signer signer, KeyManagerImpl keyManager) {
        KeyProviderImplKeyValue keyValue = new KeyProviderImplKeyValue(doc(signer));
        keyValue.setVerifierKey(key);
        keyManager.addKeyProvider(keyValue);
      }
    };
  }

  @Test
  public void keyValueOfAnRSAOrDSAKeyIsFoundByTheVerifier() throws Exception {
    String[] algorithms = {"RSA", "DSA"};
    for (int i = 0; i < algorithms.length; i++) {
      KeyPair keys = keyPair(algorithms[i]);
      VerifierSignature verifier = SignatureFixture.verifierOf(sign(keys.getPrivate(), keyValue(keys.getPublic())), base);
      verifier.verify();
      // The verifier's key manager must give back exactly the public key that was written: RSA in
      // the first round, DSA in the second.
      assertEquals(keys.getPublic(), verifier.getKeyManager().getVerifierKey());
    }
  }

  /**
   * Builds one X509Data with six hints in this order: end-entity certificate, CA certificate,
   * issuer and serial of the end-entity certificate, its subject key identifier, its subject name,
   * and the CA's CRL. The test below reads them back by these indexes.
   */
  static X509Data x509Data(TestCertificates certs) throws Exception {
    X509Data x509Data = new X509Data();
    x509Data.insertHintAt(certs.endEntity, 0);
    x509Data.insertHintAt(certs.ca, 1);
    x509Data.insertHintAt(new X509IssuerSerial(certs.endEntity.getIssuerX500Principal().getName(), certs.endEntity.getSerialNumber()), 2);
    byte[] ski = ASN1OctetString.getInstance(ASN1OctetString.getInstance(certs.endEntity.getExtensionValue("2.5.29.14")).getOctets()).getOctets();
    x509Data.insertHintAt(new X509SKI(ski), 3);
    x509Data.insertHintAt(new X509SubjectName(certs.endEntity.getSubjectX500Principal().getName()), 4);
    x509Data.insertHintAt(certs.crl, 5);
    return x509Data;
  }

  @Test
  public void x509DataGivesTheEndEntityCertificatesKey() throws Exception {
    final TestCertificates certs = TestCertificates.get();
    byte[] signed = sign(certs.endEntityKeys.getPrivate(), new KeyInfoWriter() {
      public void write(Signer signer, KeyManagerImpl keyManager) throws Exception {
        KeyProviderImplX509Data provider = new KeyProviderImplX509Data(doc(signer));
        provider.insertX509DataAt(x509Data(certs), 0);
        keyManager.addKeyProvider(provider);
      }
    });

    VerifierSignature verifier = SignatureFixture.verifierOf(signed, base);
    verifier.verify();

    // Only one provider was added when signing, so index 0 is the X509Data provider rebuilt from
    // the parsed KeyInfo.
    KeyProviderImplX509Data read = (KeyProviderImplX509Data) verifier.getKeyManager().getKeyProviders()[0];
    X509Data hints = read.getX509DataAt(0);
    assertEquals(6, hints.getHintNumber());
    assertEquals(certs.ca, hints.getHintAt(1));
    // The end-entity certificate's issuer name equals the CA's subject name, because
    // TestCertificates issues it from the CA certificate.
    assertEquals(certs.ca.getSubjectX500Principal().getName(), ((X509IssuerSerial) hints.getHintAt(2)).getIssuerNameString());
    assertEquals(certs.endEntity.getSerialNumber(), ((X509IssuerSerial) hints.getHintAt(2)).getSerialNumber());
    assertEquals(certs.endEntity.getSubjectX500Principal().getName(), ((X509SubjectName) hints.getHintAt(4)).getSubjectNameString());
    assertEquals(certs.crl, hints.getHintAt(5));
    // Although the CA certificate is also among the hints, the key must come from the end-entity
    // certificate.
    assertEquals(certs.endEntity.getPublicKey(), verifier.getKeyManager().getVerifierKey());

    // A self-signed certificate without extensions, on its own, is an end-entity certificate.
    signed = sign(certs.endEntityKeys.getPrivate(), new KeyInfoWriter() {
      public void write(Signer signer, KeyManagerImpl keyManager) throws Exception {
        KeyProviderImplX509Data provider = new KeyProviderImplX509Data(doc(signer));
        X509Data selfSigned = new X509Data();
        selfSigned.insertHintAt(certs.selfSigned, 0);
        provider.insertX509DataAt(selfSigned, 0);
        keyManager.addKeyProvider(provider);
      }
    });
    // Verification must pass with the certificate as the only hint, with no CA certificate beside
    // it.
    SignatureFixture.verifierOf(signed, base).verify();
  }

  /**
   * Writer for a KeyName only; the verifier's KeyName provider needs a key store to turn the name
   * into a key.
   */
  static KeyInfoWriter keyName(final String name) {
    return new KeyInfoWriter() {
      public void write(Signer signer, KeyManagerImpl keyManager) {
        KeyProviderImplKeyName provider = new KeyProviderImplKeyName(doc(signer));
        provider.setKeyName(name);
        keyManager.addKeyProvider(provider);
      }
    };
  }

  @Test
  public void keyNameIsLookedUpInAKeyStoreByAliasAndBySubject() throws Exception {
    TestCertificates certs = TestCertificates.get();
    File file = folder.newFile("keys.p12");
    KeyStore store = KeyStore.getInstance("PKCS12");
    // Loading with null parameters creates an empty in-memory store for the entries below.
    store.load(null, null);
    // an entry without a certificate comes first in the search by subject
    store.setEntry("a secret", new KeyStore.SecretKeyEntry(new SecretKeySpec(new byte[16], "AES")), new KeyStore.PasswordProtection("secret".toCharArray()));
    // The key entry carries the chain end-entity then CA, so a search by subject can match the
    // end-entity certificate.
    store.setKeyEntry("signer", certs.endEntityKeys.getPrivate(), "secret".toCharArray(), new Certificate[] {certs.endEntity, certs.ca});
    FileOutputStream out = new FileOutputStream(file);
    store.store(out, "secret".toCharArray());
    out.close();
    KeyStoreImpl keyStore = new KeyStoreImpl();
    // Reads the store back from the file as PKCS12, using the same password it was stored with.
    keyStore.loadKeyStore(file.getPath(), "secret", "PKCS12", "SUN");

    // the alias, the whole subject, and its first part
    String subject = certs.endEntity.getSubjectDN().getName();
    // Three names: the alias "signer", the full subject DN string, and the part before its first
    // comma, e.g. "CN=Signer" when the DN reads "CN=Signer,O=Example".
    String[] names = {"signer", subject, subject.substring(0, subject.indexOf(','))};
    for (int i = 0; i < names.length; i++) {
      VerifierSignature verifier = SignatureFixture.verifierOf(sign(certs.endEntityKeys.getPrivate(), keyName(names[i])), base);
      ((KeyProviderImplKeyName) verifier.getKeyManager().getKeyProviders()[0]).setKeyStore(keyStore);
      verifier.verify();
    }
  }

  /** KeyInfo with a RetrievalMethod pointing into an Object "keys" that holds the key data. */
  static KeyInfoWriter retrievalMethod(final String type, final String uri, final Element keyData, final Transform[] transforms) {
    return new KeyInfoWriter() {
      public void write(Signer signer, KeyManagerImpl keyManager) throws Exception {
        Object keys = keyData == null ? signer.getSignature().createObject(pem(TestCertificates.get().endEntity))
            : signer.getSignature().createObject(keyData);
        keys.setId("keys");
        signer.getSignature().addObject(keys);
        RetrievalMethod method = new RetrievalMethod(doc(signer), new URIResolverParameters((URI) null));
        method.setURI(new URI(uri));
        method.setType(new URI("http://www.w3.org/2000/09/xmldsig#" + type));
        // A null transforms array adds none; otherwise the transforms keep their array order.
        for (int i = 0; transforms != null && i < transforms.length; i++) {
          method.insertTransformAt(transforms[i], i);
        }
        KeyProviderImplRetrievalMethod provider = new KeyProviderImplRetrievalMethod(doc(signer));
        provider.insertRetrievalMethodAt(method, 0);
        keyManager.addKeyProvider(provider);
      }
    };
  }

  /**
   * Base64 of the DER encoding, split into 64-character lines joined by "\n", between the BEGIN
   * and END lines.
   */
  static String pem(java.security.cert.X509Certificate cert) throws Exception {
    return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(cert.getEncoded())
        + "\n-----END CERTIFICATE-----";
  }

  /**
   * Returns the first child of the first element; the tests apply it to a KeyValue provider's
   * subelements to get the key element inside KeyValue.
   */
  static Element firstChild(Element[] elements) {
    return (Element) elements[0].getFirstChild();
  }

  @Test
  public void retrievalMethodGetsTheKeyFromElsewhereInTheDocument() throws Exception {
    TestCertificates certs = TestCertificates.get();
    // The key data is created in a separate scratch document, not in the signature's document.
    Document doc = iaik.ixsil.util.DOMUtils.createDocumentFromScratch();
    KeyPair rsa = keyPair("RSA");
    KeyPair dsa = keyPair("DSA");
    KeyProviderImplKeyValue rsaValue = new KeyProviderImplKeyValue(doc);
    rsaValue.setVerifierKey(rsa.getPublic());
    KeyProviderImplKeyValue dsaValue = new KeyProviderImplKeyValue(doc);
    dsaValue.setVerifierKey(dsa.getPublic());
    KeyProviderImplX509Data x509 = new KeyProviderImplX509Data(doc);
    x509.insertX509DataAt(x509Data(certs), 0);
    TransformImplXPath text = (TransformImplXPath) AlgorithmFactory.createFactory().createTransform(new URI(SignatureFixture.XPATH));
    text.setXPath("self::text()");
    Transform c14n = AlgorithmFactory.createFactory().createTransform(new URI(SignatureFixture.C14N));

    // signers[i] signs with writers[i]. The third writer passes the whole X509Data element, while
    // the KeyValue writers pass the element inside KeyValue. The last two use the end-entity keys
    // because their data is that certificate.
    KeyPair[] signers = {rsa, dsa, certs.endEntityKeys, certs.endEntityKeys};
    KeyInfoWriter[] writers = {
      retrievalMethod("RSAKeyValue", "#xpointer(id('keys')/*)", firstChild(rsaValue.getKeyInfoSubelements()), null),
      retrievalMethod("DSAKeyValue", "#xpointer(id('keys')/*)", firstChild(dsaValue.getKeyInfoSubelements()), null),
      retrievalMethod("X509Data", "#xpointer(id('keys')/*)", x509.getKeyInfoSubelements()[0], null),
      // a PEM certificate as the Object's text, turned into octets by XPath and C14N transforms
      retrievalMethod("rawX509Certificate", "#keys", null, new Transform[] {text, c14n}),
    };
    for (int i = 0; i < writers.length; i++) {
      // Only the signer's public key verifies the signature; getting it leaves the key data in place.
      VerifierSignature verifier = SignatureFixture.verifierOf(sign(signers[i].getPrivate(), writers[i]), base);
      // The Signature element's text before verify() is compared with its text afterwards, so any
      // change verify() makes to the Object or the KeyInfo fails the test.
      String content = verifier.getSignatureDOMElement().getTextContent();
      verifier.verify();
      assertEquals(content, verifier.getSignatureDOMElement().getTextContent());
    }
  }

  @Test
  public void retrievalMethodWithARelativeURIReadsAFileBesideTheSignature() throws Exception {
    KeyPair rsa = keyPair("RSA");
    // The key data becomes a standalone file with the RSAKeyValue element as its root.
    Document keyDoc = iaik.ixsil.util.DOMUtils.createDocumentFromScratch();
    KeyProviderImplKeyValue value = new KeyProviderImplKeyValue(keyDoc);
    value.setVerifierKey(rsa.getPublic());
    Element keyValue = firstChild(value.getKeyInfoSubelements());
    // Detached from KeyValue, the element needs its own xmlns:ds declaration so that the file
    // binds the ds prefix.
    keyValue.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:ds", ShippedConfig.DS);
    keyDoc.appendChild(keyValue);
    FileOutputStream out = new FileOutputStream(folder.newFile("key.xml"));
    out.write(SignatureFixture.serialize(keyDoc));
    out.close();

    TestCertificates certs = TestCertificates.get();
    // ee.der holds the bare DER encoding of the end-entity certificate as the rawX509Certificate
    // data.
    out = new FileOutputStream(folder.newFile("ee.der"));
    out.write(certs.endEntity.getEncoded());
    out.close();

    KeyPair[] signers = {rsa, certs.endEntityKeys};
    // Both URIs are relative and point at files in the temporary folder, next to the signature.xml
    // base that the verifier gets below; keyValue only fills the Object "keys".
    KeyInfoWriter[] writers = {retrievalMethod("RSAKeyValue", "key.xml", keyValue, null),
      retrievalMethod("rawX509Certificate", "ee.der", keyValue, null)};
    for (int i = 0; i < writers.length; i++) {
      VerifierSignature verifier = SignatureFixture.verifierOf(sign(signers[i].getPrivate(), writers[i]),
          ShippedConfig.uriOf(new File(folder.getRoot(), "signature.xml")));
      // a caller may read the key first; the retrieved data is still there for verify()
      assertEquals(signers[i].getPublic(), verifier.getKeyManager().getVerifierKey());
      verifier.verify();
    }
  }

  @Test
  public void keyInfoWhoseProvidersAllFailFailsVerification() throws Exception {
    // No key store is ever set on the verifier's KeyName provider, so no provider can deliver a
    // key.
    byte[] signed = sign(SignatureFixture.rsaKeys().getPrivate(), keyName("no key store holds this"));
    try {
      SignatureFixture.verifierOf(signed, base).verify();
      fail("no provider delivers a key");
    } catch (SignatureException e) {
      assertEquals("Signature.08", e.getMessageId());
      // The SignatureException wraps the key manager's exception, and both message ids are
      // checked.
      assertEquals("KeyManager.04", ((KeyManagerException) e.getWrappedThrowable()).getMessageId());
    }
    // a rawX509Certificate RetrievalMethod whose data stays a node set (no transforms)
    VerifierSignature verifier = SignatureFixture.verifierOf(sign(SignatureFixture.rsaKeys().getPrivate(),
        retrievalMethod("rawX509Certificate", "#keys", null, null)), base);
    // Without the XPath and C14N transforms of the earlier test, the retrieved data stays a node
    // set, so toX509Certificate() must throw.
    try {
      ((KeyProviderImplRetrievalMethod) verifier.getKeyManager().getKeyProviders()[0]).getRetrievalMethodAt(0).toX509Certificate();
      fail("a node set is no certificate");
    } catch (RetrievalMethodException e) {
      assertEquals("No X.509 certificate could be created from the retrieved data.", e.getMessage());
    }
  }
}
