/*
 * Stand-in for a phone streaming library's RTMP/RTMPS publisher, which needs a real camera,
 * encoders and transport that cannot run here. It opens the connection (TLS for rtmps), does the
 * handshake, connect, createStream and publish of the stream key, reports connected or the
 * failure, and closes on stop. It sends no media.
 */
package stub.rtmp;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class RtmpPush {
    public interface Listener {
        void connected();

        void failed(String reason);
    }

    final Listener listener;
    volatile Socket socket;
    volatile boolean stopped;

    public RtmpPush(Listener listener) {
        this.listener = listener;
    }

    /** Blocks until the server has started the publish, or reports why it did not. */
    public void start(String address, String key) {
        try {
            URI uri = new URI(address);
            boolean secure = "rtmps".equals(uri.getScheme());
            int port = uri.getPort() > 0 ? uri.getPort() : secure ? 443 : 1935;
            Socket connection = secure ? SSLSocketFactory.getDefault().createSocket() : new Socket();
            if (secure) {
                SSLParameters parameters = ((SSLSocket) connection).getSSLParameters();
                parameters.setEndpointIdentificationAlgorithm("HTTPS");
                ((SSLSocket) connection).setSSLParameters(parameters);
            }
            socket = connection;
            if (stopped) connection.close();
            connection.connect(new InetSocketAddress(uri.getHost(), port), 10_000);
            connection.setSoTimeout(10_000);
            RtmpWire wire = new RtmpWire(connection.getInputStream(), connection.getOutputStream());
            wire.handshakeClient();
            String app = uri.getPath() == null ? "" : uri.getPath().replaceFirst("^/", "");
            Map<String, Object> properties = new LinkedHashMap<>();
            properties.put("app", app);
            properties.put("type", "nonprivate");
            properties.put("flashVer", "FMLE/3.0");
            properties.put("tcUrl", address);
            wire.send(0, "connect", 1, properties);
            result(wire, 1);
            wire.send(0, "createStream", 2, null);
            int stream = ((Number) result(wire, 2).get(3)).intValue();
            wire.send(stream, "publish", 0, null, key, "live");
            while (true) {
                List<Object> status = wire.receive();
                if (!"onStatus".equals(status.get(0))) continue;
                Map<?, ?> info = (Map<?, ?>) status.get(3);
                if (!"NetStream.Publish.Start".equals(info.get("code"))) throw new IOException(String.valueOf(info.get("code")));
                listener.connected();
                return;
            }
        } catch (Exception error) {
            stop();
            listener.failed(error.getMessage() == null ? error.toString() : error.getMessage());
        }
    }

    /** Reads until the _result or _error of this transaction. */
    static List<Object> result(RtmpWire wire, int transaction) throws IOException {
        while (true) {
            List<Object> values = wire.receive();
            if (values.size() < 2 || !(values.get(1) instanceof Number)
                    || ((Number) values.get(1)).intValue() != transaction) continue;
            if ("_result".equals(values.get(0))) return values;
            if ("_error".equals(values.get(0))) {
                Object info = values.size() > 3 ? values.get(3) : null;
                throw new IOException(info instanceof Map ? String.valueOf(((Map<?, ?>) info).get("code")) : "_error");
            }
        }
    }

    public void stop() {
        stopped = true;
        Socket connection = socket;
        try {
            if (connection != null) connection.close();
        } catch (IOException ignored) {
        }
    }
}
