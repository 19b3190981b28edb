/*
 * Checks the SOAP message model without a server. A client Method from calc.wsdl takes its
 * arguments through toSoap, and its message is written to text and parsed back. A Method looked up
 * with a null port then reads that message. roundTrip and request carry this path for most tests,
 * while parse reads hand-written XML. The other tests cover one object sent twice by href, an
 * exception carried in a fault, a custom serializer registered for an array type, and a
 * mustUnderstand header that checkHeaders refuses.
 */
package com.garnetor.soap;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import com.garnetor.soap.serialization.ByteArraySerializer;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import test.Point;

/** The SOAP message model: a request built, written, parsed and read back. */
public class MessageTest {
    /**
     * URL of calc.wsdl on the test classpath; ServerTest builds its shared Service from the same
     * value.
     */
    static final String WSDL = MessageTest.class.getResource("/calc.wsdl").toString();

    /**
     * The text is turned into UTF-8 bytes before parse, so anything toStream writes, non-ASCII or
     * escaped, must survive both directions for a test to pass.
     */
    static SOAPMessage roundTrip(SOAPMessage msg) throws Exception {
        StringWriter w = new StringWriter();
        msg.toStream(w);
        return SOAPMessage.parse(new ByteArrayInputStream(w.toString().getBytes("UTF-8")), null);
    }

    /** Sends values through a request of the method and returns the parameters the server reads. */
    static QualifiedValue[] request(String name, Object[] values) throws Exception {
        Service svc = Service.getInstance(WSDL);
        // The client Method is looked up by port name, while the reading side further down passes
        // null for the port; both use the SOAPAction urn:calc# followed by the method name.
        Method m = svc.getMethod("CalcPort", name, "urn:calc#" + name);
        QualifiedValue[] params = m.getParams();
        Map refMap = new HashMap();
        // Each value fills the parameter at its own index, so values may not be longer than the
        // parameter list. One refMap is shared by all values of the request.
        for (int i = 0; i < values.length; i++) params[i].toSoap(values[i], new SOAPStubMapper(), refMap, null);
        Method server = svc.getMethod(null, name, "urn:calc#" + name);
        // The tests pass false when a request is read and true when a response is read.
        server.parseMessage(roundTrip(m.getMessage(null)), false);
        return server.getParams();
    }

    @Test
    public void valuesSurviveTheWire() throws Exception {
        SOAPStubMapper mapper = new SOAPStubMapper();
        // Index 1 is add's second parameter, so from 3 and 4 the reading side must give back 4.
        assertEquals(new Integer(4), request("add", new Object[] { new Integer(3), new Integer(4) })[1].toJava(Integer.class, mapper));
        // The markup characters must be escaped on writing and restored on reading to come back
        // equal.
        assertEquals("a<&>b", request("echo", new Object[] { "a<&>b" })[0].toJava(String.class, mapper));
        Point p = (Point) request("move", new Object[] { new Point(5, "five"), new Integer(1) })[0].toJava(Point.class, mapper);
        assertEquals(5, p.x);
        assertEquals("five", p.label);
        int[] v = (int[]) request("sum", new Object[] { new int[] { 1, 2, 3 } })[0].toJava(int[].class, mapper);
        assertArrayEquals(new int[] { 1, 2, 3 }, v);
        byte[] b = (byte[]) request("rev", new Object[] { new byte[] { 0, -1, 65 } })[0].toJava(byte[].class, mapper);
        assertArrayEquals(new byte[] { 0, -1, 65 }, b);
        // The null between the two Points must come back as a null entry, keeping the length at 3
        // and the label b in the third place.
        Point[] ps = (Point[]) request("flip", new Object[] { new Point[] { new Point(1, "a"), null, new Point(2, "b") } })[0].toJava(Point[].class, mapper);
        assertEquals(3, ps.length);
        assertEquals("b", ps[2].label);
        assertNull(ps[1]);
    }

    @Test
    public void sharedValueIsSentOnceByHref() throws Exception {
        Service svc = Service.getInstance(WSDL);
        Method m = svc.getMethod("CalcPort", "pair", "urn:calc#pair");
        QualifiedValue[] params = m.getParams();
        Map refMap = new HashMap();
        Point shared = new Point(9, "nine");
        params[0].toSoap(shared, new SOAPStubMapper(), refMap, null);
        params[1].toSoap(shared, new SOAPStubMapper(), refMap, null);
        StringWriter w = new StringWriter();
        m.getMessage(null).toStream(w);
        String text = w.toString();
        // Splitting on "<x " gives one piece more than there are x elements with attributes. A
        // count of 1 means the shared Point's body was written once.
        assertEquals(1, text.split("<x ").length - 1);
        // p and q must both refer by href to one id, which is captured as group 1 and matched
        // again by the backreference; (?s) lets .* cross line breaks.
        assertTrue(text, text.matches("(?s).*<p href=\"#(id\\d+)\"/><q href=\"#\\1\"/>.*"));

        QualifiedValue[] got = parse("pair", text).getParams();
        Point a = (Point) got[0].toJava(Point.class, new SOAPStubMapper());
        assertEquals(9, a.x);
        // assertSame proves that the reader resolved both hrefs to one object, not to two copies.
        assertSame(got[0].getValue(), got[1].getValue());
    }

    @Test
    public void exceptionBecomesFaultAndComesBackAsApplicationException() throws Exception {
        Method m = Service.getInstance(WSDL).getMethod("CalcPort", "fail", "urn:calc#fail");
        m.setResponse();
        // The exception goes into a Method already turned into a response, and the client reads it
        // back with true as a response.
        m.setFault("SOAP-ENV:Server", "failed", null, new IllegalStateException("boom"));
        Method client = Service.getInstance(WSDL).getMethod("CalcPort", "fail", "urn:calc#fail");
        client.parseMessage(roundTrip(m.getMessage(null)), true);
        assertTrue(client.isFault());
        Throwable t = client.getFaultException();
        assertTrue(t instanceof SOAPApplicationException);
        // Only the exception's class name travels, so the client gets a SOAPApplicationException
        // that holds the name java.lang.IllegalStateException, not the exception itself.
        assertEquals("java.lang.IllegalStateException", ((SOAPApplicationException) t).exceptionClass);
        assertTrue(t.getMessage().indexOf("boom") >= 0);
    }

    @Test
    public void faultLastsUntilTheNextMessage() throws Exception {
        Method server = Service.getInstance(WSDL).getMethod("CalcPort", "echo", "urn:calc#echo");
        server.setResponse();
        server.setFault("SOAP-ENV:Server", "failed", null, new IllegalStateException("set here"));
        // The fault can be read on the server-side Method as soon as it is set, before anything is
        // written.
        assertEquals("java.lang.IllegalStateException", ((SOAPApplicationException) server.getFaultException()).exceptionClass);
        Method client = Service.getInstance(WSDL).getMethod("CalcPort", "echo", "urn:calc#echo");
        client.parseMessage(roundTrip(server.getMessage(null)), true);
        assertTrue(client.isFault());
        server = Service.getInstance(WSDL).getMethod("CalcPort", "echo", "urn:calc#echo");
        server.setResponse();
        server.setReturnValue("after");
        // The same client Method reads a second, normal response; isFault turning false shows that
        // the earlier fault is not kept.
        client.parseMessage(roundTrip(server.getMessage(null)), true);
        assertFalse(client.isFault());
        assertEquals("after", client.getReturnValue().getValue());
    }

    static Method parse(String name, String text) throws Exception {
        Method m = Service.getInstance(WSDL).getMethod(null, name, "urn:calc#" + name);
        m.parseMessage(SOAPMessage.parse(new ByteArrayInputStream(text.getBytes("UTF-8")), null), false);
        return m;
    }

    @Test
    public void requestsAreReadByTheirRules() throws Exception {
        // The first item declares ns1 as urn:other on itself, and the second item's ns1 must again
        // resolve to the Body's 2000/10 schema namespace.
        String sum = "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body"
            + " xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:xsd=\"http://www.w3.org/1999/XMLSchema\""
            + " xmlns:xsi=\"http://www.w3.org/1999/XMLSchema-instance\" xmlns:ns1=\"http://www.w3.org/2000/10/XMLSchema\">"
            + "<ns0:sum xmlns:ns0=\"urn:calc\"><v SOAP-ENC:arrayType=\"ns1:int[2]\"><item xsi:type=\"xsd:int\" xmlns:ns1=\"urn:other\">1</item>"
            + "<item xsi:type=\"ns1:int\">2</item></v></ns0:sum></SOAP-ENV:Body></SOAP-ENV:Envelope>";
        // a namespace declared on one item does not reach the next
        assertArrayEquals(new int[] { 1, 2 }, (int[]) parse("sum", sum).getParams()[0].toJava(int[].class, new SOAPStubMapper()));
        try {
            // replaceFirst swaps the whole sum element for an add that carries only a, and reading
            // it must throw DemarshallException.
            parse("add", sum.replaceFirst("<ns0:sum.*</ns0:sum>", "<ns0:add xmlns:ns0=\"urn:calc\"><a>1</a></ns0:add>"));
            fail("a request without its int b was read");
        } catch (DemarshallException e) {
        }
    }

    @Test
    public void customSerializerOfAnArrayTypeWritesAndReadsIt() throws Exception {
        // the int array's bytes in base64, with no type of their own
        ByteArraySerializer bytes = new ByteArraySerializer() {
            public Node serialize(Object value, Element pnode, String qname) throws JavaSerializationException {
                super.serialize(value, pnode, qname);
                pnode.removeAttributeNS(Constants.XSI_NS, "type");
                return pnode;
            }
        };
        JavaSerializationRepository sr = new JavaSerializationRepository();
        // The key is the int[] name in the 2000/10 schema namespace, so both writer and reader
        // pick this serializer for the WSDL's int array parameter.
        sr.add(Constants.XSD_200010_NS + ":int[]", bytes, bytes);
        Service svc = Service.getInstance(WSDL, sr);
        Method m = svc.getMethod("CalcPort", "sum", "urn:calc#sum");
        // A byte[] goes into an int-array parameter and comes back as a byte[] from getValue.
        m.getParams()[0].toSoap(new byte[] { 7, 8 }, new SOAPStubMapper(), new HashMap(), null);
        Method server = svc.getMethod(null, "sum", "urn:calc#sum");
        server.parseMessage(roundTrip(m.getMessage(null)), false);
        assertArrayEquals(new byte[] { 7, 8 }, (byte[]) server.getParams()[0].getValue());
    }

    @Test
    public void mustUnderstandHeaderNobodyTookIsRefused() throws Exception {
        // The cast selects the constructor that takes a Class; the message has one ping method in
        // its body and nothing from the WSDL.
        SOAPMessage msg = new SOAPMessage((Class) null);
        msg.getBodyConstruct().createMethod("ping", "urn:calc");
        Element h = msg.getDocument().createElementNS("urn:h", "h:auth");
        h.setAttributeNS(Constants.XMLNS_NS, "xmlns:h", "urn:h");
        // With mustUnderstand set to 1, checkHeaders on the parsed copy must throw
        // HeaderProcessingException.
        h.setAttributeNS(Constants.SOAPENV_NS, "SOAP-ENV:mustUnderstand", "1");
        msg.getHeaderElement().appendChild(h);
        SOAPMessage back = roundTrip(msg);
        assertNotNull(back.getHeaderMember("auth", "urn:h"));
        try {
            back.checkHeaders();
            fail("mustUnderstand header accepted");
        } catch (HeaderProcessingException e) {
        }
        // After that header is removed, the same check passes, so the auth header alone caused the
        // refusal.
        back.getHeaderElement().removeChild(back.getHeaderMember("auth", "urn:h"));
        back.checkHeaders();
    }
}
