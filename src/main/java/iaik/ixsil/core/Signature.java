package iaik.ixsil.core;

import iaik.ixsil.algorithms.CanonicalizationAlgorithm;
import iaik.ixsil.algorithms.SignatureAlgorithm;
import iaik.ixsil.exceptions.DOMUtilsException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.SignatureException;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.keyinfo.SignerKeyManager;
import iaik.ixsil.keyinfo.VerifierKeyManager;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.Utils;
import iaik.ixsil.util.XPathUtilsInterface;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

class Signature implements SignerSignature, VerifierSignature {
 
   /**
    * The associated signature handler.
    */
   protected SignatureHandler signatureHandler_;

   /**
    * The DOM element representing the &lt;ds:Signature&gt; element.
    */
   protected Element signatureDOMElem_;

   /**
    * The DOM element representing the &lt;ds:SignatureValue&gt; element.
    */
   protected Element signatureValueDOMElem_;

   /**
    * The DOM element representing the &lt;ds:KeyInfo&gt; element.
    */
   protected Element keyInfoDOMElem_;

   /**
    * The Id attribute of the Signature element, or <b>null</b>, if this
    * Signature has no Id attribute.
    */
   protected Attr idAttr_;

   /**
    * The associated SignedInfo object.
    */
   protected SignedInfo signedInfo_;

   /**
    * The underlying key manager.
    */
   protected VerifierKeyManager verifierKeyManager_;

   /**
    * List of Object instances.
    */
   protected List objects_;

   /**
    * The raw signature value.
    */
   protected byte[] signatureValue_;

   /**
    * The Id attribute of the SignatureValue element, or <b>null</b>, if the
    * SignatureValue element has no Id attribute.
    */
   protected Attr signatureValueIdAttr_;

   /**
    * If present, the set Id of the &lt;ds:SignatureValue&gt; element.
    */
   protected String signatureValueId_;

   /**
    * Constructor for creating a signer or verifier signature.
    * @param element The signature Element.
    * @param signatureHandler The associated signature handler.
    * @exception SignatureException Thrown in case of an error.
    */
   protected Signature(Element element, SignatureHandler signatureHandler)
         throws SignatureException {
      // A true useCase_ builds a new, empty Signature for signing. Otherwise the given element is
      // parsed as an existing signature for verification.
      signatureHandler_ = signatureHandler;
      if (signatureHandler_.useCase_) {
         signingInit(element);
      } else {
         verifyingInit(element);
      }
   }

   /**
    * Adds an Object instance to this Signature instance.
    * @param object The Object instance.
    * @return The Object instance, or <b>null</b>, if the Object instance has
    * previously already been added to this Signature instance.
    */
   public Object addObject(Object object) {
      // The addedToSignature_ flag makes adding the same instance a second time return null. The
      // document is not touched again and the Id is not registered twice.
      Utils.checkArgForNull(object, "object");
      if (object.addedToSignature_) {
         return null;
      }
      object.addedToSignature_ = true;
      try {
         // All Ids carried by the Object's content and by its container are registered with the
         // owner document. This lets same-document references in the SignedInfo resolve to them
         // once the Object is attached.
         if (object.containedElemsWithID_ != null) {
            Element nextElem;
            String nextId;
            for (Iterator it = object.containedElemsWithID_.iterator();
                  it.hasNext();) {
               nextElem = (Element) it.next();
               nextId = nextElem.getAttributeNS(null, "Id");
               DOMUtils.
                  registerID(signatureDOMElem_.getOwnerDocument(), nextElem,
                  nextId);
            }
         }
         if (object.id_ != null) {
            DOMUtils.
               registerID(signatureDOMElem_.getOwnerDocument(),
               object.containerDOMElem_, object.id_);
         }
      } catch (DOMUtilsException ex) {
         // A registration failure is rethrown unchecked, because this method declares no checked
         // exception. By this point the flag is already set to true.
         throw new IXSILRuntimeException("IXSILRuntime.01", ex);
      }
      // The list is created lazily. getObjects treats both a null list and an empty list as "no
      // objects".
      if (objects_ == null) {
         objects_ = new ArrayList();
      }
      objects_.add(object);
      // The Object container goes last in the Signature element, after SignedInfo, SignatureValue
      // and KeyInfo.
      signatureDOMElem_.appendChild(object.containerDOMElem_);
      return object;

   }

   /**
    * Runs the transforms of every reference without digesting them, so that the digest inputs can
    * be inspected before signing.
    */
   public void computeDigestInputs() throws SignatureException {
   //compute the digest inputs for each reference of this signatures

      //First, distribute the namespace declarations to all document nodes.
      signatureHandler_.distributeNSDeclarations(signatureDOMElem_);

      Reference[] references = (Reference[]) signedInfo_.getSignerReferences();
      for (int i = 0; i < references.length; i++) {
         try {
            if (IXSILInit.getPrintDebugLog()) {
               IXSILInit.getDebugLogPrintStream().
                  print("---------- Compute digest input for ");
               IXSILInit.getDebugLogPrintStream().
                  print(new DecimalFormat("000").format(i + 1));
               IXSILInit.getDebugLogPrintStream().
                  println(". Reference in SignedInfo: Start --------");
            }
            // All transforms are processed, since getTransformsNumber is passed as the count.
            references[i].internalProcessTransforms(
                  references[i].getTransformsNumber(), true, false);
            if (IXSILInit.getPrintDebugLog()) {
               IXSILInit.getDebugLogPrintStream().
                  print("----------- Compute digest input for ");
               IXSILInit.getDebugLogPrintStream().
                  print(new DecimalFormat("000").format(i + 1));
               IXSILInit.getDebugLogPrintStream().
                  println(". Reference in SignedInfo: End ---------");
            }
         } catch (Exception ex) {
            // The reference number in the error is 1-based. For example, the third reference is
            // reported as 3.
            java.lang.Object[] params = {new Integer(i + 1)};
            throw new SignatureException(
                  "Signature.14", params, ex);
         }
      }
   }

   /**
    * Creates an Object instance for a given SignerManifest instance
    * that has not been added to this Signature instance.
    * @param manifest The SignerManifest instance.
    * @return The Object instance.
    */
   public Object createObject(SignerManifest manifest) {
      Utils.checkArgForNull(manifest, "manifest");
      return new Object(signatureDOMElem_.getOwnerDocument(),
            (Manifest) manifest);
   }

   /**
    * Creates an Object instance for a given SignerSignatureProperties instance
    * that has not been added to this Signature instance.
    * @param signatureProperties The SignerSignatureProperties instance.
    * @return The Object instance.
    */
   public Object createObject(SignerSignatureProperties signatureProperties) {
      Utils.checkArgForNull(signatureProperties, "signatureProperties");
      return new Object(signatureDOMElem_.getOwnerDocument(),
            (SignatureProperties) signatureProperties);
   }

   /**
    * Creates an Object instance for a given text content
    * that has not been added to this Signature instance.
    * @param content The text content.
    * @return The Object instance.
    */
   public Object createObject(String content) {
      Utils.checkArgForNull(content, "content");
      return new Object(signatureDOMElem_.getOwnerDocument(),
            content);
   }

   /**
    * Creates an Object instance for a given DocumentFragment content
    * that has not been added to this Signature instance.
    * @param content The DocumentFragment content.
    * @return The Object instance.
    */
   public Object createObject(DocumentFragment content) {
      Utils.checkArgForNull(content, "content");
      return new Object(signatureDOMElem_.getOwnerDocument(),
            content);
   }

   /**
    * Creates an Object instance for a given Element.
    * @param content The Element representing the Object.
    * @return The Object instance.
    */
   public Object createObject(Element content) {
      Utils.checkArgForNull(content, "content");
      return new Object(signatureDOMElem_.getOwnerDocument(),
            content);
   }
   
   /**
    * Returns the Signature's Id String, or <b>null</b>, if the
    * Signature has no Id.
    * @return The Id String.
    */
   public String getId() {
      // Returns the value of the cached Id attribute node. setId refreshes that node.
      return (idAttr_ == null ? null : idAttr_.getValue());
   }

   /**
    * Returns the associated KeyManager. If the Signature has no
    * associated KeyInfo element, <b>null</b> will be returned.
    * @return The associated KeyManager.
    */
   public VerifierKeyManager getKeyManager() throws SignatureException {
      // The key manager is created lazily, only on the first call and only when a KeyInfo child
      // exists. Without a KeyInfo the result stays null, so later calls look for one again.
      if (verifierKeyManager_ == null) {
         try {
            Element keyInfoElement = DOMUtils.getChildElementByTagNameNS(
                  signatureDOMElem_,
                  "http://www.w3.org/2000/09/xmldsig#", "KeyInfo", 1);
            if (keyInfoElement != null) {
               // The implementing class comes from the init property. It must have a public
               // no-argument constructor and implement VerifierKeyManager.
               verifierKeyManager_ =
                     (VerifierKeyManager) Class.forName(
                     IXSILInit.getInitProperty(
                     "VerifierKeyManager.ImplementingClass")).newInstance();
               verifierKeyManager_.
                     setURIResolverParameters(
                     signatureHandler_.uriResolverParameters_);
               verifierKeyManager_.setKeyInfo(keyInfoElement);
            }
         } catch (Exception ex) {
            // Every failure, including loading or instantiating the class, is wrapped as
            // Signature.12.
            throw new SignatureException("Signature.12", ex);
         }
      }
      return verifierKeyManager_;
   }

   /**
    * Returns an array of Object instances, or <b>null</b>, if no
    * Object instances are associated with this Signature instance.
    * @return The array of Object instances.
    */
   public Object[] getObjects() {
      // An empty list also yields null, never an empty array.
      if ((objects_ == null) || (objects_.size() == 0)) {
         return null;
      }
      Object[] retObjects = new Object[objects_.size()];
      for (int i = 0; i < objects_.size(); i++) {
         retObjects[i] = (Object) objects_.get(i);
      }
      return retObjects;
   }

   /**
    * Returns the Signature element representing this Signature.
    * @return The Signature element.
    */
   public Element getSignatureDOMElement() {
      return signatureDOMElem_;
   }

   /**
    * Returns the raw signature value, or <b>null</b>, if
    * no such yet value exists.
    * @return The raw signature value.
    */
   public byte[] getSignatureValue() {
      // A copy is returned, so callers cannot change the stored signature bytes.
      return (signatureValue_ == null ? null : (byte[]) signatureValue_.clone());
   }

   /**
    * Returns the Id attribute of the
    * &lt;ds:SignatureValue&gt; element, or <b>null</b>, if the latter
    * element carries no Id attribute.
    * @return The Id of the &lt;ds:SignatureValue&gt; element, or
    * <b>null</b>, if the &lt;ds:SignatureValue&gt; element carries no
    * Id attribute.
    */
   public String getSignatureValueId() {
      // The Id attribute node is read once at load time and after each setSignatureValueId.
      return (signatureValueIdAttr_ == null ? null : signatureValueIdAttr_.getValue());
   }

   /**
    * Returns the associated SignedInfo instance
    * @return The associated SignedInfo instance.
    */
   public SignerSignedInfo getSignerSignedInfo() {
      return signedInfo_;
   }

   /**
    * Returns the associated SignedInfo instance
    * @return The associated SignedInfo instance.
    */
   public VerifierSignedInfo getVerifierSignedInfo() {
      return signedInfo_;
   }

   /**
    * Removes a given Object instance from this Signature instance.
    * @param object The Object instance that shall be removed from this
    * Signature instance.
    * @return The removed Object instance, or <b>null</b>, if this
    * Object instance does not belong to this Signature instance.
    */
   public Object removeObject(Object object) {
      Utils.checkArgForNull(object, "object");
      // An Object that was never added, or was already removed, is left alone and null is
      // returned.
      if (!object.addedToSignature_) {
         return null;
      }
      object.addedToSignature_ = false;

      try {
         if (object.containedElemsWithID_ != null) {
            Element nextElem;
            String nextId;
            for (Iterator it = object.containedElemsWithID_.iterator();
                  it.hasNext();) {
               nextElem = (Element) it.next();
               nextId = nextElem.getAttributeNS(null, "Id");
               // The same Ids that addObject registered are unregistered here, so the document's
               // Id table stays in step with its attached Objects.
               DOMUtils.
                  unregisterID(signatureDOMElem_.getOwnerDocument(), nextId);
            }
         }
         if (object.id_ != null) {
            DOMUtils.
                  unregisterID(signatureDOMElem_.getOwnerDocument(),
                  object.id_);
         }
      } catch (DOMUtilsException ex) {
         throw new IXSILRuntimeException("IXSILRuntime.01", ex);
      }
      // objects_ is not null at this point, because the flag can only be true after addObject
      // created the list.
      objects_.remove(object);
      signatureDOMElem_.removeChild(object.containerDOMElem_);
      return object;
   }

   /**
    * Sets the Signature's Id attribute to a given String.
    * @param signatureId The Signature's new Id String.
    * If the <b>null</b> value is given, the Signature's Id will be
    * deleted.
    */
   public void setId(String signatureId) {
      // The old Id is read before the attribute is written, because setting the attribute changes
      // the value of the node that idAttr_ holds.
      String oldSignatureId = getId();
      // With a null value the Id is deleted.
      DOMUtils.
            setAttribute(signatureDOMElem_, null, "", "Id", signatureId);
      try {
         if (oldSignatureId != null) {
            DOMUtils.
                  unregisterID(signatureDOMElem_.getOwnerDocument(),
                               oldSignatureId);
         }
         if (signatureId != null) {
            DOMUtils.
                  registerID(signatureDOMElem_.getOwnerDocument(),
                  signatureDOMElem_, signatureId);
         }
      } catch (DOMUtilsException ex) {
         throw new IXSILRuntimeException("IXSILRuntime.01", ex);
      }
      // The cached node is taken fresh from the element so that getId reflects the new value.
      idAttr_ = (signatureId == null ? null :
            signatureDOMElem_.getAttributeNodeNS(null, "Id"));
   }

   /**
    * Sets the key manager instance to use for retreiving the
    * signer's private key and the public key that shall embedded within
    * the KeyInfo element.
    * @param keyManager The key manager instance to use
    * for retreiving signer's private key and public key, or the
    * <b>null</b> value, if the embedding of the public key
    * within the KeyInfo element shall be omitted.
    */
   public void setKeyManager(SignerKeyManager keyManager)
         throws SignatureException {
      try {
         Element keyInfo = null;
         if (keyManager != null) {
            keyInfo = keyManager.getKeyInfo();
         }
         // When no KeyInfo is attached yet, the new one is placed before the first Object, or
         // appended if there is none. This keeps the order SignedInfo, SignatureValue, KeyInfo,
         // Object.
         if (keyInfoDOMElem_ == null) {
         //No keyInfo element attached.
            if (keyInfo != null) {
            //New KeyInfo element is given.
               if (keyManager.getId() != null) {
                  // The key manager's Id is registered so that references can point at the
                  // KeyInfo.
                  DOMUtils.registerID(signatureDOMElem_.getOwnerDocument(),
                        keyInfo, keyManager.getId());
               }
               Element objectElement =
                     DOMUtils.getChildElementByTagNameNS(signatureDOMElem_,
                     "http://www.w3.org/2000/09/xmldsig#", "Object",
                     1);
               if (objectElement == null) {
                  signatureDOMElem_.appendChild(keyInfo);
               } else {
                  signatureDOMElem_.insertBefore(keyInfo, objectElement);
               }
            }
         } else {
         //KeyInfo element already attached.
            String oldKeyInfoId =
                  keyInfoDOMElem_.getAttributeNS(null, "Id");
            // getAttributeNS returns an empty string when the attribute is absent, so only an
            // existing Id is unregistered.
            if (!"".equals(oldKeyInfoId)) {
               DOMUtils.unregisterID(signatureDOMElem_.getOwnerDocument(),
                     oldKeyInfoId);
            }
            if (keyInfo != null) {
            //New KeyInfo element is given.
               if (keyManager.getId() != null) {
                  DOMUtils.registerID(signatureDOMElem_.getOwnerDocument(),
                        keyInfo, keyManager.getId());
               }
               // The new KeyInfo takes the old element's place, which keeps its position among the
               // siblings.
               signatureDOMElem_.replaceChild(keyInfo, keyInfoDOMElem_);
            } else {
               // A null key manager, or one without a KeyInfo, removes the existing KeyInfo
               // entirely.
               signatureDOMElem_.removeChild(keyInfoDOMElem_);
            }
         }
         // keyInfoDOMElem_ must track the attached element, because the next call replaces or
         // removes exactly that node.
         keyInfoDOMElem_ = keyInfo;
      } catch (Exception ex) {
         throw new SignatureException("Signature.15", ex);
      }
   }

   /**
    * Sets the verifier's key manager instance to use for retrieving the
    * verification key that shall be used.
    * @param keyManager The key manager instance to use
    * for retrieving the verification key.
    */
   public void setKeyManager(VerifierKeyManager keyManager) {
      // A key manager given here takes precedence over the KeyInfo lookup that verify and
      // getKeyManager would otherwise perform.
      verifierKeyManager_ = keyManager;
   }

   /**
    * Sets the Id attribute of the &lt;ds:SignatureValue&gt; element
    * to a given Id String.
    * @param signatureValueId The new Id of the &lt;ds:SignatureValue&gt;
    * element, or the <b>null</b> value, if
    * no Id attribute shall be set for the &lt;ds:SignatureValue&gt; element.
    */
   public void setSignatureValueId(String signatureValueId) {
      // The Id is always remembered. If no SignatureValue element exists yet, sign applies it when
      // it creates one.
      signatureValueId_ = signatureValueId;
      if (signatureValueDOMElem_ != null) {
         // The old Id is read before the attribute is written, which changes the value of the
         // node that signatureValueIdAttr_ holds.
         String oldSignatureValueId = getSignatureValueId();
         DOMUtils.
               setAttribute(signatureValueDOMElem_, null, "", "Id",
               signatureValueId_);
         try {
            if (oldSignatureValueId != null) {
               DOMUtils.
                     unregisterID(signatureValueDOMElem_.getOwnerDocument(),
                                  oldSignatureValueId);
            }
            if (signatureValueId_ != null) {
               DOMUtils.
                     registerID(signatureValueDOMElem_.getOwnerDocument(),
                     signatureValueDOMElem_, signatureValueId_);
            }
         } catch (DOMUtilsException ex) {
            throw new IXSILRuntimeException("IXSILRuntime.01", ex);
         }
         signatureValueIdAttr_ = (signatureValueId_ == null ? null :
               signatureValueDOMElem_.getAttributeNodeNS(null, "Id"));
      }
   }

   /**
    * Creates the signature. First every reference digest is computed, because the digest values
    * live inside SignedInfo. Then the canonicalized SignedInfo is signed.
    */
   public void sign() throws SignatureException {
      try {
         //First, distribute the namespace declarations to all document nodes.
         signatureHandler_.distributeNSDeclarations(signatureDOMElem_);

         Reference[] references =
               (Reference[]) signedInfo_.getSignerReferences();
         for (int i = 0; i < references.length; i++) {
            try {
               if (IXSILInit.getPrintDebugLog()) {
                  IXSILInit.getDebugLogPrintStream().
                        print("---------- Compute digest value for ");
                  IXSILInit.getDebugLogPrintStream().
                        print(new DecimalFormat("000").format(i + 1));
                  IXSILInit.getDebugLogPrintStream().
                        println(". Reference in SignedInfo: Start --------");
               }
               references[i].computeDigest();
               if (IXSILInit.getPrintDebugLog()) {
                  IXSILInit.getDebugLogPrintStream().
                        print("----------- Compute digest value for ");
                  IXSILInit.getDebugLogPrintStream().
                        print(new DecimalFormat("000").format(i + 1));
                  IXSILInit.getDebugLogPrintStream().
                        println(". Reference in SignedInfo: End ---------");
               }
            } catch (Exception ex) {
               java.lang.Object[] params = {new Integer(i + 1)};
               throw new SignatureException(
                     "Signature.13", params, ex);
            }
         }
         // The selected node set is every node, attribute and namespace node in the SignedInfo
         // subtree. This node set is what gets canonicalized.
         XPathUtilsInterface xPathUtils = XPathUtilsInterface.getInstance();
         xPathUtils.setupContext(
               "(.//. | .//@* | .//namespace::*)", signedInfo_.signedInfoDOMElem_,
               null, null);
         NodeList targetNodeSet = xPathUtils.selectNodeSet(
               signedInfo_.signedInfoDOMElem_);
         CanonicalizationAlgorithm canonAlg =
               signedInfo_.getCanonicalizationAlgorithm();
         // A missing canonicalization algorithm is reported as Signature.11 rather than as a null
         // pointer.
         if (canonAlg == null) {
            throw new SignatureException("Signature.11");
         }
         canonAlg.setInput(targetNodeSet);
         Date starttime_c14n = new Date();
         InputStream in = canonAlg.canonicalize();
         Date stoptime_c14n = new Date();

         if (IXSILInit.getPrintDebugLog()) {
            String c14ntime =
               new DecimalFormat("00000").format(
                  stoptime_c14n.getTime() - starttime_c14n.getTime());
            IXSILInit.getDebugLogPrintStream().
               print("------------------- Canonicalized Signedinfo: Start of output ");
            IXSILInit.getDebugLogPrintStream().
                println("------------------");
            // Printing consumes the canonical stream, so it is replaced with a stream over the
            // same bytes. The signature algorithm still reads identical input.
            byte[] data = Utils.readFromInputStream(in);
               IXSILInit.getDebugLogPrintStream().
            println(new String(data));
            in = new ByteArrayInputStream(
                  data);
            IXSILInit.getDebugLogPrintStream().
               print("---------- Canonicalized Signedinfo: End of output ");
            IXSILInit.getDebugLogPrintStream().
               println("(Duration = " + c14ntime + "ms) --------");
         }

         SignatureAlgorithm signatureAlgorithm =
               signedInfo_.getSignatureAlgorithm();
         if (signatureAlgorithm == null) {
            throw new SignatureException("Signature.06");
         }
         signatureAlgorithm.setInput(in);
         Date starttime_sign = new Date();
         // The raw value is kept unencoded. It is Base64 encoded only for the text content of the
         // element.
         signatureValue_ = Utils.readFromInputStream(signatureAlgorithm.sign());
         Date stoptime_sign = new Date();

         if (IXSILInit.getPrintDebugLog()) {
            String signtime =
                  new DecimalFormat("00000").format(
                  stoptime_sign.getTime() - starttime_sign.getTime());
            IXSILInit.getDebugLogPrintStream().
               print("------------------------ SignatureValue: Start of output ");
            IXSILInit.getDebugLogPrintStream().
               println("-----------------------");
            IXSILInit.getDebugLogPrintStream().
               println(Utils.byteArrayToString(signatureValue_));
            IXSILInit.getDebugLogPrintStream().
               print("-------------- SignatureValue: End of output ");
            IXSILInit.getDebugLogPrintStream().
               println("(Duration = " + signtime + "ms) --------------");
         }

         byte[] base64EncodedSignatureValue =
               Utils.base64Encode(
                  Utils.readFromInputStream(
                  new ByteArrayInputStream(signatureValue_)));

         // Signing again replaces the earlier SignatureValue instead of adding a second one.
         if (signatureValueDOMElem_ != null) {
            signatureDOMElem_.removeChild(signatureValueDOMElem_);
         }

         //Create the SignatureValue element.
         signatureValueDOMElem_ =
               signatureDOMElem_.getOwnerDocument().createElementNS(
               "http://www.w3.org/2000/09/xmldsig#",
               IXSILInit.getInitProperty("namespacePrefix.XMLSignature") +
               "SignatureValue");
         Text dataNode =
               signatureDOMElem_.getOwnerDocument().createTextNode(
               new String(base64EncodedSignatureValue));
         signatureValueDOMElem_.appendChild(dataNode);
         // This applies an Id that was requested before the element existed, and it registers that
         // Id with the document.
         if (signatureValueId_ != null) {
            setSignatureValueId(signatureValueId_);
         }

         // SignatureValue must come directly after SignedInfo. It is therefore inserted before
         // KeyInfo, or else before the first Object, or appended when neither exists.
         Element objectOrKeyInfoElem =
               DOMUtils.getChildElementByTagNameNS(signatureDOMElem_,
               "http://www.w3.org/2000/09/xmldsig#",
               "KeyInfo", 1);
         if (objectOrKeyInfoElem == null) {
            objectOrKeyInfoElem =
                  DOMUtils.getChildElementByTagNameNS(signatureDOMElem_,
                  "http://www.w3.org/2000/09/xmldsig#", "Object",
                  1);
         }

         if (objectOrKeyInfoElem == null) {
            signatureDOMElem_.appendChild(signatureValueDOMElem_);
         } else {
            signatureDOMElem_.insertBefore(signatureValueDOMElem_,
                  objectOrKeyInfoElem);
         }
         if (IXSILInit.getPrintDebugLog()) {
            IXSILInit.getDebugLogPrintStream().
                  print("\n----------------------------------------");
            IXSILInit.getDebugLogPrintStream().
                  println("----------------------------------------");
            IXSILInit.getDebugLogPrintStream().
                  println("Signature has been created successfully!");
            IXSILInit.getDebugLogPrintStream().
                  print("----------------------------------------");
            IXSILInit.getDebugLogPrintStream().
                  println("----------------------------------------\n");
         }
      } catch (Exception ex) {
         // A SignatureException is passed through unchanged. Any other failure is wrapped as
         // Signature.07.
         if (ex instanceof SignatureException) {
            throw (SignatureException) ex;
         } else {
            throw new SignatureException(
                  "Signature.07", ex);
         }
      }
   }

   protected void signingInit(Element signatureElement)
         throws SignatureException {
   //Create the SignedInfo element and append it directly to the given
   //Signature element.
      try {
          // The Ids start out unset and no SignatureValue exists yet. Only sign creates it.
          signatureDOMElem_ = signatureElement;
          idAttr_ = null;
          signatureValueIdAttr_ = null;
          Element newSignedInfo =
                signatureElement.getOwnerDocument().createElementNS(
                "http://www.w3.org/2000/09/xmldsig#",
                IXSILInit.getInitProperty("namespacePrefix.XMLSignature") +
                "SignedInfo");
          // SignedInfo is appended first, so it is the first child of the new Signature element.
          signatureElement.appendChild(newSignedInfo);
          signedInfo_ = new SignedInfo(newSignedInfo, signatureHandler_);
          signatureValueDOMElem_ = null;
          objects_ = null;
      } catch (Exception ex) {
          throw new SignatureException(
                "Signature.04", ex);
      }
   }

   /**
    * Verifies each reference digest in document order and stops at the first mismatch, reporting
    * its 1-based number as Signature.09. Only then is the signature value over the canonicalized
    * SignedInfo checked.
    */
   public void verify() throws SignatureException {
      try {
         //First, distribute the namespace declarations to all document nodes.
         signatureHandler_.distributeNSDeclarations(signatureDOMElem_);

         Reference[] references =
               (Reference[]) signedInfo_.getSignerReferences();

         for (int i = 0; i < references.length; i++) {
            if (IXSILInit.getPrintDebugLog()) {
               IXSILInit.getDebugLogPrintStream().
                  print("------------------- Verify " +
                        new DecimalFormat("000").format(i + 1));
               IXSILInit.getDebugLogPrintStream().
                     println(". Reference in SignedInfo: Start -----------------");
            }
            boolean verified = references[i].internalVerifyDigest();
            if (IXSILInit.getPrintDebugLog()) {
               IXSILInit.getDebugLogPrintStream().
                  print("-------------------- Verify " +
                        new DecimalFormat("000").format(i + 1));
               IXSILInit.getDebugLogPrintStream().
                     println(". Reference in SignedInfo: End ------------------");
            }
            if (!verified) {
               java.lang.Object[] params = {new Integer(i + 1)};
               throw new SignatureException(
                     "Signature.09", params);
            }
         }
         XPathUtilsInterface xPathUtils = XPathUtilsInterface.getInstance();
         xPathUtils.setupContext(
               "(.//. | .//@* | .//namespace::*)",
               signedInfo_.signedInfoDOMElem_,
               null, null);
         NodeList targetNodeSet = xPathUtils.selectNodeSet(
               signedInfo_.signedInfoDOMElem_);
         CanonicalizationAlgorithm canonAlg =
               signedInfo_.getCanonicalizationAlgorithm();
         canonAlg.setInput(targetNodeSet);
         Date starttime_c14n = new Date();
         InputStream in = canonAlg.canonicalize();
         Date stoptime_c14n = new Date();

         if (IXSILInit.getPrintDebugLog()) {
            String c14ntime =
               new DecimalFormat("00000").format(
                  stoptime_c14n.getTime() - starttime_c14n.getTime());
            IXSILInit.getDebugLogPrintStream().
               print("------------------- Canonicalized Signedinfo: Start of output ");
            IXSILInit.getDebugLogPrintStream().
                println("------------------");
            byte[] data = Utils.readFromInputStream(in);
               IXSILInit.getDebugLogPrintStream().
            println(new String(data));
            in = new ByteArrayInputStream(
                  data);
            IXSILInit.getDebugLogPrintStream().
               print("---------- Canonicalized Signedinfo: End of output ");
            IXSILInit.getDebugLogPrintStream().
               println("(Duration = " + c14ntime + "ms) --------");
         }

         // The SignatureValue element's first child must be its Base64 text. The text is turned
         // into bytes before decoding.
         byte[] base64EncodedSignatureValue =
               signatureValueDOMElem_.getFirstChild().getNodeValue().getBytes();
         signatureValue_ = Utils.base64Decode(base64EncodedSignatureValue);

         SignatureAlgorithm signatureAlgorithm =
               signedInfo_.getSignatureAlgorithm();
         // The verification key is resolved only when the algorithm does not already have one. A
         // key manager set through setKeyManager is used as is. Otherwise one is built from the
         // KeyInfo, and Signature.05 is thrown if there is no KeyInfo.
         if (signatureAlgorithm.verifierKeyUnknown()) {
            if (verifierKeyManager_ == null) {
               Element keyInfoElement =
                     DOMUtils.getChildElementByTagNameNS(signatureDOMElem_,
                     "http://www.w3.org/2000/09/xmldsig#", "KeyInfo", 1);
               if (keyInfoElement == null) {
                  throw new SignatureException(
                        "Signature.05");
               }
               verifierKeyManager_ =
                     (VerifierKeyManager) Class.forName(
                     IXSILInit.getInitProperty(
                     "VerifierKeyManager.ImplementingClass")).newInstance();
               verifierKeyManager_.
                     setURIResolverParameters(
                     signatureHandler_.uriResolverParameters_);
               verifierKeyManager_.setKeyInfo(keyInfoElement);
            }
            signatureAlgorithm.setVerifierKey(
                  verifierKeyManager_.getVerifierKey());
         }
         signatureAlgorithm.setInput(in);
         Date starttime_verify = new Date();
         boolean verified =
               signatureAlgorithm.verify(
               new ByteArrayInputStream(signatureValue_));
         Date stoptime_verify = new Date();
         // A false result from the algorithm is reported as Signature.10, so this method never
         // returns normally for an invalid signature.
         if (!verified) {
            throw new SignatureException("Signature.10");
         }
         if (IXSILInit.getPrintDebugLog()) {
            String verifytime =
                  new DecimalFormat("00000").format(
                  stoptime_verify.getTime() - starttime_verify.getTime());
            IXSILInit.getDebugLogPrintStream().
                  print("\n----------------------------------------");
            IXSILInit.getDebugLogPrintStream().
                  println("----------------------------------------");
            IXSILInit.getDebugLogPrintStream().
                  println("Signature has been verified successfully!" +
                        " (Duration = " + verifytime + "ms) ");
            IXSILInit.getDebugLogPrintStream().
                  print("----------------------------------------");
            IXSILInit.getDebugLogPrintStream().
                  println("----------------------------------------\n");
         }
      } catch (Exception ex) {
         // A SignatureException is passed through. Any other failure is wrapped as Signature.08.
         if (ex instanceof SignatureException) {
            throw (SignatureException) ex;
         } else {
            throw new SignatureException(
                  "Signature.08", ex);
         }
      }
   }

   protected void verifyingInit(Element signatureElement)
         throws SignatureException {
   //Load this Signature via the given Signature element.
      try {
      //Set DOM elements.
         signatureDOMElem_ = signatureElement;
      //Load SignedInfo.
         idAttr_ = signatureDOMElem_.getAttributeNodeNS(null, "Id");
         // SignedInfo and SignatureValue are required. Their absence is reported as Signature.01
         // and Signature.02 respectively.
         Element signedInfoElement =
               DOMUtils.getChildElementByTagNameNS(
               signatureDOMElem_,
               "http://www.w3.org/2000/09/xmldsig#", "SignedInfo", 1);
         if (signedInfoElement == null) {
            throw new SignatureException(
                  "Signature.01");
         }
         signedInfo_ = new SignedInfo(signedInfoElement, signatureHandler_);
      //Load SignatureValue and SignatureValue's Id attribute.
         signatureValueDOMElem_ =
               DOMUtils.getChildElementByTagNameNS(
               signatureDOMElem_,
               "http://www.w3.org/2000/09/xmldsig#", "SignatureValue", 1);
         if (signatureValueDOMElem_ == null) {
            throw new SignatureException(
                  "Signature.02");
         }
         signatureValueIdAttr_ = signatureValueDOMElem_.getAttributeNodeNS(null, "Id");
      //Load Object elements.
         Element objectElement;
         // Object children are collected by 1-based position until the lookup returns null. If
         // there are none, objects_ stays null.
         int objectElemNo = 1;
         do {
            objectElement =
                  DOMUtils.getChildElementByTagNameNS(
                  signatureDOMElem_,
                  "http://www.w3.org/2000/09/xmldsig#", "Object",
                  objectElemNo);
            if (objectElement != null) {
               if (objects_ == null) {
                  objects_ = new ArrayList();
               }
               objects_.add(
                     new Object(objectElement,
                     signatureDOMElem_.getOwnerDocument()));
            }
            objectElemNo++;
         } while (objectElement != null);
      } catch (Exception ex) {
         if (ex instanceof SignatureException) {
            throw (SignatureException) ex;
         } else {
            throw new SignatureException(
                  "Signature.03", ex);
         }
      }
   }
}
