package iaik.ixsil.core;

import iaik.ixsil.algorithms.CanonicalizationAlgorithm;
import iaik.ixsil.algorithms.SignatureAlgorithm;
import iaik.ixsil.exceptions.SignedInfoException;

/**
 * The ds:SignedInfo of a signature being built. Its canonicalization and signature algorithms
 * determine the bytes that get signed, and references are kept in the order they are added, which
 * is the order they appear in the document.
 */
public interface SignerSignedInfo {

    /**
     * Returns the canonicalization method used for ds:SignedInfo
     * 
     * @return type of canonicalization used
     */
    public CanonicalizationAlgorithm getCanonicalizationAlgorithm();

    /**
     * Returns the algorithm used for digesting the canonicalized ds:SignedInfo and
     * signing it
     * 
     * @return type of signature algorithm used
     */
    public SignatureAlgorithm getSignatureAlgorithm();

    /**
     * Sets the canonicalization algorithm <code>canonicalizationAlgorithm</code> used for
     * c14n
     * 
     * @param canonicalizationAlgorithm
     *            canonicalization type to be used
     * @exception SignedInfoException
     *                if the canonicalization algorithm cannot be set
     */
    public void setCanonicalizationAlgorithm(
            CanonicalizationAlgorithm canonicalizationAlgorithm)
            throws SignedInfoException;

    /**
     * Sets the signature algorithm used for digesting and signing the ds:SignedInfo
     * 
     * @param signatureAlgorithm
     *            Type of signature algorithm used
     * @exception SignedInfoException
     *                if the signature algorithm cannot be set
     */
    public void setSignatureAlgorithm(SignatureAlgorithm signatureAlgorithm)
            throws SignedInfoException;

    /**
     * Adds the ds:Reference object <code>reference</code> to this SignedInfo object.
     * 
     * @param reference
     *            Reference element to add as last one
     * @return added Reference element
     * @exception SignedInfoException
     *                Thrown if the reference cannot be added
     */
    public SignerReference addReference(SignerReference reference)
            throws SignedInfoException;

    /**
     * Removes the ds:Reference object <code>reference</code> from this SignedInfo object.
     * 
     * @param reference
     *            Reference element to remove
     * @return the removed Reference element
     */
    public SignerReference removeReference(SignerReference reference);

    /**
     * Creates a ds:Reference object.
     * 
     * @return the created Reference element
     * @exception SignedInfoException
     *                Thrown if creation of Reference fails
     */
    public SignerReference createReference() throws SignedInfoException;

    /**
     * Returns value of SignedInfo Id-Attribute
     * 
     * @return the value of the Id attribute of this SignedInfo or null if none
     */
    public String getId();

    /**
     * Returns the ds:Reference objects that are present
     * 
     * @return array of Reference objects
     */
    public SignerReference[] getSignerReferences();

    /**
     * Sets the Id attribute of this signed info (overrides old value).
     * 
     * @param id
     *            string for Id attribute
     */
    public void setId(String id);
}
