/*
 * Stand-in, not a streaming library: the RTMP handshake, chunk stream and AMF0 command messages,
 * just enough for RtmpPush to connect, create a stream and publish a key. A phone build gets this
 * from its streaming library, which cannot run here. The server side of the handshake lets a
 * local listener play the RTMP server.
 */
package stub.rtmp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public final class RtmpWire {
    static final int HANDSHAKE = 1536;
    final DataInputStream in;
    final OutputStream out;
    int inChunk = 128;
    final int outChunk = 128;
    /** Per chunk stream: the last header's length, type and message stream id. */
    final Map<Integer, int[]> headers = new HashMap<>();
    final Map<Integer, ByteArrayOutputStream> partial = new HashMap<>();
    /** The message stream id of the last command that receive() returned. */
    public int streamId;

    public RtmpWire(InputStream input, OutputStream output) {
        in = new DataInputStream(input);
        out = output;
    }

    static byte[] random() {
        byte[] block = new byte[HANDSHAKE];
        new Random().nextBytes(block);
        for (int i = 0; i < 8; i++) block[i] = 0;
        return block;
    }

    /** C0 and C1, then S0, S1 and S2, and C2 echoes S1. */
    public void handshakeClient() throws IOException {
        out.write(3);
        out.write(random());
        out.flush();
        if (in.readUnsignedByte() != 3) throw new IOException("RTMP版本不符");
        byte[] s1 = new byte[HANDSHAKE];
        in.readFully(s1);
        in.readFully(new byte[HANDSHAKE]);
        out.write(s1);
        out.flush();
    }

    /** S0, S1 and S2 (echoing C1) after C0 and C1, then C2. */
    public void handshakeServer() throws IOException {
        if (in.readUnsignedByte() != 3) throw new IOException("RTMP version");
        byte[] c1 = new byte[HANDSHAKE];
        in.readFully(c1);
        out.write(3);
        out.write(random());
        out.write(c1);
        out.flush();
        in.readFully(new byte[HANDSHAKE]);
    }

    /** One AMF0 command (type 20) on chunk stream 3, split into chunks of outChunk bytes. */
    public void send(int stream, Object... values) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (Object value : values) encode(body, value);
        byte[] payload = body.toByteArray();
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        message.write(3);
        message.write(new byte[] {0, 0, 0, (byte) (payload.length >> 16), (byte) (payload.length >> 8),
                (byte) payload.length, 20, (byte) stream, (byte) (stream >> 8), (byte) (stream >> 16), (byte) (stream >> 24)});
        for (int offset = 0; offset < payload.length; offset += outChunk) {
            if (offset > 0) message.write(0xC3);
            message.write(payload, offset, Math.min(outChunk, payload.length - offset));
        }
        out.write(message.toByteArray());
        out.flush();
    }

    /** The values of the next AMF0 command; a chunk size message is applied, others are passed over. */
    public List<Object> receive() throws IOException {
        while (true) {
            int first = in.readUnsignedByte();
            int format = first >> 6;
            int chunkStream = first & 0x3F;
            if (chunkStream == 0) chunkStream = 64 + in.readUnsignedByte();
            else if (chunkStream == 1) chunkStream = 64 + in.readUnsignedByte() + 256 * in.readUnsignedByte();
            int[] header = headers.computeIfAbsent(chunkStream, key -> new int[3]);
            if (format < 3) {
                int timestamp = uint(3);
                if (format < 2) {
                    header[0] = uint(3);
                    header[1] = in.readUnsignedByte();
                }
                if (format == 0) header[2] = Integer.reverseBytes(in.readInt());
                if (timestamp == 0xFFFFFF) in.readInt();
            }
            ByteArrayOutputStream body = partial.computeIfAbsent(chunkStream, key -> new ByteArrayOutputStream());
            byte[] chunk = new byte[Math.min(inChunk, header[0] - body.size())];
            in.readFully(chunk);
            body.write(chunk);
            if (body.size() < header[0]) continue;
            partial.remove(chunkStream);
            DataInputStream data = new DataInputStream(new ByteArrayInputStream(body.toByteArray()));
            if (header[1] == 1) inChunk = data.readInt() & 0x7FFFFFFF;
            if (header[1] != 20) continue;
            streamId = header[2];
            List<Object> values = new ArrayList<>();
            while (data.available() > 0) values.add(decode(data));
            return values;
        }
    }

    int uint(int bytes) throws IOException {
        int value = 0;
        for (int i = 0; i < bytes; i++) value = (value << 8) | in.readUnsignedByte();
        return value;
    }

    static void encode(ByteArrayOutputStream out, Object value) throws IOException {
        if (value == null) {
            out.write(5);
        } else if (value instanceof Number) {
            out.write(0);
            long bits = Double.doubleToLongBits(((Number) value).doubleValue());
            for (int shift = 56; shift >= 0; shift -= 8) out.write((int) (bits >> shift));
        } else if (value instanceof Boolean) {
            out.write(1);
            out.write((Boolean) value ? 1 : 0);
        } else if (value instanceof Map) {
            out.write(3);
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                name(out, entry.getKey().toString());
                encode(out, entry.getValue());
            }
            out.write(new byte[] {0, 0, 9});
        } else {
            out.write(2);
            name(out, value.toString());
        }
    }

    static void name(ByteArrayOutputStream out, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        out.write(bytes.length >> 8);
        out.write(bytes.length);
        out.write(bytes);
    }

    static Object decode(DataInputStream in) throws IOException {
        int type = in.readUnsignedByte();
        switch (type) {
            case 0: return in.readDouble();
            case 1: return in.readUnsignedByte() != 0;
            case 2: return in.readUTF();
            case 5: case 6: return null;
            case 3: case 8: {
                if (type == 8) in.readInt();
                Map<String, Object> object = new LinkedHashMap<>();
                for (String key = in.readUTF(); !key.isEmpty(); key = in.readUTF()) object.put(key, decode(in));
                in.readUnsignedByte();
                return object;
            }
            default: throw new IOException("AMF0 type " + type);
        }
    }
}
