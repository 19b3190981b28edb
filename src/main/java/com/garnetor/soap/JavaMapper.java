package com.garnetor.soap;

import org.w3c.dom.Element;

/**
 * This class manages mapping of XML Schema qualified names and
 * types to Java names and types. You can extend this class and provide
 * your own mapping.
 * @see Method
 */
public class JavaMapper {

    /**
     * Return java equivalent for any qualified value.
     * This default implementation returns the same name as provided in parameter.
     */
    public String mapName(String name) {
    	return name;
    }

    /**
     * This method defines deserialized class for any qualified value kind.
     * You must override it if you want to customize it. For primitive kinds
     * it returns the primitive type (null when a component class is requested),
     * for arrays an array class of the mapped component, otherwise null.
     * @param qv Informations about class we want to map.
     * @param compType When mapping to Class, this parameter says, if we want to use
     * class directly, or if we need component class of Array.
     */
    public Class mapToClass(QualifiedValue qv, boolean compType) {
        // A primitive goes through primitiveType, an array maps its component, and any other kind
        // maps to null.
        switch (qv.getKind()) {
            case QualifiedValue.KND_PRIMIT:
                // Because a primitive gives null as a component, an array of primitives maps to null
                // as a whole.
                if (compType) {
					return null;
				}
				return qv.primitiveType(compType);
            case QualifiedValue.KND_ARRAY:
                QualifiedValue c = qv.getComponent();
                Class clazz = mapToClass(c, true);
                if (clazz != null) {
					// Builds an array with one zero-length dimension per entry of the int array,
					// only to take its class. For example, component int with 2 dimensions gives
					// int[][].
					return java.lang.reflect.Array.newInstance(clazz, new int[qv.getDimensionCount()]).getClass();
				}
				return clazz;
            default:
                return null;
        }
    }

    public void configure(Element config) throws AdaptorException {
    }
}
