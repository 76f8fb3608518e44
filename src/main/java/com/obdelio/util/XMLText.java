package com.obdelio.util;

public final class XMLText
{
    private XMLText() {
    }

    /**
     * Tells whether the string is an XML name without a colon (an NCName of "Namespaces in XML
     * 1.0"), the form of a local name such as "getetag".
     */
    public static boolean isNCName(String s) {
        if (s == null || s.length() == 0) {
            return false;
        }

        for (int i = 0, length = s.length(); i < length; ) {
            int c = s.codePointAt(i);
            if (!(isNameStartChar(c) ||
                  (i > 0 && (c == '-' || c == '.' || (c >= '0' && c <= '9') || c == 0xB7 ||
                             (c >= 0x300 && c <= 0x36F) || (c >= 0x203F && c <= 0x2040))))) {
                return false;
            }
            i += Character.charCount(c);
        }

        return true;
    }

    // NameStartChar of XML 1.0, fifth edition, less ':'.
    private static boolean isNameStartChar(int c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_' ||
            (c >= 0xC0 && c <= 0xD6) || (c >= 0xD8 && c <= 0xF6) || (c >= 0xF8 && c <= 0x2FF) ||
            (c >= 0x370 && c <= 0x37D) || (c >= 0x37F && c <= 0x1FFF) ||
            (c >= 0x200C && c <= 0x200D) || (c >= 0x2070 && c <= 0x218F) ||
            (c >= 0x2C00 && c <= 0x2FEF) || (c >= 0x3001 && c <= 0xD7FF) ||
            (c >= 0xF900 && c <= 0xFDCF) || (c >= 0xFDF0 && c <= 0xFFFD) ||
            (c >= 0x10000 && c <= 0xEFFFF);
    }
}
