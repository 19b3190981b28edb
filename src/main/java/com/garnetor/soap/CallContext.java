package com.garnetor.soap;

import java.util.Hashtable;

/**
 * Holds the call information which may be useful inside your web service. It is
 * thread-safe and allows different subsystems of your web service to share common
 * data.
 */
public class CallContext {

	/**
	 * The key for obtaining the server URI from the hash table that call context is
	 * being stored in CallContext.get ().
	 */
	public static final String SERVER_LOCATION_URI = "Server.Location_URI";

	/**
	 * Stores data for each thread.
	 */
	private static ThreadLocal data = new ThreadLocal() {
		protected Object initialValue() {
			return new Hashtable();
		}
	};

	/**
	 * Only static methods
	 */
	private CallContext() { }


	/**
	 * Obtains call context from the adapter (or other part
	 * of the system) - this object stores all the additional information
	 * available for the web service implementation, such as calling client
	 * security info.
	 * <p>
	 * Thread-safe
	 * <p>
	 * For the web service implementation, the calling thread is the same
	 * as the one that invoked the method.
	 * <p>
	 * Adaptor is responsible for filling this object before passing
	 * control to the application classes.
	 * @return context set by the adaptor.
	 */
	public static Hashtable get () {
		return (Hashtable)data.get();
	}
	
	/**
	 * Sets the call context for this particular thread.
	 *
	 * @param ctxt The context to set. If this is null, nothing is done.
	 */
	public static void set (Hashtable ctxt) {
		if (ctxt != null) {
			data.set(ctxt);
		}
	}
	
	/**
	 * Resets the call context for this particular thread.
	 * This method does not store a new call context, instead
	 * it clears out any existing call context.
	 */
	public static void reset () {
		((Hashtable)data.get()).clear();
	}
}
