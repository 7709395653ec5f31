/*
 * Immutable organization record holding a name and a domain; the id goes to OnlineEntity, which
 * rejects null.
 */
package com.t4l.online;

public class Organization extends OnlineEntity {
    private final String name;
    private final String domain;

    public Organization(final String id, final String name, final String domain) {
        super(id);
        this.name = name;
        this.domain = domain;
    }

    public String getName() {
        return name;
    }

    public String getDomain() {
        return domain;
    }

    /**
     * Replaces the reflective toString with the name, followed in parentheses by the domain plus a
     * fixed host suffix.
     */
    public String toString() {
        return new StringBuffer().append(name).append(" (").append(domain).append(".k12share.com)").toString();
    }
}
