/** A game view (the in-game GameData extends it): the focused object and an overlay shown on top. */
class Screen extends BaseScreen {
    /** The object the player has selected, or null. */
    public Object focus;
    /** A panel drawn over the view, or null. */
    public Object overlay;

    public Screen() {
    }
}
