package edu.mit.touchstone.cams.idp.auth;

import edu.internet2.middleware.shibboleth.common.LocalPrincipal;
import edu.mit.touchstone.cams.idp.utils.CamsAltIdUtils;
import edu.mit.touchstone.cams.idp.utils.CamsDataSourceUtils;

import java.io.IOException;
import java.security.Principal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * A CamsAltIdPrincipalFilter is a servlet filter which maps the user name contained in a CAMS-provided
 * authentication into a username that can be used for authentication to this server.
 *
 * Configuration parameters:
 *
 * dataSourceName       - the name passed to the J2EE container to lookup the JNDI name of this data source
 *
 * userByAltIdQuery     - a parameterized query that maps alternate IDs to local users.
 *                        The parameters of this query are the name provided by CAMS and the integer alternate
 *                        ID type.
 *
 * updateLoginStatement - the SQL update statement that updates the state of the username upon login
 *
 * errorURL             - the URL where this filter will redirect the user if
 *                        a user provides an unknown or disabled alternate ID.
 *
 * The target of the redirect may use the query parameter TSCerror=unknownAltId or TSCerror=disabledAltId
 * to display help or an error message.
 *
 */
public class CamsAltIdPrincipalFilter implements Filter {

    private static Logger log = Logger.getLogger(CamsAltIdPrincipalFilter.class.getName());

    private String dataSourceName = "jdbc/CAMS";
    private String userByAltIdQuery = null;
    private String updateLoginStatement = null;
    private String errorURL = "/shibboleth-idp/SSO";

    /**
     * Read the filter configuration.
     */

    public void init(FilterConfig config) throws ServletException {
        if (config.getInitParameter("dataSourceName") != null) {
            this.dataSourceName = config.getInitParameter("dataSourceName");
        }
        if (config.getInitParameter("userByAltIdQuery") != null) {
            this.userByAltIdQuery = config.getInitParameter("userByAltIdQuery");
        }
        if (config.getInitParameter("updateLoginStatement") != null) {
            this.updateLoginStatement = config.getInitParameter("updateLoginStatement");
        }
        if (config.getInitParameter("errorURL") != null) {
            this.errorURL = config.getInitParameter("errorURL");
        }
        // dataSourceName and errorURL have defaults, so in practice userByAltIdQuery and
        // updateLoginStatement must be configured. Without them init fails and the filter never
        // starts.
        if (this.dataSourceName == null || this.userByAltIdQuery == null ||
            this.updateLoginStatement == null || this.errorURL == null) {
            throw new ServletException("Failed to start CamsAltIdPrincipalFilter: missing required configuration parameter setting(s)");
        }
    }

    /**
     *
     * Filter incoming CAMS requests, intercepting those that have
     * validated names as authenticated principals.
     *
     */

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
    throws IOException, ServletException {
        log.debug("In CamsAltIdPrincipalFilter...");
        // Requests not wrapped by CamsAltIdTypeFilter carry no alternate ID type, so they pass
        // through unmapped. This filter therefore has to run after CamsAltIdTypeFilter in the
        // chain.
        if (!(request instanceof HttpServletRequest) ||
            !(request instanceof CamsAltIdServletRequest) ||
            !(response instanceof HttpServletResponse)) {
            log.error("Only CAMS AltId HTTP(s) requests are supported by the CamsAltIdPrincipalFilter.");
            chain.doFilter(request,response);
            return;
        }
        HttpServletRequest httpRequest = (HttpServletRequest)request;
        CamsAltIdServletRequest camsRequest = (CamsAltIdServletRequest)request;
        HttpServletResponse httpResponse = (HttpServletResponse)response;
        String authName;
        // The name source follows CamsAltIdTypeFilter's useRemoteUser setting. It is either the
        // container's remote user or the value set earlier through setAltId.
        if (camsRequest.isUsingRemoteUser()) {
            authName = httpRequest.getRemoteUser();
        } else {
            authName = camsRequest.getAltId();
        }
        // An absent or empty name is not treated as an error. The request continues unmapped, with
        // no redirect and no database access.
        if (authName == null || authName.equals("")) {
            log.warn("No auth name");
            chain.doFilter(request,response);
            return;
        }
        // map the authName to a local username
        StringBuffer usernameBuffer = new StringBuffer();
        // usernameBuffer is an out parameter. After a false return, its length tells an unknown ID
        // (empty) from a disabled one (a user was found).
        boolean status = this.mapAuthName(camsRequest,authName,usernameBuffer);
        // if the mapping failed, redirect to the error URL
        log.debug("mapAuthName status for " + authName + " is " + status);
        if (!status) {
            String errorCode;
            if (usernameBuffer.length() == 0) {
                log.warn("Unknown Alternate ID " + authName);
                errorCode = "unknownAltId";
            } else {
                log.warn("Disabled Alternate ID " + authName + " for user " + usernameBuffer);
                errorCode = "disabledAltId";
            }
            log.debug("query string " + httpRequest.getQueryString());
            try {
                // The original query string is kept and TSCerror is appended. For example,
                // errorURL "/shibboleth-idp/SSO" with query "a=1" gives
                // "/shibboleth-idp/SSO?a=1&TSCerror=unknownAltId", and with no query
                // "/shibboleth-idp/SSO?TSCerror=unknownAltId".
                String query = httpRequest.getQueryString();
                httpResponse.sendRedirect(httpResponse.encodeRedirectURL(errorURL + '?' +
                                                                         (query == null ? "" : query + '&') + "TSCerror=" + errorCode));
            } catch (Exception e) {
                // A failed redirect is only logged. The chain is still not called, so the request
                // ends here either way.
                log.error("CamsAltIdPrincipalFilter sendRedirect exception",e);
            }
            return;
        }
        log.debug("Mapped " + authName + " to " + usernameBuffer);
        String username = usernameBuffer.toString();
        // From here on the chain sees the mapped local name, not the name CAMS provided.
        LocalPrincipal principal = new LocalPrincipal(username);
        // wrap the request with a request that overrides both
        // getRemoteUser() and getUserPrincipal() with the mapped username.
        chain.doFilter(new CamsPrincipalWrapper(httpRequest,principal,camsRequest.getAuthMethod()),response);
    }

    /**
     * Nothing is held between requests: each mapping opens and closes its own connection.
     */
    public void destroy() {
    }

    /**
     * Map the provided authentication name: authName is the name of type
     * CamsAltIdServletRequest.getAltIdTypeInt().
     *
     * @param request the request carrying the alternate ID type
     * @param authName the user name received from the authenticator
     * @param usernameBuffer the returned local user name (length zero if the alternate ID is unknown)
     *
     * @return true if the mapping succeeded, false otherwise
     *
     */

    private boolean mapAuthName(CamsAltIdServletRequest request, String authName, StringBuffer usernameBuffer) {
        Connection dbConnection = null;
        boolean status = false;
        // The buffer is cleared first so that a reused buffer cannot look like a found user.
        usernameBuffer.setLength(0);
        CamsDataSourceUtils ds = new CamsDataSourceUtils();
        try {
            // On a connection failure, status stays false and the buffer stays empty, so the
            // caller reports unknownAltId.
            dbConnection = ds.open(this.dataSourceName);
        } catch (Exception e) {
            log.error("CamsAltIdPrincipalFilter exception connecting to database",e);
            return status;
        }
        // look up the external user for the authName
        try {
            CamsAltIdUtils altIdUtils = new CamsAltIdUtils();
            // An exception leaves status false. The caller then reads the buffer as it stands to
            // choose between unknownAltId and disabledAltId.
            status = altIdUtils.getUserByAltId(dbConnection,authName,request.getAltIdTypeInt(),usernameBuffer);
        } catch (Exception e) {
            log.error("CamsAltIdPrincipalFilter exception looking up alternate ID",e);
        }
        // update the last login state
        if (status && usernameBuffer.length() > 0) {
            String externalUser = usernameBuffer.toString();
            log.debug("Found external user " + externalUser + " for " + authName);
            int count = this.updateLoginState(dbConnection,externalUser,request.getAltIdTypeString());
            // Any row count other than one is logged but does not fail the login. A count of 0
            // also covers an SQL error in updateLoginState.
            if (count != 1) {
                log.warn("Updated " + count + " rows setting login state for " + externalUser);
            } else {
                log.debug("Updated login state for " + externalUser);
            }
        }
        // This is reached on every path after a successful open, including a failed lookup, so the
        // connection is always closed.
        try {
            log.debug("Closing the database connection");
            ds.close(dbConnection);
        } catch (Exception e) {
            log.error("Exception closing connection to database",e);
        }
        return status;
    }

    /**
     * Update state information associated with this user as a result of
     * successful authentication.
     *
     * @param dbConnection a valid Database connection
     * @param username the user to update
     * @param loginState the state to update, an alternate ID type name
     *
     * @return the number of rows updated, 0 on error
     * 
     */

    private int updateLoginState(Connection dbConnection, String username, String loginState) {
        PreparedStatement stmt = null;
        int count = 0;
        try {
            // Parameters are bound as state first, then user name. The markers in
            // updateLoginStatement must appear in that order.
            stmt = this.prepareUpdateStatement(dbConnection,this.updateLoginStatement,loginState,username);
            count = stmt.executeUpdate();
        } catch (SQLException e) {
            log.error("SQL exception updating state",e);
        } finally {
            // Closing in finally keeps a failed executeUpdate from leaving the statement open.
            try {
                if (stmt != null) stmt.close();
            } catch (SQLException e) {
                log.error("SQL exception closing in updating state",e);
            }
        }
        return count;
    }

    /**
     * Prepare the parameterized query statement for the username string and alternate
     * ID type.
     *
     * @param sql the SQL statement verb, ending in alternate ID and type parameter markers
     * @param name the authenticator-provided principal name
     * @param type the altIdType type
     *
     */
     
    private PreparedStatement prepareUserQueryStatement(Connection dbConnection, String sql, String name, int type)
    throws SQLException {
        // Marker 1 is the name and marker 2 is the integer type. The SQL must place them in that
        // order.
        PreparedStatement stmt = dbConnection.prepareStatement(sql);
        stmt.setString(1,name);
        stmt.setInt(2,type);
        return stmt;
    }

    /**
     * Prepare the parameterized login state update statement for the state string and username.
     *
     * @param sql the SQL statement verb, with state and username parameter markers
     * @param status the new login state, an alternate ID type name
     * @param privateID the user name to update
     *
     */

    private PreparedStatement prepareUpdateStatement(Connection dbConnection, String sql, String status, String privateID)
    throws SQLException {
        PreparedStatement stmt = dbConnection.prepareStatement(sql);
        stmt.setString(1,status);
        stmt.setString(2,privateID);
        return stmt;
    }
    
    /**
     *
     * CamsPrincipalWrapper: wraps HttpServletRequest objects with the
     * authenticated principal name and authentication method, where
     * the principal name and authentication method are provided by the
     * constructor.
     *
     */

    private class CamsPrincipalWrapper extends HttpServletRequestWrapper {
        private Principal principal;
        private String authMethod;
        private Vector authMethods;

        private CamsPrincipalWrapper(HttpServletRequest request, Principal principal, String authMethod) {
            super(request);
            this.principal = principal;
            this.authMethod = authMethod;
            // getHeaders must return an Enumeration. This single-element Vector makes it agree
            // with getHeader, and it holds null when no authMethod was configured.
            this.authMethods = new Vector();
            this.authMethods.add(authMethod);
        }

        public String getRemoteUser() {
            return this.principal.getName();
        }

        public Principal getUserPrincipal() {
            return this.principal;
        }

        public String getHeader(String name) {
            // Only SAMLAuthenticationMethod is replaced. It reports the configured CAMS method
            // even if the client sent a header of that name.
            if (name.equals("SAMLAuthenticationMethod")) {
                return this.authMethod;
            } else {
                return ((HttpServletRequest)super.getRequest()).getHeader(name);
            }
        }

        public Enumeration getHeaders(String name) {
            if (name.equals("SAMLAuthenticationMethod")) {
                return this.authMethods.elements();
            } else {
                return ((HttpServletRequest)super.getRequest()).getHeaders(name);
            }
        }
    }
}
