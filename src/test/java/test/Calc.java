/*
 * Plain methods served through reflection for calc.wsdl's CalcPort, covering ints, strings, chars,
 * beans, arrays, a Point used as an in-out holder, void, an unchecked failure and a declared
 * exception. The static pinged field lets tests in the same JVM see what ping received.
 */
package test;

import com.garnetor.mime.MIMESupport;
import com.garnetor.soap.CallContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/** The implementation of the test service (calc.wsdl, port CalcPort). */
public class Calc {
    public static String pinged;

    public int add(int a, int b) { return a + b; }

    /** Returns s; an attachment that came with the call is answered with one of its own. */
    public String echo(String s) throws IOException {
        // Reading echo "a" with attachment "xy" returns "a+xy" and replaces the context stream
        // with "re: xy" for the reply, while with no attachment s comes back unchanged.
        Map context = CallContext.get();
        InputStream in = (InputStream) context.get(MIMESupport.CONTEXT_STREAM);
        if (in == null) return s;
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != -1;) got.write(c);
        context.put(MIMESupport.CONTEXT_STREAM, new ByteArrayInputStream(("re: " + got).getBytes("UTF-8")));
        return s + "+" + got;
    }

    /**
     * The argument itself is changed and returned.
     */
    public Point move(Point p, int dx) { p.x += dx; return p; }

    public char initial(String s) { return s.charAt(0); }

    public Customer reward(Customer c, int extra) {
        Customer r = new Customer();
        r.setLogin(c.getLogin() + "*");
        r.setPoints(c.getPoints() + extra);
        return r;
    }

    /**
     * Returns 1 only when both parameters are the same object, so a caller can tell whether two
     * references arrived as one instance.
     */
    public int pair(Point p, Point q) { return p == q ? 1 : 0; }

    public int sum(int[] v) {
        int s = 0;
        for (int i = 0; i < v.length; i++) s += v[i];
        return s;
    }

    public Point[] flip(Point[] v) {
        Point[] r = new Point[v.length];
        for (int i = 0; i < v.length; i++) r[i] = v[v.length - 1 - i];
        return r;
    }

    public byte[] rev(byte[] b) {
        byte[] r = new byte[b.length];
        for (int i = 0; i < b.length; i++) r[i] = b[b.length - 1 - i];
        return r;
    }

    /**
     * For 7 and 2 this returns 3 and sets rem.x to 1, and b of 0 throws ArithmeticException.
     */
    public int divmod(int a, int b, Point rem) { rem.x = a % b; return a / b; }

    public void incr(Point x, int by) { x.x += by; }

    public void ping(String s) { pinged = s; }

    public int fail(String s) { throw new IllegalStateException(s); }

    public int check(int v) throws CalcException {
        // For -3 the message is "negative: -3".
        if (v < 0) throw new CalcException("negative: " + v);
        return v;
    }
}
