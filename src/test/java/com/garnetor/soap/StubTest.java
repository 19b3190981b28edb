/*
 * Generates client code from calc.wsdl with ServiceCompiler, compiles it into the test classes,
 * and calls the generated stub client.CalcPort by reflection against a TestServer. generate must
 * run first. It starts the server with three adaptors, rewrites the WSDL's address to the server's
 * base, compiles the stub together with the skeleton subclass MyCalc, and then asks for reconfig
 * so that /impl binds the newly compiled class. The tests cover kinds of values, out and in-out
 * Wrapper parameters, faults, address fallback, attachments, the per-thread call context and
 * compiler options; compile and call are also used by SCLTest.
 */
package com.garnetor.soap;

import static org.junit.Assert.*;

import com.garnetor.mime.MIMESupport;
import com.garnetor.soap.tools.CompilationException;
import com.garnetor.soap.tools.ServiceCompiler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** ServiceCompiler's stubs and skeletons, compiled here and called against ServletDispatcher. */
public class StubTest {
    /**
     * Set once in generate and read by all tests: the server, the work directory under its root,
     * the path of the rewritten WSDL, and the loaded stub class.
     */
    static TestServer srv;
    static File dir;
    static String wsdl;
    static Class stubClass;

    /**
     * add adds 1000, so a result of 1003 proves that /impl ran this class, and divmod writes impl
     * into the remainder's label.
     */
    static final String IMPL = "package client;\n"
        + "public class MyCalc extends CalcPortImpl {\n"
        + "  public int add(int a, int b) { return a + b + 1000; }\n"
        + "  public int sum(int[] v) { return v.length; }\n"
        + "  public String echo(String s) { return s; }\n"
        + "  public int pair(Point p, Point q) { return 0; }\n"
        + "  public int fail(String s) { return 0; }\n"
        + "  public int check(int v) { return v; }\n"
        + "  public void ping(String s) { }\n"
        + "  public Point move(Point p, int dx) { p.x += dx; return p; }\n"
        + "  public void incr(Point x, int by) { }\n"
        + "  public Point[] flip(Point[] v) { return v; }\n"
        + "  public byte[] rev(byte[] b) { return b; }\n"
        + "  public int divmod(int a, int b, Point rem) { rem.label = \"impl\"; return 0; }\n"
        + "}\n";

    @BeforeClass
    public static void generate() throws Exception {
        // Three bindings: /calc serves test.Calc with the serializers file, /impl serves MyCalc,
        // and /other serves test.Point, which the fault test expects to answer add with a fault.
        srv = new TestServer("<adaptor url=\"/calc\" sd=\"/services/calc.wsdl\" serializers=\"/WEB-INF/etc/serializers.xml\">\n"
            + "<service portName=\"CalcPort\" IA=\"com.garnetor.soap.ia.Reflection\">test.Calc</service>\n</adaptor>\n"
            + TestServer.adaptor("/impl", "/services/calc.wsdl", "CalcPort", "client.MyCalc")
            + TestServer.adaptor("/other", "/services/calc.wsdl", "CalcPort", "test.Point"));
        // The serializers file must be in place before ServiceCompiler reads it through -S and
        // before the reconfig at the end.
        TestServer.copy("/serializers.xml", new File(srv.root, "WEB-INF/etc/serializers.xml"));
        dir = new File(srv.root, "client-work");
        String text = new String(TestServer.read(StubTest.class.getResourceAsStream("/calc.wsdl")), "UTF-8");
        wsdl = new File(dir, "calc.wsdl").getPath();
        // Rewriting the built-in address to the live base lets a stub with no setAddress reach the
        // server; the dead-address test relies on this.
        TestServer.write(new File(wsdl), text.replaceAll("http://localhost:8080/soap/servlet", srv.base));
        String gen = new File(dir, "gen").getPath();
        ServiceCompiler.main(new String[] { "-d", gen, "-p", "client", "-S", new File(srv.root, "WEB-INF/etc/serializers.xml").getPath(), wsdl });
        TestServer.write(new File(gen, "client/MyCalc.java"), IMPL);
        compile(new File(gen, "client"));
        stubClass = Class.forName("client.CalcPort");
        TestServer.send("GET", srv.base + "?action=reconfig", null, null, null); // binds client.MyCalc, compiled only now
    }

    /** Compiles the sources into the test classes, where the server's class loader finds them too. */
    public static void compile(File sources) throws Exception {
        List args = new ArrayList();
        args.add("-nowarn");
        args.add("-d");
        // Classes are written to the directory that holds calc.wsdl, found through its resource
        // URL.
        args.add(new File(StubTest.class.getResource("/calc.wsdl").toURI()).getParent());
        args.add("-cp");
        args.add(System.getProperty("java.class.path"));
        // Only the entries directly in the given directory are passed to javac.
        File[] files = sources.listFiles();
        for (int i = 0; i < files.length; i++) args.add(files[i].getPath());
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        // run returns 0 on success, so any compile error fails here; null streams leave javac's
        // output on the standard streams.
        assertEquals(0, javac.run(null, null, null, (String[]) args.toArray(new String[0])));
    }

    @AfterClass
    public static void stop() throws Exception {
        srv.stop();
    }

    /**
     * Invokes the first method of that name in getMethods order, so overloads are not told apart.
     * The target's own exception is rethrown unwrapped so that tests can catch fault exceptions by
     * type.
     */
    public static Object call(Object stub, String name, Object[] args) throws Throwable {
        java.lang.reflect.Method[] ms = stub.getClass().getMethods();
        for (int i = 0; i < ms.length; i++) {
            if (ms[i].getName().equals(name)) {
                try {
                    return ms[i].invoke(stub, args);
                } catch (InvocationTargetException e) {
                    throw e.getTargetException();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * client.Point exists only after generate, so it is created and filled by reflection.
     */
    static Object point(int x, String label) throws Exception {
        Object p = Class.forName("client.Point").newInstance();
        p.getClass().getField("x").setInt(p, x);
        p.getClass().getField("label").set(p, label);
        return p;
    }

    static Object field(Object o, String name) throws Exception {
        return o.getClass().getField(name).get(o);
    }

    static SOAPStub stub() throws Exception {
        return (SOAPStub) stubClass.newInstance();
    }

    @Test
    public void stubCallsTheServiceWithEveryKindOfValue() throws Throwable {
        SOAPStub s = stub();
        Integer three = new Integer(3);
        assertEquals(new Integer(5), call(s, "add", new Object[] { new Integer(2), three }));
        assertEquals("x<y", call(s, "echo", new Object[] { "x<y" }));
        Object p = call(s, "move", new Object[] { point(1, "m"), three });
        assertEquals(new Integer(4), field(p, "x"));
        assertEquals("m", field(p, "label"));
        assertEquals(new Integer(6), call(s, "sum", new Object[] { new int[] { 1, 2, 3 } }));
        // Array.newInstance gives a client.Point[], the array type the stub's flip accepts.
        Object[] two = (Object[]) java.lang.reflect.Array.newInstance(Class.forName("client.Point"), 2);
        two[0] = point(1, "a");
        two[1] = point(2, "b");
        Object[] ps = (Object[]) call(s, "flip", new Object[] { two });
        // The label a in the second slot means flip must return the pair reversed.
        assertEquals("a", field(ps[1], "label"));
        assertArrayEquals(new byte[] { 3, 2, 1 }, (byte[]) call(s, "rev", new Object[] { new byte[] { 1, 2, 3 } }));
        // An out parameter starts with a null val. For 7 and 3 the call returns 2, and val
        // receives a Point whose x is the remainder 1.
        SOAPStub.Wrapper rem = new SOAPStub.Wrapper(null);
        assertEquals(new Integer(2), call(s, "divmod", new Object[] { new Integer(7), three, rem }));
        assertEquals(new Integer(1), field(rem.val, "x"));
        // In-out parameter: the Point goes in with x at 5 and comes back with 8 after incr by 3.
        SOAPStub.Wrapper x = new SOAPStub.Wrapper(point(5, "i"));
        call(s, "incr", new Object[] { x, three });
        assertEquals(new Integer(8), field(x.val, "x"));
        call(s, "ping", new Object[] { "oneway" });
        // ping has no reply, so the static test.Calc.pinged in the same JVM is the check that it
        // arrived.
        assertEquals("oneway", test.Calc.pinged);
    }

    @Test
    public void subclassOfTheSkeletonServes() throws Throwable {
        SOAPStub s = stub();
        s.setAddress(srv.base + "/impl");
        assertEquals(new Integer(1003), call(s, "add", new Object[] { new Integer(1), new Integer(2) }));
        SOAPStub.Wrapper rem = new SOAPStub.Wrapper(null);
        call(s, "divmod", new Object[] { new Integer(7), new Integer(3), rem });
        assertEquals("impl", field(rem.val, "label"));
    }

    @Test
    public void faultsBecomeExceptions() throws Throwable {
        SOAPStub s = stub();
        try {
            call(s, "check", new Object[] { new Integer(-1) });
            fail();
        } catch (test.CalcException e) {
            assertEquals("negative: -1", e.getMessage());
        }
        try {
            call(s, "fail", new Object[] { "why" });
            fail();
        } catch (SOAPApplicationException e) {
            assertEquals("java.lang.IllegalStateException", e.exceptionClass);
        }
        // With the stub aimed at /other, add must come back as a SOAPStubFaultException whose
        // fault is set.
        s.setAddress(srv.base + "/other");
        try {
            call(s, "add", new Object[] { new Integer(1), new Integer(2) });
            fail();
        } catch (SOAPStubFaultException e) {
            assertNotNull(e.fault);
        }
    }

    @Test
    public void deadAddressIsFollowedByTheBuiltInOne() throws Throwable {
        SOAPStub s = stub();
        s.setAddress("http://127.0.0.1:1/dead");
        assertEquals(new Integer(3), call(s, "add", new Object[] { new Integer(1), new Integer(2) }));
        s.useBuiltinAddresses = false;
        try {
            call(s, "add", new Object[] { new Integer(1), new Integer(2) });
            fail();
        } catch (SOAPStubNoAddressException e) {
        }
    }

    @Test
    public void attachmentsTravelInTheCallContext() throws Throwable {
        SOAPStub s = stub();
        // The outgoing attachment is put into the stub's call context, and after the call the same
        // key holds the reply's attachment stream.
        s.getCallContext().put(MIMESupport.CONTEXT_STREAM, new ByteArrayInputStream("att".getBytes("UTF-8")));
        assertEquals("hi+att", call(s, "echo", new Object[] { "hi" }));
        InputStream back = (InputStream) s.getCallContext().get(MIMESupport.CONTEXT_STREAM);
        assertEquals("re: att", new String(TestServer.read(back), "UTF-8"));
    }

    @Test
    public void callersContextIsBackAfterCallsWithoutReturnValueOrWithAFault() throws Throwable {
        SOAPStub s = stub();
        java.util.Hashtable mine = new java.util.Hashtable();
        // The thread's own context must be back after a call with no reply, a call whose result
        // arrives only through a Wrapper, and a call that ends in a fault.
        CallContext.set(mine);
        call(s, "ping", new Object[] { "ctx" });
        assertSame(mine, CallContext.get());
        call(s, "incr", new Object[] { new SOAPStub.Wrapper(point(1, "c")), new Integer(1) });
        assertSame(mine, CallContext.get());
        try {
            call(s, "check", new Object[] { new Integer(-1) });
            fail();
        } catch (test.CalcException e) {
        }
        assertSame(mine, CallContext.get());
    }

    @Test
    public void stubSharedByThreadsSwitchesEachToItsContext() throws Throwable {
        final SOAPStub s = stub();
        s._switchCallContext(); // this thread is in a call
        final Object[] seen = new Object[2];
        // A second thread switches the same stub while this thread is still switched. Inside that
        // thread, CallContext.get must be the stub's context as that thread sees it.
        Thread other = new Thread() {
            public void run() {
                s._switchCallContext();
                seen[0] = CallContext.get();
                seen[1] = s.getCallContext();
                s._restoreCallContext();
            }
        };
        other.start();
        other.join();
        // This thread restores only after the other thread has joined, so both switches overlap in
        // time.
        s._restoreCallContext();
        assertSame(seen[1], seen[0]);
    }

    @Test
    public void compilerOptions() throws Exception {
        // listSchema must show divmod and an out parameter.
        String list = TestServer.listSchema(wsdl);
        assertTrue(list.indexOf("METHOD='divmod'") > 0);
        assertTrue(list.indexOf("[out]") > 0);

        String gen = new File(dir, "gen").getPath();
        try {
            // The generated files already exist in gen, so compiling into the same directory must
            // throw CompilationException.
            new ServiceCompiler(wsdl, false, true, null, null, gen, null, null).compile(null, "client", null);
            fail("overwrote existing files");
        } catch (CompilationException e) {
        }

        File map = new File(dir, "mapping.xml");
        // Maps urn:calc:Point to the existing test.Point, so the stub uses that class and no
        // Point.java is written.
        TestServer.write(map, "<mappings><mapping qname=\"urn:calc:Point\">test.Point</mapping></mappings>");
        String opt = new File(dir, "opt").getPath();
        // -c gives the header processor file, whose auth entry appears as a processOutgoing call,
        // and -b gives my.Body, which is passed to getMessage. With no -p, CalcPort.java lands at
        // the top of opt.
        ServiceCompiler.main(new String[] { "-d", opt, "-m", map.getPath(), "-c", new File(srv.root, "WEB-INF/etc/headers.xml").getPath(),
            "-b", "my.Body", wsdl });
        String stub = new String(TestServer.read(new java.io.FileInputStream(new File(opt, "CalcPort.java"))), "UTF-8");
        assertTrue(stub.indexOf("public test.Point move (test.Point _p, int _dx)") > 0);
        assertFalse(new File(opt, "Point.java").exists());
        assertTrue(stub.indexOf("test.Headers.processOutgoing (message,\"auth\", \"urn:h\",this);") > 0);
        assertTrue(stub.indexOf("method.getMessage (my.Body.class)") > 0);

        // a port name that is no Java name, among the fellows of the other stub
        String two = new String(TestServer.read(StubTest.class.getResourceAsStream("/twoports.wsdl")), "UTF-8");
        File twoFile = new File(dir, "two.wsdl");
        // Only the port named Two is renamed; compile's assert fails if any generated file does
        // not compile.
        TestServer.write(twoFile, two.replace("port name=\"Two\"", "port name=\"Two-x\""));
        ServiceCompiler.main(new String[] { "-d", new File(dir, "two").getPath(), "-p", "two", twoFile.getPath() });
        compile(new File(dir, "two/two"));
    }
}
