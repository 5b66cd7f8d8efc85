// Stand-in: the message joiner of Kotlin's range checks.
package format;

public final class Messages {
    private Messages() {}

    /** join(3, 2, "fromIndex: ", " > toIndex: ") gives "fromIndex: 3 > toIndex: 2". */
    public static String join(int first, int second, String prefix, String separator) { return prefix + first + separator + second; }
}
