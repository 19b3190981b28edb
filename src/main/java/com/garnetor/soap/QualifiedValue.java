package com.garnetor.soap;

import com.garnetor.dom.DOM;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.log4j.Category;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * SOAP-specific wrapper for Java values. This is <em>the</em> class which represents a SOAP value.
 * Usually, you won't need to use this class directly; it is handled by the stub.
 * <p>
 * There are five kinds of values a SOAP can be, and all these kinds have a corresponding Java
 * equivalent.
 * <table border=1 cellpadding=5>
 *     <tr bgcolor="#D3D3FF"><td><b>Kind of value</b></td><td><b>Java equivalent</b></td></tr>
 *     <tr><td>Primitive</td><td>Primitives</td></tr>
 *     <tr><td>Array</td><td>Arrays</td></tr>
 *     <tr><td>Structure</td><td>Classes having public fields or bean properties</td></tr>
 *     <tr><td>Interface reference</td><td>Object implementing one of the known remote
 *                                                   interfaces. Its interface ID, address and SOAPAction
 *                                                   are marshalled and used to create a stub.</td></tr>
 *     <tr><td>Custom class</td><td>Other classes - converters are user-specified (see
 *          JavaSerializationRepository).</td></tr>
 * </table>
 * <p>
 * Values are tree-connected in the way that every nonprimitive value
 * contains QualifiedValues of its components.
 */
public class QualifiedValue {
	/**
	 * Special-case type codes
	 */
	private static final int
		TP_STRING = 0,
		TP_BOOLEAN = 1,
		TP_BYTE = 2,
		TP_DOUBLE = 3,
		TP_FLOAT = 4,
		TP_INTEGER = 5,
		TP_LONG = 6,
		TP_SHORT = 7;

	/**
	 * XML-to-Java primitive type mapping
	 */
	private static Map mapXML2Java = new HashMap();

	// XML-to-Java primitive types mapping
	static {
		// The Integer values index primitiveToJavaClassMapping and
		// primitiveToJavaPrimitiveMapping, so each TP_ code must equal its position in both
		// tables. Unsigned types widen one size, e.g. unsignedByte 255 exceeds Byte's 127 and so
		// maps to TP_SHORT. Names missing from the map keep their String value.
		mapXML2Java.put("string",new Integer(TP_STRING));
		mapXML2Java.put("boolean",new Integer(TP_BOOLEAN));
		mapXML2Java.put("float",new Integer(TP_FLOAT));
		mapXML2Java.put("double",new Integer(TP_DOUBLE));
		mapXML2Java.put("decimal",new Integer(TP_DOUBLE));
		mapXML2Java.put("timeDuration",new Integer(TP_STRING));
		mapXML2Java.put("recurringDuration",new Integer(TP_STRING));
		mapXML2Java.put("binary",new Integer(TP_STRING));
		mapXML2Java.put("uriReference",new Integer(TP_STRING));
		mapXML2Java.put("ID",new Integer(TP_STRING));
		mapXML2Java.put("IDREF",new Integer(TP_STRING));
		mapXML2Java.put("ENTITY",new Integer(TP_STRING));
		mapXML2Java.put("NOTATION",new Integer(TP_STRING));
		mapXML2Java.put("QName",new Integer(TP_STRING));
		mapXML2Java.put("language",new Integer(TP_STRING));
		mapXML2Java.put("IDREFS",new Integer(TP_STRING));
		mapXML2Java.put("ENTITIES",new Integer(TP_STRING));
		mapXML2Java.put("NMTOKEN",new Integer(TP_STRING));
		mapXML2Java.put("NMTOKENS",new Integer(TP_STRING));
		mapXML2Java.put("Name",new Integer(TP_STRING));
		mapXML2Java.put("NCName",new Integer(TP_STRING));
		mapXML2Java.put("integer",new Integer(TP_LONG));
		mapXML2Java.put("nonPositiveInteger",new Integer(TP_LONG));
		mapXML2Java.put("negativeInteger",new Integer(TP_LONG));
		mapXML2Java.put("long",new Integer(TP_LONG));
		mapXML2Java.put("int",new Integer(TP_INTEGER));
		mapXML2Java.put("short",new Integer(TP_SHORT));
		mapXML2Java.put("byte",new Integer(TP_BYTE));
		mapXML2Java.put("nonNegativeInteger",new Integer(TP_LONG));
		mapXML2Java.put("unsignedLong",new Integer(TP_LONG));
		mapXML2Java.put("unsignedInt",new Integer(TP_LONG));
		mapXML2Java.put("unsignedShort",new Integer(TP_INTEGER));
		mapXML2Java.put("unsignedByte",new Integer(TP_SHORT));
		mapXML2Java.put("positiveInteger",new Integer(TP_LONG));
		mapXML2Java.put("timeInstant",new Integer(TP_STRING));
		mapXML2Java.put("time",new Integer(TP_STRING));
		mapXML2Java.put("timePeriod",new Integer(TP_STRING));
		mapXML2Java.put("date",new Integer(TP_STRING));
		mapXML2Java.put("month",new Integer(TP_STRING));
		mapXML2Java.put("year",new Integer(TP_STRING));
		mapXML2Java.put("century",new Integer(TP_STRING));
		mapXML2Java.put("recurringDate",new Integer(TP_STRING));
		mapXML2Java.put("recurringDay",new Integer(TP_STRING));
	}

	/** Logger */
	private static Category debug = Category.getInstance("SOAP2.QV");

	/**
	 * Method which contains the parameter
	 */
	private Method method;
	/**
	 * Schema of the component of method which corresponds to this value
	 */
	private CrunchedSchema.Member schema;
	/**
	 * Schema of the type of this value
	 */
	private CrunchedSchema.Type typeSchema;
	/**
	 * Value and arbitrary user data pair
	 */
	private ValueDataPair vdPair;
	/**
	 * Whether is value a reference, nullable or not
	 */
	private boolean reference, nullable;
	/**
	 * Parameter direction rsp. kind of this value
	 */
	private int /*Param*/ direction, kind;
	/**
	 * Serialization repository
	 */
	private JavaSerializationRepository sr;
	/**
	 * In case the serialized class is a custom one, which class it is
	 */
	private Class customClass;

	/**
	 * Table for converting special-case SOAP types to appropriate standard Java classes.
	 */
	private static Class[] primitiveToJavaClassMapping = {
		String.class,
		Boolean.class,
		Byte.class,
		Double.class,
		Float.class,
		Integer.class,
		Long.class,
		Short.class
	};
	/**
	 * Table for converting special-case SOAP types to appropriate Java primitives.
	 */
	private static Class[] primitiveToJavaPrimitiveMapping = {
		String.class,
		boolean.class,
		byte.class,
		double.class,
		float.class,
		int.class,
		long.class,
		short.class
	};

	/**
	 * Special direction of arguments, not mentioned
	 */
	public static final int /* Param */ DIR_UNSPECIFIED = -1;
	/**
	 * ``in'' parameters
	 */
	public static final int /* Param */ DIR_IN = 0;
	/**
	 * ``out'' parameters
	 */
	public static final int /* Param */ DIR_OUT = 1;
	/**
	 *  ``inout'' parameters
	 */
	public static final int /* Param */ DIR_BOTH = 2;
	/** ``inout'' parameters */
	public static final int /* Param */ DIR_INOUT = DIR_BOTH;
	/**
	 * Some special ``return'' parameter
	 */
	public static final int /* Param */ DIR_RETURN = 3;
	/**
	 * Primitive type kind code
	 */
	public static final int KND_PRIMIT = 0;
	/**
	 * Array type kind code
	 */
	public static final int KND_ARRAY = 1;
	/**
	 * Structure type kind code
	 */
	public static final int KND_STRUCT = 2;
	/**
	 * Interface reference kind code
	 */
	public static final int KND_IREF = 3;
	/**
	 * Some other (outside SOAP itself) type in use
	 */
	public static final int KND_CUSTOM = 4;
	/**
	 * Array of kind names.
	 */
	final static String[] kindNames = { "Primit", "Array", "Struct", "IRef", "Custom" };

	/**
	 * Common access to a struct member, either a public field or a bean property with both
	 * accessor methods.
	 */
	private interface FieldDescriptor {
		Class getType();
		void set(Object instance, Object value) throws AdaptorException;
		Object get(Object instance) throws AdaptorException;
	}

	/**
	 * Wraps a public Field. Reflection failures become AdaptorException carrying only a message,
	 * and the original exception is not kept.
	 */
	private static class ReflectionField implements FieldDescriptor {
		private Field field;

		ReflectionField(Field fld) { field = fld; }

		public Class getType() { return field.getType(); }

		public void set(Object instance, Object value) throws AdaptorException {
			try {
				field.set(instance, value);
				return;
			} catch (IllegalArgumentException e) {
				throw new AdaptorException("IllegalArgumentException when setting field " + field.getName() +
						" in class " + field.getType().getName());
			} catch (IllegalAccessException e) {
				throw new AdaptorException("IllegalAccessException when setting field " + field.getName() +
						" in class " + field.getType().getName());
			} catch (NullPointerException e) {
				throw new AdaptorException("NullPointerException when setting field " + field.getName() +
						" in class " + field.getType().getName());
			} catch (ExceptionInInitializerError e) {
				throw new AdaptorException("ExceptionInInitializerError when setting field " + field.getName() +
						" in class " + field.getType().getName());
			}
		}

		public Object get(Object instance) throws AdaptorException {
			try {
				return field.get(instance);
			} catch (IllegalArgumentException e) {
				throw new AdaptorException("IllegalArgumentException when getting field " + field.getName() +
						" in class " + field.getType().getName());
			} catch (IllegalAccessException e) {
				throw new AdaptorException("IllegalAccessException when getting field " + field.getName() +
						" in class " + field.getType().getName());
			} catch (NullPointerException e) {
				throw new AdaptorException("NullPointerException when getting field " + field.getName() +
						" in class " + field.getType().getName());
			} catch (ExceptionInInitializerError e) {
				throw new AdaptorException("ExceptionInInitializerError when getting field " + field.getName() +
						" in class " + field.getType().getName());
			}
		}
	}

	private static class BeanField implements FieldDescriptor {
		private PropertyDescriptor field;
		private Class clazz;
		private java.lang.reflect.Method readMethod;
		private java.lang.reflect.Method writeMethod;

		/**
		 * Both accessors are required. A read-only or write-only property is rejected at
		 * construction.
		 */
		BeanField(PropertyDescriptor fld, Class cls) throws AdaptorException {
			field = fld;
			clazz = cls;
			readMethod = fld.getReadMethod();
			writeMethod = fld.getWriteMethod();
			if (readMethod == null)  {
				throw new AdaptorException("Field " + field.getName() + " in class " + clazz.getName() + " has no read method");
			}
			if (writeMethod == null)  {
				throw new AdaptorException("Field " + field.getName() + " in class " + clazz.getName() + " has no write method");
			}
		}

		public Class getType() { return field.getPropertyType(); }

		public void set(Object instance, Object value) throws AdaptorException {
			try {
				writeMethod.invoke(instance, new Object[] { value });
				return;
			} catch (IllegalArgumentException e) {
				throw new AdaptorException("IllegalArgumentException when setting field " + field.getName() + " in class " + clazz.getName());
			} catch (IllegalAccessException e) {
				throw new AdaptorException("IllegalAccessException when setting field " + field.getName() + " in class " + clazz.getName());
			} catch (InvocationTargetException e) {
				// Only exceptions raised inside the accessor or by class initialization are logged
				// with their cause, before being replaced by a message-only AdaptorException.
				debug.error("Exception when setting field", e);
				throw new AdaptorException("InvocationTargetException when setting field " + field.getName() + " in class " + clazz.getName());
			} catch (NullPointerException e) {
				throw new AdaptorException("NullPointerException when setting field " + field.getName() + " in class " + clazz.getName());
			} catch (ExceptionInInitializerError e) {
				debug.error("Exception when setting field", e);
				throw new AdaptorException("ExceptionInInitializerError when setting field " + field.getName() + " in class " + clazz.getName());
			}
		}

		public Object get(Object instance) throws AdaptorException {
			try {
				return  readMethod.invoke(instance);
			} catch (IllegalArgumentException e) {
				throw new AdaptorException("IllegalArgumentException when reading field " + field.getName() + " in class " + clazz.getName());
			} catch (IllegalAccessException e) {
				throw new AdaptorException("IllegalAccessException when reading field " + field.getName() + " in class " + clazz.getName());
			} catch (InvocationTargetException e) {
				debug.error("Exception when getting field", e);
				throw new AdaptorException("InvocationTargetException when reading field " + field.getName() + " in class " + clazz.getName());
			} catch (NullPointerException e) {
				throw new AdaptorException("NullPointerException when reading field " + field.getName() + " in class " + clazz.getName());
			} catch (ExceptionInInitializerError e) {
				debug.error("Exception when getting field", e);
				throw new AdaptorException("ExceptionInInitializerError when reading field " + field.getName() + " in class " + clazz.getName());
			}
		}
	}

	/**
	 * Value together with arbitrary user data
	 */
	private static class ValueDataPair {
		Object value;
		Object userData;

		/**
		 * Each new value starts without user data.
		 */
		ValueDataPair(Object value) {
			this.value = value;
			userData = null;
		}
	}


	//////////////////////////
	// other non-public stuff
	//////////////////////////

	/**
	 * For findField caching
	 */
	private static Map/*<Class, Map<String,FieldDescriptor>>*/ classFields = new HashMap();

	/**
	 * Constructor.
	 * @param method the Method object the value of which belongs to
	 * @param schema Schema of the corespondent member
	 * @param sr Serialization repository
	 */
	QualifiedValue(Method method, CrunchedSchema.Member schema, JavaSerializationRepository sr) {
		this.method = method;
		this.schema = schema;
		this.sr = sr;
		typeSchema = schema.type;
		vdPair = null;
		// schema directions: 1 = in, 2 = out, 3 = inout, 4 = return
		short dir = schema.dir;
		// Schema codes are 1..4, while the public DIR_ constants are 0..3. Any other code becomes
		// DIR_UNSPECIFIED.
		if (dir == CrunchedSchema.Member.DIR_IN) direction = DIR_IN;
		else if (dir == CrunchedSchema.Member.DIR_OUT) direction = DIR_OUT;
		else if (dir == CrunchedSchema.Member.DIR_BOTH) direction = DIR_BOTH;
		else if (dir == CrunchedSchema.Member.DIR_RETURN) direction = DIR_RETURN;
		else direction = DIR_UNSPECIFIED;
		reference = schema.ref;
		nullable = schema.nullable;
		// schema type kinds: 0 = atomic, 1 = structure, 2 = array
		short typeKind = typeSchema.kind;
		// reflect serialized value as array of the same type, if necessary
		String typeQName = getSerializerType(getType(), getTypeURI(), getName(), getNameURI());
		debug.debug("typeQName: " + typeQName);
		// A registered custom deserializer overrides the schema kind. Any typeKind other than 0, 1
		// or 2 falls through to KND_IREF.
		if (sr.isCustomDeserializer(typeQName)) {
			kind = KND_CUSTOM;
			// The class the deserializer produces is recorded so primitiveType can report it.
			customClass = sr.getDeserializer(typeQName).deserializeToType(typeQName);
		} else if (typeKind == CrunchedSchema.Type.KND_PRIMIT) {
			kind = KND_PRIMIT;
		} else if (typeKind == CrunchedSchema.Type.KND_ARRAY) {
			kind = KND_ARRAY;
		} else if (typeKind == CrunchedSchema.Type.KND_STRUCT) {
			kind = KND_STRUCT;
		} else {
			kind = KND_IREF;
		}
	}

	//////////////////////
	// extended interface
	//////////////////////

	/**
	 * Get the name of this value.
	 */
	public String getName() { return schema.name; }

	/**
	 * Get the namespace URI of this value.
	 */
	public String getNameURI() { return schema.namespace; }

	/**
	 * Get the name of the type of this value.
	 */
	public String getType() { return typeSchema.name; }

	/**
	 * Get the namespace URI of the type of this value.
	 */
	public String getTypeURI() { return typeSchema.namespace; }

	/**
	 * Get the name of the base type of this value.
	 */
	public String getBaseType() { return typeSchema.base; }

	/**
	 * Get the serializer's attribute "type" value of this value: type QName, if
	 * type is specified, otherwise serialized name is used. Used for looking up
	 * custom serializers.
	 */
	private String getSerializerType(String type, String tpUri, String name, String nsUri) {
		// Array types get "[]" appended to the lookup key, so a custom serializer must be
		// registered under e.g. "urn:x:Foo[]" to handle Foo arrays. A plain "urn:x:Foo" entry does
		// not match them.
		String suffix = (typeSchema.kind == CrunchedSchema.Type.KND_ARRAY) ? "[]" : "";
		// we prepare the key name
		if (type == null || type.length() == 0) {
			// An empty type name counts as no type. The key is "uri:local", and a null URI leaves
			// a leading colon, e.g. ":Foo". Registrations in the repository must use the same
			// form.
			if (nsUri == null) {
				return ":"+name+suffix;
			} else {
				return nsUri+":"+name+suffix;
			}
		} else {
			if (tpUri == null) {
				return ":"+type+suffix;
			} else {
				return tpUri+":"+type+suffix;
			}
		}
	}

	/**
	 * Get the number of dimensions of this value (in case it is an array).
	 */
	public int getDimensionCount() { return typeSchema.dims; }

	// gets the component of this array
	public QualifiedValue getComponent() {
		// The component schema is the first member of the array type. Each call returns a new,
		// value-less QualifiedValue.
		if (kind == KND_ARRAY)
			return new QualifiedValue(method, (CrunchedSchema.Member)typeSchema.getMembersList().get(0), sr);
		else
			return null;
	}

	/**
	 * Gets the deepest component of this array, if it is an array at all -
	 * two dimensional array is treated as its components were one-dimensional
	 * arrays, this simply returns base type, in a loop.
	 */
	public QualifiedValue getBaseComponent() {
		if (kind == KND_ARRAY) {
			QualifiedValue qv = this;
			// Descends through nested array components until a non-array kind is reached.
			while (qv.getKind() == KND_ARRAY) {
				qv = qv.getComponent();
			}
			return qv;
		} else return null;
	}

	/**
	 * Get the direction of this value.
	 */
	public int /* Param */ getDirection() { return direction; }

	/**
	 * Is this value a reference?
	 */
	public boolean isReference() { return reference; }

	/**
	 * Is this value nullable?
	 */
	public boolean isNullable() { return nullable; }

	/**
	 * Get the kind of this value.
	 */
	public int getKind() { return kind; }

	/////////////////////////
	// Demarshalling methods
	/////////////////////////

	/**
	 * Read a component (or the return value).
	 * Reads from the SOAP structure (possibly recursively), and creates (nested) values,
	 * all to be hooked in <code>value</code> of this QualifiedValue object.
	 * @param c A SOAP component.
	 * @exception DemarshallException If the message structure does not correspond to the
	 * stub structure.
	 */
	void read(SOAPConstruct c) throws DemarshallException {
		String name, type, tpUri, base;
		Object value;
		try {
			// A missing construct is taken as a null value, so setValue raises
			// InvalidValueException when the value is not nullable.
			if (c == null) { // nothing
				debug.debug("  is null");
				setValue(null);
			} else { // now we can safely get the name
				name = getName();
				type = getType();
				tpUri = getTypeURI();
				base = getBaseType();
				debug.debug("Read " + toString() + " from SOAPConstruct");
				TypeInfo t = c.getType();
				// The component type is only asked for when the construct carries type info.
				String st = t == null ? null : c.getComponentType();
				// XSD namespaces of different versions are treated as equal
				if (st != null && type != null &&
						(!st.equals(type) ||
						 (t.getUri() != null || tpUri != null) &&
						 (t.getUri() == null || tpUri == null ||
						  !t.getUri().equals(tpUri) && (!isXSD(t.getUri()) || !isXSD(tpUri))))) {
					throw new DemarshallException("Type in schema differs from type in SOAP message");
				}
				if (c.isNull()) { // a null object
					debug.debug("  is null");
					value = null;
					setValue(null);
				} else if (c.getData() != null) { // reference to other component
					debug.debug("  is reference");
					QualifiedValue target = (QualifiedValue)c.getData();
					String ttype = target.getType();
					String ttUri = target.getTypeURI();
					// Unlike the check above, referenced values get no XSD-version leniency: the
					// URIs must be equal or both null.
					if (ttype != null && type != null &&
						(!ttype.equals(type) ||
						 (ttUri != null || tpUri != null) &&
						 (ttUri == null || tpUri == null || !ttUri.equals(tpUri)))) {
						throw new DemarshallException("Type in schema differs from type in SOAP message");
					}
					// we fill in custom information from other values...
					vdPair = target.vdPair;
				} else {
					// now's the time to set value of c: it is used to set
					// references, of course...
					value = null;
					if (kind == KND_CUSTOM) {
						// custom marshalling/demarshalling
						String typeQName = getSerializerType(type, tpUri, c.getName(), c.getNamespaceURI());
						try {
							debug.debug("Looking for custom deserializer for '" + typeQName + "'");
							JavaDeserializer deser = sr.getDeserializer(typeQName);
							if (deser == null) {
								debug.error("Custom deserializer for '" + typeQName + "' not found");
								// A custom kind without a registered deserializer for this key
								// cannot be read at all.
								throw new DemarshallException("Custom deserializer not found for '" + typeQName + "'");
							}
							debug.debug("Calling custom deserializer " + deser.getClass().getName());
							value = deser.deserialize(c.getNode(), typeQName);
							debug.debug("Retuned from custom deserializer " + deser.getClass().getName());
						}
						catch (JavaSerializationException e) {
							debug.error("Custom deserialize '"+typeQName+"'", e);
							// Serializer failures keep only their message in the
							// DemarshallException. The full exception is logged just above.
							throw new DemarshallException("SerializationException: "+e.getMessage());
						}
					} else if (kind == KND_PRIMIT) {
						debug.debug("  is primitive");
						// XML->Java primitive type conversion
						value = c.getValue(); // String value
						// Conversion runs only when the schema gives a base type. Without one, the
						// raw String is kept, and a base name missing from the map also leaves it
						// a String. TP_STRING matches no case and falls through unchanged.
						if (base != null) {
							if (value == null) {
								// With a base type present, an element lacking text is an error
								// rather than a null.
								throw new DemarshallException("No value for '" + name + "'");
							}
							Integer typeCode = (Integer)mapXML2Java.get(base);
							if (typeCode != null) {
								try {
									switch (typeCode.intValue()) {
									case TP_BOOLEAN:
										// Only the exact lowercase literals and 0/1 are accepted.
										// "TRUE" or "yes" raises DemarshallException.
										if (value.equals("true") || value.equals("1")) {
											value = new Boolean(true);
											break;
										}
										if (value.equals("false") || value.equals("0")) {
											value = new Boolean(false);
											break;
										}
										throw new DemarshallException("Value cannot be parsed for '" + name + "'");
									case TP_BYTE:
										value = Byte.valueOf(value.toString());
										break;
									case TP_DOUBLE:
										value = Double.valueOf(value.toString());
										break;
									case TP_FLOAT:
										value = Float.valueOf(value.toString());
										break;
									case TP_INTEGER:
										value = Integer.valueOf(value.toString());
										break;
									case TP_LONG:
										value = Long.valueOf(value.toString());
										break;
									case TP_SHORT:
										value = Short.valueOf(value.toString());
										break;
									}
								}
								catch (NumberFormatException e) {
									throw new DemarshallException("Value cannot be parsed for '" + name + "'");
								}
							}
						}
					} else if (kind == KND_ARRAY) {
						debug.debug("  is array");
						value = new Array(method, typeSchema, sr);
					} else { // KND_STRUCT || KND_IREF - we don't know as of yet
						debug.debug("  is structure");
						value = new Struct(method, typeSchema, sr);
					}
					// The value is installed and this object is attached to the construct before
					// the nested contents are read, so a nested reference back to this construct
					// finds it through getData and shares its value instead of recursing.
					setValue(value);
					c.setData(this);

					// now deal with the insides if it's the case
					if (kind == KND_ARRAY) {
						((Array)value).read(c);
					} else if (kind == KND_STRUCT || kind == KND_IREF) {
						((Struct)value).read(c);
					}
				}
			}
		} catch (InvalidValueException e) {
			// a value that is absent or null but not nullable
			throw new DemarshallException(e.getMessage());
		}
	}

	//////////////////////////
	// Marshalling methods
	//////////////////////////

	// stores a component into a SOAP structure
	SOAPConstruct store(SOAPConstruct c) throws NoValueException {
		String name = getName(), nsUri = getNameURI(), type = getType(), tpUri = getTypeURI();
		Object value;
		debug.debug("Store " + toString() + " to SOAPConstruct");

		value = getValue();

		if (kind == KND_CUSTOM) {
			debug.debug("  is custom");
			// let's check if it's custom
			String typeQName = getSerializerType(type, tpUri, name, nsUri);
			debug.debug("Looking for custom serializer for '" + typeQName + "'");
			JavaSerializer serializer = sr.getSerializer(typeQName);
			if (serializer != null) {
				Document doc = c.getNode().getOwnerDocument();
				Element elem;
				// Without a namespace URI the element is created unqualified.
				if (nsUri == null) {
					elem = doc.createElement(name);
				} else {
					// A missing prefix or the empty default prefix leads to declaring "cs" for
					// nsUri on the new element. Otherwise the prefix already in scope is reused.
					String prefix = c.getNamespacePrefix(nsUri);
					boolean declare = (prefix == null || "".equals(prefix));
					if (declare) {
						prefix = "cs";
					}
					elem = doc.createElementNS(nsUri, prefix + ":" + name);
					if (declare) {
						elem.setAttributeNS(Constants.XMLNS_NS, "xmlns:cs", nsUri);
					}
				}
				Node node;
				try {
					debug.debug("Calling custom serializer " + serializer.getClass().getName());
					node = serializer.serialize(value, elem, typeQName);
					debug.debug("Retuned from custom serializer " + serializer.getClass().getName());
				}
				catch (JavaSerializationException e) {
					debug.error("Custom serialize '"+typeQName+"'", e);
					throw new NoValueException("Serialization: "+e.getMessage());
				}
				// The node returned by the serializer, which need not be elem, is wrapped into the
				// message.
				return c.createNode(node);
			}
			debug.error("Custom serializer for '" + typeQName + "' not found");
			throw new NoValueException("Custom serializer not found for '" + typeQName + "'");
		} else	if (kind == KND_PRIMIT) {
			String valString;
			if (value == null) {
				valString = null;  // will be set NULL, created anyway
			} else {
				// The char is sent as its character code, as the xsd:unsignedShort it is described
				// as: 'A' gives "65".
				if (value instanceof Character) {
					 // special treatment for char
					valString = String.valueOf((int)((Character)value).charValue());
				} else {
					valString = value.toString();
				}
			}
			// The value itself is passed only for reference values, as the identity used to share
			// the construct.
			c = c.createPrimitive(name, null, type, tpUri, valString, reference ? value : null);
		} else {
			String realType;
			if (kind == KND_ARRAY) {
				if (value == null) {
					// we put the full dimensionality
					StringBuffer buf = new StringBuffer(typeSchema.name);
					buf.append('[').append('0');
					for (int i = 1; i < typeSchema.dims; i++) buf.append(",0");
					buf.append(']');
					realType = buf.toString();
				} else {
					realType = ((Array)value).getRealType();
				}
				c = c.createArray(name, null, realType, tpUri, reference ? value : null);
			} else {
				c = c.createStruct(name, null, type, tpUri, reference ? value : null);
			}
			try {
				if (value == null) {  // store null in any case
					c.setNull();
				} else {
					// A construct already returned as a reference points at content stored
					// elsewhere, so nothing is written into it.
					if (c.isReference()) { // ref...
					} else {
						if (kind == KND_ARRAY) {
							((Array)value).store(c);
						} else {
							((Struct)value).store(c);
						}
					}
				}
			} catch (DemarshallException e) {
				// SOAPConstruct API violation...
				debug.error("SOAPConstruct API violation: DemarshallException not allowed when building message", e);
				// Building a message should never raise a demarshalling error, so one is turned
				// into NoValueException.
				throw new NoValueException("SOAPConstruct API violation: DemarshallException not allowed when building message");
			}
		}
		// Primitive, array and struct values that the schema marks as references are always turned
		// into references. The custom branch has already returned before this point.
		if (reference) {
			c = c.forceReference();
		}
		return c;
	}

	/////////////////////////////////////////////////////////////////////////////
	// value access
	/////////////////////////////////////////////////////////////////////////////

	/**
	 * Sets the value this QualifiedValue is responsible for. Might be called any
	 * time, the value is then discarded and the other one used.
	 * Exception is thrown upon type mismatch: passing a non-Struct when the QualifiedValue is
	 * a structure or interface reference, passing a non-Array when QualifiedValue says it's an Array,
	 * or passing null when the value is not nullable.
	 * @param value A Struct, an Array, null or a Java object wrapper
	 * @exception InvalidValueException Invalid value to be set.
	 * @see JavaMapper
	 */

	public void setValue(Object value) throws InvalidValueException {
		// Custom values accept anything, including null, whatever the nullable flag says.
		if (kind != KND_CUSTOM) {  // conditions for custom QualifiedValues unspecified!
			// A null value is accepted only when the schema marks this member nullable.
			if (value == null) {
				if (!isNullable()) {
					throw new InvalidValueException("null not allowed as value of "+this);
				}
			} else {
				if ((kind == KND_STRUCT || kind == KND_IREF) && !(value instanceof Struct)) {
					throw new InvalidValueException("Instance of Struct expected as value of "+this);
				}
				if (kind == KND_ARRAY && !(value instanceof Array)) {
					throw new InvalidValueException("Instance of Array expected as value of "+this);
				}
			}
		}
		// A fresh pair is always created, so any user data is dropped and any pair shared with
		// another value by read is detached.
		vdPair = new ValueDataPair(value);
	}

	/**
	 * Gets the value this QualifiedValue is responsible for:
	 * <ul>
	 * <li>a Java object wrapper or String for a Primitive,
	 * <li>an Array for an Array,
	 * <li>a Struct for a Struct or interface reference,
	 * <li>null.
	 * </ul>
	 * @exception NoValueException if no value has yet set.
	 * @see JavaMapper
	 */

	public Object getValue() throws NoValueException {
		// A value explicitly set to null returns null. Only a value never set, or cleared, throws.
		if (vdPair != null) {
			return vdPair.value;
		}
		throw new NoValueException(toString() + " has no value");
	}

	/**
	 * Stores some arbitrary object associated with the data of this value.
	 * Useful when automatically creating references (when
	 * mapping outer structures of arrays and structures), when we don't need
	 * the referenced value to be our directly nested one, but also of a nested
	 * one. Does nothing if no value has been set.
	 * @param userData An arbitrary object associated with the data.
	 */
	public void setUserData(Object userData) {
		// When no value is set, the user data is silently dropped rather than stored for later.
		if (vdPair != null) vdPair.userData = userData;
	}

	/**
	 * Gets the user data associated with the data this QualifiedValue is responsible for.
	 */
	public Object getUserData() {
		return vdPair != null ? vdPair.userData : null;
	}

	/**
	 * Clear data off this QualifiedValue.
	 */
	public void clear() { vdPair = null; }

	/** Creates a very informative string for this value. */
	public String toString() {
		// kindNames is indexed by the KND_ codes, so their order must stay in step.
		return kindNames[kind] + " '" + getName() + "':'" + getNameURI() +
				"' typed '" + getType() + "':'" + getTypeURI() +
				"' (base '" + getBaseType() + "')";
	}

	///////////////////////////////////////////////////////////
	// Interface with references, and Java hooks
	///////////////////////////////////////////////////////////

	/**
	 * Creates an empty counterpart of the current value - Array or Structure
	 */
	public Object createEmpty() {
		if (kind == KND_STRUCT || kind == KND_IREF) {
			return new Struct(method, typeSchema, sr);
		} else if (kind == KND_ARRAY) {
			return new Array(method, typeSchema, sr);
		} else {
			return null;
		}
	}

	/**
	 * If this value is a primitive, returns the corresponding Java type, if it is custom,
	 * returns the custom class, otherwise <code>null</code> is returned.
	 * @param canPrimit Primitives are allowed
	 */
	public Class primitiveType(boolean canPrimit) {
		if (kind == KND_CUSTOM) {
			return customClass;
		} else if (kind == KND_PRIMIT) {
			// A base type missing from the map, or a code outside the tables, yields String.
			// canPrimit selects int.class instead of Integer.class and so on, while strings stay
			// String in both cases.
			Integer typeCode = (Integer)mapXML2Java.get(getBaseType());
			if (typeCode != null) {
				try {
					if (canPrimit) {
						return primitiveToJavaPrimitiveMapping[typeCode.intValue()];
					} else {
						return primitiveToJavaClassMapping[typeCode.intValue()];
					}
				}
				catch (ArrayIndexOutOfBoundsException e) {
					// fall through to String
				}
			}
			return String.class;
		}
		return null;
	}

	/**
	 * Converts the value of this QualifiedValue into
	 * the object(s) of its target class. QualifiedValue knows what the type is and does the
	 * best it can to assign the resulting object(s) to nested targetClasses (i.e. components
	 * of arrays and fields of structures).
	 * @param clazz The class into which we would like to instantiate the object
	 * @param mapper JavaMapper object of the caller
	 */
	public Object toJava(Class clazz, JavaMapper mapper) throws AdaptorException {
		Object value = null;
		if (kind == KND_CUSTOM) {
			// custom serialization - as of yet, one has to convert itself
			try {
				// Custom values are returned exactly as the deserializer produced them. The clazz
				// argument is ignored.
				return getValue();
			} catch (NoValueException e) {
				// can't happen
				throw new AdaptorException("Internal error - an impossible NoValueException caught!");
			}
		}
		// a reference to an already included object
		if (isReference()) {
			// For reference values, user data holds the Java object already built for the shared
			// pair. Null means it has not been built yet.
			debug.debug("Value of " + this + " is reference");
			value = getUserData();
			if (value != null) {
				debug.debug("  " + this + " already read, making link");
				return value;
			}
		}
		try {  // getValue
			switch (getKind()) {
			case KND_PRIMIT:
				// Primitives need no conversion here because read already produced the wrapper
				// object.
				value = getValue(); // primitive types use class wrappers in Java, and the same value in SOAP
				if (isReference()) {
					setUserData(value);
				}
				return value;
			case KND_ARRAY:
				debug.debug("Value of " + this + " is array, mapping to array " + clazz.getName());
				Array array = (Array) getValue();
				// A null array value maps to a Java null.
				if (array == null) return null;
				int dims = array.getDimensionCount();
				// The target class loses one array level per SOAP dimension. A target of String[]
				// with dims 1 gives String as the element class for newInstance.
				for (int i = 0; i < dims; i++) {
					clazz = clazz.getComponentType();
				}
				// first create an empty array
				value = java.lang.reflect.Array.newInstance(clazz, array.getDimensions());
				if (isReference()) {
					// Registered before the slots are filled so that a reference value met inside
					// the slots links to this same Java array.
					setUserData(value);
				}
				if (dims == 1) {
					QualifiedValue[] slots = array.getSlots();
					for (int i = 0; i < slots.length; i++) {
						// Null slots are skipped and keep the Java array's default element.
						if (slots[i] != null) {
							Class pType = mapper.mapToClass(array.getComponent(), true);
							// A class from the mapper takes precedence. Otherwise the element
							// class derived above is used.
							if (pType == null) pType = clazz;
							Object slotValue = slots[i].toJava(pType, mapper);
							debug.debug("slotValue: " + slotValue + (slotValue != null ? " (" + slotValue.getClass() + ")" : ""));
							debug.debug("array: " + value);
							java.lang.reflect.Array.set(value, i, slotValue);
						}
					}
				} else {
					// Only one-dimensional arrays are mapped.
					throw new AdaptorException("Multidimensional arrays are currently unsupported");
				}
				return value;
			case KND_STRUCT:
				debug.debug("Value of " + this + " is structure, mapping to class " + clazz.getName());
				Struct str = (Struct) getValue();
				// A null struct value maps to a Java null.
				if (str == null) return null;
				value = QualifiedValue.createInstance(clazz);
				if (isReference()) {
					// User data is set before the members are filled, so a cyclic reference met
					// while filling them returns this partly built object instead of building a
					// second one.
					setUserData(value);
				}
				// the object has been created - we set it's parameters
				QualifiedValue[] members = str.getMembers();
				for (int i = 0; i < members.length; i++) {
					String flName = mapper.mapName(members[i].getName());
					FieldDescriptor fld = findField(flName, clazz);
					Class pType = mapper.mapToClass(members[i], false);
					// Without a mapper-provided class, the declared field or property type is
					// used.
					if (pType == null) pType = fld.getType();
					fld.set(value, members[i].toJava(pType, mapper));
				}
				debug.debug("Members of " + clazz.getName() + " filled");
				return value;
			case KND_IREF:
				String interfaceID = null;
				try {
					Struct inter = (Struct) getValue();
					if (inter == null) return null;
					// The three members are read from the interface-reference namespace, the same
					// names and namespace toSoap writes.
					interfaceID = (String) inter.getMember("interfaceID", Constants.GARNETOR_INTERREF_NAMESPACE_URI).getValue();
					String address = (String) inter.getMember("address", Constants.GARNETOR_INTERREF_NAMESPACE_URI).getValue();
					String soapAction = (String) inter.getMember("SOAPAction", Constants.GARNETOR_INTERREF_NAMESPACE_URI).getValue();
					// get the stub...
					value = SOAPStub.getStub(interfaceID, address, soapAction);
				} catch (Exception e) {
					// A missing member, a wrong member type or a stub lookup failure all surface
					// here with the message only.
					throw new AdaptorException("Interface reference demarshalling error: " + e.getMessage());
				}
				// A stub was found and is returned.
				if (value != null) return value;
				// A null stub means no stub is available for that interface ID.
				throw new AdaptorException("No stub for interface ID " + interfaceID);
			default:
				break;
			}
		} catch (NoValueException e) {
		}
		return null;
	}

	public void toSoap(Object value, JavaMapper mapper, Map refMap, GenericAdaptor ga) throws AdaptorException {
		try {
			if (value == null) {
				debug.debug("Storing " + this + " - is null");
				// Throws InvalidValueException, reported as AdaptorException, when the member is
				// not nullable.
				setValue(null);
			} else {
				// We check if object already exists in our map of objects...
				Object sv = refMap.get(value);
				// The map is looked up with the Java object as key, so a repeated object reuses
				// the Array or Struct built for it the first time.
				if (sv != null) {
					debug.debug("Storing " + this + ", already exists -> using stored value");
					// The stored value must still fit this member's kind, or setValue rejects it.
					setValue(sv);
				} else {
					// Custom values are stored as given and never entered in refMap, so repeated
					// custom objects are serialized twice.
					if (kind == KND_CUSTOM) {
						// user should convert the value accordingly
						setValue(value);
					} else {
						switch (getKind()) {
						case KND_PRIMIT:
							debug.debug("Storing " + this + " - is primitive");
							// Primitives map to themselves, so a later equal key just reuses the
							// same wrapper.
							refMap.put(value, value);
							setValue(value);
							break;
						case KND_ARRAY:
							debug.debug("Storing " + this + " - is array");
							Array array = (Array) createEmpty();
							// The array is entered in the map before its elements are converted,
							// so an element that refers back to the same Java object reuses this
							// Array instead of recursing.
							refMap.put(value, array);
							try {
								// getting the component type info
								QualifiedValue compType = array.getComponent();
								// Whether a Java null element may be sent depends on the
								// component's nullability.
								boolean snull = compType.isNullable();
								// storing the component type
								if (array.getDimensionCount() == 1) {
									// Array.getLength throws IllegalArgumentException for a
									// non-array value, reported below as an AdaptorException.
									int len = java.lang.reflect.Array.getLength(value);
									array.setLength(len);
									debug.debug("  Length of stored array is " + len);
									for (int i = 0; i < len; i++) {
										Object val = java.lang.reflect.Array.get(value, i);
										// we want to store Java nulls into SOAP nulls, of course...
										if (val == null) {
											// A null element is written only when the component is
											// nullable. Otherwise the slot is left untouched.
											if (snull) { // but if the slot (SOAP item) can accept it...
												array.toSoap(i, null, mapper, refMap, ga);
											}
										} else {
											array.toSoap(i, val, mapper, refMap, ga);
										}
									}
								} else {
									// Only one-dimensional arrays are stored.
									throw new AdaptorException("Multidimensional arrays are currently unsupported");
								}
							} catch (IllegalArgumentException e) {
								// Length failures are reported as a non-array value.
								throw new AdaptorException("IllegalArgumentException when getting length - probably not an array");
							}
							// The array is installed only after all elements are converted. A
							// failure part-way leaves any previous value in place.
							setValue(array);
							break;
						case KND_STRUCT:
							debug.debug("Storing " + this + " - is structure");
							Struct struct = (Struct) createEmpty();
							// we put the stored object for this Java object in the map,
							// so that nested references to it are resolved
							refMap.put(value, struct);
							// we get all the members of the class and store their values
							QualifiedValue[] members = struct.getMembers();
							// Fields are looked up on the runtime class, so public fields of a
							// subclass are found as well.
							Class clazz = value.getClass();
							for (int i = 0; i < members.length; i++) {
								String flName = mapper.mapName(members[i].getName());
								FieldDescriptor fld = findField(flName, clazz);
								members[i].toSoap(fld.get(value), mapper, refMap, ga);
							}
							// The struct is installed only after all members are converted. A
							// failure part-way leaves any previous value in place.
							setValue(struct);
							break;
						case KND_IREF:
							try {
								// an object implementing a remote interface - must be sent by reference
								Struct inter = (Struct) createEmpty();
								// A stub is passed on with its own ID, address and SOAPAction. Any
								// other object must be registered with the GenericAdaptor, and it
								// is then published under that adaptor's address.
								if (value instanceof SOAPStub) {
									SOAPStub stub = (SOAPStub) value;
									inter.setMember("interfaceID", Constants.GARNETOR_INTERREF_NAMESPACE_URI, stub.getID());
									inter.setMember("address", Constants.GARNETOR_INTERREF_NAMESPACE_URI, stub.getAddress());
									inter.setMember("SOAPAction", Constants.GARNETOR_INTERREF_NAMESPACE_URI, stub.getSOAPAction());
									setValue(inter);
								} else {
									debug.debug("GenericAdaptor = " + ga);
									// A non-stub object can only be published through an adaptor,
									// so without one it cannot be sent.
									if (ga == null) {
										throw new AdaptorException("Have no GenericAdaptor - can't pass this interface reference");
									}
									// The pair supplies the ID and SOAPAction, while the address
									// always comes from the adaptor.
									GenericAdaptor.StringPair id = ga.getIDFor(value);
									// Objects never registered with the adaptor have no ID to send
									// and are rejected.
									if (id == null) {
										throw new AdaptorException("InterfaceReference: this object is not registered anywhere");
									}
									inter.setMember("interfaceID", Constants.GARNETOR_INTERREF_NAMESPACE_URI, id.id);
									inter.setMember("address", Constants.GARNETOR_INTERREF_NAMESPACE_URI, ga.getAddress());
									inter.setMember("SOAPAction", Constants.GARNETOR_INTERREF_NAMESPACE_URI, id.uri);
									setValue(inter);
								}
							} catch (AdaptorException e) { 
								// Rethrown as is so that only other exceptions get the marshalling
								// prefix.
								throw e; 
							} catch (Exception e) {
								throw new AdaptorException("Marshalling an interface reference: " + e.getMessage());
							}
							break;
						}
					}
				}
			}
		} catch (InvalidValueException e) {
			// Type mismatches found by setValue are reported as marshalling errors for this value.
			throw new AdaptorException("Invalid type/value when marshalling value of " + this);
		}
	}

	/**
	 * If this value is an interface reference, returns <code>"java.lang.Object"</code>, otherwise <code>null</code> is returned.
	 */
	public String getInterfaceReferenceType() {
		// Interface references are typed as plain Object, since the stub's concrete class is only
		// known at runtime.
		if (kind == KND_IREF) {
			return "java.lang.Object";
		}
		return null;
	}

	/**
	 * A null class is rejected with AdaptorException instead of a NullPointerException.
	 */
	public static Object createInstance(Class clazz) throws AdaptorException {
		Object res = null;
		if (clazz != null) {
			try {
				// getConstructor finds only a public no-argument constructor. Classes without one
				// fail with NoSuchMethodException.
				Constructor constr = clazz.getConstructor(new Class[] {});
				res = constr.newInstance(new Object[] {});
			} catch (NoSuchMethodException e) {
				throw new AdaptorException("NoSuchMethodException when creating instance of " + clazz.getName());
			} catch (IllegalArgumentException e) {
				throw new AdaptorException("IllegalArgumentException when creating instance of " + clazz.getName());
			} catch (InvocationTargetException e) {
// The target exception is both logged and named in the message, since it comes from the user's
// constructor.
debug.error("Exception when creating instance of " + clazz.getName(), e);
				throw new AdaptorException("InvocationTargetException when creating instance of " + clazz.getName() +
				": target exception is " + e.getTargetException());
			} catch (ExceptionInInitializerError e) {
debug.error("Exception when creating instance of " + clazz.getName(), e);
				throw new AdaptorException("ExceptionInInitializerError when creating instance of " + clazz.getName());
			} catch (IllegalAccessException e) {
				throw new AdaptorException("IllegalAccessException when creating instance of " + clazz.getName());
			} catch (InstantiationException e) {
				throw new AdaptorException("InstantiationException when creating instance of " + clazz.getName());
			} catch (SecurityException e) {
				throw new AdaptorException("SecurityException when creating instance of " + clazz.getName());
			}
		} else {
			// should not happen
			throw new AdaptorException("Null class given to create an instance of!");
		}
		// Always non-null here, since every failure path throws.
		return res;
	}

	/**
	 * Load and return a system Class.
	 * @param clName the Class name
	 * @exception AdaptorException if the class could not be loaded.
	 */
	public static Class getSystemClass(String clName) throws AdaptorException {
		try {
			// Class.forName resolves through the defining loader of this class.
			return Class.forName(clName);
		}
		catch (ExceptionInInitializerError e) {
			throw new AdaptorException("ExceptionInInitializerError when loading class " + clName);
		}
		catch (LinkageError e) {
			throw new AdaptorException("LinkageError when loading class " + clName);
		}
		catch (ClassNotFoundException e) {
			throw new AdaptorException("ClassNotFoundException when loading class " + clName);
		}
	}

	/**
	 * Load and return a Class using the given class loader.
	 * @param clName the Class name
	 * @param classLoader a classloader to use
	 * @exception AdaptorException if the class could not be loaded.
	 */
	public static Class getClass(String clName, ClassLoader classLoader) throws AdaptorException {
		try {
			// A null loader makes this call throw NullPointerException, which is not converted.
			return classLoader.loadClass(clName);
		}
		catch (ExceptionInInitializerError e) {
			throw new AdaptorException("ExceptionInInitializerError when loading class " + clName);
		}
		catch (LinkageError e) {
			throw new AdaptorException("LinkageError when loading class " + clName);
		}
		catch (ClassNotFoundException e) {
			throw new AdaptorException("ClassNotFoundException when loading class " + clName);
		}
	}


	/**
	 * Is the URI one of the XSD namespaces?
	 */
	private static boolean isXSD(String uri) {
		// Either XSD namespace version counts, which is what lets read treat the two versions as
		// equal.
		return DOM.urisEqual(uri, Constants.XSD_NS) || DOM.urisEqual(uri, Constants.XSD_200010_NS);
	}

	/**
	 * Looks up a public field, or else a bean property, by its mapped name, caching descriptors per class.
	 */
	private static FieldDescriptor findField(String flName, Class clazz) throws AdaptorException {
		debug.debug("Looking for field " + flName + " of " + clazz.getName());
		Map m;
		// The global map is locked only long enough to find or create the per-class map. Lookups
		// then lock just that class's map, so different classes don't contend.
		synchronized(classFields) {
			m = (Map)classFields.get(clazz);
			if (m == null) {
				classFields.put(clazz, m = new HashMap());
			}
		}
		synchronized(m) {
			// Cached entries are reused without checking the field again.
			FieldDescriptor fd = (FieldDescriptor)m.get(flName);
			if (fd == null) {
				try {
					// getField finds public fields only, including inherited ones. Failed lookups
					// are not cached and are retried on every call.
					Field f = clazz.getField(flName);
					fd = new ReflectionField(f);
					// f.getName() equals flName here, so later lookups with the same name hit the
					// cache.
					m.put(f.getName(), fd);
					return fd;
				}
				catch (NoSuchFieldException e) {
					// no public field: the bean property of that name, if the class has one
					try {
						PropertyDescriptor[] props = java.beans.Introspector.getBeanInfo(clazz).getPropertyDescriptors();
						for (int i = 0; i < props.length; i++)
							if (props[i].getName().equals(flName)) {
								m.put(flName, fd = new BeanField(props[i], clazz));
								return fd;
							}
					} catch (java.beans.IntrospectionException ie) {
						debug.debug("IntrospectionException when looking for property " + flName + " in class " + clazz.getName());
					}
					throw new AdaptorException("NoSuchFieldException when looking for field " + flName + " in class " + clazz.getName());
				} catch (SecurityException e) {
					throw new AdaptorException("SecurityException when looking for field " + flName + " in class " + clazz.getName());
				}
			} else {
				return fd;
			}
		}
	}
}
