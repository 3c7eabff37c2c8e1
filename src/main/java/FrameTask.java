import java.util.TimerTask;

import javax.microedition.lcdui.Command;

/** Every 70 ms: the soft keys of a new screen, the return from changed keys, the repaint. */
public class FrameTask
extends TimerTask {
    /** The screens with soft keys, two each, in the commands' order. */
    private static final int[] SCREENS = {0, 30, 1, 7};
    private Zelda zelda;
    /** None at first, so the first run attaches the soft keys of the launch screen. */
    private int shownScreen = Integer.MIN_VALUE;

    public FrameTask(Zelda zelda) {
        this.zelda = zelda;
    }

    /** On the host's event thread: its queue fails when other threads post paints. */
    public void run() {
        GameCanvas gameCanvas = Zelda.getGameCanvas(this.zelda);
        if (!gameCanvas.paused) {
            gameCanvas.display.callSerially(new Runnable() {
                public void run() {
                    FrameTask.this.runFrame(gameCanvas);
                }
            });
        }
    }

    private void runFrame(GameCanvas gameCanvas) {
        if (gameCanvas.keysChanged) {
            gameCanvas.keysChanged = false;
            gameCanvas.screen = gameCanvas.previousScreen;
        }
        int screen = gameCanvas.screen;
        if (screen != this.shownScreen) {
            this.shownScreen = screen;
            Zelda zelda = this.zelda;
            Command[] commands = {
                Zelda.getStartCommand(zelda), Zelda.getExitCommand(zelda),
                Zelda.getPlayCommand(zelda), Zelda.getMainMenuCommand(zelda),
                Zelda.getMenuCommand(zelda), Zelda.getSettingsCommand(zelda),
                Zelda.getBackCommand(zelda), Zelda.getResetCommand(zelda)
            };
            for (int i = 0; i < commands.length; i++) {
                if (SCREENS[i / 2] == screen) {
                    gameCanvas.addCommand(commands[i]);
                }
                else {
                    gameCanvas.removeCommand(commands[i]);
                }
            }
            gameCanvas.needsRepaint = true;
        }
        if (gameCanvas.inGame || gameCanvas.needsRepaint) {
            gameCanvas.needsRepaint = false;
            gameCanvas.repaint();
        }
    }
}
