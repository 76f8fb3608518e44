package com.obdelio.davclient;

/**
 * WebDAV locks.
 * <p>At:</p>
 * 
 * <blockquote><a href="http://www.ietf.org/rfc/rfc4918.txt"><code>
 * http://www.ietf.org/rfc/rfc4918.txt</code></a></blockquote>
 **/
public class Lock
{
    /**
     * The locked resource.
     **/
    public String resource;

    /**
     * Lock token, for example,
     * "opaquelocktoken:e71d4fae-5dec-22d6-fea5-00a0c91bd91b".
     * May be null.
     **/
    public String id;

    /**
     * If true, another WebDAV client may concurrently lock this
     * resource. Otherwise, only 1 such client may lock the resource.
     **/
    public final boolean isShared;

    /**
     * If true, this lock applies to all descendants of a collection.
     **/
    public final boolean isDeep;

    /**
     * Effective lock owner. May be null.
     **/
    public final String owner;

    private final long createDate;
    private final long expiresDate;

    /**
     * Creates a lock.
     *
     * @param owner effective lock owner. May be null.
     * @param timeout duration in seconds of this lock. A value less than
     * or equal to 0 means an infinite timeout.
     **/
    public Lock(String resource, String id, boolean isShared, boolean isDeep, 
        int timeout, String owner)
    {
        this.resource = resource;
        this.id = id;
        this.isShared = isShared;
        this.isDeep = isDeep;
        this.owner = owner;
        
        createDate = System.currentTimeMillis();

        if (timeout <= 0) {
            expiresDate = -1; // Infinite timeout.
        } else {
            expiresDate = createDate + 1000L * timeout;
        }
    }

    /**
     * Duration in seconds of this lock or -1 for an infinite lock.
     **/
    public int getTimeout() {
        if (expiresDate <= 0) {
            return -1;
        }

        return (int) ((expiresDate - createDate) / 1000L);
    }

    boolean hasExpired() {
        if (expiresDate <= 0) {
            return false; // Never expires.
        }

        return (System.currentTimeMillis() >= expiresDate);
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        toString(buffer);
        return buffer.toString();
    }

    public void toString(StringBuilder buffer) {
        buffer.append("( ");

        buffer.append(resource);
        if (id != null) {
            buffer.append(' ');
            buffer.append(id);
        }
        if (isShared) {
            buffer.append(" shared");
        }
        if (isDeep) {
            buffer.append(" deep");
        }
        {
            int timeout = getTimeout();
            if (timeout > 0) {
                buffer.append(' ');
                buffer.append(Integer.toString(timeout));
            }
        }
        if (owner != null) {
            buffer.append(" ( ");
            buffer.append(owner);
            buffer.append(" )");
        }

        buffer.append(" )");
    }
}
