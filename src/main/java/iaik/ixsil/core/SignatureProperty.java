package iaik.ixsil.core;

import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.Utils;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;

public class SignatureProperty extends Container {
    protected String target_;
    protected String id_;
    protected boolean addedToContainer_ = false;

    protected SignatureProperty(Document owningDoc, String target) {
        super (owningDoc, "SignatureProperty", target);
    }

    protected SignatureProperty(Document owningDoc, DocumentFragment signatureFragment) {
        super (owningDoc, "SignatureProperty", signatureFragment);
    }

    protected SignatureProperty(Document owningDoc, Element root) {
        super(owningDoc, "SignatureProperty", root);
    }

    /**
     * This constructor reads an existing element, so Id and Target come from its attributes; an
     * absent attribute yields an empty string, not null.
     */
    protected SignatureProperty(Element root, Document owningDoc) {
        super(root, owningDoc);
        id_ = root.getAttributeNS(null, "Id");
        target_ = root.getAttributeNS(null, "Target");
    }

    /**
     * Returns the Id attribute value.
     *
     * @return the Id attribute value.
     */
    public String getId() {
        return id_;
    }
    /**
     * Returns the Target attribute value.
     *
     * @return the Target attribute value.
     */
    public String getTarget() {
        return target_;
    }

    /**
     * Sets a new Id attribute value. Has no effect once this property has been added to a container.
     *
     * @param id The new Id attribute value.
     */
    public void setId(String id) {
        if (addedToContainer_)
            return;
        id_ = id;
        DOMUtils.setAttribute(containerDOMElem_, null, "", "Id", id);
    }

    /**
     * Sets a new Target attribute value.
     *
     * @param target The new Target attribute value; must be neither <CODE>null</CODE> nor empty.
     */
    public void setTarget(String target) {
        Utils.checkArgForNull(target, "target");
        // An empty target is rejected as well as null; the Target attribute must name something.
        Utils.checkArgForCondition("target", target.length() == 0);
        target_ = target;
        DOMUtils.setAttribute(containerDOMElem_, null, "", "Target", target);
    }
}
