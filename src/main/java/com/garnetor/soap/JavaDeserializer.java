/*
 * Converts a DOM node, keyed by qualified name, into a Java object.
 */
package com.garnetor.soap;

import org.w3c.dom.Node;

public interface JavaDeserializer {
  Object deserialize(Node elt, String qname) throws JavaSerializationException;
  Class deserializeToType(String qname);
}
