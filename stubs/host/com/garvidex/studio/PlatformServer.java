/*
 * Stand-in for the HTTPS platform that CloudApi talks to, which can't be had here: a small working
 * server on the JDK's HttpsServer on localhost, with a self-signed certificate made at its start.
 * Its behaviour is worked out from the app's calls and kept in memory: accounts, tokens, devices,
 * products, uploaded captures, forwarding offers and live identities. Settings (system
 * properties): platform.port, platform.accounts ("id:password:label:code" entries separated by
 * commas, the code optional), livekit.url, livekit.key and livekit.secret. It prints one line per
 * request: method, route, status.
 */
package com.garvidex.studio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PlatformServer {
    /** An error answer: {"ok":false,"error":code} with this status. */
    static final class Refusal extends Exception {
        final int status;

        Refusal(int status, String code) {
            super(code);
            this.status = status;
        }
    }

    final HttpsServer server;
    final SSLContext tls;
    /** Account id to {password, label, code}. */
    final Map<String, String[]> accounts = new LinkedHashMap<>();
    final Map<String, String> tokens = new HashMap<>();
    /** Device id to its secret, and account/device id to whether that enrolment is active. */
    final Map<String, String> deviceSecrets = new HashMap<>();
    final Map<String, Boolean> enrolled = new HashMap<>();
    /** Account to its saved products by id. */
    final Map<String, Map<String, JSONObject>> products = new HashMap<>();
    /** Capture id to its record; the owner is kept under "account" and the bytes beside it. */
    final Map<String, JSONObject> captures = new LinkedHashMap<>();
    final Map<String, byte[]> media = new HashMap<>();
    /** account/X-Capture-ID to the capture id, so a repeated upload gives the same record. */
    final Map<String, String> uploads = new HashMap<>();
    final Map<String, JSONObject> offers = new LinkedHashMap<>();
    /** account/requestId to the answer that request got. */
    final Map<String, JSONObject> offerRequests = new HashMap<>();
    /** Live identity to {account, role, mode, room}. */
    final Map<String, JSONObject> live = new HashMap<>();

    PlatformServer(int port) throws Exception {
        for (String entry : System.getProperty("platform.accounts", "").split(",")) {
            String[] fields = entry.split(":", -1);
            if (fields.length >= 3) accounts.put(fields[0], new String[] {fields[1], fields[2], fields.length > 3 ? fields[3] : ""});
        }
        tls = selfSigned();
        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on the platform.port setting (0 picks a free port). */
    public static PlatformServer start() throws Exception {
        return new PlatformServer(Integer.getInteger("platform.port", 8443));
    }

    public String origin() {
        return "https://localhost:" + server.getAddress().getPort();
    }

    /** Makes this JVM's HTTPS clients trust the server's certificate. */
    public void trust() {
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    }

    public void stop() {
        server.stop(0);
    }

    /** keytool makes a fresh key pair and certificate for localhost. */
    static SSLContext selfSigned() throws Exception {
        File store = File.createTempFile("platform", ".p12");
        store.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "platform", "-keyalg", "EC", "-validity", "30", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", "platform").redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(store)) {
            keys.load(input, "platform".toCharArray());
        }
        store.delete();
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "platform".toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keys);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        return context;
    }

    void handle(HttpExchange exchange) {
        String route = exchange.getRequestURI().getPath();
        int status = 200;
        JSONObject answer;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            synchronized (this) {
                answer = route(exchange, route, body).put("ok", true);
            }
        } catch (Refusal refusal) {
            status = refusal.status;
            answer = new JSONObject(Map.of("ok", false, "error", refusal.getMessage()));
        } catch (Exception error) {
            status = 400;
            answer = new JSONObject(Map.of("ok", false, "error", "BAD_REQUEST"));
        }
        System.out.println(exchange.getRequestMethod() + " " + route + " " + status);
        try (OutputStream output = exchange.getResponseBody()) {
            byte[] data = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, data.length);
            output.write(data);
        } catch (Exception ignored) {
        }
    }

    JSONObject route(HttpExchange exchange, String route, byte[] data) throws Exception {
        boolean json = "application/json".equals(exchange.getRequestHeaders().getFirst("Content-Type"));
        JSONObject body = json ? new JSONObject(new String(data, StandardCharsets.UTF_8)) : new JSONObject();
        if (route.equals("/api/login")) {
            String[] account = accounts.get(body.optString("id"));
            if (account == null || !account[0].equals(body.optString("password"))) throw new Refusal(401, "BAD_CREDENTIALS");
            if (!account[2].isEmpty() && !account[2].equals(body.optString("otp"))) throw new Refusal(401, "OTP_REQUIRED");
            String token = random();
            tokens.put(token, body.getString("id"));
            return new JSONObject().put("token", token);
        }
        String bearer = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replaceFirst("^Bearer ", "");
        String account = tokens.get(bearer);
        if (account == null) throw new Refusal(401, "LOGIN_REQUIRED");
        if (route.equals("/api/logout")) {
            tokens.remove(bearer);
            return new JSONObject();
        }
        if (!route.startsWith("/capture-sync/api/")) throw new Refusal(404, "NOT_FOUND");
        String path = route.substring("/capture-sync/api/".length());
        if (path.equals("devices/enroll")) {
            String id = body.getString("id");
            String secret = body.getString("secret");
            if (deviceSecrets.containsKey(id) && !deviceSecrets.get(id).equals(secret)) throw new Refusal(403, "DEVICE_MISMATCH");
            deviceSecrets.put(id, secret);
            enrolled.put(account + "/" + id, true);
            return new JSONObject();
        }
        String device = exchange.getRequestHeaders().getFirst("X-Tool-Device");
        if (!active(account, device, exchange.getRequestHeaders().getFirst("X-Tool-Device-Proof"))) throw new Refusal(403, "DEVICE_REQUIRED");
        switch (path) {
            case "devices/heartbeat":
            case "devices/release":
                if (!active(account, body.optString("id"), body.optString("secret"))) throw new Refusal(403, "DEVICE_REQUIRED");
                if (path.equals("devices/release")) enrolled.put(account + "/" + body.getString("id"), false);
                return new JSONObject();
            case "session":
                return new JSONObject().put("accountKey", account).put("accountLabel", accounts.get(account)[1]);
            case "product/save": {
                JSONObject product = new JSONObject(body.toString()).put("id", random()).put("revision", 1);
                products.computeIfAbsent(account, key -> new HashMap<>()).put(product.getString("id"), product);
                return new JSONObject().put("product", product);
            }
            case "avatar/upload":
            case "product/upload":
                return new JSONObject().put("record", upload(exchange, account, path.substring(0, path.indexOf('/')), data));
            case "shares/offer":
                return offer(account, body);
            case "shares/incoming": {
                JSONArray items = new JSONArray();
                for (JSONObject offer : offers.values())
                    if (offer.getString("recipient").equals(account) && offer.getString("state").equals("pending"))
                        items.put(new JSONObject().put("id", offer.getString("id"))
                                .put("senderLabel", accounts.get(offer.getString("sender"))[1])
                                .put("count", offer.getJSONArray("captureIds").length()));
                return new JSONObject().put("items", items);
            }
            case "shares/accept":
            case "shares/reject": {
                JSONObject offer = offers.get(body.optString("id"));
                if (offer == null || !offer.getString("recipient").equals(account) || !offer.getString("state").equals("pending"))
                    throw new Refusal(404, "OFFER_NOT_FOUND");
                boolean accept = path.equals("shares/accept");
                offer.put("state", accept ? "accepted" : "rejected");
                if (accept)
                    for (int index = 0; index < offer.getJSONArray("captureIds").length(); index++) {
                        String source = offer.getJSONArray("captureIds").getString(index);
                        String copy = random();
                        captures.put(copy, new JSONObject(captures.get(source).toString()).put("id", copy).put("account", account));
                        media.put(copy, media.get(source));
                    }
                return new JSONObject();
            }
            case "live/ticket":
                return ticket(account, body);
            case "live/heartbeat":
            case "live/close": {
                JSONObject identity = live.get(body.optString("identity"));
                if (identity == null || !identity.getString("account").equals(account)) throw new Refusal(404, "LIVE_NOT_FOUND");
                if (path.equals("live/close")) live.remove(body.getString("identity"));
                return new JSONObject();
            }
            default:
                throw new Refusal(404, "NOT_FOUND");
        }
    }

    boolean active(String account, String device, String secret) {
        return device != null && secret != null && secret.equals(deviceSecrets.get(device))
                && Boolean.TRUE.equals(enrolled.get(account + "/" + device));
    }

    JSONObject upload(HttpExchange exchange, String account, String scope, byte[] data) throws Exception {
        if (!"1".equals(exchange.getRequestHeaders().getFirst("X-Capture-Consent"))) throw new Refusal(400, "CONSENT_REQUIRED");
        String captureId = exchange.getRequestHeaders().getFirst("X-Capture-ID");
        if (captureId == null || captureId.isEmpty()) throw new Refusal(400, "CAPTURE_ID_REQUIRED");
        Map<String, String> query = new HashMap<>();
        for (String pair : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(parts[0], parts.length < 2 ? "" : java.net.URLDecoder.decode(parts[1], "UTF-8"));
        }
        String productId = query.getOrDefault("productId", "");
        if (scope.equals("product") && !products.getOrDefault(account, Map.of()).containsKey(productId))
            throw new Refusal(404, "PRODUCT_NOT_FOUND");
        String known = uploads.get(account + "/" + captureId);
        if (known != null) return record(captures.get(known));
        String id = random();
        JSONObject capture = new JSONObject().put("id", id).put("account", account)
                .put("sha256", DeviceIdentity.hex(MessageDigest.getInstance("SHA-256").digest(data)))
                .put("size", data.length).put("scope", scope).put("productId", productId);
        for (String field : new String[] {"kind", "name", "purpose", "frame"}) capture.put(field, query.getOrDefault(field, ""));
        captures.put(id, capture);
        media.put(id, data);
        uploads.put(account + "/" + captureId, id);
        return record(capture);
    }

    static JSONObject record(JSONObject capture) throws Exception {
        JSONObject record = new JSONObject(capture.toString());
        record.remove("account");
        return record;
    }

    JSONObject offer(String account, JSONObject body) throws Exception {
        String requestKey = account + "/" + body.getString("requestId");
        if (offerRequests.containsKey(requestKey)) return new JSONObject(offerRequests.get(requestKey).toString());
        JSONArray captureIds = body.getJSONArray("captureIds");
        boolean owned = captureIds.length() > 0;
        for (int index = 0; index < captureIds.length(); index++) {
            JSONObject capture = captures.get(captureIds.getString(index));
            owned &= capture != null && capture.getString("account").equals(account);
        }
        JSONArray items = new JSONArray();
        JSONArray errors = new JSONArray();
        JSONArray recipients = body.getJSONArray("recipientIds");
        for (int index = 0; index < recipients.length(); index++) {
            String recipient = recipients.getString(index);
            String error = !accounts.containsKey(recipient) ? "UNKNOWN_ACCOUNT"
                    : recipient.equals(account) ? "SELF_NOT_ALLOWED" : !owned ? "CAPTURE_NOT_OWNED" : null;
            if (error != null) {
                errors.put(new JSONObject().put("recipientId", recipient).put("error", error));
                continue;
            }
            String id = random();
            offers.put(id, new JSONObject().put("id", id).put("sender", account).put("recipient", recipient)
                    .put("captureIds", captureIds).put("state", "pending"));
            items.put(new JSONObject().put("recipientId", recipient).put("state", "pending").put("id", id));
        }
        JSONObject answer = new JSONObject().put("items", items).put("errors", errors);
        offerRequests.put(requestKey, answer);
        return new JSONObject(answer.toString());
    }

    /**
     * A fresh identity and a LiveKit access token for this account's room of that mode: the phone
     * publishes, the monitor only listens. A monitor that names no mode joins the room of the
     * account's open phone identity.
     */
    JSONObject ticket(String account, JSONObject body) throws Exception {
        String role = body.optString("role");
        if (!role.equals("phone") && !role.equals("monitor")) throw new Refusal(400, "BAD_ROLE");
        String mode = body.optString("mode");
        for (JSONObject open : live.values())
            if (mode.isEmpty() && open.getString("account").equals(account) && open.getString("role").equals("phone"))
                mode = open.getString("mode");
        if (!mode.equals("desktop") && !mode.equals("cloud")) throw new Refusal(400, "BAD_MODE");
        String identity = role + "-" + random();
        String room = "live-" + account + "-" + mode;
        live.put(identity, new JSONObject().put("account", account).put("role", role).put("mode", mode).put("room", room));
        long now = System.currentTimeMillis() / 1000;
        JSONObject grant = new JSONObject().put("room", room).put("roomJoin", true)
                .put("canPublish", role.equals("phone")).put("canSubscribe", role.equals("monitor"));
        JSONObject claims = new JSONObject().put("iss", System.getProperty("livekit.key", "")).put("sub", identity)
                .put("nbf", now).put("exp", now + 3600).put("video", grant);
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        String unsigned = base64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + base64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(System.getProperty("livekit.secret", "").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return new JSONObject().put("identity", identity).put("url", System.getProperty("livekit.url", ""))
                .put("token", unsigned + "." + base64.encodeToString(mac.doFinal(unsigned.getBytes(StandardCharsets.UTF_8))));
    }

    static String random() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
