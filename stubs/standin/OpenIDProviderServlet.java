/*
 * Stand-in for the user's OpenID provider, an outside sign-in service. openid4java's ServerManager
 * does the protocol work. Every URL below this servlet is an identity whose discovery names this
 * servlet as the provider endpoint, and the endpoint approves the identity it is asked about.
 */
package standin;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.openid4java.message.DirectError;
import org.openid4java.message.Message;
import org.openid4java.message.ParameterList;
import org.openid4java.server.ServerManager;

public class OpenIDProviderServlet extends HttpServlet {

    private ServerManager manager = new ServerManager();

    protected void service(HttpServletRequest request, HttpServletResponse response)
    throws IOException {
        String endpoint = request.getScheme() + "://" + request.getServerName() + ":" +
                          request.getServerPort() + request.getContextPath() + request.getServletPath();
        ParameterList params = new ParameterList(request.getParameterMap());
        String mode = params.getParameterValue("openid.mode");
        if (mode == null) {
            // discovery of an identity URL
            response.setContentType("application/xrds+xml");
            PrintWriter out = response.getWriter();
            out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            out.println("<xrds:XRDS xmlns:xrds=\"xri://$xrds\" xmlns=\"xri://$xrd*($v*2.0)\">");
            out.println("  <XRD>");
            out.println("    <Service>");
            out.println("      <Type>http://specs.openid.net/auth/2.0/signon</Type>");
            out.println("      <URI>" + endpoint + "</URI>");
            out.println("    </Service>");
            out.println("  </XRD>");
            out.println("</xrds:XRDS>");
            return;
        }
        this.manager.setOPEndpointUrl(endpoint);
        Message answer;
        // Only checkid_setup is answered as a login, with no sign-in step. checkid_immediate and
        // any other mode fall through to verify, unlike a real OpenID provider, which
        // authenticates the user and answers checkid_immediate itself.
        if (mode.equals("checkid_setup")) {
            answer = this.manager.authResponse(params, params.getParameterValue("openid.identity"),
                                               params.getParameterValue("openid.claimed_id"), true);
            if (!(answer instanceof DirectError)) {
                response.sendRedirect(answer.getDestinationUrl(true));
                return;
            }
        } else if (mode.equals("associate")) {
            answer = this.manager.associationResponse(params);
        } else {
            // check_authentication
            answer = this.manager.verify(params);
        }
        if (answer instanceof DirectError) {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        }
        response.setContentType("text/plain");
        response.getWriter().print(answer.keyValueFormEncoding());
    }
}
