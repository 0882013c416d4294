/*
 * Checks the Box login endpoints through MockMvc, with a local token server that the app reaches
 * over real HTTP. Each flow shares one MockHttpSession: login asks for an authorize URL and keeps
 * a state in the session, stateOf reads that state back out of the URL, and callback returns it
 * with a code. The tests then read the session attributes or the accessToken endpoint to see
 * whether a token was kept.
 */
package com.syrirex.boxservice.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.sun.net.httpserver.HttpServer;
import oauthstub.TokenServer;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * Appid and Secret must equal the client id and secret given to TokenServer.start below, or every
 * exchange fails with invalid_client.
 */
@SpringBootTest(properties = {"Appid=app", "Secret=secret"})
@AutoConfigureMockMvc
class BoxControllerTest {
    // Static because the static DynamicPropertySource method starts it before the context exists,
    // and all tests share it.
    private static HttpServer tokenServer;

    @Autowired
    private MockMvc mvc;

    @DynamicPropertySource
    static void tokenUrl(DynamicPropertyRegistry registry) throws IOException {
        // Port 0 lets the system pick a free port, which the next line reads back into TokenUrl.
        tokenServer = TokenServer.start(0, "app", "secret");
        registry.add("TokenUrl", () -> "http://localhost:" + tokenServer.getAddress().getPort() + "/api/oauth2/token");
    }

    @AfterAll
    static void stopTokenServer() {
        // A delay of 0 stops the server without waiting for open exchanges.
        tokenServer.stop(0);
    }

    private String login(MockHttpSession session, String state) throws Exception {
        MockHttpServletRequestBuilder request = get("/box/loginURl").session(session);
        // A null state leaves the parameter out entirely rather than sending it empty.
        return mvc.perform(state == null ? request : request.param("state", state)).andReturn().getResponse().getContentAsString();
    }

    private static String stateOf(String loginURL) {
        // The greedy prefix takes the value after the last "&state=", up to the next "&". For
        // example "...&state=ab%2B&scope=root_readwrite" gives "ab%2B", which decodes to "ab+". If
        // the URL has no match, the whole URL comes back unchanged.
        return URLDecoder.decode(loginURL.replaceAll(".*&state=([^&]*).*", "$1"), StandardCharsets.UTF_8);
    }

    private ResultActions callback(MockHttpSession session, String code, String state) throws Exception {
        return mvc.perform(get("/box/callback").param("code", code).param("state", state).session(session));
    }

    @Test
    void loginURlGivesAuthorizeURLAndKeepsState() throws Exception {
        MockHttpSession session = new MockHttpSession();
        String url = login(session, "S1");
        String state = stateOf(url);
        assertEquals("https://app.box.com/api/oauth2/authorize/?client_id=app&response_type=code"
                + "&redirect_uri=http%3A%2F%2Flocalhost%2Fbox%2Fcallback&state=" + state + "&scope=root_readwrite", url);
        assertEquals(state, session.getAttribute("box.oauthstate"));
        // The state the callback must bring back is not the caller's own, which another page could know too.
        assertNotEquals("S1", state);
    }

    @Test
    void callbackURLReplacesLastSegment() throws Exception {
        mvc.perform(get("/box/callbackURL")).andExpect(content().string("http://localhost/box/callback"));
    }

    @Test
    void loginKeepsTokenAndStateServesOneCallback() throws Exception {
        MockHttpSession session = new MockHttpSession();
        String state = stateOf(login(session, "S1"));
        // The redirect carries the caller's own state S1, not the one the callback was given.
        callback(session, "C", state).andExpect(redirectedUrl("/#Main?state=S1"));
        String token = (String) session.getAttribute("box.accesstoken");
        mvc.perform(get("/box/accessToken").session(session)).andExpect(content().string("\"" + token + "\""));
        // A second callback with the same state fails, so each state serves only one callback.
        assertThrows(ServletException.class, () -> callback(session, "C", state));
        // The state is optional: a login URL asked for without one completes as well.
        MockHttpSession noState = new MockHttpSession();
        callback(noState, "C", stateOf(login(noState, null))).andExpect(status().isFound());
    }

    @Test
    void callbackWithOtherStateFailsWithoutToken() throws Exception {
        MockHttpSession session = new MockHttpSession();
        login(session, "S1");
        assertThrows(ServletException.class, () -> callback(session, "C", "S2"));
        assertNull(session.getAttribute("box.accesstoken"));
    }

    @Test
    void refusedCodeKeepsNoToken() throws Exception {
        MockHttpSession session = new MockHttpSession();
        String state = stateOf(login(session, "S1"));
        // An empty code makes the token server answer invalid_grant with status 400.
        assertThrows(ServletException.class, () -> callback(session, "", state));
        // After a failed exchange the endpoint still answers, with an empty JSON string.
        mvc.perform(get("/box/accessToken").session(session)).andExpect(content().string("\"\""));
    }

    @Test
    void accessTokenWithoutSessionIsEmptyJsonString() throws Exception {
        // With no session at all the endpoint gives the same empty JSON string.
        mvc.perform(get("/box/accessToken")).andExpect(content().string("\"\""));
    }
}
