package com.obdelio.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

/**
 * Percent-encoding of URI paths. A request path is first quoted with {@link #quoteFullPath},
 * which escapes the US-ASCII characters a path may not hold, then {@link #encode}d, which
 * escapes the bytes of every other character in a chosen charset.
 */
public final class URIComponent
{
    private URIComponent() {
    }

    private static final String HEX_DIGITS = "0123456789ABCDEF";

    // Besides letters and digits, the US-ASCII characters that may stand unescaped in a path.
    private static final String PATH_CHARS = "-._~!$&'()*+,;=:@/";

    /**
     * Escapes each US-ASCII character that may not appear in a path, '/' excepted. A '%' that
     * starts an escape, such as "%20", is kept, so quoting an already quoted path changes
     * nothing; any other '%' becomes "%25". Characters outside US-ASCII are left to encode.
     */
    public static String quoteFullPath(String path) {
        StringBuilder buffer = new StringBuilder();

        for (int i = 0, length = path.length(); i < length; ++i) {
            char c = path.charAt(i);

            if (c >= 0x80 ||
                (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') ||
                PATH_CHARS.indexOf(c) >= 0 ||
                (c == '%' && isEscape(path, i))) {
                buffer.append(c);
            } else {
                appendEscape(buffer, (byte) c);
            }
        }

        return buffer.toString();
    }

    /**
     * Escapes each character outside US-ASCII as the bytes that the charset gives it, for
     * example "é" as "%C3%A9" in UTF-8 and "%E9" in ISO-8859-1.
     */
    public static String encode(String s, String charset) {
        StringBuilder buffer = new StringBuilder();

        for (int i = 0, length = s.length(); i < length; ) {
            int c = s.codePointAt(i);
            int next = i + Character.charCount(c);

            if (c < 0x80) {
                buffer.append((char) c);
            } else {
                for (byte b : s.substring(i, next).getBytes(Charset.forName(charset))) {
                    appendEscape(buffer, b);
                }
            }
            i = next;
        }

        return buffer.toString();
    }

    /**
     * Replaces each run of escapes by the characters that their bytes stand for in the charset.
     * A '%' that does not start an escape is kept as it is.
     */
    public static String decode(String s, String charset) {
        StringBuilder buffer = new StringBuilder();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        for (int i = 0, length = s.length(); i < length; ) {
            if (s.charAt(i) == '%' && isEscape(s, i)) {
                while (i < length && s.charAt(i) == '%' && isEscape(s, i)) {
                    bytes.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                    i += 3;
                }
                buffer.append(new String(bytes.toByteArray(), Charset.forName(charset)));
                bytes.reset();
            } else {
                buffer.append(s.charAt(i++));
            }
        }

        return buffer.toString();
    }

    private static boolean isEscape(String s, int i) {
        return i + 2 < s.length() &&
            Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0;
    }

    private static void appendEscape(StringBuilder buffer, byte b) {
        buffer.append('%');
        buffer.append(HEX_DIGITS.charAt((b >> 4) & 0xF));
        buffer.append(HEX_DIGITS.charAt(b & 0xF));
    }
}
