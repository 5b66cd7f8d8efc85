package xyz.soltavex.android;

/** An API failure that carries its HTTP status code, so callers can act on it. */
public final class CodedException extends Exception {
    public final int code;
    public CodedException(int code, String message) { super(message); this.code = code; }
}
