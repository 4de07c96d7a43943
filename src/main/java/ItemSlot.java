/** A clan member row: rank, level, class, name, contribution and whether the member is online. */
public final class ItemSlot {
    public byte rank;
    public byte level;
    public byte job;
    public String name;
    public int contribution;
    public boolean online;

    public ItemSlot(byte rank, byte level, byte job, String name, int contribution, boolean online) {
        this.rank = rank;
        this.level = level;
        this.job = job;
        this.name = name;
        this.contribution = contribution;
        this.online = online;
    }
}
