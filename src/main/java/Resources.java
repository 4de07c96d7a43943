import java.util.Hashtable;

/** The asset blobs of the "data" part (nj_arrow, nj_effect, nj_image, nj_part, nj_skill), by name. */
final class Resources {
    static final Hashtable blobs = new Hashtable();

    static void put(String name, byte[] blob) {
        blobs.put(name, blob);
    }
}
