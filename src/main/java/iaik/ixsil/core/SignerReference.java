package iaik.ixsil.core;

import iaik.ixsil.algorithms.DigestAlgorithm;
import iaik.ixsil.algorithms.Transform;
import iaik.ixsil.exceptions.ReferenceException;
import iaik.ixsil.util.URI;

import java.io.InputStream;

import org.w3c.dom.Element;

/**
 * A ds:Reference as seen by the signing side: its attributes, transform chain, digest algorithm
 * and digest value. The transform chain can be run partially; the position of a step counts the
 * transforms already applied, so 0 is the raw resolved data and getTransformsNumber() is the
 * digest input.
 */
public interface SignerReference {

    /**
     * Explicit data type: the explicit data is used as input of the transform chain.
     */
    public static final boolean EXPLICITDATATYPE_RAW_ = false;

    /**
     * Explicit data type: the explicit data is used as result of the transform chain,
     * i.e. as input of the digest algorithm.
     */
    public static final boolean EXPLICITDATATYPE_DIGESTINPUT_ = true;

    /**
     * Inserts the specified transform into the transform chain at the specified
     * position.
     * 
     * @param transform
     *            the transform to insert
     * @param position
     *            the position where to insert the transform (0 <= position <=
     *            getTransformsNumber())
     * @exception ReferenceException
     *                if the transform cannot be inserted
     */
    public void insertTransformAt(Transform transform, int position)
            throws ReferenceException;

    /**
     * Removes the transform at the specified position. This will cause all transforms
     * after it to shift down one position.
     * 
     * @param position
     *            the position in the transform chain of the transform to be removed (0
     *            <= position < getTransformsNumber())
     * @exception ReferenceException
     *                if the transform cannot be removed
     */
    public void removeTransformAt(int position) throws ReferenceException;

    /**
     * Returns the type attribute of this reference as a String.
     * 
     * @return the type of this reference, or null if none is specified
     */
    public String getType();

    /**
     * Returns the uri attribute of this reference as a String.
     * 
     * @return the URI of this reference, or null if none is specified
     */
    public String getURI();

    /**
     * Returns the id attribute of this reference as a String.
     * 
     * @return the id of this reference, or null if none is specified
     */
    public String getId();

    /**
     * Returns the number of transforms that this reference uses.
     * 
     * @return the number of transforms
     */
    public int getTransformsNumber();

    /**
     * Returns the array of Transform objects that this reference uses. The transform are
     * in the order in which they will be applied to the data.
     * 
     * @return array of Transform objects in the order they get applied, null if no
     *         transforms used
     */
    public Transform[] getTransforms();

    /**
     * Returns the digest method algorithm that will be used to calculate the digest of
     * this reference.
     * 
     * @return the digest algorithm
     */
    public DigestAlgorithm getDigestAlgorithm();

    /**
     * Returns the calculated digest value of this reference.
     * 
     * @return the digest value as a byte array
     */
    public byte[] getCalculatedDigest();

    /**
     * Calculates the digest of this reference and returns it.
     * 
     * @return byte array containing the calculated digest
     * @exception ReferenceException
     *                if the digest cannot be calculated
     */
    public byte[] calculateDigestValue() throws ReferenceException;

    /**
     * Calculates the digest of this reference and stores it in this reference.
     * 
     * @exception ReferenceException
     *                if the digest cannot be computed
     */
    public void computeDigest() throws ReferenceException;

    /**
     * Sets the algorithm used for calculating the digest of the reference data.
     * 
     * @param digestAlgorithm
     *            the algorithm to use
     * @exception ReferenceException
     *                if the algorithm cannot be set
     */
    public void setDigestAlgorithm(DigestAlgorithm digestAlgorithm)
            throws ReferenceException;

    /**
     * Sets the digest of this reference.
     * 
     * @param calculatedDigest
     *            array of bytes of the new value
     */
    public void setCalculatedDigest(byte[] calculatedDigest);

    /**
     * Sets the Type attribute of this reference to the specified URI.
     * 
     * @param type
     *            the new type URI or null if none
     */
    public void setType(URI type);

    /**
     * Sets the URI attribute of this reference to the specified URI.
     * 
     * @param URI
     *            the new URI or null if none
     */
    public void setURI(URI URI);

    /**
     * Sets the id attribute of this reference to the specified string.
     * 
     * @param id
     *            the id for this reference or null if none
     */
    public void setId(String id);

    /**
     * Returns the W3C DOM Element representing this reference.
     * 
     * @return This reference as a W3C DOM Element
     */
    public Element getDOMElement();

    /**
     * Sets the data of this reference to explicitData so it does not have to be fetched
     * by the resolver.
     * 
     * explicitDataInResult determines if the explicitData is used as final result (value
     * true) or only as input of the first transform (false)
     * 
     * @param explicitData
     *            the explicit data (an InputStream or a NodeList)
     * @param explicitDataInResult
     *            EXPLICITDATATYPE_RAW_ or EXPLICITDATATYPE_DIGESTINPUT_
     */
    public void setExplicitData(java.lang.Object explicitData, boolean explicitDataInResult);

    /**
     * Returns the explicit data if it is available as an InputStream at the requested
     * position of the transform chain, otherwise null.
     * 
     * @param explicitDataInResult
     *            EXPLICITDATATYPE_RAW_ or EXPLICITDATATYPE_DIGESTINPUT_
     * @return stream containing the explicit data, or null
     */
    public InputStream getExplicitData(boolean explicitDataInResult);

    /**
     * Runs the transform chain of this reference up to the specified position and
     * returns the result.
     * 
     * @param position
     *            the number of transforms to be processed
     * @param digestInput
     *            whether the result is to be used as digest input
     * @return the result of the processed transforms
     * @exception ReferenceException
     *                Thrown if transform processing fails
     */
    public java.lang.Object processTransforms(int position, boolean digestInput)
            throws ReferenceException;

}
