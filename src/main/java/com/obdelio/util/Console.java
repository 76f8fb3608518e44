package com.obdelio.util;

/**
 * Where a program shows its result and error messages.
 */
public interface Console
{
    public static enum MessageType { INFO, ERROR };

    public void showMessage(String message, MessageType type);
}
