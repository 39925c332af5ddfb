/*
 * Test helper that starts src/main/webapp in an embedded Jetty server on a port the system
 * chooses, with Jetty's JNDI configurations added and stubs/jetty-context.xml applied to the
 * context. It then sends requests through one HttpClient that keeps cookies. Its static helpers
 * work directly on the cams MariaDB database on localhost, so tests can set up rows before or
 * while the app runs. A test class creates one instance, prefixes every URL with base and calls
 * stop when done; webapp may be stopped and started again in between.
 */
package edu.mit.touchstone.cams.idp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Base64;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.xml.XmlConfiguration;

/**
 * Starts the web application as mvn jetty:run does, on a free port, and sends it requests.
 */
class CamsWebApp {

    static final String CONTEXT = "/shibboleth-idp";

    /**
     * Port 0 asks the system for a free port; the constructor reads the real one after start.
     */
    Server server = new Server(0);
    WebAppContext webapp = new WebAppContext("src/main/webapp", CONTEXT);
    String base;
    /**
     * One cookie manager per instance lets a test's requests share a session, and sessions carry
     * across the tests of a class.
     */
    HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    CamsWebApp() throws Exception {
        // The Env and Plus configurations are added after FragmentConfiguration so the context can
        // read JNDI entries from its environment and context XML.
        Configuration.ClassList.setServerDefault(server).addAfter("org.eclipse.jetty.webapp.FragmentConfiguration",
            "org.eclipse.jetty.plus.webapp.EnvConfiguration", "org.eclipse.jetty.plus.webapp.PlusConfiguration");
        // Parent-first loading makes the webapp use classes already on the test classpath before
        // its own copies.
        webapp.setParentLoaderPriority(true);
        // The context XML is applied before start, so its settings are in place when the webapp
        // initialises.
        new XmlConfiguration(Resource.newResource("stubs/jetty-context.xml")).configure(webapp);
        server.setHandler(webapp);
        server.start();
        base = "http://localhost:" + ((ServerConnector)server.getConnectors()[0]).getLocalPort() + CONTEXT;
    }

    HttpResponse<String> get(String url, String basicUser) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url));
        if (basicUser != null) {
            // Only the user name varies; the password is always secret, so user jdoe sends the
            // Base64 of jdoe:secret.
            request.header("Authorization", "Basic " +
                           Base64.getEncoder().encodeToString((basicUser + ":secret").getBytes("UTF-8")));
        }
        // HttpClient follows no redirects by default, which is why tests can read 302 responses
        // and their Location header.
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    HttpResponse<String> post(String url, String form) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
            .header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(form)).build();
        return client.send(request, HttpResponse.BodyHandlers.ofString());
    }

    /** The redirect target, without the session id that a new session adds. */
    static String location(HttpResponse<String> response) {
        // A missing Location gives an empty string; the pattern cuts from ;jsessionid= up to the
        // next ?, so /openid;jsessionid=abc?x=1 becomes /openid?x=1.
        return response.headers().firstValue("Location").orElse("").replaceAll(";jsessionid=[^?]*", "");
    }

    static void assertRedirect(String expectedEnd, HttpResponse<String> response) {
        assertEquals(302, response.statusCode());
        // Comparing only the end means the test need not know the host and port in base.
        assertTrue(location(response), location(response).endsWith(expectedEnd));
    }

    static Connection database() throws Exception {
        // Each call opens a new connection that the caller must close.
        return DriverManager.getConnection("jdbc:mariadb://localhost:3306/cams", "cams", "cams");
    }

    static void update(String sql, Object... values) throws Exception {
        try (Connection connection = database(); PreparedStatement stmt = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                // JDBC parameters count from 1, so values[0] binds the first ?.
                stmt.setObject(i + 1, values[i]);
            }
            stmt.executeUpdate();
        }
    }

    /** Links the alternate ID of the given type to a new CAMS user with the given email address. */
    static void linkAltId(String altSecName, int type, String emailAddress) throws Exception {
        // Links are deleted before the user, so no AltSecurityId row is left pointing at the
        // removed user, and the whole call can be repeated across runs.
        update("delete from AltSecurityId where altSecName = ?", altSecName);
        update("delete from ExternalUser where emailAddress = ?", emailAddress);
        update("insert into ExternalUser (emailAddress) values (?)", emailAddress);
        // The insert copies extIdNumber from the user just created, so the new link points at that
        // row.
        update("insert into AltSecurityId (altSecName, type, extIdNumber)" +
               " select ?, ?, extIdNumber from ExternalUser where emailAddress = ?", altSecName, type, emailAddress);
    }

    void stop() throws Exception {
        // Stopping the server also stops the webapp context it handles.
        server.stop();
    }
}
