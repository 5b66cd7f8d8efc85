// Stand-in: the lowercase hex digits of the client's byte helpers.
package hex;

public final class HexDigits {
    public static final char[] CHARS = "0123456789abcdef".toCharArray();

    private HexDigits() {}
}
