/*
 * Drives ServletDispatcher running in a TestServer over HTTP. method and fill build a client
 * Method from calc.wsdl, text writes its message, and call posts it with the quoted SOAPAction and
 * reads the reply back into the same Method. One server is started for the whole class and binds
 * test.Calc at /calc with a header processor file, and again at the empty URL; some tests start
 * their own server. The tests cover calls, an adaptor driven directly, Java2WSDL output, faults
 * and error statuses, headers, MIME attachments, and the ?action= management and deployment
 * requests.
 */
package com.garnetor.soap;

import static org.junit.Assert.*;

import com.garnetor.mime.MIMESupport;
import com.garnetor.soap.tools.Java2WSDL;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Hashtable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

import test.Customer;
import test.Point;

/** ServletDispatcher in Jetty: SOAP calls, faults, headers, attachments, management, deployment. */
public class ServerTest {
    /**
     * Started once in start and stopped once in stop, so every test sees the same bindings; the
     * deploy test undeploys what it adds.
     */
    static TestServer srv;
    static Service svc;

    static {
        try {
            svc = Service.getInstance(MessageTest.WSDL);
        } catch (ServiceParsingException e) {
            throw new RuntimeException(e);
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        // The /calc adaptor names the headers file that the header test needs. The second adaptor
        // binds the same class at the empty URL, which the servlet's own base serves.
        srv = new TestServer("<adaptor url=\"/calc\" sd=\"/services/calc.wsdl\" headers=\"/WEB-INF/etc/headers.xml\">"
            + "<service portName=\"CalcPort\" IA=\"com.garnetor.soap.ia.Reflection\">test.Calc</service></adaptor>\n"
            + TestServer.adaptor("", "/services/calc.wsdl", "CalcPort", "test.Calc"));
    }

    @AfterClass
    public static void stop() throws Exception {
        srv.stop();
    }

    public static Method method(String name, Object[] values) throws Exception {
        return fill(svc.getMethod("CalcPort", name, "urn:calc#" + name), values);
    }

    static Method fill(Method m, Object[] values) throws Exception {
        QualifiedValue[] params = m.getParams();
        // Each parameter gets a fresh refMap, unlike MessageTest.request, so no sharing between
        // values is set up here.
        for (int i = 0; i < values.length; i++) params[i].toSoap(values[i], new SOAPStubMapper(), new HashMap(), null);
        return m;
    }

    static String text(SOAPMessage msg) throws Exception {
        StringWriter w = new StringWriter();
        msg.toStream(w);
        return w.toString();
    }

    /** Posts the message to the URL; returns the status and the response read into the method. */
    public static String[] call(String url, Method m, SOAPMessage msg) throws Exception {
        // send returns the status at index 0, the body at 1 and, as the attachment test reads it,
        // the content type at 2. The SOAPAction is sent wrapped in double quotes.
        String[] r = TestServer.send("POST", url, "text/xml", "\"" + m.getSOAPAction() + "\"", text(msg).getBytes("UTF-8"));
        // The reply is read as a response even when the status is 500, so the return value or the
        // fault lands in m for the caller to check.
        m.parseMessage(SOAPMessage.parse(new ByteArrayInputStream(r[1].getBytes("UTF-8")), null), true);
        return r;
    }

    @Test
    public void callsReachTheImplementation() throws Exception {
        Method m = method("move", new Object[] { new Point(2, "p"), new Integer(3) });
        assertEquals("200", call(srv.base + "/calc", m, m.getMessage(null))[0]);
        Point p = (Point) m.getReturnValue().toJava(Point.class, new SOAPStubMapper());
        assertEquals(5, p.x);
        assertEquals("p", p.label);
        m = method("sum", new Object[] { new int[] { 4, 5, 6 } });
        call(srv.base + "/calc", m, m.getMessage(null));
        // 15 is 4+5+6, and a null mapper is passed for the plain Integer.
        assertEquals(new Integer(15), m.getReturnValue().toJava(Integer.class, null));
        // the servlet itself is the service bound at ""
        m = method("add", new Object[] { new Integer(1), new Integer(2) });
        assertEquals("200", call(srv.base, m, m.getMessage(null))[0]);
        assertEquals(new Integer(3), m.getReturnValue().toJava(Integer.class, null));
    }

    @Test
    public void adaptorReadsARequestOfUnknownLength() throws Exception {
        GenericAdaptorImpl ga = new GenericAdaptorImpl();
        Element conf = com.garnetor.dom.DOM.loadDocument(new org.xml.sax.InputSource(new java.io.StringReader(
            TestServer.adaptor("/calc", "", "CalcPort", "test.Calc"))), true).getDocumentElement();
        // The adaptor is configured by hand from the same adaptor XML with an empty sd and fresh
        // repositories, outside any servlet.
        ga.configure(svc, conf, new HeaderProcessorRepository(), new JavaSerializationRepository(), null);
        StringBuffer out = new StringBuffer();
        byte[] req = text(method("add", new Object[] { new Integer(1), new Integer(2) }).getMessage(null)).getBytes("UTF-8");
        // The stream's length is given as 0, yet the request must be read in full, and the
        // response text written into out must hold 3, the sum of 1 and 2.
        assertTrue(out.toString(), ga.handleRequest(new ByteArrayInputStream(req), 0, "\"urn:calc#add\"", out));
        assertTrue(out.toString(), out.toString().indexOf(">3</") > 0);
    }

    @Test
    public void javaClassDescribedByJava2WSDLServes() throws Exception {
        TestServer beans = new TestServer(TestServer.adaptor("/beans", "/services/beans.wsdl", "Calc", "test.Calc"));
        try {
            String wsdl = new File(beans.root, "services/beans.wsdl").getPath();
            // The WSDL is written inside this server's root, and the /beans adaptor uses it only
            // after the reconfig GET that follows.
            Java2WSDL.main(new String[] { "urn:x", "test.Calc", "-o", wsdl });
            TestServer.send("GET", beans.base + "?action=reconfig", null, null, null);
            Customer c = new Customer();
            c.setLogin("ann");
            c.setPoints(40);
            // An empty SOAPAction is passed for the generated description, where calc.wsdl uses
            // urn:calc# followed by the method name.
            Method m = fill(Service.getInstance(wsdl).getMethod("Calc", "reward", ""), new Object[] { c, new Integer(2) });
            call(beans.base + "/beans", m, m.getMessage(null));
            c = (Customer) m.getReturnValue().toJava(Customer.class, new SOAPStubMapper());
            // From the login ann and 40 points, reward with 2 must give ann* and 42.
            assertEquals("ann*", c.getLogin());
            assertEquals(42, c.getPoints());
            // a char goes as its code
            m = fill(Service.getInstance(wsdl).getMethod("Calc", "initial", ""), new Object[] { "Ann" });
            call(beans.base + "/beans", m, m.getMessage(null));
            // The first char of Ann comes back as the Integer 65, the code of 'A'.
            assertEquals(new Integer('A'), m.getReturnValue().getValue());
        } finally {
            beans.stop();
        }
    }

    @Test
    public void exceptionComesBackAsFault() throws Exception {
        Method m = method("fail", new Object[] { "broken" });
        String[] r = call(srv.base + "/calc", m, m.getMessage(null));
        // The implementation's exception gives status 500 with a Fault body, and call still reads
        // the fault into m.
        assertEquals("500", r[0]);
        assertTrue(r[1], r[1].indexOf("SOAP-ENV:Fault") > 0);
        SOAPApplicationException e = (SOAPApplicationException) m.getFaultException();
        assertEquals("java.lang.IllegalStateException", e.exceptionClass);

        String req = text(method("add", new Object[] { new Integer(1), new Integer(2) }).getMessage(null));
        // A URL with no binding gives 500 with text that names the missing binding.
        r = TestServer.send("POST", srv.base + "/nothing", "text/xml", "\"\"", req.getBytes("UTF-8"));
        assertEquals("500", r[0]);
        assertTrue(r[1], r[1].indexOf("No service bound for URL") > 0);
        // The same body without a SOAPAction header gives 400.
        r = TestServer.send("POST", srv.base + "/calc", "text/xml", null, req.getBytes("UTF-8"));
        assertEquals("400", r[0]);
    }

    @Test
    public void headerProcessorsRunAndMustUnderstandIsChecked() throws Exception {
        Method m = method("add", new Object[] { new Integer(1), new Integer(2) });
        SOAPMessage msg = m.getMessage(null);
        // The auth header carries secret and mustUnderstand. The call must succeed, leave the
        // value in test.Headers.auth, and bring back a stamp header.
        Element auth = header(msg, "auth", "secret");
        auth.setAttributeNS(Constants.SOAPENV_NS, "SOAP-ENV:mustUnderstand", "1");
        String[] r = call(srv.base + "/calc", m, msg);
        assertEquals(r[1], "200", r[0]);
        assertEquals("secret", test.Headers.auth);
        assertEquals(new Integer(3), m.getReturnValue().toJava(Integer.class, null));
        assertTrue(r[1], r[1].indexOf(">stamped</h:stamp>") > 0);

        m = method("add", new Object[] { new Integer(1), new Integer(2) });
        msg = m.getMessage(null);
        // A mustUnderstand header named other makes the call fail with 500 and leaves m in a
        // fault.
        header(msg, "other", "x").setAttributeNS(Constants.SOAPENV_NS, "SOAP-ENV:mustUnderstand", "1");
        assertEquals("500", call(srv.base + "/calc", m, msg)[0]);
        assertTrue(m.isFault());
    }

    /**
     * Appends h:name in urn:h, with the value as text, to the message's Header, and returns it so
     * the caller can add attributes.
     */
    static Element header(SOAPMessage msg, String name, String value) {
        Element h = msg.getDocument().createElementNS("urn:h", "h:" + name);
        h.setAttributeNS(Constants.XMLNS_NS, "xmlns:h", "urn:h");
        h.appendChild(msg.getDocument().createTextNode(value));
        msg.getHeaderElement().appendChild(h);
        return h;
    }

    @Test
    public void attachmentsGoBothWays() throws Exception {
        Method m = method("echo", new Object[] { "hi" });
        Hashtable context = new Hashtable();
        context.put(MIMESupport.CONTEXT_STREAM, new ByteArrayInputStream("attached".getBytes("UTF-8")));
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The attachment is an input stream stored under CONTEXT_STREAM, and writeMIME packs it
        // with the SOAP text into one multipart body.
        MIMESupport.writeMIME(body, text(m.getMessage(null)).getBytes("UTF-8"), "text/xml", context);
        String[] r = TestServer.send("POST", srv.base + "/calc", MIMESupport.SOAP_MULTIPART_TYPE, "\"urn:calc#echo\"", body.toByteArray());
        assertEquals(r[1], "200", r[0]);
        assertTrue(r[2], r[2].toLowerCase().startsWith("multipart/related"));
        // The reply's SOAP part must join the argument and the attachment as hi+attached, and its
        // own attachment must read re: attached; both are searched in the raw multipart text.
        assertTrue(r[1], r[1].indexOf(">hi+attached<") > 0);
        assertTrue(r[1], r[1].indexOf("re: attached") > 0);
    }

    @Test
    public void managementByGet() throws Exception {
        String[] r = TestServer.send("GET", srv.base + "?action=list", null, null, null);
        assertTrue(r[1], r[1].indexOf("<service url=\"/calc\"/>") > 0);
        assertTrue(TestServer.send("GET", srv.base + "?action=showConfig", null, null, null)[1].indexOf("sd=\"/services/calc.wsdl\"") > 0);
        assertTrue(TestServer.send("GET", srv.base + "?action=showRoot", null, null, null)[1].indexOf("<docRoot url=\"http://127.0.0.1:") > 0);
        assertTrue(TestServer.send("GET", srv.base + "?action=reconfig", null, null, null)[1].indexOf("success=\"true\"") > 0);
        assertTrue(TestServer.send("GET", srv.base + "?action=bogus", null, null, null)[1].indexOf("Unknown action") > 0);
        // Replacing /servlet with /noadmin in the base reaches a path that answers a management
        // GET with "GET is not supported".
        r = TestServer.send("GET", srv.base.replace("/servlet", "/noadmin") + "?action=list", null, null, null);
        assertTrue(r[1], r[1].indexOf("GET is not supported") > 0);
    }

    @Test
    public void deployByPostThenUndeploy() throws Exception {
        String wsdl = new String(TestServer.read(getClass().getResourceAsStream("/calc.wsdl")), "UTF-8");
        String dd = "<adaptor url=\"/calc2\" sd=\"/services/calc2.wsdl\">\n<service portName=\"CalcPort\" IA=\"com.garnetor.soap.ia.Reflection\">test.Calc</service>\n</adaptor>";
        // A hand-built multipart/form-data body with boundary XyZ. Its file part carries the WSDL
        // under the name services/calc2.wsdl, and its dd part carries the adaptor descriptor.
        String form = "--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"services/calc2.wsdl\"\r\nContent-Type: text/xml\r\n\r\n"
            + wsdl + "\r\n--XyZ\r\nContent-Disposition: form-data; name=\"dd\"\r\n\r\n" + dd + "\r\n--XyZ--\r\n";
        String[] r = TestServer.send("POST", srv.base + "?action=deploy", "multipart/form-data; boundary=XyZ", null, form.getBytes("UTF-8"));
        assertTrue(r[1], r[1].indexOf("success=\"true\"") > 0);
        Method m = method("add", new Object[] { new Integer(20), new Integer(22) });
        call(srv.base + "/calc2", m, m.getMessage(null));
        assertEquals(new Integer(42), m.getReturnValue().toJava(Integer.class, null));
        // A second deploy of the same form must report success="false" while /calc2 is bound.
        r = TestServer.send("POST", srv.base + "?action=deploy", "multipart/form-data; boundary=XyZ", null, form.getBytes("UTF-8"));
        assertTrue(r[1], r[1].indexOf("success=\"false\"") > 0);

        // Undeploy succeeds once and fails on the second try, and afterwards calc2 is gone from
        // the list.
        assertTrue(TestServer.send("GET", srv.base + "?action=undeploy&url=/calc2", null, null, null)[1].indexOf("success=\"true\"") > 0);
        assertTrue(TestServer.send("GET", srv.base + "?action=undeploy&url=/calc2", null, null, null)[1].indexOf("success=\"false\"") > 0);
        assertEquals(-1, TestServer.send("GET", srv.base + "?action=list", null, null, null)[1].indexOf("calc2"));
    }
}
