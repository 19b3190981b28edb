/*
 * Tests the XML form of CrunchedSchema in two ways. First, each method schema of the test WSDL is
 * stored, written, reparsed and read back, and must print the same. Second, a services file built
 * from every WSDL method must list the same as the WSDL and serve a call through a test server.
 * servicesFile walks ports and methods through the Service API and stores each schema under an
 * element named after the method.
 */
package com.garnetor.soap;

import static org.junit.Assert.*;

import com.garnetor.dom.DOM;
import com.garnetor.dom.DOMWriter;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** The XML form of a method schema: written by store, read by CrunchedSchema(Element) and InternalParser. */
public class CrunchedSchemaTest {

    /** The services file for every method of the WSDL. */
    static String servicesFile(Service svc) {
        // Builds services, then one element per port, then one per method carrying its first
        // address, its SOAPAction and the stored schema.
        Document doc = DOM.newDocument();
        Element root = doc.createElement("services");
        doc.appendChild(root);
        String[] ports = svc.getPorts();
        for (int i = 0; i < ports.length; i++) {
            Element port = doc.createElement(ports[i]);
            root.appendChild(port);
            String[] methods = svc.getPortMethods(ports[i]);
            for (int j = 0; j < methods.length; j++) {
                // The split is at the first colon, because actions may contain colons.
                // "add:urn:calc#add" gives "add" and "urn:calc#add".
                int c = methods[j].indexOf(':');
                Method m = svc.getMethod(ports[i], methods[j].substring(0, c), methods[j].substring(c + 1));
                Element el = doc.createElement(m.getName());
                el.setAttribute("address", m.getAddresses()[0]);
                el.setAttribute("action", m.getSOAPAction());
                m.getMethodSchema().store(el);
                port.appendChild(el);
            }
        }
        return DOMWriter.toString(doc);
    }

    static String[] listing(String file) throws Exception {
        // The listing is cut at runs of 75 hyphens and sorted, so port and method order does not
        // affect the comparison.
        String[] blocks = TestServer.listSchema(file).split("-{75}");
        Arrays.sort(blocks);
        return blocks;
    }

    @Test
    public void schemaSurvivesItsXmlForm() throws Exception {
        Service svc = Service.getInstance(MessageTest.WSDL);
        String[] names = { "flip", "check", "add", "divmod", "ping" };
        for (int i = 0; i < names.length; i++) {
            CrunchedSchema schema = svc.getMethod("CalcPort", names[i], "urn:calc#" + names[i]).getMethodSchema();
            Element el = DOM.newDocument().createElement(names[i]);
            schema.store(el);
            // The schema element is written to text and parsed again, so the comparison checks the
            // serialized form and not only the in-memory DOM.
            el = DOM.loadDocument(new org.xml.sax.InputSource(new java.io.StringReader(DOMWriter.toString(el))), false).getDocumentElement();
            assertEquals(schema.toString(), new CrunchedSchema(el).toString());
        }
    }

    @Test
    public void servicesFileListsAndServesLikeTheWsdl() throws Exception {
        TestServer srv = new TestServer(TestServer.adaptor("/int", "/services/calc.xml", "CalcPort", "test.Calc"));
        try {
            File services = new File(srv.root, "services/calc.xml");
            TestServer.write(services, servicesFile(Service.getInstance(MessageTest.WSDL)));
            assertArrayEquals(listing(new File(MessageTest.class.getResource("/calc.wsdl").toURI()).getPath()), listing(services.getPath()));
            // The reconfig request is sent after the services file is written and before the call.
            TestServer.send("GET", srv.base + "?action=reconfig", null, null, null);
            Method m = ServerTest.method("add", new Object[] { new Integer(5), new Integer(6) });
            ServerTest.call(srv.base + "/int", m, m.getMessage(null));
            // The call adds 5 and 6, so the return value must be 11.
            assertEquals(new Integer(11), m.getReturnValue().toJava(Integer.class, null));
        } finally {
            srv.stop();
        }
    }
}
