package com.obdelio.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Looks up the message texts of a class in the properties file of the same name beside it, for
 * example <code>com/obdelio/davclient/Msg.properties</code> for the class Msg.
 */
public final class Localizer
{
    private final ResourceBundle bundle;

    public Localizer(Class<?> cls) {
        bundle = ResourceBundle.getBundle(cls.getName(), Locale.getDefault(), cls.getClassLoader(),
            ResourceBundle.Control.getControl(ResourceBundle.Control.FORMAT_PROPERTIES));
    }

    public String msg(String name) {
        return bundle.getString(name);
    }

    /**
     * The text is a MessageFormat pattern: {0} is the first argument.
     */
    public String msg(String name, Object... arguments) {
        return MessageFormat.format(bundle.getString(name), arguments);
    }
}
