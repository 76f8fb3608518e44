package com.obdelio.davclient;

/**
 * Value of the DAV:supportedlock property: the lock scopes that a resource offers.
 */
public class Supportedlock
{
    public final boolean exclusive;
    public final boolean shared;

    public Supportedlock(boolean exclusive, boolean shared)
    {
        this.exclusive = exclusive;
        this.shared = shared;
    }

    /**
     * "exclusive shared", "exclusive", "shared", or an empty string when no lock is offered.
     */
    @Override
    public String toString()
    {
        if (exclusive && shared) {
            return "exclusive shared";
        }
        return exclusive ? "exclusive" : (shared ? "shared" : "");
    }
}
