// Stand-in for Twitter's servers (OAuth sign-in and posting), which can't be reached here: a small
// HTTP server on loopback that twitter4j is pointed at through twitter4j's own system properties.
package twitterstandin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TwitterServer {
    /** Each tweet posted: its text, then the attached image's size or "no image". */
    public final List<String> tweets = Collections.synchronizedList(new ArrayList<>());

    private final String consumerKey;
    private final Map<String, String> callbacks = new HashMap<>();
    private final Map<String, String> verifiers = new HashMap<>();
    private final Set<String> accessTokens = new HashSet<>();

    /** Serves on a free loopback port and points twitter4j at it; twitter4j must not have loaded yet. */
    public TwitterServer(String consumerKey) throws IOException {
        this.consumerKey = consumerKey;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        String url = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
        System.setProperty("twitter4j.restBaseURL", url + "/1.1/");
        System.setProperty("twitter4j.oauth.requestTokenURL", url + "/oauth/request_token");
        System.setProperty("twitter4j.oauth.authorizationURL", url + "/oauth/authorize");
        System.setProperty("twitter4j.oauth.accessTokenURL", url + "/oauth/access_token");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String header = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        // All that the request carries: its query, its OAuth header and the posted fields.
        Map<String, String> request = fields(exchange.getRequestURI().getRawQuery() + "&"
                + header.replaceAll("OAuth |\"", "").replace(',', '&'), "");
        request.putAll(fields(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1),
                String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"))));
        String token = request.get("oauth_token");
        int status = 200;
        String body = "";
        // Unlike Twitter, no OAuth signature is checked here, only the consumer key. Every token
        // secret handed out is the fixed text secret.
        if (path.endsWith("/request_token") && consumerKey.equals(request.get("oauth_consumer_key"))) {
            token = UUID.randomUUID().toString();
            callbacks.put(token, request.get("oauth_callback"));
            body = "oauth_token=" + token + "&oauth_token_secret=secret&oauth_callback_confirmed=true";
        } else if (path.endsWith("/authorize")) {
            // The user approves at once: back to the callback with a verifier for this request token.
            String verifier = UUID.randomUUID().toString();
            verifiers.put(token, verifier);
            exchange.getResponseHeaders().add("Location", callbacks.get(token) + "?oauth_token=" + token + "&oauth_verifier=" + verifier);
            status = 302;
        } else if (path.endsWith("/access_token") && String.valueOf(verifiers.remove(token)).equals(request.get("oauth_verifier"))) {
            token = UUID.randomUUID().toString();
            accessTokens.add(token);
            body = "oauth_token=" + token + "&oauth_token_secret=secret";
        } else if (path.startsWith("/1.1/statuses/update") && accessTokens.contains(token)) {
            String image = request.get("media[]");
            tweets.add(new String(request.get("status").getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8)
                    + (image == null ? " [no image]" : " [image " + image.length() + " bytes]"));
            // The reply carries only an id, the number of tweets so far, where Twitter returns the
            // whole status object.
            body = "{\"id\":" + tweets.size() + "}";
        } else {
            status = 401;
            body = path.contains("/statuses/") ? "{\"errors\":[{\"message\":\"Invalid or expired token.\",\"code\":89}]}" : "";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** The fields of a form or multipart body, each as ISO-8859-1 text of its bytes. */
    private static Map<String, String> fields(String body, String type) throws IOException {
        boolean multipart = type.startsWith("multipart/");
        Matcher field = Pattern.compile(multipart
                ? "(?s)name=\"([^\"]*)\".*?\r\n\r\n(.*?)\r\n--" + Pattern.quote(type.replaceFirst(".*boundary=", ""))
                : "([^&=]+)=([^&]*)").matcher(body);
        Map<String, String> fields = new HashMap<>();
        while (field.find()) {
            fields.put(field.group(1), multipart ? field.group(2) : URLDecoder.decode(field.group(2), "ISO-8859-1"));
        }
        return fields;
    }
}
