package com.obdelio.util;

public final class ThrowableUtil
{
    private ThrowableUtil() {
    }

    /**
     * Returns the message of a Throwable, or its class name when it has none, followed by the
     * reason of its cause when the message does not already tell it.
     */
    public static String reason(Throwable throwable) {
        String reason = throwable.getMessage();
        if (reason == null || reason.length() == 0) {
            reason = throwable.getClass().getName();
        }

        Throwable cause = throwable.getCause();
        if (cause != null && cause != throwable) {
            String causeReason = reason(cause);
            if (!reason.contains(causeReason)) {
                reason += ": " + causeReason;
            }
        }

        return reason;
    }
}
