package iaik.ixsil.util;

import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.XPathUtilsException;
import iaik.ixsil.init.IXSILInit;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class XPathUtilsInterface {

  /**
   * @return The implementation of XPathUtilsInterface configured
   * in the init properties.
   * @exception IXSILRuntimeException in case of an error during initialization of XPathUtilsInterface.
   */
  public static XPathUtilsInterface getInstance() {
    String driverClassName = null;
    try {
      // read the implementing class name from the init properties
      driverClassName = IXSILInit.getInitProperty("XPathUtils.ImplementingClass");
      // Every call creates a new instance, and the class needs a public no-argument constructor.
      return (XPathUtilsInterface) Class.forName(driverClassName).newInstance();
    }
    catch (Exception ex) {
      throw new IXSILRuntimeException("IXSILRuntime.02", new Object[] {driverClassName}, ex);
    }
  }

  /**
   * @exception XPathUtilsException in case of an error when retrieving the result.
   */
  public abstract boolean selectBoolean(Node contextNode) throws XPathUtilsException;

  /**
   * @exception XPathUtilsException in case of an error when retrieving the result.
   */
  public abstract Element selectElement(Node contextNode) throws XPathUtilsException;

  /**
   * Note: if no node is in the selected node set, then <CODE>getLength()</CODE> (of node set)
   * is <CODE>0</CODE>.
   *
   * @exception XPathUtilsException in case of an error when retrieving the result.
   */
  public abstract NodeList selectNodeSet(Node contextNode) throws XPathUtilsException;

  /**
   * Important: <CODE>hereResult</CODE> is used unchanged, i.e., not cloned/copied.
   * @exception XPathUtilsException in case of an error during setup.
   */
  public abstract void setupContext(String xPathExpr,
                                    Node contextNode, String additionalNSPrefixes,
                                    NodeList hereResult) throws
    XPathUtilsException;

}
