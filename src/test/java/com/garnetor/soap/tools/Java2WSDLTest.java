/*
 * Generates a WSDL from test.Calc with Java2WSDL and checks that two runs give identical output.
 * It reads that WSDL back through Service to check the header and parameter layout, then builds
 * stubs with ServiceCompiler and calls the embedded server through them. A second test splits
 * calc.wsdl into a schema with no prefixes and a definitions file, joined by two imports, and
 * checks that both resolve.
 */
package com.garnetor.soap.tools;

import static org.junit.Assert.*;

import com.garnetor.soap.Method;
import com.garnetor.soap.Service;
import com.garnetor.soap.StubTest;
import com.garnetor.soap.TestServer;

import java.io.File;
import java.io.FileInputStream;

import org.junit.Test;

/** Java2WSDL's output as WSDLParser reads it, and WSDLParser on what WSDL 1.1 allows. */
public class Java2WSDLTest {

    static String read(File f) throws Exception {
        return new String(TestServer.read(new FileInputStream(f)), "UTF-8");
    }

    @Test
    public void generatedWsdlIsReadAsMeantAndServes() throws Throwable {
        // The adaptor maps /j to services/j.wsdl, port Calc and class test.Calc, which matches the
        // -u and -o given below, so the servlet serves the generated file once reconfigured.
        TestServer srv = new TestServer(TestServer.adaptor("/j", "/services/j.wsdl", "Calc", "test.Calc"));
        try {
            File dir = new File(srv.root, "j2w");
            File wsdl = new File(srv.root, "services/j.wsdl");
            File again = new File(dir, "again.wsdl");
            dir.mkdirs();
            // "urn:h:auth" is a header with a namespace and "plain" is one without, and the last
            // element is the output path, which is replaced for the second run.
            String[] args = { "urn:x", "test.Calc", "-u", srv.base + "/j", "-H", "urn:h:auth", "-H", "plain", "-o", wsdl.getPath() };
            Java2WSDL.main(args);
            args[args.length - 1] = again.getPath();
            Java2WSDL.main(args);
            // Both runs must produce the same text, so nothing in the output may vary from one run
            // to the next.
            assertEquals(read(wsdl), read(again));
            String text = read(wsdl);
            assertTrue(text, text.indexOf("<types") < text.indexOf("<message") && text.indexOf("base=\"soapenc:Array\"") > 0);

            Service svc = Service.getInstance(wsdl.getPath());
            Method m = svc.getMethod("Calc", "divmod", "");
            // The headers array holds name and namespace pairs: "urn:h:auth" is split at its last
            // colon into auth and urn:h, and "plain" has a null namespace.
            assertEquals("auth", m.getRequestHeaders()[0]);
            assertEquals("urn:h", m.getRequestHeaders()[1]);
            assertEquals("plain", m.getResponseHeaders()[2]);
            assertNull(m.getResponseHeaders()[3]);
            String order = "";
            for (int i = 0; i < m.getParams().length; i++) order += m.getParams()[i].getName() + " ";
            String el = m.getParams()[0].getName();
            // The element numbering is not fixed, so it is read from the first name, and the check
            // only needs consecutive names such as el4 el5 el6, which keep the order a, b, rem.
            int n = Integer.parseInt(el.substring(2));
            assertEquals("el" + n + " el" + (n + 1) + " el" + (n + 2) + " ", order);

            // The reconfig comes after the WSDL file exists, so the adaptor can load it.
            TestServer.send("GET", srv.base + "?action=reconfig", null, null, null);
            String gen = new File(dir, "gen").getPath();
            ServiceCompiler.main(new String[] { "-d", gen, "-p", "j2w", wsdl.getPath() });
            StubTest.compile(new File(gen, "j2w"));
            Object stub = Class.forName("j2w.Calc").newInstance();
            assertEquals(new Integer(7), StubTest.call(stub, "add", new Object[] { new Integer(3), new Integer(4) }));
            assertEquals("s", StubTest.call(stub, "echo", new Object[] { "s" }));
            assertEquals(new Integer(3), StubTest.call(stub, "sum", new Object[] { new int[] { 1, 2 } }));
            assertArrayEquals(new byte[] { 2, 1 }, (byte[]) StubTest.call(stub, "rev", new Object[] { new byte[] { 1, 2 } }));
            // ping returns nothing, but the server runs in this JVM, so the static field it sets
            // is visible here.
            StubTest.call(stub, "ping", new Object[] { "j" });
            assertEquals("j", test.Calc.pinged);
        } finally {
            srv.stop();
        }
    }

    @Test
    public void unprefixedTypesAndSeveralImportsResolve() throws Exception {
        String text = new String(TestServer.read(getClass().getResourceAsStream("/calc.wsdl")), "UTF-8");
        File dir = File.createTempFile("imports", "");
        dir.delete();
        // 13 is the length of "</xsd:schema>", so e falls just past the closing tag.
        int s = text.indexOf("<xsd:schema"), e = text.indexOf("</xsd:schema>") + 13;
        String head = text.substring(0, text.indexOf("<wsdl:types>"));
        // The namespace declarations are copied from the definitions start tag, from xmlns:wsdl up
        // to its closing bracket, so the schema keeps the same prefixes.
        String decls = head.substring(head.indexOf("xmlns:wsdl"), head.lastIndexOf('>'));
        // The 2000/10 XMLSchema becomes the default namespace and the xsd: prefixes are dropped,
        // so types such as int must resolve unprefixed.
        String schema = text.substring(s, e).replaceFirst("<xsd:schema", "<schema xmlns=\"http://www.w3.org/2000/10/XMLSchema\" " + decls)
            .replaceAll("xsd:(schema|complexType|sequence|element)", "$1").replaceAll("type=\"xsd:int\"", "type=\"int\"");
        TestServer.write(new File(dir, "types.xsd"), schema);
        // 13 is also the length of "</wsdl:types>", so the definitions keep everything except the
        // types section.
        TestServer.write(new File(dir, "defs.wsdl"), text.substring(0, text.indexOf("<wsdl:types>")) + text.substring(text.indexOf("</wsdl:types>") + 13));
        // Both imports share the namespace urn:calc, one pointing at the schema and one at the
        // definitions.
        TestServer.write(new File(dir, "main.wsdl"), "<definitions targetNamespace=\"urn:calc\" xmlns=\"http://schemas.xmlsoap.org/wsdl/\">"
            + "<import namespace=\"urn:calc\" location=\"types.xsd\"/><import namespace=\"urn:calc\" location=\"defs.wsdl\"/></definitions>");
        Service svc = Service.getInstance(new File(dir, "main.wsdl").getPath());
        Method m = svc.getMethod("CalcPort", "move", "urn:calc#move");
        assertEquals("int", m.getParams()[1].getBaseType());
        assertEquals("Point", m.getParams()[0].getType());
    }
}
