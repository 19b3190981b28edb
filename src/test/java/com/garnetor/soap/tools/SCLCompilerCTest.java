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
        return text.split(java.util.regex.Pattern.quote(what), -1).length - 1;
    }

    @Test
    public void writesCorrectCxx() throws Exception {
        File dir = File.createTempFile("cxx", "");
        dir.delete();
        String wsdl = new File(SCLCompilerCTest.class.getResource("/twoports.wsdl").toURI()).getPath();
        TestServer.run(dir, "com.garnetor.soap.tools.SCLCompilerC", new String[] { "-u", wsdl });
        String[] files = { "scl.h", "scl.cpp", "sclIA.h", "sclIA.cpp", "sclStructs.h", "sclStructs.cpp", "OneImpl.cpp", "TwoImpl.cpp" };
        for (int i = 0; i < files.length; i++) assertTrue(files[i], new File(dir, files[i]).exists());

        String ia = read(dir, "sclIA.cpp");
        assertEquals(-1, ia.indexOf("equals(\"\""));
        assertTrue(ia, ia.indexOf("if (msgName.equals(\"divmod\") &&\n            soapAction.equals(\"urn:two#divmod\")) {") > 0);

        assertTrue(ia, ia.indexOf("\"urn:two#divmod\",\n            \"<divmod><request name=\\\"divmod\\\"") > 0);
        assertTrue(ia.indexOf("</divmod>\");") > 0);

        String stub = read(dir, "scl.cpp");
        assertTrue(stub.indexOf("int One::_addresses_divmod_length = 1;") >= 0);
        assertTrue(stub.indexOf("int Two::_addresses_divmod_length = 1;") >= 0);
        assertEquals(2, count(stub, "if (!methodInfoAddressesInited) {"));
        assertEquals(2, count(stub, "methodInfoAddresses.push_back"));
        assertEquals(2, count(stub, "        } else\n            (*_rem) = **_tmp1;"));
        assertTrue(stub.indexOf("_stub_soapAction : \"urn:two#divmod\")") > 0);
    }
}
