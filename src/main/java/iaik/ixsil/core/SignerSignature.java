package iaik.ixsil.core;

import iaik.ixsil.exceptions.SignatureException;
import iaik.ixsil.keyinfo.SignerKeyManager;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;

/**
 * A ds:Signature being built for signing. The usual order is to add references to the signed info,
 * set a key manager, call computeDigestInputs() so every reference carries its digest, and only
 * then call sign(), because the signature value covers ds:SignedInfo including those digests.
 */
public interface SignerSignature {
    /**
     * Returns the value of the Id attribute of ds:Signature.
     * 
     * @return The value of the Id, or null if not present
     */
    public String getId();

    /**
     * Returns the value of the Id attribute of the ds:SignatureValue element.
     * 
     * @return The value of the Id, or null if not present
     */
    public String getSignatureValueId();

    /**
     * Returns the signed info (ds:SignedInfo) of this signature.
     * 
     * @return SignerSignedInfo representing ds:SignedInfo
     */
    public SignerSignedInfo getSignerSignedInfo();

    /**
     * Returns the ds:Object elements of this signature in the order in which they appear
     * in the document.
     * 
     * @return The array of ds:Object elements of this signature
     */
    public Object[] getObjects();

    /**
     * Returns the W3C DOM Element representing this ds:Signature element.
     * 
     * @return This signature as a W3C DOM Element (ds:Signature element)
     */
    public Element getSignatureDOMElement();

    /**
     * Sets the value of the Id attribute of ds:Signature.
     * 
     * @param id
     *            The Id for the signature
     */
    public void setId(String id);

    /**
     * Sets the value of the Id attribute of ds:SignatureValue.
     * 
     * @param id
     *            The Id for the signature value
     */
    public void setSignatureValueId(String id);

    /**
     * Computes the digests of the ds:Reference elements of this signature.
     * 
     * @exception SignatureException
     *                Thrown if a failure occurred during reference processing
     */
    public void computeDigestInputs() throws SignatureException;

    /**
     * Sets the key manager used for signature generation.
     * 
     * @param keyManager
     *            Key manager used for signing
     * @exception SignatureException
     *                Thrown if the key manager cannot be set
     */
    public void setKeyManager(SignerKeyManager keyManager) throws SignatureException;

    /**
     * Creates the signature value and stores it in the ds:SignatureValue element.
     * 
     * @exception SignatureException
     *                Thrown if signing fails
     */
    public void sign() throws SignatureException;

    /**
     * Creates a new ds:Object containing the given XML element.
     * 
     * @param xml
     *            XML element that is enveloped in the object
     * @return Object representing the XML
     */
    public Object createObject(Element xml);

    /**
     * Creates a new ds:Object containing the given XML document fragment.
     * 
     * @param xml
     *            XML document fragment that is enveloped in the object
     * @return Object representing the XML
     */
    public Object createObject(DocumentFragment xml);

    /**
     * Creates a new ds:Object containing the given string.
     * 
     * @param xml
     *            string that is enveloped in the object
     * @return Object representing the content
     */
    public Object createObject(String xml);

    /**
     * Adds an object to this signature.
     * 
     * @param object
     *            The object to be added to the signature
     * @return The object added to the signature
     */
    public Object addObject(Object object);

    /**
     * Creates a new ds:Object containing the given manifest.
     * 
     * @param manifest
     *            Manifest that will be enveloped in the object
     * @return Object representing the manifest
     */
    public Object createObject(SignerManifest manifest);

    /**
     * Creates a new ds:Object containing the given signature properties.
     * 
     * @param properties
     *            SignatureProperties that will be enveloped in the object
     * @return Object representing the signature properties
     */
    public Object createObject(SignerSignatureProperties properties);

    /**
     * Removes the object from this signature.
     * 
     * @param object
     *            Object to remove
     * @return The removed object
     */
    public Object removeObject(Object object);

    /**
     * Returns the value of ds:SignatureValue.
     * 
     * @return The signature value as a byte array
     */
    public byte[] getSignatureValue();
}
