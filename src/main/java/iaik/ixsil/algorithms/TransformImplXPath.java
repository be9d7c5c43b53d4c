package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;
import iaik.ixsil.util.XPathUtilsInterface;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Implements the XPath transform.
 */
public class TransformImplXPath extends Transform {
  
  /** the algorithm URI that this object implements */
  protected static final String DEFAULT_ALGORITHM_URI_ = "http://www.w3.org/TR/1999/REC-xpath-19991116";
  
  /** the XPath expression found in the transform parameters. */
  protected String xPath_;
  
  /** the object's DOM representation in the signature DOM. */
  protected Element xPathParamDOMElem_;
  
  /** special list to remember the namespace declarations for toElement(), if necessary. */
  protected ArrayList xPathNSDeclarations_;

  /** 
   * Constructor. 
   */
  public TransformImplXPath() {
    try {
      setURI(new URI(DEFAULT_ALGORITHM_URI_));
    } catch (URIException uriE) {  // should never happen
      throw new IXSILRuntimeException("IXSILRuntime.01", uriE);
    }
  } 
 
  /**
   * Adds namespace declarations to the transform's XPath element
   * if required for signature generation. This may be necessary if such declarations are known to the user but
   * not available from the XML instance.
   * 
   * @param nSPrefix the namespace prefix to add, must not be <code>null</code> or empty.
   * @param nSURI the namespace URI to add, must not be <code>null</code> or empty.
   * 
   * @exception IllegalArgumentException if an argument is <code>null</code>.
   * @exception IXSILIllegalArgumentException if an argument is empty.
   */
  public void addNSDeclaration(String nSPrefix, URI nSURI) {
              
    Utils.checkArgForNull(nSPrefix, "nSPrefix");
    Utils.checkArgForNull(nSURI, "nSURI");
    // checkArgForCondition fails when the condition is true, so these two lines reject empty
    // arguments after null has already been excluded above.
    Utils.checkArgForCondition("nSPrefix", "".equals(nSPrefix)); 
    Utils.checkArgForCondition("nSURI", "".equals(nSURI.toString()));
    
    if (xPathNSDeclarations_ == null) xPathNSDeclarations_ = new ArrayList();     
    // The URI is stored as a string because toElement() writes it straight into an xmlns
    // attribute.
    xPathNSDeclarations_.add(new NSDeclaration(nSPrefix, nSURI.toString()));
  }

  /**
   * Checks whether the backing DOM is suitable. This method has
   * to make sure that if here() is used in the XPath expression,
   * the XPath element backs the input nodes.
   * 
   * @throws AlgorithmException if an error occurs.
   */
  protected void checkBackingDOM() throws AlgorithmException {

    // test if the XPath expression uses here(); if not, return
	    
    if (xPath_.indexOf("here()") == -1) return;
    
    // test if the backing DOM they reference coincide
    // but first find the doc
    
    Document dataDoc = null;
    
    // The first node that has an owner document decides which DOM the input lives in; if every
    // input node is a document node, or the set is empty, dataDoc stays null and the check passes.
    for (int i = 0; i < this.inputNodeSet_.getLength(); i++) {
    
      dataDoc = inputNodeSet_.item(i).getOwnerDocument();  // returns null for a document node
      if (dataDoc != null) break;
    }
    
    // here() is evaluated relative to the XPath element, so that element must sit in the same
    // document as the data nodes it filters; otherwise here() would point into an unrelated tree.
    if ((dataDoc != null) && (dataDoc != xPathParamDOMElem_.getOwnerDocument()))
	throw new AlgorithmException("Algorithm.51");
  
  }

  /**
   * Returns the XPath expression found in the transform parameters.
   * 
   * @return the XPath, 
   *         <code>null</code> if there is no XPath.
   */
  public String getXPath() {
    
    return xPath_;
  }
    
  /**
   * Returns the XPath element in the transform's DOM representation.
   * 
   * @return the XPath element,
   *         <code>null</code> if there is no XPath element. 
   */
  public Element getXPathElement() {
    
    return xPathParamDOMElem_;
  } 
 
  /**
   * Sets its parameters - the XPath expression - from the specified transform element, which 
   * must have the correct format for the algorithm.
   *
   * @param transformElem the transform DOM element that carries the parameters.
   * 
   * @exception AlgorithmException if the transform element does not have the correct format 
   *                               for the algorithm, or other errors occur.
   * @exception IllegalArgumentException if <code>transformElem</code> is <code>null</code>.
   */
  public void setParameters(Element transformElem) throws AlgorithmException {
     
    Utils.checkArgForNull(transformElem, "transformElement");
        
    try {
      // look for the first XPath (not XPath filter!) element
      
      xPathParamDOMElem_ = DOMUtils.getChildElementByTagNameNS(transformElem, "http://www.w3.org/2000/09/xmldsig#", "XPath", 1);
      
      if (xPathParamDOMElem_ == null)
        throw new AlgorithmException("Algorithm.24");
      
      // trim white space characters
	    
      xPath_ = DOMUtils.getCharacterData(xPathParamDOMElem_);
	    
      if (xPath_ == null) 
	throw new AlgorithmException("Algorithm.25");
      xPath_ = xPath_.trim();
	
    } catch (Exception algE) {
      
      // AlgorithmExceptions raised inside the try are rethrown unchanged; any other failure from
      // the DOM helpers is wrapped as Algorithm.26.
      if (algE instanceof AlgorithmException) throw (AlgorithmException)algE;
      else
	throw new AlgorithmException("Algorithm.26", algE);     
    } 
  }
   
  /**
   * Sets the XPath. This method is convenient when no setParameters(Element) is to be called.
   * 
   * @param xPath the new XPath, may be <code>null</code>.
   */
  public void setXPath(String xPath) {
                    
    xPath_ = xPath;
  }

  /**
   * Sets the XPath element. This method is convenient when no setParameters(Element) is to be called and
   * the node set on which the XPath is to be applied has a backing DOM different from the XPath element's
   * backing DOM.
   * 
   * @param xPathElem the new XPath element, may be <code>null</code>.
   */
  public void setXPathElement(Element xPathElem) {
          
    xPathParamDOMElem_ = xPathElem;
  }

  /**
   * Returns the transform within a <code>ds:Transform</code> element suitable for DOM operations.
   * This is required during signature creation, when the signature is built from the bottom up.
   *
   * @param signatureDOMDoc the signature document to which the signature element belongs.
   * 
   * @return the transform <code>ds:Transform</code> DOM element with all parameters that was set so far.
   *      
   * @exception AlgorithmException if the algorithm information is not complete.
   * @exception IllegalArgumentException if the argument is <code>null</code>.
   */
  public Element toElement(Document signatureDOMDoc) throws AlgorithmException {
        
    Utils.checkArgForNull(signatureDOMDoc, "signatureDOMDoc"); 
    
    if (uri_ == null)
      throw new AlgorithmException("Algorithm.20");
    else if (xPath_ == null) 
      throw new AlgorithmException("Algorithm.23");
    else {
      // create transform element and its Algorithm attribute
      
      Element transformElem = signatureDOMDoc.createElementNS("http://www.w3.org/2000/09/xmldsig#", IXSILInit.getInitProperty("namespacePrefix.XMLSignature")+"Transform");
      transformElem.setAttributeNS(null, "Algorithm", uri_.toString());    
      // create XPath element
      
      xPathParamDOMElem_ = signatureDOMDoc.createElementNS("http://www.w3.org/2000/09/xmldsig#", IXSILInit.getInitProperty("namespacePrefix.XMLSignature")+"XPath");
      Text xPathText = signatureDOMDoc.createTextNode(xPath_);
      xPathParamDOMElem_.appendChild(xPathText);
      transformElem.appendChild(xPathParamDOMElem_);

      // add namespace declarations, if necessary

      if (xPathNSDeclarations_ != null) {
        
        for (int i = 0; i < xPathNSDeclarations_.size(); i++) {
          
          NSDeclaration curNSDecl = (NSDeclaration)xPathNSDeclarations_.get(i);
          
          // Prefixes are declared on the XPath element itself, so they are in scope when the
          // expression is evaluated with this element as context.
          xPathParamDOMElem_.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + curNSDecl.nSPrefix_, curNSDecl.nSURI_);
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
  public Object transform() throws AlgorithmException {
               
    if ((inputNodeSet_ == null) && (inputOctetStream_ == null)) {
     
      throw new AlgorithmException("Algorithm.27", new Object[] { "XPath" });
    } else if (xPath_ == null) {
                
      throw new AlgorithmException("Algorithm.23");
    } else {      
      // if there is no input node set, make it now
            
      if (inputNodeSet_ == null) {
        
	try {

	  // Parsing happens only when no node set was given; the octet stream is turned into a DOM
	  // whose nodes become the input set.
	  Document tempDOMDoc = DOMUtils.createDocumentFromXMLInstance(inputOctetStream_, inputURI_, DOMUtils.VALIDATION_NO_, null, null);
          Transform.distributeNSDeclarations(tempDOMDoc.getDocumentElement(), false);
  
          // NOTE: we do not clean up the namespace declarations, i.e. the output nodes remain as are

	  XPathUtilsInterface xpathAPI = XPathUtilsInterface.getInstance();
	  // This expression selects every node, attribute and namespace node below the document
	  // element, which approximates the full document node set expected as input.
	  xpathAPI.setupContext("(.//. | .//@* | .//namespace::*)", tempDOMDoc.getDocumentElement(), null, null);
          
	  inputNodeSet_ = xpathAPI.selectNodeSet(tempDOMDoc);
	} catch (Exception ex) {
            
	  throw new AlgorithmException("Algorithm.33", ex);
	}           
      }
           
      // check backing DOM
      
      this.checkBackingDOM();
           
      // The XPath element is wrapped in a one-item list so the XPath layer can hand it back as the
      // result of here().
      ArrayList dsigElem = new ArrayList(1);
      dsigElem.add(xPathParamDOMElem_);
      NodeList dsigElemNodeList = DOMUtils.listToNodeList(dsigElem);
                
      ArrayList out = new ArrayList();

      try { 
       
        XPathUtilsInterface xpathAPI = XPathUtilsInterface.getInstance();
        // The context is built once; each input node is then tested separately with the same
        // compiled expression.
        xpathAPI.setupContext(xPath_, xPathParamDOMElem_, null, dsigElemNodeList);
          
        for (int i = 0; i < inputNodeSet_.getLength(); i++) {
            
          // Each node becomes the context node in turn, and it is kept only when the expression is
          // true for it, so output order follows input order.
          boolean selected = xpathAPI.selectBoolean(inputNodeSet_.item(i));
	    
          if (selected) out.add(inputNodeSet_.item(i));
        }
      } catch (Exception e) {
        
        throw new AlgorithmException("Algorithm.28", e);
      }
    
      return DOMUtils.listToNodeList(out);
    }
  }
 
  /** 
   * Collects namespace declaration data in a simple structure. 
   */
  protected class NSDeclaration {
    public String nSPrefix_;
    public String nSURI_;
    
    public NSDeclaration(String prefix, String uri) {
      nSPrefix_ = prefix;
      nSURI_ = uri;
    }  
  }
}
