/*
 * Drives PhoneRtmpActivity against an RTMP server on a local port. open() logs in, taps the
 * phone-live entry, picks the first dialog item, builds the activity from the intent the main
 * activity started, and grants camera and microphone. listen() runs a one-connection server thread
 * on RtmpWire that answers connect, createStream and publish, then completes published with
 * "streamId app key" and completes closed when the connection ends. push() fills in the address
 * and key, taps start, calls Start.settle on the activity's worker and returns the status text
 * that each test compares.
 */
package com.garvidex.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stub.rtmp.RtmpWire;

public class PhoneRtmpTest extends Harness {
    PhoneRtmpActivity rtmp;
    /** What the local RTMP server saw: the app and key published, then the end of the connection. */
    final CompletableFuture<String> published = new CompletableFuture<>();
    /**
     * Completed by the server thread when accept, a read or a write throws, which includes the
     * client closing its socket after stop.
     */
    final CompletableFuture<Boolean> closed = new CompletableFuture<>();

    void open() throws Exception {
        login("studio-a", "pass-a");
        tap("手机开播 / 接入电脑导播台");
        shadowOf(dialog()).clickOnItem(0);
        rtmp = Robolectric.buildActivity(PhoneRtmpActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    String push(String address, String key) throws Exception {
        rtmp.address.setText(address);
        rtmp.key.setText(key);
        click(rtmp.getWindow().getDecorView(), "开始推流");
        Start.settle(rtmp.worker);
        return rtmp.status.getText().toString();
    }

    /** Plays an RTMP server on a local port for one connection. */
    int listen() throws Exception {
        // Port 0 lets the system pick a free port. The socket is bound before the thread starts,
        // so a push made right after listen() finds it listening.
        ServerSocket listener = new ServerSocket(0);
        new Thread(() -> {
            // Both sockets close when the loop ends, and the loop ends only through an exception.
            try (ServerSocket server = listener; Socket socket = server.accept()) {
                RtmpWire wire = new RtmpWire(socket.getInputStream(), socket.getOutputStream());
                wire.handshakeServer();
                String app = "";
                while (true) {
                    List<Object> command = wire.receive();
                    if (command.get(0).equals("connect")) {
                        // The second value of connect is the transaction id and the third is its
                        // property object, from which the app name is kept for the publish report.
                        app = (String) ((Map<?, ?>) command.get(2)).get("app");
                        wire.send(0, "_result", 1, null, Map.of("code", "NetConnection.Connect.Success"));
                    } else if (command.get(0).equals("createStream")) {
                        // Answers createStream with stream id 7, which the client has to use as
                        // the message stream of its publish; the test expects that 7 back in
                        // published.
                        wire.send(0, "_result", command.get(1), null, 7);
                    } else if (command.get(0).equals("publish")) {
                        wire.send(wire.streamId, "onStatus", 0, null, Map.of("code", "NetStream.Publish.Start"));
                        // wire.streamId is the message stream of the publish just received, and
                        // command.get(3) is its key, so a correct client yields "7 live/room
                        // stream-key-1".
                        published.complete(wire.streamId + " " + app + " " + command.get(3));
                    }
                }
            } catch (Exception ended) {
                closed.complete(true);
            }
        }).start();
        return listener.getLocalPort();
    }

    @Test public void pushPublishesKeyAndStopEndsIt() throws Exception {
        open();
        int port = listen();
        // The address path /live/room arrives at the server as the app live/room, with the client
        // dropping the leading slash.
        assertEquals("正在推流发送：localhost", push("rtmp://localhost:" + port + "/live/room", "stream-key-1"));
        assertEquals("7 live/room stream-key-1", published.get(10, TimeUnit.SECONDS));
        click(rtmp.getWindow().getDecorView(), "停止推流");
        assertTrue(closed.get(10, TimeUnit.SECONDS));
        assertEquals("已停止推流", rtmp.status.getText().toString());
    }

    @Test public void badAddressEmptyKeyOrExpiredLoginIsRefused() throws Exception {
        open();
        assertEquals("推流地址应以 rtmp:// 或 rtmps:// 开头并包含服务器地址", push("https://localhost/live", "k"));
        assertEquals("推流地址应以 rtmp:// 或 rtmps:// 开头并包含服务器地址", push("rtmp:///live", "k"));
        assertEquals("请填写推流密钥", push("rtmps://localhost/live", " "));
        // Marks the cloud session as expired, so the start is refused with the login message even
        // though the address and key are valid.
        rtmp.cloud.authenticationExpired = true;
        assertEquals("登录已失效，请返回首页重新登录后开播", push("rtmp://localhost/live", "k"));
    }

    @Test public void refusedConnectionShowsFailure() throws Exception {
        open();
        int port;
        // Binds a socket and closes it at once to get a port that nothing listens on, so the
        // connect is refused.
        try (ServerSocket closedPort = new ServerSocket(0)) {
            port = closedPort.getLocalPort();
        }
        assertTrue(push("rtmp://localhost:" + port + "/live", "k").startsWith("推流失败：Connection refused"));
    }
}
