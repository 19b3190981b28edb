/*
 * Tests Sleep, SimpleXMLFormatter and SOAPServerHelper in process on inputs they build themselves:
 * a temp file, captured System.out, and byte-array streams standing in for sockets. The helper
 * tests check both the parsed request and the exact bytes of the reply or refusal.
 */
package com.garnetor.soap.tools;

import static org.junit.Assert.*;

import com.garnetor.debug.SimpleXMLFormatter;
import com.garnetor.http.SOAPServerHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.Test;

/** Sleep, SimpleXMLFormatter and SOAPServerHelper on input of their own. */
public class SmallToolsTest {

    @Test
    public void sleepWaitsTheSecondsGiven() {
        long start = System.currentTimeMillis();
        Sleep.main(new String[] { "1" });
        // The check is wall-clock time, so "1" must mean at least 1000 ms.
        assertTrue(System.currentTimeMillis() - start >= 1000);
    }

    @Test
    public void formatterIndentsAFile() throws Exception {
        File f = File.createTempFile("fmt", ".xml");
        f.deleteOnExit();
        FileWriter w = new FileWriter(f);
        w.write("<a><b>text</b><c/></a>");
        w.close();
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // System.out is swapped so main's printout can be compared, and the finally block restores
        // it even if main throws.
        System.setOut(new PrintStream(out, true));
        try {
            SimpleXMLFormatter.main(new String[] { f.getPath() });
        } finally {
            System.setOut(old);
        }
        // The output starts with a newline and indents by four spaces, and text stays after its
        // start tag while the end tag gets its own line.
        assertEquals("\n<a>\n    <b>text\n    </b>\n    <c/>\n</a>", out.toString());
        // format keeps the DOCTYPE and puts CDATA on its own indented line, with its content
        // unchanged.
        assertEquals("\n<!DOCTYPE a [<!ELEMENT a ANY>]>\n<a>\n    <b>\n        <![CDATA[x<y>]]>\n    </b>\n    <c/>\n</a>",
            SimpleXMLFormatter.format("<!DOCTYPE a [<!ELEMENT a ANY>]><a><b><![CDATA[x<y>]]></b><c/></a>"));
    }

    @Test
    public void serverHelperReadsARequestAndWritesTheReply() throws Exception {
        String req = "POST /soap/calc HTTP/1.1\r\nHost: localhost:9\r\nContent-Length: 5\r\nSOAPAction: \"x\"\r\n\r\nhello";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        SOAPServerHelper h = new SOAPServerHelper(new ByteArrayInputStream(req.getBytes("UTF-8")), out);
        // The URL is built from the Host header and the request path.
        assertEquals("http://localhost:9/soap/calc", h.getURL());
        // A lowercase lookup finds "SOAPAction", and the quotes in the value are kept.
        assertEquals("\"x\"", h.getHeader("soapaction"));
        assertEquals(5, h.getContentLength());
        InputStream body = h.getBody();
        byte[] b = new byte[5];
        assertEquals(5, body.read(b));
        assertEquals("hello", new String(b, "UTF-8"));
        h.reply("<r/>");
        String reply = out.toString("UTF-8");
        assertTrue(reply, reply.startsWith("HTTP/1.1 200 OK\r\n"));
        // The header is spelled "Content-length", and 4 is the byte length of "<r/>".
        assertTrue(reply, reply.indexOf("Content-length: 4\r\n") > 0);
        assertTrue(reply, reply.endsWith("\r\n\r\n<r/>"));
    }

    @Test
    public void serverHelperRefusesAnUnknownMethodOrABrokenStream() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            new SOAPServerHelper(new ByteArrayInputStream("PUT / HTTP/1.1\r\n\r\n".getBytes()), out);
            fail();
        } catch (com.garnetor.http.HTTPParsingException e) {
        }
        // The constructor both throws and writes a 501 status to out before throwing.
        assertTrue(out.toString().startsWith("HTTP/1.1 501 "));

        final InputStream in = new ByteArrayInputStream("POST /a HTTP/1.0\r\n\r\n".getBytes());
        InputStream broken = new InputStream() {
            int n;
            public int read() throws java.io.IOException {
                // The eighth read fails, inside the request line "POST /a ", and the helper must
                // turn that failure into HTTPParsingException.
                if (++n == 8) throw new java.io.IOException("reset");
                return in.read();
            }
        };
        try {
            new SOAPServerHelper(broken, out);
            fail("read on past a failure");
        } catch (com.garnetor.http.HTTPParsingException e) {
        }
    }
}
