// Stand-in for the plug-in's private backend service (written for this project): a minimal JSON
// reader/writer, so the stand-in needs nothing beyond the JDK. Objects are LinkedHashMaps, arrays
// Lists, numbers Long or Double, plus String, Boolean and null.
package com.syderix.sberai.backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {
    private final String s;
    private int i;

    private Json(String s, int from) { this.s = s; this.i = from; }

    /** Parses a whole document; throws IllegalArgumentException on malformed input. */
    static Object parse(String text) {
        Json p = new Json(text, 0);
        Object v = p.value();
        p.ws();
        if (p.i != p.s.length()) throw p.error("trailing data");
        return v;
    }

    /** Parses the JSON value starting at {@code from}; returns {value, endIndex} or null. */
    static Object[] parsePrefix(String text, int from) {
        Json p = new Json(text, from);
        try { return new Object[]{p.value(), p.i}; } catch (RuntimeException e) { return null; }
    }

    /** Builds an object from alternating keys and values. */
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k < kv.length; k += 2) m.put((String) kv[k], kv[k + 1]);
        return m;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) { return o instanceof Map ? (Map<String, Object>) o : Map.of(); }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object o) { return o instanceof List ? (List<Object>) o : List.of(); }

    static String str(Object o) { return o == null ? null : o instanceof String ? (String) o : write(o); }

    static long num(Object o, long dflt) { return o instanceof Number ? ((Number) o).longValue() : dflt; }

    private IllegalArgumentException error(String what) { return new IllegalArgumentException("JSON " + what + " at " + i); }

    private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

    private boolean eat(char c) {
        ws();
        if (i < s.length() && s.charAt(i) == c) { i++; return true; }
        return false;
    }

    private void expect(char c) { if (!eat(c)) throw error("expected '" + c + "'"); }

    private Object value() {
        ws();
        if (i >= s.length()) throw error("unexpected end");
        if (eat('{')) {
            Map<String, Object> m = new LinkedHashMap<>();
            if (eat('}')) return m;
            do {
                ws();
                if (i >= s.length() || s.charAt(i) != '"') throw error("expected key");
                String k = string();
                expect(':');
                m.put(k, value());
            } while (eat(','));
            expect('}');
            return m;
        }
        if (eat('[')) {
            List<Object> l = new ArrayList<>();
            if (eat(']')) return l;
            do l.add(value()); while (eat(','));
            expect(']');
            return l;
        }
        if (s.charAt(i) == '"') return string();
        for (Object lit : new Object[]{true, false, null})
            if (s.startsWith(String.valueOf(lit), i)) { i += String.valueOf(lit).length(); return lit; }
        int st = i;
        while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
        String n = s.substring(st, i);
        try {
            // Unlike standard JSON, numbers are left to the Java parsers. Up to 18 digits with an
            // optional minus become a Long, so 007 gives 7. Anything else, such as +1, 1. or a
            // 19-digit integer, becomes a Double.
            return n.matches("-?\\d{1,18}") ? (Object) Long.parseLong(n) : (Object) Double.parseDouble(n);
        } catch (NumberFormatException e) { throw error("unexpected character"); }
    }

    private String string() {
        StringBuilder b = new StringBuilder();
        for (i++; ; ) {
            if (i >= s.length()) throw error("unterminated string");
            char c = s.charAt(i++);
            if (c == '"') return b.toString();
            if (c != '\\') { b.append(c); continue; }
            if (i >= s.length()) throw error("bad escape");
            char e = s.charAt(i++);
            int at = "nrtbf".indexOf(e);
            // Unlike standard JSON, an escape other than n, r, t, b, f or u keeps the escaped
            // character itself, so \x reads as x. Raw control characters are also taken into
            // strings.
            if (at >= 0) b.append("\n\r\t\b\f".charAt(at));
            else if (e != 'u') b.append(e);
            else if (i + 4 > s.length()) throw error("bad escape");
            else { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
        }
    }

    static String write(Object o) {
        StringBuilder b = new StringBuilder();
        write(o, b);
        return b.toString();
    }

    private static void write(Object o, StringBuilder b) {
        if (o == null || o instanceof Number || o instanceof Boolean) b.append(o);
        else if (o instanceof Map) {
            b.append('{');
            ((Map<?, ?>) o).forEach((k, v) -> {
                if (b.charAt(b.length() - 1) != '{') b.append(',');
                quote(String.valueOf(k), b);
                write(v, b.append(':'));
            });
            b.append('}');
        } else if (o instanceof Iterable) {
            b.append('[');
            for (Object v : (Iterable<?>) o) write(v, b.charAt(b.length() - 1) == '[' ? b : b.append(','));
            b.append(']');
        } else quote(o.toString(), b);
    }

    private static void quote(String v, StringBuilder b) {
        b.append('"');
        for (char c : v.toCharArray()) {
            int at = "\"\\\n\r\t".indexOf(c);
            if (at >= 0) b.append('\\').append("\"\\nrt".charAt(at));
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        b.append('"');
    }
}
