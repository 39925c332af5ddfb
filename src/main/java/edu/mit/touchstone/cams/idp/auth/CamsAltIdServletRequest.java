package edu.mit.touchstone.cams.idp.auth;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 *
 * CamsAltIdServletRequest extends the HttpServletRequestWrapper interface by adding
 * methods designed specifically for use by the CamsAltId* servlet filters.
 *
 * CamsAltIdTypeFilter creates it; CamsAltIdPrincipalFilter reads it.
 *
 */

class CamsAltIdServletRequest extends HttpServletRequestWrapper {
    private boolean usingRemoteUser = false;
    /**
     * altId stays null until setAltId is called. When useRemoteUser is false,
     * CamsAltIdPrincipalFilter then sees no name and passes the request on unmapped.
     */
    private String altId = null;
    private String altIdTypeString = null;
    /**
     * -1 means an unmapped type. CamsAltIdTypeFilter refuses to start with -1, so every request it
     * wraps carries a number it looked up.
     */
    private int altIdTypeInt = -1;
    private String authMethod = null;
    
    /**
     *
     * Create a request wrapper, wrapping the given request,
     * setting the altId type name, setting the database altId type,
     * setting the useRemoteUser flag, and setting the authentication method.
     *
     * @param request the HTTP request containing the authenticated name
     * @param altIdTypeName the altId type name
     * @param altIdTypeNumber the altId type number
     * @param useRemoteUser true if the authenticated name is the remote user name
     * @param authMethod the CAMS authentication method
     *
     */

    public CamsAltIdServletRequest(HttpServletRequest request, String altIdTypeName, int altIdTypeNumber, boolean useRemoteUser, String authMethod) {
        super(request);
        this.altIdTypeString = altIdTypeName;
        this.altIdTypeInt = altIdTypeNumber;
        this.usingRemoteUser = useRemoteUser;
        this.authMethod = authMethod;
    }

    public String getAltIdTypeString() {
        return this.altIdTypeString;
    }

    public int getAltIdTypeInt() {
        return this.altIdTypeInt;
    }

    public boolean isUsingRemoteUser() {
        return this.usingRemoteUser;
    }

    public void setAltId(String altId) {
        this.altId = altId;
    }

    public String getAltId() {
        return this.altId;
    }

    public String getAuthMethod() {
        return this.authMethod;
    }
}
