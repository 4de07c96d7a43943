import java.util.Hashtable;

/** Images sent by the server (-28/19), keyed by the decimal text of their id. */
final class ResourceRegistry {
    static final Hashtable images = new Hashtable();

    /** Drops every registered image (a new character list starts from none). */
    static void clear() {
        images.clear();
    }
}
