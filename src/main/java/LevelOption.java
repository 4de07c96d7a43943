/** One option of a skill level: a value and the option name it applies to. */
public final class LevelOption {
    public short param;
    public OptionName template;
}
