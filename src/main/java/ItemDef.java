/**
 * An item definition from the item data part: template id, category (the ItemType index, which is
 * also the equipment slot for categories below 16), texts, icon and the other table values.
 */
public final class ItemDef {
    public short id;
    public byte category;
    public byte sex;
    public String name;
    public String description;
    public byte level;
    public short icon;
    public short value;
    public boolean flag;

    /** Arguments in the wire order of the item data part. */
    public ItemDef(short id, byte category, byte sex, String name, String description, byte level,
            short icon, short value, boolean flag) {
        this.id = id;
        this.category = category;
        this.sex = sex;
        this.name = name;
        this.description = description;
        this.level = level;
        this.icon = icon;
        this.value = value;
        this.flag = flag;
    }
}
