/** Second name of the font holder: every Assets.X is Fonts.X. */
final class Assets extends Fonts {

    private Assets() {
        super(0, 0);
    }
}
