import java.util.Hashtable;

/** All skill levels from the skill data part, by SkillLevel id. */
public final class SkillRegistry {
    private static final Hashtable levels = new Hashtable();

    private SkillRegistry() {
    }

    /** Registers level under its id, replacing an earlier one. */
    public static void add(SkillLevel level) {
        levels.put(new Short(level.id), level);
    }

    /** The skill level with this id, or null. */
    public static SkillLevel find(short id) {
        return (SkillLevel) levels.get(new Short(id));
    }
}
