// Stand-in: a parsed media type such as "application/json; charset=utf-8".
package okhttp;

public final class MediaType {
    private final String mediaType;
    /** Parameter names and values, alternating: name at even indexes, its value after it. */
    public final String[] parameterNamesAndValues;

    public MediaType(String mediaType, String[] parameterNamesAndValues) { this.mediaType = mediaType; this.parameterNamesAndValues = parameterNamesAndValues; }

    @Override public String toString() { return mediaType; }
}
