package com.garnetor.soap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.log4j.Category;

/** Generic SOAP 1.1 array.
 *<br><br>This class is to be used exclusively by generated code (SCL generator),
 * but if you are familiar with the internals of this library, you can also use it.
 * This is in contrast to other similar classes, which can be used both from generated code
 * and normal Java code.
 * This difference is needed becaused of limitations of Java as a typed language and
 * also because of strange semantics of SOAP types.<br> Arrays of primitives are treated in a
 * very specific way. This class represents generalized arrays under SOAP, they can be of
 * both primitive and structured types, they can have any dimensionality, they can be <code>null</code>,
 * they can be sparse, they can have run-time non trivial types, they can hold elements of different
 * types and they can have element of different types than is their declared type.<br>
 * In contrast, to treat such arrays in Java you'll need to use many Java types
 * and conversion between them, as soon as the array represents anything but the simplest
 * 1-D array (public member of this class, available to generated code).
*/
public class Array {

	private static Category debug = Category.getInstance ("SOAP2.Array");

	/** The largest size, offset or position a message may give an array, as its slots are allocated from them. */
	static final int MAX_LENGTH = 1 << 20;

	/** Instances of QualifiedValue.
	 * Only 1-D at this moment.
	 */
	private Object slots [];
	private int dimensions [];
	private int dimCount;

	private String className;
	
	private CrunchedSchema.Type schema;
	private CrunchedSchema.Member subSchema;
	private Method method;
	private JavaSerializationRepository sr;

	Array (Method method, CrunchedSchema.Type t, JavaSerializationRepository sr) {
		schema = t;
		this.method = method;
		this.sr = sr;
		slots = null;
		className = null;
		dimensions = null;
		dimCount = t.dims;
		subSchema = (CrunchedSchema.Member) t.getMembersList().get(0);
	}

	public int length () { return dimensions [0]; }
	public int [] getDimensions () { return dimensions; }

	/** Sets length of an 1-D array.
	 * Invalidates all contents.
	 */
	public void setLength (int l) throws InvalidValueException {
		if (dimCount != 1)
			throw new InvalidValueException ("SOAP array has " + dimCount + " dimensions but only one supplied");
		dimensions = new int [] {l};
		slots = new QualifiedValue [l];
		className = "[Lcom/garnetor/soap/QualifiedValue;";
	}

	/** Sets length of n-D array.
	 * Invalidates all contents.
	 */
	public void setDimensions (int [] dims) throws InvalidValueException {
		if (dims.length != dimCount)
			throw new InvalidValueException ("SOAP array has " + dimCount + " dimensions but only " + dims.length + " supplied");
		dimensions = dims;
		{
			StringBuffer sb = new StringBuffer ();
			for (int i = 0; i < dimCount; sb.append ('['), i++);
			sb.append ("Lcom/garnetor/soap/QualifiedValue;");
			className = sb.toString ();
		}
		slots = (Object []) java.lang.reflect.Array.newInstance (QualifiedValue.class, dimensions);
	}

	public int getDimensionCount () { return dimCount; }

	String getRealType () {
		StringBuffer sb = new StringBuffer (schema.name);
		sb.append ('[');
		sb.append (dimensions [0]);
		for (int i = 1; i < dimCount; i++) {
			sb.append (',');
			sb.append (dimensions [i]);
		}
		sb.append (']');
		return sb.toString ();
	}

	int [] readDims (String s) throws DemarshallException {
		try {
			int i = s.lastIndexOf ('[');
			int [] res = new int [dimCount];
			if (i != -1 && s.charAt (s.length () - 1) == ']') {
				int j, k;
				for (j = 0; j < dimCount - 1; j++) {
					k = s.indexOf (',', i + 1);
					if (k == -1)
						throw new DemarshallException ("Dimension separator ',' not found");
					res [j] = Integer.parseInt (s.substring (i + 1, k));
					i = k;
				}
				res [j] = Integer.parseInt (s.substring (i + 1, s.length () - 1));
				for (k = 0; k < dimCount; k++)
					if (res [k] < 0)
						throw new DemarshallException ("Negative array dimension or index");
					else if (res [k] > MAX_LENGTH)
						throw new DemarshallException ("Array dimension or index larger than " + MAX_LENGTH);
				return res;
			}
			throw new DemarshallException ("Dimensions not found in array type");
		}
		catch (NumberFormatException e) {
			throw new DemarshallException ("Cannot recognize array \"dimensions\"");
		}
	}

	void read (SOAPConstruct c) throws DemarshallException {
		if (dimCount == 1) {
			debug.debug ("Reading 1-D array");
			String s = c.getOffset ();
			int len = readDims (c.getType ().getType ()) [0],
				offset = (s == null) ? 0 : readDims (s) [0], i;
			if (len == 0) {
				debug.debug ("  array size unspecified");
				List l = new ArrayList ();
				for (c = c.getFirstConstruct (); c != null; c = c.getNextConstruct ()) {
					if (c.getPosition () != null)
						throw new DemarshallException ("Cannot demarshall arrays with SOAP-ENC:position if they have undetermined length");
					QualifiedValue qv = new QualifiedValue (method, subSchema, sr);
					qv.read (c);
					l.add (qv);
				}
				if (offset > Integer.MAX_VALUE - l.size ())
					throw new DemarshallException ("Array offset out of range");
				len = l.size () + offset;
				slots = new QualifiedValue [len];
				for (i = 0; i < l.size (); i++)
					((QualifiedValue []) slots) [i + offset] = (QualifiedValue) l.get (i);
			}
			else {
				debug.debug ("  array size specified: " + len);
				c = c.getFirstConstruct ();
				slots = new QualifiedValue [len];
				for (i = offset; i < len && c != null; i++, c = c.getNextConstruct ()) {
					QualifiedValue qv = new QualifiedValue (method, subSchema, sr);
					s = c.getPosition ();
					if (s != null) {
						int pos = readDims (s) [0];
						if (pos >= len)
							throw new DemarshallException ("SOAP-ENC:position out of array bounds");
						((QualifiedValue []) slots) [pos] = qv;
					}
					else
						((QualifiedValue []) slots) [i] = qv;
					qv.read (c);
				}
			}
			dimensions = new int [] {len};
			debug.debug ("  array size is " + len);
		} else
			debug.assert_ (false, "Array.read for n-D NOT IMPLEMENTED!!!");
	}

	void store (SOAPConstruct c) throws NoValueException {
		if (dimCount == 1) {
			debug.debug ("Storing 1-D array to construct");
			boolean needPos = false, offFound = false; int offset = 0, i;
			for (i = 0; i < slots.length; i++)
				if (((QualifiedValue []) slots) [i] == null) {
					if (offFound) {
						needPos = true;
						break;
					}
				}
				else
					if (! offFound) {
						offFound = true;
						offset = i;
					}
			debug.debug ("  array len=" + slots.length + " offset=" + offset + " positionAttr=" + needPos);
			if (offset != 0 && ! needPos)
			c.setOffset ("[" + offset + "]");
			for (i = offset; i < slots.length; i++)
				if (((QualifiedValue []) slots) [i] != null) {
					debug.debug ("  storing array slot " + i);
					SOAPConstruct sc = ((QualifiedValue []) slots) [i].store (c);
					if (needPos)
						sc.setPosition ("[" + i + "]");
				}
			debug.debug ("Array stored");
		}
		else
			debug.assert_ (false, "Array.store for n-D NOT IMPLEMENTED!!!");
	}

	public QualifiedValue getComponent () { return new QualifiedValue (method, subSchema, sr); }
	public QualifiedValue getBaseComponent () {
		QualifiedValue qv = getComponent ();
		return (qv.getKind () == QualifiedValue.KND_ARRAY) ? qv.getBaseComponent () : qv;
	}

	public QualifiedValue [] getSlots () { return (QualifiedValue []) slots; }
	public Object getMultiSlots () { return slots; }
	public QualifiedValue get (int index) { return ((QualifiedValue []) slots) [index]; }
	public QualifiedValue get (int [] indices) { return null; }
	public void get (Object [] data, int srcPos, int destPos, int length) throws NoValueException {
		QualifiedValue [] arr = (QualifiedValue []) slots;
		while (length != 0) {
			if (arr [srcPos] == null) {
				data [destPos] = null;
			}
			else {
				data [destPos] = arr [srcPos].getValue ();
			}
			length--; srcPos++; destPos++;
		}
	}

	public void put (int index, Object value) throws InvalidValueException {
		QualifiedValue q = ((QualifiedValue []) slots) [index];
		if (q == null) q = (((QualifiedValue []) slots) [index] = new QualifiedValue (method, subSchema, sr));
		q.setValue (value);
	}

	public void put (int [] indices, Object value) {}
	public void put (Object [] data, int srcPos, int destPos, int length, Object [] ud) throws InvalidValueException {
		QualifiedValue [] arr = (QualifiedValue []) slots;
		while (length != 0) {
			if (arr [destPos] == null) arr [destPos] = new QualifiedValue (method, subSchema, sr);
			arr [destPos].setValue (data [srcPos]);
			if (ud != null) arr [destPos].setUserData (ud [srcPos]);
			length--; srcPos++; destPos++;
		}
	}

	public void toSoap (int index, Object value, JavaMapper mapper, Map refMap, GenericAdaptor ga) throws AdaptorException {
		QualifiedValue q = (QualifiedValue) slots [index];
		if (q == null) slots [index] = q = new QualifiedValue (method, subSchema, sr);
		q.toSoap (value, mapper, refMap, ga);
	}

	public void toSoap (int [] indices, Object value, JavaMapper mapper, Map refMap, GenericAdaptor ga) throws AdaptorException {
		debug.assert_ (false, "Array.toSoap for n-D NOT IMPLEMENTED!!!");
	}

}
