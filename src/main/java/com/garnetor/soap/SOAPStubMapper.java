package com.garnetor.soap;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The mapper of generated stubs: XML names become the Java identifiers that ServiceCompiler
 * writes for helper classes and their fields.
 */
public class SOAPStubMapper extends JavaMapper {
    private static Set keywords = new HashSet(Arrays.asList(new String[] {
        "abstract", "assert", "boolean", "break", "byte", "case", "catch", "char", "class", "const",
        "continue", "default", "do", "double", "else", "enum", "extends", "final", "finally", "float",
        "for", "goto", "if", "implements", "import", "instanceof", "int", "interface", "long", "native",
        "new", "package", "private", "protected", "public", "return", "short", "static", "strictfp",
        "super", "switch", "synchronized", "this", "throw", "throws", "transient", "try", "void",
        "volatile", "while", "true", "false", "null" }));

    /**
     * Characters that cannot stand in a Java identifier become '_', a leading digit gets a '_'
     * before it, and a keyword gets one after it.
     */
    public String mapName(String name) {
        if (name == null || name.length() == 0) return "_";
        StringBuffer buf = new StringBuffer();
        if (!Character.isJavaIdentifierStart(name.charAt(0))) buf.append('_');
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            buf.append(Character.isJavaIdentifierPart(c) ? c : '_');
        }
        if (keywords.contains(buf.toString())) buf.append('_');
        return buf.toString();
    }
}
