package iaik.asn1;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the ConstructedType class of the maker's iaik.asn1 package, which no registry
 * serves. Holds only the members this project calls: an ordered list of components.
 */
public abstract class ConstructedType extends ASN1Object {

  private final List<ASN1Object> components = new ArrayList<ASN1Object>();

  ConstructedType(ASN asnType) {
    super(asnType, null);
  }

  /** Appends a component. */
  public void addComponent(ASN1Object component) {
    if (component == null) {
      throw new NullPointerException("component");
    }
    components.add(component);
  }

  /** Returns the number of components. */
  public int countComponents() {
    return components.size();
  }

  /** Returns the component at <CODE>index</CODE> (0-based). */
  public ASN1Object getComponentAt(int index) {
    return components.get(index);
  }

  /** Returns the components as an ASN1Object[]. */
  public Object getValue() {
    return components.toArray(new ASN1Object[0]);
  }
}
