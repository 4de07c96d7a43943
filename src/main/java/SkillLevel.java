/** One level of a skill: its costs, ranges and options; def is the skill it belongs to. */
public final class SkillLevel {
    public short id;
    public EntryTemplate def;
    public byte point;
    public byte level;
    public short manaCost;
    public int cooldown;
    public short rangeX;
    public short rangeY;
    public byte maxTargets;
    public LevelOption[] options;
}
