/*
 * Checks the global configuration that IXSILInit loads: lookups of init, algorithm and key manager
 * properties after the shipped config is loaded, message ids and filled-in text of library
 * exceptions, and failure on a missing init file. Each test calls ShippedConfig.init(), because
 * IXSILInit keeps its properties statically and one test replaces them.
 */
package iaik.ixsil.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import iaik.ixsil.ShippedConfig;
import iaik.ixsil.algorithms.TransformImplXPath2;
import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.exceptions.IXSILIllegalArgumentException;
import iaik.ixsil.exceptions.InitException;
import iaik.ixsil.util.URI;

import java.util.Collections;

import org.junit.Test;

public class IXSILInitTest {

  @Test
  public void readsInitAlgorithmAndKeyManagerPropertiesOfTheShippedConfig() throws Exception {
    ShippedConfig.init();

    assertEquals("ds:", IXSILInit.getInitProperty("namespacePrefix.XMLSignature"));
    assertEquals("iaik.ixsil.algorithms.DigestAlgorithmImplSHA1",
        IXSILInit.getAlgorithmProperty("Digest.http://www.w3.org/2000/09/xmldsig#sha1"));
    assertEquals("http://www.w3.org/2000/09/xmldsig#:KeyValue", IXSILInit.getKeyManagerProperty("Subelement.01"));
    assertEquals("iaik.ixsil.keyinfo.KeyProviderImplKeyValue",
        IXSILInit.getKeyManagerProperty("http://www.w3.org/2000/09/xmldsig#:KeyValue"));
    // An unknown key gives null rather than an exception.
    assertNull(IXSILInit.getInitProperty("no.such.key"));
    assertEquals(ShippedConfig.initFile().toString(), IXSILInit.getInitPropertiesURI().toString());
  }

  @Test
  public void exceptionCarriesItsMessageWithPartsFilledIn() throws Exception {
    ShippedConfig.init();

    // The Object array fills the placeholders of message Algorithm.04, so "160" shows up in the
    // text checked below.
    AlgorithmException e = new AlgorithmException("Algorithm.04", new Object[] {"160"});

    assertEquals("Algorithm.04", e.getMessageId());
    assertTrue(e.getMessage(), e.getMessage().contains("not greater than 160 bits"));

    // A runtime exception keeps its parts too: a namespace map whose value is not a URI.
    try {
      // The map value is a String where a URI is expected, so addXPathFilter rejects the map.
      new TransformImplXPath2().addXPathFilter("//a", TransformImplXPath2.FILTER_MODE_SUBTRACT_, Collections.singletonMap("p", "urn:p"));
      fail("the namespace map holds a String");
    } catch (IXSILIllegalArgumentException illegal) {
      assertEquals("The argument nSDeclarations has an illegal value.", illegal.getMessage());
    }
  }

  @Test
  public void initWithAMissingFileFails() throws Exception {
    try {
      IXSILInit.init(new URI(ShippedConfig.initFile().toString() + ".missing"));
      fail("init of a missing file must fail");
    } catch (InitException e) {
      assertEquals("Init.01", e.getMessageId());
    } finally {
      ShippedConfig.init();
    }
  }
}
