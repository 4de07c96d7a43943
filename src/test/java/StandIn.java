import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Runs the stand-in server (stubs/GameServer.java) as a child process on a free port, with a
 * script, and collects the lines it prints (one per packet received).
 */
final class StandIn {
    final Process process;
    final String address;
    final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();

    StandIn(String script) throws Exception {
        File file = File.createTempFile("standin", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), script.getBytes("UTF-8"));
        int port = freePort();
        address = "socket://127.0.0.1:" + port;
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/GameServer.java",
                String.valueOf(port), file.getPath()).redirectErrorStream(true).start();
        Thread out = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"))) {
                for (String line; (line = r.readLine()) != null;) {
                    lines.add(line);
                }
            } catch (Exception ended) {
            }
        });
        out.setDaemon(true);
        out.start();
        next("listening");
    }

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** An address where nothing listens. */
    static String deadAddress() throws Exception {
        return "socket://127.0.0.1:" + freePort();
    }

    /** The next printed line that starts with prefix (other lines are skipped), within 10 s. */
    String next(String prefix) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        for (String line; (line = lines.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null;) {
            if (line.startsWith(prefix)) {
                return line;
            }
        }
        throw new AssertionError("the stand-in printed no line starting with \"" + prefix + "\"");
    }

    /** The next n "recv" lines. */
    List<String> received(int n) throws Exception {
        List<String> got = new ArrayList<String>();
        while (got.size() < n) {
            got.add(next("recv "));
        }
        return got;
    }

    void stop() throws Exception {
        process.destroy();
        process.waitFor(5, TimeUnit.SECONDS);
    }

    /** The line the stand-in prints for a packet cmd whose payload is fields (as ClientHarness.msg writes them). */
    static String recv(int cmd, Object... fields) throws Exception {
        byte[] data = ClientHarness.msg(cmd, fields).getData();
        StringBuilder b = new StringBuilder("recv ").append(cmd);
        if ((cmd == -28 || cmd == -29 || cmd == -30) && data.length > 0) {
            b.append('/').append(data[0]);
        }
        b.append(" len=").append(data.length).append(data.length > 0 ? " " : "");
        for (byte x : data) {
            b.append(String.format("%02x", x));
        }
        return b.toString();
    }
}
