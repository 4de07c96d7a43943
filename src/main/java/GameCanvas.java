/** Second name of the game canvas: every GameCanvas.X is Display.X. */
final class GameCanvas extends Display {
}
