/*
 * Runs a phone-side live capture screen: a WebView loads a bundled page from the app-assets host,
 * and the page calls back through the LiveControl bridge to start or stop sending and to start or
 * stop return audio. Starting means passing permission and notification checks and optionally
 * bringing up LiveSendService. It then fetches a "phone" ticket in the background, hands it to the
 * page's startLive, and keeps the identity alive with 15-second heartbeats. Background results
 * reach the UI thread through runOnUiThread and are discarded when a revision counter has moved
 * on. Every teardown path funnels through releaseSession, which closes identities on the server
 * through the single-thread executor.
 */
package com.garvidex.studio;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class LiveActivity extends Activity {
    /**
     * Consumed exactly once in onCreate and cleared, so a caller must set it before launching the
     * activity; if it is null at creation the activity finishes immediately.
     */
    static CloudApi handoff;
    CloudApi cloud;
    WebView web;
    boolean closing = false;
    boolean starting = false;
    /**
     * Bumped for each start attempt and by every releaseSession, so a ticket that arrives after a
     * stop or restart no longer matches and is closed instead of used.
     */
    int revision = 0;
    String identity;
    String returnIdentity;
    String foregroundTag;
    boolean notificationAsked = false;
    boolean foregroundOnlyChosen = false;
    final KeepAliveState keepAlive = new KeepAliveState();
    /**
     * Single thread, so network calls such as ticket, heartbeat and close run strictly in
     * submission order; a close queued by releaseSession always runs after any earlier heartbeat.
     */
    final ExecutorService jobs = Executors.newSingleThreadExecutor();
    /**
     * Created while the activity is being constructed on the main thread, so postDelayed from the
     * executor still runs the runnables on the main looper.
     */
    final Handler handler = new Handler();
    final Runnable heartbeat = new Runnable() {
        @Override public void run() {
            // Returns early once the session is released, which also ends a chain whose delayed
            // post was already queued.
            if (closing || identity == null) return;
            String liveId = identity;
            int beatRevision = revision;
            jobs.execute(() -> {
                try {
                    cloud.request("/capture-sync/api/live/heartbeat", new JSONObject().put("identity", liveId), cloud.token);
                    // Inside the lambdas, this still refers to the heartbeat Runnable, so each
                    // successful request schedules the next beat 15 seconds later; a failed
                    // request schedules none and ends the session. A request from a session
                    // released meanwhile does neither, as revision has moved on.
                    runOnUiThread(() -> { if (beatRevision == revision) handler.postDelayed(this, 15000); });
                } catch (Exception error) {
                    runOnUiThread(() -> { if (beatRevision == revision) fail(CloudApi.controlMessage(error)); });
                }
            });
        }
    };
    final Runnable startTimeout = new Runnable() {
        @Override public void run() {
            // Fires 35 seconds after begin; published() clears starting and removes this callback,
            // so it only fails a start the page never confirmed.
            if (starting && !closing) fail("连接超时，已停止发送。请检查网络后重新开始");
        }
    };
    boolean returnStarting = false;
    /**
     * Plays the same stale-result role for monitor tickets that revision plays for phone tickets.
     */
    int returnRevision = 0;
    final Runnable returnHeartbeat = new Runnable() {
        @Override public void run() {
            if (closing || returnIdentity == null) return;
            String liveId = returnIdentity;
            int beatRevision = returnRevision;
            jobs.execute(() -> {
                try {
                    cloud.request("/capture-sync/api/live/heartbeat", new JSONObject().put("identity", liveId), cloud.token);
                    runOnUiThread(() -> { if (beatRevision == returnRevision) handler.postDelayed(this, 15000); });
                } catch (Exception error) {
                    // A failed return-audio heartbeat only tears down return audio; the main send
                    // keeps running.
                    runOnUiThread(() -> { if (beatRevision == returnRevision) stopReturnAudio(CloudApi.controlMessage(error)); });
                }
            });
        }
    };

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        cloud = handoff;
        handoff = null;
        // Any missing handoff also means no CloudApi for requests, so the screen cannot work and
        // closes at once.
        if (cloud == null) { finish(); return; }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        web = new WebView(this);
        setContentView(web);
        web.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Autoplay without a tap lets the page play received return audio as soon as
        // startReturnAudio is called.
        settings.setMediaPlaybackRequiresUserGesture(false);
        web.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView view, String url) {
                updateNotificationStatus();
            }

            // Serves only the bundled live page assets on the app-assets host; anything else there is empty.
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                // Returning null here leaves requests to other hosts to the WebView's normal
                // loading; only the app-assets host is answered locally.
                if (!"https".equals(uri.getScheme()) || !"appassets.androidplatform.net".equals(uri.getHost())) return null;
                String path = uri.getPath();
                // Only the three exact asset paths are served; any other path on this host gets an
                // empty text body rather than an asset lookup.
                if (path == null || !path.matches("/(live.html|live-control.js|livekit-client.umd.js)")) {
                    return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
                }
                try {
                    // The leading slash is stripped because AssetManager paths are relative, e.g.
                    // /live.html opens asset live.html; a missing asset falls through to the empty
                    // response.
                    return new WebResourceResponse(path.endsWith(".js") ? "text/javascript" : "text/html",
                            "UTF-8", getAssets().open(path.substring(1)));
                } catch (Exception error) {
                    return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
                }
            }

            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                // True blocks the navigation, so the frame can only navigate to pages on https
                // appassets.androidplatform.net.
                return !"https".equals(uri.getScheme()) || !"appassets.androidplatform.net".equals(uri.getHost());
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onPermissionRequest(PermissionRequest request) {
                runOnUiThread(() -> {
                    // Permission callbacks can arrive after close has started; those are denied so
                    // capture never begins on a finishing screen.
                    if (closing) { request.deny(); return; }
                    if (!"https".equals(request.getOrigin().getScheme()) ||
                            !"appassets.androidplatform.net".equals(request.getOrigin().getHost())) {
                        request.deny(); return;
                    }
                    // Grant only when every requested resource is backed by an app permission.
                    ArrayList<String> granted = new ArrayList<>();
                    for (String resource : request.getResources()) {
                        if (resource.equals(PermissionRequest.RESOURCE_VIDEO_CAPTURE) &&
                                checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) granted.add(resource);
                        if (resource.equals(PermissionRequest.RESOURCE_AUDIO_CAPTURE) &&
                                checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) granted.add(resource);
                    }
                    // Partial grants are never issued: a request for video and audio with only
                    // CAMERA held collects one of two resources and is denied outright; any other
                    // resource type is never collected, so it also causes a deny.
                    if (granted.size() == request.getResources().length) request.grant(granted.toArray(new String[0]));
                    else request.deny();
                });
            }
        });
        // The page reaches Bridge as window.LiveControl; it is removed again in onDestroy before
        // the WebView is destroyed.
        web.addJavascriptInterface(new Bridge(), "LiveControl");
        web.loadUrl("https://appassets.androidplatform.net/live.html");
    }

    void message(String text) {
        if (!closing && web != null) {
            // JSONObject.quote produces a JavaScript-safe string literal, so status text with
            // quotes or newlines cannot break the injected call.
            web.evaluateJavascript("showStatus(" + JSONObject.quote(text) + ")", null);
        }
    }

    /**
     * Acts as a resumable state machine: each gate either returns with a message or a pending
     * request, and the matching callback (permission result, dialog choice, serviceReady) calls
     * begin again until all gates pass.
     */
    void begin() {
        if (closing) return;
        if (checkSelfPermission(Manifest.permission.MODIFY_AUDIO_SETTINGS) != PackageManager.PERMISSION_GRANTED) {
            message("安装包缺少音频路由权限，请更新工具；无需修改手机麦克风设置");
            return;
        }
        // Rejects a second start while a ticket is in flight or an identity is live, so at most
        // one phone identity exists at a time.
        if (starting || identity != null) {
            message(starting ? "正在连接，请稍候" : "已在发送音画，请先停止后重试");
            return;
        }
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            message("请允许相机和麦克风；如不再提示，请到手机设置中允许工具使用相机、麦克风");
            // Request code 81 is matched in onRequestPermissionsResult, which expects exactly
            // these two results.
            requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, 81);
            return;
        }
        // Waits while a keep-alive service start is outstanding; serviceReady re-enters begin once
        // it is accepted.
        if (keepAlive.pending()) { message("正在启用后台发送通知，请稍候"); return; }
        // The notification prompt is shown at most once per activity; after the answer begin
        // continues whether or not it was granted.
        if (Build.VERSION.SDK_INT >= 33 && !notificationAsked && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            notificationAsked = true;
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 82);
            return;
        }
        if (!LiveSendService.canKeep(this) && !foregroundOnlyChosen) { notificationChoice(); return; }
        // Starts the foreground service under a fresh tag and returns; the service's later
        // serviceReady or serviceFailed with that tag drives the next step.
        if (LiveSendService.canKeep(this) && !keepAlive.ready()) {
            foregroundTag = keepAlive.begin();
            try {
                LiveSendService.start(this, foregroundTag);
                message("正在启用后台发送通知");
            } catch (RuntimeException error) {
                keepAlive.clear();
                foregroundTag = null;
                message("后台保持未能启动，请回到工具后重试");
            }
            return;
        }
        starting = true;
        // Captures this attempt's number, e.g. revision 3; a stop in between makes revision 4, and
        // the arriving ticket with 3 is then closed.
        int ticketRevision = ++revision;
        message("权限已确认，正在获取同账号机位连接");
        handler.postDelayed(startTimeout, 35000);
        jobs.execute(() -> {
            try {
                JSONObject ticket = cloud.request("/capture-sync/api/live/ticket",
                        new JSONObject().put("role", "phone").put("mode", getIntent().getStringExtra("mode")).put("confirmed", true), cloud.token);
                String liveId = ticket.getString("identity");
                runOnUiThread(() -> {
                    // A ticket from a superseded attempt is closed on the server instead of left
                    // open.
                    if (closing || ticketRevision != revision) { releaseId(liveId); return; }
                    identity = liveId;
                    web.evaluateJavascript("startLive(" + ticket.toString() + ")", null);
                    handler.postDelayed(heartbeat, 15000);
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    // Errors from a superseded attempt are dropped so they cannot fail a newer
                    // session.
                    if (!closing && ticketRevision == revision) fail(CloudApi.controlMessage(error));
                });
            }
        });
    }

    /**
     * True only while the activity is open, the tag is the current keep-alive tag and both capture
     * permissions are still held.
     */
    boolean canStartService(String tag) {
        return !closing && keepAlive.current(tag) && checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    void serviceReady(String tag) {
        // A ready signal for a stale or rejected tag stops that service instance instead of
        // starting a send.
        if (closing || !keepAlive.accept(tag)) { LiveSendService.stop(this, tag); return; }
        begin();
    }

    void serviceFailed(String tag) {
        // Failure reports from old service tags are ignored.
        if (keepAlive.current(tag)) fail("后台保持启动失败，请保持工具前台并重试");
    }

    void serviceEnded(String tag) {
        if (!keepAlive.current(tag)) return;
        keepAlive.clear(); foregroundTag = null;
        // The keep-alive state is cleared even when nothing was sending; fail is only needed when
        // a start or live identity exists.
        if (!closing && (starting || identity != null)) fail("后台发送服务已停止，请返回工具重新开始");
    }

    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        if (request == 82) { notificationAsked = true; begin(); return; }
        if (request != 81) return;
        // An interrupted permission dialog can return empty arrays, which are treated as not
        // finished rather than as denied.
        if (results.length != 2) { message("权限申请未完成，请再次开始"); return; }
        for (int result : results) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                message("相机或麦克风未获授权，请在手机设置中允许后重试");
                return;
            }
        }
        begin();
    }

    void releaseId(String liveId) {
        // After onDestroy shuts the executor down, execute would be rejected, so late releases are
        // skipped.
        if (liveId == null || jobs.isShutdown()) return;
        jobs.execute(() -> {
            try { cloud.request("/capture-sync/api/live/close", new JSONObject().put("identity", liveId), cloud.token); }
            catch (Exception ignored) {}
        });
    }

    /**
     * Order matters: return audio and the service are stopped first, then revision is bumped and
     * timers removed before the identity is cleared and closed, so in-flight tickets and
     * heartbeats see a released session.
     */
    void releaseSession() {
        stopReturnAudio("机位发送已停止，返听已关闭");
        // Resetting the choice means the next start asks again about notifications.
        foregroundOnlyChosen = false;
        String previous = keepAlive.clear();
        foregroundTag = null;
        LiveSendService.stop(this, previous);
        revision++;
        starting = false;
        handler.removeCallbacks(heartbeat);
        handler.removeCallbacks(startTimeout);
        String liveId = identity;
        identity = null;
        releaseId(liveId);
    }

    /**
     * Leaves the activity open so the user can retry; close also finishes it.
     */
    void fail(String text) {
        if (closing) return;
        releaseSession();
        if (web != null) web.evaluateJavascript("stopLive(" + JSONObject.quote(text) + ")", null);
    }

    void close(String text) {
        if (closing) return;
        releaseSession();
        // closing is set after releaseSession so stopReturnAudio inside it still reaches the page.
        closing = true;
        if (web != null) web.evaluateJavascript("stopLive(" + JSONObject.quote(text) + ")", null);
        finish();
    }

    void returnMessage(String text) {
        if (!closing && web != null) web.evaluateJavascript("showReturnStatus(" + JSONObject.quote(text) + ")", null);
    }

    void beginReturnAudio() {
        if (closing) return;
        // Return audio depends on a published phone session: identity set and starting cleared.
        if (identity == null || starting) { returnMessage("请先开始发送音画，再开启返听"); return; }
        if (returnStarting || returnIdentity != null) { returnMessage("返听已开启或正在连接"); return; }
        returnStarting = true;
        int ticketRevision = ++returnRevision;
        returnMessage("正在连接同账号电脑声音");
        jobs.execute(() -> {
            try {
                JSONObject ticket = cloud.request("/capture-sync/api/live/ticket",
                        new JSONObject().put("role", "monitor").put("confirmed", true), cloud.token);
                String liveId = ticket.getString("identity");
                runOnUiThread(() -> {
                    if (closing || ticketRevision != returnRevision) { releaseId(liveId); return; }
                    returnStarting = false;
                    returnIdentity = liveId;
                    web.evaluateJavascript("startReturnAudio(" + ticket.toString() + ")", null);
                    handler.postDelayed(returnHeartbeat, 15000);
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    // Results from a cancelled or replaced return attempt are dropped without
                    // touching the current state.
                    if (closing || ticketRevision != returnRevision) return;
                    returnStarting = false;
                    returnMessage(CloudApi.controlMessage(error));
                });
            }
        });
    }

    /**
     * Does not tell the page; returnFailed uses it when the page has already stopped return audio
     * itself.
     */
    void releaseReturnAudio() {
        returnRevision++;
        returnStarting = false;
        handler.removeCallbacks(returnHeartbeat);
        String liveId = returnIdentity;
        returnIdentity = null;
        releaseId(liveId);
    }

    void stopReturnAudio(String text) {
        releaseReturnAudio();
        if (!closing && web != null) web.evaluateJavascript("stopReturnAudio(" + JSONObject.quote(text) + ")", null);
    }

    void updateNotificationStatus() {
        if (closing || web == null) return;
        // Refreshed on page load and on every resume, so returning from system settings updates
        // the shown state.
        boolean enabled = LiveSendService.canKeep(this);
        String text = enabled ? "发送通知已开启；开始发送后请核对通知栏"
                : "发送通知未开启：当前不能启用后台保持";
        web.evaluateJavascript("showKeepAlive(" + JSONObject.quote(text) + ")", null);
    }

    void notificationChoice() {
        updateNotificationStatus();
        message("发送通知未开启，请先打开通知设置；也可以明确选择仅前台发送。");
        new AlertDialog.Builder(this)
                .setTitle("后台发送需要开启通知")
                .setMessage("目前未开启应用通知或手机机位发送通知。打开设置并允许通知后，回到工具重新点击开始。仅前台发送在切换到其他应用时会停止。")
                .setNegativeButton("取消", null)
                .setNeutralButton("仅前台发送", (dialog, which) -> {
                    // Only an explicit tap sets foreground-only mode, which lets begin skip the
                    // notification dialog for this session.
                    foregroundOnlyChosen = true;
                    begin();
                })
                .setPositiveButton("打开通知设置", (dialog, which) -> openNotificationSettings())
                .show();
    }

    void openNotificationSettings() {
        try {
            NotificationManager notifications = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel channel = notifications.getNotificationChannel("live_camera_microphone");
            Intent settings = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
            // App notifications are on but the live channel is muted: open that channel directly.
            if (notifications.areNotificationsEnabled() && channel != null &&
                    channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                // A blocked channel needs the channel page; opening only the app page would not
                // show the switch for it.
                settings = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName())
                        .putExtra(Settings.EXTRA_CHANNEL_ID, "live_camera_microphone");
            }
            startActivity(settings);
        } catch (RuntimeException error) {
            // Some devices lack these settings screens; the user gets manual directions instead of
            // a crash.
            message("请到手机设置 → 应用 → 数字人采集与开播 → 通知，允许通知后返回。");
        }
    }

    @Override protected void onResume() {
        super.onResume();
        updateNotificationStatus();
    }

    @Override protected void onPause() {
        super.onPause();
        // Rotation and other configuration changes, and an idle screen, do not stop anything.
        if (isChangingConfigurations() || (identity == null && !starting)) return;
        if (keepAlive.ready() || keepAlive.pending()) return;
        // Without a ready or pending keep-alive service, leaving the foreground ends the session,
        // since foreground-only sending cannot continue in the background.
        fail("通知未开启，本次仅前台发送；切后台已停止。请打开通知设置后重新开始");
    }

    @Override protected void onDestroy() {
        // releaseSession runs before jobs.shutdown so its close requests are queued; shutdown
        // still lets already-queued tasks finish.
        if (!closing) { releaseSession(); closing = true; }
        handler.removeCallbacksAndMessages(null);
        if (web != null) {
            web.removeJavascriptInterface("LiveControl");
            // Loading a blank page first stops the live page's media before the WebView is
            // destroyed.
            web.loadUrl("about:blank");
            web.destroy();
        }
        jobs.shutdown();
        super.onDestroy();
    }

    /**
     * Bridge methods run on a WebView binder thread, so each one hops to the UI thread before
     * touching activity state.
     */
    public final class Bridge {
        @JavascriptInterface public void start() { runOnUiThread(() -> begin()); }
        @JavascriptInterface public void returnStart() { runOnUiThread(() -> beginReturnAudio()); }
        @JavascriptInterface public void returnStop() { runOnUiThread(() -> stopReturnAudio("返听已关闭")); }
        @JavascriptInterface public void returnFailed() { runOnUiThread(() -> releaseReturnAudio()); }
        @JavascriptInterface public void notificationSettings() { runOnUiThread(() -> openNotificationSettings()); }
        @JavascriptInterface public void stop() { runOnUiThread(() -> close("已停止手机发送")); }
        /**
         * The page reports its own failure here, so the session is released without calling
         * stopLive back into it.
         */
        @JavascriptInterface public void failed() { runOnUiThread(() -> releaseSession()); }
        @JavascriptInterface public void published() {
            runOnUiThread(() -> {
                if (closing || identity == null) return;
                starting = false;
                handler.removeCallbacks(startTimeout);
                // Only with a ready service is the tag forwarded so the service can reflect the
                // live state; otherwise the user is told to keep the screen in front.
                if (keepAlive.ready()) {
                    LiveSendService.published(LiveActivity.this, foregroundTag);
                    message("正在发送手机画面和声音。可切换到其他应用，通知中可停止发送。");
                } else {
                    message("正在发送手机画面和声音；通知未允许，本次请保持工具前台。");
                }
            });
        }
    }
}
