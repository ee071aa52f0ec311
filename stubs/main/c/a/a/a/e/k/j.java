/*
 * Stand-in for Google Play services' result callback, which no public registry serves.
 */
package c.a.a.a.e.k;

public interface j<R> {
    void a(R result);
}
