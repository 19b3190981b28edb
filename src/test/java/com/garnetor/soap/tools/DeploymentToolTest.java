/*
 * Runs DeploymentTool in a child JVM from a work directory inside the test server's web
 * application. It then checks the files and dispatcher configuration the tool changed, and calls
 * the deployed service through the live servlet. Setup rewrites calc.wsdl's endpoint to the
 * server's chosen port and copies the headers and serializers files beside it. All tests share one
 * server and one configuration file, so the state one test leaves is seen by the next.
 */
package com.garnetor.soap.tools;

import static org.junit.Assert.*;

import com.garnetor.soap.Method;
import com.garnetor.soap.ServerTest;
import com.garnetor.soap.TestServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** DeploymentTool run as its users run it, against ServletDispatcher in Jetty. */
public class DeploymentToolTest {
    static TestServer srv;
    static File work;
    static final String TOOL = "com.garnetor.soap.tools.DeploymentTool";

    @BeforeClass
    public static void start() throws Exception {
        // The empty configuration means no service is deployed until the tool adds one.
        srv = new TestServer("");
        work = new File(srv.root, "client-work");
        String wsdl = new String(TestServer.read(DeploymentToolTest.class.getResourceAsStream("/calc.wsdl")), "UTF-8");
        TestServer.write(new File(work, "calc.wsdl"), wsdl.replaceAll("http://localhost:8080/soap/servlet/calc", srv.base + "/calc"));
        TestServer.copy("/headers.xml", new File(work, "headers.xml"));
        TestServer.copy("/serializers.xml", new File(work, "serializers.xml"));
    }

    @AfterClass
    public static void stop() throws Exception {
        srv.stop();
    }

    /**
     * The tool runs in work, so bare names such as calc.wsdl resolve there, and the result is its
     * combined stdout and stderr.
     */
    static String tool(String[] args) throws Exception {
        return TestServer.run(work, TOOL, args);
    }

    /**
     * The configuration is read fresh from disk on each call, so it shows what the tool last
     * wrote.
     */
    static String conf() throws Exception {
        return new String(TestServer.read(new FileInputStream(new File(srv.root, "WEB-INF/etc/ServletDispatcher.conf"))), "UTF-8");
    }

    /**
     * Builds add with 40 and 2 through ServerTest, sends it to url and converts the return value,
     * so a working deployment yields 42.
     */
    static Integer add(String url) throws Exception {
        Method m = ServerTest.method("add", new Object[] { new Integer(40), new Integer(2) });
        ServerTest.call(url, m, m.getMessage(null));
        return (Integer) m.getReturnValue().toJava(Integer.class, null);
    }

    @Test
    public void deployIntoTheDirectoryAndUndeploy() throws Exception {
        String dir = srv.root.getPath();
        assertEquals("Done", tool(new String[] { "-d", dir, "-a", "deploy", "-e", "headers.xml", "-S", "serializers.xml", "calc.wsdl", "CalcPort=test.Calc", "-u", "/calc" }).trim());
        assertTrue(new File(srv.root, "services/calc.wsdl").exists());
        assertTrue(new File(srv.root, "WEB-INF/classes/test/Calc.class").exists());
        String c = conf();
        assertTrue(c, c.indexOf("url=\"/calc\"") > 0 && c.indexOf("headers=") > 0 && c.indexOf("serializers=") > 0);
        // The tool only edits files, so the reconfig request is sent before the call that depends
        // on the new adaptor.
        TestServer.send("GET", srv.base + "?action=reconfig", null, null, null);
        assertEquals(new Integer(42), add(srv.base + "/calc"));

        assertTrue(tool(new String[] { "-d", dir, "-a", "deploy", "calc.wsdl", "CalcPort=test.Calc", "-u", "/calc" }).indexOf("Service already deployed") >= 0);
        // No Port=class pair is given, and with -p test the configuration names test.CalcPortImpl,
        // which is the package, then the port name, then Impl.
        tool(new String[] { "-d", dir, "-a", "deploy", "-p", "test", "calc.wsdl", "-u", "/guess" });
        assertTrue(conf().indexOf(">test.CalcPortImpl</service>") > 0);
        tool(new String[] { "-d", dir, "-a", "undeploy", "/guess" });
        // Undeploy is first keyed by url, and the last step below removes the service by its WSDL
        // file name instead.
        assertEquals("Service removed", tool(new String[] { "-d", dir, "-a", "undeploy", "/calc" }).trim());
        assertEquals(-1, conf().indexOf("/calc\""));
        assertTrue(tool(new String[] { "-d", dir, "-a", "undeploy", "/calc" }).indexOf("Service is not deployed") >= 0);
        tool(new String[] { "-d", dir, "-a", "deploy", "calc.wsdl", "CalcPort=test.Calc", "-u", "/calc" });
        assertEquals("Service removed", tool(new String[] { "-d", dir, "-a", "undeploy", "calc.wsdl" }).trim());
    }

    @Test
    public void mistakesAreReported() throws Exception {
        assertTrue(tool(new String[] { "-a", "deploy", "calc.wsdl", "CalcPort=test.Calc" }).indexOf("supply --dir or --output") >= 0);
        // Pointing -d at work instead of the web root must be reported with a "does not exist"
        // message.
        assertTrue(tool(new String[] { "-d", work.getPath(), "-a", "deploy", "calc.wsdl", "CalcPort=test.Calc" }).indexOf("does not exist") >= 0);
        // The message names the missing class with slashes, as test/Nope.
        assertTrue(tool(new String[] { "-d", srv.root.getPath(), "-a", "deploy", "calc.wsdl", "CalcPort=test.Nope", "-u", "/x" }).indexOf("test/Nope, not found") >= 0);
    }

    @Test
    public void archivePostedToTheServlet() throws Exception {
        // -o writes an archive into work instead of deploying into a directory.
        assertEquals("Done", tool(new String[] { "-a", "deploy", "-o", "calc.sar", "calc.wsdl", "CalcPort=test.Calc", "-u", "/calc2" }).trim());
        byte[] sar = TestServer.read(new FileInputStream(new File(work, "calc.sar")));
        ByteArrayOutputStream form = new ByteArrayOutputStream();
        // The multipart body is built by hand with boundary XyZ and one part named sarfile, using
        // CRLF line ends, and the closing boundary ends in "--".
        form.write("--XyZ\r\nContent-Disposition: form-data; name=\"sarfile\"; filename=\"calc.sar\"\r\nContent-Type: application/octet-stream\r\n\r\n".getBytes("UTF-8"));
        form.write(sar);
        form.write("\r\n--XyZ--\r\n".getBytes("UTF-8"));
        String[] r = TestServer.send("POST", srv.base + "?action=deploy", "multipart/form-data; boundary=XyZ", null, form.toByteArray());
        assertTrue(r[1], r[1].indexOf("success=\"true\"") > 0);
        // The reply reports success and also a note that /calc2 differs from the address in the
        // WSDL.
        assertTrue(r[1], r[1].indexOf("does not match deployment address") > 0);
        // No reconfig request is sent here, and the posted service must answer at once.
        assertEquals(new Integer(42), add(srv.base + "/calc2"));
    }
}
