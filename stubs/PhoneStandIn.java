package stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Stands in for the phone app that casts its screen to the board's wall of phones (the board
 * listens on port 47240). It connects, says hello with a name (and a key kept across reconnects),
 * and once admitted (W 0) sends its size (S 1280x720), a few H.264 access units it encodes itself
 * (SPS, PPS and a grey IDR, then skipped P frames), a still picture it draws (a solid colour PNG
 * with its name), M 1 and a tone as 48 kHz stereo PCM. It prints every W, C and T it receives.
 *
 * Each message, both ways, is a type byte, a 4-byte big-endian length and the payload.
 *
 * Run: java stubs/PhoneStandIn.java HOST PORT NAME [KEY]
 * In tests: PhoneStandIn.connect(host, port, name, key), then received() / await(prefix, ms).
 */
public final class PhoneStandIn {
    static final int WIDTH = 1280, HEIGHT = 720;

    private final String name;
    private final Socket socket;
    private final DataOutputStream out;
    private final List<String> received = new ArrayList<>();
    private volatile boolean ended;

    private PhoneStandIn(String host, int port, String name, String key) throws IOException {
        this.name = name;
        socket = new Socket(host, port);
        out = new DataOutputStream(socket.getOutputStream());
        send('H', (key == null ? name : name + "\n" + key).getBytes(StandardCharsets.UTF_8));
        Thread reader = new Thread(this::read, "phone-" + name);
        reader.setDaemon(true);
        reader.start();
    }

    public static PhoneStandIn connect(String host, int port, String name, String key) throws IOException {
        return new PhoneStandIn(host, port, name, key);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: java stubs/PhoneStandIn.java HOST PORT NAME [KEY]");
            System.exit(2);
        }
        PhoneStandIn phone = connect(args[0], Integer.parseInt(args[1]), args[2], args.length > 3 ? args[3] : null);
        // Stays until the board closes the connection.
        while (!phone.ended) Thread.sleep(200);
        System.out.println(phone.name + ": closed by the board");
    }

    /** One message to the board. */
    public void send(char type, byte[] payload) throws IOException {
        synchronized (out) {
            out.writeByte(type);
            out.writeInt(payload.length);
            out.write(payload);
            out.flush();
        }
    }

    /** What the board has sent so far, as "W 0", "C 960 30 1 1", "T 0 1 0 32767 32767". */
    public List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** The last message received that starts with [prefix], waiting at most [ms]; null if none came. */
    public String await(String prefix, long ms) throws InterruptedException {
        long until = System.currentTimeMillis() + ms;
        synchronized (received) {
            while (true) {
                for (int i = received.size() - 1; i >= 0; i--) {
                    if (received.get(i).startsWith(prefix)) return received.get(i);
                }
                long left = until - System.currentTimeMillis();
                if (left <= 0) return null;
                received.wait(left);
            }
        }
    }

    /** Whether the board has closed the connection. */
    public boolean ended() {
        return ended;
    }

    public void close() throws IOException {
        socket.close();
    }

    private void read() {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                int type = in.read();
                if (type < 0) break;
                byte[] payload = new byte[in.readInt()];
                in.readFully(payload);
                ByteBuffer b = ByteBuffer.wrap(payload);
                StringBuilder line = new StringBuilder().append((char) type);
                if (type == 'W') {
                    line.append(' ').append(b.get());
                } else if (type == 'C') {
                    line.append(' ').append(b.getInt()).append(' ').append(b.getInt())
                        .append(' ').append(b.get()).append(' ').append(b.get());
                } else if (type == 'T') {
                    line.append(' ').append(b.get());
                    int count = b.get();
                    line.append(' ').append(count);
                    for (int i = 0; i < count; i++) {
                        line.append(' ').append(b.get()).append(' ').append(b.getShort() & 0xFFFF)
                            .append(' ').append(b.getShort() & 0xFFFF);
                    }
                }
                System.out.println(name + " <- " + line);
                synchronized (received) {
                    received.add(line.toString());
                    received.notifyAll();
                }
                if (type == 'W' && payload[0] == 0) cast();
            }
        } catch (IOException e) {
            // The board closed the connection.
        } finally {
            ended = true;
            synchronized (received) {
                received.notifyAll();
            }
        }
    }

    /** What a phone sends once admitted. */
    private void cast() throws IOException {
        send('S', ByteBuffer.allocate(8).putInt(WIDTH).putInt(HEIGHT).array());
        send('V', concat(nal(0x67, sps()), nal(0x68, pps()), nal(0x65, idr())));
        for (int frame = 1; frame <= 3; frame++) send('V', nal(0x41, skipped(frame)));
        send('P', picture());
        send('M', new byte[] {1});
        // 100 ms of a 440 Hz tone, in pieces of 20 ms.
        for (int piece = 0; piece < 5; piece++) {
            ByteBuffer pcm = ByteBuffer.allocate(960 * 4).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < 960; i++) {
                short s = (short) (3000 * Math.sin(2 * Math.PI * 440 * (piece * 960 + i) / 48000.0));
                pcm.putShort(s).putShort(s);
            }
            send('A', pcm.array());
        }
    }

    /** A solid colour PNG with the name written on it. */
    private byte[] picture() throws IOException {
        System.setProperty("java.awt.headless", "true");
        BufferedImage image = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((name.hashCode() & 0xFF) / 255f, 0.6f, 0.8f));
        g.fillRect(0, 0, 320, 180);
        g.setColor(Color.WHITE);
        g.drawString(name, 16, 96);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    // H.264 baseline, 1280x720 in 80x45 macroblocks, CAVLC, pic_order_cnt_type 2.

    private static byte[] sps() {
        Bits b = new Bits();
        b.u(8, 66).u(8, 0xC0).u(8, 31);      // profile baseline, constraints, level 3.1
        b.ue(0).ue(0).ue(2).ue(1).u(1, 0);   // sps id, log2_max_frame_num-4, poc type, refs, gaps
        b.ue(WIDTH / 16 - 1).ue(HEIGHT / 16 - 1);
        b.u(1, 1).u(1, 1).u(1, 0).u(1, 0);   // frame_mbs_only, direct_8x8, no cropping, no VUI
        return b.trailing();
    }

    private static byte[] pps() {
        Bits b = new Bits();
        b.ue(0).ue(0).u(1, 0).u(1, 0).ue(0);   // ids, CAVLC, no field order, one slice group
        b.ue(0).ue(0).u(1, 0).u(2, 0);         // ref idx defaults, no weighted prediction
        b.se(0).se(0).se(0);                   // QP 26, QS 26, chroma offset
        b.u(1, 0).u(1, 0).u(1, 0);             // no deblocking control, no constrained intra, no redundant
        return b.trailing();
    }

    /** An IDR slice of I_16x16 DC macroblocks with no residual: a flat grey frame. */
    private static byte[] idr() {
        Bits b = new Bits();
        b.ue(0).ue(7).ue(0).u(4, 0).ue(0);   // first mb, I slice, pps, frame_num, idr_pic_id
        b.u(1, 0).u(1, 0).se(0);             // dec_ref_pic_marking, slice_qp_delta
        for (int mb = 0; mb < WIDTH / 16 * (HEIGHT / 16); mb++) {
            // I_16x16_2_0_0, chroma DC, qp delta 0, luma DC coeff_token "no coefficients"
            b.ue(3).ue(0).se(0).u(1, 1);
        }
        return b.trailing();
    }

    /** A P slice whose macroblocks are all skipped: the previous frame again. */
    private static byte[] skipped(int frame) {
        Bits b = new Bits();
        b.ue(0).ue(5).ue(0).u(4, frame % 16);   // first mb, P slice, pps, frame_num
        b.u(1, 0).u(1, 0).u(1, 0).se(0);        // no override, no list change, no marking, qp delta
        b.ue(WIDTH / 16 * (HEIGHT / 16));       // mb_skip_run over the whole frame
        return b.trailing();
    }

    /** A NAL unit behind a four-byte start code, with emulation prevention. */
    private static byte[] nal(int header, byte[] rbsp) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(0); o.write(0); o.write(0); o.write(1); o.write(header);
        int zeros = 0;
        for (byte x : rbsp) {
            if (zeros >= 2 && (x & 0xFF) <= 3) { o.write(3); zeros = 0; }
            o.write(x);
            zeros = x == 0 ? zeros + 1 : 0;
        }
        return o.toByteArray();
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] p : parts) o.write(p, 0, p.length);
        return o.toByteArray();
    }

    /** An RBSP written bit by bit. */
    private static final class Bits {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private int current, count;

        Bits u(int n, int value) {
            for (int i = n - 1; i >= 0; i--) {
                current = (current << 1) | ((value >> i) & 1);
                if (++count == 8) { bytes.write(current); current = 0; count = 0; }
            }
            return this;
        }

        /** Unsigned Exp-Golomb. */
        Bits ue(int value) {
            int v = value + 1, len = 32 - Integer.numberOfLeadingZeros(v);
            return u(len - 1, 0).u(len, v);
        }

        /** Signed Exp-Golomb. */
        Bits se(int value) {
            return ue(value <= 0 ? -2 * value : 2 * value - 1);
        }

        /** The stop bit and the zeros up to a byte. */
        byte[] trailing() {
            u(1, 1);
            while (count != 0) u(1, 0);
            return bytes.toByteArray();
        }
    }
}
