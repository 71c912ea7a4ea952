/*
 * Tests LiveActivity, the live page opened from MainActivity's live dialog. It calls the page's
 * LiveControl JavaScript bridge as the page would and reads back the last script the activity
 * evaluated. The server's live map holds each open identity with its role, mode and room, and
 * LiveSendService is built by Robolectric from whatever start intent the activity issued.
 * Permission prompts are answered by hand, in the order the activity asks.
 */
package com.garvidex.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.time.Duration;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

public class LiveTest extends Harness {
    /**
     * Answers for the two permissions, camera and microphone, which are asked for together.
     */
    static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
    LiveActivity live;
    ServiceController<LiveSendService> service;

    /**
     * Logs in, picks an entry of the live dialog by index, and builds LiveActivity from the intent
     * MainActivity started.
     */
    void openLive(int choice) throws Exception {
        login("studio-a", "pass-a");
        tap("手机开播 / 接入电脑导播台");
        shadowOf(dialog()).clickOnItem(choice);
        live = Robolectric.buildActivity(LiveActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    LiveActivity.Bridge page() {
        return (LiveActivity.Bridge) shadowOf(live.web).getJavascriptInterface("LiveControl");
    }

    String lastScript() throws Exception {
        // Waits for live.jobs first, so the script reflects finished background work.
        Start.settle(live.jobs);
        return shadowOf(live.web).getLastEvaluatedJavascript();
    }

    ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) live.getSystemService(Application.NOTIFICATION_SERVICE));
    }

    /** Start from the page: both permission prompts answered, then the keep-alive service started as Android would. */
    String startLive() throws Exception {
        // Audio settings are granted up front; the first request, under code 81, is answered for
        // camera and microphone, and then the notification request under code 82 is answered.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.MODIFY_AUDIO_SETTINGS);
        page().start();
        assertEquals(81, shadowOf(live).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        live.onRequestPermissionsResult(81, new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, GRANTED);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(live).getLastRequestedPermission().requestedPermissions[0]);
        live.onRequestPermissionsResult(82, new String[] {Manifest.permission.POST_NOTIFICATIONS}, GRANTED);
        // The service is built only if the activity asked for one.
        Intent keepAlive = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (keepAlive != null) service = Robolectric.buildService(LiveSendService.class, keepAlive).create().startCommand(0, 1);
        return lastScript();
    }

    /**
     * Returns the first live entry with the given role after writing its map key into it as
     * identity, or null when none is open.
     */
    JSONObject openIdentity(String role) throws Exception {
        for (Map.Entry<String, JSONObject> entry : server.live.entrySet())
            if (entry.getValue().optString("role").equals(role)) return entry.getValue().put("identity", entry.getKey());
        return null;
    }

    @Test public void directorChoicesOpenLivePageWithMode() throws Exception {
        // Choice 2 opens the page in cloud mode; choice 1, used below, registers the phone in
        // desktop mode.
        openLive(2);
        assertEquals("https://appassets.androidplatform.net/live.html", shadowOf(live.web).getLastLoadedUrl());
        assertEquals("cloud", live.getIntent().getStringExtra("mode"));
    }

    @Test public void standaloneDesktopChoicesOnlyInform() throws Exception {
        login("studio-a", "pass-a");
        // Choices 3 and 4 only show a message and start nothing.
        for (int choice : new int[] {3, 4}) {
            tap("手机开播 / 接入电脑导播台");
            shadowOf(dialog()).clickOnItem(choice);
            assertTrue(shadowOf(dialog()).getMessage().toString().contains("不会自动开播"));
            assertNull(shadowOf(main).getNextStartedActivity());
        }
    }

    @Test public void startSendsModeKeepsAliveAndBeatsEvery15Seconds() throws Exception {
        openLive(1);
        assertTrue(startLive().startsWith("startLive({"));
        assertEquals("desktop", openIdentity("phone").getString("mode"));
        assertEquals("正在准备手机音画", shadowOf(notifications().getAllNotifications().get(0)).getContentTitle());
        // The first beat after 15 s succeeds; once the server forgets the identity, the next beat
        // gets 404 and the page is stopped with that text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        Start.settle(live.jobs);
        server.live.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals("stopLive(\"平台服务暂不可用（HTTP 404），请稍后重试\")", lastScript());
    }

    @Test public void publishedSwitchesNotificationAndPageStopClosesIdentity() throws Exception {
        openLive(1);
        startLive();
        // Reporting published switches the notification title and tells the user they may switch
        // to another app.
        page().published();
        assertEquals("手机音画正在发送", shadowOf(notifications().getAllNotifications().get(0)).getContentTitle());
        assertTrue(lastScript().contains("可切换到其他应用"));
        page().stop();
        Start.settle(live.jobs);
        assertTrue(server.live.isEmpty());
        assertTrue(live.isFinishing());
    }

    @Test public void notificationStopClosesPageAndIdentity() throws Exception {
        openLive(1);
        startLive();
        // The stop action carries the activity's foregroundTag, so the activity accepts it as its
        // own.
        service.withIntent(new Intent(live, LiveSendService.class).setAction(LiveSendService.STOP)
                .putExtra("sessionTag", live.foregroundTag)).startCommand(0, 2);
        assertTrue(lastScript().contains("已从通知停止发送"));
        assertTrue(server.live.isEmpty());
        assertTrue(live.isFinishing());
    }

    @Test public void removedTaskStopsSending() throws Exception {
        openLive(1);
        startLive();
        // The service's task-removed callback stops sending and closes the identity.
        service.get().onTaskRemoved(null);
        assertTrue(lastScript().contains("已关闭任务，停止发送"));
        assertTrue(server.live.isEmpty());
    }

    @Test public void foregroundOnlyChoiceWhenNotificationsAreOff() throws Exception {
        openLive(1);
        // With notifications off, starting asks a question first; the neutral button starts in the
        // foreground only, with no service.
        notifications().setNotificationsEnabled(false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.MODIFY_AUDIO_SETTINGS,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        page().start();
        press(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(lastScript().startsWith("startLive({"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test public void returnAudioJoinsSameRoomAndStops() throws Exception {
        openLive(2);
        startLive();
        page().published();
        page().returnStart();
        assertTrue(lastScript().startsWith("startReturnAudio({"));
        // Return audio opens a monitor identity in the phone's room; stopping it, or a reported
        // failure, closes it again.
        assertEquals(openIdentity("phone").getString("room"), openIdentity("monitor").getString("room"));
        page().returnStop();
        assertEquals("stopReturnAudio(\"返听已关闭\")", lastScript());
        assertNull(openIdentity("monitor"));
        page().returnStart();
        page().returnFailed();
        Start.settle(live.jobs);
        assertNull(openIdentity("monitor"));
    }

    @Test public void ticketFailureStopsPageWithMessage() throws Exception {
        openLive(1);
        // Without valid tokens the ticket request fails, and the page is stopped with the login
        // message.
        server.tokens.clear();
        assertEquals("stopLive(\"登录已失效，请停止并返回首页重新登录\")", startLive());
    }

    @Test public void staleKeepAliveSignalsAreIgnored() throws Exception {
        // Each begin makes a new tag and only the latest is accepted; accept moves it from pending
        // to ready, and clear returns it and leaves nothing accepted.
        KeepAliveState state = new KeepAliveState();
        assertFalse(state.pending() || state.ready());
        String old = state.begin();
        String tag = state.begin();
        assertFalse(state.accept(old));
        assertTrue(state.pending());
        assertTrue(state.accept(tag));
        assertTrue(state.ready());
        assertEquals(tag, state.clear());
        assertFalse(state.accept(tag) || state.current(null));
        openLive(1);
        startLive();
        // Signals with an unknown tag change nothing, so the last script is still the start; only
        // the current tag stops the page.
        live.serviceFailed("stale");
        live.serviceEnded("stale");
        assertTrue(lastScript().startsWith("startLive({"));
        live.serviceEnded(live.foregroundTag);
        assertEquals("stopLive(\"后台发送服务已停止，请返回工具重新开始\")", lastScript());
    }

    @Test public void assetFilterServesOnlyThePageFiles() throws Exception {
        openLive(1);
        WebViewClient client = shadowOf(live.web).getWebViewClient();
        // Only the three page files are served with content; any other path, including one that
        // climbs with .., gets an empty body.
        for (String path : new String[] {"/live.html", "/live-control.js", "/livekit-client.umd.js", "/other.js", "/../live.html"}) {
            WebResourceResponse response = client.shouldInterceptRequest(live.web, request("https://appassets.androidplatform.net" + path));
            boolean served = path.matches("/(live.html|live-control.js|livekit-client.umd.js)");
            assertEquals(path, served, response.getData().available() > 0);
            if (served) assertEquals(path.endsWith(".js") ? "text/javascript" : "text/html", response.getMimeType());
        }
        // A request to another host, or over plain http, is not intercepted at all.
        assertNull(client.shouldInterceptRequest(live.web, request("https://example.com/live.html")));
        assertNull(client.shouldInterceptRequest(live.web, request("http://appassets.androidplatform.net/live.html")));
    }

    static WebResourceRequest request(String url) {
        // A bare GET for url with no headers, which is all the filter reads.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
