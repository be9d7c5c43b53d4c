package iaik.ixsil.core;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;

/**
 * This interface represents a ds:SignatureProperties element.
 * <pre>
 *  &lt;element name="SignatureProperties" type="ds:SignaturePropertiesType"/&gt;
 *  &lt;complexType name="SignaturePropertiesType"&gt;
 *  	&lt;sequence&gt;
 *  		&lt;element ref="ds:SignatureProperty" maxOccurs="unbounded"/&gt;
 *  	&lt;/sequence&gt;
 *  	&lt;attribute name="Id" type="ID" use="optional"/&gt;
 *  &lt;/complexType&gt;
 * </pre>
 */
public interface SignerSignatureProperties {

    /**
     * Returns value of SignatureProperties Id-Attribute
     * 
     * @return the value of the Id attribute of this SignatureProperties
     */
    public String getId();

    /**
     * Returns the SignatureProperty objects that are present.
     * 
     * @return array of SignatureProperty objects
     */
    public SignatureProperty[] getSignatureProperties();

    /**
     * Returns Element representing this SignatureProperties object.
     * 
     * @return the Element object representing this SignatureProperties object.
     */
    public Element toElement();

    /**
     * Adds the SignatureProperty object to the internal list of SignatureProperty
     * objects.
     * 
     * @param signatureProperty
     *            the new SignatureProperty object to be added
     * @return the added SignatureProperty object
     */
    public SignatureProperty addSignatureProperty(SignatureProperty signatureProperty);

    /**
     * Removes the SignatureProperty object from the internal list of SignatureProperty
     * objects.
     * 
     * @param signatureProperty
     *            the SignatureProperty object to be removed
     * @return the removed SignatureProperty object
     */
    public SignatureProperty removeSignatureProperty(SignatureProperty signatureProperty);

    /**
     * Sets the Id attribute of this object. Overrides the old one.
     * 
     * @param id
     *            a value of type ID for the SignatureProperties element
     */
    public void setId(String id);

    /**
     * Creates a SignatureProperty whose content is the given string; the parameter name is kept as
     * declared. The property is not part of this element until it is passed to
     * addSignatureProperty.
     */
    public SignatureProperty createSignatureProperty(String uri);

    /**
     * Creates a SignatureProperty holding the given document fragment; it still has to be added
     * with addSignatureProperty.
     */
    public SignatureProperty createSignatureProperty(DocumentFragment xml);

    /**
     * Creates a SignatureProperty holding the given element; it still has to be added with
     * addSignatureProperty.
     */
    public SignatureProperty createSignatureProperty(Element xml);
}
