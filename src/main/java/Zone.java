/** The current map under its other name: every {@code Zone.X} is the {@link Config2} member. */
final class Zone extends Config2 {
}
