package com.garnetor.soap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * The real ServletDispatcher in an embedded Jetty on 127.0.0.1, over a temporary web-application
 * directory: context /soap, servlet /servlet/*, and one with noadmin at /noadmin/*.
 */
public class TestServer {
    public Server server;
    public File root;
    public String base; // http://127.0.0.1:port/soap/servlet

    public TestServer(String conf) throws Exception {
        // createTempFile reserves a unique name, and deleting the empty file frees that path so
        // the first write can create it as a directory through mkdirs.
        root = File.createTempFile("webapp", "");
        root.delete();
        // conf is placed inside the dispatcher element as it stands, so an empty string gives a
        // configuration with no adaptors.
        write(new File(root, "WEB-INF/etc/ServletDispatcher.conf"), "<dispatcher>\n" + conf + "</dispatcher>\n");
        copy("/calc.wsdl", new File(root, "services/calc.wsdl"));
        copy("/headers.xml", new File(root, "WEB-INF/etc/headers.xml"));
        server = new Server();
        // No port is set, so a free one is chosen at start, and getLocalPort is read only after
        // start, once it is bound.
        ServerConnector c = new ServerConnector(server);
        c.setHost("127.0.0.1");
        server.addConnector(c);
        ServletContextHandler ctx = new ServletContextHandler();
        ctx.setContextPath("/soap");
        // The resource base is root, so the servlet's config path /WEB-INF/etc/... resolves to the
        // file written above.
        ctx.setResourceBase(root.getPath());
        ServletHolder h = new ServletHolder("dispatcher", ServletDispatcher.class);
        h.setInitParameter("config", "/WEB-INF/etc/ServletDispatcher.conf");
        ctx.addServlet(h, "/servlet/*");
        h = new ServletHolder("noadmin", ServletDispatcher.class);
        h.setInitParameter("config", "/WEB-INF/etc/ServletDispatcher.conf");
        h.setInitParameter("noadmin", "true");
        ctx.addServlet(h, "/noadmin/*");
        server.setHandler(ctx);
        server.start();
        base = "http://127.0.0.1:" + c.getLocalPort() + "/soap/servlet";
    }

    /** An adaptor line of ServletDispatcher.conf binding the port to a class through ia.Reflection. */
    public static String adaptor(String url, String sd, String port, String impl) {
        // The arguments are inserted verbatim, so adaptor("/j", "/services/j.wsdl", "Calc",
        // "test.Calc") yields an adaptor for url /j whose service names port Calc and class
        // test.Calc.
        return "<adaptor url=\"" + url + "\" sd=\"" + sd + "\">\n<service portName=\"" + port
            + "\" IA=\"com.garnetor.soap.ia.Reflection\">" + impl + "</service>\n</adaptor>\n";
    }

    public void stop() throws Exception {
        server.stop();
    }

    public static void write(File f, String text) throws Exception {
        // Parent directories are created first, and an existing file is replaced.
        f.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(f);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    public static void copy(String resource, File to) throws Exception {
        write(to, new String(read(TestServer.class.getResourceAsStream(resource)), "UTF-8"));
    }

    public static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // A null stream, from a missing resource or an absent error stream, yields an empty array
        // instead of an exception.
        if (in == null) return b.toByteArray();
        for (int c; (c = in.read()) != -1;) b.write(c);
        in.close();
        return b.toByteArray();
    }

    /** What ServiceCompiler -l prints for the service file. */
    public static String listSchema(String file) {
        java.io.PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // System.out is global, so anything any thread prints while main runs is captured, and the
        // finally block restores the old stream even when main throws.
        System.setOut(new java.io.PrintStream(out, true));
        try {
            com.garnetor.soap.tools.ServiceCompiler.main(new String[] { "-l", file });
        } finally {
            System.setOut(old);
        }
        return out.toString();
    }

    /** Runs a program as its users do, in a directory of its own; returns what it printed. */
    public static String run(File dir, String mainClass, String[] args) throws Exception {
        java.util.List cmd = new java.util.ArrayList();
        // The child uses the same JRE and classpath as the test JVM, so it sees the test classes
        // and resources.
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add(mainClass);
        cmd.addAll(java.util.Arrays.asList(args));
        dir.mkdirs();
        // stderr is merged into stdout so error messages come back in the returned text, and the
        // working directory makes relative file arguments resolve inside dir.
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        // The output is read to its end before waitFor, so a child that fills the pipe cannot
        // block while the parent waits.
        String out = new String(read(p.getInputStream()), "UTF-8");
        p.waitFor();
        return out;
    }

    /** Sends a request; returns the status, then the body. */
    public static String[] send(String method, String url, String contentType, String soapAction, byte[] body) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setRequestMethod(method);
        if (contentType != null) con.setRequestProperty("Content-Type", contentType);
        if (soapAction != null) con.setRequestProperty("SOAPAction", soapAction);
        if (body != null) {
            con.setDoOutput(true);
            con.getOutputStream().write(body);
        }
        // getResponseCode completes the request, sending any body written above.
        int status = con.getResponseCode();
        // For statuses of 400 and above getInputStream throws, so the error stream is read
        // instead, and a null error stream becomes an empty body.
        InputStream in = status >= 400 ? con.getErrorStream() : con.getInputStream();
        // Three elements come back: the status as text, the body decoded as UTF-8, and the
        // response Content-Type, which may be null.
        return new String[] { String.valueOf(status), new String(read(in), "UTF-8"), con.getContentType() };
    }
}
