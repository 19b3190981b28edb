/*
 * Declares the operations of one element of a SOAP-encoded message. The create methods add child
 * constructs of each kind, or wrap an existing DOM node. The accessors read and set the element's
 * type, array position and offset, null marking, value and bound data, and its namespace bindings.
 * The last three walk child constructs by name or in sequence.
 */
package com.garnetor.soap;

import org.w3c.dom.Node;

/**
 * One element of a SOAP-encoded message: a structure, array, primitive or a reference to one.
 */
public interface SOAPConstruct {
	SOAPConstruct createStruct(String name, String nsURI, String type, String typeURI, Object data);
	SOAPConstruct createArray(String name, String nsURI, String type, String typeURI, Object data);
	SOAPConstruct createPrimitive(String name, String nsURI, String type, String typeURI, String value, Object data);
	SOAPConstruct createNode(Node node);
	SOAPConstruct forceReference();

	/**
	 * The reading methods, and setData, declare DemarshallException for received content. The
	 * create methods and the other setters declare no checked exception.
	 */
	TypeInfo getType() throws DemarshallException;
	String getComponentType() throws DemarshallException;
	void setType(String type, String typeURI);
	String getPosition();
	void setPosition(String position);
	String getOffset() throws DemarshallException;
	void setOffset(String offset);
	boolean isNull() throws DemarshallException;
	void setNull();
	Object getData() throws DemarshallException;
	void setData(Object data) throws DemarshallException;
	String getValue() throws DemarshallException;
	void setValue(String value);

	String getNamespacePrefix(String nsURI);
	void setNamespace(String nsPrefix, String nsURI);
	Namespaces getNamespaces();
	boolean isReference() throws DemarshallException;
	boolean isArray() throws DemarshallException;
	String getName();
	Node getNode();
	String getNamespaceURI();

	SOAPConstruct getConstructByName(String name, String nsURI) throws DemarshallException;
	SOAPConstruct getFirstConstruct() throws DemarshallException;
	SOAPConstruct getNextConstruct() throws DemarshallException;
}
