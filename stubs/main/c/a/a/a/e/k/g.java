/*
 * Stand-in for Google Play services' pending result, which no public registry serves: c hands the
 * result to a callback on the main looper.
 */
package c.a.a.a.e.k;

public class g<R> {

    private final f client;
    private final R result;

    public g(f client, R result) {
        this.client = client;
        this.result = result;
    }

    /** Sets the result callback. */
    public void c(j<R> callback) {
        client.deliver(callback, result);
    }
}
