package com.garnetor.soap.ia;

import com.garnetor.dom.DOM;
import com.garnetor.soap.AdaptorException;
import com.garnetor.soap.Constants;
import com.garnetor.soap.GenericAdaptor;
import com.garnetor.soap.ImplementationAdaptor;
import com.garnetor.soap.JavaMapper;
import com.garnetor.soap.Method;
import com.garnetor.soap.QualifiedValue;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.log4j.Category;
import org.w3c.dom.Element;

/**
 * A class implementing RPC model by performing a call directly to a Java class
 *
 */
public class Reflection implements ImplementationAdaptor {
	private static Category debug = Category.getInstance("SOAP.IA.Reflection");

	private JavaMapper   mapper;
	private Map       registry;
	private Map reverseRegistry;
	private Map reverseIDRegistry;

	private GenericAdaptor ga=null;

	public Reflection() {
		registry = new HashMap();
		reverseRegistry = new HashMap();
		reverseIDRegistry = new HashMap();
		mapper = new JavaReflectionMapper();
	}

	static int instanceCount = 0;

	public synchronized GenericAdaptor.StringPair adaptsObject(Object o, GenericAdaptor.StringPair pair) throws AdaptorException {
		if (pair == null)
			return null;
		if (reverseRegistry.containsKey(o)) {
			pair.uri = Constants.SOAPACTION_INTERFACE_URI+reverseRegistry.get(o);
			pair.id = (String)reverseIDRegistry.get(o);
			return pair;
		} else
			if (reverseRegistry.containsKey(o.getClass()))
			{
			String address = reverseRegistry.get(o.getClass())+"#_"+instanceCount++;
			pair.uri = Constants.SOAPACTION_INTERFACE_URI+address;
			pair.id = (String)reverseIDRegistry.get(o.getClass());
			activateAddress(address, pair.id, o);
			return pair;
			}
			else
			return null;
	}

	public synchronized void unregister(Object what) {
		if (reverseRegistry.containsKey(what)) {
			registry.remove(reverseRegistry.get(what));
			reverseRegistry.remove(what);
			reverseIDRegistry.remove(what);
		}
	}

	public void activateAddress(String address, String interfaceID)
		throws AdaptorException {
		activateAddress(address, interfaceID, null);
	}

	private void activateAddress(String address, String interfaceID, Object obj)
		throws AdaptorException {
		int idx;
		String clName;

		idx = address.indexOf('#');
		if (idx == -1) {
			clName = address;
		} else {
			clName = address.substring(0, idx);
		}
		// if instance doesnt exist, create it (or use the given object) and bind it
		Object instance = lookup(address);
		if (instance == null) {
			if (null==obj) {
				Class clazz = QualifiedValue.getSystemClass(clName);
				instance = QualifiedValue.createInstance(clazz);
				bind(address, interfaceID, instance);
			}
			else
				bind(address, interfaceID, obj);
		}
	}

	public Object getTargetInstance(String address) {
		return lookup(address);
	}

	/**
	 * After getting the request, it transforms it
	 * to the reflection model and executes (or triggers exception generation in case of error)
	 * @param method the Method to be executed. It contains all important information about request
	 * and is used to indicate response and/or fault as well
	 * @param address the address ( object binding ) of the target instance
	 */
	public void handleRequest(Method method, String address) throws Exception {
		QualifiedValue[] paramSoap = method.getParams();
		Object[] paramRefl = new Object[paramSoap.length];
		Class[] paramType = new Class[paramSoap.length];
		String metName = method.getRequestName();

		debug.debug("Handling request directed to method '"+metName+"', "+
			"address is '"+address+"'");

		Object instance = lookup(address);
		if (instance == null) {
			throw new AdaptorException("Instance '"+address+"' doesn't exist.");
		}

		Class clazz = instance.getClass();
		debug.debug("Target object/class found, looking for available methods");
		Vector metVector = new Vector();
		java.lang.reflect.Method[] mtdArr;
		try {
			mtdArr = clazz.getMethods();
		} catch (SecurityException e) {
			throw new AdaptorException("SecurityException when getting " +
				"method "+metName+" of "+clazz.getName());
		}
		for (int i = 0; i < mtdArr.length; i++)
			if (mtdArr[i].getName().equals(metName) &&
				mtdArr[i].getParameterTypes().length == paramSoap.length)
				metVector.add(mtdArr[i]);

		debug.debug("Found "+metVector.size()+" possible methods, now estimate parameter types");

		// We don't expect all instances of each received object to be of the exact class.
		// If it is an instance of a child class, it must still match a parameter of the parent type.
		for (int i = 0; i < paramSoap.length; i++) {
			Class pType = mapper.mapToClass(paramSoap[i], false);
			if (pType != null) {
				for (int j = 0; j < metVector.size(); j++) {
					Class parType;
					parType = ((java.lang.reflect.Method)(metVector.elementAt(j))).getParameterTypes()[i];
					if (!parType.isAssignableFrom(pType) &&
						!(parType == Boolean.TYPE && pType == Boolean.class) &&
						!(parType == Byte.TYPE && pType == Byte.class) &&
						!(parType == Double.TYPE && pType == Double.class) &&
						!(parType == Float.TYPE && pType == Float.class) &&
						!(parType == Integer.TYPE && pType == Integer.class) &&
						!(parType == Long.TYPE && pType == Long.class) &&
						!(parType == Short.TYPE && pType == Short.class)) {
						debug.debug("Removing method "+metVector.elementAt(j)+", "+i+"-th parameter "+
							"differs: "+pType);
						metVector.remove(j);
						j--;
					}
				}
			}
			paramType[i] = pType;
		}

		debug.debug("Remained "+metVector.size()+" methods");

		if (metVector.size() != 1)
			// Not exactly one suitable method
			throw new AdaptorException("No suitable method found: "+metName+
				" in class "+clazz.getName()+" (found "+metVector.size()+" methods)");

		debug.debug("Preparing parameters for method call");
		// Prepare parameters
		java.lang.reflect.Method mtd = (java.lang.reflect.Method)(metVector.elementAt(0));
		debug.debug("Will call '"+mtd+"'");
		Class[] parTypes = mtd.getParameterTypes();
		for (int i = 0; i < paramSoap.length; i++) {
			if (paramType[i] == null) {
				paramType[i] = parTypes[i];
			}
			if (paramSoap[i].getDirection() == QualifiedValue.DIR_OUT) {
				debug.debug(i+"-th parameter, type="+paramType[i].getName()+" is \"output\" only");
				paramRefl[i] = QualifiedValue.createInstance(paramType[i]);
			} else {
				debug.debug("Reading "+i+"-th parameter, type="+paramType[i].getName());
				paramRefl[i] = paramSoap[i].toJava(paramType[i], mapper);
			}
		}

		// Let's call method
		debug.debug("Parameters prepared, invoking method");
		method.setResponse();
		Object retValue;
		try {
			retValue = invokeMethodOnObject( mtd, instance, paramRefl);
		} catch (IllegalArgumentException e) {
			debug.error("Invoking "+clazz.getName()+"."+metName, e);
			throw new AdaptorException("IllegalArgumentException when"+
				" invoking method "+metName+" in class "+clazz.getName());
		} catch (IllegalAccessException e) {
			debug.error("Invoking "+clazz.getName()+"."+metName, e);
			throw new AdaptorException("IllegalAccessException when"+
				" invoking method "+metName+" in class "+clazz.getName());
		} catch (NullPointerException e) {
			debug.error("Invoking "+clazz.getName()+"."+metName, e);
			throw new AdaptorException("NullPointerException when"+
				" invoking method "+metName+" in class "+clazz.getName());
		} catch (ExceptionInInitializerError e) {
			debug.error("Invoking "+clazz.getName()+"."+metName, e.getException());
			buildFault(method, e.getException());
			return;
		} catch (InvocationTargetException e) {
			debug.error("Invoking "+clazz.getName()+"."+metName, e.getTargetException());
			buildFault(method, e.getTargetException());
			return;
		}

		debug.debug("Returned from method invocation, storing return value(s)");
		Map refMap = new HashMap();
		QualifiedValue rv = method.getReturnValue();
		if (rv != null) {
			rv.toSoap(retValue, mapper, refMap,ga);
		}
		for (int i = 0; i < paramSoap.length; i++) {
			if (paramSoap[i].getDirection() == QualifiedValue.DIR_OUT ||
			 	paramSoap[i].getDirection() == QualifiedValue.DIR_BOTH) {
				debug.debug("Storing "+i+"-th parameter, type="+paramType[i].getName());
				paramSoap[i].toSoap(paramRefl[i], mapper, refMap,ga);
			}
		}
	}

	protected Object invokeMethodOnObject(java.lang.reflect.Method method, Object instance, Object[] params)
				throws	java.lang.IllegalArgumentException,
					java.lang.IllegalAccessException,
					java.lang.NullPointerException,
					java.lang.ExceptionInInitializerError,
					java.lang.reflect.InvocationTargetException {
		return method.invoke(instance, params);
	} 
		
	private void buildFault(Method method, Throwable e) {
		debug.debug("Returning SOAP fault with exception name");
		method.setFault("SOAP-ENV:Server",
			"Implementation thrown exception: "+
			e.getClass().getName()+": "+e.getMessage(),
			null, e);
	}

	/**
	 * Bind object to the registry
	 *
	 * @param name name for the objects
	 * @param id interface id of the object
	 * @param o object to bind
	 */
	public synchronized void bind(String name,String id,Object o) {
		int hashIndex;
		registry.put(name, o);
		reverseRegistry.put(o,name);
		reverseIDRegistry.put(o,id);
		if ( (hashIndex=name.indexOf("#"))>=0)
			name = name.substring(0,hashIndex);
		reverseRegistry.put(o.getClass(),name);
		reverseIDRegistry.put(o.getClass(),id);

		if ( o instanceof ReflectionReferencedInterface) {
			((ReflectionReferencedInterface)o).setUnregisterer(this);
		}
	}

	/**
	 * Lookup an object in registry with given name
	 *
	 * @param name name to lookup for
	 * @return the object found
	 */
	public synchronized Object lookup(String name) {
		return registry.get(name);
	}

	/**
	 * Remove and return object from the registry
	 *
	 * @param name name for the object to remove
	 * @return the bound object
	 */
	public synchronized Object unbind(String name) {
		Object retval=registry.remove(name);
		if  (reverseRegistry.containsKey(retval))
		{
			reverseRegistry.remove(retval);
			reverseIDRegistry.remove(retval);
		}
		return retval;

	} 

	/**
	 * Method declared by ImplementationAdaptor interface to configure
	 * the adaptor from the configuration file
	 *
	 * @param configPath path to configuration file
	 */
	public void configure(String configPath) throws AdaptorException {
		Element root;

		try {
			root = DOM.loadDocument(configPath, true).getDocumentElement();
		} catch (Exception e) {
			throw new AdaptorException("Error parsing '"+configPath+"':"+
				"  "+e.getMessage());
		}
		if (root == null || !root.getTagName().equals("reflectionIA")) {
			throw new AdaptorException("reflectionIA element not found "+
				"in "+configPath);
		}
		configure(root);
	}

	/**
	 * Method declared by ImplementationAdaptor interface to configure
	 * the adaptor from DOM element
	 *
	 * @param config element to configure itself from
	 */
	public synchronized void configure(Element config) throws AdaptorException {
		String mapperName = config.getAttribute("mapper");
		if (mapperName.length() != 0) {
			mapper = (JavaMapper)QualifiedValue.createInstance(QualifiedValue.getSystemClass(mapperName));
		} else {
			mapper = new JavaReflectionMapper();
		}
		mapper.configure(config);
	}

/**
 *	Stores the generic adaptor, which is passed on when converting
 * values to SOAP.
 *
 *	@param ga the generic adaptor employing this implementation adaptor.
 */
	public void setGA(GenericAdaptor ga) {
		this.ga=ga;
	}

}
