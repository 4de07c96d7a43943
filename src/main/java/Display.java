import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * The game canvas (full screen) and game loop: holds the screen metrics, the current screen,
 * the dialogs and pop-up menu drawn over it, key and pointer state, and the command listener
 * for the dialog ids raised across the client. Events go to the top-most of menu, dialog,
 * dialog screen, else to the screen; the loop runs update + handleInput about every 60 ms.
 */
final class Display extends Canvas implements Runnable, ScreenListener {
    static Display instance;
    /** The canvas as a repaint target. */
    static Display panel;
    /** The command listener for the shared dialog ids (the canvas itself). */
    static ScreenListener listener;
    static ScreenListener screenListener;
    static int screenWidth = 240;
    static int screenHeight = 320;
    static int centerX = 120;
    /** Vertical middle of the screen: the login form is laid out around it. */
    static int bottomY = 160;
    static int frameCount;
    static boolean touchEnabled;
    static boolean usingGprs;
    /** A zone load is in progress (set when -24 arrives). */
    static boolean loading;
    /** The map is being replaced. */
    static boolean busy;
    /** A repaint was requested and has not happened yet. */
    static boolean dirty;
    /** Menus wrap around at their ends (and list cursors start on no entry). */
    static boolean menuWrap;
    /** Milliseconds during which the screen's input is not polled. */
    static int pollDelay;
    /** Keys pressed since the screen last polled, by keypad digit: 2 up, 8 down, 4 left, 6 right, 5 fire. */
    static boolean[] keyPressed = new boolean[10];
    static boolean pointerPressed;
    static int pointerX;
    static int pointerY;
    /** Key codes received during the current frame. */
    static final Vector pendingEvents = new Vector();
    static BaseScreen screen;
    /** The modal dialog on top, or null. */
    static Dialog activeDialog;
    /** A dialog shown as a screen of its own (under activeDialog), or null. */
    static Dialog activeScreen;
    /** Confirm dialog (up to three buttons). */
    static final Dialog dialog = new Dialog();
    /** Message and wait box. */
    static final Dialog dialogBox = new Dialog();
    static final Dialog dialogs = dialogBox;
    static ItemList itemList = new ItemList();
    /** Theme of the backdrop (0..8). */
    static int platform;
    /** The last debug trace step. */
    static String stage;
    static boolean running;
    private static final int[] THEMES = {0x3060A0, 0x308050, 0x905030, 0x703090, 0x207080, 0x808030, 0x903050, 0x406090, 0x607060};
    private final Graphics graphics = new Graphics(null);

    Display() {
        setFullScreenMode(true);
        instance = panel = this;
        listener = screenListener = this;
        touchEnabled = hasPointerEvents();
        refreshLayout();
    }

    static Display getInstance() {
        return instance;
    }

    /** Records the step the client is at (debug trace). */
    static void trace(String step, int level) {
        stage = step;
    }

    static void logStep(String step, int level) {
        trace(step, level);
    }

    static void logStage(String step, int level) {
        trace(step, level);
    }

    /** Re-reads the canvas size into the metrics. */
    static void refreshLayout() {
        if (instance != null) {
            screenWidth = instance.getWidth();
            screenHeight = instance.getHeight();
        }
        centerX = screenWidth / 2;
        bottomY = screenHeight / 2;
        refresh();
    }

    /** Asks for a repaint. */
    static void refresh() {
        dirty = true;
        if (instance != null) {
            instance.repaint();
        }
    }

    static void refreshHud() {
        refresh();
    }

    static void flush() {
        refresh();
    }

    static void present() {
        refresh();
    }

    static void clearBuffer() {
        resetKeys();
    }

    static void resetKeys() {
        for (int i = 0; i < keyPressed.length; i++) {
            keyPressed[i] = false;
        }
    }

    /** True when the last pointer position lies in the rectangle. */
    static boolean pointerInRect(int x, int y, int w, int h) {
        return pointerX >= x && pointerX < x + w && pointerY >= y && pointerY < y + h;
    }

    /** A message with an OK button raising id (through listener). */
    static void showMessage(String text, int id) {
        dialogBox.show(text, new Command("OK", listener, id, null), 0);
    }

    /** A message whose OK closes it. */
    static void showMessage(String text) {
        showMessage(text, 8882);
    }

    /** A wait box without buttons, until clearWait or another box replaces it. */
    static void showWait(String text) {
        dialogBox.show(text, null, 0);
    }

    static void showWait(String text, int id) {
        showMessage(text, id);
    }

    static void clearWait() {
        dialogBox.close();
    }

    /** A yes/no question: "Đồng ý" raises okId with okParam, "Không" cancelId with cancelParam. */
    static void showDialog(String text, int okId, Object okParam, int cancelId, Object cancelParam) {
        dialog.show(text, new Command("Đồng ý", listener, okId, okParam), null, new Command("Không", listener, cancelId, cancelParam));
    }

    static void showBubble(String text, int okId, Object okParam, int cancelId, Object cancelParam) {
        showDialog(text, okId, okParam, cancelId, cancelParam);
    }

    /** A titled notice with accept and cancel buttons (both close it). */
    void showNotice(String title, String body, String acceptText, String cancelText) {
        dialog.show(body, new Command(acceptText, listener, 8882, null), null, new Command(cancelText, listener, 8882, null));
        dialog.title = title;
    }

    /** A titled notice with a price line. */
    void showNotice(String title, String body, int price, String acceptText, String cancelText) {
        showNotice(title, body + "\n" + price, acceptText, cancelText);
    }

    static void closeMenus() {
        itemList.visible = false;
    }

    static void hideMenus() {
        closeMenus();
    }

    /** Closes the dialog and the dialog screen. */
    static void clearDialogs() {
        activeDialog = null;
        activeScreen = null;
        refresh();
    }

    static void closeDialog() {
        clearDialogs();
    }

    /** (Re)opens the connection to the chosen server. */
    static void reconnect() {
        Connection.create().connect(NothingNinja.server);
    }

    /** Calling the hotline: the client knows no hotline number, so there is nothing to dial. */
    static void callHotline() {
    }

    /** Loads an image resource; null when it is missing. */
    static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            return null;
        }
    }

    /** Picks the backdrop theme. */
    static void setPlatform(int id) {
        platform = id;
        refresh();
    }

    /** Draws the backdrop: bands of the theme colour over the lower third of the screen. */
    static void drawOverlay(Graphics g) {
        int color = THEMES[(platform & 0xFF) % THEMES.length];
        int band = screenHeight / 24 + 1;
        for (int i = 0; i < 8; i++) {
            g.setColor(((color >> 16 & 255) * (i + 1) / 8) << 16 | ((color >> 8 & 255) * (i + 1) / 8) << 8 | (color & 255) * (i + 1) / 8);
            g.fillRect(0, screenHeight - (8 - i) * band, screenWidth, band);
        }
    }

    /** Draws the round badge beside the logo, greyed while a dialog is open. */
    static void drawBadge(int x, int y, Graphics g, boolean dimmed) {
        g.setColor(dimmed ? 0x666666 : 0xCC2222);
        g.fillArc(x - 6, y - 6, 12, 12, 0, 360);
    }

    /**
     * The shared dialog ids: 8882 close, 8884 back to login, 8885 exit, 8000 next speech page,
     * 88825 open link, 8886 accept a friend request (53: the request goes back with the name).
     * The other answers to server prompts and menus have no request in the code: they close.
     */
    public void handleCommand(int id, Object param) {
        clearDialogs();
        if (id == 8886) {
            PacketSender.getInstance().sendName((String) param);
        } else if (id == 8884) {
            NothingNinja.setScreen(new LoginScreen());
        } else if (id == 8885) {
            NothingNinja.exit();
        } else if (id == 8000 && Speech.current != null) {
            Speech.current.handleCommand(id, param);
        } else if (id == 88825) {
            try {
                NothingNinja.midlet.platformRequest((String) param);
            } catch (Exception e) {
                Log.log("link: " + e);
            }
        }
    }

    protected void paint(javax.microedition.lcdui.Graphics lcdGraphics) {
        if (getWidth() != screenWidth || getHeight() != screenHeight) {
            refreshLayout();
        }
        Graphics g = graphics;
        g.g = lcdGraphics;
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (screen != null) {
            screen.paint(g);
        }
        if (activeScreen != null) {
            activeScreen.paint(g);
        }
        if (activeDialog != null) {
            activeDialog.paint(g);
        }
        itemList.paint(g);
        dirty = false;
    }

    protected void keyPressed(int keyCode) {
        synchronized (this) {
            pendingEvents.addElement(new Integer(keyCode));
            if (itemList.visible) {
                itemList.handleKey(keyCode);
            } else if (activeDialog != null) {
                activeDialog.handleKey(keyCode);
            } else if (activeScreen != null) {
                activeScreen.handleKey(keyCode);
            } else if (screen != null) {
                int digit = keyCode == -1 ? 2 : keyCode == -2 ? 8 : keyCode == -3 ? 4 : keyCode == -4 ? 6 : keyCode == -5 ? 5 : -1;
                if (digit >= 0) {
                    keyPressed[digit] = true;
                }
                screen.handleKey(keyCode);
            }
        }
        refresh();
    }

    protected void pointerPressed(int x, int y) {
        synchronized (this) {
            pointerX = x;
            pointerY = y;
            if (itemList.visible) {
                itemList.handlePointer(x, y);
            } else if (activeDialog != null) {
                activeDialog.handlePointer(x, y);
            } else if (activeScreen != null) {
                activeScreen.handlePointer(x, y);
            } else {
                pointerPressed = true;
            }
        }
        refresh();
    }

    protected void sizeChanged(int w, int h) {
        refreshLayout();
    }

    protected void showNotify() {
        if (screen != null) {
            screen.onResume();
        }
    }

    /** The game loop: one frame of the screen (update, then input unless held) every 60 ms. */
    public void run() {
        running = true;
        while (running) {
            long start = System.currentTimeMillis();
            synchronized (this) {
                try {
                    frameCount++;
                    if (screen != null) {
                        screen.update();
                        if (pollDelay > 0) {
                            pollDelay -= 60;
                        } else {
                            screen.handleInput();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                pointerPressed = false;
                pendingEvents.removeAllElements();
            }
            repaint();
            long wait = 60 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait < 10 ? 10 : wait);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
