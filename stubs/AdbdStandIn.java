/*
 * Stand-in for the device's adbd (the Android debug bridge daemon) on 127.0.0.1:5555, as the app's
 * LocalAdb meets it on a board: written from LocalAdb's side of the adb wire protocol. It asks for
 * the AUTH token signature, takes an offered public key as the user's "allow" (remembered in
 * memory), then runs "shell:" commands its own small way: pm, appops, trap and sleep are only
 * recorded, and "CLASSPATH=... nohup app_process DIR CLASS ARGS" runs CLASS.main(ARGS) on a new
 * thread of this JVM, as app_process would in a new process.
 *
 * Run: java -cp target/classes:KOTLIN_STDLIB_JAR stubs/AdbdStandIn.java [port]
 */
package stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.crypto.Cipher;

public final class AdbdStandIn implements AutoCloseable {

    private static final int CNXN = 0x4e584e43, AUTH = 0x48545541, OPEN = 0x4e45504f,
        OKAY = 0x59414b4f, CLSE = 0x45534c43, WRTE = 0x45545257;
    private static final int TOKEN = 1, SIGNATURE = 2, RSAPUBLICKEY = 3;
    private static final byte[] SHA1_DIGEST_INFO = {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2B, 0x0E,
        0x03, 0x02, 0x1A, 0x05, 0x00, 0x04, 0x14};

    /** The keys the user allowed. */
    public final List<PublicKey> allowed = new CopyOnWriteArrayList<>();
    /** Every command run, as its words joined by spaces. */
    public final List<String> ran = new CopyOnWriteArrayList<>();

    private final ServerSocket server;
    private final ClassLoader loader = Thread.currentThread().getContextClassLoader();
    private final SecureRandom random = new SecureRandom();

    private AdbdStandIn(int port) throws IOException {
        server = new ServerSocket(port, 8, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    if (server.isClosed()) { // one that came in as it closed
                        socket.close();
                        return;
                    }
                    Thread connection = new Thread(() -> serve(socket), "adbd-connection");
                    connection.setDaemon(true);
                    connection.start();
                } catch (IOException closed) {
                    return;
                }
            }
        }, "adbd");
        accept.setDaemon(true);
        accept.start();
    }

    public static AdbdStandIn start(int port) throws IOException {
        return new AdbdStandIn(port);
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 5555;
        start(port);
        System.out.println("adbd stand-in on 127.0.0.1:" + port);
        Thread.currentThread().join();
    }

    private void serve(Socket socket) {
        try (socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            if (read(in).command != CNXN) return;
            byte[] token = token(out);
            while (true) {
                Message m = read(in);
                if (m.command != AUTH) return;
                if (m.arg0 == SIGNATURE && verifies(token, m.data)) break;
                if (m.arg0 == RSAPUBLICKEY) {
                    allowed.add(parseKey(m.data));
                    System.out.println("adbd: key allowed");
                    break;
                }
                token = token(out); // wrong or unknown signature: asks again
            }
            // The banner is only "device::". Real adbd lists device properties and features after
            // the colons, and this stub also ignores the arguments of the client's CNXN.
            write(out, CNXN, 0x01000000, 4096, "device::\0".getBytes(StandardCharsets.UTF_8));
            // Only one OPEN is served per connection, and the socket closes after the final CLSE.
            // Real adbd keeps a connection open for further streams and gives each stream its own
            // local id, instead of the fixed 1 used here.
            Message open = read(in);
            if (open.command != OPEN) return;
            String service = new String(open.data, StandardCharsets.UTF_8).replace("\0", "");
            // A service other than "shell:" still gets OKAY and an empty stream here. Real adbd
            // answers a service it cannot open with CLSE.
            String output = service.startsWith("shell:") ? shell(service.substring(6)) : "";
            write(out, OKAY, 1, open.arg0, new byte[0]);
            if (!output.isEmpty()) {
                // All output goes out in one WRTE, whatever its size. Real adbd splits stream data
                // into messages no larger than the agreed maximum payload.
                write(out, WRTE, 1, open.arg0, output.getBytes(StandardCharsets.UTF_8));
                read(in); // OKAY
            }
            write(out, CLSE, 1, open.arg0, new byte[0]);
            read(in); // CLSE
        } catch (IOException gone) {
            // the client hung up
        }
    }

    private byte[] token(OutputStream out) throws IOException {
        byte[] token = new byte[20];
        random.nextBytes(token);
        write(out, AUTH, TOKEN, 0, token);
        return token;
    }

    /** PKCS#1 v1.5 over the SHA-1 DigestInfo with the token in the digest's place, by an allowed key. */
    private boolean verifies(byte[] token, byte[] signature) {
        byte[] expected = Arrays.copyOf(SHA1_DIGEST_INFO, SHA1_DIGEST_INFO.length + token.length);
        System.arraycopy(token, 0, expected, SHA1_DIGEST_INFO.length, token.length);
        for (PublicKey key : allowed) {
            try {
                Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                rsa.init(Cipher.DECRYPT_MODE, key);
                if (Arrays.equals(rsa.doFinal(signature), expected)) return true;
            } catch (Exception bad) {
                // not this key
            }
        }
        return false;
    }

    /** adb's key: base64 of word count, n0inv, modulus and rr (little-endian), exponent. */
    private static PublicKey parseKey(byte[] data) throws IOException {
        String text = new String(data, StandardCharsets.UTF_8);
        ByteBuffer b = ByteBuffer.wrap(Base64.getDecoder().decode(text.split("[ \0]")[0]))
            .order(ByteOrder.LITTLE_ENDIAN);
        int words = b.getInt();
        b.getInt(); // n0inv
        byte[] modulus = new byte[words * 4];
        b.get(modulus);
        b.position(b.position() + words * 4); // rr
        int exponent = b.getInt();
        for (int i = 0; i < modulus.length / 2; i++) {
            byte t = modulus[i];
            modulus[i] = modulus[modulus.length - 1 - i];
            modulus[modulus.length - 1 - i] = t;
        }
        try {
            return KeyFactory.getInstance("RSA").generatePublic(
                new RSAPublicKeySpec(new BigInteger(1, modulus), BigInteger.valueOf(exponent)));
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** Runs the commands of a shell line; returns what they print. */
    private String shell(String line) {
        StringBuilder output = new StringBuilder();
        for (List<String> words : parse(line)) {
            words.removeIf(w -> w.matches("\\d*>.*")); // redirections
            while (!words.isEmpty() && words.get(0).matches("[A-Za-z_][A-Za-z0-9_]*=.*")) words.remove(0);
            if (!words.isEmpty() && words.get(0).equals("nohup")) words.remove(0);
            if (words.isEmpty()) continue;
            String command = String.join(" ", words);
            System.out.println("adbd shell: " + command);
            ran.add(command);
            switch (words.get(0)) {
                case "pm": case "appops": case "trap": case "sleep": break;
                case "app_process": appProcess(words.subList(2, words.size())); break;
                default: output.append(words.get(0)).append(": not found\n");
            }
        }
        return output.toString();
    }

    /** CLASS ARGS...: CLASS.main(ARGS) on its own thread. */
    private void appProcess(List<String> words) {
        String[] args = words.subList(1, words.size()).toArray(new String[0]);
        Thread process = new Thread(() -> {
            try {
                Class.forName(words.get(0), true, loader).getMethod("main", String[].class)
                    .invoke(null, (Object) args);
            } catch (Exception e) {
                System.out.println("app_process: " + e);
            }
        }, "app_process " + words.get(0));
        process.setDaemon(true);
        process.start();
    }

    /** Words of each command: single quotes, the \' escape, ';' and '&' (not in ">&") end one. */
    private static List<List<String>> parse(String line) {
        List<List<String>> commands = new ArrayList<>();
        List<String> words = new ArrayList<>();
        StringBuilder word = null;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            boolean ends = c == ';' || (c == '&' && (word == null || word.charAt(word.length() - 1) != '>'));
            if (c == ' ' || ends) {
                if (word != null) words.add(word.toString());
                word = null;
                if (ends && !words.isEmpty()) {
                    commands.add(words);
                    words = new ArrayList<>();
                }
                continue;
            }
            if (word == null) word = new StringBuilder();
            if (c == '\'') {
                int end = line.indexOf('\'', i + 1);
                word.append(line, i + 1, end);
                i = end;
            } else if (c == '\\' && i + 1 < line.length()) {
                word.append(line.charAt(++i));
            } else {
                word.append(c);
            }
        }
        if (word != null) words.add(word.toString());
        if (!words.isEmpty()) commands.add(words);
        return commands;
    }

    private static final class Message {
        final int command, arg0;
        final byte[] data;

        Message(int command, int arg0, byte[] data) {
            this.command = command;
            this.arg0 = arg0;
            this.data = data;
        }
    }

    private static Message read(DataInputStream in) throws IOException {
        byte[] header = new byte[24];
        in.readFully(header);
        ByteBuffer b = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        // The magic word and the checksum are never checked here. Real adbd drops a message whose
        // magic is not the bitwise complement of its command.
        int command = b.getInt(), arg0 = b.getInt();
        b.getInt(); // arg1
        byte[] data = new byte[b.getInt()];
        in.readFully(data);
        return new Message(command, arg0, data);
    }

    private static void write(OutputStream out, int command, int arg0, int arg1, byte[] data)
            throws IOException {
        int checksum = 0;
        for (byte x : data) checksum += x & 0xFF;
        out.write(ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN).putInt(command).putInt(arg0)
            .putInt(arg1).putInt(data.length).putInt(checksum).putInt(~command).array());
        out.write(data);
        out.flush();
    }
}
