package edu.mit.touchstone.cams.idp.auth;

import edu.mit.touchstone.cams.idp.utils.CamsDataSourceUtils;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * A CamsAltIdTypeFilter is a servlet filter which sets the database name and id type of
 * the username that can be used for authentication to this server.
 *
 * Configuration parameters:
 *
 * useRemoteUser - true to use HttpServletRequest.getRemoteUser, false to use the alternate ID
 *                 set on the request for the name to map/authenticate
 * dataSourceName - the name passed to the J2EE container to lookup the JNDI name of this data source
 * typeByNameQuery - the SQL query that will return the id type number corresponding to the name
 * altIdTypeName - the known name for the id to map
 * authMethod - the authentication method passed on with the request
 *
 * typeByNameQuery takes the type name as its single parameter and returns the type number
 * in a column named "type".
 *
 */
 
public class CamsAltIdTypeFilter implements Filter {

    private static Logger log = Logger.getLogger(CamsAltIdTypeFilter.class.getName());

    /**
     * This stays false unless the parameter is "true" in any letter case, because
     * Boolean.parseBoolean returns false for any other text.
     */
    private boolean useRemoteUser = false;
    private String authMethod = null;
    private String dataSourceName = "jdbc/CAMS";
    private String typeByNameQuery = null;
    private String altIdTypeName = null;
    private int altIdTypeNumber = -1;

    public void init(FilterConfig config) throws ServletException {
        if (config.getInitParameter("useRemoteUser") != null) {
            this.useRemoteUser = Boolean.parseBoolean(config.getInitParameter("useRemoteUser"));
        }
        if (config.getInitParameter("dataSourceName") != null) {
            this.dataSourceName = config.getInitParameter("dataSourceName");
        }
        if (config.getInitParameter("typeByNameQuery") != null) {
            this.typeByNameQuery = config.getInitParameter("typeByNameQuery");
        }
        if (config.getInitParameter("altIdTypeName") != null) {
            this.altIdTypeName = config.getInitParameter("altIdTypeName");
        }
        if (config.getInitParameter("authMethod") != null) {
            this.authMethod = config.getInitParameter("authMethod");
        }
        // dataSourceName has a default, so only typeByNameQuery and altIdTypeName must be
        // configured. authMethod may stay null.
        if (this.dataSourceName == null || this.typeByNameQuery == null || this.altIdTypeName == null) {
            throw new ServletException("Failed to start CamsAltIdTypeFilter: missing required configuration parameter setting(s)");
        }
        // find the altIdTypeNumber for the given altIdTypeName
        this.altIdTypeNumber = this.mapAltIdType(this.altIdTypeName);
        // -1 covers every failure in mapAltIdType: no connection, an SQL error, or no matching
        // row.
        if (this.altIdTypeNumber == -1) {
            throw new ServletException("Failed to start CamsAltIdTypeFilter: cannot map altIdTypeName " + altIdTypeName);
        }
        log.debug("Using altIdTypeNumber " + this.altIdTypeNumber);
    }
    
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
    throws IOException, ServletException {
        log.debug("In CamsAltIdTypeFilter...");
        if (!(request instanceof HttpServletRequest) ||
            !(response instanceof HttpServletResponse)) {
            log.error("Only HTTP(s) requests are supported by the CamsAltIdTypeFilter.");
            chain.doFilter(request,response);
            return;
        }
        HttpServletRequest httpRequest = (HttpServletRequest)request;
        HttpServletResponse httpResponse = (HttpServletResponse)response;
        // An already wrapped request passes unchanged, so the type set by the first
        // CamsAltIdTypeFilter in the chain is kept.
        if (request instanceof CamsAltIdServletRequest) {
            // we have already wrapped this request
            chain.doFilter(request,response);
        } else {
            // wrap the request into a CamsAltIdServletRequest carrying the alternate ID type and pass through
            chain.doFilter(new CamsAltIdServletRequest(httpRequest,this.altIdTypeName,this.altIdTypeNumber,this.useRemoteUser,this.authMethod),response);
        }
    }

    public void destroy() {
    }

    /**
     * Map the provided alternate id type name altIdTypeName, using the provided typeByNameQuery
     * to its corresponding integer type.
     *
     * @param altIdTypeName the alternate id type name to map
     *
     * @return the integer type, or -1 if some error occurs
     *
     */

    private int mapAltIdType(String altIdTypeName) {
        Connection dbConnection = null;
        ResultSet rs = null;
        PreparedStatement pstmt = null;
        int result = -1;
        CamsDataSourceUtils ds = new CamsDataSourceUtils();
        try {
            dbConnection = ds.open(this.dataSourceName);
        } catch (Exception e) {
            log.error("CamsAltIdTypeFilter exception connecting to database",e);
            return result;
        }
        try {
            pstmt = this.prepareTypeQueryStatement(dbConnection,this.typeByNameQuery,altIdTypeName);
            rs = pstmt.executeQuery();
            // Only the first row is read and any further rows are ignored. A stored type of -1
            // would look the same as a failure.
            if (rs.next()) {
                result = rs.getInt("type");
            }
        } catch (SQLException e) {
            log.error("mapAltIdType query exception for " + altIdTypeName,e);
        } finally {
            try {
                // The result set is closed before its statement, and both are closed whether or
                // not the query succeeded.
                if (rs != null) rs.close();
                if (pstmt != null) pstmt.close();
            } catch(SQLException e) {
                log.error("mapAltIdType close exception for " + altIdTypeName,e);
            }
        }
        try {
            // The connection is closed only after the statement and result set are closed,
            // including when the query failed.
            ds.close(dbConnection);
        } catch (Exception e) {
            log.error("Exception closing connection to database",e);
        }
        return result;
    }

    private PreparedStatement prepareTypeQueryStatement(Connection dbConnection, String sql,
                                                        String idType)
    throws SQLException {
        PreparedStatement stmt = dbConnection.prepareStatement(sql);
        // The type name binds to the query's single marker.
        stmt.setString(1,idType);
        return stmt;
    }
}
