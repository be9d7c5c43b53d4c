package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.InitException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.ExclusiveCanonicalXMLSerializerInterface;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import java.io.InputStream;
import java.lang.reflect.Method;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class implements the "Exclusive Canonical XML" algorithm.   
 * 
 * @see CanonicalizationAlgorithm
 * @see AlgorithmFactory
 *  
 */
public class CanonicalizationAlgorithmImplExclusiveCanonicalXML 
  extends CanonicalizationAlgorithm {

  /** The URI constant of this algorithm. */
  protected static final String DEFAULT_ALGORITHM_URI_ = 
    "http://www.w3.org/2001/10/xml-exc-c14n#";

  /** The constant InclusiveNamespaces tag of the XML Signature. */
  protected static final String INCLUSIVENAMESPACES_TAG_ =
    "InclusiveNamespaces";
  /** The constant PrefixList attribute of the XML Signature. */
  protected static final String INCLUSIVENAMESPACES_ATTR_PREFIXLIST_ =
    "PrefixList";
  /** The constant namespace prefix of the EC14N namespace. */
  protected static final String NAMESPACE_PREFIX_EC14N_ =
    "ec14n";
  
  /** 
   * Determines, if the canonicalization result contains comments or not.
   * true: no comments, false: comments.
   */
  protected boolean omitComments_;

  /**
   * String containing a space separated list with prefixes of namespaces which
   * as to be included in the canonicalization. This list is used to handle
   * the InclusiveNamespaces element in a Signature.
   */
  protected String inclusiveNamespacePrefixes_;
  
  /**
   * Initialises an instance of this implementing class with default values.   
   */  
  public CanonicalizationAlgorithmImplExclusiveCanonicalXML() {    
    super();

    // Null means no InclusiveNamespaces element; toElement treats an empty string the same way.
    this.omitComments_ = true;
    this.inclusiveNamespacePrefixes_ = null;
    
    try {
      this.setURI(new URI(DEFAULT_ALGORITHM_URI_));
    }
    catch(URIException urie) {
      throw new IXSILRuntimeException("IXSILRuntime.01", urie);
    }
  }

  /**
   * Performs the "Exclusive Canonical XML" algorithm on the input data, which
   * must have been set (as node set) prior to calling this method.
   * 
   * @return An InputStream to reread the canonicalization result.
   * @throws AlgorithmException in case of any error.
   */
  public InputStream canonicalize() 
    throws AlgorithmException {    
        
    if(inputNodeSet_ == null) {
      throw new AlgorithmException("Algorithm.22");
    }
    
    try {    
      String canonicalXMLImplClassName 
        = IXSILInit.getInitProperty(
            "CanonicalXMLSerializer.ExclusiveCanonicalXMLImplementingClass");
      
      if(canonicalXMLImplClassName == null) {
        Object[] args = new Object[]{
          "CanonicalXMLSerializer.ExclusiveCanonicalXMLImplementingClass"
        };
        
        throw new InitException("Init.08", args);
      }
      
      // The serializer class must have a static getExclusiveCanonicalXMLSerializer(NodeList,
      // String, boolean) method. String comes before boolean, so the argument array must follow
      // the same order.
      Class[] argumentTypes = {
        Class.forName("org.w3c.dom.NodeList"),
        Class.forName("java.lang.String"),        
        Boolean.TYPE
      };
      
      // invoke static method on given class
      Method m = Class.forName(canonicalXMLImplClassName).getMethod(
        "getExclusiveCanonicalXMLSerializer", argumentTypes);
      // inclusiveNamespacePrefixes_ may be null here; it is passed on to the serializer unchanged.
      Object[] args = new Object[]{
        inputNodeSet_,
        inclusiveNamespacePrefixes_,
        new Boolean(omitComments_)
      };

      ExclusiveCanonicalXMLSerializerInterface canonicalXMLSerializer
        = (ExclusiveCanonicalXMLSerializerInterface)m.invoke(null, args);
    
      return canonicalXMLSerializer.serialize();            
    }
    catch(Exception e) {
      throw new AlgorithmException("Algorithm.21", e);
    }
  }
  
  /**
   * Returns the inclusiveNamespacePrefixes_.
   * 
   * @return A String with a space sparated list of namespace prefixes.
   */
  public String getInclusiveNamespacePrefixes() {
    return inclusiveNamespacePrefixes_;
  }

  /**
   * Sets the inclusiveNamespacePrefixes_.
   * 
   * @param inclusiveNamespacePrefixes The inclusiveNamespacePrefixes_ to set.
   */
  public void setInclusiveNamespacePrefixes(String inclusiveNamespacePrefixes) {
    this.inclusiveNamespacePrefixes_ = inclusiveNamespacePrefixes;
  }

  /**
   * Sets the parameters of this algorithm out of the given DOM element.
   * 
   * @param element The element representing this algorithm.
   */
  public void setParameters(Element element) {
    Utils.checkArgForNull(element, "algorithmElement");
    
    // Only the first InclusiveNamespaces child in the exclusive c14n namespace is read; any others
    // are ignored.
    Element inclNSPref = DOMUtils.getChildElementByTagNameNS(element, 
        "http://www.w3.org/2001/10/xml-exc-c14n#", 
        INCLUSIVENAMESPACES_TAG_, 1);
    
    // If the element is absent, earlier prefixes are kept and not reset to null. If the attribute
    // is absent, the DOM returns an empty string, and toElement then omits the element.
    if(inclNSPref != null) {
      inclusiveNamespacePrefixes_ 
        = inclNSPref.getAttributeNS(null, INCLUSIVENAMESPACES_ATTR_PREFIXLIST_);
    }    
  }
  
  /**
   * Creates a DOM subtree that represents the algorithm.
   * 
   * @param signatureDOMDoc The DOM document where the subtree shall be created
   * (NOT inserted).
   * @return The root DOM element of the algorithm neutral subtree.
   * @throws AlgorithmException if the subtree cannot be created.
   */
  public Element toElement(Document signatureDOMDoc)
    throws AlgorithmException {
    Utils.checkArgForNull(signatureDOMDoc, "signatureDOMDoc");
    
    if(uri_ == null) {
      throw new AlgorithmException("Algorithm.20");
    }
    
    // create the root element
    Element cm = (signatureDOMDoc.createElementNS(
      "http://www.w3.org/2000/09/xmldsig#",  
      IXSILInit.getInitProperty("namespacePrefix.XMLSignature")
        + "CanonicalizationMethod"));

    cm.setAttributeNS(null, "Algorithm", 
        uri_.toString());
    
    // adds the InclusiveNamespace element
    if((inclusiveNamespacePrefixes_ != null) &&
       (inclusiveNamespacePrefixes_.length() > 0)) {
      // The fixed "ec14n" prefix is used, so the element carries its own namespace declaration
      // below and does not depend on the enclosing document.
      Element inclusiveNS = signatureDOMDoc.createElementNS(
          "http://www.w3.org/2001/10/xml-exc-c14n#", 
          NAMESPACE_PREFIX_EC14N_ + ":" + INCLUSIVENAMESPACES_TAG_);
      // Attributes in the xmlns namespace must use the xmlns namespace URI in DOM, or serializers
      // may reject or drop them.
      inclusiveNS.setAttributeNS("http://www.w3.org/2000/xmlns/", 
          "xmlns" + ":" + 
          NAMESPACE_PREFIX_EC14N_,
          "http://www.w3.org/2001/10/xml-exc-c14n#");
      inclusiveNS.setAttributeNS(null, INCLUSIVENAMESPACES_ATTR_PREFIXLIST_, 
          inclusiveNamespacePrefixes_);
      
      // Only a non-empty prefix list is written, so empty and null round-trip as "no element".
      cm.appendChild(inclusiveNS);
    }
    
    return cm;
  }
}
