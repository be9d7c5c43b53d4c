package iaik.ixsil.util;

import iaik.ixsil.exceptions.XPathUtilsException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.transform.TransformerException;

import org.apache.xml.utils.PrefixResolver;
import org.apache.xml.utils.PrefixResolverDefault;
import org.apache.xpath.ExtensionsProvider;
import org.apache.xpath.XPath;
import org.apache.xpath.XPathContext;
import org.apache.xpath.functions.FuncExtFunction;
import org.apache.xpath.objects.XObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XPathUtilsImpl extends XPathUtilsInterface {

  protected XPathContext xPathContext_;
  protected PrefixResolver prefixResolver_;
  protected XPath xPath_;

  public XPathUtilsImpl() {
  }

  /**
   * @exception XPathUtilsException in case of an error when retrieving the result.
   */
  public boolean selectBoolean(Node contextNode) throws XPathUtilsException {
    XObject xObj;
    boolean booleanResult = false;
    try {
      // The first catch wraps evaluation failures and the second wraps conversion failures, giving
      // each its own message key.
      xObj = xPath_.execute(xPathContext_, contextNode, prefixResolver_);
    }
    catch (Exception ex) {
      throw new XPathUtilsException("XPathUtils.02", ex);
    }
    try {
      booleanResult = xObj.bool();
    }
    catch (Exception ex) {
      throw new XPathUtilsException("XPathUtils.04", ex);
    }
    return booleanResult;
  }

  /**
   * @exception XPathUtilsException in case of an error when retrieving the result.
   */
  public Element selectElement(Node contextNode) throws XPathUtilsException {
    NodeList resultList = selectNodeSet(contextNode);

    // Exactly one node must be selected; the count is passed along in the message.
    if (resultList.getLength() != 1) {
      Object[] args = new Object[] {
          new Integer(resultList.getLength())};
      throw new XPathUtilsException("XPathUtils.05", args);
    }
    if (! (resultList.item(0) instanceof Element)) {
      throw new XPathUtilsException("XPathUtils.06");
    }
    return (Element) resultList.item(0);
  }

  /**
   * Note that there are cases when the XPath expression is correct w.r.t. the XPath specification
   * and the return type is Boolean.
   * @exception XPathUtilsException in case of an error when retrieving the result.
   */
  public org.w3c.dom.NodeList selectNodeSet(Node contextNode) throws
      XPathUtilsException {
    NodeList resultList;
    XObject xObj;
    try {
      xObj = xPath_.execute(xPathContext_, contextNode, prefixResolver_);
    }
    catch (Exception ex) {
      throw new XPathUtilsException("XPathUtils.02", ex);
    }
    try {
      resultList = xObj.nodelist();
    }
    catch (Exception ex) {
      throw new XPathUtilsException("XPathUtils.03", ex);
    }
    return resultList;

  }

  /**
   * Important: <CODE>hereResult</CODE> is used unchanged, i.e., not cloned/copied.
   * @exception XPathUtilsException in case of an error during setup.
   */
  public void setupContext(String xPathExpr,
                           Node contextNode, String additionalNSPrefixes,
                           NodeList hereResult) throws
      XPathUtilsException {

    Utils.checkArgForNull(xPathExpr, "xPathExpr");
    try {
      XPathUtilsXPathContextOwner xPathUtilsXPathContextOwner;
      // replace here() by iaik-java-extension:here()
      xPathExpr = Utils.searchReplace(xPathExpr, "here()", "iaik-java-extension:here()");
      xPathUtilsXPathContextOwner = new XPathUtilsXPathContextOwner();
      // Every call builds a fresh context, resolver and compiled XPath, replacing the state that
      // the select methods use.
      xPathContext_ = new XPathContext(xPathUtilsXPathContextOwner);
      // An empty list stands in for null, so here() always returns a NodeList.
      if (hereResult == null) {
        // don't pass null to xPathUtilsXPathContextOwner
        hereResult = DOMUtils.listToNodeList(new ArrayList(1));
      }
      xPathUtilsXPathContextOwner.setHereResult(hereResult);

      prefixResolver_ = new IXSILPrefixResolver(this, contextNode, additionalNSPrefixes);

      xPath_ = new XPath(xPathExpr, null, prefixResolver_, XPath.SELECT, null);
    }
    catch (Exception ex) {
      throw new XPathUtilsException("XPathUtils.01", ex);
    }
  }

  protected class XPathUtilsXPathContextOwner implements ExtensionsProvider {

    protected NodeList hereResult_;
    public XPathUtilsXPathContextOwner() {
    }

    public boolean elementAvailable(java.lang.String namespace, java.lang.String elemName) throws TransformerException {
      return false;
    }

    public Object extFunction(String ns, String funcName, Vector argVec,
                                     Object methodKey) throws
        TransformerException {
      if (functionAvailable(ns, funcName)) {
        // Any available function returns the stored here() result, and the arguments are ignored.
        return hereResult_;
      }
      else {
        throw new TransformerException("Function {" + ns + "}:" + funcName +
                                       " not available.");
      }
    }
    public Object extFunction(FuncExtFunction fn, Vector argVec) throws
        TransformerException {
      return extFunction(fn.getNamespace(), fn.getFunctionName(), null, null);
    }

    public boolean functionAvailable(java.lang.String ns,
                                            java.lang.String funcName) throws
        TransformerException {
      if ("http://www.iaik.at/#iaik-java-extension".equals(ns) &&
          "here".equals(funcName)) {
        return true;
      }
      else {
        return false;
      }
    }

    public void setHereResult(NodeList hereResult) {
      hereResult_ = hereResult;
    }
  }

  protected static class IXSILPrefixResolver extends PrefixResolverDefault {
    private final XPathUtilsImpl xPathUtils_;
    protected HashMap additionalNSPrefixesMap_;

    /**
     * @param node refers to the context node and is needed to obtain the default namespace's prefix.
     * @param additionalNSPrefixes space separated pairs of namespace prefix and namespace URI,
     * may be <CODE>null</CODE>.
     */
    public IXSILPrefixResolver(XPathUtilsImpl xPathUtils, Node node,
                     String additionalNSPrefixes) {
      super(node);
      xPathUtils_ = xPathUtils;
      additionalNSPrefixesMap_ = new HashMap();
      // add iaik extensions namespace
      additionalNSPrefixesMap_.put("http://www.iaik.at/#iaik-java-extension".
                                   substring("http://www.iaik.at/#iaik-java-extension".indexOf(
          '#') + 1),
                                   "http://www.iaik.at/#iaik-java-extension");
      if (additionalNSPrefixes != null) {
        StringTokenizer addNSPrefixesTokens = new StringTokenizer(
            additionalNSPrefixes, " ");
        while (addNSPrefixesTokens.hasMoreTokens()) {
          String nsPrefix = addNSPrefixesTokens.nextToken();
          // An odd number of tokens leaves a prefix without its URI, so the argument is rejected.
          // Later pairs overwrite earlier ones, including the built-in prefix.
          if (!addNSPrefixesTokens.hasMoreTokens()) {
            Utils.checkArgForCondition("additionalNSPrefixes", true);
          }
          String nsURI = addNSPrefixesTokens.nextToken();
          additionalNSPrefixesMap_.put(nsPrefix, nsURI);
        }
      }
    }

    /**
     * @param prefix the namespace prefix to be resolved.
     * @return the namespace mapped to <CODE>prefix</CODE>; if no additional mapping exists,
     * the namespace returned by the superclass.
     */

    public String getNamespaceForPrefix(String prefix) {
      // The additional mappings take precedence over the namespaces that are in scope at the
      // context node.
      String result = (String) additionalNSPrefixesMap_.get(prefix);
      if (result == null) {
        result = super.getNamespaceForPrefix(prefix);
      }
      return result;
    }

  }

}
