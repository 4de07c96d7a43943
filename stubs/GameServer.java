/*
 * GameServer: a stand-in for the game's server, used for local runs and tests.
 * It is NOT the real server; it only speaks the wire and plays a script.
 *
 * Usage: java stubs/GameServer.java <port> [<script>]
 *
 * Wire: frame [b command][2-byte length, high byte first][payload]. The client's
 * first frame is -27 (no payload, unciphered); the answer is -27 with
 * [b n][b key x n], unciphered. Both sides chain the key (key[i+1] ^= key[i]);
 * from then on every byte written (command, both length bytes, payload) is XORed
 * with key[index], each direction keeping its own running index, wrapping.
 *
 * Prints one line per packet received: "recv <cmd>[/<sub>] len=<n> <hex>", where
 * sub is the first payload byte for commands -28/-29/-30.
 *
 * Script lines (blank lines and lines starting with # are ignored):
 *   on <cmd>[/<sub>]        following send lines answer a received packet that
 *                           matches cmd (and sub, the first payload byte, if given)
 *   send <cmd> <field>...   before any "on": sent right after the key
 * Fields: b:<byte> ub:<0..255> s:<short> us:<0..65535> i:<int> l:<long>
 *         z:<true|false|1|0> U:<text> (writeUTF; U:"text with spaces") x:<hex bytes>
 */
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.SecureRandom;
import java.util.*;

public class GameServer {
    record Rule(byte cmd, Integer sub, List<byte[]> sends) {}   // each send: [cmd][payload...]

    static final List<byte[]> initial = new ArrayList<>();
    static final List<Rule> rules = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        if (args.length < 1) { System.err.println("usage: java stubs/GameServer.java <port> [<script>]"); System.exit(2); }
        if (args.length > 1) parseScript(Files.readAllLines(Path.of(args[1])));
        ServerSocket ss = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"));
        log("listening on 127.0.0.1:" + ss.getLocalPort());
        while (true) {
            Socket s = ss.accept();
            new Thread(() -> serve(s)).start();
        }
    }

    static synchronized void log(String line) { System.out.println(line); System.out.flush(); }

    // ---- script ----
    static void parseScript(List<String> lines) {
        Rule cur = null;
        int n = 0;
        for (String raw : lines) {
            n++;
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            List<String> t = tokens(line);
            try {
                if (t.get(0).equals("on")) {
                    String[] cs = t.get(1).split("/");
                    cur = new Rule((byte) Integer.parseInt(cs[0]), cs.length > 1 ? (int) (byte) Integer.parseInt(cs[1]) : null, new ArrayList<>());
                    rules.add(cur);
                } else if (t.get(0).equals("send")) {
                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    DataOutputStream o = new DataOutputStream(bo);
                    o.writeByte(Integer.parseInt(t.get(1)));
                    for (String f : t.subList(2, t.size())) field(o, f);
                    (cur == null ? initial : cur.sends()).add(bo.toByteArray());
                } else throw new IllegalArgumentException("unknown keyword");
            } catch (Exception e) {
                throw new IllegalArgumentException("script line " + n + ": " + raw + " (" + e + ")");
            }
        }
    }

    // split on whitespace; a double-quoted part (\" and \\ escapes) may hold spaces
    static List<String> tokens(String line) {
        List<String> out = new ArrayList<>();
        StringBuilder sb = null;
        boolean q = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (!q && Character.isWhitespace(c)) { if (sb != null) { out.add(sb.toString()); sb = null; } continue; }
            if (sb == null) sb = new StringBuilder();
            if (c == '"') { q = !q; continue; }
            if (q && c == '\\' && i + 1 < line.length()) c = line.charAt(++i);
            sb.append(c);
        }
        if (sb != null) out.add(sb.toString());
        return out;
    }

    static void field(DataOutputStream o, String f) throws IOException {
        int c = f.indexOf(':');
        if (c < 0) throw new IllegalArgumentException("untyped field " + f);
        String type = f.substring(0, c), v = f.substring(c + 1);
        switch (type) {
            case "b" -> o.writeByte(Byte.parseByte(v));
            case "ub" -> { int x = Integer.parseInt(v); if (x < 0 || x > 255) throw new IllegalArgumentException(f); o.writeByte(x); }
            case "s" -> o.writeShort(Short.parseShort(v));
            case "us" -> { int x = Integer.parseInt(v); if (x < 0 || x > 65535) throw new IllegalArgumentException(f); o.writeShort(x); }
            case "i" -> o.writeInt(Integer.parseInt(v));
            case "l" -> o.writeLong(Long.parseLong(v));
            case "z" -> o.writeBoolean(switch (v) { case "true", "1" -> true; case "false", "0" -> false; default -> throw new IllegalArgumentException(f); });
            case "U" -> o.writeUTF(v);
            case "x" -> { String h = v.replaceAll("[\\s,]", ""); if (h.length() % 2 != 0) throw new IllegalArgumentException(f);
                          for (int i = 0; i < h.length(); i += 2) o.writeByte(Integer.parseInt(h.substring(i, i + 2), 16)); }
            default -> throw new IllegalArgumentException("unknown field type " + f);
        }
    }

    // ---- one client ----
    static void serve(Socket s) {
        String who = s.getRemoteSocketAddress().toString();
        log("client " + who + " connected");
        try (s) {
            new Client(s).run();
        } catch (EOFException e) {
        } catch (Exception e) {
            log("client " + who + " error: " + e);
        }
        log("client " + who + " closed");
    }

    static final class Client {
        final DataInputStream in;
        final DataOutputStream out;
        byte[] key;               // chained key, null until the key is sent
        int readIndex, writeIndex;

        Client(Socket s) throws IOException {
            in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
        }

        byte rd() throws IOException {
            byte b = in.readByte();
            if (key != null) { b ^= key[readIndex++]; if (readIndex >= key.length) readIndex = 0; }
            return b;
        }

        void wr(int v) throws IOException {
            byte b = (byte) v;
            if (key != null) { b ^= key[writeIndex++]; if (writeIndex >= key.length) writeIndex = 0; }
            out.writeByte(b);
        }

        synchronized void send(byte cmd, byte[] payload, int off) throws IOException {
            int len = payload.length - off;
            wr(cmd); wr(len >> 8); wr(len);
            for (int i = off; i < payload.length; i++) wr(payload[i]);
            out.flush();
        }

        void run() throws IOException {
            while (true) {
                byte cmd = rd();
                int len = key != null ? (rd() & 0xff) << 8 | rd() & 0xff : in.readUnsignedShort();
                byte[] data = new byte[len];
                for (int i = 0; i < len; i++) data[i] = rd();
                boolean hasSub = (cmd == -28 || cmd == -29 || cmd == -30) && len > 0;
                StringBuilder hex = new StringBuilder();
                for (byte b : data) hex.append(String.format("%02x", b));
                log("recv " + cmd + (hasSub ? "/" + data[0] : "") + " len=" + len + (len > 0 ? " " + hex : ""));
                if (cmd == -27 && key == null) { sendKey(); continue; }
                for (Rule r : rules)
                    if (r.cmd() == cmd && (r.sub() == null || len > 0 && r.sub() == data[0]))
                        for (byte[] p : r.sends()) send(p[0], p, 1);
            }
        }

        void sendKey() throws IOException {
            byte[] raw = new byte[8];
            new SecureRandom().nextBytes(raw);
            byte[] payload = new byte[raw.length + 1];
            payload[0] = (byte) raw.length;
            System.arraycopy(raw, 0, payload, 1, raw.length);
            send((byte) -27, payload, 0);                // unciphered: key still null
            for (int i = 0; i < raw.length - 1; i++) raw[i + 1] ^= raw[i];
            key = raw;
            for (byte[] p : initial) send(p[0], p, 1);
        }
    }
}
