import java.util.Vector;

/** Small helpers: the debug log, absolute value and string splitting. */
final class Log {

    /** Prints one line of the client log. */
    static void log(String text) {
        System.out.println(text);
    }

    static int abs(int value) {
        return value < 0 ? -value : value;
    }

    /** Splits text at every separator, searching from index from on; keeps empty parts. */
    static String[] split(String text, String separator, int from) {
        Vector parts = new Vector();
        int at;
        while ((at = text.indexOf(separator, from)) >= 0) {
            parts.addElement(text.substring(from, at));
            from = at + separator.length();
        }
        parts.addElement(text.substring(from));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }
}
