/** A skill definition: bar slot, name, level cap, group, icon, description lines and its levels. */
public final class EntryTemplate {
    public byte slot;
    public String displayName;
    public byte maxLevel;
    public byte group;
    public short iconId;
    public String[] descriptionLines;
    public SkillLevel[] levels;
}
