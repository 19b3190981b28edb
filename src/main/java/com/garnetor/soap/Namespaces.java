package com.garnetor.soap;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

/**
 * The namespace prefixes in scope at one element: those declared on the element itself, then
 * those of the parent table. The empty prefix stands for the default namespace.
 */
public class Namespaces {
	private Namespaces parent;
	private Element element;
	private Map declared = new HashMap(); // prefix -> uri, declared on this element

	public Namespaces(Namespaces parent, Element el) {
		this.parent = parent;
		this.element = el;
	}

	/**
	 * Reads the xmlns declarations present on the element.
	 */
	public void load() {
		if (element == null) return;
		NamedNodeMap attrs = element.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Attr a = (Attr) attrs.item(i);
			String name = a.getName();
			if (name.equals("xmlns")) {
				declared.put("", a.getValue());
			} else if (name.startsWith("xmlns:")) {
				declared.put(name.substring(6), a.getValue());
			}
		}
	}

	public String getUri(String prefix) {
		for (Namespaces ns = this; ns != null; ns = ns.parent) {
			if (ns.declared.containsKey(prefix)) return (String) ns.declared.get(prefix);
		}
		return null;
	}

	/**
	 * The prefix bound to the URI here, or null; a prefix redeclared nearer for another URI does
	 * not count.
	 */
	public String getPrefix(String uri) {
		for (Namespaces ns = this; ns != null; ns = ns.parent) {
			for (Iterator it = ns.declared.entrySet().iterator(); it.hasNext();) {
				Map.Entry e = (Map.Entry) it.next();
				if (uri.equals(e.getValue()) && uri.equals(getUri((String) e.getKey()))) {
					return (String) e.getKey();
				}
			}
		}
		return null;
	}

	/**
	 * A prefix that is not in scope here.
	 */
	public String generatePrefix() {
		int i = 0;
		while (getUri("ns" + i) != null) i++;
		return "ns" + i;
	}

	public String getOrCreatePrefix(String uri) {
		String prefix = getPrefix(uri);
		if (prefix == null) {
			prefix = generatePrefix();
			declarePrefix(prefix, uri);
		}
		return prefix;
	}

	/**
	 * Binds the prefix on this element and writes its xmlns attribute.
	 */
	public void declarePrefix(String prefix, String uri) {
		declared.put(prefix, uri);
		writeDeclaration(element, prefix, uri);
	}

	/**
	 * Writes the declarations of this element onto another one.
	 */
	public void setDeclaredNamespaces(Element el) {
		for (Iterator it = declared.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			writeDeclaration(el, (String) e.getKey(), (String) e.getValue());
		}
	}

	/**
	 * For an element moved under a new parent: declares on it every prefix in scope here that
	 * the new parent's table does not bind the same way, then takes that table as parent.
	 */
	public void setNamespacesExcept(Namespaces newParent, Element el) {
		Map inScope = new HashMap();
		for (Namespaces ns = parent; ns != null; ns = ns.parent) {
			for (Iterator it = ns.declared.entrySet().iterator(); it.hasNext();) {
				Map.Entry e = (Map.Entry) it.next();
				if (!inScope.containsKey(e.getKey())) inScope.put(e.getKey(), e.getValue());
			}
		}
		for (Iterator it = inScope.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			String prefix = (String) e.getKey();
			if (!declared.containsKey(prefix) && !e.getValue().equals(newParent.getUri(prefix))) {
				declared.put(prefix, e.getValue());
				writeDeclaration(el, prefix, (String) e.getValue());
			}
		}
		parent = newParent;
	}

	private static void writeDeclaration(Element el, String prefix, String uri) {
		if (el == null) return;
		el.setAttributeNS(Constants.XMLNS_NS, prefix.length() == 0 ? "xmlns" : "xmlns:" + prefix, uri);
	}
}
