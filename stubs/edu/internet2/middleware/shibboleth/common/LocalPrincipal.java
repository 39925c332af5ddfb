/*
 * Stand-in for the Shibboleth 1.3 identity provider's LocalPrincipal, which the host program
 * supplies. Only the members this project calls: a Principal carrying a local user name.
 */
package edu.internet2.middleware.shibboleth.common;

import java.security.Principal;

public class LocalPrincipal implements Principal {

    private String name;

    public LocalPrincipal(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }
}
