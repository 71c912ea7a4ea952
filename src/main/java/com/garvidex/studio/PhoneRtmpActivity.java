/*
 * Runs the phone-only live screen: the user enters an RTMP or RTMPS push address and a stream key,
 * and the push runs on one worker thread while the status line follows it. The signed-in session
 * arrives through handoff, as for LiveActivity, and an expired login refuses to start.
 */
package com.garvidex.studio;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import stub.rtmp.RtmpPush;

/**
 * Keeps the display awake for as long as this screen is shown, whether a push is running or not.
 */
public final class PhoneRtmpActivity extends Activity {
    /**
     * Consumed once in onCreate and cleared; without it the activity finishes at once.
     */
    static CloudApi handoff;
    /**
     * The session taken over from handoff; begin checks its authenticationExpired flag before
     * every start.
     */
    CloudApi cloud;
    EditText address;
    EditText key;
    TextView status;
    /** The push in progress; callbacks from an older push are ignored. */
    RtmpPush push;
    /**
     * A single thread, so each start call runs off the UI thread and queues behind the one before
     * it; onDestroy shuts it down.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor();

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // Reading and clearing happen together, so a second instance opened without a fresh
        // handoff gets null and closes instead of reusing this session.
        cloud = handoff;
        handoff = null;
        if (cloud == null) { finish(); return; }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(20, 25, 20, 35);
        root.setBackgroundColor(Color.rgb(13, 24, 38));
        setContentView(root);
        status = new TextView(this);
        status.setTextColor(Color.WHITE);
        status.setTextSize(15);
        status.setText("填写推流地址和推流密钥后开始");
        // Views are appended in call order, so the screen reads address, key, start, stop, then
        // the status line.
        address = field(root, "推流地址 rtmp:// 或 rtmps://");
        key = field(root, "推流密钥");
        key.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        button(root, "开始推流", this::begin);
        button(root, "停止推流", () -> end("已停止推流"));
        root.addView(status);
    }

    /**
     * Makes a single-line field with white text and a light grey hint, and appends it to parent.
     */
    EditText field(LinearLayout parent, String hint) {
        EditText edit = new EditText(this);
        edit.setHint(hint);
        edit.setTextColor(Color.WHITE);
        edit.setHintTextColor(Color.LTGRAY);
        edit.setSingleLine(true);
        parent.addView(edit);
        return edit;
    }

    void button(LinearLayout parent, String label, Runnable action) {
        Button control = new Button(this);
        control.setText(label);
        control.setOnClickListener(view -> action.run());
        parent.addView(control, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    void begin() {
        if (cloud.authenticationExpired) { status.setText("登录已失效，请返回首页重新登录后开播"); return; }
        if (push != null) { status.setText("正在推流，请先停止后重试"); return; }
        String target = address.getText().toString().trim();
        String streamKey = key.getText().toString().trim();
        Uri uri = Uri.parse(target);
        if (!("rtmp".equals(uri.getScheme()) || "rtmps".equals(uri.getScheme())) || TextUtils.isEmpty(uri.getHost())) {
            status.setText("推流地址应以 rtmp:// 或 rtmps:// 开头并包含服务器地址");
            return;
        }
        if (streamKey.isEmpty()) { status.setText("请填写推流密钥"); return; }
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            status.setText("请允许相机和麦克风后开始推流");
            // Request code 91 is matched in onRequestPermissionsResult, which calls begin again
            // once both permissions are granted.
            requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, 91);
            return;
        }
        status.setText("正在连接推流服务器…");
        // The one-slot array lets the listener refer to the push it belongs to. Each callback
        // compares that push with the current one and drops itself if the push was stopped or
        // replaced.
        RtmpPush[] self = new RtmpPush[1];
        self[0] = new RtmpPush(new RtmpPush.Listener() {
            @Override public void connected() {
                // Posted to the UI thread, where push and status are read and written.
                runOnUiThread(() -> { if (push == self[0]) status.setText("正在推流发送：" + uri.getHost()); });
            }

            @Override public void failed(String reason) {
                runOnUiThread(() -> {
                    if (push != self[0]) return;
                    // Clearing push lets the next tap on start begin a new push.
                    push = null;
                    status.setText("推流失败：" + reason);
                });
            }
        });
        // Set before the task is queued, so a second tap is refused even before connected arrives.
        push = self[0];
        worker.execute(() -> self[0].start(target, streamKey));
    }

    /**
     * Clears push before stopping, so callbacks still queued for the old push see a mismatch and
     * change nothing. status is null when onCreate returned early without a session.
     */
    void end(String text) {
        RtmpPush current = push;
        push = null;
        if (current != null) current.stop();
        if (status != null) status.setText(text);
    }

    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        if (request != 91) return;
        for (int result : results) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                status.setText("相机或麦克风未获授权，未开始推流");
                return;
            }
        }
        // An empty results array, as when the request is cancelled, starts nothing; otherwise
        // begin runs every check again.
        if (results.length > 0) begin();
    }

    @Override protected void onDestroy() {
        end("已停止推流");
        worker.shutdownNow();
        super.onDestroy();
    }
}
