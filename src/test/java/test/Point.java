package test;

/** A structure of the test service. */
public class Point {
    public int x;
    public String label;

    public Point() {
    }

    public Point(int x, String label) {
        this.x = x;
        this.label = label;
    }
}
