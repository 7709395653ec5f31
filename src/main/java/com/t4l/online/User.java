package com.t4l.online;

/**
 * The signed-in user of the portal, with the organization the account belongs to and the public
 * address and key of the user's pages.
 */
public class User extends OnlineEntity {
    private final String type;
    private final String displayName;
    private final String publicURL;
    private final String publicKey;
    private final Organization organization;

    public User(final String id, final String type, final String displayName, final String publicURL, final String publicKey,
            final Organization organization) {
        super(id);
        this.type = type;
        this.displayName = displayName;
        this.publicURL = publicURL;
        this.publicKey = publicKey;
        this.organization = organization;
    }

    /** The kind of account, which the project requests name. */
    public String getType() {
        return type;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getPublicURL() {
        return publicURL;
    }

    /** The key that lets others see the user's private pages. */
    public String getPublicKey() {
        return publicKey;
    }

    public Organization getOrganization() {
        return organization;
    }
}
