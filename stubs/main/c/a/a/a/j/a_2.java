/*
 * Stand-in for the Google Plus API entry point, which no public registry serves: the API and scope
 * that the client builder is given.
 */
package c.a.a.a.j;

public final class a_2 {

    /** The API. */
    public static final Object c = "plus.API";
    /** The login scope. */
    public static final Object d = "plus.SCOPE";

    private a_2() {
    }
}
