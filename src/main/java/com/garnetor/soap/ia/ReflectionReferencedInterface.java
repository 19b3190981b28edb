package com.garnetor.soap.ia;

import com.garnetor.soap.Unregisterer;

/**
 * If an interface is referenced by object, we will automatically unbind it if it is unregistered.
 */
public interface ReflectionReferencedInterface {
	public void setUnregisterer(Unregisterer u);
}
