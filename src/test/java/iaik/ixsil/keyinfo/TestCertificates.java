/*
 * Builds the X.509 material for the KeyInfo tests with Bouncy Castle: an RSA CA certificate, an
 * end-entity certificate and a CRL, both signed by the CA key, and a self-signed certificate for
 * the end-entity key pair. get() keeps the first instance in a static field, so the tests share
 * the same keys and certificates and generate the keys only once.
 */
package iaik.ixsil.keyinfo;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * A test CA, an end-entity certificate it issued (RSA keys), a CRL of the CA, and a self-signed
 * certificate without extensions for the end-entity keys.
 */
public class TestCertificates {

  public static final String CA_NAME = "CN=Test CA,O=Example";
  public static final String END_ENTITY_NAME = "CN=Signer,O=Example";

  public final KeyPair caKeys;
  public final KeyPair endEntityKeys;
  public final X509Certificate ca;
  public final X509Certificate endEntity;
  public final X509CRL crl;
  public final X509Certificate selfSigned;

  static TestCertificates instance;

  public static TestCertificates get() throws Exception {
    if (instance == null) {
      instance = new TestCertificates();
    }
    return instance;
  }

  TestCertificates() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    caKeys = generator.generateKeyPair();
    endEntityKeys = generator.generateKeyPair();
    // Validity runs from an hour before now (3600000 ms) to 365 days ahead. The long literal keeps
    // 365 × 86400000 = 31536000000 ms from overflowing int.
    Date from = new Date(System.currentTimeMillis() - 3600000L);
    Date to = new Date(System.currentTimeMillis() + 365 * 86400000L);
    // This one content signer, holding the CA's private key, signs the CA certificate, the
    // end-entity certificate and the CRL.
    ContentSigner caSigner = new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate());
    JcaX509ExtensionUtils extensions = new JcaX509ExtensionUtils();

    // Issuer and subject are both CA_NAME with serial 1, so the CA certificate is self-signed.
    JcaX509v3CertificateBuilder caBuilder = new JcaX509v3CertificateBuilder(new X500Name(CA_NAME), BigInteger.ONE,
        from, to, new X500Name(CA_NAME), caKeys.getPublic());
    // Critical basic constraints with cA set, and key usage for signing certificates and CRLs,
    // mark the certificate as a CA.
    caBuilder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
    caBuilder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
    ca = new JcaX509CertificateConverter().getCertificate(caBuilder.build(caSigner));

    // Built from the CA certificate, so the issuer name comes from it; serial 4711 is the value
    // the IssuerSerial hint carries in KeyInfoTest.
    JcaX509v3CertificateBuilder eeBuilder = new JcaX509v3CertificateBuilder(ca, BigInteger.valueOf(4711),
        from, to, new X500Name(END_ENTITY_NAME), endEntityKeys.getPublic());
    eeBuilder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
    eeBuilder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature));
    // The subject key identifier is derived from the end-entity public key; KeyInfoTest reads it
    // back for the X509SKI hint.
    eeBuilder.addExtension(Extension.subjectKeyIdentifier, false, extensions.createSubjectKeyIdentifier(endEntityKeys.getPublic()));
    endEntity = new JcaX509CertificateConverter().getCertificate(eeBuilder.build(caSigner));

    // The CRL's issuer is CA_NAME and its this-update time is from; it lists serial 99, revoked
    // for key compromise at that time.
    X509v2CRLBuilder crlBuilder = new X509v2CRLBuilder(new X500Name(CA_NAME), from);
    crlBuilder.addCRLEntry(BigInteger.valueOf(99), from, CRLReason.keyCompromise);
    crl = new JcaX509CRLConverter().getCRL(crlBuilder.build(caSigner));

    // Serial 10 with no extensions, issued under the end-entity's own name and signed with its own
    // private key.
    selfSigned = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(new X500Name(END_ENTITY_NAME),
        BigInteger.TEN, from, to, new X500Name(END_ENTITY_NAME), endEntityKeys.getPublic())
        .build(new JcaContentSignerBuilder("SHA256withRSA").build(endEntityKeys.getPrivate())));
  }
}
