/*
 * Bean with a login and a points count, read and written only through its getters and setters.
 */
package test;

/** A structure with bean properties only. */
public class Customer {
    private String login;
    private int points;

    public String getLogin() { return login; }

    public void setLogin(String login) { this.login = login; }

    public int getPoints() { return points; }

    public void setPoints(int points) { this.points = points; }
}
