// Stand-in for org.json's XML class (XML.toJSONObject only). The real class cannot run against
// Android's own org.json (it calls JSONObject.stringToValue, which Android's JSONObject lacks), so
// this small converter builds Android's JSONObject/JSONArray by org.json's XML-to-JSON rules:
// attributes become keys; repeated names become a JSONArray (accumulate); element text goes under
// "content"; an element with nothing but "content" collapses to that value, and an element with
// neither attributes nor content becomes ""; numeric- and boolean-looking text and attribute values
// become Number/Boolean (decimal only, so leading zeros are lost) and "null" becomes
// JSONObject.NULL; text is trimmed; the entities &amp; &lt; &gt; &quot; &apos; are decoded (others
// are kept as written); CDATA is kept as text; the <?xml ...?> prolog, comments and <!...>
// declarations are skipped, as is text outside any element.
package org.json;

import java.util.regex.Pattern;

public class XML {

    private static final Pattern INTEGER = Pattern.compile("[+-]?[0-9]+");
    private static final Pattern DECIMAL =
            Pattern.compile("[+-]?([0-9]+\\.?[0-9]*|\\.[0-9]+)([eE][+-]?[0-9]+)?");

    private final String xml;
    private int pos;

    private XML(String xml) {
        this.xml = xml;
    }

    public static JSONObject toJSONObject(String string) throws JSONException {
        JSONObject result = new JSONObject();
        XML x = new XML(string);
        while (x.skipPast("<")) {
            x.parse(result, null);
        }
        return result;
    }

    /** Parses what follows a '<'; returns true if it was the close tag of {@code name}. */
    private boolean parse(JSONObject context, String name) throws JSONException {
        if (startsWith("!--")) {
            pos += 3;
            skipPastOrFail("-->");
            return false;
        }
        if (startsWith("![CDATA[")) {
            pos += 8;
            int end = xml.indexOf("]]>", pos);
            if (end < 0) {
                throw error("Unclosed CDATA");
            }
            String text = xml.substring(pos, end);
            pos = end + 3;
            if (text.length() > 0) {
                context.accumulate("content", text);
            }
            return false;
        }
        if (startsWith("!")) {
            // <!DOCTYPE ...> and similar declarations, with nested <...> pairs.
            int depth = 1;
            while (depth > 0) {
                char c = next();
                if (c == 0) {
                    throw error("Missing '>' after '<!'");
                } else if (c == '"' || c == '\'') {
                    skipPastOrFail(String.valueOf(c));
                } else if (c == '<') {
                    depth++;
                } else if (c == '>') {
                    depth--;
                }
            }
            return false;
        }
        if (startsWith("?")) {
            skipPastOrFail("?>");
            return false;
        }
        if (startsWith("/")) {
            pos++;
            String closing = nextName();
            if (name == null || !closing.equals(name)) {
                throw error("Mismatched close tag " + closing);
            }
            if (nextNonSpace() != '>') {
                throw error("Misshaped close tag");
            }
            return true;
        }

        String tag = nextName();
        JSONObject element = new JSONObject();
        // Attributes, up to '>' or '/>'.
        for (;;) {
            char c = nextNonSpace();
            if (c == '/') {
                if (next() != '>') {
                    throw error("Misshaped tag");
                }
                // A self-closing tag without attributes, such as <a/>, gives an empty JSONObject
                // here; org.json gives "" for it.
                context.accumulate(tag, element);
                return false;
            }
            if (c == '>') {
                break;
            }
            if (c == 0) {
                throw error("Misshaped tag");
            }
            pos--;
            String attribute = nextName();
            c = nextNonSpace();
            if (c == '=') {
                element.accumulate(attribute, stringToValue(nextAttributeValue()));
            } else {
                if (c != 0) {
                    pos--;
                }
                element.accumulate(attribute, "");
            }
        }
        // Content, up to the close tag.
        for (;;) {
            int start = pos;
            int lt = xml.indexOf('<', pos);
            if (lt < 0) {
                throw error("Unclosed tag " + tag);
            }
            String text = decode(xml.substring(start, lt)).trim();
            pos = lt + 1;
            if (text.length() > 0) {
                element.accumulate("content", stringToValue(text));
            }
            if (parse(element, tag)) {
                if (element.length() == 0) {
                    context.accumulate(tag, "");
                } else if (element.length() == 1 && element.opt("content") != null) {
                    context.accumulate(tag, element.opt("content"));
                } else {
                    context.accumulate(tag, element);
                }
                return false;
            }
        }
    }

    /** Text or attribute values that look like a decimal number, a boolean or null are converted. */
    private static Object stringToValue(String s) {
        if (s.equalsIgnoreCase("true")) {
            return Boolean.TRUE;
        }
        if (s.equalsIgnoreCase("false")) {
            return Boolean.FALSE;
        }
        if (s.equalsIgnoreCase("null")) {
            return JSONObject.NULL;
        }
        // This also accepts a leading '+', so "+5" becomes 5 here, where org.json keeps it as a
        // string because it converts only text starting with a digit or '-'. "-0" becomes Integer
        // 0 here, where org.json gives a double.
        if (INTEGER.matcher(s).matches()) {
            try {
                return Integer.valueOf(s);
            } catch (NumberFormatException e) {
                try {
                    return Long.valueOf(s);
                } catch (NumberFormatException f) {
                    // too large for a long: falls through to double
                }
            }
        }
        // A leading '.' is accepted too, so ".5" becomes 0.5 here, where org.json keeps it as a
        // string.
        if (DECIMAL.matcher(s).matches()) {
            double d = Double.parseDouble(s);
            if (!Double.isInfinite(d)) {
                return d;
            }
        }
        return s;
    }

    private String nextAttributeValue() throws JSONException {
        char quote = nextNonSpace();
        if (quote == '"' || quote == '\'') {
            int end = xml.indexOf(quote, pos);
            if (end < 0) {
                throw error("Unterminated string");
            }
            String value = xml.substring(pos, end);
            pos = end + 1;
            return decode(value);
        }
        if (quote != 0) {
            pos--;
        }
        return decode(nextName());
    }

    /** A tag or attribute name, or an unquoted attribute value. */
    private String nextName() throws JSONException {
        if (nextNonSpace() == 0) {
            throw error("Misshaped element");
        }
        int start = --pos;
        while (pos < xml.length()) {
            char c = xml.charAt(pos);
            if (Character.isWhitespace(c) || "<>/=!?[]\"'".indexOf(c) >= 0) {
                break;
            }
            pos++;
        }
        if (pos == start) {
            throw error("Misshaped tag");
        }
        return xml.substring(start, pos);
    }

    /** Decodes the five predefined entities; any other "&name;" stays as written. */
    private String decode(String s) throws JSONException {
        int amp = s.indexOf('&');
        if (amp < 0) {
            return s;
        }
        StringBuilder sb = new StringBuilder();
        int from = 0;
        while (amp >= 0) {
            sb.append(s, from, amp);
            int semi = amp + 1;
            while (semi < s.length() && (Character.isLetterOrDigit(s.charAt(semi)) || s.charAt(semi) == '#')) {
                semi++;
            }
            if (semi >= s.length() || s.charAt(semi) != ';') {
                throw error("Missing ';' in XML entity: " + s.substring(amp, semi));
            }
            // Because of this lowercasing, "&AMP;" is decoded and an unknown "&Foo;" is kept as
            // "&foo;". org.json matches entity names exactly and keeps unknown ones as written.
            String entity = s.substring(amp + 1, semi).toLowerCase();
            if (entity.equals("amp")) {
                sb.append('&');
            } else if (entity.equals("lt")) {
                sb.append('<');
            } else if (entity.equals("gt")) {
                sb.append('>');
            } else if (entity.equals("quot")) {
                sb.append('"');
            } else if (entity.equals("apos")) {
                sb.append('\'');
            } else {
                sb.append('&').append(entity).append(';');
            }
            from = semi + 1;
            amp = s.indexOf('&', from);
        }
        return sb.append(s, from, s.length()).toString();
    }

    private boolean startsWith(String prefix) {
        return xml.startsWith(prefix, pos);
    }

    private char next() {
        return pos < xml.length() ? xml.charAt(pos++) : 0;
    }

    private char nextNonSpace() {
        char c;
        do {
            c = next();
        } while (c != 0 && Character.isWhitespace(c));
        return c;
    }

    private boolean skipPast(String to) {
        int i = xml.indexOf(to, pos);
        if (i < 0) {
            pos = xml.length();
            return false;
        }
        pos = i + to.length();
        return true;
    }

    private void skipPastOrFail(String to) throws JSONException {
        if (!skipPast(to)) {
            throw error("Missing '" + to + "'");
        }
    }

    private JSONException error(String message) {
        return new JSONException(message + " at character " + pos);
    }
}
