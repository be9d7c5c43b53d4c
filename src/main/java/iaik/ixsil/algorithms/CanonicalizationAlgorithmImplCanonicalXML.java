package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.InitException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.CanonicalXMLSerializerInterface;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import java.io.InputStream;
import java.lang.reflect.Method;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class implements the "Canonical XML" algorithm.   
 * 
 * @see CanonicalizationAlgorithm
 * @see AlgorithmFactory
 *
 */
public class CanonicalizationAlgorithmImplCanonicalXML 
  extends CanonicalizationAlgorithm {

  /** The URI constant of this algorithm. */
  protected static final String DEFAULT_ALGORITHM_URI_ = 
    "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";
  
  /** 
   * Determines, if the canonicalization result contains comments or not.
   * true: no comments, false: comments.
   */
  protected boolean omitComments_;

  /**
   * Initialises an instance of this implementing class with default values.   
   */  
  public CanonicalizationAlgorithmImplCanonicalXML() {    
    super();
    
    // Comments are omitted by default, so true means output without comments.
    this.omitComments_ = true;
    
    try {
      // The URI is a fixed literal, so a parse failure here is a programming error and is rethrown
      // unchecked.
      this.setURI(new URI(DEFAULT_ALGORITHM_URI_));
    }
    catch(URIException urie) {
      throw new IXSILRuntimeException("IXSILRuntime.01", urie);
    }
  }

  /**
   * Performs the "Canonical XML" algorithm on the input data, which must
   * have been set (as node set) prior to calling this method.
   * 
   * @return An InputStream to reread the canonicalization result.
   * @throws AlgorithmException in case of any error.
   */
  public InputStream canonicalize() 
    throws AlgorithmException {  
    
    // The node set must be set before this call; the check runs before any configuration lookup.
    if(inputNodeSet_ == null) {
      throw new AlgorithmException("Algorithm.22");
    }
    
    try {    
      String canonicalXMLImplClassName 
        = IXSILInit.getInitProperty(
            "CanonicalXMLSerializer.CanonicalXMLImplementingClass");
      
      // Without this check, a missing property would make Class.forName fail with a less specific
      // error.
      if(canonicalXMLImplClassName == null) {
        Object[] args = new Object[]{
          "CanonicalXMLSerializer.CanonicalXMLImplementingClass"
        };
        
        throw new InitException("Init.08", args);
      }
      
      // The serializer class must have a static getCanonicalXMLSerializer(NodeList, boolean)
      // method; boolean is matched as primitive through Boolean.TYPE.
      Class[] argumentTypes = {
        Class.forName("org.w3c.dom.NodeList"),
        Boolean.TYPE        
      };
      
      // invoke static method on given class
      Method m = Class.forName(canonicalXMLImplClassName).getMethod(
        "getCanonicalXMLSerializer", argumentTypes);
      Object[] args = new Object[]{
        inputNodeSet_,
        new Boolean(omitComments_)
      };

      // The target is static, so it is invoked with a null receiver. A wrong return type gives a
      // ClassCastException, which is wrapped below.
      CanonicalXMLSerializerInterface canonicalXMLSerializer
        = (CanonicalXMLSerializerInterface)m.invoke(null, args);
    
      return canonicalXMLSerializer.serialize();            
    }
    catch(Exception e) {
      // Every failure, including the InitException thrown above, is reported as a single
      // AlgorithmException.
      throw new AlgorithmException("Algorithm.21", e);
    }
    
  }
  
  /**
   * Creates a DOM subtree that represents the algorithm (here an empty one).
   * 
   * @param signatureDOMDoc The DOM document where the subtree shall be created
   * (NOT inserted).
   * @return The root DOM element of the algorithm neutral subtree.
   * @throws AlgorithmException if the subtree cannot be created.
   */
  public Element toElement(Document signatureDOMDoc)
    throws AlgorithmException {
    
    Utils.checkArgForNull(signatureDOMDoc, "signatureDOMDoc");
    
    // Cannot occur after the constructor has run, because setURI refuses null.
    if(uri_ == null) {
      throw new AlgorithmException("Algorithm.20");
    }
    
    // create the root element
    Element cm = (signatureDOMDoc.createElementNS(
      "http://www.w3.org/2000/09/xmldsig#",  
      IXSILInit.getInitProperty("namespacePrefix.XMLSignature")
        + "CanonicalizationMethod"));

    // Canonical XML takes no parameters, so the element has only the Algorithm attribute and no
    // children.
    cm.setAttributeNS(null, "Algorithm", 
        uri_.toString());
    
    return cm;
  }
}
