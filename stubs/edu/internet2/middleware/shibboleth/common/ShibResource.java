/*
 * Stand-in for the Shibboleth 1.3 identity provider's ShibResource, which the host program
 * supplies. Only the members this project calls: it reads the named resource from the classpath.
 */
package edu.internet2.middleware.shibboleth.common;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ShibResource {

    private String name;

    public ShibResource(String name) {
        this.name = name;
    }

    public InputStream getInputStream() throws IOException {
        InputStream in = ShibResource.class.getResourceAsStream(this.name);
        if (in == null) {
            throw new FileNotFoundException(this.name);
        }
        return in;
    }
}
