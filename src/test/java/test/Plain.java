package test;

/** A service class with int, String, char, bean and void methods (the SCL tests). */
public class Plain {
    public static String last;

    public int add(int a, int b) { return a + b; }

    public String echo(String s) { return s; }

    public char initial(String s) { return s.charAt(0); }

    public Point move(Point p, int dx) { p.x += dx; return p; }

    public void ping(String s) { last = s; }
}
