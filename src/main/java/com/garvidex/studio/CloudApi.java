/*
 * Logs in to an HTTPS platform, enrolls this installation as a device, loads the account session,
 * and then handles authenticated JSON requests and raw media uploads. The constructor runs in a
 * fixed order: login for a token, enroll the device, mark it ready, fetch the account, and start a
 * 15-second heartbeat. Every JSON call goes through request() and response(), and upload() builds
 * its own streaming connection but reads the result through response(). The token, the device
 * identity and the readiness and renewal fields are shared between caller threads and the
 * heartbeat thread.
 */
package com.garvidex.studio;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class CloudApi {
    /**
     * Read by both the heartbeat thread and caller threads. deviceRenewed holds the epoch millis
     * of the last successful enroll or heartbeat and drives the 10-second inline renewal check in
     * request().
     */
    volatile boolean deviceReady = false;
    volatile long deviceRenewed = 0;
    /**
     * The daemon thread keeps pending heartbeats from holding the process open.
     */
    final ScheduledExecutorService deviceTimer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "tool-device-heartbeat");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Set by any 401 response, or by a 401 or 403 on a heartbeat. Nothing here clears it.
     */
    volatile boolean authenticationExpired = false;
    final String origin;
    final LocalStore store;
    final DeviceIdentity device;
    final String token;
    final JSONObject account;

    CloudApi(String address, String id, String password, String otp, LocalStore localStore) throws Exception {
        URI uri = new URI(address);
        // Only a bare HTTPS root is accepted: a host, with no user info, query or fragment, and a
        // path that is empty or "/".
        if (!"https".equals(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null || uri.getQuery() != null
                || uri.getFragment() != null || !(uri.getPath().isEmpty() || "/".equals(uri.getPath()))) {
            throw new IOException("填写HTTPS平台根地址");
        }
        origin = address.replaceAll("/+$", "");
        store = localStore;
        device = new DeviceIdentity(store, origin);
        // The login call passes a null bearer, so it neither triggers renewal nor sends device
        // headers.
        token = request("/api/login", new JSONObject().put("id", id).put("password", password).put("otp", otp), null)
                .optString("token");
        if (token.isEmpty()) throw new IOException("登录未返回有效凭据");
        // deviceReady becomes true only after enrollment succeeds. The enroll call therefore
        // carries the bearer without device headers, while the session call that follows carries
        // both.
        request("/capture-sync/api/devices/enroll", device.enrollment(), token);
        deviceReady = true;
        deviceRenewed = System.currentTimeMillis();
        account = request("/capture-sync/api/session", null, token);
        // Runs 15 s after construction and then 15 s after each run ends. Other exceptions are
        // swallowed because a task that throws stops scheduleWithFixedDelay, so only a 401 or 403
        // ends the heartbeat.
        deviceTimer.scheduleWithFixedDelay(() -> {
            try {
                renewDevice();
            } catch (ApiFailure failure) {
                if (failure.status == 401 || failure.status == 403) {
                    authenticationExpired = true;
                    LiveSendService.stopCurrent("设备授权已撤销或登录失效");
                    deviceTimer.shutdown();
                }
            } catch (Exception ignored) {
            }
        }, 15, 15, TimeUnit.SECONDS);
    }

    /**
     * Synchronized so the timer and inline renewals never overlap. It does nothing before
     * enrollment and after logout.
     */
    synchronized void renewDevice() throws Exception {
        if (!deviceReady) return;
        request("/capture-sync/api/devices/heartbeat", device.proof(), token);
        deviceRenewed = System.currentTimeMillis();
    }

    JSONObject request(String route, JSONObject body, String bearer) throws Exception {
        // Authenticated non-device sync routes renew first when the last renewal is over 10 s old.
        // For example, with a renewal at t=0, a call at t=11 s sends a heartbeat first, while a
        // call at t=9 s does not.
        if (bearer != null && deviceReady && route.startsWith("/capture-sync/api/")
                && !route.startsWith("/capture-sync/api/devices/")
                && System.currentTimeMillis() - deviceRenewed > 10_000) renewDevice();
        HttpsURLConnection connection = (HttpsURLConnection) new URL(origin + route).openConnection();
        // Redirects are not followed, so a 3xx fails in response() and is not resent elsewhere.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(12_000);
        if (bearer != null) {
            connection.setRequestProperty("Authorization", "Bearer " + bearer);
            if (deviceReady) device.headers(connection);
        }
        try {
            // With no body the connection keeps its default GET. With a body it becomes a
            // fixed-length JSON POST.
            if (body != null) {
                byte[] data = body.toString().getBytes("UTF-8");
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Origin", origin);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(data.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(data);
                }
            }
            return response(connection);
        } finally {
            // Disconnects even when writing or parsing throws.
            connection.disconnect();
        }
    }

    JSONObject response(HttpsURLConnection connection) throws Exception {
        int status = connection.getResponseCode();
        String text;
        // Error statuses are read from the error stream, and a missing stream becomes "{}" so an
        // empty error still parses.
        try (InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
            text = input == null ? "{}" : LocalStore.readText(input);
        }
        JSONObject payload;
        try {
            payload = new JSONObject(text);
        } catch (Exception e) {
            // A body that is not JSON is reported by HTTP status alone.
            throw new IOException("服务响应异常，HTTP " + status);
        }
        // Success needs a 2xx status and "ok" not false, and a missing "ok" counts as true. For
        // example, HTTP 200 with {"ok":false,"error":"X"} throws ApiFailure(200, "X").
        if (status < 200 || status >= 300 || !payload.optBoolean("ok", true)) {
            if (status == 401) authenticationExpired = true;
            throw new ApiFailure(status, payload.optString("error", "操作未完成"));
        }
        return payload;
    }

    /**
     * Turns an exception into a user message. A 401 or a LOGIN_REQUIRED code means login expired,
     * a 403 means no permission, and any other ApiFailure shows its status; network errors are
     * then split into timeout, unknown host and everything else.
     */
    static String controlMessage(Exception exception) {
        if (exception instanceof ApiFailure) {
            ApiFailure failure = (ApiFailure) exception;
            if (failure.status == 401 || "LOGIN_REQUIRED".equals(failure.code))
                return "登录已失效，请停止并返回首页重新登录";
            if (failure.status == 403) return "当前账号未获发送权限，请联系超级管理员";
            return "平台服务暂不可用（HTTP " + failure.status + "），请稍后重试";
        }
        if (exception instanceof SocketTimeoutException) return "连接超时，请确认网络后重试";
        if (exception instanceof UnknownHostException) return "无法解析平台域名，请检查网络后重试";
        return "连接中断，请确认网络后重试";
    }

    /**
     * Carries the HTTP status and the server's "error" value, or a default text when that value is
     * absent.
     */
    static final class ApiFailure extends IOException {
        final int status;
        final String code;

        ApiFailure(int status, String code) {
            super("HTTP " + status + " " + code);
            this.status = status;
            this.code = code;
        }
    }

    /**
     * URLEncoder uses form encoding, so a space becomes "+".
     */
    static String enc(String value) throws Exception {
        return URLEncoder.encode(value, "UTF-8");
    }

    /**
     * Sends one local media record to the current account, at most once. Ownership is checked, a
     * cloud product is created for product scope if needed, the file is streamed, and the server's
     * sha256 is compared with the local digest before the result is stored under synced[account].
     */
    JSONObject upload(JSONObject record) throws Exception {
        String account = this.account.getString("accountKey");
        JSONObject synced = record.optJSONObject("synced");
        // A record already synced to this account returns its stored result without network
        // traffic.
        if (synced != null && synced.has(account)) return synced.getJSONObject(account);
        String ownerAccount = record.optString("accountKey");
        if (!ownerAccount.isEmpty() && !ownerAccount.equals(account))
            throw new IOException("素材属于其他账号，请切回原账号同步");
        // The owner is stamped and saved before any network call.
        record.put("accountKey", account);
        store.put(record);
        String scope = record.getString("scope");
        String productId = "";
        // A cloud product is created once per account and cached in cloudProducts. Copying the
        // snapshot through toString keeps the removal of id and revision from touching the stored
        // snapshot.
        if (scope.equals("product")) {
            JSONObject cloudProducts = record.optJSONObject("cloudProducts");
            if (cloudProducts == null) {
                cloudProducts = new JSONObject();
            }
            if (!cloudProducts.has(account)) {
                JSONObject product = new JSONObject(
                        record.getJSONObject("productSnapshot").toString());
                product.remove("id");
                product.remove("revision");
                cloudProducts.put(account,
                        request("/capture-sync/api/product/save", product, token)
                                .getJSONObject("product"));
                record.put("cloudProducts", cloudProducts);
                store.put(record);
            }
            productId = cloudProducts.getJSONObject(account).getString("id");
        }
        Uri media = Uri.parse(record.getString("uri"));
        long size = store.size(media);
        // The limit is 512 × 1024 × 1024 = 536,870,912 bytes.
        if (size <= 0 || size > 512L * 1024 * 1024) throw new IOException("原片为空或超过512MB，原件保留");
        // The digest is taken before upload and must match the server's sha256 afterwards.
        String digest = store.sha(media);
        String route = "/capture-sync/api/" + scope + "/upload?kind="
                + enc(record.getString("kind")) + "&name="
                + enc(record.getString("name")) + "&purpose="
                + enc(record.getString("purpose")) + "&frame="
                + enc(record.getString("frame")) + "&productId="
                + enc(productId);
        HttpsURLConnection connection = (HttpsURLConnection) new URL(origin + route).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(180_000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        // The Content-Length is fixed to the measured size, and the copy below must write exactly
        // that many bytes.
        connection.setFixedLengthStreamingMode(size);
        connection.setRequestProperty("Origin", origin);
        connection.setRequestProperty("Authorization", "Bearer " + token);
        connection.setRequestProperty("Content-Type", "application/octet-stream");
        connection.setRequestProperty("X-Capture-Consent", "1");
        // Headers must be set before getOutputStream connects. renewDevice uses its own
        // connection, so it can run in between.
        device.headers(connection);
        renewDevice();
        connection.setRequestProperty("X-Capture-ID", record.getString("id")
                .replace("-", ""));
        JSONObject uploaded;
        try {
            try (InputStream input = store.open(media); OutputStream output = connection.getOutputStream()) {
                // Fails if the file length changed between measuring and streaming.
                if (LocalStore.copy(input, output) != size)
                    throw new IOException("原片大小发生变化，停止同步");
            }
            uploaded = response(connection);
        } finally {
            connection.disconnect();
        }
        // The server's reply may put the stored entry under "record" or "item".
        JSONObject result = uploaded.optJSONObject("record");
        if (result == null) {
            result = uploaded.optJSONObject("item");
        }
        // On a missing or mismatched fingerprint the record stays unsynced, so a later call
        // retries the whole upload.
        if (result == null || !digest.equals(result.optString("sha256")))
            throw new IOException("云端原片指纹尚未确认，本地原件保留，可重试");
        if (synced == null) synced = new JSONObject();
        synced.put(account, result);
        record.put("synced", synced);
        store.put(record);
        // Mirroring happens only after the synced result has been saved.
        store.mirror(record);
        return result;
    }

    /**
     * The timer is stopped first so no heartbeat fires during release. deviceReady is then cleared
     * so later calls skip renewal and device headers, and failures are ignored so local logout
     * always completes.
     */
    void logout() {
        deviceTimer.shutdownNow();
        try {
            if (deviceReady) request("/capture-sync/api/devices/release", device.proof(), token);
        } catch (Exception ignored) {
        }
        deviceReady = false;
        try {
            request("/api/logout", new JSONObject(), token);
        } catch (Exception ignored) {
        }
    }
}
