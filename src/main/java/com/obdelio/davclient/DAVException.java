package com.obdelio.davclient;

import javax.xml.namespace.QName;

/**
 * Raised when some DAV, HTTP or connection errors occurs.
 * 
 * <p>The {@link #errors} array may contain one or several Error objects.
 */
public class DAVException extends Exception
{
    /**
     * One failure: a resource URI, an optional property, an HTTP status code and optional reason
     * and description texts.
     */
    public static class Error {
        /**
         * URI of the resource which was the subject of an error.
         */
        public final String resource;

        /**
         * Qualified name of the property which was the subject of an error
         * or <code>null</code>.
         */
        public final QName property;

        /**
         * HTTP status code of the error.
         * 
         * <p>These HTTP status codes are specified in <a href=
         * "http://www.w3.org/Protocols/rfc2616/rfc2616.html"
         * >http://www.w3.org/Protocols/rfc2616/rfc2616.html</a>.
         */
        public final int statusCode;

        /**
         * Reason line of the error; <code>null</code> if this reason line is not
         * known.
         */
        public final String reasonLine;

        /** 
         * Human-readable description of the error; <code>null</code> if this 
         * description is not known.
         */
        public final String description;

        public Error(String resource, QName property, int statusCode,
            String reasonLine, String description) 
        {
            this.resource = resource;
            this.property = property;
            this.statusCode = statusCode;
            this.reasonLine = reasonLine;
            this.description = description;
        }

        @Override
        public String toString() {
            StringBuilder buf = new StringBuilder();
            toString(buf);

            return buf.toString();
        }

        /**
         * Appends a string representation of this Error to the given
         * StringBuilder.
         */
        public void toString(StringBuilder buf) {
            // Example: Error for resource "/a", property "{DAV:}getetag": 404 (Not Found): no such
            // property.
            buf.append("Error for resource \"" + resource + "\"");

            if (property != null) {
                buf.append(", property \"" + property.toString() + "\"");
            }

            buf.append(": " + statusCode);

            // An empty reason line or description is left out, just like a null one.
            if (reasonLine != null && !reasonLine.equals("")) {
                buf.append(" (" + reasonLine + ")");
            }

            if (description != null && !description.equals("")) {
                buf.append(": " + description);
            }
        }
    }

    /**
     * DAV or HTTP errors reported by the exception.
     */
    public final Error[] errors;
    
    public DAVException(Error error) {
        // A single error becomes a one-element array, so errors is never empty for this
        // constructor.
        this(new Error[] { error });
    }

    public DAVException(Error[] errors) {
        // The message is built before the field is set; a null array or null element throws
        // NullPointerException, and an empty array gives an empty message.
        super(makeMessage(errors));
        
        this.errors = errors;
    }

    private static String makeMessage(Error[] errors) {
        StringBuilder buf = new StringBuilder();

        // Errors are separated by newlines, with none after the last one.
        for (int i = 0, last = errors.length - 1; i <= last; ++i) {
            errors[i].toString(buf);
            if (i < last) {
                buf.append('\n');
            }
        }

        return buf.toString();
    }
}
