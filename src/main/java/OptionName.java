/** The name of a skill option, from the skill data part. */
public final class OptionName {
    public String name;
}
