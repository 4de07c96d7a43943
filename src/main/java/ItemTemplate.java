/**
 * One item definition: the constructor wraps name and description into lines at width 155, each
 * with its own font, and stores options, icon ids and price as given.
 */
public final class ItemTemplate {

    public int type;
    public short[] iconIds;
    public String[] names;
    public String descriptions[];
    public String options[];
    public short price;

    public ItemTemplate(byte type, String name, String description, String option[], short iconIds[], short price) {
		this.type = type;
		this.names = Fonts.Names.wrap(name,155);
		this.descriptions = Fonts.Descriptions.wrap(description,155);
		this.options = option;
		this.iconIds = iconIds;
		this.price = price;
    }

}
