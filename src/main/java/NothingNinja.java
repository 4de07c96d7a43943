import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: reads the server addresses from the application properties (the .jad), creates
 * the full-screen game canvas, shows the login screen and starts the game loop.
 */
public final class NothingNinja extends MIDlet {
    static NothingNinja midlet;
    /** Address of the server the client logs in to (socket://host:port). */
    static String server;
    static String bokkenServer;
    static String shurikenServer;
    static String tessenServer;
    static String localServer;

    public NothingNinja() {
        midlet = this;
    }

    protected void startApp() {
        midlet = this;
        if (Display.instance != null) {
            javax.microedition.lcdui.Display.getDisplay(this).setCurrent(Display.instance);
            return;
        }
        bokkenServer = getAppProperty("Server-Bokken");
        shurikenServer = getAppProperty("Server-Shuriken");
        tessenServer = getAppProperty("Server-Tessen");
        localServer = getAppProperty("Server-Local");
        server = bokkenServer;
        GameController.instance = new GameController();
        Connection.create().handler = GameController.instance;
        Display canvas = new Display();
        javax.microedition.lcdui.Display.getDisplay(this).setCurrent(canvas);
        setScreen(new LoginScreen());
        new Thread(canvas).start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        Display.running = false;
    }

    /** Ends the MIDlet. */
    static void exit() {
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    /** Makes s the current screen: dialogs and menus are closed, then s is initialised. */
    static void setScreen(BaseScreen s) {
        Display.clearDialogs();
        Display.closeMenus();
        Display.resetKeys();
        Display.screen = s;
        s.initScreen();
        Display.refresh();
    }

    /** Asks before opening url: the ok command (through Display's listener, id 88825) opens it. */
    static void openLink(String text, String url, Command ok, Command cancel) {
        ok.param = url;
        if (ok.label.length() == 0) {
            ok.label = "Đồng ý";
        }
        if (cancel.label.length() == 0) {
            cancel.label = "Không";
        }
        Display.dialog.show(text, ok, null, cancel);
    }
}
