/*
 * Looks up localized messages for this package through a Localizer bound to this class, optionally
 * filling in arguments.
 */
package com.obdelio.davclient;

import com.obdelio.util.Localizer;

final class Msg
{
    private static Localizer localizer = new Localizer(Msg.class);

    public static String msg(String name) {
        return localizer.msg(name);
    }

    public static String msg(String name, Object... arguments) {
        return localizer.msg(name, arguments);
    }
}
