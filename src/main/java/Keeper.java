/**
 * Connect watchdog started by {@link ConnectTask}: if that attempt is still connecting after the
 * timeout, it is cancelled, the connection is dropped and the server-busy message is shown.
 */
final class Keeper implements Runnable {
    /** How long a connect may take, in ms. */
    static long timeout = 20000L;
    private final ConnectTask task;

    Keeper(ConnectTask task) {
        this.task = task;
    }

    public final void run() {
        try {
            Thread.sleep(timeout);
        } catch (InterruptedException e) {
        }
        Connection connection = task.connection;
        if (connection.connecting && connection.task == task) {
            Connection.cancelled = true;
            connection.disconnect();
            if (connection.handler != null) {
                GameController.showServerBusyMessage();
            }
        }
    }
}
