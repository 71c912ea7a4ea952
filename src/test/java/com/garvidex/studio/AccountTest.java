/*
 * Drives account features through MainActivity against the platform server that Harness starts:
 * login and its errors, syncing a capture to the cloud, forwarding to other accounts and answering
 * those invitations, and the ways a session ends. Each test taps labelled buttons and fills
 * dialogs, then checks the status line and the server's maps of tokens, products, captures and
 * media.
 */
package com.garvidex.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

public class AccountTest extends Harness {
    static final byte[] VIDEO = "portrait video bytes".getBytes();

    /**
     * Clicks a button found under the item list rather than the whole screen, then waits for the
     * worker.
     */
    void rowAction(String label) throws Exception {
        click(main.list, label);
        settle();
    }

    @Test public void loginShowsAccountAndRejectsBadOriginOrPassword() throws Exception {
        tap("登录平台账号 / 切换账号");
        // A plain http origin is refused before any login request; the last field is left as it
        // is.
        fill("http://localhost:1", "studio-a", "pass-a", null);
        assertEquals("未完成：填写HTTPS平台根地址。手机原件保留。", status());
        login("studio-a", "wrong");
        assertTrue(status(), status().contains("HTTP 401"));
        assertNull(main.cloud);
        login("studio-a", "pass-a");
        assertTrue(status().startsWith("登录成功"));
        assertEquals("当前账号：演示账号A", main.accountText.getText().toString());
    }

    @Test public void syncSendsSameBytesAndSavesCloudProductOnce() throws Exception {
        login("studio-a", "pass-a");
        saveProduct();
        capture("拍摄商品照片", VIDEO, Activity.RESULT_OK);
        rowAction("同步同账号");
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(status(), status().startsWith("云端已收到，SHA-256一致"));
        JSONObject synced = item().getJSONObject("synced").getJSONObject("studio-a");
        // The server keeps exactly the bytes the camera wrote, under the id recorded in the item's
        // synced entry for studio-a.
        assertTrue(Arrays.equals(VIDEO, server.media.get(synced.getString("id"))));
        // The hash stored by the server matches LocalStore's hash of the local file.
        assertEquals(main.store.sha(Uri.parse(item().getString("uri"))), synced.getString("sha256"));
        // A second sync of the same item adds neither a second product nor a second capture on the
        // server.
        rowAction("同步同账号");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, server.products.get("studio-a").size());
        assertEquals(1, server.captures.size());
    }

    @Test public void forwardSummarisesAndRemembersRecipients() throws Exception {
        login("studio-a", "pass-a");
        capture("录制数字人人像视频", VIDEO, Activity.RESULT_OK);
        rowAction("转发到同平台账号");
        // Recipients separated by spaces each get their own line: studio-b is pending, while the
        // unknown name and the sender's own account are refused with their codes.
        fill("studio-b nobody studio-a");
        assertTrue(status(), status().contains("studio-b：pending\nnobody：未完成 UNKNOWN_ACCOUNT\nstudio-a：未完成 SELF_NOT_ALLOWED"));
        rowAction("转发到同平台账号");
        // Only the recipient that was accepted is remembered for the next forward.
        click(shadowOf(dialog()).getView(), "选择已记忆的常用账号");
        assertEquals(Arrays.asList("studio-b"), Arrays.asList(shadowOf(dialog()).getItems()));
    }

    @Test public void inboxAcceptsOrRejectsForwards() throws Exception {
        login("studio-a", "pass-a");
        capture("录制数字人人像视频", VIDEO, Activity.RESULT_OK);
        rowAction("转发到同平台账号");
        fill("studio-b, studio-c");
        login("studio-b", "pass-b");
        tap("查看转发接收邀请");
        // The first invitation is picked; the positive button accepts it, and for studio-c below
        // the neutral button refuses it.
        shadowOf(dialog()).clickOnItem(0);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(status().startsWith("已接收"));
        tap("登录平台账号 / 切换账号");
        fill(server.origin(), "studio-c", "pass-c", "246810");
        tap("查看转发接收邀请");
        shadowOf(dialog()).clickOnItem(0);
        press(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(status().startsWith("已拒绝"));
        // After one accept and one refusal, studio-b owns one copy of the capture and studio-c
        // owns none.
        long owners = server.captures.values().stream().filter(capture -> capture.optString("account").equals("studio-b")).count();
        assertEquals(1, owners);
        assertFalse(server.captures.values().stream().anyMatch(capture -> capture.optString("account").equals("studio-c")));
        tap("查看转发接收邀请");
        assertEquals("当前账号没有待接收的转发邀请", status());
    }

    @Test public void staleDeviceProofIsRenewedInlineBeforeSyncRoutes() throws Exception {
        login("studio-a", "pass-a");
        // A proof renewed 9 seconds ago is left alone, while one 11 seconds old is renewed on the
        // next call, so the age limit lies between those two.
        long recent = System.currentTimeMillis() - 9_000;
        main.cloud.deviceRenewed = recent;
        tap("查看转发接收邀请");
        assertEquals(recent, main.cloud.deviceRenewed);
        main.cloud.deviceRenewed = System.currentTimeMillis() - 11_000;
        tap("查看转发接收邀请");
        assertTrue(System.currentTimeMillis() - main.cloud.deviceRenewed < 5_000);
    }

    @Test public void revokedDeviceEndsSessionAtNextHeartbeat() throws Exception {
        login("studio-a", "pass-a");
        CloudApi cloud = main.cloud;
        // Releases the device on the server, then polls every 100 ms for up to 20 s until the
        // heartbeat flags the session as expired.
        cloud.request("/capture-sync/api/devices/release", cloud.device.proof(), cloud.token);
        long deadline = System.currentTimeMillis() + 20_000;
        while (!cloud.authenticationExpired && System.currentTimeMillis() < deadline) Thread.sleep(100);
        assertTrue(cloud.authenticationExpired);
        // Pausing and resuming lets MainActivity see the flag, drop the session and show the
        // expired text.
        controller.pause().resume();
        assertNull(main.cloud);
        assertEquals("登录已失效，请重新登录", main.accountText.getText().toString());
    }

    @Test public void endedLoginMakesNextCallExpire() throws Exception {
        login("studio-a", "pass-a");
        // Ends the token on the server, so the next call answers 401 and marks the session
        // expired.
        main.cloud.request("/api/logout", new JSONObject(), main.cloud.token);
        tap("查看转发接收邀请");
        assertTrue(status(), status().contains("HTTP 401 LOGIN_REQUIRED"));
        assertTrue(main.cloud.authenticationExpired);
        // Opening live with an expired session clears it instead of starting.
        tap("手机开播 / 接入电脑导播台");
        assertNull(main.cloud);
    }

    @Test public void finishingLogsOutAndReleasesDevice() throws Exception {
        login("studio-a", "pass-a");
        CloudApi cloud = main.cloud;
        main.finish();
        controller.pause().stop().destroy();
        // Waiting for the worker gives the logout and the device release queued during destroy
        // time to reach the server.
        main.worker.awaitTermination(10, java.util.concurrent.TimeUnit.SECONDS);
        assertFalse(server.active("studio-a", cloud.device.id, cloud.device.secret));
        assertFalse(server.tokens.containsKey(cloud.token));
    }
}
