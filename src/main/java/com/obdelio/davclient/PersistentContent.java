package com.obdelio.davclient;

/**
 * Marker interface for persistent Content objects.
 *
 */
public interface PersistentContent
    extends Content {
}
