/*
 * Builds source text for generated C and Java code: method descriptors for C, Java statements that
 * rebuild a Method and its CrunchedSchema at runtime, quoted and line-split string literals, and a
 * reflective list of a class's settable properties. The Java path runs serializeJava for the
 * method, then serializeJava for the schema, and then the member and type helpers recursively.
 * Those helpers share a map from each schema Type to the generated variable that holds it, along
 * with a running counter for fresh variable names. Every emitted literal goes through quoteString,
 * and long text is split by multiLineString.
 */
package com.garnetor.soap.tools;

import com.garnetor.dom.DOM;
import com.garnetor.dom.DOMWriter;
import com.garnetor.soap.CrunchedSchema;
import com.garnetor.soap.Method;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.log4j.Category;
import org.w3c.dom.Element;

class CompilerUtils {
    /**
     * Used only to log introspection failures in getAvailableFields.
     */
    private static Category debug = Category.getInstance("SOAP.CompUtils");

    /**
     * Emits the fields of a C method description: quoted name, quoted port name, the fixed
     * symbol methodInfoAddresses, the quoted SOAP action and the method's schema as XML. Each but
     * the last is followed by a comma, a newline and indent.
     */
    public static String serializeC(Method method, String indent) {
        StringBuffer out = new StringBuffer("");
        out.append('"');
        out.append(method.getName());
        out.append("\",\n");
        out.append(indent);
        out.append('"');
        out.append(method.getPortName());
        out.append("\",\n");
        out.append(indent);
        out.append("methodInfoAddresses,\n");
        out.append(indent);
        // The SOAP action goes through quoteString, so a null action is emitted as the bare token
        // null and quotes or backslashes are escaped; the name and port name above are written
        // without escaping.
        out.append(quoteString(method.getSOAPAction()));
        out.append(",\n");
        out.append(indent);
        // the schema in its XML form (see CrunchedSchema), as adjacent string literals
        Element el = DOM.newDocument().createElement(method.getName());
        method.getMethodSchema().store(el);
        out.append(multiLineString(indent, "", DOMWriter.toString(el)));
        return out.toString();
    }

    /**
     * The schema block comes first, so the schema variable is assigned before the Method
     * constructor uses it. When addressesVar is null, the addresses are inlined as an array
     * literal, for example m = new Method("add", "P", (new String[]{"a"}), "act", s); extraArgs is
     * appended verbatim after the schema variable, so it must be empty or begin with a comma.
     */
    public static String serializeJava(String methodVar, Method method, String addressesVar, String schemaVar, String indent, String extraArgs) {
        StringBuffer out = new StringBuffer("");
        out.append(serializeJava(schemaVar, method.getMethodSchema(), indent));
        out.append(indent);
        out.append(methodVar);
        out.append(" = new Method(");
        out.append('"');
        out.append(method.getName());
        out.append("\", ");
        out.append('"');
        out.append(method.getPortName());
        out.append("\", ");
        if (addressesVar == null) {
            out.append("(new String[]");
            out.append(serializeStringArray(method.getAddresses()));
            out.append(')');
        } else {
            out.append(addressesVar);
        }

        out.append(", ");
        out.append(quoteString(method.getSOAPAction()));
        out.append(", ");
        out.append(schemaVar);
        out.append(extraArgs);
        out.append(");\n");
        return out.toString();
    }

    /**
     * Wraps all statements in if (schemaVar == null) { ... }, so the generated code builds the
     * schema only the first time it runs. Inside, it emits the constructor, the request and
     * response headers, one shared member variable, the faults and then the parameters.
     */
    public static String serializeJava(String schemaVar, CrunchedSchema schema, String indent) {
        StringBuffer out = new StringBuffer();
        out.append(indent);
        out.append("if (");
        out.append(schemaVar);
        out.append(" == null) {\n");
        String innerIndent = indent + "    ";
        out.append(innerIndent);
        out.append(schemaVar);
        out.append(" = new CrunchedSchema(");
        out.append(quoteString(schema.reqName));
        out.append(", ");
        out.append(quoteString(schema.reqURI));
        out.append(",\n");
        out.append(innerIndent);
        out.append("        ");
        out.append(quoteString(schema.respName));
        out.append(", ");
        out.append(quoteString(schema.respURI));
        out.append(");\n");

        // header lists hold alternating name and namespace entries
        String header;
        String headerNamespace;
        for (Iterator reqIt = schema.reqHeaders.iterator(); reqIt.hasNext(); ) {
            header = (String) reqIt.next();
            // Two next() calls per pass read one name and its namespace; a list with an odd number
            // of entries would make the second call throw NoSuchElementException.
            headerNamespace = (String) reqIt.next();
            out.append(innerIndent);
            out.append(schemaVar);
            out.append(".addHeader(");
            out.append(schemaVar);
            out.append(".reqHeaders, ");
            out.append(quoteString(header));
            out.append(", ");
            out.append(quoteString(headerNamespace));
            out.append(");\n");
        }

        for (Iterator respIt = schema.respHeaders.iterator(); respIt.hasNext(); ) {
            header = (String) respIt.next();
            headerNamespace = (String) respIt.next();
            out.append(innerIndent);
            out.append(schemaVar);
            out.append(".addHeader(");
            out.append(schemaVar);
            out.append(".respHeaders, ");
            out.append(quoteString(header));
            out.append(", ");
            out.append(quoteString(headerNamespace));
            out.append(");\n");
        }

        // For schemaVar "s", every member is assigned to s_param in turn, and types are declared
        // as s_type_0, s_type_1 and so on.
        String memberVar = schemaVar + "_param";
        out.append(innerIndent);
        out.append("CrunchedSchema.Member ");
        out.append(memberVar);
        out.append(";\n");
        // types maps each Type object already emitted to its variable name, so a type reached
        // again gets an assignment instead of a second declaration; typeCount is the next unused
        // index.
        HashMap types = new HashMap();
        int typeCount = 0;

        CrunchedSchema.Member fault;
        for (Iterator faultIt = schema.getFaults().iterator(); faultIt.hasNext(); ) {
            fault = (CrunchedSchema.Member) faultIt.next();
            out.append(innerIndent);
            out.append(memberVar);
            out.append(" = ");
            out.append(schemaVar);
            out.append(".addFault(");
            out.append(quoteString(fault.name));
            out.append(", ");
            out.append(quoteString(fault.namespace));
            out.append(", null);\n");
            if (!types.containsKey(fault.type)) {
                // The new type is named with the current count and the call receives count + 1;
                // the value it returns is the next free index after any nested types it declared.
                typeCount = serializeJavaCrunchedSchemaType(schemaVar, memberVar, schemaVar + "_type_" + typeCount, typeCount + 1, fault.type, types, innerIndent, out);
            } else {
                out.append(innerIndent);
                out.append(memberVar);
                out.append(".type = ");
                out.append(types.get(fault.type));
                out.append(";\n");
            }
        }

        for (Iterator paramIt = schema.getParamsList().iterator(); paramIt.hasNext(); ) {
            // Parameters are added to the schema's main type, and typeCount is threaded through
            // each call so names stay unique across faults and parameters.
            typeCount = serializeJavaCrunchedSchemaMember(schemaVar, schemaVar + ".mainType", typeCount, memberVar, (CrunchedSchema.Member) paramIt.next(), types, innerIndent, out);
        }

        out.append(indent);
        out.append("}\n");
        return out.toString();
    }

    /**
     * Emits typeVar.addMember(name, namespace, null, (short)dir, nullable, ref) and then gives the
     * member its type, either by declaring a new one or by reusing the variable already recorded
     * in types. It returns the updated counter.
     */
    private static int serializeJavaCrunchedSchemaMember(String schemaVar, String typeVar, int typeCount, String memberVar, CrunchedSchema.Member member, Map types, String indent, StringBuffer out) {
        out.append(indent);
        out.append(memberVar);
        out.append(" = ");
        out.append(typeVar);
        out.append(".addMember(");
        out.append(member.name == null ? "null" : quoteString(member.name));
        out.append(", ");
        out.append(member.namespace == null ? "null" : quoteString(member.namespace));
        out.append(", null, ");
        out.append("(short)");
        out.append(String.valueOf(member.dir));
        out.append(", ");
        out.append(String.valueOf(member.nullable));
        out.append(", ");
        out.append(String.valueOf(member.ref));
        out.append(");\n");
        if (!types.containsKey(member.type)) {
            typeCount = serializeJavaCrunchedSchemaType(schemaVar, memberVar, schemaVar + "_type_" + typeCount, typeCount + 1, member.type, types, indent, out);
        } else {
            out.append(indent);
            out.append(memberVar);
            out.append(".type = ");
            out.append(types.get(member.type));
            out.append(";\n");
        }

        return typeCount;
    }

    /**
     * Emits memberVar.setType(...) into a new variable before the loop recurses into the type's
     * members. This order matters because the nested members reuse and overwrite memberVar.
     */
    private static int serializeJavaCrunchedSchemaType(String schemaVar, String memberVar, String typeVar, int typeCount, CrunchedSchema.Type type, Map types, String indent, StringBuffer out) {
        // The type is registered before its members are walked, so a type that contains itself
        // ends the recursion. For example, if type T has a member of type T, the inner member
        // emits s_param.type = s_type_0; instead of recursing again.
        types.put(type, typeVar);
        out.append(indent);
        out.append("CrunchedSchema.Type ");
        out.append(typeVar);
        out.append(" = ");
        out.append(memberVar);
        out.append(".setType(");
        out.append(type.name == null ? "null" : quoteString(type.name));
        out.append(", ");
        out.append(type.namespace == null ? "null" : quoteString(type.namespace));
        out.append(", ");
        out.append(type.base == null ? "null" : quoteString(type.base));
        out.append(", ");
        out.append("(short)");
        out.append(String.valueOf(type.kind));
        out.append(", ");
        out.append(String.valueOf(type.dims));
        out.append(");\n");

        for (Iterator memberIt = type.getMembersList().iterator(); memberIt.hasNext(); ) {
            typeCount = serializeJavaCrunchedSchemaMember(schemaVar, typeVar, typeCount, memberVar, (CrunchedSchema.Member) memberIt.next(), types, indent, out);
        }

        return typeCount;
    }

    /**
     * Produces a brace-enclosed Java initializer such as {"a", "b"}; an empty array gives {}, and
     * null elements appear as null.
     */
    public static String serializeStringArray(String[] values) {
        StringBuffer out = new StringBuffer("{");

        for (int i = 0; i < values.length; ++i) {
            out.append(quoteString(values[i]));
            if (i < values.length - 1) {
                out.append(", ");
            }
        }

        out.append("}");
        return out.toString();
    }

    // Returns a Java string literal, escaping '"' and '\\'
    public static String quoteString(String value) {
        if (value == null) {
            return "null";
        } else {
            // Each pass escapes whichever of the two characters comes first and then searches
            // again from after it; no other characters are escaped.
            int quotePos = value.indexOf('"');
            int slashPos = value.indexOf('\\');

            int pos;
            for (; quotePos >= 0 || slashPos >= 0; quotePos = value.indexOf('"', pos), slashPos = value.indexOf('\\', pos)) {
                if (slashPos >= 0 && (quotePos >= slashPos || quotePos < 0)) {
                    pos = slashPos;
                } else {
                    pos = quotePos;
                }

                value = value.substring(0, pos) + '\\' + value.substring(pos);
                // Skipping two positions steps over the inserted backslash and the escaped
                // character, so nothing is escaped twice. For a"b\, the first pass gives a\"b\ and
                // the second gives a\"b\\, which returns "a\"b\\".
                pos += 2;
            }

            return "\"" + value + "\"";
        }
    }

    /**
     * Cuts text into quoted literals of at least 70 characters each, except the last. Each literal
     * after the first starts with indent, and each literal before the last is followed by merger
     * and a newline. Empty text yields an empty result with no literal at all.
     */
    public static String multiLineString(String indent, String merger, String text) {
        int length = text.length();
        StringBuffer out = new StringBuffer();

        int end;
        for (int start = 0; start < length; start = end) {
            if (start != 0) {
                out.append(indent);
            }

            // break after about 70 characters, but not inside a word
            for (end = start + 70; end < length && Character.isLetterOrDigit(text.charAt(end)); ++end) {
                ;
            }

            // start + 70 passes length only when the text left is shorter than 70 characters and
            // the scan loop never ran, so the clamp makes that last piece end at the text's end.
            if (end > length) {
                end = length;
            }

            out.append(quoteString(text.substring(start, end)));
            // When the extension runs to the end, for example 75 letters with no break, the text
            // stays one literal and no merger is added.
            if (end < length) {
                out.append(merger);
                out.append('\n');
            }
        }

        return out.toString();
    }

    /**
     * Returns a flat list of alternating String names and Class types. Bean properties with both a
     * getter and a setter come first, then public non-final fields that share no name with any
     * bean property. If introspection fails, only fields are listed.
     */
    public static List getAvailableFields(Class clazz) {
        ArrayList result = new ArrayList();
        Field[] fields = clazz.getFields();
        PropertyDescriptor[] properties;
        try {
            BeanInfo beanInfo = Introspector.getBeanInfo(clazz);
            properties = beanInfo.getPropertyDescriptors();
        } catch (IntrospectionException e) {
            debug.debug("IntrospectionException when reading fields of " + clazz.getName());
            properties = new PropertyDescriptor[0];
        }

        int i;
        int j;
        for (i = 0; i < properties.length; ++i) {
            String name = properties[i].getName();

            // a public field shadowed by a bean property is not listed twice
            for (j = 0; j < fields.length; ++j) {
                if (fields[j] != null && fields[j].getName().equals(name)) {
                    // The field is cleared before the accessor check, so a public field that
                    // shares its name with a read-only property is left out entirely.
                    fields[j] = null;
                    break;
                }
            }

            // Properties need both accessors; the Introspector's read-only class property is
            // dropped here.
            if (properties[i].getWriteMethod() != null && properties[i].getReadMethod() != null) {
                result.add(name);
                result.add(properties[i].getPropertyType());
            }
        }

        for (i = 0; i < fields.length; ++i) {
            // Final fields are skipped because they cannot be assigned.
            if (fields[i] != null && !Modifier.isFinal(fields[i].getModifiers())) {
                result.add(fields[i].getName());
                result.add(fields[i].getType());
            }
        }

        return result;
    }
}
