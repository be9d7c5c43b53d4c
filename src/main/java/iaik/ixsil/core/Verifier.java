package iaik.ixsil.core;

import iaik.ixsil.exceptions.SignatureHandlerException;
import iaik.ixsil.exceptions.VerifierException;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;
import iaik.ixsil.util.XPathUtilsInterface;

import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class verifies an XML signature. <br>
 * When an instance of this class is created, an XML signature is either 
 * expected directly, or is located via an XPath expression.
 */

public class Verifier extends SignatureHandler {


  // member variables


  /** 
   * XPath expression to locate the XML signature.
   */
  protected String signatureSelectorXPath_;


  /**
   * Signature object.
   */
  protected Signature signature_;


  // constructors


  /** 
   * Constructor. <br>
   * See description of the constructor with the same parameters, but
   * with additional arguments <code>schemaLocation</code> and <code>urlSchemaMapping</code>.
   */

  public Verifier
    (InputStream signatureDocInputStream, URI baseURI,
     String signatureSelectorXPath, String xpathNamespaceBindings)
    throws SignatureHandlerException {

    // Delegates with no schema location and no URL-to-schema mapping, so schema validation gets
    // nulls for both.
    this(signatureDocInputStream, baseURI, signatureSelectorXPath,
         xpathNamespaceBindings, null, null);

  }


  /** 
   * Constructor. <br>
   * Reads an XML document from an {@link InputStream InputStream}. The actual XML signature is then located 
   * by means of an XPath expression. 
   *
   * @param signatureDocInputStream contains an XML document from which the actual signature is selected. Such an
   *                                XML signature is not necessarily located at the root of the document, but may
   *                                be even deeply nested inside.
   * @param baseURI                 is the original document's base URI that was (most likely) used for the generation
   *                                of the document an signature. This base URI is used to resolve relative references
   *                                in the signedInfo/Reference/@URI attributes. If this parameter is <code>null</code>,
   *                                only absolute URIs may be used. Note the distinction between <code>null</code> and
   *                                empty string.
   * @param signatureSelectorXPath  contains an XPath expression to locate a Signature element to verify. Must not be
   *                                <code>null</code>.
   * @param xpathNamespaceBindings contains the namespace bindings which are necessary for the evaluation of the passed XPath expression.
   *                               If no namespace/prefix bindings are needed, this may be set to <code>null</code>. The content of this string
   *                               is for example 
   *                               <code>" xmlns:foo='http://www.foo.example' xmlns:bar='http://www.bar.example' "</code>.
   * @param schemaLocation         the location of the schema used for validating the Signature element.
   * @param urlSchemaMapping       the URL to schema mapping used for validating the Signature element.
   * @exception VerifierException  if a verifier specific error occurs.
   */

  public Verifier
    (InputStream signatureDocInputStream, URI baseURI,
     String signatureSelectorXPath, String xpathNamespaceBindings,
     String schemaLocation, String urlSchemaMapping)
    throws SignatureHandlerException {
    
    // The superclass parses the stream; the XPath selection below runs against the document it
    // builds.
    super(signatureDocInputStream, baseURI, schemaLocation, urlSchemaMapping);
    // Marks this handler as a verifier, not a signer, before initialize reads any shared state.
    this.useCase_ = VERIFYING_;

    // argument checks
    Utils.checkArgForNull(signatureSelectorXPath,
                          "signatureSelectorXPath");

    // Auto-expansion is off here, so the validated element replaces the original only if the
    // superclass has not already marked the document as validated.
    initialize(signatureSelectorXPath, xpathNamespaceBindings, schemaLocation, urlSchemaMapping, false);

  }


  /**
   * Constructor. <br>
   * See description of the constructor with the same parameters and an additional boolean parameter.
   */

  public Verifier
    (Document signatureDocOM, URI baseURI, String signatureSelectorXPath,
     String xpathNamespaceBindings) 
    throws SignatureHandlerException {

    // No schema location or mapping can be given with a DOM document; initialize receives nulls
    // for both.
    super(signatureDocOM, baseURI);
    this.useCase_ = VERIFYING_;

    // argument checks
    Utils.checkArgForNull(signatureSelectorXPath,
                          "signatureSelectorXPath");

    // The passed DOM is changed in place only when the superclass's validated_ flag is false,
    // because auto-expansion is off.
    initialize(signatureSelectorXPath, xpathNamespaceBindings, null, null, false);

  }


  /** 
   * Constructor. <br>
   * Reads an XML document from a DOM document. The actual XML signature is then located by means
   * of an XPath expression.
   *
   * @param signatureDocOM           contains the document containing the actual signature.
   * @param baseURI                  is the original document's base URI that was (most likely) used for the generation
   *                                 of the document and signatures. This base URI is used to resolve relative references
   *                                 in the signedInfo/Reference/@URI attributes. If this parameter is <code>null</code>,
   *                                 only absolute URIs may be used. Note the distinction between <code>null</code> and
   *                                 empty string.
   * @param signatureSelectorXPath   contains an XPath expression to locate a Signature element to verify. Must not be
   *                                 <code>null</code>.
   * @param xpathNamespaceBindings   contains the namespace bindings which are necessary for the evaluation of the passed XPath expression.
   *                                 If no namespace/prefix bindings are needed, this may be set to <code>null</code>. The content of this string
   *                                 is for example <code>" xmlns:foo='http://www.foo.example' xmlns:bar='http://www.bar.example' "</code>.
   * @param enableAutoExpansion      if <code>true</code>, the Signature element is always replaced by the validated one.
   * @exception VerifierException    if a verifier specific error occurs.
   */

  public Verifier
    (Document signatureDocOM, URI baseURI, String signatureSelectorXPath,
     String xpathNamespaceBindings, boolean enableAutoExpansion) 
    throws SignatureHandlerException {

    // Same setup as the four-argument DOM constructor; only the expansion flag differs.
    super(signatureDocOM, baseURI);
    this.useCase_ = VERIFYING_;

    // argument checks
    Utils.checkArgForNull(signatureSelectorXPath,
                          "signatureSelectorXPath");

    // With enableAutoExpansion true, the Signature element in the caller's document is always
    // swapped for the schema-validated copy.
    initialize(signatureSelectorXPath, xpathNamespaceBindings, null, null, enableAutoExpansion);

  }


  /**
   * Constructor. <br>
   * The actual XML Signature is given directly by means of an {@link org.w3c.dom.Element Element}.
   *
   * @param signatureDOMElement     contains the already selected 'Signature' element by the user.
   * @param baseURI                 is the original document's base URI that was (most likely) used for the generation
   *                                of the document and signatures. This base URI is used to resolve relative references
   *                                in the signedInfo/Reference/@URI attributes. If this parameter is <code>null</code>,
   *                                only absolute URIs may be used. Note the distinction between <code>null</code> and
   *                                empty string.
   * @exception VerifierException   if a verifier specific error occurs.
   */

  public Verifier(Element signatureDOMElement, URI baseURI)
    throws SignatureHandlerException {

    // A null element fails here with a NullPointerException before any argument check runs,
    // because the owner document is read first.
    super(signatureDOMElement.getOwnerDocument(), baseURI);
    this.useCase_ = VERIFYING_;

    // The XPath step is skipped; the given element still has to be a ds:Signature in the xmldsig
    // namespace, or initialize throws Verifier.01.
    initialize(signatureDOMElement, null, null, false);

  }


  /**
   * Constructor. <br>
   * See the description of the constructor with the same parameters without the additional <code>boolean</code> parameter.
   */

  public Verifier(Element signatureDOMElement, URI baseURI, boolean enableAutoExpansion)
    throws SignatureHandlerException {

    // A null element fails here before initialize runs, as in the two-argument constructor.
    super(signatureDOMElement.getOwnerDocument(), baseURI);
    this.useCase_ = VERIFYING_;

    // Passing true replaces the given element in its owner document, so the caller's reference may
    // no longer be attached to the tree afterwards.
    initialize(signatureDOMElement, null, null, enableAutoExpansion);

  }


  // public methods
  
  /**
   * Returns the currently processed document containing the signature.
   *
   * @return the currently processed document containing the signature.
   */

  public Document getDocument() {

    // The document can hold the validated Signature element instead of the one first parsed, if
    // the replacement step ran.
    return (signatureDocOM_);

  }


  /**
   * Returns the currently processed signature.
   * 
   * @return the currently processed signature.
   */
  
  public VerifierSignature getSignature() {

    // This stays null only if construction threw, since every constructor ends in initialize,
    // which assigns it or throws.
    return (signature_);

  }


  // protected methods


  /** 
   * Second level constructor, which is given an XPath expression. 
   * This method initializes everything.
   */

  protected void initialize(String signatureSelectorXPath,
                            String xpathNamespaceBindings,
                            String schemaLocation,
                            String urlSchemaMapping, boolean forceSignatureValidation)
    throws SignatureHandlerException {

    // Every failure below, including XPath and DOM errors, leaves as a VerifierException.
    try {

      ///////////////////
      // Timing output //
      ///////////////////

      Date signatureSelectActionStartDate = new Date();

      ////////////////////
      // Set up context //
      ////////////////////

      XPathUtilsInterface xpathUtils = XPathUtilsInterface.getInstance();

      // The XPath is evaluated with the document element as context, so a relative expression is
      // resolved from the root element, not from the document node.
      xpathUtils.setupContext(signatureSelectorXPath,
                              this.signatureDocOM_.getDocumentElement(),
                              xpathNamespaceBindings, null);

      ///////////////////////
      // Select Signatures //
      ///////////////////////

      Element signatureElement = xpathUtils.selectElement(this.signatureDocOM_.getDocumentElement());

      //////////////////
      // Timing input //
      //////////////////

      if (IXSILInit.getPrintDebugLog()) {

        // The duration is measured only while debug logging is on; the start time is taken
        // regardless.
        Date signatureSelectActionEndDate = new Date();
        // Pads the millisecond count to five digits; for example 42 ms prints as 00042. Counts
        // above 99999 print in full.
        DecimalFormat durationFormat = new DecimalFormat("00000");
        String duration = (durationFormat.format(signatureSelectActionEndDate.getTime() -
                                                 signatureSelectActionStartDate.getTime()));
        IXSILInit.getDebugLogPrintStream().print("-------------- Selected XML Signature via XPath ");
        IXSILInit.getDebugLogPrintStream().println("(Duration = " + duration + "ms) -------------");

      }

      ////////////////////////
      // Call initialize(.) //
      ////////////////////////

      this.initialize(signatureElement, schemaLocation, urlSchemaMapping, forceSignatureValidation);

    } catch (Exception e) {

      // A VerifierException from the nested initialize is rethrown as is, so its message ID is not
      // hidden under Verifier.02.
      if (e instanceof VerifierException) {

        throw ((VerifierException) e);

      } else {

        // Any other exception is wrapped, and its stack trace is printed after the wrapping
        // message by printStackTrace.
        throw (new VerifierException("Verifier.02", e));

      }

    }

  }



  /**
   * Third level constructor. <br>
   * Given a DOM element containing an XML Signature.
   */

  protected void initialize(Element signatureElement, String schemaLocation, String urlSchemaMapping, boolean forceSignatureValidation)
    throws SignatureHandlerException {

    // Catches everything so callers see only VerifierException, which is a kind of
    // SignatureHandlerException.
    try {

      ///////////////////
      // Timing output //
      ///////////////////

      Date parseActionStartDate = new Date();

      /////////////////////////
      // Validity assumption //
      /////////////////////////

      if (!(DOMUtils.checkExpandedElementName(signatureElement,
                                              "http://www.w3.org/2000/09/xmldsig#",
                                              "Signature"))) {

        // The tag name is inserted into the Verifier.01 message with MessageFormat.
        java.lang.Object[] parts = {signatureElement.getTagName()};
        throw (new VerifierException("Verifier.01", parts));

      }

      ////////////////////////////////////////////
      // Schema validate the XML signature node //
      ////////////////////////////////////////////

      Element validatedSignatureElement = DOMUtils.schemaValidateSignatureElement(signatureElement,
                                                                                  schemaLocation, urlSchemaMapping);

      //////////////////////////////////////////////////
      // Replace signature element with validated one //
      //////////////////////////////////////////////////
      
      if (forceSignatureValidation || (!this.validated_)) {

        // Replacement has to happen before the Signature object is built so that it wraps the node
        // that is actually in the document.
        DOMUtils.replaceSignatureElement(signatureElement, validatedSignatureElement);
        // From here on, signatureElement refers to the validated copy, which is the one the
        // Signature object wraps.
        signatureElement = validatedSignatureElement;

      }

      //////////////////
      // Timing input //
      //////////////////

      if (IXSILInit.getPrintDebugLog()) {

        // Timing covers the name check, schema validation and the optional replacement.
        Date parseActionEndDate = new Date();
        DecimalFormat durationFormat = new DecimalFormat("00000");
        String duration = (durationFormat.format(parseActionEndDate.getTime() -
                                                 parseActionStartDate.getTime()));
        IXSILInit.getDebugLogPrintStream().print("-------------- Schema validated XML Signature ");
        IXSILInit.getDebugLogPrintStream().println("(Duration = " + duration + "ms) -------------");

      }

      ////////////////////////////////
      // Create signature object    //
      ////////////////////////////////
      
      this.signature_ = new Signature(signatureElement, this);

    } catch (Exception e) {

      if (e instanceof VerifierException) {

        throw ((VerifierException) e);

      } else {

        // The same wrapping is used in both initialize methods, so Verifier.02 does not tell which
        // stage failed.
        throw (new VerifierException("Verifier.02", e));

      }

    }

  }


}
