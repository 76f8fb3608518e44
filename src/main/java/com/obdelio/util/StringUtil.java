package com.obdelio.util;

import java.util.ArrayList;

public final class StringUtil
{
    private StringUtil() {
    }

    /**
     * Splits the string at each separator. Empty pieces are kept, so "a\n\nb\n" gives "a", "",
     * "b" and "".
     */
    public static String[] split(String string, char separator) {
        ArrayList<String> list = new ArrayList<String>();

        int start = 0;
        int end;
        while ((end = string.indexOf(separator, start)) >= 0) {
            list.add(string.substring(start, end));
            start = end + 1;
        }
        list.add(string.substring(start));

        return list.toArray(new String[list.size()]);
    }
}
