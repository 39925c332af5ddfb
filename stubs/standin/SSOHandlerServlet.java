/*
 * Stand-in for the Shibboleth 1.3 identity provider's SSO handler, which the host program
 * supplies. It writes back as text the remote user, the SAMLAuthenticationMethod header and the
 * query that reach it through the filters in front of it.
 */
package standin;

import java.io.IOException;
import java.io.PrintWriter;
import java.security.Principal;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SSOHandlerServlet extends HttpServlet {

    protected void service(HttpServletRequest request, HttpServletResponse response)
    throws IOException {
        Principal principal = request.getUserPrincipal();
        response.setContentType("text/plain");
        PrintWriter out = response.getWriter();
        out.println("remoteUser: " + request.getRemoteUser());
        out.println("userPrincipal: " + (principal == null ? null : principal.getName()));
        out.println("SAMLAuthenticationMethod: " + request.getHeader("SAMLAuthenticationMethod"));
        out.println("query: " + request.getQueryString());
    }
}
