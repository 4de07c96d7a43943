/*
 * Runs the login and registration form: it lays out account, password and confirm-password inputs,
 * restores saved credentials, and turns key and touch input into a focused-field index. Soft keys
 * and list entries are Commands whose ids all route back to handleCommand, which opens the server
 * list, the main menu, the network prompt or the registration agreement. Choosing a server stores
 * its index and calls submitLogin, which reconnects, sends a device-info packet and then the login
 * packet, and saves or clears the credentials. update animates and picks the left soft key each
 * frame, and paint draws either the form or, while a dialog is up, a rotating gameplay tip.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Image;

public final class LoginScreen extends BaseScreen implements ScreenListener {
    private TextInput accountField;
    private TextInput passwordField;
    private TextInput confirmField;
    /**
     * Focused row, cycling 0..2: 0 is the account field and 1 the password field; 2 is the confirm
     * field in register mode and the remember checkbox otherwise.
     */
    private int menuIndex;
    private int fieldWidth;
    /**
     * Vertical offset that update eases toward scrollTarget by halving the gap each frame.
     */
    private int scrollOffset;
    private int scrollTarget;
    /**
     * Reset to true in the constructor and then overridden by the stored "check" value; it decides
     * whether submitLogin keeps or blanks the stored credentials.
     */
    private boolean rememberAccount = false;
    private boolean registerMode = false;
    private Command loginCommand;
    private Command rememberCommand;
    private Command registerCommand;
    private Command menuCommand;
    private String phoneNumber = "";
    /**
     * Static, so once set by submitLogin it stays set for later visits to this screen; it adds the
     * LOCAL entry to the server list.
     */
    private static boolean localServerEnabled = false;
    private Image logoImage = Display.loadImage("/tt.png");
    private String[] tips = new String[]{"Đối với máy có bàn phím, bạn có thể gán phím tắt cho các phím 7,8,9 hoặc Q,W,E để sử dụng kỹ năng", "Cừu sát sẽ làm tăng 2 điểm hiếu chiến. Đồ sát sẽ làm tăng 1 điểm hiếu chiến", "Đối với Kiếm, Kunai, Đao: Nên tăng Sức Mạnh, Thể Lực, Thân pháp", "Đối với Cung, Phi Tiêu, Quạt: Nên tăng Chakra, Thể Lực, Thân pháp", "Lập tổ đội đi luyện cùng nhau bạn sẽ nhận được nhiều kinh nghiệm hơn và làm nhiệm vụ nhanh hơn", "Để giảm hiếu chiến, bạn phải bị người khác đánh trọng thương. Vào đấu trường để thi đấu để giảm", "Khi tách đá khỏi trang bị, bạn sẽ thu lại một nửa số đá ép vào lúc đầu", "Bạn có thể đổi Xu từ Yên, với điều kiện có đủ điểm hoạt động", "Bạn sẽ có phần thưởng nếu đạt thành tích cao nhất trong đấu trường mỗi ngày", "Để vào khu vực đấu trường, hãy tìm Rikudou đứng ở mỗi trường", "Bạn có thể tăng tỉ lệ thành công khi nâng cấp đồ bằng cách chọn phương pháp Cẩn Thận, nhưng sẽ tốn Lượng", "Bạn được tặng 6 lượng khi vừa tạo nhân vật, và 10 lượng khi đạt cấp độ 20", "Tiền Lượng được chia sẻ cho 3 nhân vật trong 1 tài khoản"};
    /**
     * After the constructor this holds the confirm field's y; paint reuses it for the
     * remember-checkbox row, which takes that row's place when the confirm field is hidden.
     */
    private int fieldY;
    private String[] tipLines;
    /**
     * -1 means no tip has been picked yet; update only rotates tips once submitLogin has set this
     * to a real index.
     */
    private int tipIndex = -1;
    /**
     * animSpeed, animVelocity, animOffset and animDirection drive the bounce computed in update.
     */
    private int animSpeed = 2;
    private int animVelocity = 0;
    private int animOffset = -40;
    private int animDirection = 1;
    /**
     * Set as soon as a login request has been sent; paint then shows the server's version string
     * instead of the local one.
     */
    public static boolean loggedIn;

    /**
     * Resets shared state each time the screen is shown: the game session is dropped, an existing
     * item list is replaced with an empty one, and the stored network choice is applied or asked
     * for.
     */
    public final void initScreen() {
        this.scrollOffset = -50;
        GameData.screenHeight = Display.screenHeight;
        Display.setPlatform(Zone.platformId);
        super.initScreen();
        if (GameData.session != null) {
            GameData.session = null;
        }

        if (Display.itemList != null) {
            Display.itemList = new ItemList();
        }

        int gprsSetting;
        // Stored value 1 means GPRS and 2 means 3G/Wifi, as saveNetworkChoice writes them; zero or
        // below counts as never chosen and opens the prompt.
        if ((gprsSetting = Command.readInt("isGPRS")) <= 0) {
            this.showNetworkPrompt();
        } else if (gprsSetting == 1) {
            Display.usingGprs = true;
        } else if (gprsSetting == 2) {
            Display.usingGprs = false;
        }
    }

    public LoginScreen() {
        // The platform id is taken from the clock modulo 9, giving 0..8, with 5 and 6 folded into
        // 4; for example a remainder of 6 becomes 4.
        if ((Zone.platformId = (byte)(System.currentTimeMillis() % 9L)) == 5 || Zone.platformId == 6) {
            Zone.platformId = 4;
        }

        GameData.setPaused(true);
        GameData.frameTicks = 100;
        if (Display.screenHeight > 200) {
            // Taller screens leave 80 pixels above the bottom edge instead of 65.
            this.scrollTarget = Display.bottomY - 80;
        } else {
            this.scrollTarget = Display.bottomY - 65;
        }

        this.scrollOffset = -50;
        // Field width is the screen width minus 30, clamped to 70..99: 240 wide gives 210, capped
        // to 99; 96 wide gives 66, raised to 70.
        this.fieldWidth = Display.screenWidth - 30;
        if (this.fieldWidth < 70) {
            this.fieldWidth = 70;
        }

        if (this.fieldWidth > 99) {
            this.fieldWidth = 99;
        }

        this.fieldY = Display.bottomY - lineHeight - 5;
        // Screens 160 high or less pin the form near the top; paint also skips the logo on such
        // screens.
        if (Display.screenHeight <= 160) {
            this.fieldY = 20;
        }

        this.accountField = new TextInput();
        this.accountField.label = "Tên tài khoản";
        this.accountField.x = Display.centerX - 20;
        this.accountField.y = this.fieldY;
        this.accountField.width = this.fieldWidth;
        this.accountField.height = lineHeight + 2;
        this.accountField.focused = true;
        this.accountField.setInputType(3);
        TextInput.midlet = NothingNinja.midlet;
        TextInput.font = Fonts.defaultFont;
        this.passwordField = new TextInput();
        this.passwordField.label = "Mật khẩu";
        this.passwordField.x = Display.centerX - 20;
        // The += advances fieldY by 35 per field, so the password sits 35 below the account field
        // and the confirm field 70 below.
        this.passwordField.y = this.fieldY += 35;
        this.passwordField.width = this.fieldWidth;
        this.passwordField.height = lineHeight + 2;
        this.passwordField.focused = false;
        this.passwordField.setInputType(2);
        this.confirmField = new TextInput();
        this.confirmField.label = "Nhập lại mật khẩu";
        this.confirmField.x = Display.centerX - 20;
        this.confirmField.y = this.fieldY += 35;
        this.confirmField.width = this.fieldWidth;
        this.confirmField.height = lineHeight + 2;
        this.confirmField.focused = false;
        this.confirmField.setInputType(2);
        // Remember defaults to on; only a stored value of 2 turns it off.
        this.rememberAccount = true;
        int savedCheck;
        if ((savedCheck = Command.readInt("check")) == 1) {
            this.rememberAccount = true;
        } else if (savedCheck == 2) {
            this.rememberAccount = false;
        }

        String savedAccount = Command.readString("acc");
        String savedPassword = Command.readString("pass");
        this.accountField.setText(savedAccount);
        this.passwordField.setText(savedPassword);
        // Saved values are loaded and then blanked when remembering is off, so the fields start
        // empty.
        if (!this.rememberAccount) {
            this.accountField.setText(null);
            this.passwordField.setText(null);
        }
        this.menuIndex = 0;
        this.loginCommand = new Command(Display.screenWidth > 200 ? "Đăng nhập" : "Đ.Nhập", this, 2000, null);
        this.rememberCommand = new Command("Nhớ", this, 2001, null);
        this.registerCommand = new Command("Đăng ký", this, 2002, null);
        softCommand = this.menuCommand = new Command("Menu", this, 2003, null);
        // Wide touch screens use no left soft key and focus the login button; otherwise the login
        // command sits on the left soft key and focus starts in the account field.
        if (Display.touchEnabled && Display.screenWidth >= 320) {
            super.leftCommand = null;
            super.focusItem = this.loginCommand;
        } else {
            super.leftCommand = this.loginCommand;
            super.focusItem = this.accountField.view;
        }
    }

    /**
     * The two answers carry ids 3000 and 3001, handled in handleCommand by saveNetworkChoice
     * followed by a reconnect.
     */
    private void showNetworkPrompt() {
        Display.dialog.show("Bạn đang sử dụng mạng gì? (Bạn có thể chọn lại từ Menu)", new Command("3G/Wifi", this, 3000, null), null, new Command("GPRS", this, 3001, null));
        Display.activeDialog = Display.dialog;
    }

    private static void saveNetworkChoice(boolean gprs) {
        Display.usingGprs = gprs;
        Command.writeInt("isGPRS", gprs ? 1 : 2);
    }

    /**
     * Checks run in order and stop at the first failure: empty account, a character rejected by
     * TextInput.isAllowedChar, empty first password, empty second password, account shorter than 5
     * characters, then mismatched passwords. Only when all pass is the agreement dialog shown; its
     * accept button (4000) sends the request.
     */
    private void submitRegistration() {
        if (this.accountField.getText().equals("")) {
            Display.showMessage("Bạn chưa nhập tên tài khoản");
        } else {
            char[] chars = this.accountField.getText().toCharArray();

            for(int index = 0; index < chars.length; ++index) {
                if (!TextInput.isAllowedChar(chars[index])) {
                    Display.showMessage("Tài khoản không được có ký tự đặt biệt.");
                    return;
                }
            }

            if (this.passwordField.getText().equals("")) {
                Display.showMessage("Bạn chưa nhập mật khẩu lần một.");
            } else if (this.confirmField.getText().equals("")) {
                Display.showMessage("Bạn chưa nhập mật khẩu lần hai.");
            } else if (this.accountField.getText().length() < 5) {
                Display.showMessage("Tên tài khoản phải nhiều hơn 5 ký tự");
            } else if (!this.passwordField.getText().equals(this.confirmField.getText())) {
                Display.showMessage("Mật khẩu không chính xác.");
            } else {
                Display.dialog.show("Để đăng ký với tên " + this.accountField.getText() + ", bạn phải đồng ý với quy định của trò chơi.", new Command("Đồng ý", this, 4000, null), null, new Command("Không", Display.screenListener, 8882, null));
                Display.activeDialog = Display.dialog;
            }
        }
    }

    /**
     * Picks a starting tip from the frame counter (for instance frame 27 with 13 tips gives index
     * 1), wraps it to the screen width minus 40, and then validates and sends.
     */
    private void submitLogin() {
        this.tipIndex = Display.frameCount % this.tips.length;
        this.tipLines = Fonts.textFont.wrap(this.tips[this.tipIndex], Display.screenWidth - 40);
        String account = this.accountField.getText().toLowerCase().trim();
        String password = this.passwordField.getText().trim();
        if (account.equals("a") && password.equals("a")) {
            localServerEnabled = true;
        }

        if (account != null && password != null && !account.equals("")) {
            // With an account but no password, focus moves to the password field and nothing is
            // sent.
            if (password.equals("")) {
                this.menuIndex = 1;
                this.accountField.focused = false;
                this.passwordField.focused = true;
                super.focusItem = this.passwordField.view;
            } else {
                Display.showWait("Đang kết nối");
                // The reconnect uses whatever NothingNinja.server the caller chose just before
                // this call.
                Display.reconnect();
                Display.clearWait();
                Display.showWait("Đang đăng nhập");
                // Client/device information sent before the login request
                PacketSender infoSender = PacketSender.getInstance();
                try {
                    // Device-info packet of subtype 2: a byte 1, the scale level, GPRS flag,
                    // screen width and height as ints, QWERTY and touch flags, then the platform
                    // property string. If writing fails the packet is dropped and the login is
                    // still sent.
                    Packet infoPacket;
                    (infoPacket = PacketSender.createPacketOp29((byte)2)).out.writeByte(1);
                    infoPacket.out.writeByte(Graphics.scaleLevel);
                    infoPacket.out.writeBoolean(Display.usingGprs);
                    infoPacket.out.writeInt(Display.screenWidth);
                    infoPacket.out.writeInt(Display.screenHeight);
                    infoPacket.out.writeBoolean(TextInput.qwertyKeyboard);
                    infoPacket.out.writeBoolean(Display.touchEnabled);
                    infoPacket.out.writeUTF(System.getProperty("microedition.platform"));
                    infoSender.connection.send(infoPacket);
                    infoPacket.close();
                } catch (IOException ex) {
                }

                PacketSender loginSender = PacketSender.getInstance();
                String version = "0.7.0";
                Log.log(new StringBuffer().append("Login ").append(account).append(" ").append(version).toString());
                try {
                    // Login packet of subtype 0 carries the trimmed lower-cased account, the
                    // trimmed password and the client version, in that order.
                    Packet loginPacket;
                    (loginPacket = PacketSender.createPacketOp29((byte)0)).out.writeUTF(account);
                    loginPacket.out.writeUTF(password);
                    loginPacket.out.writeUTF(version);
                    loginSender.connection.send(loginPacket);
                    loginPacket.close();
                } catch (IOException ex) {
                }

                loggedIn = true;
                // Stores "check" as 1 or 2 to match the constructor's reading; when remembering is
                // off the saved account and password are overwritten with empty strings.
                if (this.rememberAccount) {
                    Command.writeInt("check", 1);
                    Command.writeString("acc", account);
                    Command.writeString("pass", password);
                } else {
                    Command.writeInt("check", 2);
                    Command.writeString("acc", "");
                    Command.writeString("pass", "");
                }

                this.menuIndex = 0;
            }
        }
    }

    public final void update() {
        // Frame ticks run from 100 up to three screen widths plus 100, then wrap back to 100; on a
        // 240 wide screen that is 820.
        if (++GameData.frameTicks > Display.screenWidth * 3 + 100) {
            GameData.frameTicks = 100;
        }

        Display.trace("LGU1", 0);
        this.accountField.update();
        this.passwordField.update();
        Display.trace("LGU2", 0);
        if (this.registerMode) {
            this.confirmField.update();
        }

        Display.trace("LGU3", 0);
        if (this.scrollTarget != this.scrollOffset) {
            // The shift applies to the difference, since - binds tighter than >>: from -50 toward
            // 240 the offset goes to 95, then 167, then 203, closing half the gap each frame.
            this.scrollOffset += this.scrollTarget - this.scrollOffset >> 1;
        }

        Display.trace("LGU4", 0);
        // Runs every frame and overrides the soft keys set in the constructor: touch screens of
        // any width lose the left key, and on other screens the left key follows register mode,
        // then the checkbox row, then plain login.
        if (Display.touchEnabled) {
            super.leftCommand = null;
            if (this.registerMode) {
                super.focusItem = this.registerCommand;
            } else {
                super.focusItem = this.loginCommand;
            }
        } else if (this.registerMode) {
            super.leftCommand = this.registerCommand;
        } else if (this.menuIndex == 2) {
            super.leftCommand = this.rememberCommand;
            if (this.rememberAccount) {
                // On the checkbox row the same rememberCommand is relabelled to match the action
                // it will take, off when currently remembering and on otherwise.
                super.leftCommand.label = "Bỏ";
            } else {
                super.leftCommand.label = "Nhớ";
            }
        } else {
            super.leftCommand = this.loginCommand;
        }

        Display.trace("LGU5", 0);
        // Bounce from the start values: the offset climbs -40, -38, -34, -28, -20, -10, 2 as
        // velocity grows by 2 each frame; once above 0 the direction flips and velocity drops by
        // 4, so it falls back until velocity reaches 0 and the direction flips again.
        if (this.animVelocity >= 0) {
            this.animOffset += this.animDirection * this.animVelocity;
            this.animVelocity += this.animDirection * this.animSpeed;
            if (this.animVelocity <= 0) {
                this.animDirection = -this.animDirection;
            }

            if (this.animOffset > 0) {
                this.animDirection = -this.animDirection;
                this.animVelocity -= 2 * this.animSpeed;
            }
        }

        Display.trace("LGU6", 0);
        // Every 100 frames, once a tip is showing, the next tip is wrapped, going back to the
        // first after the last.
        if (this.tipIndex >= 0 && Display.frameCount % 100 == 0) {
            ++this.tipIndex;
            if (this.tipIndex >= this.tips.length) {
                this.tipIndex = 0;
            }

            this.tipLines = Fonts.textFont.wrap(this.tips[this.tipIndex], Display.screenWidth - 40);
        }

    }

    /**
     * Keys go to the focused input first, then the base screen handles them for soft keys; the
     * confirm field only gets keys in register mode.
     */
    public final void handleKey(int keyCode) {
        if (this.accountField.focused) {
            this.accountField.handleKey(keyCode);
        } else if (this.passwordField.focused) {
            this.passwordField.handleKey(keyCode);
        } else if (this.registerMode && this.confirmField.focused) {
            this.confirmField.handleKey(keyCode);
        }

        super.handleKey(keyCode);
    }

    public final void onResume() {
        super.onResume();
    }

    public final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
        Display.trace("PLG1", 1);
        Display.drawOverlay(g);
        Display.trace("PLG2", 2);
        // The logo sits 50 pixels above the account field, 5 pixels lower on screens 220 high or
        // less.
        int logoY = this.accountField.y - 50;
        if (Display.screenHeight <= 220) {
            logoY += 5;
        }

        if (Display.screenHeight > 160) {
            if (this.logoImage != null) {
                g.drawImage(this.logoImage, Display.centerX, logoY, 3);
            }

            Display.drawBadge(Display.centerX + 13, logoY - 18, g, Display.activeDialog != null);
        }

        // While a dialog is open the form is hidden and the wrapped tip lines are drawn in its
        // place, 10 pixels apart.
        if (Display.activeDialog == null) {
            Painter.drawFrame(Display.centerX - 85, this.accountField.y - 15, 170, 115, g);
            Display.trace("PLG4", 1);
            this.accountField.paint(g);
            this.passwordField.paint(g);
            if (this.registerMode) {
                this.confirmField.paint(g);
            }

            g.drawRect(0, 0, Display.screenWidth, Display.screenHeight);
            int labelOffset;
            // Screens wider than 200 get full labels and shift the checkbox row right by 10;
            // narrower screens use short labels.
            if (Display.screenWidth > 200) {
                Fonts.labelFont.drawText(g, "Tài khoản", this.accountField.x - 57, this.accountField.y + 7, 0);
                Fonts.labelFont.drawText(g, "Mật khẩu", this.passwordField.x - 57, this.passwordField.y + 7, 0);
                if (this.registerMode) {
                    Fonts.labelFont.drawText(g, "Nhập lại", this.confirmField.x - 58, this.confirmField.y - 1, 0);
                    Fonts.labelFont.drawText(g, "mật khẩu", this.confirmField.x - 58, this.confirmField.y + 13, 0);
                }

                labelOffset = 10;
            } else {
                Fonts.labelFont.drawText(g, "TK:", this.accountField.x - 35, this.accountField.y + 7, 0);
                Fonts.labelFont.drawText(g, "MK:", this.passwordField.x - 35, this.passwordField.y + 7, 0);
                if (this.registerMode) {
                    Fonts.labelFont.drawText(g, "Lại", this.confirmField.x - 35, this.confirmField.y - 1, 0);
                    Fonts.labelFont.drawText(g, "MK", this.confirmField.x - 35, this.confirmField.y + 13, 0);
                }

                labelOffset = 0;
            }

            // The checkbox is highlighted when menuIndex is 2, the row the soft-key logic in
            // update treats as the remember toggle.
            if (!this.registerMode) {
                Painter.drawCheckbox(g, this.accountField.x - 20 + labelOffset, this.fieldY + 5, this.rememberAccount, this.menuIndex == 2);
                Fonts.buttonFont.drawText(g, "Lưu tài khoản", this.accountField.x + labelOffset, this.fieldY + 6, 0);
            }
        } else if (this.tipLines != null) {
            for(int line = 0; line < this.tipLines.length; ++line) {
                Fonts.labelFont.drawText(g, this.tipLines[line], Display.screenWidth / 2, this.accountField.y - 15 + line * 10, 2, Fonts.tipFont);
            }
        }

        String versionText = "0.7.0";
        if (loggedIn) {
            versionText = Connection.getInstance().serverVersion;
        }

        Fonts.tipFont.drawText(g, versionText, Display.screenWidth - 5, 5, 1);
        super.paint(g);
    }

    public final void handleInput() {
        // Key index 2 steps menuIndex back and index 8 steps it forward, wrapping within 0..2;
        // keys are then reset so one press moves one row.
        if (Display.keyPressed[2]) {
            --this.menuIndex;
            if (this.menuIndex < 0) {
                this.menuIndex = 2;
            }
        } else if (Display.keyPressed[8]) {
            ++this.menuIndex;
            if (this.menuIndex > 2) {
                this.menuIndex = 0;
            }

        }

        if (Display.keyPressed[2] || Display.keyPressed[8]) {
            Display.resetKeys();
            if (this.menuIndex == 1) {
                this.accountField.focused = false;
                this.passwordField.focused = true;
                this.confirmField.focused = false;
                super.focusItem = this.passwordField.view;
            } else if (this.menuIndex == 0) {
                this.accountField.focused = true;
                this.passwordField.focused = false;
                this.confirmField.focused = false;
                super.focusItem = this.accountField.view;
            } else {
                this.accountField.focused = false;
                this.passwordField.focused = false;
                if (this.registerMode) {
                    this.confirmField.focused = true;
                    super.focusItem = this.confirmField.view;
                }
            }
        }

        // A touch on the account or password field selects that row; any other touch sets
        // menuIndex to 2, and outside register mode a touch in the checkbox's hit box also flips
        // remember.
        if (Display.pointerPressed) {
            if (Display.pointerInRect(this.accountField.x, this.accountField.y, this.accountField.width, this.accountField.height)) {
                this.menuIndex = 0;
            } else if (Display.pointerInRect(this.passwordField.x, this.passwordField.y, this.passwordField.width, this.passwordField.height)) {
                this.menuIndex = 1;
            } else {
                if (this.registerMode) {
                    if (Display.pointerInRect(this.confirmField.x, this.confirmField.y, this.confirmField.width, this.confirmField.height)) {
                        this.menuIndex = 2;
                    }
                } else if (Display.pointerInRect(this.accountField.x - 20, Display.bottomY + 40, 80, 20)) {
                    this.rememberAccount = !this.rememberAccount;
                }

                this.menuIndex = 2;
            }
        }

        super.handleInput();
        Display.resetKeys();
    }

    /**
     * Dispatches the ids given to the Commands built in this class: menu and list actions (1000s),
     * soft keys (2000s), network answers (3000s), registration accept (4000) and the server and
     * graphics choices.
     */
    public final void handleCommand(int commandId, Object param) {
        switch(commandId) {
        case 1000:
            NothingNinja.setScreen(Painter.getScreen());
            NothingNinja.midlet.notifyDestroyed();
            break;
        case 1001: {
            // phoneNumber is only assigned at its declaration here, so this path falls through to
            // reconnecting when offline or calling the hotline when connected.
            if (!this.phoneNumber.equals("")) {
                try {
                    NothingNinja.midlet.platformRequest("tel:" + this.phoneNumber);
                } catch (ConnectionNotFoundException ex) {
                    ex.printStackTrace();
                }
            } else if (!Connection.getInstance().connected) {
                Display.showWait("Đang kết nối");
                Display.reconnect();
                Display.clearWait();
            } else {
                Display.callHotline();
            }
            break;
        }
        case 1002: {
            // Entering register mode focuses the account field and swaps the right soft key for a
            // cancel command, which 10021 undoes by restoring menuCommand.
            this.registerMode = true;
            this.confirmField.focused = false;
            this.passwordField.focused = false;
            this.accountField.focused = true;
            super.focusItem = this.accountField.view;
            this.softCommand = new Command("Thôi", this, 10021, null);
            break;
        }
        case 1003:
            try {
                NothingNinja.midlet.platformRequest("http://forum.example");
            } catch (ConnectionNotFoundException ex) {
                ex.printStackTrace();
            }
            break;
        case 1005:
            this.showNetworkPrompt();
            break;
        case 2000: {
            Vector servers = new Vector<>();
            // The LOCAL entry goes first when enabled, so every other server's list index is one
            // higher than without it.
            if (localServerEnabled) {
                servers.addElement(new Command("Server LOCAL", this, 20004, null));
            }

            servers.addElement(new Command("Server Bokken", this, 20001, null));
            servers.addElement(new Command("Server Shuriken", this, 20002, null));
            servers.addElement(new Command("Server Tessen (mới)", this, 20003, null));
            Display.itemList.setItems(servers);
            // The saved index from the last chosen server is reused as the default selection on
            // non-touch devices.
            if (Command.readInt("indServer") != -1 && !Display.touchEnabled) {
                Display.itemList.selectedIndex = Command.readInt("indServer");
            }
            break;
        }
        case 2001:
            if (this.rememberAccount) {
                this.rememberAccount = false;
            } else {
                this.rememberAccount = true;
            }
            break;
        case 2002:
            this.submitRegistration();
            break;
        case 2003: {
            Vector menu;
            (menu = new Vector<>()).addElement(new Command("Đăng ký tài khoản mới", this, 1002, null));
            menu.addElement(new Command("Website / Diễn đàn", this, 1003, null));
            if (!Display.touchEnabled) {
                // Shows the opposite of the stored setting: stored 1 offers raising the graphics,
                // anything else offers lowering them.
                if (Command.readInt("lowGraphic") == 1) {
                    menu.addElement(new Command("Tăng đồ họa (cho máy mạnh)", this, 10041, null));
                } else {
                    menu.addElement(new Command("Giảm đồ họa (cho máy yếu)", this, 10042, null));
                }
            }

            menu.addElement(new Command("Chọn tốc độ mạng", this, 1005, null));
            menu.addElement(new Command("Thoát", Display.screenListener, 8885, null));
            Display.itemList.setItems(menu);
            break;
        }
        case 3000:
            saveNetworkChoice(false);
            Display.reconnect();
            break;
        case 3001:
            saveNetworkChoice(true);
            Display.reconnect();
            break;
        case 4000: {
            // Registration always reconnects to the Bokken server, then sends a subtype 1 packet
            // with account, password and version in the same layout as login.
            String account = this.accountField.getText();
            NothingNinja.server = NothingNinja.bokkenServer;
            Display.showWait("Đang kết nối");
            Display.reconnect();
            Display.clearWait();
            Display.showWait("Đang đăng ký");
            PacketSender sender = PacketSender.getInstance();
            String password = this.passwordField.getText();
            String version = "0.7.0";
            Log.log(new StringBuffer().append("Request Register ").append(account).append(" ").append(version).toString());

            try {
                Packet packet;
                (packet = PacketSender.createPacketOp29((byte)1)).out.writeUTF(account);
                packet.out.writeUTF(password);
                packet.out.writeUTF(version);
                sender.connection.send(packet);
                packet.close();
            } catch (IOException ex) {
            }
            break;
        }
        case 10021: {
            this.registerMode = false;
            this.confirmField.focused = false;
            this.passwordField.focused = false;
            this.accountField.focused = true;
            super.focusItem = this.accountField.view;
            this.softCommand = this.menuCommand;
            break;
        }
        // Both graphics choices only store the flag and show a restart notice carrying id 8885,
        // the same id as the menu's exit entry.
        case 10041:
            Command.writeInt("lowGraphic", 0);
            Display.showWait("Xin khởi động lại game", 8885);
            break;
        case 10042:
            Command.writeInt("lowGraphic", 1);
            Display.showWait("Xin khởi động lại game", 8885);
            break;
        case 20001:
            // Each server choice disables the list, points NothingNinja.server at that server,
            // saves the list index for next time and then logs in; submitLogin reconnects to the
            // server chosen here.
            Display.itemList.enabled = false;
            NothingNinja.server = NothingNinja.bokkenServer;
            Command.writeInt("indServer", Display.itemList.selectedIndex);
            this.submitLogin();
            break;
        case 20002:
            Display.itemList.enabled = false;
            NothingNinja.server = NothingNinja.shurikenServer;
            Command.writeInt("indServer", Display.itemList.selectedIndex);
            this.submitLogin();
            break;
        case 20003:
            Display.itemList.enabled = false;
            NothingNinja.server = NothingNinja.tessenServer;
            Command.writeInt("indServer", Display.itemList.selectedIndex);
            this.submitLogin();
            break;
        case 20004:
            Display.itemList.enabled = false;
            NothingNinja.server = NothingNinja.localServer;
            Command.writeInt("indServer", Display.itemList.selectedIndex);
            this.submitLogin();
        }

    }
}
