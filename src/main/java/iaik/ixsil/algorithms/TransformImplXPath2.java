package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.exceptions.IXSILIllegalArgumentException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;
import iaik.ixsil.util.XPathUtilsInterface;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;

/**
 * Implements the XPath Filter 2.0 transform.
 */
public class TransformImplXPath2 extends Transform
{  
  /** the filter mode constant for intersect. */
  public static final int FILTER_MODE_INTERSECT_ = 0;
 
  /** the filter mode constant for subtract. */
  public static final int FILTER_MODE_SUBTRACT_ = 1;

  /** the filter mode constant for union. */
  public static final int FILTER_MODE_UNION_ = 2;

  /** values corresponding to the filter mode constants. */
  public static final String[] FILTER_MODE_VALUES_ = {"intersect", "subtract", "union"};
 
  /** the algorithm URI that this object implements */
  protected static final String DEFAULT_ALGORITHM_URI_ = "http://www.w3.org/2002/06/xmldsig-filter2";
  
  /** the algorithm namespace URI. */
  protected static final String NAMESPACE_URI_ = "http://www.w3.org/2002/06/xmldsig-filter2";
 
  /** the algorithm namespace prefix. */
  protected static final String NAMESPACE_PREFIX_ = "xf2:";

  /** the parameter element's name. */
  protected static final String PARAMETER_ELEMENT_NAME_ = "XPath";

  /** the filter attribute's name. */
  protected static final String FILTER_ATTRIBUTE_NAME_ = "Filter";
  
  /** 
   * An XPath filter, corresponding to an XPath expression with an associated filter mode. 
   */
  protected class XPathFilter
  {
    /** the XPath expression found in the filter parameters. */
    public String xPath_;
      
    /** the filter mode as a FILTER_MODE constant. */
    public int filterMode_;
    
    /** the namespace declarations to be used by the XPath system, mapping prefixes (String) to URIs (URI). */
    public Map nSDeclarations_;
    
    /** the context node to be used for applying the XPath expression. */
    public Node contextNode_;
    
    /** the object's DOM representation in the signature DOM. */
    public Element xPathDOMElem_;
      
    /** the filter set S, i.e. the nodes selected by the XPath expression. */
    public HashSet setS_;
  }
  
  /** all the XPath filters. */
  protected List xPathFilters_ = null;
  
  /** the ancestors of the node currently processed. */
  protected ArrayList currentNodeAncestors_;
         
  /** 
   * Constructor. 
   */
  public TransformImplXPath2() {
    try {
      setURI(new URI(DEFAULT_ALGORITHM_URI_));
    } catch (URIException uriE) {  // should never happen
      throw new IXSILRuntimeException("IXSILRuntime.01", uriE);
    }
  } 

  /**
   * Applies the transform algorithm on a single node and returns whether to add it to filterNodeList.
   * This function applies the union/intersect/subtract set algebra 
   * over all filter sets S.
   * @param node the node to process.
   * @return whether to add it to filterNodeList.
   */
  protected boolean addToFilterNodeList(Node node)
  {
    // A node is kept when some union filter, including the leading whole-document filter, covers
    // it, and no later intersect filter excludes it and no later subtract filter removes it.
    // Filters before that last matching union have no effect on this node.
    int lastUnionFilterSetSExpandedPos = getLastUnionFilterSetSExpandedPos(node);
    if ((lastUnionFilterSetSExpandedPos >= 0) && 
  	    (isInAllSubsequentIntersectFilterSetSExpanded(lastUnionFilterSetSExpandedPos + 1, node)) && 
  	    (isInNoSubsequentSubtractFilterSetSExpanded(lastUnionFilterSetSExpandedPos + 1, node)))
      return true;
    return false;
  }
  
  /**
   * Adds an XPath filter to the transform's XPath Filter 2 expression with
   * given namespace declarations.
   * @param curXPathFilter the XPath filter to add, must not be <code>null</code> or empty.
   * @param curFilterMode the filter mode, must be a valid FILTER_MODE constant.
   * @param nSDeclarations the namespace declarations to be used by the XPath system, mapping
   * prefixes (String) to URIs (URI); may be <code>null</code>.
   * @exception IllegalArgumentException if an argument is <code>null</code>.
   * @exception IXSILIllegalArgumentException if an argument is empty, an invalid filter mode constant
   * is passed or the namespace declarations have a wrong format.
   */
  public void addXPathFilter(String curXPathFilter, int curFilterMode, Map nSDeclarations)
  {
    addXPathFilter(curXPathFilter, curFilterMode, nSDeclarations, null);
  }
    
  /**
   * Adds an XPath filter to the transform's XPath Filter 2 expression with
   * given namespace declarations.
   *
   * @param curXPathFilter the XPath filter to add, must not be <code>null</code> or empty.
   * @param curFilterMode the filter mode, must be a valid FILTER_MODE constant.
   * @param nSDeclarations the namespace declarations to be used by the XPath system, mapping
   * prefixes (String) to URIs (URI); may be <code>null</code>.
   * @param contextNode context for evaluating the XPath expression; if <code>null</code>, the
   *        document of the input node set is used.
   * @exception IllegalArgumentException if an argument is <code>null</code>.
   * @exception IXSILIllegalArgumentException if an argument is empty, an invalid filter mode constant
   * is passed or the namespace declarations have a wrong format.
   */
  void addXPathFilter(String curXPathFilter, int curFilterMode, Map nSDeclarations, Node contextNode)
  {
    XPathFilter procinstXPathFilter = new XPathFilter();
    
    Utils.checkArgForNull(curXPathFilter, "xPath");
    // This throws when the expression is empty, after null has already been rejected on the line
    // above.
    Utils.checkArgForCondition("xPath", "".equals(curXPathFilter)); 
    procinstXPathFilter.xPath_ = curXPathFilter;
    Utils.checkArgForCondition("mode", ((curFilterMode != FILTER_MODE_INTERSECT_) && 
    					(curFilterMode != FILTER_MODE_SUBTRACT_) && 
    					(curFilterMode != FILTER_MODE_UNION_)));
    procinstXPathFilter.filterMode_ = curFilterMode;
    if ((nSDeclarations != null) && (nSDeclarations.size() > 0)) {
      
      for (Iterator iter = nSDeclarations.keySet().iterator(); iter.hasNext();) {
	
        Object nSPrefix = iter.next();
	Object nSURI = nSDeclarations.get(nSPrefix);
	
        // Every entry is checked before the map is stored, so toElement() can cast keys to String
        // and values to URI without failing.
        if ((!(nSPrefix instanceof String)) || (!(nSURI instanceof URI))) {
	  
          throw new IXSILIllegalArgumentException("IXSILIllegalArgument.02", new Object[] { "nSDeclarations" });
        }
      }
      // The caller's map is stored by reference, so changes the caller makes to it later show up
      // in toElement().
      procinstXPathFilter.nSDeclarations_ = nSDeclarations;
    }
    procinstXPathFilter.contextNode_ = contextNode;
    if (xPathFilters_ == null) xPathFilters_ = new ArrayList();
    xPathFilters_.add(procinstXPathFilter);
  }

  /**
   * Checks whether the backing DOM is suitable. This method has
   * to make sure that if here() is used in an XPath expression,
   * the XPath element backs the input nodes.
   * @param curXPath the XPath to check.
   * @param curXPathElement the XPath's XPath element to check.
   * @throws AlgorithmException if an error occurs.
   */
  protected void checkBackingDOM(String curXPath, Element curXPathElement) throws AlgorithmException
  {
    // test if the XPath expression uses here(); if not, return
	    
    if (curXPath.indexOf("here()") == -1) return;
    
    // test if the backing DOM they reference coincide
    // but first find the doc
   
    Document dataDoc = null;
    
    for (int i = 0; i < this.inputNodeSet_.getLength(); i++)
    {
      dataDoc = this.inputNodeSet_.item(i).getOwnerDocument();  // returns null for a document node
      if (dataDoc != null) break;
    }
    
    if ((dataDoc != null) && (dataDoc != curXPathElement.getOwnerDocument())) throw new AlgorithmException("Algorithm.51");
  }

  /**
   * Returns the position of the last union filter in the filter chain whose expanded
   * filter set S contains the specified node.
   * @param curNode the current node to process
   * @return the position of that filter, or -1 if there is none.
   */
  protected int getLastUnionFilterSetSExpandedPos(Node curNode)
  {
    // The search runs backwards because only the last covering union matters; intersect and
    // subtract filters after it are checked from position i + 1.
    for (int i = xPathFilters_.size() - 1; i >= 0; i--)
    {
      XPathFilter curXPathFilter = (XPathFilter)xPathFilters_.get(i);
      if ((curXPathFilter.filterMode_ != FILTER_MODE_UNION_) || 
          (!isInFilterResultSetSExpanded(i, curNode))) continue;
      return i;
    }
    return -1;
  }
  
  /**
   * Returns the ds:XPath elements of all filters.
   * @return the ds:XPath elements.
   */
  public NodeList getXPath2Elements()
  { 
    List resultList = new ArrayList(xPathFilters_.size());
    for (Iterator iter = xPathFilters_.iterator(); iter.hasNext();)
      resultList.add(((XPathFilter)iter.next()).xPathDOMElem_);
    return DOMUtils.listToNodeList(resultList);
  }
  
  /**
   * Returns whether the specified node is in all intersect-XPath resultSetSExpandeds of the subsequent filters in
   * the filter chain, or there are no such. 
   * @param startPos the position in the filter chain where to start the search (inclusive).
   * @param curNode the current node to process
   * @return whether the specified node is in all intersect-XPath resultSetSExpandeds of the 
   * subsequent filters in the filter chain.
   */
  protected boolean isInAllSubsequentIntersectFilterSetSExpanded(int startPos, Node curNode)
  {
    for (int i = startPos; i < xPathFilters_.size(); i++)
    {
      XPathFilter curXPathFilter = (XPathFilter)xPathFilters_.get(i);
      if ((curXPathFilter.filterMode_ != FILTER_MODE_INTERSECT_) || 
          (isInFilterResultSetSExpanded(i, curNode))) continue;
      return false;
    }
    return true;
  }
  
  /**
   * Returns whether the specified node is in the resultSetSExpanded 
   * from the specified result set of an XPath filter.
   * @param xPathFilterPos the position of the XPath filter processed.
   * @param curNode the current node to process
   * @return whether the specified node is in the XPath filter resultSetSExpanded.
   */
  protected boolean isInFilterResultSetSExpanded(int xPathFilterPos, Node curNode)
  {
     XPathFilter curXPathFilter = (XPathFilter)xPathFilters_.get(xPathFilterPos);
     // A filter set counts as "expanded": a node is covered if it or any of its ancestors is in S,
     // so selecting an element selects its whole subtree including attributes.
     for (int i = currentNodeAncestors_.size() - 1; i >= 0; i--){
        if(curXPathFilter.setS_.contains(currentNodeAncestors_.get(i))){
            return true;
        }
     }
     return curXPathFilter.setS_.contains(curNode);
  }
  
  /**
   * Returns whether the specified node is not in any subtract-XPath resultSetSExpandeds of 
   * the subsequent filters in the filter chain.
   * @param startPos the position in the filter chain where to start the search (inclusive).
   * @param curNode the current node to process
   * @return whether the specified node is not in any subtract-XPath resultSetSExpanded of the 
   * subsequent filters in the filter chain.
   */
  protected boolean isInNoSubsequentSubtractFilterSetSExpanded(int startPos, Node curNode)
  {
    for (int i = startPos; i < xPathFilters_.size(); i++)
    {
      XPathFilter curXPathFilter = (XPathFilter)xPathFilters_.get(i);
      if ((curXPathFilter.filterMode_ == FILTER_MODE_SUBTRACT_) && 
          (isInFilterResultSetSExpanded(i, curNode))) return false;
    }
    return true;
  }
  
  /**
   * Converts a node list to a HashSet.
   * @param nodeList the node list to process.
   * @return the resulting HashSet.
   */
  protected HashSet nodeList2HashSet(NodeList nodeList)
  {
    HashSet nodeSet = new HashSet(nodeList.getLength());
    for (int i = 0; i < nodeList.getLength(); i++) nodeSet.add(nodeList.item(i));
    return nodeSet;
  }
  
  /**
   * Sets the specified parent element by maintaining the currentNodeAncestors_ state information.
   * @param parentNodeCandidate the parent node to set.
   */
  protected void setAsParent(Node parentNodeCandidate)
  {
    // currentNodeAncestors_ holds the chain from the document down to the current node's parent.
    // It relies on document-order traversal, where each new parent is either the same node, a
    // child of the last entry, or lies back up the chain.
    if (currentNodeAncestors_.size() == 0) 
    {
      currentNodeAncestors_.add(parentNodeCandidate);
    } else {
      Node currentAncestorNode = (Node)currentNodeAncestors_.get(currentNodeAncestors_.size() - 1);
      // equals() is used here; for DOM nodes it normally means identity, so the same parent met
      // again is not added twice.
      if (currentAncestorNode.equals(parentNodeCandidate)) return;
      if (currentAncestorNode.equals(parentNodeCandidate.getParentNode()))
        currentNodeAncestors_.add(parentNodeCandidate);
      else { 
             // The last entry is not an ancestor of the candidate, so it is popped and the check
             // repeats until the candidate's parent is found on the chain. For example, with chain
             // [doc, a, b] and candidate c, a child of a, b is popped and then c is appended.
             currentNodeAncestors_.remove(currentNodeAncestors_.size() - 1);
             setAsParent(parentNodeCandidate); 
      }
    }
  }

  /**
   * Sets its parameters - the XPath expressions - from the specified transform element, which 
   * must have the correct format for the algorithm.
   *
   * @param transformElem the transform DOM element that carries the parameters.
   * 
   * @exception AlgorithmException if the transform element does not have the correct format 
   *                               for the algorithm, or other errors occur.
   * @exception IllegalArgumentException if <code>transformElem</code> is <code>null</code>.
   */
  public void setParameters(Element transformElem) throws AlgorithmException
  { 
    Utils.checkArgForNull(transformElem, "transformElement");

    try
    {
      // collect all XPath filter elements
      
      int curCount = 1;
      while (true)
      {
        // Children are looked up by 1-based position until none is left; having no XPath child at
        // all is an error.
        Element xPathFilterParamDOMElem = DOMUtils.getChildElementByTagNameNS(transformElem, NAMESPACE_URI_, PARAMETER_ELEMENT_NAME_, curCount);
        if (xPathFilterParamDOMElem == null)
        {
          if (curCount == 1) throw new AlgorithmException("Algorithm.24");
          else break;
        } 
        if (xPathFilters_ == null) xPathFilters_ = new ArrayList();
        XPathFilter procinstXPathFilter = new XPathFilter();
        xPathFilters_.add(procinstXPathFilter);
        procinstXPathFilter.xPathDOMElem_ = xPathFilterParamDOMElem;
        
        String xPath = DOMUtils.getCharacterData(procinstXPathFilter.xPathDOMElem_);
	if (xPath == null) 
	  throw new AlgorithmException("Algorithm.25");
	procinstXPathFilter.xPath_ = xPath.trim();  // trim white space characters
        
        String filterModeStr = procinstXPathFilter.xPathDOMElem_.getAttributeNS(null, FILTER_ATTRIBUTE_NAME_);
        // An unknown or missing Filter attribute leaves filterMode_ at its default 0, which is
        // intersect.
        for (int i = 0; i < 3; i++)
          if (FILTER_MODE_VALUES_[i].equals(filterModeStr)) { procinstXPathFilter.filterMode_ = i; break; }
        curCount++; 
      }
    }
    catch (Exception algE) {
      
      if (algE instanceof AlgorithmException) throw (AlgorithmException)algE;
      else
	throw new AlgorithmException("Algorithm.26", algE);     
    } 
  }

  /**
   * Returns the transform within a <code>ds:Transform</code> element suitable for DOM operations.
   * This is required during signature creation, when the signature is built from the bottom up.
   *
   * @param signatureDOMDoc the signature document to which the signature element belongs. 
   * @return the transform <code>ds:Transform</code> DOM element with all parameters that was set so far. 
   * @exception AlgorithmException if the algorithm information is not complete.
   * @exception IllegalArgumentException if the argument is <code>null</code>.
   */
  public Element toElement(Document signatureDOMDoc) throws AlgorithmException 
  {  
    Utils.checkArgForNull(signatureDOMDoc, "signatureDOMDoc"); 
    if (uri_ == null)
      throw new AlgorithmException("Algorithm.20");
    else if (xPathFilters_ == null) 
     throw new AlgorithmException("Algorithm.46"); 
    else
    {
	// create transform element and its Algorithm attribute
      Element transformElem = signatureDOMDoc.createElementNS("http://www.w3.org/2000/09/xmldsig#", IXSILInit.getInitProperty("namespacePrefix.XMLSignature")+"Transform");
      transformElem.setAttributeNS(null, "Algorithm", uri_.toString());    
      for (int i = 0; i < xPathFilters_.size(); i++)
      { 
        XPathFilter procinstXPathFilter = (XPathFilter)xPathFilters_.get(i);
      
	// create XPath element
      
        procinstXPathFilter.xPathDOMElem_ = 
          signatureDOMDoc.createElementNS(NAMESPACE_URI_, NAMESPACE_PREFIX_+PARAMETER_ELEMENT_NAME_);
        transformElem.appendChild(procinstXPathFilter.xPathDOMElem_);
        
        Text xPathText = signatureDOMDoc.createTextNode(procinstXPathFilter.xPath_);
        procinstXPathFilter.xPathDOMElem_.appendChild(xPathText);
        // filterMode_ serves as an index into FILTER_MODE_VALUES_, so it must stay in the range 0
        // to 2.
        procinstXPathFilter.xPathDOMElem_.setAttributeNS(null, FILTER_ATTRIBUTE_NAME_, FILTER_MODE_VALUES_[procinstXPathFilter.filterMode_]);
        // This strips the trailing colon from the prefix, for example "xf2:" becomes "xf2", to
        // form the xmlns attribute name.
        procinstXPathFilter.xPathDOMElem_.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:"+NAMESPACE_PREFIX_.substring(0, NAMESPACE_PREFIX_.length()-1), NAMESPACE_URI_);
        // add namespace declarations, if necessary  
        if (procinstXPathFilter.nSDeclarations_ != null)
        {
          for (Iterator iter = procinstXPathFilter.nSDeclarations_.keySet().iterator(); iter.hasNext();)
          {
            String curNSP = (String)iter.next();
	    URI curNSU = (URI)procinstXPathFilter.nSDeclarations_.get(curNSP);
	    procinstXPathFilter.xPathDOMElem_.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:"+curNSP, curNSU.toString());
          }
        }
      }
      return transformElem;
    }
  }

  /**
   * Transforms its input node set according to algorithm-specific parameters. 
   * If no input node set has been set, the input octet stream is parsed as XML and
   * transformed to a node set first.
   *
   * @return the output node set resulting from the transform.
   *
   * @exception AlgorithmException if a problem, e.g. in specific algorithms occurs.
   */
  public Object transform() throws AlgorithmException
  { 
    if ((inputNodeSet_ == null) && (inputOctetStream_ == null)) 
      throw new AlgorithmException("Algorithm.27", new Object[] { "XPath Filter 2" });
       
    if (xPathFilters_ == null)
      throw new AlgorithmException("Algorithm.46"); 
    else
    {
      if (inputNodeSet_ == null)
      {
        try
        {
          Document tempDOMDoc = DOMUtils.createDocumentFromXMLInstance(inputOctetStream_, inputURI_, DOMUtils.VALIDATION_NO_, null, null);
          Transform.distributeNSDeclarations(tempDOMDoc.getDocumentElement(), false);
          // NOTE: we do not clean up the namespace declarations, i.e. the output nodes remain as are
          
          XPathUtilsInterface xpathAPI = XPathUtilsInterface.getInstance();
          xpathAPI.setupContext("(.//. | .//@* | .//namespace::*)", tempDOMDoc.getDocumentElement(), null, null);
	  inputNodeSet_ = xpathAPI.selectNodeSet(tempDOMDoc);
        } catch (Exception ex) {      
          throw new AlgorithmException("Algorithm.33", ex);
        }           
      }

      // An empty input returns at once, because the code below reads item(0) to find the document.
      if (inputNodeSet_.getLength() == 0) return DOMUtils.listToNodeList(new ArrayList());

      // compute the filter set S of each filter
      for (int i = 0; i < xPathFilters_.size(); i++)
      { 
        XPathFilter procinstXPathFilter = (XPathFilter)xPathFilters_.get(i);
        ArrayList xPathFilterParamNodes = new ArrayList(1);
        xPathFilterParamNodes.add(procinstXPathFilter.xPathDOMElem_);
        NodeList xPathFilterParamNodeSet = DOMUtils.listToNodeList(xPathFilterParamNodes);
        // For filters added through addXPathFilter() without toElement(), xPathDOMElem_ is still
        // null here, which makes this check and here() evaluation fail when here() is used.
        checkBackingDOM(procinstXPathFilter.xPath_, procinstXPathFilter.xPathDOMElem_);
        try
        {
          XPathUtilsInterface xpathAPI = XPathUtilsInterface.getInstance();
          xpathAPI.setupContext(procinstXPathFilter.xPath_, procinstXPathFilter.xPathDOMElem_, null, xPathFilterParamNodeSet);
          Node sourceDoc;
          // An explicit context node overrides the default, which is the document owning the first
          // input node.
          if (procinstXPathFilter.contextNode_ != null)
            sourceDoc = procinstXPathFilter.contextNode_;
          else
          {
            sourceDoc = inputNodeSet_.item(0);
            if (sourceDoc.getNodeType() != Node.DOCUMENT_NODE) sourceDoc = sourceDoc.getOwnerDocument();
          }
          procinstXPathFilter.setS_ = nodeList2HashSet(xpathAPI.selectNodeSet(sourceDoc));
        }
        catch (Exception e) {
          // The filter number is reported 1-based, in the order the filters appear.
          throw new AlgorithmException("Algorithm.47", new Object[] { new Integer(i + 1) }, e);
        }
      }
        
      // a leading union filter containing the whole document
      XPathFilter unionSEncompassXPathFilter = new XPathFilter();
      unionSEncompassXPathFilter.filterMode_ = FILTER_MODE_UNION_;
      Node sourceDoc = inputNodeSet_.item(0);
      if (sourceDoc.getNodeType() != Node.DOCUMENT_NODE) sourceDoc = sourceDoc.getOwnerDocument();
      unionSEncompassXPathFilter.setS_ = new HashSet(1);
      unionSEncompassXPathFilter.setS_.add(sourceDoc);
      // The whole-document union is placed at index 0 so every filter index shifts by one during
      // traversal. It must be removed afterwards, otherwise repeated calls would keep adding more
      // of these filters.
      xPathFilters_.add(0, unionSEncompassXPathFilter);
      HashSet resultSetSExpandedTotal = new HashSet();
      // Traversal covers the whole document rather than only the input set, so that ancestors are
      // tracked correctly; attributes are visited separately because NodeIterator does not return
      // them.
      NodeIterator iter  = DOMUtils.getDocumentTraversal((Document)sourceDoc).createNodeIterator(sourceDoc, NodeFilter.SHOW_ALL, null, true);
      currentNodeAncestors_ = new ArrayList(); 
      Node curNode;
      while ((curNode = iter.nextNode()) != null)
      {
        // The document node has no parent, so it is skipped here; every other node first updates
        // the ancestor chain to its parent.
        if (curNode.getNodeType() != Node.DOCUMENT_NODE) setAsParent(curNode.getParentNode());
        if (addToFilterNodeList(curNode)) resultSetSExpandedTotal.add(curNode);
        
        if (curNode.getNodeType() == Node.ELEMENT_NODE)
        {
          NamedNodeMap attrMap = ((Element)curNode).getAttributes();
          for (int i = 0; i < attrMap.getLength(); i++)
          {
            Attr curAttr = (Attr)attrMap.item(i);
            // An attribute's ancestor chain ends at its owner element, so that element is pushed
            // as the parent before the attribute is tested.
            setAsParent(curAttr.getOwnerElement());
            if (addToFilterNodeList(curAttr)) resultSetSExpandedTotal.add(curAttr);
          }
        }
      }
      ArrayList resultNodeSet = new ArrayList();
      // The result is limited to nodes in the input set, keeps input order, and drops namespace
      // nodes because traversal never produces them.
      for (int i = 0; i < this.inputNodeSet_.getLength(); i++)
        if (resultSetSExpandedTotal.contains(this.inputNodeSet_.item(i)))
          resultNodeSet.add(inputNodeSet_.item(i));
      // This must run only on a successful path; if an exception occurs above, the added filter
      // stays in place.
      xPathFilters_.remove(0);  // restore state

      for (int i = 0; i < xPathFilters_.size(); i++)
      { 
        XPathFilter procinstXPathFilter = (XPathFilter)xPathFilters_.get(i);
        procinstXPathFilter.setS_ = null;
        // xPathDOMElem_ is kept: it gives later calls the namespace context and here().
      }
      return DOMUtils.listToNodeList(resultNodeSet);
    } 
  }
 
  /** 
   * Collects namespace declaration data in a simple structure. 
   */
  protected class NSDeclaration
  {
    public String nSPrefix_;
    public String nSURI_;
    
    public NSDeclaration(String prefix, String uri)
    {
      nSPrefix_ = prefix;
      nSURI_ = uri;
    }  
  }
}
