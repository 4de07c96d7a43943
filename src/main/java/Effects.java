import java.util.Vector;

/**
 * Visual effects by id (level-up, appear/vanish, buffs...), drawn plainly: an outlined square
 * that grows and shrinks at a point or on a player, for a number of plays.
 */
public final class Effects {
    /** Frames of one play of an effect. */
    public static final int FRAMES = 8;

    /** One active effect; follows player when set. */
    static final class Effect {
        int id;
        int x;
        int y;
        Player player;
        int framesLeft;
    }

    /** Active effects (Effect). */
    public static final Vector active = new Vector();

    private Effects() {
    }

    /** Plays effect id on player (following it) n times over. */
    public static void playEffectOn(int id, Player player, int n) {
        add(id, player.x, player.y, player, n);
    }

    public static void playEffect(int id, Player player, int n) {
        playEffectOn(id, player, n);
    }

    public static void play(int id, Player player, int n) {
        playEffectOn(id, player, n);
    }

    public static void spawn(int id, Player player, int n) {
        playEffectOn(id, player, n);
    }

    /** Plays effect id at map point (x, y) n times over. */
    public static void playEffectAt(int id, int x, int y, int n) {
        add(id, x, y, null, n);
    }

    public static void spawn(int id, int x, int y, int n) {
        playEffectAt(id, x, y, n);
    }

    private static void add(int id, int x, int y, Player player, int n) {
        Effect e = new Effect();
        e.id = id;
        e.x = x;
        e.y = y;
        e.player = player;
        e.framesLeft = n * FRAMES;
        active.addElement(e);
    }

    /**
     * Draws each effect at its map point (following its player), its colour from the id and its
     * size from the frame, and counts one frame off; spent effects go.
     */
    public static void paint(Graphics g) {
        for (int i = active.size() - 1; i >= 0; i--) {
            Effect e = (Effect) active.elementAt(i);
            if (e.player != null) {
                e.x = e.player.x;
                e.y = e.player.y;
            }
            int r = 4 + e.framesLeft % FRAMES * 2;
            g.setColor((e.id * 0x3F1D57) & 0xFFFFFF);
            g.drawRect(e.x - r, e.y - r, r * 2, r * 2);
            if (--e.framesLeft <= 0) {
                active.removeElementAt(i);
            }
        }
    }
}
