package com.garnetor.soap;

/**
 * Callback used to unregister an adaptor by its identifier.
 */
public interface Unregisterer {
   void unregister(Object adaptorId);
}
