/** Second name of the font holder: every FontPool.X is Fonts.X. */
final class FontPool extends Fonts {

    private FontPool() {
        super(0, 0);
    }
}
