/*
 * Runs the game as a MIDlet: it builds the display and game canvas, defines the soft-key commands
 * and starts one timer that drives a per-frame task and a per-second task. The canvas holds the
 * game's state, and commandAction moves the player between screens by writing the canvas's screen,
 * overlay and flag fields directly. It also swaps which commands are attached, so the soft keys
 * match the current screen. destroyApp shuts down sound, the timer and the canvas. The static
 * getters give package-level access to the private canvas and commands.
 */
import java.util.Timer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class Zelda
extends MIDlet implements CommandListener {
    /**
     * Every command handler reads and writes fields on this canvas; no separate state is kept
     * here.
     */
    private GameCanvas gameCanvas;
    private Command exitCommand;
    private Command menuCommand;
    private Command saveExitCommand;
    private Command backCommand;
    private Command startCommand;
    private Command settingsCommand;
    private Command resetCommand;
    private Command playCommand;
    private Command mainMenuCommand;
    private Display display;
    private FrameTask frameTask;
    private Timer timer;
    private SecondTask secondTask;

    public Zelda() {
        frameTask = new FrameTask(this);
        timer = new Timer();
        secondTask = new SecondTask(this);
        // The display must be obtained before the canvas, because the canvas constructor receives
        // it.
        display = Display.getDisplay(this);
        gameCanvas = new GameCanvas(display, this);
        // The second number is the priority; of commands that share a soft key, lower values rank
        // first.
        startCommand = new Command("Старт", Command.SCREEN, 1);
        playCommand = new Command("Играть", Command.SCREEN, 1);
        menuCommand = new Command("Меню", Command.SCREEN, 1);
        settingsCommand = new Command("Настройки", Command.SCREEN, 2);
        exitCommand = new Command("Выход", Command.SCREEN, 2);
        saveExitCommand = new Command("Сохр-выйти", Command.SCREEN, 2);
        backCommand = new Command("Вернуться", Command.SCREEN, 1);
        resetCommand = new Command("Сброс", Command.SCREEN, 1);
        mainMenuCommand = new Command("Главное меню", Command.SCREEN, 1);
        // Only Start is attached at launch; commandAction adds and removes the others as the
        // player moves between screens.
        this.gameCanvas.addCommand(startCommand);
        this.gameCanvas.setCommandListener(this);
        // Both tasks share one timer thread: frames every 70 ms, ticks every second
        timer.scheduleAtFixedRate(frameTask, 100L, 70L);
        timer.scheduleAtFixedRate(secondTask, 100L, 1000L);
    }

    /**
     * Pausing only sets the flag; the canvas is left as the current screen.
     */
    public void pauseApp() {
        if (!this.gameCanvas.paused) {
            this.gameCanvas.paused = true;
        }
    }

    /**
     * The canvas is made current again only when resuming from a pause.
     */
    public void startApp() {
        if (this.gameCanvas.paused) {
            this.gameCanvas.paused = false;
            this.gameCanvas.display.setCurrent(this.gameCanvas);
        }
    }

    /**
     * Sound is shut down only if the sound manager was initialized; the other teardown steps run
     * either way.
     */
    public void destroyApp(boolean unconditional) {
        SoundManager soundManager = this.gameCanvas.soundManager;
        if (soundManager.initialized) {
            try {
                // The stopping flag is raised and then there is a 100 ms sleep before the players
                // are touched. A player is stopped only if it is STARTED, then both are closed.
                soundManager.stopping = true;
                Thread.sleep(100L);
                if (soundManager.musicPlayer.getState() == Player.STARTED) {
                    soundManager.musicPlayer.stop();
                }
                if (soundManager.effectPlayer.getState() == Player.STARTED) {
                    soundManager.effectPlayer.stop();
                }
                soundManager.musicPlayer.close();
                soundManager.effectPlayer.close();
            }
            catch (Exception exception) {
                System.out.println(exception.toString());
            }
        }
        // Cancelling the timer before releasing the canvas means no further frame or second tasks
        // get scheduled.
        this.timer.cancel();
        this.gameCanvas.release();
        this.display.setCurrent(null);
        System.gc();
        this.notifyDestroyed();
    }

    /**
     * Each branch compares command identity. A given command matches at most one branch, so only
     * one handler runs per call.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == startCommand) {
            this.gameCanvas.removeCommand(startCommand);
            this.gameCanvas.removeCommand(resetCommand);
            // Screen 30 and overlay type 4 are set before loading. The load and game setup run
            // synchronously on this callback, and the overlay is cleared once they finish.
            this.gameCanvas.screen = 30;
            this.gameCanvas.gameStarted = true;
            this.gameCanvas.progress = 0;
            this.gameCanvas.overlayVisible = true;
            this.gameCanvas.overlayType = 4;
            this.gameCanvas.loadResources();
            this.gameCanvas.initGame();
            this.gameCanvas.overlayVisible = false;
            this.gameCanvas.overlayType = 0;
        }
        if (command == resetCommand) {
            // Restore the default keypad bindings (keys 2, 8, 4, 6, 5, 7, 9)
            this.gameCanvas.keyUp = 50;
            this.gameCanvas.keyDown = 56;
            this.gameCanvas.keyLeft = 52;
            this.gameCanvas.keyRight = 54;
            this.gameCanvas.keyFire = 53;
            this.gameCanvas.keyExtra1 = 55;
            this.gameCanvas.keyExtra2 = 57;
            this.gameCanvas.keysChanged = true;
        }
        if (command == exitCommand) {
            this.destroyApp(false);
            this.notifyDestroyed();
        }
        if (command == saveExitCommand) {
            // The save happens before teardown, so the canvas is still intact when it is written.
            this.gameCanvas.saveGame();
            this.destroyApp(false);
            this.notifyDestroyed();
        }
        if (command == settingsCommand) {
            this.gameCanvas.removeCommand(settingsCommand);
            this.gameCanvas.removeCommand(menuCommand);
            this.gameCanvas.addCommand(backCommand);
            this.gameCanvas.removeCommand(resetCommand);
            // The current screen is recorded before switching to settings screen 7.
            this.gameCanvas.previousScreen = this.gameCanvas.screen;
            this.gameCanvas.screen = 7;
        }
        if (command == playCommand) {
            // Play acts as one press of the currently bound fire key, then removes itself.
            this.gameCanvas.handleKey(this.gameCanvas.keyFire);
            this.gameCanvas.removeCommand(playCommand);
        }
        // Back restores the in-game command set of Menu and Settings, closes the menu and returns
        // to screen 1 with no overlay.
        if (command == backCommand) {
            this.gameCanvas.removeCommand(backCommand);
            this.gameCanvas.removeCommand(saveExitCommand);
            this.gameCanvas.addCommand(menuCommand);
            this.gameCanvas.removeCommand(resetCommand);
            this.gameCanvas.addCommand(settingsCommand);
            this.gameCanvas.showMenu(false);
            this.gameCanvas.screen = 1;
            this.gameCanvas.overlayType = 0;
            this.gameCanvas.overlayVisible = false;
        }
        if (command == menuCommand) {
            // On screens 0 and -1 the Menu command does nothing, and the attached commands stay as
            // they are.
            if (this.gameCanvas.screen == 0 || this.gameCanvas.screen == -1) {
                return;
            }
            this.gameCanvas.removeCommand(menuCommand);
            this.gameCanvas.removeCommand(settingsCommand);
            // Opening the menu replaces Menu and Settings with Save-and-exit and Back, and shows
            // overlay type 1.
            this.gameCanvas.addCommand(saveExitCommand);
            this.gameCanvas.addCommand(backCommand);
            this.gameCanvas.removeCommand(resetCommand);
            this.gameCanvas.overlayType = 1;
            this.gameCanvas.overlayVisible = true;
            this.gameCanvas.showMenu(true);
        }
        if (command == mainMenuCommand) {
            // Clearing inGame and setting needsRepaint makes screen 0 get drawn on a following
            // frame.
            this.gameCanvas.screen = 0;
            this.gameCanvas.inGame = false;
            this.gameCanvas.needsRepaint = true;
        }
    }

    /**
     * These static accessors take the instance as an argument and return its private fields
     * unchanged.
     */
    static GameCanvas getGameCanvas(Zelda zelda) {
        return zelda.gameCanvas;
    }

    static Command getExitCommand(Zelda zelda) {
        return zelda.exitCommand;
    }

    static Command getMenuCommand(Zelda zelda) {
        return zelda.menuCommand;
    }

    static Command getBackCommand(Zelda zelda) {
        return zelda.backCommand;
    }

    static Command getSaveExitCommand(Zelda zelda) {
        return zelda.saveExitCommand;
    }

    static Command getResetCommand(Zelda zelda) {
        return zelda.resetCommand;
    }

    static Command getStartCommand(Zelda zelda) {
        return zelda.startCommand;
    }

    static Command getSettingsCommand(Zelda zelda) {
        return zelda.settingsCommand;
    }

    static Command getMainMenuCommand(Zelda zelda) {
        return zelda.mainMenuCommand;
    }

    static Command getPlayCommand(Zelda zelda) {
        return zelda.playCommand;
    }
}
