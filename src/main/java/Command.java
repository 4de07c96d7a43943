import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

/**
 * A UI command (label, listener, id, param) raised by soft keys, dialog buttons and menus;
 * also the client's settings and cache store on RMS, one record store per key.
 */
final class Command {
    String label;
    ScreenListener listener;
    int id;
    Object param;

    Command(String label, ScreenListener listener, int id, Object param) {
        this.label = label;
        this.listener = listener;
        this.id = id;
        this.param = param;
    }

    /** Hands the command to its listener. */
    void fire() {
        if (listener != null) {
            listener.handleCommand(id, param);
        }
    }

    /** The bytes stored under key, or null when nothing is stored. */
    static byte[] load(String key) {
        try {
            RecordStore store = RecordStore.openRecordStore(key, false);
            try {
                return store.getNumRecords() > 0 ? store.getRecord(1) : null;
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** Stores data under key, replacing what was there. */
    static void store(String key, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(key, true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            Log.log("store " + key + ": " + e);
        }
    }

    /** The int stored under key, or -1 when none is. */
    static int readInt(String key) {
        byte[] data = load(key);
        try {
            return data == null ? -1 : new DataInputStream(new ByteArrayInputStream(data)).readInt();
        } catch (IOException e) {
            return -1;
        }
    }

    static int checkName(String key) {
        return readInt(key);
    }

    static void writeInt(String key, int value) {
        store(key, new byte[] {(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value});
    }

    /** The text stored under key, or "" when none is. */
    static String readString(String key) {
        byte[] data = load(key);
        try {
            return data == null ? "" : new DataInputStream(new ByteArrayInputStream(data)).readUTF();
        } catch (IOException e) {
            return "";
        }
    }

    static void writeString(String key, String value) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            new DataOutputStream(bytes).writeUTF(value);
            store(key, bytes.toByteArray());
        } catch (IOException e) {
            Log.log("store " + key + ": " + e);
        }
    }
}
