package iaik.ixsil.keyinfo.retrieval;

import iaik.ixsil.core.TransformInstruction;
import iaik.ixsil.core.URIResolverParameters;
import iaik.ixsil.exceptions.DOMUtilsException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.KeyProviderException;
import iaik.ixsil.exceptions.RetrievalMethodException;
import iaik.ixsil.exceptions.TransformInstructionException;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.keyinfo.KeyProviderImplKeyValue;
import iaik.ixsil.keyinfo.x509.KeyProviderImplX509Data;
import iaik.ixsil.keyinfo.x509.X509Data;
import iaik.ixsil.util.DOMUtils;

import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Instances from this class are used by the KeyProviderImplRetrievalMethod class.
 * It is the responsibility of the caller
 * to check if the RetrievalMethod refers to an X509Data, RSA or DSA KeyValue or to
 * a RawX509Certificate.
 * <p>
 * The {@link #toDSAPublicKey},{@link #toRSAPublicKey},{@link #toX509Data} and {@link #toX509Certificate}
 * methods throw a RetrievalMethodException if the type of the RetrievalMethod does not match.<br>
 * <p>
 */

 public class RetrievalMethod extends  TransformInstruction {

  /**
   * RetrievalMethod process transforms for a signature.
   **/
  protected static final boolean SIGNING_=true;

  /**
   * RetrievalMethod process transforms for verifying a signature.
   **/
  protected static final boolean VERIFYING_=false;

  /**
   * The parsed object type is a X.509 Data.
   * That indicates that {@link #toX509Data} must be called.
   */
  protected static final int TYPE_X509DATA_= 0;

  /**
   * The parsed object type is an RSA public key.
   * That indicates that the {@link #toRSAPublicKey}
   * method must be called.
   */
  protected static final int TYPE_RSAKEYVALUE_ = 1;

  /**
   * The parsed object type is a DSA public key.
   * That indicates that  {@link #toDSAPublicKey}
   * method must be called.
   */
  protected static final int TYPE_DSAKEYVALUE_ =2;

  /**
   * The constructor to be used for signature generation.
   * The RetrievalMethod DOM element is created by this class and available through
   * {@link #toElement}.<br>
   *
   * @param doc the document to be used for creating DOM elements.
   * @param resolverParams the parameters to be used when processing a retrieval method
   * pointing to a reference.
  */
  public RetrievalMethod(Document doc,URIResolverParameters resolverParams) throws TransformInstructionException {
    // For generation a new RetrievalMethod element is created, named with the configured prefix in
    // the XML Signature namespace and processed in signing mode.
    super( doc.createElementNS("http://www.w3.org/2000/09/xmldsig#",
                               IXSILInit.getInitProperty("namespacePrefix.XMLSignature")+"RetrievalMethod"),
             resolverParams,
             SIGNING_);
  }

  /**
   * The constructor to be used for signature verification.
   * @param retrievalMethodElem the RetrievalMethod element from whih this instance to be created.
   * @param resolverParams the parameters to be used when processing a retrieval method
   * pointing to a reference.
   * @exception TransformInstructionException if the element cannot be processed as transform instruction
   */
  public RetrievalMethod(Element retrievalMethodElem,URIResolverParameters resolverParams) throws TransformInstructionException {
    // For verification the given element is wrapped and its transforms are processed in verifying
    // mode.
    super(retrievalMethodElem,resolverParams,VERIFYING_);
  }

  /**
   * Parses the given element into an object of the type specified by the parameter <code>type</code>.
   * @param elem the element to be parsed.
   * @param type either {@link #TYPE_X509DATA_} for a X509Data object, {@link #TYPE_RSAKEYVALUE_}
   * for an RSA key or {@link #TYPE_DSAKEYVALUE_} for a DSA key.
   * @return the parsed object.
   * @exception RetrievalMethodException if the element is not the expected XML signature element
   * or cannot be parsed.
   */
  protected Object parseElement(Element elem,int type) throws RetrievalMethodException {

    // Any type other than the X509Data and RSA constants is checked against DSAKeyValue here; the
    // switch below still rejects unknown values.
    String elemToCheckName =
      (type==TYPE_X509DATA_)
      ?"X509Data"
      :(
      (type==TYPE_RSAKEYVALUE_)
      ?"RSAKeyValue"
      :"DSAKeyValue");

    // The resolved element has to be exactly the expected element in the XML Signature namespace;
    // the same local name in another namespace, or in none, is rejected. Example: for
    // TYPE_RSAKEYVALUE_ an RSAKeyValue in that namespace passes, but a DSAKeyValue in it does not.
    if (!"http://www.w3.org/2000/09/xmldsig#".equals(elem.getNamespaceURI())
      ||
      !elemToCheckName.equals(elem.getLocalName())) {
      throw new RetrievalMethodException("RetrievalMethod.06",new Object[]{'{'+elem.getNamespaceURI()+"}:"+elem.getLocalName()});
    }
    switch (type) {
      case TYPE_X509DATA_:
      try {
        // The X509Data element is handed to a new KeyProviderImplX509Data as its only subelement,
        // and the first parsed X509Data is returned.
        KeyProviderImplX509Data kpx509d = new KeyProviderImplX509Data();
        kpx509d.setKeyInfoSubelements(new Element[]{elem});
        return kpx509d.getX509DataAt(0);
      } catch (iaik.ixsil.exceptions.KeyProviderException kpe) {
        throw new RetrievalMethodException("RetrievalMethod.07",new Object[]{"X509Data"},kpe);
      }
      case TYPE_RSAKEYVALUE_:
      case TYPE_DSAKEYVALUE_:
      try {
        // KeyProviderImplKeyValue is given a KeyValue element, so the RSA or DSA element is
        // wrapped in a new, unprefixed KeyValue element from the same document.
        Element keyValueElem = elem.getOwnerDocument().createElementNS("http://www.w3.org/2000/09/xmldsig#","KeyValue");
        // A deep clone is appended because appendChild would otherwise move the original element
        // out of its current parent.
        keyValueElem.appendChild(elem.cloneNode(true));
        KeyProviderImplKeyValue kpkv = new KeyProviderImplKeyValue();
        kpkv.setKeyInfoSubelements(new Element[]{keyValueElem});
        return kpkv.getVerifierKey();
      } catch (iaik.ixsil.exceptions.KeyProviderException kpe) {
        throw new RetrievalMethodException("RetrievalMethod.08",new Object[]{"key"},kpe);
      }
      // Reached only with a type value outside the three constants.
      default:
        // the type argument must be set properly anywhere in this class
        throw new IXSILRuntimeException("IXSILRuntime.01");
    }
  }

  /**
   * Returns true if the type attribute of the RetrievalMethod is
   * http://www.w3.org/2000/09/xmldsig#DSAKeyValue.
   * In this case, {@link #toDSAPublicKey} must be called.
   * @return true if the RetrievalMethod refers to a DSA key value.
   * Otherwise false.
   */
  public boolean refersToDSAKeyValue() {
    // An absent Type attribute gives false. As in the three methods below, the comparison is exact
    // and case-sensitive.
    return typeAttr_!=null && typeAttr_.getNodeValue()!=null ?
      typeAttr_.getValue().equals("http://www.w3.org/2000/09/xmldsig#DSAKeyValue")
      :false;
  }

  /**
   * Returns true if the type attribute of the RetrievalMethod is
   * http://www.w3.org/2000/09/xmldsig#RSAKeyValue.
   * In this case, {@link #toRSAPublicKey} must be called.
   * @return true if the RetrievalMethod refers to an RSA key value.
   * Otherwise false.
   */
  public boolean refersToRSAKeyValue() {
    return typeAttr_!=null && typeAttr_.getNodeValue()!=null ?
      typeAttr_.getValue().equals("http://www.w3.org/2000/09/xmldsig#RSAKeyValue")
      :false;
  }

  /**
   * Returns true if the RetrievalMethod refers to the public key certificate.
   * In this case, {@link #toX509Certificate} must be called. Otherwise false.
   * @return true if the RetrievalMethod refers to the public key certificate.
   * Otherwise false.
   */
  public boolean refersToRawX509Certificate() {
    return typeAttr_!=null && typeAttr_.getNodeValue()!=null ?
      typeAttr_.getValue().equals("http://www.w3.org/2000/09/xmldsig#rawX509Certificate")
      :false;
  }

  /**
   * Returns true if the RetrievalMethod refers to the X509Data element.
   * In this case, {@link #toX509Data} must be called. Otherwise false.
   * @return true if the RetrievalMethod refers to the X509Data element.
   * Otherwise false.
   */
  public boolean refersToX509Data() {
    return typeAttr_!=null && typeAttr_.getNodeValue()!=null ?
      typeAttr_.getValue().equals("http://www.w3.org/2000/09/xmldsig#X509Data")
      :false;
  }

  /**
   * Gets the public DSA key after the RetrievalMethod resolution.
   * @return the public key contained in this RetrievalMethod.
   * @exception RetrievalMethodException if {@link #refersToDSAKeyValue} returns false or
   * the referenced data cannot be resolved or parsed into a DSA public key.
   */
  public DSAPublicKey toDSAPublicKey() throws RetrievalMethodException {
    return (DSAPublicKey)this.toParsedObject(TYPE_DSAKEYVALUE_);
  }

  /**
   * Gets the DOM instantiation of the RetrievalMethod Element.
   * @return the RetrievalMethod Element.
   */
  public Element toElement() {
    return transInstrDOMElem_;
  }

  /**
   * Returns the parsed object of type specified by the parameter <code>type</code>.
   * @param type either {@link #TYPE_X509DATA_} for a X509Data object, {@link #TYPE_RSAKEYVALUE_}
   * for an RSA key or {@link #TYPE_DSAKEYVALUE_} for a DSA key.
   * @return the parsed object processing the transform data.
   * @exception RetrievalMethodException if the type attribute does not match <code>type</code>,
   * if any of the transforms specified throws an exception or if
   * the result of the transforms cannot be parsed.
   */
  protected Object toParsedObject(int type) throws RetrievalMethodException {


    String typeURLToCheck =
     (type==TYPE_X509DATA_)
       ?"http://www.w3.org/2000/09/xmldsig#X509Data"
       :(
         (type==TYPE_RSAKEYVALUE_)
         ? "http://www.w3.org/2000/09/xmldsig#RSAKeyValue"
         : "http://www.w3.org/2000/09/xmldsig#DSAKeyValue" );
    // The requested type has to match the Type attribute, so a DSAKeyValue reference cannot be
    // parsed as RSA. This check runs before any transform is applied.
    if ((type==TYPE_X509DATA_ && !refersToX509Data()) ||
        (type==TYPE_RSAKEYVALUE_ && !refersToRSAKeyValue()) ||
        (type==TYPE_DSAKEYVALUE_ && !refersToDSAKeyValue())) {
      throw new RetrievalMethodException("RetrievalMethod.01",new Object[]{typeURLToCheck});
    }
    try {
      // All transforms of this instance are processed. The result is handled either as a NodeList
      // or as an InputStream.
      Object obj = super.internalProcessTransforms(transforms_.size(),
                                       false,
                                       true);
      Document doc = null;
      if (obj instanceof NodeList) {
        NodeList obNdList = (NodeList)obj;
        // find the first document or element node contained
        int nodeListIndex = 0;
        // Text, comment and other nodes before the first Document or Element node are skipped.
        // Example: a list of a text node, a comment and an element yields index 2.
        while (nodeListIndex<obNdList.getLength()) {
          if (obNdList.item(nodeListIndex).getNodeType()==Node.DOCUMENT_NODE
                 ||
             obNdList.item(nodeListIndex).getNodeType()==Node.ELEMENT_NODE) {
                    break;
          }
          nodeListIndex++;
        }
        if (nodeListIndex == obNdList.getLength()) {
          // did not find a document or element node
          throw new RetrievalMethodException("RetrievalMethod.03");
        }
        // nodeListIndex now indicates the node of the NodeList instance
        // that is to be parsed
        if (obNdList.item(nodeListIndex).getNodeType()==Node.DOCUMENT_NODE) {
          // A Document node is parsed through its root element, and a document without one is
          // rejected.
          Document externalDoc = (Document)obNdList.item(nodeListIndex);
          Element documentElem = externalDoc.getDocumentElement();
          if (documentElem == null) {
            throw new RetrievalMethodException("RetrievalMethod.04");
          }
          return parseElement(documentElem,type);
        } else {
          Element elem = (Element)obNdList.item(nodeListIndex);
          return parseElement(elem,type);
        }
      } else {
        // as octet stream  - create own document to be used for parsing
        // the octet stream into DOM
        doc=null;
        try {
          // The octet stream is parsed into a new document without validation.
          doc = DOMUtils.createDocumentFromXMLInstance((InputStream)obj,null,DOMUtils.VALIDATION_NO_,null,null);
        } catch (DOMUtilsException due) {
          throw new RetrievalMethodException("RetrievalMethod.05",due);
        }
        return parseElement(doc.getDocumentElement(),type);
      }
    } catch (TransformInstructionException tie) {
      // Transform failures from either branch come back as RetrievalMethod.02 with the cause
      // attached.
      throw new RetrievalMethodException("RetrievalMethod.02",tie);
    }
  }

  /**
   * Gets the RSA public key after the RetrievalMethod resolution.
   * @return the public key contained in this RetrievalMethod.
   * @exception RetrievalMethodException if {@link #refersToRSAKeyValue} returns false or
   * the referenced data cannot be resolved or parsed into an RSA public key.
   */
  public RSAPublicKey toRSAPublicKey() throws RetrievalMethodException {
    return ( RSAPublicKey)this.toParsedObject(TYPE_RSAKEYVALUE_);
  }

  /**
   * Gets the public key certificate referenced by the RetrievalMethod element.
   * This method must be called only if {@link #refersToRawX509Certificate} returns true.
   * @return the public key certificate contained in this RetrievalMethod.
   * @exception RetrievalMethodException if {@link #refersToRawX509Certificate} returns false,
   * the transforms fail or their result cannot be parsed into an X.509 certificate.
   */
  public X509Certificate toX509Certificate() throws RetrievalMethodException {
    // Checked here because raw certificates are not one of the types handled by toParsedObject.
    if (!refersToRawX509Certificate()) {
      throw new RetrievalMethodException("RetrievalMethod.01",new Object[]{"http://www.w3.org/2000/09/xmldsig#rawX509Certificate"});
    }
    try {
      Object obj = super.internalProcessTransforms(transforms_.size(),
                                       false,
                                       true);
      // A raw certificate must arrive as an octet stream; any other result, such as a NodeList, is
      // rejected.
      if (obj instanceof InputStream) {
        try {
          // The IAIK certificate class is returned as a java.security.cert.X509Certificate. Any
          // parse error is reported as RetrievalMethod.09.
          return new iaik.x509.X509Certificate((InputStream) obj);
        } catch (Exception e) {
          throw new RetrievalMethodException("RetrievalMethod.09");
        }
      } else {
        throw new RetrievalMethodException("RetrievalMethod.08",new Object[]{"X.509 certificate"});
      }
    } catch (TransformInstructionException tie) {
      throw new RetrievalMethodException("RetrievalMethod.02",tie);
    }

  }

  /**
   * Gets the X509Data after the RetrievalMethod resolution.
   * @return the X509Data referenced by this RetrievalMethod.
   * @exception RetrievalMethodException if {@link #refersToX509Data()} returns false or
   * the referenced data cannot be resolved or parsed into an X509Data.
   */
  public X509Data toX509Data() throws RetrievalMethodException {
    return (X509Data)toParsedObject(TYPE_X509DATA_);
  }

 

}
