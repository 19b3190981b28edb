package com.garnetor.soap;

/**
 * Converts requests and handle them for a set of addresses
 */
public interface ImplementationAdaptor extends Unregisterer  {
  /**
       * Provides the ImplementationAdaptor with me!
       */
  void setGA ( GenericAdaptor p_ga );

  /**
       * Check if this object is handled by me
       * @param  obj  The object to test for
       * @param  pair The userobject for possible recognized identification
       * @return      The recognized ID for this interface or null if not recognized
       */
  GenericAdaptor.StringPair adaptsObject ( Object obj , GenericAdaptor.StringPair pair ) throws AdaptorException;

  /**
       * Activates an address, making it possible to call handleRequest on it
       * @param  address       String identification of the address
       * @param  interfaceName The name of the interface
       * @throws AdaptorException If this adaptor fails to utilize my specified interface with this address
       */
  void activateAddress ( String address , String interfaceName ) throws AdaptorException;

  /**
       * Gets a target instance for specified object
       * @param address String identification of the object
       * @return The target instance
       */
  Object getTargetInstance ( String address );

  /**
       * Invokes the given method on object with specified address
       * @param  method     The method, parameters already parsed, set the return values here
       * @param  address    String identification of the object
       * @throws Exception  Any exception in the application will be wrapped inside the SOAP fault
       */
  void handleRequest ( Method method , String address ) throws Exception;
}
