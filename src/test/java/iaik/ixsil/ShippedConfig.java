package iaik.ixsil;

import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.URI;

import java.io.File;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Starts the library the way its callers do: IXSILInit.init on the shipped config/init.properties,
 * with BouncyCastle installed for RIPEMD-160.
 */
public class ShippedConfig {

  public static final String DS = "http://www.w3.org/2000/09/xmldsig#";

  /**
   * Resolved against the working directory, so the tests must run from the project directory.
   */
  public static URI initFile() throws Exception {
    return new URI(new File("config/init.properties").getAbsoluteFile().toURI().toString());
  }

  public static void init() throws Exception {
    // Every test's @Before calls this, but the provider is added only once per JVM.
    if (Security.getProvider("BC") == null) {
      Security.addProvider(new BouncyCastleProvider());
    }
    IXSILInit.init(initFile());
  }

  /** A file: URI of a path under the project directory. */
  public static URI uriOf(File file) throws Exception {
    return new URI(file.getAbsoluteFile().toURI().toString());
  }
}
