import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless mode (memory record store), as the README's run
 * does, and drives it: keys and taps go through the canvas, server messages through
 * GameController's own dispatch.
 */
abstract class ClientHarness {
    /** A local socket the server addresses point at, so connects stay on this machine. */
    static ServerSocket peer;

    static void startClient() throws Exception {
        Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320",
                "NothingNinja", "--propertiesjad", "src/main/jad/NothingNinja.jad"});
        waitFor(new Cond() { public boolean ok() { return Display.screen != null; } });
        peer = new ServerSocket(0);
        String local = "socket://127.0.0.1:" + peer.getLocalPort();
        NothingNinja.server = NothingNinja.bokkenServer = NothingNinja.shurikenServer = local;
        NothingNinja.tessenServer = NothingNinja.localServer = local;
    }

    /** A fresh login screen on a keypad phone, with no dialog or menu open. */
    static LoginScreen freshLoginScreen() throws Exception {
        Display.touchEnabled = false;
        NothingNinja.setScreen(new LoginScreen());
        Display.clearDialogs();
        Thread.sleep(150);
        return (LoginScreen) Display.screen;
    }

    interface Cond {
        boolean ok() throws Exception;
    }

    static void waitFor(Cond c) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!c.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(20);
        }
    }

    /** A key press through the canvas, then two frames of the game loop. */
    static void key(int code) throws Exception {
        Display.instance.keyPressed(code);
        Thread.sleep(150);
    }

    static void type(String text) throws Exception {
        for (int i = 0; i < text.length(); i++) {
            Display.instance.keyPressed(text.charAt(i));
        }
    }

    static void tap(int x, int y) throws Exception {
        Display.instance.pointerPressed(x, y);
        Thread.sleep(150);
    }

    static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static void setField(Object owner, String name, Object value) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }

    /** The text of the active dialog, its lines joined by spaces. */
    static String dialogText() {
        if (Display.activeDialog == null) {
            return null;
        }
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < Display.activeDialog.lines.length; i++) {
            b.append(i > 0 ? " " : "").append(Display.activeDialog.lines[i]);
        }
        return b.toString();
    }

    /** The texts the in-game screen draws in one paint, in order. */
    static java.util.Vector drawn() {
        final java.util.Vector texts = new java.util.Vector();
        GameData.current().paint(new Graphics(new javax.microedition.lcdui.Graphics() {
            public void drawString(String text, int x, int y, int anchor) {
                texts.addElement(text);
            }

            public void setColor(int rgb) {
            }

            public void setFont(javax.microedition.lcdui.Font font) {
            }

            public void fillRect(int x, int y, int w, int h) {
            }

            public void drawRect(int x, int y, int w, int h) {
            }
        }));
        return texts;
    }

    /** Builds a server message: fields are written in order (Byte, Short, Integer, Long, Boolean, String as UTF, byte[] raw). */
    static Packet msg(int command, Object... fields) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (Object f : fields) {
            if (f instanceof Byte) {
                out.writeByte((Byte) f);
            } else if (f instanceof Short) {
                out.writeShort((Short) f);
            } else if (f instanceof Integer) {
                out.writeInt((Integer) f);
            } else if (f instanceof Long) {
                out.writeLong((Long) f);
            } else if (f instanceof Boolean) {
                out.writeBoolean((Boolean) f);
            } else if (f instanceof String) {
                out.writeUTF((String) f);
            } else {
                out.write((byte[]) f);
            }
        }
        return new Packet((byte) command, bytes.toByteArray());
    }

    /** The fields in order, with nested Object[] groups spread out (for msg). */
    static Object[] flat(Object... parts) {
        java.util.Vector all = new java.util.Vector();
        for (Object p : parts) {
            if (p instanceof Object[]) {
                for (Object q : flat((Object[]) p)) {
                    all.addElement(q);
                }
            } else {
                all.addElement(p);
            }
        }
        return all.toArray();
    }

    /** Hands a server message to the program's handler, as the connection's reader does. */
    static void receive(Packet p) {
        Connection.create().handler.handleMessage(p);
    }
}
