/*
 * Base class for SOAP client stubs. It holds an endpoint address and a SOAPAction, swaps a
 * per-thread call context in around a call, and caches stub instances. Subclasses register a class
 * under an interface ID through registerStub. getStub then creates one instance per interface,
 * address and action, and returns that same instance on later calls. _switchCallContext must be
 * paired with a later _restoreCallContext on the same thread.
 */
package com.garnetor.soap;

import com.garnetor.debug.DebugSystem;

import java.util.Hashtable;

import org.log4j.Category;

public abstract class SOAPStub {
  private static Category debug =  Category.getInstance( "SOAP.Stub" );
  
  protected String address = null;
  protected String soapAction = null;
  public boolean useBuiltinAddresses = true;
  
  public String getAddress () {
    return address;
  }
  
  /**
   * The field is static, so all stubs on one thread share this context, and each thread starts
   * with its own empty Hashtable.
   */
  private static ThreadLocal contextHashtable = new ThreadLocal () {
    protected Object initialValue () {
      return new Hashtable ();
    }
  };
  
  /**
   * The caller's context while a call runs, kept per thread as the contexts are.
   */
  protected ThreadLocal savedMap = new ThreadLocal ();
  
  /**
   * The null check makes a second switch before a restore a no-op, so the first saved caller
   * context is kept.
   */
  protected void _switchCallContext () {
    if (savedMap.get () == null) {
      savedMap.set (CallContext.get ());
      CallContext.set ((Hashtable) contextHashtable.get ());
    }
  }
  
  /**
   * Writes the current CallContext back as this thread's stub context, so changes made during the
   * call persist. Clearing savedMap lets the next switch take effect.
   */
  protected void _restoreCallContext () {
    if (savedMap.get () != null) {
      contextHashtable.set (CallContext.get ());
      CallContext.set ((Hashtable) savedMap.get ());
    }
    savedMap.set (null);
  }
  
  public void setCallContext (Hashtable map) {
    contextHashtable.set (map);
  }
  
  public Hashtable getCallContext () {
    return (Hashtable) contextHashtable.get ();
  }
  
  public void setAddress (String addr) {
    address = addr;
  }
  
  public String getSOAPAction () {
    return soapAction;
  }

  public void setSOAPAction (String action) {
    soapAction = action;
  }
  
  public final static Wrapper wrap (Object obj) { 
    return new Wrapper (obj);
  }
  
  public static final class Wrapper {
    public Object val;
    
    public Wrapper (Object obj) {
      val = obj;
    }
    
    public void set (Object obj) {
      val = obj;
    }
  }
  
  public abstract String getID ();
  
  private static Hashtable childrenRegistry = new Hashtable ();
  private static Hashtable activeChildrenRegistry = new Hashtable ();
  
  public static SOAPStub getStub ( String interfaceID, String address, String soapAction ) throws AdaptorException {
    debug.debug ( "action: " + soapAction );
    // The cache key joins the three values with '*'. For example, "I", "addr" and "act" give
    // "I*addr*act", and a null address becomes "null" in the key.
    String activeChildID = interfaceID + "*" + address  + "*" + soapAction;
    if ( activeChildrenRegistry.containsKey ( activeChildID ) ) {
      return (SOAPStub) activeChildrenRegistry.get ( activeChildID );
    } else {
      Class stubClass = (Class) childrenRegistry.get ( interfaceID );
      SOAPStub newStub = (SOAPStub) QualifiedValue.createInstance( stubClass );
      newStub.setAddress ( address );
      debug.debug ( "setting action" );
      newStub.setSOAPAction ( soapAction );
      activeChildrenRegistry.put ( activeChildID, newStub );
      return newStub;
    }
  }

  /**
   * A later registration under the same ID replaces the class, but stubs already cached keep the
   * old one.
   */
  protected static void registerStub ( String interfaceID, Class clazz ) {
    childrenRegistry.put ( interfaceID, clazz );
  }

  static {
    DebugSystem.configure ();
  }
}
