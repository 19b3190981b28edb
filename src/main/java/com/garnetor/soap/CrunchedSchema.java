/*
 * Holds what a method's interface definition says about its messages: request and response element
 * names and namespaces, request and response headers kept as flat name/URI pairs, parameters kept
 * as members of a structure-kind main type, and faults kept apart from the parameters. Types form
 * a graph, since each member points to a Type that may have members of its own. The Element
 * constructor and store convert between this graph and an XML form in which each type is written
 * once under an id and members refer to it by that id. toString walks the same graph, naming each
 * type as it is first met and printing it afterwards.
 */
package com.garnetor.soap;

import com.garnetor.dom.DOM;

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
		// A null list is ignored silently. Each header takes two entries, name and then URI, so
		// store and toString, which read two entries per step, need the list to keep an even
		// length.
		if(list == null) {
			return;
		}
		list.add(elementName);
		list.add(headerURI);
	}
	
	public CrunchedSchema () { this (null, null, null, null); }

	/**
	 * All four names may be null. The header and fault lists start empty, and the main type starts
	 * as a structure with no members.
	 */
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

	/**
	 * Members are kept twice: by name for lookup and in insertion order for output. Adding a
	 * duplicate name replaces the map entry, but the list keeps both members.
	 */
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
		/**
		 * Creates the member and registers it in both the map and the list, so getParam and
		 * getParamsList agree unless names repeat.
		 */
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
		/**
		 * Prints nothing at all, not even the lead-in, when there are no members. genTypeName
		 * names each member's type and queues any type not yet seen, so toString can print it
		 * later.
		 */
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

		/**
		 * Unlike setType, this builds a detached Type and leaves this member's type unchanged.
		 */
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

	/**
	 * Faults get no direction and stay out of mainType, so getParam and getParamsList never return
	 * them.
	 */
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



	/*
	 * The XML form of a schema, the children of a method element (an absent attribute is null):
	 *   <request name= ns=/> <response name= ns=/> <requestHeader name= ns=/> <responseHeader name= ns=/>
	 *   <param name= ns= dir= nullable= ref= type=/> <fault name= ns= type=/>
	 *   <type id= name= ns= base= kind= dims=> <member name= ns= dir= nullable= ref= type=/> </type>
	 * Members name their type by id, so a type met twice is written once.
	 */

	/**
	 * Loads the schema from the children of a method element.
	 */
	public CrunchedSchema (Element el) {
		// Two passes are needed. The first creates an empty Type for every type element, so a
		// param that names type "t1" before the element with id "t1" appears still gets the same
		// object, filled in by the second pass.
		this (null, null, null, null);
		Map types = new HashMap ();
		for (Element e = DOM.getFirstChildElement (el); e != null; e = DOM.getNextSiblingElement (e))
			if (e.getTagName ().equals ("type")) types.put (e.getAttribute ("id"), new Type ());
		for (Element e = DOM.getFirstChildElement (el); e != null; e = DOM.getNextSiblingElement (e)) {
			String tag = e.getTagName (), name = attr (e, "name"), ns = attr (e, "ns");
			// An id that matches no type element gives a null type.
			Type type = (Type) types.get (e.getAttribute ("type"));
			if (tag.equals ("request")) { reqName = name; reqURI = ns; }
			else if (tag.equals ("response")) { respName = name; respURI = ns; }
			else if (tag.equals ("requestHeader")) addHeader (reqHeaders, name, ns);
			else if (tag.equals ("responseHeader")) addHeader (respHeaders, name, ns);
			else if (tag.equals ("param")) loadMember (mainType, e, types);
			else if (tag.equals ("fault")) addFault (name, ns, type);
			else if (tag.equals ("type")) {
				Type t = (Type) types.get (e.getAttribute ("id"));
				t.name = name; t.namespace = ns; t.base = attr (e, "base");
				// Both kind and dims must be present and numeric; otherwise parsing throws
				// NumberFormatException and the constructor fails.
				t.kind = Short.parseShort (e.getAttribute ("kind"));
				t.dims = Integer.parseInt (e.getAttribute ("dims"));
				for (Element m = DOM.getFirstChildElement (e); m != null; m = DOM.getNextSiblingElement (m))
					loadMember (t, m, types);
			}
		}
	}

	/**
	 * Tells an absent attribute from an empty one, so names that store left out because they were
	 * null read back as null.
	 */
	private static String attr (Element e, String name) {
		return e.hasAttribute (name) ? e.getAttribute (name) : null;
	}

	private static void loadMember (Type to, Element e, Map types) {
		// nullable and ref are true only for the exact text "true". dir must parse as a short.
		to.addMember (attr (e, "name"), attr (e, "ns"), (Type) types.get (e.getAttribute ("type")),
				Short.parseShort (e.getAttribute ("dir")), "true".equals (e.getAttribute ("nullable")), "true".equals (e.getAttribute ("ref")));
	}

	/**
	 * Writes the schema as children of the method element, in the form the constructor reads.
	 */
	public void store (Element method) {
		// ids and queue are shared by every step below. A type referenced from several places
		// therefore gets one id and one type element.
		Map ids = new HashMap ();
		LinkedList queue = new LinkedList ();
		storeItem (method, "request", reqName, reqURI);
		storeItem (method, "response", respName, respURI);
		// Reads two entries per step, one name and one URI, matching how addHeader fills the list.
		for (Iterator it = reqHeaders.iterator (); it.hasNext (); ) storeItem (method, "requestHeader", (String) it.next (), (String) it.next ());
		for (Iterator it = respHeaders.iterator (); it.hasNext (); ) storeItem (method, "responseHeader", (String) it.next (), (String) it.next ());
		storeMembers (method, "param", mainType, ids, queue);
		for (Iterator it = faults.iterator (); it.hasNext (); ) {
			Member mem = (Member) it.next ();
			storeItem (method, "fault", mem.name, mem.namespace).setAttribute ("type", typeId (mem.type, ids, queue));
		}
		// Writing a type's members can append newly met types to the queue, so the loop runs until
		// every reachable type is written. A type that refers to itself already has an id and is
		// not queued again, so cycles end.
		while (! queue.isEmpty ()) {
			Type t = (Type) queue.removeFirst ();
			Element e = storeItem (method, "type", t.name, t.namespace);
			e.setAttribute ("id", (String) ids.get (t));
			if (t.base != null) e.setAttribute ("base", t.base);
			e.setAttribute ("kind", String.valueOf (t.kind));
			e.setAttribute ("dims", String.valueOf (t.dims));
			storeMembers (e, "member", t, ids, queue);
		}
	}

	/**
	 * Leaves out null name and ns, which attr on reading turns back into null.
	 */
	private static Element storeItem (Element parent, String tag, String name, String ns) {
		Element e = parent.getOwnerDocument ().createElement (tag);
		if (name != null) e.setAttribute ("name", name);
		if (ns != null) e.setAttribute ("ns", ns);
		parent.appendChild (e);
		return e;
	}

	private static void storeMembers (Element parent, String tag, Type type, Map ids, LinkedList queue) {
		for (Iterator it = type.membersList.iterator (); it.hasNext (); ) {
			Member mem = (Member) it.next ();
			Element e = storeItem (parent, tag, mem.name, mem.namespace);
			e.setAttribute ("dir", String.valueOf (mem.dir));
			e.setAttribute ("nullable", String.valueOf (mem.nullable));
			e.setAttribute ("ref", String.valueOf (mem.ref));
			// A member with no type gets no type attribute, and reading that back gives a null
			// type.
			if (mem.type != null) e.setAttribute ("type", typeId (mem.type, ids, queue));
		}
	}

	/**
	 * Ids follow first-reference order: the first type met is "t0", the next "t1", and so on. Each
	 * new type is queued exactly once.
	 */
	private static String typeId (Type type, Map ids, LinkedList queue) {
		if (type == null) return "";
		if (! ids.containsKey (type)) {
			ids.put (type, "t" + ids.size ());
			queue.addLast (type);
		}
		return (String) ids.get (type);
	}

	/**
	 * Headers print as name@namespace, one per line, with continuation lines indented under the
	 * first.
	 */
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
		// These play the same roles as ids and queue in store, but they produce display names
		// instead of ids.
		Map typeNameMap = new HashMap ();
		LinkedList typeQueue = new LinkedList ();
		mainType.printMembers (buf, "Parameters:\n", typeNameMap, typeQueue);
		for (Iterator it = faults.iterator (); it.hasNext (); ) {
			buf.append ("fault: ");
			Member mem = (Member)it.next ();
			buf.append (mem.name); buf.append ('@'); buf.append (mem.namespace);
			buf.append (" of type "); buf.append (genTypeName (mem.type, typeNameMap, typeQueue)); buf.append ('\n');
		}
		// As in store, printing a type's members may queue more types, so this loop also drains
		// the queue until no types remain.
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

	/**
	 * Names are numbered from 1 in first-met order, so the first type becomes "type1" and the
	 * second "type2".
	 */
	private static String genTypeName (Type type, Map typeNameMap, LinkedList typeQueue) {
		if (! typeNameMap.containsKey (type)) {
			typeNameMap.put (type, "type" + (typeNameMap.size () + 1));
			typeQueue.addLast (type);
		}
		return (String) typeNameMap.get (type);
	}

}
