/** Receiver of the commands that soft keys, dialog buttons and menu items raise. */
interface ScreenListener {

    /** Runs the command with the given id; param is the value the command carries. */
    void handleCommand(int id, Object param);
}
