// Stand-in: the media type parser, with the grammar okhttp3.MediaType accepts.
package media;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import okhttp.MediaType;

public final class MediaTypes {
    private static final String TOKEN = "([a-zA-Z0-9!#$%&'*+.^_`{|}~-]+)";
    private static final Pattern TYPE_SUBTYPE = Pattern.compile(TOKEN + "/" + TOKEN);
    private static final Pattern PARAMETER = Pattern.compile(";\\s*(?:" + TOKEN + "=(?:" + TOKEN + "|\"([^\"]*)\"))?");

    private MediaTypes() {}

    /** Parses "type/subtype; name=value; ..."; a malformed string throws IllegalArgumentException. */
    public static MediaType parse(String string) {
        Matcher typeSubtype = TYPE_SUBTYPE.matcher(string);
        if (!typeSubtype.lookingAt()) throw new IllegalArgumentException("No subtype found for: \"" + string + "\"");
        List<String> parameters = new ArrayList<>();
        Matcher parameter = PARAMETER.matcher(string);
        for (int start = typeSubtype.end(); start < string.length(); start = parameter.end()) {
            parameter.region(start, string.length());
            if (!parameter.lookingAt()) throw new IllegalArgumentException("Parameter is not formatted correctly: \"" + string.substring(start) + "\" for: \"" + string + "\"");
            if (parameter.group(1) == null) continue;
            String token = parameter.group(2);
            // A quoted value comes without its quotes; a token in single quotes loses them too.
            String value = token == null ? parameter.group(3) : token.length() > 2 && token.startsWith("'") && token.endsWith("'") ? token.substring(1, token.length() - 1) : token;
            parameters.add(parameter.group(1)); parameters.add(value);
        }
        return new MediaType(string, parameters.toArray(new String[0]));
    }
}
