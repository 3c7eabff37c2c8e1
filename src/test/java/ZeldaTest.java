/*
 * Launches the MIDlet in the headless host with an in-memory record store, gives soft keys by
 * calling commandAction and keys by calling keyPressed, then checks the shown soft keys, the
 * hero's x, the clock and the players. Sleeps let the timer tasks run: 300 ms spans several 70 ms
 * frames, 1100 ms at least one clock tick.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Runs the real MIDlet in the headless host, driven by its soft keys and keys. */
public class ZeldaTest {
    private Zelda zelda;
    private GameCanvas canvas;

    private void launch() {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Zelda"});
        this.zelda = (Zelda) MIDletBridge.getCurrentMIDlet();
        this.canvas = Zelda.getGameCanvas(this.zelda);
    }

    /** Gives a soft key; returns the soft keys' sorted labels after the frame task. */
    private String press(Function<Zelda, Command> command) throws Exception {
        this.zelda.commandAction(command.apply(this.zelda), this.canvas);
        Thread.sleep(300);
        // Reads the canvas's command list through reflection; sorting the labels makes the order
        // the frame task adds them in irrelevant.
        Method method = Displayable.class.getDeclaredMethod("getCommands");
        method.setAccessible(true);
        Vector<Command> commands = (Vector<Command>) method.invoke(this.canvas);
        return commands.stream().map(Command::getLabel).sorted().collect(Collectors.joining(","));
    }

    private void play() throws Exception {
        this.launch();
        this.press(Zelda::getStartCommand);
        assertEquals("Меню,Настройки", this.press(Zelda::getPlayCommand));
    }

    /** The hero's x after a key, and whether the clock ran in the next second. */
    private String moveAndWait(int key) throws Exception {
        // The clock is read after the key, so only the following wait counts.
        this.canvas.keyPressed(key);
        int seconds = this.canvas.seconds;
        Thread.sleep(1100);
        return this.canvas.heroX + " " + (this.canvas.seconds > seconds);
    }

    @Test
    public void launchStartMainMenuAndExit() throws Exception {
        this.launch();
        assertEquals("Главное меню,Играть", this.press(Zelda::getStartCommand));
        assertEquals(this.canvas, this.canvas.display.getCurrent());
        Player musicPlayer = this.canvas.soundManager.musicPlayer;
        assertEquals(Player.STARTED, musicPlayer.getState());
        assertEquals("Выход,Старт", this.press(Zelda::getMainMenuCommand));
        this.press(Zelda::getStartCommand);
        // Loading happens only while the sound manager is not initialized, so a second Start keeps
        // this player.
        assertEquals(musicPlayer, this.canvas.soundManager.musicPlayer);
        this.press(Zelda::getExitCommand);
        assertEquals(Player.CLOSED, musicPlayer.getState());
    }

    @Test
    public void keysMoveInsideFieldAndClockStopsOnPause() throws Exception {
        this.play();
        int x = this.canvas.heroX;
        String[] events = {null};
        this.canvas.soundManager.effectPlayer.addPlayerListener(
                (player, event, data) -> events[0] = event);
        // Key 53 is fire: it plays the effect, whose listener then gets endOfMedia, and leaves x
        // unchanged.
        assertEquals(x + " true", this.moveAndWait(53));
        assertEquals("endOfMedia", events[0]);
        // Fifty left steps of 8 pixels push the hero against the edge, where the clamp holds x at
        // 0.
        for (int i = 0; i < 50; i++) {
            this.canvas.keyPressed(52);
        }
        this.zelda.pauseApp();
        // Key 55 is an extra action and moves nothing; while paused the clock stays still.
        assertEquals("0 false", this.moveAndWait(55));
        this.zelda.startApp();
        // After resuming, one right step from 0 gives 8.
        assertEquals("8 true", this.moveAndWait(54));
    }

    @Test
    public void menuStopsGameBackResumesSaveRestores() throws Exception {
        this.play();
        int x = this.canvas.heroX;
        assertEquals("Вернуться,Сохр-выйти", this.press(Zelda::getMenuCommand));
        assertEquals(x + " false", this.moveAndWait(54));
        assertEquals("Меню,Настройки", this.press(Zelda::getBackCommand));
        assertEquals(x + 8 + " true", this.moveAndWait(54));
        // Kept so the relaunch can be given the same memory store that holds the save.
        RecordStoreManager recordStoreManager = MIDletBridge.getRecordStoreManager();
        this.press(Zelda::getMenuCommand);
        this.press(Zelda::getSaveExitCommand);
        this.launch();
        ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(recordStoreManager);
        this.press(Zelda::getStartCommand);
        assertEquals(x + 8, this.canvas.heroX);
    }

    @Test
    public void settingsBindSevenKeysAndResetRestores() throws Exception {
        this.play();
        int x = this.canvas.heroX;
        assertEquals("Вернуться,Сброс", this.press(Zelda::getSettingsCommand));
        // Keys 35 to 41 bind up, down, left, right, fire and the two extras in turn, so 38 is now
        // right; the seventh key sends the canvas back to the game.
        for (int key = 35; key < 42; key++) {
            this.canvas.keyPressed(key);
        }
        Thread.sleep(300);
        assertEquals(x + 8 + " true", this.moveAndWait(38));
        this.press(Zelda::getSettingsCommand);
        // Reset brings back the game's soft keys and the default 50 for up.
        assertEquals("Меню,Настройки", this.press(Zelda::getResetCommand));
        assertEquals(50, this.canvas.keyUp);
    }
}
