/*
 * Runs a Box OAuth2 authorization-code login for a web client and keeps the resulting access token
 * in the HTTP session. getLoginURL must come first: it stores a random-prefixed state in the
 * session and builds the authorize URL, whose redirect points at a sibling callback path from
 * getCallbackURL. callback checks the returned state against the stored one, exchanges the code
 * for a token through fetchAccessToken, stores the token and redirects the browser to the
 * configured page. getAccessToken later reads that token back as a JSON string.
 */
package com.syrirex.boxservice;

import com.wavemaker.runtime.service.annotations.ExposeToClient;

import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

@ExposeToClient
public class BoxService {
	private static final Logger logger = LoggerFactory.getLogger(BoxService.class);

	private static final String AUTH_REQUEST_URL = "https://app.box.com/api/oauth2/authorize/";
	private static final String TOKEN_REQUEST_URL = "https://app.box.com/api/oauth2/token";

    private static final String GRANT_TYPE = "authorization_code";

	private static final String STATE="csrf888";
	private static final String SCOPE = "root_readwrite";

	private static final String RESPONSE_TYPE = "code";
	private static final String CALLBACK_CODE="code";
	private static final String CALLBACK_ACCESS_TOKEN="access_token";
	private static final String ACCESS_TOKEN_NAME = "box.accesstoken";
	private static final String OAUTH_STATE_NAME = "box.oauthstate";

	@Value("${Appid}")
	private String appid;

	@Value("${Secret}")
	private String secret;

    @Value("${Scope}")
    private String scope;

    @Value("${Page}")
    private String page;

	/**
	 * Falls back to TOKEN_REQUEST_URL when no TokenUrl property is set.
	 */
	@Value("${TokenUrl:" + TOKEN_REQUEST_URL + "}")
	private String tokenUrl;
    
	public String getAccessToken(final HttpServletRequest request) throws ServletException {

		// Passing false reads an existing session without creating one.
		final HttpSession session = request.getSession(false);
		// Without a session or a token the JSON string "" is returned.
		String accessToken = "";
		if (session != null) {
			accessToken = (String) session.getAttribute(ACCESS_TOKEN_NAME);
		}

		// Only the presence of the token is logged, never its value.
		logger.info("Accestoken from getAccesToken: " + (accessToken == null || accessToken.isEmpty() ? "none" : "present"));

		return JSONObject.quote(accessToken);
	}



	public String getLoginURL(HttpServletRequest req, String state){

		// A random prefix, which the caller can neither choose nor know, ties the state to this session;
		// the callback strips it again. Creates the session if needed and overwrites any pending state,
		// so only the most recent login URL's state is accepted.
		state = UUID.randomUUID() + "." + state;
		req.getSession(true).setAttribute(OAUTH_STATE_NAME, state);

		String url = AUTH_REQUEST_URL;
		url += "?" + "client_id" + "=" + appid;
		url += "&" + "response_type" + "=" + RESPONSE_TYPE;
		// The callback URL and the state are percent-encoded so that characters such as ':' and
		// '/' stay inside one query value.
		url += "&" + "redirect_uri" + "=" + URLEncoder.encode(getCallbackURL(req), StandardCharsets.UTF_8);
		url += "&" + "state" + "=" + URLEncoder.encode(state, StandardCharsets.UTF_8);
		url += "&" + "scope" + "=" + scope;

		return url;
	}



	public String getCallbackURL(final HttpServletRequest req) {

		String reqUrl = req.getRequestURL().toString();
		String callbackURL = reqUrl.substring(0, reqUrl.lastIndexOf("/"))+"/callback"; //replace the last path segment

		logger.info("Request url is {}", reqUrl+" :: callbackURL :"+callbackURL);
		return callbackURL;
	}

	public void callback(final HttpServletRequest request, final HttpServletResponse response) throws ServletException {

		logger.debug("Oauth callback invoked");
		try {
			final String accessCode = request.getParameter(CALLBACK_CODE);
			logger.debug("callback " + accessCode);

			final HttpSession existingSession = request.getSession(false);
			// The state is read and then removed, so each stored state can match at most one
			// callback, and a replayed callback finds nothing.
			final Object expectedState = existingSession == null ? null : existingSession.getAttribute(OAUTH_STATE_NAME);
			if (existingSession != null) {
				existingSession.removeAttribute(OAUTH_STATE_NAME);
			}
			// The request is rejected if there is no session, no stored state, or a missing or
			// different state parameter, because equals(null) is false.
			if (expectedState == null || !expectedState.equals(request.getParameter("state"))) {
				throw new ServletException("OAuth state does not match the login request");
			}

			final String accessToken = fetchAccessToken(request, accessCode);

			// The session already exists here, because the state check above required one.
			request.getSession(true).setAttribute(ACCESS_TOKEN_NAME, accessToken);

			// For example, "123e4567-e89b-12d3-a456-426614174000.home" yields "home". A UUID has
			// no dots, so a caller state containing dots is kept whole.
			String stateInfo = String.valueOf(request.getParameter("state"));
			stateInfo = stateInfo.substring(stateInfo.indexOf('.') + 1); // the caller's own state
			logger.info("State Info: " + stateInfo);
			String contextPath = request.getContextPath();
			// With context /app and page Main, this gives /app/#Main?state=home. The state sits in
			// the fragment, so the browser does not send it back to the server.
			String redirectURL = contextPath + "/#" + page + "?state=" + stateInfo;

			response.sendRedirect(redirectURL);
			logger.info("Access token stored in session");

		} catch (Exception ex) {
			// Every failure, including the state mismatch and sendRedirect errors, leaves as a
			// ServletException that wraps the original.
			throw new ServletException(ex);
		}

	}

	private String fetchAccessToken(final HttpServletRequest request, final String accessCode) throws ServletException {
		String access_token = null;

		try {
			HttpClient httpclient = new HttpClient();
			PostMethod post = new PostMethod(tokenUrl);
			post.addParameter("code", accessCode);
			post.addParameter("grant_type",GRANT_TYPE);
			post.addParameter("client_id",appid);
			post.addParameter("client_secret",secret);
			// getRequestURL omits the query string, so during callback this is the callback URL
			// without code and state.
			post.addParameter("redirect_uri",request.getRequestURL().toString());
			logger.info("redirect_uri "+request.getRequestURL().toString());
			httpclient.executeMethod(post);
			try {
				JSONObject response = new JSONObject(new JSONTokener(new InputStreamReader(post.getResponseBodyAsStream())));
				logger.info("Auth response received");

				// getString throws JSONException when the reply has no access_token key, such as
				// an error body.
				access_token = response.getString("access_token");
				logger.info("Got access token");

			} catch (JSONException e) {
				logger.error(e.getMessage(), e);
				throw new ServletException(e);
			} finally {
				// The connection is released whether or not parsing succeeded.
				post.releaseConnection();
			}
		} catch (Exception e) {
			// The ServletException thrown inside lands here too, so it is logged again and wrapped
			// a second time.
			logger.error(e.getMessage(), e);
			throw new ServletException(e );
		}

		return access_token;
	}
}
