package iaik.ixsil.keyinfo.retrieval;

import iaik.ixsil.core.URIResolverParameters;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.KeyProviderException;
import iaik.ixsil.exceptions.RetrievalMethodException;
import iaik.ixsil.exceptions.TransformInstructionException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.keyinfo.KeyProviderInterface;
import iaik.ixsil.keyinfo.x509.KeyProviderImplX509Data;
import iaik.ixsil.keyinfo.x509.X509Data;
import iaik.ixsil.keyinfo.x509.X509TrustManagerInterface;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import java.security.Key;
import java.security.cert.X509Certificate;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The implementation for the KeyProvider of the
 * RetrievalMethod KeyInfo subelement.
 */

public class KeyProviderImplRetrievalMethod implements KeyProviderInterface {

  /**
   * The vector of retrieval methods items.
   */
  protected Vector retrievalMethods_;

  /**
   * The document to be used for creating DOM elements when setting RetrievalMethod elements
   * for signature generation.
   */
  protected Document signatureDOMDoc_;

  /**
   * The X509DataTrustManager instance to be used.
   */
  protected X509TrustManagerInterface x509DataTrustManager_;

  /**
   * The resolver parameters used for retrieving RetrievalMethod references.
   */
  protected URIResolverParameters uRIResolverParameters_;

  /**
   * Constructor to be used for signature validation.
   */
  public KeyProviderImplRetrievalMethod() {
    // Both constructors create the list, so retrievalMethods_ is never null. Only the generation
    // constructor sets a document.
    retrievalMethods_ = new Vector();
  }

  /**
   * Constructor to be used for signature generation.
   * 
   * @param signatureDOMDoc
   *          the document to be used for creating DOM elements when setting RetrievalMethod elements
   */
  public KeyProviderImplRetrievalMethod(Document signatureDOMDoc) {
    Utils.checkArgForNull(signatureDOMDoc, "signatureDOMDoc");

    signatureDOMDoc_ = signatureDOMDoc;
    retrievalMethods_ = new Vector();
  }

  /**
   * Gets the KeyInfo subelements for this class.
   * The {@link RetrievalMethod#toElement()} interface is
   * used to convert the RetrievalMethod elements to DOM Elements.
   * If no RetrievalMethod Elements are defined in the RetrievalMethods Vector, then
   * an empty Element array is returned.
   * @return the array of the RetrievalMethod Elements.
   */
  public Element[] getKeyInfoSubelements() {
    // The output keeps the list order. An empty list gives an empty array, not null.
    Element[] retrievalMethodElems = new Element[retrievalMethods_.size()];
    for (int i = 0; i < retrievalMethods_.size(); i++) {
      retrievalMethodElems[i] = ((RetrievalMethod)retrievalMethods_.get(i)).toElement();
    }
    return retrievalMethodElems;
  }

  /**
   * Gets a RetrievalMethod at the specified index from the Vector of RetrievalMethod items of this
   * KeyProvider.
   * 
   * @param index
   *          the index from where to get the RetrievalMethod item.
   * @return the RetrievalMethod item if the specified index is ranged
   *         between [0..size()-1] otherwise null is returned.
   * @see #getRetrievalMethodNumber
   * @see #insertRetrievalMethodAt(RetrievalMethod,int)
   * @see #removeRetrievalMethodAt(int)
   */
  public RetrievalMethod getRetrievalMethodAt(int index) {
    // Out-of-range indexes, including negative ones, return null instead of throwing.
    if (index >= 0 && index < retrievalMethods_.size()) {
      return (RetrievalMethod)retrievalMethods_.elementAt(index);
    } else {
      return null;
    }
  }

  /**
   * Gets the number of the RetrievalMethod in this KeyProvider.
   * @return the number of RetrievalMethod.
   * @see #getRetrievalMethodAt(int)
   * @see #insertRetrievalMethodAt(RetrievalMethod,int)
   * @see #removeRetrievalMethodAt(int)
   */
  public int getRetrievalMethodNumber() {
    return retrievalMethods_.size();
  }

  /**
   * Gets the verifier key.
   * The RetrievalMethod items are processed in the following order:
   * <ul>
   * <li>
   * The RetrievalMethods with type attribute with value
   * http://www.w3.org/2000/09/xmldsig#RSAKeyValue or http://www.w3.org/2000/09/xmldsig#DSAKeyValue
   * are processed in order of their appearance; the key of the first one that can be
   * processed is returned.
   * <li>
   * The certificates of the RetrievalMethods with type attribute with value
   * http://www.w3.org/2000/09/xmldsig#rawX509Certificate are added as hints to a new X509Data
   * instance. If it holds at least one hint, this instance is added first to a
   * KeyProviderImplX509Data instance.
   * <li>
   * The X509Data of the RetrievalMethods with type attribute with value
   * http://www.w3.org/2000/09/xmldsig#X509Data are added in order of their appearance
   * to the same KeyProviderImplX509Data instance.
   * </ul>
   * RetrievalMethods that fail to process are skipped. The verifier key is then obtained
   * from the KeyProviderImplX509Data instance, which uses the trust manager set with
   * {@link #setTrustManager} if any.
   *
   * @return the verifier key.
   * @throws KeyProviderException if no RetrievalMethod is set, if no X509Data could be obtained
   * or if the KeyProviderImplX509Data instance fails to deliver the key.
   */
  public java.security.Key getVerifierKey() throws KeyProviderException {
    /*
     * The order to search for the elements type attribute urls: 1st RSAKeyValue or DSAKeyValue,
     * then rawX509Certificate and X509Data through the KeyProviderImplX509Data
     */
    if (retrievalMethods_.size() == 0) {
      // An instance with no RetrievalMethods fails at once, before any trust manager or X509Data
      // work is done.
      throw new KeyProviderException("KeyProvider.20");
    }

    // collect the RetrievalMethods of types (r|d)sakeyValue
    Vector rsaDsaKeyValueRetMeths = new Vector();
    // collect the RetrievalMethods of type x509Data
    Vector x509DataRetMeths = new Vector();
    // collect the RetrievalMethods of type rawX509Certificate
    Vector rawX509CertRetMeths = new Vector();
    // Each RetrievalMethod is sorted by its Type attribute. One without a Type, or with any other
    // Type, lands in no list and never takes part in key retrieval.
    for (int i = 0; i < retrievalMethods_.size(); i++) {
      RetrievalMethod rm = (RetrievalMethod)retrievalMethods_.get(i);
      if (rm.refersToDSAKeyValue() || rm.refersToRSAKeyValue()) {
        rsaDsaKeyValueRetMeths.add(rm);
      } else if (rm.refersToX509Data()) {
        x509DataRetMeths.add(rm);
      } else if (rm.refersToRawX509Certificate()) {
        rawX509CertRetMeths.add(rm);
      }
    }

    // try to extract keys from the RSA or DSA KeyValue RetrievalMethods in order of their
    // appearance
    for (int rsaDsaKeyValueRetMethsCounter = 0; rsaDsaKeyValueRetMethsCounter < rsaDsaKeyValueRetMeths.size(); rsaDsaKeyValueRetMethsCounter++) {
      // RSA and DSA hints are tried together in document order, and the first that yields a key
      // wins. A key found this way is returned before the X509Data provider and its trust manager
      // are involved.
      try {
        // handle (r|d)sa key value RetrievalMethod
        RetrievalMethod rm = (RetrievalMethod)rsaDsaKeyValueRetMeths.get(rsaDsaKeyValueRetMethsCounter);
        if (rm.refersToRSAKeyValue()) {
          return rm.toRSAPublicKey();
        } else {
          return rm.toDSAPublicKey();
        }
      } catch (RetrievalMethodException rme) {
        // A failed hint is only logged, using its 1-based position among the KeyValue hints, and
        // the next hint is tried; nothing is rethrown.
        if (IXSILInit.getPrintDebugLog()) {
          IXSILInit.getDebugLogPrintStream().println(
            new StringBuffer("Warning: Failed to process ").append(
              rsaDsaKeyValueRetMethsCounter + 1).append(
              ". (R|D)SAKeyValue RetrievalMethod hint:").toString());
          IXSILInit.getDebugLogPrintStream().println(
            new StringBuffer("  ").append(rme.getMessage()).toString());
        }
      }
    }

    // no (r|d)sa key value RetrievalMethod delivered a key
    // new KeyProviderImplX509Data for writing
    KeyProviderImplX509Data kpx509d = new KeyProviderImplX509Data();
    // With no trust manager set, setTrustManager is not called and kpx509d is left as constructed.
    if (x509DataTrustManager_ != null) {
      kpx509d.setTrustManager(x509DataTrustManager_);
    }

    // handle rawX509Certificate X509Data hints - these are attached to a single X509Data instance
    // that is inserted as first item of the KeyProviderImplX509Data instance
    X509Data rawX509Datas = new X509Data();
    for (int rawX509CertRetMethsCounter = 0; rawX509CertRetMethsCounter < rawX509CertRetMeths.size(); rawX509CertRetMethsCounter++) {
      // handle rawX509Certificate RetrievalMethod
      RetrievalMethod tempRawX509CertRetMeth = (RetrievalMethod)rawX509CertRetMeths.get(rawX509CertRetMethsCounter);
      X509Certificate tempCert = null;
      try {
        tempCert = tempRawX509CertRetMeth.toX509Certificate();
        // Inserting at getHintNumber() appends, so the certificates keep the order of their
        // RetrievalMethods. Example: of three raw certificate hints the second fails; the first
        // and third become hints 0 and 1.
        rawX509Datas.insertHintAt(tempCert, rawX509Datas.getHintNumber());
      } catch (RetrievalMethodException rme) {
        if (IXSILInit.getPrintDebugLog()) {
          IXSILInit.getDebugLogPrintStream().println(
            new StringBuffer("Warning: Failed to process ").append(
              rawX509CertRetMethsCounter + 1).append(
              ". rawX509Certificate RetrievalMethod hint:").toString());
          IXSILInit.getDebugLogPrintStream().println(
            new StringBuffer("  ").append(rme.getMessage()).toString());
        }
      }
    }
    // insert rawX509Datas if there are any - as first item
    if (rawX509Datas.getHintNumber() > 0) {
      // kpx509d is new here, so getX509DataNumber() is 0 and the raw certificates become the first
      // X509Data, ahead of any X509Data RetrievalMethod. An X509Data without hints is never added.
      kpx509d.insertX509DataAt(rawX509Datas, kpx509d.getX509DataNumber());
    }

    // handle X509Data RetrievalMethods
    for (int x509DataRetMethCounter = 0; x509DataRetMethCounter < x509DataRetMeths.size(); x509DataRetMethCounter++) {
      // handle x509Data RetrievalMethod
      RetrievalMethod x509DataRetMeth = (RetrievalMethod)x509DataRetMeths.get(x509DataRetMethCounter);
      X509Data x509DataHint = null;
      try {
        x509DataHint = x509DataRetMeth.toX509Data();
        // Each successful X509Data hint is appended after the raw certificate group, in document
        // order.
        kpx509d.insertX509DataAt(x509DataHint, kpx509d.getX509DataNumber());
      } catch (RetrievalMethodException rme) {
        if (IXSILInit.getPrintDebugLog()) {
          IXSILInit.getDebugLogPrintStream().println(
            new StringBuffer("Warning: Failed to process ").append(
              x509DataRetMethCounter + 1).append(
              ". X509Data RetrievalMethod hint:").toString());
          IXSILInit.getDebugLogPrintStream().println(
            new StringBuffer("  ").append(rme.getMessage()).toString());
        }
      }
    }
    // Zero means every certificate-type hint was absent or failed, so the X509Data provider would
    // have nothing to work on.
    if (kpx509d.getX509DataNumber() == 0) {
      throw new KeyProviderException("KeyProvider.13", new Object[]{"RetrievalMethod"});
    }

    // in case we got here then something has been inserted to the KeyProviderImplX509Data
    // so retrieve the key through it
    try {
      // A failure here is wrapped with the same message key as an empty result, keeping the
      // original as cause.
      return kpx509d.getVerifierKey();
    } catch (KeyProviderException kpe) {
      // something went wrong
      throw new KeyProviderException("KeyProvider.13", new Object[]{"RetrievalMethod"}, kpe);
    }

  }

  /**
   * Inserts a new RetrievalMethod item in the Vector of RetrievalMethod items of this
   * KeyProvider.
   * 
   * @param inst
   *          the RetrievalMethod item to be added at <code>index</code>.
   * @param index
   *          the index to insert this RetieveMethod instance at
   * @return the RetrievalMethod item added if the <code>index</code> is ranged
   *         between [0..size()] otherwise null is returned and this Vector
   *         is not modified.
   * @see #getRetrievalMethodAt(int)
   * @see #getRetrievalMethodNumber
   * @see #removeRetrievalMethodAt(int)
   */
  public RetrievalMethod insertRetrievalMethodAt(RetrievalMethod inst, int index) {
    // Null is rejected before the range check, so a null item throws even when the index is
    // invalid.
    Utils.checkArgForNull(inst, "retMeth");
    // An index equal to size() is allowed and appends at the end. Larger or negative indexes leave
    // the list unchanged.
    if (index >= 0 && index <= retrievalMethods_.size()) {
      retrievalMethods_.insertElementAt(inst, index);
      return inst;
    } else {
      return null;
    }
  }

  /**
   * Removes the RetrievalMethod from this KeyProvider.
   * 
   * @param index
   *          the index of the RetrievalMethod item of the Vector.
   * @return the RetrievalMethod item removed if the <code>index</code> is ranged
   *         between [0..size()-1] otherwise null is returned.
   * @see #getRetrievalMethodAt(int)
   * @see #getRetrievalMethodNumber
   * @see #insertRetrievalMethodAt(RetrievalMethod,int)
   */
  public RetrievalMethod removeRetrievalMethodAt(int index) {
    if (index >= 0 && index < retrievalMethods_.size()) {
      RetrievalMethod inst = (RetrievalMethod)retrievalMethods_.elementAt(index);
      retrievalMethods_.removeElementAt(index);
      return inst;
    } else {
      return null;
    }
  }

  /**
   * Sets the key info subelements for this instance.
   * Each Element of the array is
   * parsed via the constructor {@link RetrievalMethod#RetrievalMethod(Element,URIResolverParameters)}.<br>
   * If a {@link iaik.ixsil.exceptions.TransformInstructionException} is thrown by the RetrievalMethod instance then it is
   * rethrown in combination with a KeyProviderException. Otherwise the RetrievalMethod instance is appended to
   * this instance.
   *
   * <p> If the method {@link #setURIResolverParameters(URIResolverParameters)} has not been called then this
   * method will get called internally initializing with default URI resolver parameters.
   *
   * @param retrievalMethodElems an Element array containing the Elements from which a RetrievalMethod
   * will be constructed.
   * @see RetrievalMethod#RetrievalMethod(Element,URIResolverParameters)
  */
  public void setKeyInfoSubelements(Element[] retrievalMethodElems) throws KeyProviderException {
    Utils.checkArgForNull(retrievalMethodElems, "retrievalMethodElems");

    // Every RetrievalMethod is built with these parameters, so a default is installed first when
    // none was set.
    if (uRIResolverParameters_ == null) {
      // ensure uRIResolverParameters_ is not null
      setURIResolverParameters(null);
    }

    // for each RetrievalMethod element create a corresponding RetrievalMethod instance
    try {
      // New instances are appended to any already held. If one element fails, those created before
      // it stay in the list and the remaining elements are not processed.
      for (int i = 0; i < retrievalMethodElems.length; i++) {
        // create a new retrieval method instance and add it to this KeyProvider instance
        RetrievalMethod retMeth = new RetrievalMethod(retrievalMethodElems[i], uRIResolverParameters_);
        retrievalMethods_.add(retMeth);
      }
    } catch (iaik.ixsil.exceptions.TransformInstructionException tie) {
      throw new KeyProviderException("KeyProvider.21", tie);
    }
  }

  /**
   * Sets the X509DataTrustManager to be used if an X509Data element is encountered.
   * Please note that this method must be called before {@link #getVerifierKey()}
   * method is called.
   */
  public void setTrustManager(X509TrustManagerInterface x509DataTrustManager) {
    // null is accepted and means no trust manager is passed on to the X509Data provider.
    x509DataTrustManager_ = x509DataTrustManager;
  }

  /**
   * Sets the parameters to be used for dereferencing retrieval methods references.
   * <br>If a null value is set then a new instance of URIResolverParameters is created
   * initialized to "file:dummy".
   */
  public void setURIResolverParameters(URIResolverParameters uRIResolverParameters) {
    // ensure uRIResolverParameters is non null
    if (uRIResolverParameters == null) {
      // The URI literal is constant, so a URIException here does not come from input and is turned
      // into a runtime exception.
      try {
        uRIResolverParameters_ = new URIResolverParameters(new URI("file:dummy"));
      } catch (iaik.ixsil.exceptions.URIException ue) {
        throw new IXSILRuntimeException("IXSILRuntime.01", ue);
      }
    } else {
      uRIResolverParameters_ = uRIResolverParameters;
    }
  }
}
