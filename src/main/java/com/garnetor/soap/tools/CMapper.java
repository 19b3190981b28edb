/*
 * Rewrites identifiers for generated C++ code by putting an underscore in front of any name that
 * is a C++ keyword or already starts with an underscore. Each instance builds its own
 * case-sensitive keyword set once in the constructor, and mapName only reads it afterwards.
 * Prefixing names that already begin with '_' keeps the mapping one-to-one: "class" becomes
 * "_class" and "_class" becomes "__class", so a renamed keyword can never collide with an
 * untouched input name.
 */
package com.garnetor.soap.tools;

import com.garnetor.soap.JavaMapper;

import java.util.HashSet;
import java.util.Set;

import org.log4j.Category;

class CMapper extends JavaMapper {
    private static Category debug = Category.getInstance("SOAP.Compiler");
    /**
     * Exact-match keyword set filled by the constructor and read by mapName; lookups are
     * case-sensitive, so "Class" is not treated as reserved.
     */
    private Set reserved = new HashSet();

    public CMapper() {
        reserved.add("asm");
        reserved.add("auto");
        reserved.add("bool");
        reserved.add("break");
        reserved.add("case");
        reserved.add("catch");
        reserved.add("char");
        reserved.add("class");
        reserved.add("const");
        reserved.add("const_cast");
        reserved.add("continue");
        reserved.add("default");
        reserved.add("delete");
        reserved.add("do");
        reserved.add("double");
        reserved.add("dynamic_cast");
        reserved.add("else");
        reserved.add("enum");
        reserved.add("explicit");
        reserved.add("extern");
        reserved.add("false");
        reserved.add("float");
        reserved.add("for");
        reserved.add("friend");
        reserved.add("goto");
        reserved.add("if");
        reserved.add("inline");
        reserved.add("int");
        reserved.add("long");
        reserved.add("mutable");
        reserved.add("namespace");
        reserved.add("new");
        reserved.add("operator");
        reserved.add("private");
        reserved.add("protected");
        reserved.add("public");
        reserved.add("register");
        reserved.add("reinterpret_cast");
        reserved.add("return");
        reserved.add("short");
        reserved.add("signed");
        reserved.add("sizeof");
        reserved.add("static");
        reserved.add("static_cast");
        reserved.add("struct");
        reserved.add("switch");
        reserved.add("template");
        reserved.add("this");
        reserved.add("throw");
        reserved.add("true");
        reserved.add("try");
        reserved.add("typedef");
        reserved.add("typeid");
        reserved.add("typename");
        reserved.add("union");
        reserved.add("unsigned");
        reserved.add("using");
        reserved.add("virtual");
        reserved.add("void");
        reserved.add("volatile");
        reserved.add("wchar_t");
        reserved.add("while");
    }

    /**
     * Returns the identifier unchanged unless it needs the prefix; an empty identifier passes
     * through because of the length check, while a null one fails on length().
     */
    public String mapName(String identifier) {
        // prefix names that start with '_' or clash with C++ keywords
        if (identifier.length() > 0 && (identifier.charAt(0) == '_' || this.reserved.contains(identifier))) {
            // Only one underscore is added, so "_x" becomes "__x" and "int" becomes "_int".
            identifier = "_" + identifier;
        }

        return identifier;
    }
}
