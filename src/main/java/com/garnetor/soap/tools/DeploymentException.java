package com.garnetor.soap.tools;

/**
 * Thrown by DeploymentTool when a service cannot be deployed or undeployed.
 */
public class DeploymentException extends Exception {
	public DeploymentException (String msg) {
		super(msg);
	}
}
