package iaik.ixsil.core;

import iaik.ixsil.exceptions.IXSILException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.ManifestException;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

/**
 * This class implements the <code>VerifierManifest</code> and
 * <code>SignerManifest</code> interfaces.<br>
 *
 */
class Manifest implements VerifierManifest, SignerManifest {

  /**
   * The <code>SignatureHandler</code> this <code>Manifest</code> belongs to
   */
  protected SignatureHandler signatureHandler_;

  /**
   * The DOM representation of this <code>Manifest</code>
   */
  protected Element manifestDOMElem_;

  /**
   * The "Id" attribute of this <code>Manifest</code> element
   */
  protected Attr idAttr_;

  /**
   * Keeps each ds:Reference element in ds:Manifest that has an "Id"
   * attribute.
   */
  protected Set referenceElemsWithID_;

  /**
   * Tells if this <code>Manifest</code> has already been added into a ds:Object element
   */
  protected boolean addedToContainer_;

  /**
   * This <code>Manifest</code>'s <code>ds:Reference</code> elements
   */
  protected List references_;

  /**
   * The <code>URIResolverParameters</code> instance holding the parameters for the next
   * URI dereferencing operation
   */
  protected URIResolverParameters uriResolverParameters_;

  /**
   * Creates a Manifest from a DOM element.
   *
   * @param manifestElem	the ds:Manifest Element to create the Manifest from
   * @param signatureHandler	the <code>SignatureHandler</code> this instance belongs to
   */
  protected Manifest (Element manifestElem, SignatureHandler signatureHandler)
    throws ManifestException {

    // remember the SignatureHandler
    this.signatureHandler_ = signatureHandler;

    // In this branch no ds:Reference children are read and the Id attribute is ignored.
    // references_ starts empty, so getVerifierReferences returns null until addReference succeeds.
    // signatureHandler must not be null, since it is dereferenced here.
    if (this.signatureHandler_.useCase_) {

      // store the ds:Manifest element and reset anything else
      this.manifestDOMElem_ = manifestElem;

      // the "Id" attribute is not read here
      this.idAttr_ = null;

      // sanity checks will be postponed. Reset all list fields
      this.references_ = new ArrayList();

      // this HashSet will be filled while adding Reference elements
      this.referenceElemsWithID_ = new HashSet();

      // the Manifest hasn't been added into a ds:Object element yet
      this.addedToContainer_ = false;

    } else {

      // remember the Manifest element and its "Id" attribute (if any)
      this.manifestDOMElem_ = manifestElem;
      // Null when the element has no unqualified "Id" attribute, which makes getId return null.
      this.idAttr_ = this.manifestDOMElem_.getAttributeNodeNS(null, "Id");

      // initialize the ArrayList
      this.references_ = new ArrayList();

      // this HashSet holds the parsed Reference elements that have an Id
      this.referenceElemsWithID_ = new HashSet();

      // do the mandatory validation checks
      int referenceElemNumber = 1;
      // Reference children are looked up by 1-based position until a lookup returns null. With
      // three children, positions 1 to 3 are found, position 4 ends the loop, and references_
      // holds three entries in document order.
      Element referenceElem = null;
      // Every exception in this block, including Manifest.01 and Manifest.02 thrown below, leaves
      // the constructor wrapped as Manifest.03.
      try {

	// for each child ds:Reference
	do {

	  // locate the next ds:Reference element
	  referenceElem = DOMUtils.getChildElementByTagNameNS(this.manifestDOMElem_,
							      "http://www.w3.org/2000/09/xmldsig#",
							      "Reference", referenceElemNumber);

	  // process the ds:Reference child, if we've found one
	  if (referenceElem != null) {

	    // create a TransformInstruction from this Reference element
	    TransformInstruction transInstr =
	      new Reference(referenceElem, this.signatureHandler_);

	    // a "URI" attribute of a ds:Reference must always be there; no
	    // exception for Manifests
	    if (transInstr.getURI() == null) {

	      java.lang.Object[] messageParts = { new Integer(referenceElemNumber) };
	      // Thrown inside the try block, so the caller receives it as the cause of Manifest.03.
	      throw new ManifestException("Manifest.01", messageParts);

	    } // ds:Reference hasn't "URI" attribute

	    // as in addReference, an Id-carrying Reference element enters the Set
	    if (referenceElem.getAttributeNodeNS(null, "Id") != null) {
	      this.referenceElemsWithID_.add(referenceElem);
	    }

	    // add the TransformInstruction into the ArrayList
	    this.references_.add(transInstr);

	  } else if (referenceElemNumber == 1) {

	    // the ds:Manifest element has no ds:Reference elements
	    throw new ManifestException("Manifest.02");

	  }

	  // ++
	  referenceElemNumber++;

	} while (referenceElem != null);

      } catch (Exception ex) {

	// One error code for any parse failure; the specific reason is kept as the cause.
	throw new ManifestException("Manifest.03", ex);

      }

    }

  } // end of constructor (Manifest element as argument)

  /**
   * Adds a <code>ds:Reference</code> defined by a <b>signerReference</b> to this
   * <code>Manifest</code>.
   *
   * @param signerReference	the <code>SignerReference</code> representing the
   *				ds:Reference
   * @return			the <code>SignerReference</code> instance that was added,
   *				or null, if no reference was added
   * @exception ManifestException
   */
  public SignerReference addReference(SignerReference signerReference)
    throws ManifestException {

    // The argument is cast to Reference below, so any SignerReference that is not a Reference
    // fails with a ClassCastException.
    Utils.checkArgForNull(signerReference, "signerReference");

    // cast the argument to its real type
    Reference refInstr = (Reference)signerReference;

    // if this Manifest has already been added into a ds:Object element, we
    // do nothing and return with null
    if (this.addedToContainer_) {
      // Once wrapped into an Object (whose constructor sets this flag), the Manifest is frozen and
      // additions are ignored.
      return(null);
    }

    // return with null, if the Reference has already been added into a
    // container
    if (refInstr.addedToContainer_) {
      // A Reference can sit in only one container at a time; removeReference clears this flag
      // again.
      return(null);
    }

    // mandatory checks (see comment in constructor)
    if (refInstr.getURI() == null) {

      // A ds:Reference without a URI attribute is rejected, the same rule the parsing constructor
      // applies.
      throw new ManifestException("Manifest.04");

    } // Reference element doesn't have "URI" attribute

    // if the Reference element has an "Id" attribute, enter the Reference
    // element into the Set
    if (refInstr.getId() != null) {
      // An Object built from this Manifest copies this set, so it must list every Id-carrying
      // Reference element appended here.
      this.referenceElemsWithID_.add(refInstr.transInstrDOMElem_);
    }

    // the Reference element will be added into this element, so we should not
    // allow its URI to be changed anymore
    refInstr.addedToContainer_ = true;

    // append the Reference element to the Manifest element
    this.manifestDOMElem_.appendChild(refInstr.transInstrDOMElem_);

    // add the SignerReference into the ArrayList
    this.references_.add(refInstr);

    // done. return the SignerReference that was added
    return(refInstr);

  } // end of method addReference

  /**
   * Computes the digest of this <code>Manifest</code>'s <code>ds:Reference</code> elements.
   *
   * @exception ManifestException
   */
  public void computeDigestValues()
    throws ManifestException {

    // index of the current Reference
    int referenceHandlerIndex = 0;

    // Any failure is reported as Manifest.05 with the 1-based position of the Reference being
    // processed. An error in references[2] reports 3.
    try {

      // prepare the array for SignerReferences
      Reference[] references = (Reference[])this.getSignerReferences();

      // check if we have empty or same-document references
      boolean sameDocRefFound = false;
      URI uriInstance;
      String uriString;
      // The first pass only detects references. It stops at the first empty or same-document URI,
      // because one is enough to require the namespace distribution.
      for (referenceHandlerIndex = 0; referenceHandlerIndex < references.length;
	   referenceHandlerIndex++) { 

	// get the URI and create a class instance from it (don't ignore the null value)
	uriString = references[referenceHandlerIndex].getURI();
	// A missing URI stays null and counts as neither empty nor same-document. A URI that fails to
	// parse throws and is reported through Manifest.05.
	uriInstance = (uriString == null ? null : new URI(uriString));

	// we have an empty or same-document reference, if the URI is empty
	// or is a same document URI
	if ((uriInstance != null) && 
	    (uriInstance.isEmpty() || uriInstance.isReference())) {

	  sameDocRefFound = true;
	  break;

	} // we have an empty or same-document Reference
	
      } // for (referenceHandlerIndex ...

      // if we have found at least one empty or same-document URI attribute 
      // we have to distribute the name space declarations before 
      // computing the digest values
      if (sameDocRefFound) {

	// It runs before the second loop, so every digest below sees the distributed declarations.
	this.signatureHandler_.distributeNSDeclarations(this.manifestDOMElem_);

      } // we have at least one empty or same-document Reference

      // iterate over all ds:Manifest/ds:Reference elements
      for (referenceHandlerIndex = 0; referenceHandlerIndex < references.length;
	   referenceHandlerIndex++) {

	// debug
	if (IXSILInit.getPrintDebugLog()) {
	  IXSILInit.getDebugLogPrintStream().print("----------- Compute digest value for ");
	  // Position is printed 1-based with three digits: index 0 prints "001", index 11 prints
	  // "012".
	  IXSILInit.getDebugLogPrintStream().print(new DecimalFormat("000").format(referenceHandlerIndex + 1));
	  IXSILInit.getDebugLogPrintStream().println(". Reference in Manifest: Start ---------");
	}

	// compute the digest of this Reference
	references[referenceHandlerIndex].computeDigest();

	// debug 
	if (IXSILInit.getPrintDebugLog()) {
	  IXSILInit.getDebugLogPrintStream().print("------------ Compute digest value for ");
	  IXSILInit.getDebugLogPrintStream().print(new DecimalFormat("000").format(referenceHandlerIndex + 1));
	  IXSILInit.getDebugLogPrintStream().println(". Reference in Manifest: End ----------");
	}

      } // for each SignerReference

    } catch (Exception e) {

      // Same 1-based numbering as the debug log.
      java.lang.Object[] messageParts = { new Integer(referenceHandlerIndex + 1) };
      throw new ManifestException("Manifest.05", messageParts, e);

    }

  } // end of method computeDigestValues

  /**
   * Creates a new, unattached ds:Reference in this <code>Manifest</code>'s Document.
   *
   * @return	a <code>SignerReference</code> instance representing
   *		a new <code>ds:Reference</code> element
   */
  public SignerReference createReference() {

    // The new element is not appended to this Manifest; the caller must pass the result to
    // addReference.
    try {

      // create new ds:Reference element
      Element referenceElem =
	this.manifestDOMElem_.getOwnerDocument().
	createElementNS("http://www.w3.org/2000/09/xmldsig#",
			IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + "Reference");

      // return a new SignerReference from it
      return(new Reference(referenceElem, this.signatureHandler_));

    } catch (IXSILException ixsilEx) {

      // The method declares no checked exceptions, so an IXSILException from here is rethrown
      // unchecked as IXSILRuntime.01.
      throw new IXSILRuntimeException("IXSILRuntime.01", ixsilEx);

    }

  } // end of method createReference

  /**
   * Returns the value of the <b>Id</b> attribute of this <code>Manifest</code>.
   *
   * @return	the value of the <b>Id</b> attribute of this <code>Manifest</code>
   */
  public String getId() {

    // return the String, if the Id attribute is present, else return null
    return((this.idAttr_ == null) ? null :
	   this.idAttr_.getValue());

  } // end of method getId

  /**
   * Returns an array of the <code>SignerReference</code> instances representing
   * the <code>ds:Reference</code> elements of this <code>Manifest</code>. The
   * <code>SignerReference</code> instances are in the same order as their
   * corresponding <code>ds:Reference</code> elements appear in this 
   * <code>Manifest</code>'s <code>ds:Reference</code> list.
   *
   * @return	the <code>SignerReference</code> instances of this <code>Manifest</code>'s
   *		<code>ds:Reference</code> elements
   */
  public SignerReference[] getSignerReferences() {

    // copy the references into an array
    java.lang.Object[] objectArray = this.references_.toArray();

    // return null, if no array was returned
    if (objectArray == null) {
      return(null);
    }

    // fill the array with Reference objects
    Reference[] referenceArray = new Reference[objectArray.length];
    // The array is created as Reference[], which lets computeDigestValues cast the result back to
    // Reference[]. List order, and so insertion or document order, is kept.
    for (int referenceIndex = 0; referenceIndex < referenceArray.length;
	 referenceIndex++) {

      // cast the next element to Reference and add it at the right place
      referenceArray[referenceIndex] = (Reference)objectArray[referenceIndex];

    } // for that casts and copies the Objects into the array

    // return the Reference array
    return(referenceArray);

  } // end of method getSignerReferences

  /**
   * Returns an array of the <code>VerifierReference</code> instances representing
   * the <code>ds:Reference</code> elements of this <code>Manifest</code>. The
   * <code>VerifierReference</code> instances are in the same order as their
   * corresponding <code>ds:Reference</code> elements appear in this 
   * <code>Manifest</code>'s <code>ds:Reference</code> list.<br>
   * This method returns null if this <code>Manifest</code> contains no
   * <code>ds:Reference</code> elements.
   *
   * @return	the <code>VerifierReference</code> instances of this <code>Manifest</code>'s
   *		<code>ds:Reference</code> elements
   */
  public VerifierReference[] getVerifierReferences() {

    // return null, if the ArrayList would have length zero
    if (this.references_.size() == 0) {
      // Unlike getSignerReferences, which returns an empty array, an empty Manifest gives null
      // here.
      return(null);
    }

    // fill the array with VerifierReferences
    VerifierReference[] referenceArray = 
      new VerifierReference[this.references_.size()];
    // Each stored entry must implement VerifierReference, or the cast fails.
    for (int referenceIndex = 0; referenceIndex < referenceArray.length;
	 referenceIndex++) {

      // cast the next element to VerifierReference and add it at the right place
      referenceArray[referenceIndex] = 
        (VerifierReference)this.references_.get(referenceIndex);

    } // for that casts and copies the References into the array

    return(referenceArray);

  } // end of method getVerifierReferences

  /**
   * Remove the given <b>signerReference</b> from the list of references.
   *
   * @param signerReference		the reference which has to be removed
   * @return the removed reference if it was found within the reference list,
   *		<code>null</code> otherwise
   */
  public SignerReference removeReference(SignerReference signerReference) {

    // Checked before the cast to Reference below.
    Utils.checkArgForNull(signerReference, "signerReference");

    // cast the argument to its real type
    Reference refInstr = (Reference)signerReference;

    // if this Manifest has already been added into a ds:Object element, we
    // do nothing and return with null
    if (this.addedToContainer_) {
      // A Manifest already wrapped into an Object is frozen; removals are ignored.
      return(null);
    }

    // if the Reference was already removed from the container
    // (and is therefore no longer registered) we do
    // nothing and return null.
    if (!this.references_.contains(refInstr)) {
      // Only References held in this Manifest can be removed. Any other argument returns null and
      // changes nothing.
      return(null);
    }

    // if the Reference element has an "Id" attribute, remove the Reference
    // element from the Set
    if (refInstr.getId() != null) {
      // Keeps the Id set in step with the DOM, so an Object built later does not take over the
      // removed element.
      this.referenceElemsWithID_.remove(refInstr.transInstrDOMElem_);
    }

    // after removing this reference it can be added again
    refInstr.addedToContainer_ = false;

    // remove the Reference from the Manifest element
    this.manifestDOMElem_.removeChild(refInstr.transInstrDOMElem_);

    // remove the Reference from the ArrayList
    this.references_.remove(refInstr);

    // done. return the Reference which was removed
    return(refInstr);

  } // end of method removeReference

  /**
   * Sets the value of the <b>Id</b> attribute of this <code>Manifest</code>.
   *
   * @param idValue	the desired value of the <b>Id</b> attribute, or null to remove
   *			the <b>Id</b> attribute
   */
  public void setId(String idValue) {

    // updating the status of the Manifest is prohibited if we already
    // had added the Manifest into a ds:Object
    if (this.addedToContainer_) {
      // Ignored silently once the Manifest is in an Object, so the Id copied into the Object's
      // tracking set stays valid.
      return;
    }

    // set or remove the Id attribute as wanted
    DOMUtils.setAttribute(this.manifestDOMElem_, null, "", "Id", idValue);

    // set the local reference to the Attr node
    this.idAttr_ =
      (idValue == null) ? null :
      this.manifestDOMElem_.getAttributeNodeNS(null, "Id");

  } // end of method setId

  /**
   * Deep copy; changing the result does not change this Manifest's element.
   */
  public Element toElement () {

    // just return a clone 
    return (Element)this.manifestDOMElem_.cloneNode(true);

  } // end of method toElement()

} // end of class Manifest
