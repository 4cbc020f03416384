// Stand-in for EA's account service (a sign-in service, not rebuilt here): login page, token
// endpoint with PKCE, player profiles and generated avatars, on this machine only.
// Run: java stubs/ea/EaAccountStandIn.java 8080, then start the app with -Dfrostlink.ea.url=http://127.0.0.1:8080
package ea;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public final class EaAccountStandIn {
    public final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final byte[] signingKey = new byte[32];
    /** code -> {account, redirect_uri, code_challenge} */
    private final Map<String, String[]> codes = new ConcurrentHashMap<>();
    /** player id -> account name */
    private final Map<String, String> players = new ConcurrentHashMap<>();

    public EaAccountStandIn(int port) throws IOException {
        random.nextBytes(signingKey);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/connect/auth", this::auth);
        server.createContext("/connect/token", this::token);
        server.createContext("/players/", this::profile);
        server.createContext("/avatars/", this::avatar);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        EaAccountStandIn standIn = new EaAccountStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("EA stand-in on " + standIn.baseUrl());
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The player id that signing in as this account gives. */
    public static String playerId(String account) {
        return Long.toString(1000000000L + (account.hashCode() & 0x7fffffffL));
    }

    private void auth(HttpExchange exchange) throws IOException {
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        String account = query.get("account");
        if (!"code".equals(query.get("response_type")) || query.get("redirect_uri") == null
                || !"S256".equals(query.get("code_challenge_method")) || query.get("code_challenge") == null) {
            send(exchange, 400, "application/json", "{\"error\":\"invalid_request\"}");
        } else if (account == null || account.trim().isEmpty()) {
            // The form asks only for an account name and no password, so any non-blank name signs
            // in, unlike the real service, which checks credentials.
            StringBuilder page = new StringBuilder("<html><body><h1>EA sign-in (stand-in)</h1><form method=\"get\">");
            for (Map.Entry<String, String> field : query.entrySet()) {
                page.append("<input type=\"hidden\" name=\"").append(html(field.getKey()))
                        .append("\" value=\"").append(html(field.getValue())).append("\">");
            }
            send(exchange, 200, "text/html", page.append("Account <input name=\"account\"> <button>Sign in</button></form></body></html>").toString());
        } else {
            String code = token(16);
            codes.put(code, new String[] {account.trim(), query.get("redirect_uri"), query.get("code_challenge")});
            // Only the code is sent back. A state parameter from the request is not returned, as
            // OAuth 2.0 requires, and client_id is checked neither here nor at the token endpoint.
            exchange.getResponseHeaders().set("Location", query.get("redirect_uri") + "?code=" + code);
            send(exchange, 302, "text/plain", "");
        }
    }

    public void token(HttpExchange exchange) throws IOException {
        Map<String, String> body = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String[] grant = body.get("code") != null ? codes.remove(body.get("code")) : null;
        String error = null;
        // Only the authorization_code grant is accepted, so the refresh token issued below can
        // never be redeemed here, whereas a server that issues refresh tokens accepts the
        // refresh_token grant.
        if (!"authorization_code".equals(body.get("grant_type"))) error = "unsupported_grant_type";
        else if (grant == null) error = "invalid_grant: unknown or used code";
        else if (!grant[1].equals(body.get("redirect_uri"))) error = "invalid_grant: redirect_uri mismatch";
        else if (body.get("code_verifier") == null || !grant[2].equals(sha256(body.get("code_verifier")))) error = "invalid_grant: PKCE verification failed";
        if (error != null) {
            send(exchange, 400, "application/json", "{\"error\":\"" + error + "\"}");
            return;
        }
        String playerId = playerId(grant[0]);
        players.put(playerId, grant[0]);
        String unsigned = base64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}") + "." + base64("{\"nexus\":{\"uid\":\"" + playerId
                + "\"},\"exp\":" + (System.currentTimeMillis() / 1000 + 3600) + "}");
        send(exchange, 200, "application/json", "{\"access_token\":\"" + unsigned + "." + sign(unsigned)
                + "\",\"refresh_token\":\"" + token(24) + "\",\"token_type\":\"Bearer\",\"expires_in\":3600}");
    }

    private void profile(HttpExchange exchange) throws IOException {
        String playerId = exchange.getRequestURI().getPath().substring("/players/".length());
        // Players exist only in memory for this run, so a profile or avatar is found only after
        // that account has got a token since start; the real service knows its players regardless.
        String account = players.get(playerId);
        if (account == null) {
            send(exchange, 404, "application/json", "{\"error\":\"unknown player\"}");
            return;
        }
        send(exchange, 200, "application/json", "{\"playerId\":\"" + playerId + "\",\"displayName\":\"" + json(account)
                + "\",\"nickname\":\"" + json(account.toLowerCase().replace(' ', '_')) + "\",\"avatarUrl\":\""
                + baseUrl() + "/avatars/" + playerId + ".png\"}");
    }

    private void avatar(HttpExchange exchange) throws IOException {
        String playerId = exchange.getRequestURI().getPath().replaceAll("^/avatars/|\\.png$", "");
        if (!players.containsKey(playerId)) {
            send(exchange, 404, "text/plain", "unknown player");
            return;
        }
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(playerId.hashCode() & 0xffffff).darker());
        graphics.fillRect(0, 0, 96, 96);
        graphics.setColor(Color.WHITE);
        graphics.fillOval(24, 12, 48, 48);
        graphics.fillOval(8, 64, 80, 64);
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.size());
        try (OutputStream out = exchange.getResponseBody()) {
            png.writeTo(out);
        }
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> form(String text) {
        Map<String, String> fields = new HashMap<>();
        if (text == null) return fields;
        for (String pair : text.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private String token(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }

    private static String base64(String text) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String sha256(String verifier) {
        try {
            return Base64.getUrlEncoder().withoutPadding().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String sign(String unsigned) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(signingKey, "HmacSHA256"));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(unsigned.getBytes(StandardCharsets.US_ASCII)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String html(String text) {
        return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    private static String json(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
