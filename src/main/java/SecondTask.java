import java.util.TimerTask;

/** Adds a second to the play time each second while the game runs. */
public class SecondTask
extends TimerTask {
    private Zelda zelda;

    public SecondTask(Zelda zelda) {
        this.zelda = zelda;
    }

    public void run() {
        GameCanvas gameCanvas = Zelda.getGameCanvas(this.zelda);
        if (gameCanvas.inGame && gameCanvas.screen == 1 && !gameCanvas.overlayVisible
                && !gameCanvas.paused) {
            gameCanvas.seconds++;
        }
    }
}
