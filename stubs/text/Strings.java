// Stand-in: the string helpers that Kotlin code carries.
package text;

public final class Strings {
    private Strings() {}

    public static boolean startsWith(String string, String prefix, boolean ignoreCase) { return ignoreCase ? string.regionMatches(true, 0, prefix, 0, prefix.length()) : string.startsWith(prefix); }
}
