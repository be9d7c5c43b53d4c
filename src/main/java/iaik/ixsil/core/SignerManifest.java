package iaik.ixsil.core;

import iaik.ixsil.exceptions.ManifestException;

import org.w3c.dom.Element;

/**
 * The <CODE>SignerManifest</CODE> interface must be implemented by the objects representing the signed <CODE>Manifest</CODE> elements.<P>
 *
 *
 * @see Signer
 * @see SignatureHandler
 * @see SignerSignature
 * @see SignedInfo
 * @see SignerSignedInfo
 * @see Signature
 * @see SignatureProperties
 * @see SignatureProperty
 * @see SignerSignatureProperties
 * @see SignerSignatureProperty
 * @see Transform
 * @see TransformInstruction
 * @see Reference
 * @see SignerReference
 * @see Manifest
 */
public interface SignerManifest {

    /**
     * Returns the Id attribute value.
     *
     * @return the Id attribute value.
     */
    public String getId();

    /**
     * Adds a <CODE>SignerReference</CODE> to the <CODE>Manifest</CODE> element.
     *
     * @param signerReference The <CODE>SignerReference</CODE> object to add to the <CODE>Manifest</CODE> element.
     *
     * @return The <CODE>SignerReference</CODE> added to the <CODE>Manifest</CODE> element.
     *
     * @throws ManifestException If the <CODE>SignerReference</CODE> cannot be added to the <CODE>Manifest</CODE> element.
     */
    public SignerReference addReference(SignerReference signerReference) throws ManifestException;

    /**
     * Computes the digest values of all references contained in this <CODE>SignerManifest</CODE> object.
     *
     * @throws ManifestException If the digest values cannot be computed.
     */
    public void computeDigestValues() throws ManifestException;

    /**
     * Creates an empty <CODE>SignerReference</CODE> object.
     *
     * @return The new <CODE>SignerReference</CODE> object.
     *
     * @throws ManifestException If the <CODE>SignerReference</CODE> element cannot be created.
     */
    public SignerReference createReference() throws ManifestException;

    /**
     * Returns an array containing all references contained in it.
     * 
     * @return An array <CODE>SignerReference</CODE> objects.
     */
    public SignerReference[] getSignerReferences();

    /**
     * Removes the given <CODE>SignerReference</CODE> object from this <CODE>SignerManifest</CODE>.
     *
     * @param signerReference The <CODE>SignerReference</CODE> object to be removed.
     *
     * @return The removed <CODE>SignerReference</CODE> or <CODE>null</CODE> if this <CODE>SignerManifest</CODE> object
     * does not contain such a reference.
     */
    public SignerReference removeReference(SignerReference signerReference);

    /**
     * Returns the DOM <CODE>Element</CODE> object that represents this <CODE>SignerManifest</CODE> object.
     *
     * @return The <CODE>Element</CODE> that represents this <CODE>SignerManifest</CODE> object.
     */
    public Element toElement();

    /**
     * Sets a new Id attribute value.
     *
     * @param id The new Id attribute value.
     */
    public void setId(String id);
}
