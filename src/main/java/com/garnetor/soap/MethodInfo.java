/*
 * Plain holder for one method's identity, endpoints and schema; package-visible fields are
 * assigned in the constructor without checks.
 */
package com.garnetor.soap;

class MethodInfo {
    String[] addresses;
    CrunchedSchema schema;
    String soapAction;
    String portName;
    String methodName;

    MethodInfo(String name, String port, String[] addrs, String action, CrunchedSchema crunchedSchema) {
        addresses = addrs;
        schema = crunchedSchema;
        soapAction = action;
        portName = port;
        methodName = name;
    }
}
