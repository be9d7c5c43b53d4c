/*
 * Checks the library's inclusive and exclusive canonical XML against the JDK's
 * javax.xml.crypto.dsig API. The jdk helpers sign with that API and return the bytes it digested
 * for one reference. canonicalizeSubtree resolves "#e" with the library on a document whose
 * namespace declarations are distributed for the run. It then withdraws them and asserts the
 * document serializes as before. The last test chains the library's XPath transform into exclusive
 * canonicalization.
 */
package iaik.ixsil.algorithms;

import static org.junit.Assert.assertEquals;

import iaik.ixsil.ShippedConfig;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.DOMUtilsImpl;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;
import iaik.ixsil.util.XPointerReferenceResolver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.ExcC14NParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.crypto.dsig.spec.XPathFilterParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CanonicalizationAlgorithmTest {

  /** A subtree (Id "e") below elements that declare a default and prefixed namespaces. */
  static final String XML =
      "<r xmlns=\"urn:default\" xmlns:p=\"urn:p\" xmlns:q=\"urn:q\" xmlns:unused=\"urn:unused\">"
      + "<p:m xmlns:q=\"urn:q2\"><e Id=\"e\" z=\"1\" p:a=\"2\" b=\"3\"><q:c>t<!-- c --></q:c><d xmlns=\"\"/></e></p:m></r>";

  static final String C14N = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";
  static final String EXC_C14N = "http://www.w3.org/2001/10/xml-exc-c14n#";
  static final String XPATH = "http://www.w3.org/TR/1999/REC-xpath-19991116";

  @Before
  public void init() throws Exception {
    ShippedConfig.init();
  }

  /** The bytes the JDK's own XML Signature API digests for a reference to #e with the given transform. */
  static String jdk(String algorithm, TransformParameterSpec spec) throws Exception {
    // Uses the shared XML and the reference "#e" with a single transform.
    return jdk(XML, "#e", Collections.singletonList(XMLSignatureFactory.getInstance("DOM").newTransform(algorithm, spec)));
  }

  /** The bytes the JDK's own XML Signature API digests for a reference with the given transforms. */
  static String jdk(String xml, String uri, List transforms) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
    XMLSignatureFactory f = XMLSignatureFactory.getInstance("DOM");
    // SHA-1 is used only so the reference can be processed; the test compares the digested bytes,
    // not the digest.
    Reference ref = f.newReference(uri, f.newDigestMethod(DigestMethod.SHA1, null), transforms, null, null);
    // The HMAC method and the key given to the context below only let sign() run; the signature
    // value is never looked at.
    SignedInfo si = f.newSignedInfo(f.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
        f.newSignatureMethod(SignatureMethod.HMAC_SHA1, null), Collections.singletonList(ref));
    DOMSignContext context = new DOMSignContext(new SecretKeySpec(new byte[20], "HMAC"), doc.getDocumentElement());
    // Only "#e" needs Id registered as an ID attribute; the empty URI refers to the whole
    // document.
    if (uri.equals("#e")) {
      context.setIdAttributeNS((Element) doc.getElementsByTagNameNS("urn:default", "e").item(0), null, "Id");
    }
    // Makes the JDK keep the data it fed to the digest, which getDigestInputStream returns after
    // sign().
    context.setProperty("javax.xml.crypto.dsig.cacheReference", Boolean.TRUE);
    f.newXMLSignature(si, null).sign(context);
    return new String(Utils.readFromInputStream(ref.getDigestInputStream()), "UTF-8");
  }

  static String serialize(Document doc) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    DOMUtilsImpl.serializeDocument(doc, out);
    return out.toString("UTF-8");
  }

  String canonicalizeSubtree(CanonicalizationAlgorithm c14n) throws Exception {
    // Parsed without validation, so Id is not an ID by schema; registerID makes "#e" resolvable
    // through the XPointer resolver.
    Document doc = DOMUtils.createDocumentFromXMLInstance(new ByteArrayInputStream(XML.getBytes("UTF-8")), null, DOMUtils.VALIDATION_NO_, null, null);
    DOMUtils.registerID(doc, (Element) doc.getElementsByTagNameNS("urn:default", "e").item(0), "e");
    String before = serialize(doc);

    // The returned list is what the withdraw call after canonicalizing needs to undo the change.
    // The assertion against the earlier serialization shows the document ends as it began.
    List added = Transform.distributeNSDeclarations(doc.getDocumentElement(), true);
    c14n.setInput(new XPointerReferenceResolver().resolve(new URI("#e"), doc, null));
    String result = new String(Utils.readFromInputStream(c14n.canonicalize()), "UTF-8");

    Transform.withdrawDistributedNSDeclarations(doc.getDocumentElement(), added);
    assertEquals(before, serialize(doc));
    return result;
  }

  @Test
  public void canonicalXMLOfASubtreeEqualsTheJDKs() throws Exception {
    CanonicalizationAlgorithm c14n = AlgorithmFactory.createFactory().createCanonicalizationAlgorithm(new URI(C14N));

    // Inclusive canonical XML needs no parameters, so the JDK transform is built with a null spec.
    assertEquals(jdk(C14N, null), canonicalizeSubtree(c14n));
  }

  @Test
  public void exclusiveCanonicalXMLOfASubtreeWithAPrefixListEqualsTheJDKs() throws Exception {
    CanonicalizationAlgorithmImplExclusiveCanonicalXML written = (CanonicalizationAlgorithmImplExclusiveCanonicalXML)
        AlgorithmFactory.createFactory().createCanonicalizationAlgorithm(new URI(EXC_C14N));
    // Two prefixes in one whitespace-separated string: unused and the exclusive canonicalization
    // token for the default namespace.
    written.setInclusiveNamespacePrefixes("unused #default");
    // Written to a method element and read into a fresh instance, so the prefix list must survive
    // that round trip before the read instance canonicalizes.
    Element method = written.toElement(DOMUtils.createDocumentFromScratch());
    CanonicalizationAlgorithmImplExclusiveCanonicalXML read = (CanonicalizationAlgorithmImplExclusiveCanonicalXML)
        AlgorithmFactory.createFactory().createCanonicalizationAlgorithm(new URI(EXC_C14N));
    read.setParameters(method);
    assertEquals("unused #default", read.getInclusiveNamespacePrefixes());

    // The JDK takes the same two prefixes as a list.
    assertEquals(jdk(EXC_C14N, new ExcC14NParameterSpec(Arrays.asList(new String[] {"unused", "#default"}))), canonicalizeSubtree(read));
  }

  @Test
  public void exclusiveCanonicalXMLAfterAnXPathTransformEqualsTheJDKs() throws Exception {
    // The XPath transform leaves out the attribute q:z, the only use of q on p:a.
    String xml = "<p:a xmlns:p=\"urn:p\" xmlns:q=\"urn:q\" q:z=\"1\"><p:b><q:c/></p:b></p:a>";
    XMLSignatureFactory f = XMLSignatureFactory.getInstance("DOM");
    // The JDK appends its Signature element under the root, which is the context's parent, so the
    // enveloped transform removes it again. The expected bytes therefore cover only the original
    // document. The library run below has no Signature element and needs no enveloped transform.
    String expected = jdk(xml, "", Arrays.asList(new Object[] {f.newTransform(javax.xml.crypto.dsig.Transform.ENVELOPED, (TransformParameterSpec) null),
        f.newTransform(XPATH, new XPathFilterParameterSpec("not(name()='q:z')")),
        f.newTransform(EXC_C14N, (TransformParameterSpec) null)}));

    Document doc = DOMUtils.createDocumentFromXMLInstance(new ByteArrayInputStream(xml.getBytes("UTF-8")), null, DOMUtils.VALIDATION_NO_, null, null);
    TransformImplXPath xpath = (TransformImplXPath) AlgorithmFactory.createFactory().createTransform(new URI(XPATH));
    xpath.setXPath("not(name()='q:z')");
    // The transform is given an XPath element as well as its expression; a bare one from the same
    // document is enough here.
    xpath.setXPathElement(doc.createElement("XPath"));
    xpath.setInput(new XPointerReferenceResolver().resolve(new URI(""), doc, null), null);
    CanonicalizationAlgorithm c14n = AlgorithmFactory.createFactory().createCanonicalizationAlgorithm(new URI(EXC_C14N));
    // The XPath transform yields a node set, which is passed to exclusive canonicalization as its
    // input.
    c14n.setInput((NodeList) xpath.transform());

    assertEquals(expected, new String(Utils.readFromInputStream(c14n.canonicalize()), "UTF-8"));
  }
}
