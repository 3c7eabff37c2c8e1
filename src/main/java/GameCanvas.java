/*
 * Holds the game's state and draws it: the screen, the hero's square, the play time, the overlay
 * and seven key bindings, which the frame and second tasks also read and change. Keys are handled
 * by screen: the ready screen starts play on fire, the settings screen rebinds one action per key,
 * and the game screen moves the hero. initGame opens the record store and restores the save,
 * saveGame writes it back as one record of three numbers, and release closes the store.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/** The game's one screen: its drawing, keys, state, key bindings and saved game. */
public class GameCanvas
extends Canvas {
    /** The hero's side and step. */
    private static final int STEP = 8;
    private static final String[] ACTIONS = {
        "Вверх", "Вниз", "Влево", "Вправо", "Огонь", "Доп. 1", "Доп. 2"
    };
    Display display;
    SoundManager soundManager = new SoundManager();
    boolean paused;
    int screen;
    int previousScreen;
    boolean gameStarted;
    boolean inGame;
    int progress;
    boolean overlayVisible;
    int overlayType;
    boolean needsRepaint;
    boolean keysChanged;
    /**
     * The defaults are the values of Canvas.KEY_NUM2, KEY_NUM8, KEY_NUM4, KEY_NUM6, KEY_NUM5,
     * KEY_NUM7 and KEY_NUM9.
     */
    int keyUp = 50;
    int keyDown = 56;
    int keyLeft = 52;
    int keyRight = 54;
    int keyFire = 53;
    int keyExtra1 = 55;
    int keyExtra2 = 57;
    /** The action in ACTIONS that the next key binds in the settings. */
    int binding;
    int heroX;
    int heroY;
    int seconds;
    RecordStore recordStore;

    public GameCanvas(Display display, Zelda zelda) {
        this.display = display;
        display.setCurrent(this);
    }

    void loadResources() {
        // serviceRepaints waits for the paint, so the screen is drawn before the slow sound load
        // blocks this thread.
        this.repaint();
        this.serviceRepaints();
        if (!this.soundManager.initialized) {
            this.soundManager.load();
        }
        // Set to 100 even when loading fails, since load prints its error instead of throwing.
        this.progress = 100;
    }

    /** A new game with the hero in the middle, or the saved one; then the music. */
    void initGame() {
        this.heroX = (this.getWidth() - STEP) / 2;
        this.heroY = (this.getHeight() - STEP) / 2;
        this.seconds = 0;
        try {
            if (this.recordStore == null) {
                this.recordStore = RecordStore.openRecordStore("save", true);
            }
            if (this.recordStore.getNumRecords() > 0) {
                // Records are numbered from 1; the first and last spaces split "x y seconds", so a
                // record without two spaces fails to parse and ends in the catch.
                String data = new String(this.recordStore.getRecord(1));
                int first = data.indexOf(' ');
                int last = data.lastIndexOf(' ');
                this.heroX = Integer.parseInt(data.substring(0, first));
                this.heroY = Integer.parseInt(data.substring(first + 1, last));
                this.seconds = Integer.parseInt(data.substring(last + 1));
            }
        }
        catch (Exception exception) {
            System.out.println(exception.toString());
        }
        this.soundManager.play(this.soundManager.musicPlayer);
        // Frames may have drawn the loading meanwhile.
        this.needsRepaint = true;
    }

    void saveGame() {
        try {
            byte[] data = (this.heroX + " " + this.heroY + " " + this.seconds).getBytes();
            // Overwrites record 1 once it exists, so the store holds one save; expects initGame to
            // have opened recordStore, or the call ends in the catch.
            if (this.recordStore.getNumRecords() > 0) {
                this.recordStore.setRecord(1, data, 0, data.length);
            }
            else {
                this.recordStore.addRecord(data, 0, data.length);
            }
        }
        catch (Exception exception) {
            System.out.println(exception.toString());
        }
    }

    void release() {
        try {
            if (this.recordStore != null) {
                this.recordStore.closeRecordStore();
            }
        }
        catch (Exception exception) {
            System.out.println(exception.toString());
        }
    }

    void showMenu(boolean visible) {
        // A visible menu clears inGame, which stops the second task's clock and the moves in
        // handleKey; the flag makes the frame task repaint even out of play.
        this.inGame = !visible;
        this.needsRepaint = true;
    }

    protected void keyPressed(int keyCode) {
        this.handleKey(keyCode);
    }

    void handleKey(int keyCode) {
        if (this.screen == 30 && keyCode == this.keyFire) {
            this.screen = 1;
            this.inGame = true;
        }
        else if (this.screen == 7) {
            int[] keys = this.getKeys();
            // Binds the pressed key to the action under the cursor and writes all seven back;
            // nothing stops one key from holding several actions.
            keys[this.binding] = keyCode;
            this.keyUp = keys[0];
            this.keyDown = keys[1];
            this.keyLeft = keys[2];
            this.keyRight = keys[3];
            this.keyFire = keys[4];
            this.keyExtra1 = keys[5];
            this.keyExtra2 = keys[6];
            // The cursor wraps after the seventh action, e.g. binding 6 gives 0, and only then
            // keysChanged lets the frame task return to the screen before the settings.
            this.binding = (this.binding + 1) % keys.length;
            if (this.binding == 0) {
                this.keysChanged = true;
            }
        }
        else if (this.screen == 1 && this.inGame && !this.overlayVisible) {
            if (keyCode == this.keyFire) {
                this.soundManager.play(this.soundManager.effectPlayer);
            }
            int right = (keyCode == this.keyRight ? 1 : 0) - (keyCode == this.keyLeft ? 1 : 0);
            int down = (keyCode == this.keyDown ? 1 : 0) - (keyCode == this.keyUp ? 1 : 0);
            // Keeps the hero's left edge within 0 to width - 8, e.g. on a 240 wide field a right
            // step from 232 stays at 232.
            this.heroX = Math.max(0, Math.min(this.getWidth() - STEP, this.heroX + right * STEP));
            this.heroY = Math.max(0, Math.min(this.getHeight() - STEP, this.heroY + down * STEP));
        }
    }

    private int[] getKeys() {
        return new int[] {
            this.keyUp, this.keyDown, this.keyLeft, this.keyRight, this.keyFire, this.keyExtra1,
            this.keyExtra2
        };
    }

    protected void paint(Graphics graphics) {
        // Green in play, black elsewhere; the first line fits every screen but the ready one and
        // is replaced below.
        graphics.setColor(this.screen == 1 ? 0x207020 : 0);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        String[] lines = {this.screen == 30 ? "Готовы играть?" : "Главное меню"};
        if (this.screen == 1) {
            graphics.setColor(0xFFFF00);
            graphics.fillRect(this.heroX, this.heroY, STEP, STEP);
            lines[0] = "Время: " + this.seconds;
        }
        if (this.screen == 7) {
            int[] keys = this.getKeys();
            lines = new String[keys.length];
            for (int i = 0; i < keys.length; i++) {
                String mark = i == this.binding ? "> " : "";
                lines[i] = mark + ACTIONS[i] + ": " + this.getKeyName(keys[i]);
            }
        }
        if (this.overlayVisible) {
            // An overlay replaces every other line; type 1 is the pause, any other type shows the
            // loading progress.
            String text = this.overlayType == 1 ? "Пауза" : "Загрузка " + this.progress + "%";
            lines = new String[] {text};
        }
        graphics.setColor(0xFFFFFF);
        for (int i = 0; i < lines.length; i++) {
            int y = 2 + i * graphics.getFont().getHeight();
            graphics.drawString(lines[i], 2, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
