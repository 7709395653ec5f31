package com.t4l.online;

import java.io.IOException;

import org.w3c.dom.Node;

public class OnlineAppSessionFactory {

    /**
     * Check if the XML response indicates a valid login.  That is, the UserFactory can create a user OR
     * the OrganizationFactory can create a list of organizations.  If neither of those conditions pass,
     * then we throw an exception.
     * @param response
     * @return OnlineAppSession
     * @throws IOException 
     */
    public OnlineAppSession createSession(final Node response) throws IOException {

        final User user = new UserFactory().createUser(response);
        if (user != null) {
            return new OnlineAppSession(user);
        } else {
            final Organization[] organizations = (Organization[]) new OrganizationFactory()
                    .createOnlineEntityList(response, "//Organization", Organization.class);
            if (organizations != null && organizations.length > 0) {
                throw new IncompleteK12ShareDomainException(organizations);
            } else {
                throw new IOException("Invalid login");
            }
        }
    }
}
