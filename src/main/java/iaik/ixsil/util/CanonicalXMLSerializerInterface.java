package iaik.ixsil.util;

import iaik.ixsil.exceptions.CanonicalXMLSerializerException;

import java.io.InputStream;

/**
 * A serializer producing Canonical XML of a node set.
 *
 * @see CanonicalXMLSerializerImpl#getCanonicalXMLSerializer
 */
public interface CanonicalXMLSerializerInterface {

  /**
   * Serializes the node set given at creation.
   *
   * @return the canonical octet stream.
   * @throws CanonicalXMLSerializerException if the node set cannot be serialized.
   */
  public InputStream serialize() throws CanonicalXMLSerializerException;

}
