/*
 * Validates JSON by recursive descent without building any value. parseValue picks a branch from
 * the first non-blank character and recurses into objects and arrays, raising depth by one per
 * level. Each helper either advances the shared position cursor or throws. The caller checks that
 * nothing follows the value, by reading position afterwards.
 */
package json;

/**
 * A strict JSON reader (RFC 8259) that only checks: parseValue reads exactly one value from
 * position and leaves position after it, or throws IllegalArgumentException.
 */
public final class JsonScanner {
    /** Deeper nesting is refused, so a hostile payload can't exhaust the stack. */
    public static final int MAX_DEPTH = 64;
    public final String text;
    public int position;

    public JsonScanner(String text) { this.text = text; }

    public void skipWhitespace() { while (position < text.length() && " \t\r\n".indexOf(text.charAt(position)) >= 0) position++; }

    public void parseValue(int depth) {
        // With the top-level call at depth 0, a value nested inside 65 brackets reaches depth 65
        // and is refused.
        if (depth > MAX_DEPTH) throw new IllegalArgumentException("Too deep");
        skipWhitespace();
        char c = peek();
        // Every comma must be followed by a key, so a trailing comma as in {"a":1,} fails at the
        // closing brace.
        if (c == '{') { position++; skipWhitespace(); if (peek() == '}') { position++; return; } while (true) { skipWhitespace(); if (peek() != '"') throw error(); parseString(); skipWhitespace(); expect(':'); parseValue(depth + 1); skipWhitespace(); if (peek() == ',') { position++; continue; } expect('}'); return; } }
        if (c == '[') { position++; skipWhitespace(); if (peek() == ']') { position++; return; } while (true) { parseValue(depth + 1); skipWhitespace(); if (peek() == ',') { position++; continue; } expect(']'); return; } }
        if (c == '"') { parseString(); return; }
        if (c == '-' || (c >= '0' && c <= '9')) { parseNumber(); return; }
        // Only the literal's prefix is matched, so "trueX" consumes true and leaves X at position
        // for the caller.
        for (String word : new String[]{"true", "false", "null"}) if (text.startsWith(word, position)) { position += word.length(); return; }
        throw error();
    }

    private void parseString() {
        position++;
        while (true) {
            char c = peek(); position++;
            if (c == '"') return;
            if (c < 0x20) throw error();
            if (c == '\\') {
                char e = peek(); position++;
                if (e == 'u') { for (int i = 0; i < 4; i++, position++) if (Character.digit(peek(), 16) < 0) throw error(); }
                else if ("\"\\/bfnrt".indexOf(e) < 0) throw error();
            }
        }
    }

    // -? (0 | [1-9][0-9]*) (. [0-9]+)? ([eE] [+-]? [0-9]+)?
    private void parseNumber() {
        if (peek() == '-') position++;
        // A leading zero ends the integer part, so in "01" only 0 is read and 1 is left at
        // position.
        if (peek() == '0') position++; else digits();
        // The bounds check lets a number end the text, since peek would throw there.
        if (position < text.length() && peek() == '.') { position++; digits(); }
        if (position < text.length() && (peek() == 'e' || peek() == 'E')) { position++; if (peek() == '+' || peek() == '-') position++; digits(); }
    }

    private void digits() { if (!isDigit()) throw error(); while (position < text.length() && isDigit()) position++; }
    private boolean isDigit() { char c = peek(); return c >= '0' && c <= '9'; }
    private void expect(char c) { if (peek() != c) throw error(); position++; }
    /** Reading past the end is malformed input. */
    private char peek() { if (position >= text.length()) throw error(); return text.charAt(position); }
    private IllegalArgumentException error() { return new IllegalArgumentException("Malformed JSON at " + position); }
}
