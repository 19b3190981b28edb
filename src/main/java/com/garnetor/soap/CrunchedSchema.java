package com.garnetor.soap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.log4j.Category;
import org.w3c.dom.Element;

/** The general way to store information from an abstract interface definition
 * to be used by the rest of the library.
 * Supports methods defined in WSDL, SCL or SOAP definition. Does not support services and ports
 * definition.
*/
public class CrunchedSchema {
	private static Category debug = Category.getInstance ("SOAP.CrunchedSchema");

	/**
	 * <p>
	 * Adds a header element to a given list of headers.
	 * </p>
	 * <p>
	 * Each header is represented by a pair of values. The first value
	 * is the element name of the respective header: <code>elementName</code>.
	 * The second value specifies the URI of the header, i.e. the
	 * target namespace of the respective XML schema definition
	 * referenced by the <code>elementName</code>.
	 * </p>
	 */
	public void addHeader(List list, String elementName, String headerURI) {
		if(list == null) {
			return;
		}
		list.add(elementName);
		list.add(headerURI);
	}
	
	public CrunchedSchema () { this (null, null, null, null); }

	public CrunchedSchema(String reqName, String reqURI, String respName, String respURI) {
		this.reqName = reqName;
		this.reqURI = reqURI;
		this.respName = respName;
		this.respURI = respURI;
		reqHeaders = new ArrayList ();
		respHeaders = new ArrayList ();
		faults = new ArrayList ();
		mainType = new Type ();
		mainType.kind = Type.KND_STRUCT;
	}

	public String reqName, reqURI, respName, respURI;

	public List reqHeaders;
	public List respHeaders;
	public Type mainType;
	private List faults;

	public class Type {
		public String name, namespace, base;
		public static final short KND_PRIMIT	= 0,
						KND_STRUCT	= 1,
						KND_ARRAY		= 2,
						KND_IREF		= 3;
		public short kind = KND_PRIMIT;
		public int dims = 0;
		private Map members = new HashMap ();
		private List membersList = new ArrayList ();
		
		public List getMembersList () { return membersList; }
		public Member getMember (String name) {
			debug.debug("looking for param named "+name);
			return (Member)members.get (name);
		}
		public Member addMember (String name, String namespace, Type type, short dir, boolean nullable, boolean reference) {
			Member mem = new CrunchedSchema.Member ();
			mem.name = name;
			mem.namespace = namespace;
			mem.type = type;
			mem.dir = dir;
			mem.nullable = nullable;
			mem.ref = reference;
			debug.debug ("adding param named " + name);
			members.put (name, mem); membersList.add (mem);
			return mem;
		}
		private void printMembers (StringBuffer buf, String leadIn, Map typeNameMap, LinkedList typeQueue) {
			if (membersList.isEmpty ()) return;
			buf.append (leadIn);
			for (Iterator it = membersList.iterator (); it.hasNext (); ) {
				buf.append ("        ");
				Member mem = (Member)it.next ();
				if (mem.dir == Member.DIR_IN) buf.append ("    [in] ");
				else if (mem.dir == Member.DIR_OUT) buf.append ("   [out] ");
				else if (mem.dir == Member.DIR_BOTH) buf.append ("[in/out] ");
				else if (mem.dir == Member.DIR_RETURN) buf.append ("[return] ");
				if (mem.ref) buf.append ("[referened] ");
				if (mem.nullable) buf.append ("[nullable] ");
				buf.append (genTypeName (mem.type, typeNameMap, typeQueue));
				buf.append (' ');
				buf.append (mem.name);
				buf.append ('@');
				buf.append (mem.namespace);
				buf.append ('\n');
			}
		}
	}

	public class Member {
		public String name, namespace;
		public CrunchedSchema.Type type; 

		public short dir = DIR_UNSPECIFIED;
		public static final short DIR_UNSPECIFIED = 0;
		public static final short DIR_IN = 1;
		public static final short DIR_OUT= 2;
		public static final short DIR_BOTH = 3;
		public static final short DIR_RETURN = 4;
		public boolean nullable;
		public boolean ref = false;

		public Type createType (String name, String nmsp, String base, short kind, int dims) {
			Type type = new Type ();
			type.name = name; type.namespace = nmsp;
			type.base = base; type.kind = kind;
			type.dims = dims;
			return type;
		}
		public Type setType (String name, String nmsp, String base, short kind, int dims) {
			Type type = new Type ();
			type.name = name; type.namespace = nmsp;
			type.base = base; type.kind = kind;
			type.dims = dims; this.type = type;
			return type;
		}
	}

	public Member getParam (String name) { return mainType.getMember (name); }

	public List getParamsList () { return mainType.getMembersList (); }

	public Member addParam (String name, String namespace, Type type, short dir, boolean nullable, boolean ref) {
		return mainType.addMember (name, namespace, type, dir, nullable, ref);
	}

	public Member addFault (String name, String namespace, Type type) {
		Member mem = new CrunchedSchema.Member ();
		mem.name = name;
		mem.namespace = namespace;
		mem.type = type;
		mem.nullable = false;
		mem.ref = false;
		faults.add (mem);
		return mem;
	}

	public final List getFaults () { return faults; }



	public CrunchedSchema (Element el) {
		throw new RuntimeException ("Not implemented - loading CrunchedSchema from DOM");
	}

	private static int typeCount = 1;
	public String toString () {
		StringBuffer buf = new StringBuffer ();
		buf.append ("Crunched schema: request  name@namespace: ");
		buf.append (reqName); buf.append ('@'); buf.append (reqURI);
		buf.append ("\n                 response name@namespace: ");
		buf.append (respName); buf.append ('@'); buf.append (respURI); buf.append ('\n');
		if (reqHeaders.size () != 0) {
			buf.append ("request headers:  ");
			for (Iterator it = reqHeaders.iterator (); it.hasNext (); ) {
				buf.append (it.next ()); buf.append ('@'); buf.append (it.next ());
				if (it.hasNext ()) buf.append ("\n                   ");
				else buf.append ('\n');
			}
		}
		if (respHeaders.size () != 0) {
			buf.append ("response headers: ");
			for (Iterator it = respHeaders.iterator (); it.hasNext (); ) {
				buf.append (it.next ()); buf.append ('@'); buf.append (it.next ());
				if (it.hasNext ()) buf.append ("\n                   ");
				else buf.append ('\n');
			}
		}
		Map typeNameMap = new HashMap ();
		LinkedList typeQueue = new LinkedList ();
		typeCount = 1;
		mainType.printMembers (buf, "Parameters:\n", typeNameMap, typeQueue);
		for (Iterator it = faults.iterator (); it.hasNext (); ) {
			buf.append ("fault: ");
			Member mem = (Member)it.next ();
			buf.append (mem.name); buf.append ('@'); buf.append (mem.namespace);
			buf.append (" of type "); buf.append (genTypeName (mem.type, typeNameMap, typeQueue)); buf.append ('\n');
		}
		while (! typeQueue.isEmpty ()) {
			Type type = (Type)typeQueue.removeFirst ();
			if (type.kind == Type.KND_PRIMIT) buf.append ("primitive ");
			else if (type.kind == Type.KND_STRUCT) buf.append ("structure ");
			else if (type.kind == Type.KND_ARRAY) {
				buf.append ("array (dims: "); buf.append (type.dims); buf.append (") ");}
			else buf.append ("interface reference ");
			buf.append (typeNameMap.get (type));
			buf.append (":\n    name@namespace: "); buf.append (type.name); buf.append ('@');
			buf.append (type.namespace); buf.append ('\n');
			if (type.base != null) {buf.append ("    base: "); buf.append (type.base); buf.append ('\n');}
			type.printMembers (buf, "    members:\n", typeNameMap, typeQueue);
		}
		return buf.toString ();
	}

	private static String genTypeName (Type type, Map typeNameMap, LinkedList typeQueue) {
		if (! typeNameMap.containsKey (type)) {
			typeNameMap.put (type, "type" + (typeCount++));
			typeQueue.addLast (type);
		}
		return (String) typeNameMap.get (type);
	}

}
