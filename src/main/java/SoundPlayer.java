import javax.microedition.media.Manager;

/**
 * Plays one WAV resource of the jar. A machine without a sound device plays nothing.
 */
public final class SoundPlayer implements Runnable {
    private MainCanvas canvas;
    private String file;

    public SoundPlayer(MainCanvas canvas, String file) {
        this.canvas = canvas;
        this.file = file;
    }

    /**
     * Any failure, such as a missing file or no audio device, is swallowed, so a sound never stops
     * the game.
     */
    public final void run() {
        try {
            // The file is looked up from the jar root: "splash.wav" becomes "/splash.wav".
            Manager.createPlayer(canvas.getClass().getResourceAsStream(new StringBuffer("/").append(file).toString()), "audio/x-wav").start();
        } catch (Exception e) {
        }
    }
}
