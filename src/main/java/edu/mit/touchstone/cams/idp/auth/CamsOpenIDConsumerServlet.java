/*
 * Acts as an OpenID relying party for the identity provider's login. A POST saves the login form's
 * other parameters in the session as a query string, discovers and associates with the provider
 * for the submitted identifier, checks through CamsAltIdUtils that the claimed identifier belongs
 * to an enabled user, and redirects the browser to the provider. A GET with no query string
 * publishes an XRDS document naming this URL as the return_to endpoint. A GET with a query string
 * is the provider's answer: it is verified against the discovery data saved in the session, the
 * identifier is set on the CamsAltIdServletRequest, and the request is forwarded to authPath with
 * the saved query. Failures redirect to errorURL with a TSCerror code, so the POST must come
 * before the answering GET in the same session.
 */
package edu.mit.touchstone.cams.idp.auth;

import edu.internet2.middleware.shibboleth.common.ShibResource;
import edu.mit.touchstone.cams.idp.utils.CamsAltIdUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;

import org.apache.log4j.Logger;
import org.openid4java.OpenIDException;
import org.openid4java.consumer.ConsumerManager;
import org.openid4java.consumer.EhcacheNonceVerifier;
import org.openid4java.consumer.VerificationResult;
import org.openid4java.discovery.DiscoveryInformation;
import org.openid4java.discovery.Identifier;
import org.openid4java.message.AuthRequest;
import org.openid4java.message.ParameterList;

public class CamsOpenIDConsumerServlet extends HttpServlet
{
    private static String myClassName = CamsOpenIDConsumerServlet.class.getName();
    private static Logger log = Logger.getLogger(myClassName);

    /**
     * Built once in init and shared by every request this servlet handles.
     */
    private ConsumerManager consumerManager;

    /**
     * Path inside this web application, used with getRequestDispatcher, that finishes
     * authentication after a verified response.
     */
    private String authPath = "/openidAuthSSO";
    /**
     * Default error page, replaced by the errorURL init parameter when one is set.
     */
    private String errorURL = "/shibboleth-idp/SSO";

    /**
     * Session attribute keys carry the class name as a prefix so they stay distinct from other
     * session attributes.
     */
    private String discoveredAttribute = myClassName + ".discovery";
    private String forwardAttribute = myClassName + ".forwardURL";
    private String queryAttribute = myClassName + ".query";

    private static String PROPERTIES_FILE = "/camslogin.properties";
    private static String EHCACHE_CONFIG_FILE_PROPERTY = "ehcache.config";

    private EhcacheNonceVerifier verifier;

    /**
     * Taken from the Ehcache configuration by name; its time-to-live also sets the verifier's
     * nonce age.
     */
    private Cache nonceCache;
    /**
     * Stays null if init fails before creating it, which destroy checks for.
     */
    private CacheManager cacheManager = null;

    // Initializes the servlet.
    public void init() throws ServletException
    {
        log.debug("Initializing openid consumer servlet");
        try
        {
            consumerManager = new ConsumerManager();

            // readCamsProperties
            ShibResource propsFile = new ShibResource(PROPERTIES_FILE);
            Properties props = new Properties();
            try (InputStream propsStream = propsFile.getInputStream())
            {
                props.load(propsStream);
            }
            // The property names the Ehcache configuration file that defines openidNonceCache.
            String ehcacheConfigFile = props.getProperty(EHCACHE_CONFIG_FILE_PROPERTY);

            cacheManager = new CacheManager(ehcacheConfigFile);
            // Ehcache returns null for an undefined cache name, in which case the next line throws
            // and init fails with a ServletException.
            nonceCache = cacheManager.getCache("openidNonceCache");

            // Nonces are accepted for as long as the cache keeps them, so a replayed nonce is
            // still in the cache when it comes back; the long time-to-live is narrowed to int.
            verifier = new EhcacheNonceVerifier((int)nonceCache.getTimeToLiveSeconds());
            verifier.setCache(nonceCache);

            consumerManager.setNonceVerifier(verifier);
        }
        catch (Exception e)
        {
            // Any failure while loading properties or building the cache stops the servlet from
            // starting.
            throw new ServletException(e);
        }

        // Read only after the cache setup succeeds.
        if (getInitParameter("errorURL") != null)
        {
            errorURL = getInitParameter("errorURL");
        }
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException
    {
        log.debug("Entering CamsOpenIDConsumerServlet doGet");

        // getQueryString gives null when the URL has no query part.
        String query = request.getQueryString();

        // If there are no parameters, publish the Relying Party endpoints
        if (query == null || query.equals(""))
        {
            // Providers fetch the return_to URL without parameters to discover the relying party,
            // so a bare GET answers with XRDS instead of being treated as a response.
            publishEndpoint(request, response);
            return;
        }

        // An auth response

        //
        // From this point on we know we are receiving a HTTP(s) request.
        //
        if (!(request instanceof CamsAltIdServletRequest))
        {
            // Only the wrapper type can carry the alternate ID into the forwarded request.
            log.error("Only CAMS AltId HTTP(s) requests are supported by the CamsOpenIDConsumerServlet.");
            redirectErrorURL(request, response, "openid");
            return;
        }

        CamsAltIdServletRequest camsRequest = (CamsAltIdServletRequest)request;

        // extract the parameters from the authentication response
        //(which comes in as a HTTP request from the OpenID provider)
        String identifier = verifyAuthResponse(request, response);
        // Null covers a failed or unverified assertion and an OpenIDException during verification.
        if (identifier == null)
        {
            redirectErrorURL(request, response, "openid");
            return;
        }
        log.info("verified identifier " + identifier);

        // Set on the wrapper so the code at authPath can read the verified identifier after the
        // forward.
        camsRequest.setAltId(identifier);

        // Saved by doPost before the browser was sent to the provider.
        String queryString = (String)request.getSession().getAttribute(queryAttribute);

        String forwardURL;
        if (queryString != null && !queryString.equals(""))
        {
            // Forward to the auth path to finish authn processing
            forwardURL = authPath + "?" + queryString;
        }
        else
        {
            log.warn("Could not retrieve original query string");
            forwardURL = authPath;
        }
        // A forward, not a redirect, keeps the same request object with its alternate ID; a saved
        // query "a=1&b=2" gives "/openidAuthSSO?a=1&b=2".
        RequestDispatcher dispatcher =  request.getRequestDispatcher(forwardURL);
        log.debug("forward to " + forwardURL);
        dispatcher.forward(camsRequest, response);
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException
    {
        log.debug("Entering CamsOpenIDConsumerServlet doPost");

        // Rebuilds the original login parameters, leaving out names starting with TSC or j_ and
        // openid_identifier; a form with target=x, j_username=u and openid_identifier=id yields
        // "target=x". Values are URL-encoded as UTF-8, names are not, and only the first value of
        // a repeated name is kept.
        StringBuffer queryBuffer = new StringBuffer();
        Enumeration params = request.getParameterNames();
        boolean first = true;
        while (params.hasMoreElements())
        {
            String param = (String)params.nextElement();
            if (!param.startsWith("TSC") &&
                !param.startsWith("j_") &&
                !param.equals("openid_identifier"))
            {
                // The first flag keeps a leading '&' out of the string.
                if (first)
                {
                    first = false;
                }
                else
                {
                    queryBuffer.append("&");
                }
                queryBuffer.append(param + "=" + URLEncoder.encode(request.getParameter(param), "UTF-8"));
            }
        }
        log.debug("original query string is " + queryBuffer.toString());
        // Stored before the type check so that every error redirect below can append the original
        // parameters too.
        request.getSession().setAttribute(queryAttribute, queryBuffer.toString());

        //
        // From this point on we know we are receiving a HTTP(s) request.
        //
        if (!(request instanceof CamsAltIdServletRequest))
        {
            log.error("Only CAMS AltId HTTP(s) requests are supported by the CamsOpenIDConsumerServlet.");
            redirectErrorURL(request, response, "openid");
            return;
        }

        CamsAltIdServletRequest camsRequest = (CamsAltIdServletRequest)request;

        String identifier = request.getParameter("openid_identifier");

        // A missing or empty identifier gives the "openidInput" error so the user can be asked
        // again.
        if (identifier != null && !identifier.equals(""))
        {
            log.debug("Got identifier parameter " + identifier);
            // makeAuthRequest writes the response itself, either a redirect to the provider or an
            // error redirect.
            makeAuthRequest(identifier, camsRequest, response);
            return;
        }

        log.warn("Did not receive identifier parameter");
        redirectErrorURL(request, response, "openidInput");
    }

    public void destroy()
    {
        // Null when init failed before the cache manager was created.
        if (cacheManager != null)
        {
            cacheManager.shutdown();
        }
    }

    private void makeAuthRequest(String userIdentifier,
                                 CamsAltIdServletRequest request,
                                 HttpServletResponse response)
    {
        // Stays "openid" for any failure not given its own code, including exceptions and a
        // missing discovery result or claimed identifier.
        String errorCode = "openid";
        try
        {
            // perform discovery on the user-supplied identifier
            List discoveries = consumerManager.discover(userIdentifier);
            // associate with the appropriate Open ID provider to pass a authn
            // request to. ConsumerManager.associate() handles the nuances of
            // trying to associate with one, resorting to stateless mode, etc.
            DiscoveryInformation discovered = consumerManager.associate(discoveries);

            // store the discovery information in the user's session
            if (discovered != null)
            {
                // Stored before the claimed identifier is checked; verifyAuthResponse reads it
                // back when the provider answers.
                request.getSession().setAttribute(discoveredAttribute,discovered);
                // map the request alternate ID to a username, which is what we
                // need to pass into the IdP.

                if (discovered.getClaimedIdentifier() != null)
                {
                    String claimedIdentity = discovered.getClaimedIdentifier().getIdentifier();
                    if (claimedIdentity != null && !claimedIdentity.equals(""))
                    {
                        log.info("claimed identity is " + claimedIdentity);

                        CamsAltIdUtils altIdUtils = new CamsAltIdUtils();
                        StringBuffer usernameBuffer = new StringBuffer();

                        // Returns true only when a row matched, and then appends that row's
                        // username to the buffer.
                        boolean altIdStatus = altIdUtils.getUserByAltId(claimedIdentity,
                                                                        request.getAltIdTypeInt(),
                                                                        usernameBuffer);

                        // An empty buffer means no row matched, giving "unknownAltId"; a non-empty
                        // buffer with a false status gives "disabledAltId".
                        if (usernameBuffer.length() == 0)
                        {
                            log.warn("Unknown alternate ID " + claimedIdentity);
                            errorCode = "unknownAltId";
                        }
                        else
                        {
                            if (altIdStatus)
                            {
                                log.debug("Mapped alternate ID " + claimedIdentity +
                                          " to user name " + usernameBuffer);

                                // obtain a AuthRequest message to be sent to the OpenID provider
                                AuthRequest authRequest = consumerManager.authenticate(discovered,
                                                                        request.getRequestURL().toString());
                                // send it on its way
                                log.info("destination URL is " + authRequest.getDestinationUrl(true));
                                // The return_to URL is this servlet's own request URL, so the
                                // provider sends the browser back to doGet here; encodeRedirectURL
                                // can add the session ID, which the later GET needs to find the
                                // saved attributes.
                                response.sendRedirect(response.encodeRedirectURL(
                                                            authRequest.getDestinationUrl(true)));
                                // Returning here keeps the error redirect below from running once
                                // the response has been committed.
                                return;
                            }
                            else
                            {
                                log.warn("Disabled alternate ID " + claimedIdentity);
                                errorCode = "disabledAltId";
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Codes are changed only after the last call that can throw, so an exception always
            // leaves errorCode as "openid".
            log.error("CamsOpenIDConsumerServlet exception generating auth request", e);
        }
        redirectErrorURL(request, response, errorCode);
    }

    // extract the parameters from the authentication response
    // (which comes in as a HTTP request from the OpenID provider)
    private String verifyAuthResponse(HttpServletRequest request,
                                      HttpServletResponse response)
    {
        try
        {
            // Wraps every request parameter, which includes the openid fields sent by the
            // provider.
            ParameterList providerResponse = new ParameterList(request.getParameterMap());

            DiscoveryInformation discovered = (DiscoveryInformation)request.getSession().getAttribute(discoveredAttribute);
            if (discovered == null)
            {
                // Verification still goes ahead with the null value, which happens when the
                // session was lost or no POST started this exchange.
                log.error("discovered is null!");
            }

            // extract the receiving URL from the HTTP request
            StringBuffer receivingURL = request.getRequestURL();
            // The full receiving URL, with its query, is what verify compares against the
            // return_to in the response.
            String queryString = request.getQueryString();
            if (queryString != null && queryString.length() > 0)
                receivingURL.append("?").append(request.getQueryString());

            // verify the response
            VerificationResult verification = consumerManager.verify(receivingURL.toString(),
                                                                     providerResponse, discovered);

            // get the (authenticated) identifier
            Identifier verified = verification.getVerifiedId();
            // A null verified ID means the response did not pass verification.
            if (verified != null)
            {
                return verified.getIdentifier();
            }
        }
        catch (OpenIDException e)
        {
            // Only OpenIDException is caught; other exceptions propagate out of doGet.
            log.error("CamsOpenIDConsumerServlet exception verifying auth response", e);
        }
        return null;
    }

    private void publishEndpoint(HttpServletRequest request,
                                 HttpServletResponse response)
    {
        try
        {
            // getRequestURL leaves out the query string, so the published endpoint is the bare
            // servlet URL.
            String endpoint = request.getRequestURL().toString();
            // The content type is set before getWriter so it takes effect.
            response.setContentType("application/xrds+xml");
            PrintWriter out = response.getWriter();
            out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            out.println("<xrds:XRDS xmlns:xrds=\"xri://$xrds\" " +
                            "xmlns:openid=\"http://openid.net/xmlns/1.0\" " +
                            "xmlns=\"xri://$xrd*($v*2.0)\">");
            out.println("  <XRD>");
            out.println("    <Service xmlns=\"xri://$xrd*($v*2.0)\">");
            out.println("      <Type>http://specs.openid.net/auth/2.0/return_to</Type>");
            out.println("      <URI>" + endpoint + "</URI>");
            out.println("    </Service>");
            out.println("  </XRD>");
            out.println("</xrds:XRDS>");
        }
        catch (Exception e)
        {
            // Failures are only logged, so the client may receive a partial or empty document.
            log.error("CamsOpenIDConsumerServlet exception publishing endpoint",e);
        }
    }

    private void redirectErrorURL(HttpServletRequest request,
                                  HttpServletResponse response,
                                  String errorCode)
    {
        try
        {
            // With the default errorURL, code "unknownAltId" and saved query "target=x", the
            // result is "/shibboleth-idp/SSO?TSCerror=unknownAltId&target=x"; errorURL is assumed
            // to carry no query of its own.
            String url = errorURL + "?TSCerror=" + errorCode;
            // getSession creates a session when none exists, in which case nothing is saved and
            // only the error code is sent.
            String queryString = (String)request.getSession().getAttribute(queryAttribute);
            if (queryString != null && !queryString.equals(""))
            {
                url += "&" + queryString;
            }
            else
            {
                log.warn("Could not retrieve original query string");
            }
            response.sendRedirect(response.encodeRedirectURL(url));
        }
        catch (Exception e)
        {
            // A failed redirect is only logged and the response is left as it is.
            log.error("CamsOpenIDConsumerServlet sendRedirect exception", e);
        }
    }
}
