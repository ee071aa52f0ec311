/*
 * Stand-in for the Google Analytics exception parser, which no public registry serves: describes
 * an exception by its class, message and the first frame in one of the given packages.
 */
package c.a.a.a.b;

import android.content.Context;

import java.util.Collection;

public class i {

    private final Collection<String> packages;

    public i(Context context, Collection<String> packages) {
        this.packages = packages;
    }

    public String describe(String threadName, Throwable throwable) {
        StringBuilder sb = new StringBuilder(throwable.getClass().getSimpleName());
        if (throwable.getMessage() != null) {
            sb.append(": ").append(throwable.getMessage());
        }
        for (StackTraceElement frame : throwable.getStackTrace()) {
            if (packages == null || packages.stream().anyMatch(frame.getClassName()::startsWith)) {
                sb.append(" at ").append(frame);
                break;
            }
        }
        return sb.append(" {").append(threadName).append("}").toString();
    }
}
