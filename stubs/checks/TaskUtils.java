// Stand-in: the null and comparison checks that Kotlin code carries.
package checks;

import java.util.Objects;

public final class TaskUtils {
    private TaskUtils() {}

    /** Throws NullPointerException naming the calling method and the parameter when value is null. */
    public static void checkParameterNotNull(String name, Object value) {
        if (value != null) return;
        StackTraceElement caller = new Throwable().getStackTrace()[1];
        throw new NullPointerException("Parameter specified as non-null is null: method " + caller.getClassName() + "." + caller.getMethodName() + ", parameter " + name);
    }

    /** Throws NullPointerException when a platform call gave null where a value is needed. */
    public static void checkExpressionNotNull(String expression, Object value) { if (value == null) throw new NullPointerException(expression + " must not be null"); }

    public static void checkNotNull(Object value) { if (value == null) throw new NullPointerException(); }

    public static int compare(int a, int b) { return Integer.compare(a, b); }

    public static boolean areEqual(Object a, Object b) { return Objects.equals(a, b); }
}
