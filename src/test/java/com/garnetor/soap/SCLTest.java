/*
 * Runs the SCL path end to end. Java2SCL writes a contract for test.Plain into the server's
 * services directory, and listSchema shows how the parser reads it. ServiceCompiler turns it into
 * Java stubs that are compiled and called against the Jetty server, and SCLCompilerC writes C++
 * files. The reconfig GET comes after the contract is written so that the /plain adaptor is bound
 * to it, and the stubs must be compiled before Class.forName can load them.
 */
package com.garnetor.soap;

import static org.junit.Assert.*;

import com.garnetor.soap.tools.Java2SCL;
import com.garnetor.soap.tools.ServiceCompiler;

import java.io.File;

import org.junit.Test;

/** SCL contracts written by Java2SCL, read by the SCL parser through the programs and the server. */
public class SCLTest {

    @Test
    public void contractIsListedCompiledAndServed() throws Throwable {
        TestServer srv = new TestServer(TestServer.adaptor("/plain", "/services/plain.scl", "Plain", "test.Plain"));
        try {
            File scl = new File(srv.root, "services/plain.scl");
            Java2SCL.main(new String[] { "urn:x", "test.Plain", "-o", scl.getPath() });

            String list = TestServer.listSchema(scl.getPath());
            assertTrue(list, list.indexOf("METHOD='add'") > 0 && list.indexOf("METHOD='echo'") > 0 && list.indexOf("METHOD='ping'") > 0);
            // The listing gives each parameter its own indented line, and this check fixes the
            // exact spacing, flags and types for a return and two parameters.
            assertTrue(list, list.indexOf("[return] [referened] [nullable] type1 result@urn:x\n            [in] [referened] [nullable] type1 p0@urn:x\n            [in] type2 p1@urn:x") > 0);

            TestServer.send("GET", srv.base + "?action=reconfig", null, null, null);
            File gen = new File(srv.root, "gen");
            ServiceCompiler.main(new String[] { "-d", gen.getPath(), "-p", "scl", scl.getPath() });
            StubTest.compile(new File(gen, "scl"));
            SOAPStub stub = (SOAPStub) Class.forName("scl.Plain").newInstance();
            stub.setAddress(srv.base + "/plain");
            assertEquals(new Integer(5), StubTest.call(stub, "add", new Object[] { new Integer(2), new Integer(3) }));
            assertEquals("e", StubTest.call(stub, "echo", new Object[] { "e" }));
            // The argument is été, and 0xe9 is the code of its first char, so the char crosses the
            // wire as its number.
            assertEquals(new Integer(0xe9), StubTest.call(stub, "initial", new Object[] { "\u00e9t\u00e9" }));
            Object p = Class.forName("scl.Point").newInstance();
            p.getClass().getField("x").setInt(p, 1);
            Object moved = StubTest.call(stub, "move", new Object[] { p, new Integer(4) });
            assertEquals(new Integer(5), moved.getClass().getField("x").get(moved));
            StubTest.call(stub, "ping", new Object[] { "scl" });
            // ping returns nothing, so the static test.Plain.last, read in the same JVM, is the
            // only sign that the call arrived.
            assertEquals("scl", test.Plain.last);

            File cxx = new File(srv.root, "cxx");
            TestServer.run(cxx, "com.garnetor.soap.tools.SCLCompilerC", new String[] { scl.getPath() });
            // Only the presence of the three C++ files is checked, not what they contain.
            assertTrue(new File(cxx, "scl.cpp").exists() && new File(cxx, "sclIA.cpp").exists() && new File(cxx, "PlainImpl.cpp").exists());
        } finally {
            srv.stop();
        }
    }
}
