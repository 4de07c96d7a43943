/** Second name of the font holder: every GameFont.X is Fonts.X. */
final class GameFont extends Fonts {

    private GameFont() {
        super(0, 0);
    }
}
