/*
 * Holds custom Java/XML serializers and deserializers keyed by qualified name, with a parallel set
 * of tables for exceptions. Each serializer is also indexed by every source class it reports, so
 * an exception's class can find its serializer. Registering null removes an entry; for
 * serializers, removal also drops the class index entries. Tables are filled by the constructor
 * with a base64 byte-array handler, and then by load from a URI or from an XML element.
 */
package com.garnetor.soap;

import com.garnetor.dom.DOM;
import com.garnetor.soap.serialization.ByteArraySerializer;

import java.util.Hashtable;
import java.util.Map;

import org.log4j.Category;
import org.w3c.dom.Element;

public class JavaSerializationRepository {
	private static Category debug =  Category.getInstance("SOAP.JSRepo");
	/**
	 * Serializer tables are keyed by qname string; the ByClass tables are keyed by Class objects.
	 * Hashtable rejects null keys, so a null qname throws.
	 */
	private Map serializers = new Hashtable();
	private Map serializersByClass = new Hashtable();
	private Map deserializers = new Hashtable();
	private Map eserializers = new Hashtable();
	private Map eserializersByClass = new Hashtable();
	private Map edeserializers = new Hashtable();

	public JavaSerializationRepository() {
		// One instance serves as both serializer and deserializer for the base64 name.
		ByteArraySerializer byteArraySerializer = new ByteArraySerializer();
		add("http://schemas.xmlsoap.org/soap/encoding/:base64", byteArraySerializer, byteArraySerializer);
	}

	/**
	 * A null URI is ignored; any failure while loading is rethrown with only the cause's class and
	 * message.
	 */
	public void load(String uri) throws JavaSerializationException {
		if (uri == null) {
			return;
		}
		try {
			load(DOM.loadDocument(uri, true).getDocumentElement());
		} catch (Exception e) {
			throw new JavaSerializationException("Error reading config file: " + e.getClass() + ": " + e.getMessage());
		}
	}

	/**
	 * Each child element is one entry: attributes name implementation classes, and the trimmed
	 * text is the qname. For example, <x deserializer="a.B">ns:t</x> registers a new a.B for
	 * "ns:t". Processing stops at the first failure, and entries registered before it remain.
	 */
	public void load(Element config) throws JavaSerializationException {
		if (config == null) {
			return;
		}
		try {
			for (Element el = DOM.getFirstChildElement(config); el != null; el = DOM.getNextSiblingElement(el)) {
				// An absent attribute gives an empty string, so its registration is skipped.
				String ser = el.getAttribute("serializer").trim();
				String deser = el.getAttribute("deserializer").trim();
				String eser = el.getAttribute("excSerializer").trim();
				String edeser = el.getAttribute("excDeserializer").trim();
				String qname = DOM.getElementText(el).trim();
				if (ser.length() != 0) {
					// The class needs a public no-argument constructor; a class of the wrong type
					// fails the cast and is wrapped like any other error.
					addSerializer(qname, (JavaSerializer)Class.forName(ser).newInstance());
				}
				if (deser.length() != 0) {
					addDeserializer(qname, (JavaDeserializer)Class.forName(deser).newInstance());
				}
				if (eser.length() != 0) {
					addExceptionSerializer(qname, (JavaSerializer)Class.forName(eser).newInstance());
				}
				if (edeser.length() != 0) {
					addExceptionDeserializer(qname, (JavaDeserializer)Class.forName(edeser).newInstance());
				}
			}
		} catch (Exception e) {
			throw new JavaSerializationException("Error parsing config element: " + e.getClass() + ": " + e.getMessage());
		}
	}

	/**
	 * A class that several serializers report maps to whichever was added last. Passing null
	 * unregisters the serializer and then removes the classes it reports at that moment.
	 */
	public void addSerializer(String qname, JavaSerializer ser) {
		debug.debug("adding custom serializer for " + qname);
		if (ser != null) {
			serializers.put(qname, ser);
			Class[] sources = ser.getSerializationSourcesFor(qname);
			for (int i = 0; i < sources.length; i++) {
				debug.debug("adding it for class " + sources[i]);
				serializersByClass.put(sources[i], ser);
			}
		} else {
			if ((ser = (JavaSerializer)serializers.remove(qname)) != null) {
				Class[] sources = ser.getSerializationSourcesFor(qname);
				for (int i = 0; i < sources.length; i++) {
					serializersByClass.remove(sources[i]);
				}
			}
		}
	}

	/**
	 * Null removes the deserializer for that name.
	 */
	public void addDeserializer(String qname, JavaDeserializer deser) {
		debug.debug("adding custom deserializer for " + qname);
		if (deser != null) deserializers.put(qname, deser);
		else deserializers.remove(qname);
	}

	public void addExceptionSerializer(String qname, JavaSerializer ser) {
		debug.debug("adding custom exception serializer for " + qname);
		if (ser != null) {
			eserializers.put(qname, ser);
			Class[] sources = ser.getSerializationSourcesFor(qname);
			for (int i = 0; i < sources.length; i++) {
				debug.debug("adding it for class " + sources[i]);
				eserializersByClass.put(sources[i], ser);
			}
		} else {
			if ((ser = (JavaSerializer)eserializers.remove(qname)) != null) {
				Class[] sources = ser.getSerializationSourcesFor(qname);
				for (int i = 0; i < sources.length; i++) {
					eserializersByClass.remove(sources[i]);
				}
			}
		}
	}

	public void addExceptionDeserializer(String qname, JavaDeserializer deser) {
		debug.debug("adding custom exception deserializer for " + qname);
		if (deser != null) edeserializers.put(qname, deser);
		else edeserializers.remove(qname);
	}

	/**
	 * Either argument may be null, which removes only that side.
	 */
	public void add(String qname, JavaSerializer ser, JavaDeserializer deser) {
		addSerializer(qname, ser);
		addDeserializer(qname, deser);
	}

	public boolean isCustomSerializer(String qname) {
		debug.debug("checking for custom serializer for " + qname);
		return serializers.containsKey(qname);
	}
	public boolean isCustomDeserializer(String qname) {
		debug.debug("checking for custom deserializer for " + qname);
		return deserializers.containsKey(qname);
	}
	public JavaSerializer getSerializer(String qname) {
		debug.debug("getting custom serializer for " + qname);
		return (JavaSerializer)serializers.get(qname);
	}
	public JavaDeserializer getDeserializer(String qname) {
		debug.debug("getting custom deserializer for " + qname);
		return (JavaDeserializer)deserializers.get(qname);
	}
	public JavaSerializer getExceptionSerializer(String qname) {
		debug.debug("getting custom exception serializer for " + qname);
		return (JavaSerializer)eserializers.get(qname);
	}
	public JavaDeserializer getExceptionDeserializer(String qname) {
		debug.debug("getting custom exception deserializer for " + qname);
		return (JavaDeserializer)edeserializers.get(qname);
	}
	/**
	 * Each name getter returns a new array copied from the current keys.
	 */
	public String[] getSerializedQNames() {
		return (String[])serializers.keySet().toArray(new String[0]);
	}
	public String[] getDeserializedQNames() {
		return (String[])deserializers.keySet().toArray(new String[0]);
	}
	public String[] getSerializedExceptionQNames() {
		return (String[])eserializers.keySet().toArray(new String[0]);
	}
	public String[] getDeserializedExceptionQNames() {
		return (String[])edeserializers.keySet().toArray(new String[0]);
	}
	/**
	 * The lookup uses the exact class only, so a subclass of a registered class finds nothing.
	 */
	public JavaSerializer getExceptionSerializer(Class clazz) {
		debug.debug("getting custom exception serializer for " + clazz);
		return (JavaSerializer)eserializersByClass.get(clazz);
	}
}
