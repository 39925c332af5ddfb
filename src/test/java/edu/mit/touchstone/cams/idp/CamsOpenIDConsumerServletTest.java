package edu.mit.touchstone.cams.idp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Status;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * OpenID login through CamsOpenIDConsumerServlet and the stand-in OpenID provider.
 */
public class CamsOpenIDConsumerServletTest {

    private static CamsWebApp app;

    @BeforeClass
    public static void start() throws Exception {
        app = new CamsWebApp();
        CamsWebApp.linkAltId(app.base + "/openidProvider/jdoe", 2, "jdoe@example.org");
        CamsWebApp.update("delete from AltSecurityId where altSecName = ?", app.base + "/openidProvider/rroe");
    }

    @AfterClass
    public static void stop() throws Exception {
        app.stop();
    }

    @Test
    public void getWithoutQueryPublishesReturnToDocument() throws Exception {
        // A GET with no parameters returns the relying party's own discovery document, which must
        // list /openid as its return_to URI so providers accept that address.
        HttpResponse<String> response = app.get(app.base + "/openid", null);
        assertEquals(200, response.statusCode());
        assertTrue(response.headers().firstValue("Content-Type").get().startsWith("application/xrds+xml"));
        assertTrue(response.body(), response.body().contains(
            "<Type>http://specs.openid.net/auth/2.0/return_to</Type>"));
        assertTrue(response.body(), response.body().contains("<URI>" + app.base + "/openid</URI>"));
    }

    @Test
    public void emptyIdentifierIsRedirectedWithKeptFields() throws Exception {
        // The empty identifier is expected to replace the old TSCerror value with openidInput,
        // keep target and drop j_username.
        CamsWebApp.assertRedirect("/shibboleth-idp/SSO?TSCerror=openidInput&target=t1",
                                  app.post(app.base + "/openid", "openid_identifier=&target=t1&TSCerror=old&j_username=u"));
    }

    @Test
    public void loginRoundTripEndsAsCamsUserAndReplayFails() throws Exception {
        // The client's cookie manager keeps the session cookie set here for the later requests of
        // this test.
        HttpResponse<String> toProvider = app.post(app.base + "/openid",
            "openid_identifier=" + app.base + "/openidProvider/jdoe&target=t1&j_username=u");
        assertEquals(302, toProvider.statusCode());
        assertTrue(CamsWebApp.location(toProvider).startsWith(app.base + "/openidProvider?"));

        HttpResponse<String> fromProvider = app.get(CamsWebApp.location(toProvider), null);
        String answer = CamsWebApp.location(fromProvider);
        assertTrue(answer, answer.startsWith(app.base + "/openid?"));

        HttpResponse<String> sso = app.get(answer, null);
        assertEquals(200, sso.statusCode());
        assertTrue(sso.body(), sso.body().contains("remoteUser: jdoe@example.org\n"));
        assertTrue(sso.body(), sso.body().contains("userPrincipal: jdoe@example.org\n"));
        assertTrue(sso.body(), sso.body().contains(
            "SAMLAuthenticationMethod: urn:oasis:names:tc:SAML:1.0:am:unspecified\n"));
        // Only the start of the query is checked: the target from the first POST must come first.
        assertTrue(sso.body(), sso.body().contains("query: target=t1&"));

        // Sending the same assertion again must fail because its nonce was already used; the
        // consumer answers with TSCerror=openid.
        CamsWebApp.assertRedirect("/shibboleth-idp/SSO?TSCerror=openid&target=t1", app.get(answer, null));
    }

    @Test
    public void unknownClaimedIdentifierIsRedirected() throws Exception {
        CamsWebApp.assertRedirect("/shibboleth-idp/SSO?TSCerror=unknownAltId&target=t1",
                                  app.post(app.base + "/openid", "openid_identifier=" + app.base + "/openidProvider/rroe&target=t1"));
    }

    @Test
    public void failedDiscoveryIsRedirected() throws Exception {
        // /nobody lies outside /openidProvider, so discovery of it is expected to fail with
        // TSCerror=openid.
        CamsWebApp.assertRedirect("/shibboleth-idp/SSO?TSCerror=openid&target=t1",
                                  app.post(app.base + "/openid", "openid_identifier=" + app.base + "/nobody&target=t1"));
    }

    @Test
    public void servletStopShutsDownNonceCache() throws Exception {
        // One GET makes sure the servlet is initialised, so its cache manager exists before it is
        // looked up.
        app.get(app.base + "/openid", null);
        // Taking the first entry assumes the servlet's manager is the only one alive in this JVM.
        CacheManager manager = (CacheManager)CacheManager.ALL_CACHE_MANAGERS.get(0);
        // 300 seconds is the lifetime expected for stored nonces, so a replay within five minutes
        // is still caught.
        assertEquals(300, manager.getCache("openidNonceCache").getTimeToLiveSeconds());
        app.webapp.stop();
        try {
            assertEquals(Status.STATUS_SHUTDOWN, manager.getStatus());
        } finally {
            // Restarting in finally leaves the shared app running for tests that run after this
            // one.
            app.webapp.start();
        }
    }
}
