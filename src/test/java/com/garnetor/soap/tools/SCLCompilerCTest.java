/*
 * Runs SCLCompilerC in a child JVM on WSDL resources and inspects the C++ files it writes. The
 * checks match exact text, indentation and line breaks included, so a change in generated layout
 * fails them even when the code means the same.
 */
package com.garnetor.soap.tools;

import static org.junit.Assert.*;

import com.garnetor.soap.TestServer;

import java.io.File;
import java.io.FileInputStream;

import org.junit.Test;

/** SCLCompilerC's C++ text, for a WSDL whose two ports share a method name. */
public class SCLCompilerCTest {

    static String read(File dir, String name) throws Exception {
        return new String(TestServer.read(new FileInputStream(new File(dir, name))), "UTF-8");
    }

    static int count(String text, String what) {
        // The -1 limit keeps trailing empty pieces, so a match at the very end still counts:
        // "abab" split on "b" gives three pieces, which is two matches.
        return text.split(java.util.regex.Pattern.quote(what), -1).length - 1;
    }

    /** Runs SCLCompilerC in the directory on the resource, for the port if one is given. */
    static void compile(File dir, String resource, String port) throws Exception {
        // The resource is turned into a file path through its URI, so it must sit on disk and not
        // inside a jar.
        String wsdl = new File(SCLCompilerCTest.class.getResource(resource).toURI()).getPath();
        // An empty port compiles every port, and -u is passed in both cases.
        String[] args = port.length() == 0 ? new String[] { "-u", wsdl } : new String[] { "-u", "-p", port, wsdl };
        // The tool's printed output is ignored, since only the files it writes are checked.
        TestServer.run(dir, "com.garnetor.soap.tools.SCLCompilerC", args);
    }

    @Test
    public void writesCorrectCxx() throws Exception {
        File dir = File.createTempFile("cxx", "");
        dir.delete();
        compile(dir, "/twoports.wsdl", "");
        // One Impl file is expected for each port, One and Two.
        String[] files = { "scl.h", "scl.cpp", "sclIA.h", "sclIA.cpp", "sclStructs.h", "sclStructs.cpp", "OneImpl.cpp", "TwoImpl.cpp" };
        for (int i = 0; i < files.length; i++) assertTrue(files[i], new File(dir, files[i]).exists());

        String ia = read(dir, "sclIA.cpp");
        assertEquals(-1, ia.indexOf("equals(\"\""));
        // Both ports have divmod, so dispatch must also compare soapAction, and no comparison with
        // an empty string may appear.
        assertTrue(ia, ia.indexOf("if (msgName.equals(\"divmod\") &&\n            soapAction.equals(\"urn:two#divmod\")) {") > 0);

        assertTrue(ia, ia.indexOf("\"urn:two#divmod\",\n            \"<divmod><request name=\\\"divmod\\\"") > 0);
        assertTrue(ia.indexOf("</divmod>\");") > 0);

        String stub = read(dir, "scl.cpp");
        assertTrue(stub.indexOf("int One::_addresses_divmod_length = 1;") >= 0);
        assertTrue(stub.indexOf("int Two::_addresses_divmod_length = 1;") >= 0);
        // Each fragment occurs twice, once per port.
        assertEquals(2, count(stub, "if (!methodInfoAddressesInited) {"));
        assertEquals(2, count(stub, "methodInfoAddresses.push_back"));
        assertEquals(2, count(stub, "        } else\n            (*_rem) = **_tmp1;"));
        assertTrue(stub.indexOf("_stub_soapAction : \"urn:two#divmod\")") > 0);
    }

    @Test
    public void structuresAndNullsAreHeldAndFreedRight() throws Exception {
        File dir = File.createTempFile("cxx", "");
        dir.delete();
        compile(dir, "/structs.wsdl", "");
        String structs = read(dir, "sclStructs.h");
        // Item of urn:a and Item of urn:b are two structures
        assertTrue(structs, structs.indexOf("struct Item : ") > 0 && structs.indexOf("struct Struct0 : ") > 0);
        assertTrue(read(dir, "sclStructs.cpp").indexOf("void Item::putMembersInSet(AddrSet &victims) {\n    if (at != 0 &&\n") > 0);
        String stub = read(dir, "scl.cpp");
        // A null pointer parameter _n is sent as an empty SOAP_Value instead of being
        // dereferenced.
        assertTrue(stub, stub.indexOf("        if (_n == 0)\n            (*params)[1].setValue(SOAP_Value());\n        else\n"
            + "            (*params)[1].setValue(SOAP_Primitive(*_n));") > 0);
        assertTrue(stub, stub.indexOf("    delete params; params = 0;\n    for (VoidToSOAPValueHashMap::iterator it = ref.begin(); it!=ref.end(); it++)\n"
            + "        delete it->second;") > 0);

        // Rerunning in the same directory with -p A rewrites sclIA.cpp, which must then include
        // only AImpl.h and leave out "take".
        compile(dir, "/structs.wsdl", "A");
        String ia = read(dir, "sclIA.cpp");
        assertTrue(ia.indexOf("#include \"AImpl.h\"") > 0);
        assertEquals(-1, ia.indexOf("BImpl.h"));
        assertEquals(-1, ia.indexOf("\"take\""));
    }
}
