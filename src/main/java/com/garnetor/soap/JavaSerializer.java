/*
 * Writes a Java value under a parent element and reports which source classes each name accepts.
 */
package com.garnetor.soap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public interface JavaSerializer {
	Node serialize(Object value, Element pnode, String qname)
		throws JavaSerializationException;
	Class[] getSerializationSourcesFor(String qname);
}
