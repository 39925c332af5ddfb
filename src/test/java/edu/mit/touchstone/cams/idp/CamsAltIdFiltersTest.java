/*
 * Runs the alternate-ID filters against a live web application started by CamsWebApp and the cams
 * MariaDB database, sending the alternate ID as the user name of an HTTP Basic Authorization
 * header. start links jdoe to a new CAMS user as type 1 and removes any link for rroe, so one
 * known and one unknown name exist before any test runs. The type-filter tests either restart the
 * shared application or build the filter by hand. The restart test puts its deleted row back, so
 * tests that run after it still find the application available.
 */
package edu.mit.touchstone.cams.idp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import edu.mit.touchstone.cams.idp.auth.CamsAltIdTypeFilter;

import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.Enumeration;

import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Remote-user login through CamsAltIdTypeFilter and CamsAltIdPrincipalFilter, and the type
 * filter's start.
 */
public class CamsAltIdFiltersTest {

    private static CamsWebApp app;

    @BeforeClass
    public static void start() throws Exception {
        // Type 1 is the id that typeNameWithNoRowStopsTypeFilter restores for the name RemoteUser,
        // so jdoe is linked as a remote-user alternate ID.
        CamsWebApp.linkAltId("jdoe", 1, "jdoe@example.org");
        // Removing any leftover link makes rroe unknown whatever earlier runs left in the
        // database.
        CamsWebApp.update("delete from AltSecurityId where altSecName = ?", "rroe");
        app = new CamsWebApp();
    }

    @AfterClass
    public static void stop() throws Exception {
        app.stop();
    }

    @Test
    public void knownAltIdReachesSSOHandlerAsCamsUser() throws Exception {
        // jdoe goes out as the Basic user name with the fixed password secret, and the filters are
        // expected to replace it with the linked email address.
        HttpResponse<String> response = app.get(app.base + "/remoteUserSSO?target=t1", "jdoe");
        assertEquals(200, response.statusCode());
        assertTrue(response.body(), response.body().contains("remoteUser: jdoe@example.org\n"));
        assertTrue(response.body(), response.body().contains("userPrincipal: jdoe@example.org\n"));
        assertTrue(response.body(), response.body().contains(
            "SAMLAuthenticationMethod: urn:oasis:names:tc:SAML:1.0:am:password\n"));
        // The login is expected to be recorded on the user's ExternalUser row: loginState names
        // the alternate-ID type used, and lastLogin gets a time.
        try (Connection connection = CamsWebApp.database();
             ResultSet rs = connection.createStatement().executeQuery(
                 "select loginState, lastLogin from ExternalUser where emailAddress = 'jdoe@example.org'")) {
            assertTrue(rs.next());
            assertEquals("RemoteUser", rs.getString("loginState"));
            assertNotNull(rs.getTimestamp("lastLogin"));
        }
    }

    @Test
    public void unknownAltIdIsRedirectedToErrorURL() throws Exception {
        // rroe has no AltSecurityId row after start, so the filter is expected to send the browser
        // back to the SSO path with TSCerror=unknownAltId after the original target.
        CamsWebApp.assertRedirect("/shibboleth-idp/SSO?target=t1&TSCerror=unknownAltId",
                                  app.get(app.base + "/remoteUserSSO?target=t1", "rroe"));
    }

    @Test
    public void typeNameWithNoRowStopsTypeFilter() throws Exception {
        // With no RemoteUser row the type filter cannot resolve its type name, and the restart
        // makes its init run again against the changed table.
        CamsWebApp.update("delete from AltSecurityIdType where name = ?", "RemoteUser");
        try {
            app.webapp.stop();
            app.webapp.start();
            assertFalse(app.webapp.isAvailable());
        } finally {
            // Restoring the row as type 1 and restarting in finally keeps the shared app usable
            // whatever order the tests run in.
            CamsWebApp.update("insert into AltSecurityIdType (type, name) values (?, ?)", 1, "RemoteUser");
            app.webapp.stop();
            app.webapp.start();
        }
        assertTrue(app.webapp.isAvailable());
    }

    @Test
    public void missingSettingStopsTypeFilter() {
        // The hand-built config answers only altIdTypeName; every other init parameter, including
        // typeByNameQuery, reads as null.
        FilterConfig config = new FilterConfig() {
            public String getFilterName() { return "typeFilter"; }
            public ServletContext getServletContext() { return null; }
            public String getInitParameter(String name) {
                return name.equals("altIdTypeName") ? "RemoteUser" : null;
            }
            public Enumeration<String> getInitParameterNames() {
                return Collections.enumeration(Collections.singletonList("altIdTypeName"));
            }
        };
        try {
            new CamsAltIdTypeFilter().init(config);
            fail("started without typeByNameQuery");
        } catch (ServletException e) {
            // Only the message text is checked, so any ServletException mentioning missing
            // required configuration passes.
            assertTrue(e.getMessage(), e.getMessage().contains("missing required configuration"));
        }
    }
}
