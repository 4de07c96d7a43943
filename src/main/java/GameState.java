/** The game state under its other name: every {@code GameState.X} is the {@link GameData} member. */
final class GameState extends GameData {
}
