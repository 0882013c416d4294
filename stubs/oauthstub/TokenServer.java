// Stand-in for Box's OAuth2 token endpoint, which can't be reached here: it trades a non-empty code
// for a new random bearer token when the client id and secret are the ones it was started with.
package oauthstub;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class TokenServer {
	public static HttpServer start(int port, String clientId, String clientSecret) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/api/oauth2/token", exchange -> {
			Map<String, String> form = new HashMap<>();
			for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				String[] nameValue = pair.split("=", 2);
				form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
						nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
			}
			String error = !"POST".equals(exchange.getRequestMethod()) ? "invalid_request"
					: !"authorization_code".equals(form.get("grant_type")) ? "unsupported_grant_type"
					: !clientId.equals(form.get("client_id")) || !clientSecret.equals(form.get("client_secret")) ? "invalid_client"
					: form.getOrDefault("code", "").isEmpty() ? "invalid_grant" : null;
			byte[] body = (error == null
					? "{\"access_token\": \"" + UUID.randomUUID() + "\", \"token_type\": \"bearer\"}"
					: "{\"error\": \"" + error + "\"}").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(error == null ? 200 : 400, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}

	/** Arguments: port, client id, client secret. */
	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), args[1], args[2]);
	}
}
