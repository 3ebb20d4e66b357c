/*
 * Tests VK ID sign-in against the local VK ID stub. Each test starts a fresh stub on a free port,
 * points the shared settings at it, and drives the begin and end filters with mock requests that
 * share one MockHttpSession. The begin helper returns the redirect the begin filter issued. The
 * callback helper plays the browser's return to the redirect URI with a given state and code.
 */
package ru.landaro.vkid_spring_security.vk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.file.Path;
import java.time.LocalDate;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

import com.sun.net.httpserver.HttpServer;

import vkid.VkIdServer;

/**
 * Тесты входа через VK ID: оба фильтра против заглушки VK ID.
 */
class VkAuthFiltersTest {

    private HttpServer vkId;

    private VkSettings settings = new VkSettings();

    @BeforeEach
    void startVkId() throws Exception {
        // Port 0 lets the system pick a free port, read back on the next line. The user file path
        // is relative, so the tests must run from the directory that holds stubs.
        vkId = VkIdServer.start(0, Path.of("stubs/vkid/user.properties"));
        settings.setVkIdUrl("http://127.0.0.1:" + vkId.getAddress().getPort());
        settings.setClientId("51234");
        settings.setRedirectUri("http://localhost/login/oauth2/code/vk");
    }

    @AfterEach
    void stopVkId() {
        // Clearing the context matters because a successful callback stores the authentication in
        // the thread-bound SecurityContextHolder, which would otherwise carry over into the next
        // test.
        vkId.stop(0);
        SecurityContextHolder.clearContext();
    }

    private UriComponents begin(MockHttpSession session) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/login/vk");
        // The begin filter leaves its state and code verifier in this session, and the assertions
        // and callback read them back from the same session.
        request.setSession(session);
        MockHttpServletResponse response = new MockHttpServletResponse();
        new VkBeginAuthFilter(settings).doFilter(request, response, new MockFilterChain());
        // getRedirectedUrl is null unless the filter redirected, so a filter that did not redirect
        // makes fromUriString throw here.
        return UriComponentsBuilder.fromUriString(response.getRedirectedUrl()).build();
    }

    private MockHttpServletResponse callback(MockHttpSession session, String state, String code) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/login/oauth2/code/vk");
        // MockHttpServletRequest does not derive the servlet path from the URI, so it is set
        // explicitly for code that reads getServletPath.
        request.setServletPath("/login/oauth2/code/vk");
        request.setSession(session);
        request.setParameter("state", state);
        request.setParameter("code", code);
        request.setParameter("device_id", "device");
        MockHttpServletResponse response = new MockHttpServletResponse();
        new VkEndAuthFilter(settings).doFilter(request, response, new MockFilterChain());
        return response;
    }

    @Test
    void beginRedirectsToVkIdWithStateAndChallenge() throws Exception {
        MockHttpSession session = new MockHttpSession();
        UriComponents redirect = begin(session);

        // Everything before the query must be the configured VK ID address plus /authorize, the
        // path the stub serves.
        assertEquals(settings.getVkIdUrl() + "/authorize", redirect.toUriString().split("\\?")[0]);
        assertEquals("code", redirect.getQueryParams().getFirst("response_type"));
        assertEquals("51234", redirect.getQueryParams().getFirst("client_id"));
        assertEquals("email", redirect.getQueryParams().getFirst("scope"));
        assertEquals(settings.getRedirectUri(), redirect.getQueryParams().getFirst("redirect_uri"));
        assertEquals("S256", redirect.getQueryParams().getFirst("code_challenge_method"));
        // The expected challenge is recomputed from the verifier stored in the session, which ties
        // the redirect to that session.
        assertEquals(settings.generateCodeChallenge((String) session.getAttribute(VkEndAuthFilter.CODE_VERIFIER_ATTRIBUTE_KEY)),
                redirect.getQueryParams().getFirst("code_challenge"));
        String state = redirect.getQueryParams().getFirst("state");
        // The state must be exactly 72 characters and equal the value kept in the session, which
        // the callback later compares against.
        assertEquals(72, state.length());
        assertEquals(session.getAttribute(VkEndAuthFilter.STATE_ATTRIBUTE_KEY), state);
    }

    /**
     * Uses a fixed verifier and challenge pair, so it checks generateCodeChallenge against known
     * output without using the stub.
     */
    @Test
    void codeChallengeIsS256OfVerifier() {
        // RFC 7636, приложение B.
        assertEquals("E9Melhoa2OwvFrEMTJguCHaoeK1t8URWbuGJSstw-cM",
                settings.generateCodeChallenge("dBjftJeZ4CVP-mB92K27uhbUJU1p1r_wW1gFWFOEjXk"));
    }

    @Test
    void callbackSignsInVkUser() throws Exception {
        MockHttpSession session = new MockHttpSession();
        HttpURLConnection connection = (HttpURLConnection) URI.create(begin(session).toUriString()).toURL().openConnection();
        // Redirects are not followed, so the stub's 302 and its Location header can be read even
        // though nothing listens at the redirect URI.
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        UriComponents back = UriComponentsBuilder.fromUriString(connection.getHeaderField("Location")).build();
        // A sign-in started in another session must not disturb the first one. This passes only if
        // the begin filter keeps state and verifier per session.
        begin(new MockHttpSession());

        // The original session lets the end filter match the returned state and send its stored
        // verifier with the code, which the stub accepts only if it hashes to the earlier
        // challenge.
        MockHttpServletResponse response = callback(session,
                back.getQueryParams().getFirst("state"), back.getQueryParams().getFirst("code"));

        // On success the end filter redirects to / and leaves an authenticated token with
        // ROLE_USER and a VkUser principal filled from the stub's user file.
        assertEquals("/", response.getRedirectedUrl());
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        assertTrue(authentication instanceof VkOAuth2AuthenticationToken);
        assertTrue(authentication.isAuthenticated());
        assertEquals("ROLE_USER", authentication.getAuthorities().iterator().next().getAuthority());
        VkUser user = (VkUser) authentication.getPrincipal();
        assertEquals(1234567L, user.getUserId());
        assertEquals(2, user.getSex());
        assertEquals("Иван", user.getFirstName());
        assertEquals("Петров", user.getLastName());
        assertEquals(LocalDate.of(1990, 4, 15), user.getBirthday());
        assertEquals("ivan.petrov@example.com", user.getEmail());
    }

    @Test
    void callbackWithWrongStateOrNoCodeIsRefused() throws Exception {
        MockHttpSession session = new MockHttpSession();
        begin(session);

        MockHttpServletResponse response = callback(session, "wrong", "code");

        // A state that differs from the session's value is refused with 400 and the message Wrong
        // state!.
        assertEquals(400, response.getStatus());
        assertEquals("Wrong state!", response.getErrorMessage());
        // A fresh session with no stored state is also refused with 400.
        assertEquals(400, callback(new MockHttpSession(), "wrong", "code").getStatus());
        // The right state with no code gives 401 instead.
        assertEquals(401, callback(session, (String) session.getAttribute(VkEndAuthFilter.STATE_ATTRIBUTE_KEY), null).getStatus());
        // None of the failed callbacks may leave an authentication in the context.
        assertNull(SecurityContextHolder.getContext().getAuthentication());
    }
}
