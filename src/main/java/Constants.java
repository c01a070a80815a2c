import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;

/**
 * Sound and vibration on the device's MIDP 2.0 API. Each SOUND_ id is the note it plays. The
 * vibration setting lives in GameView.vibrationEnabled and the sound setting in
 * GameView.soundEnabled.
 */
public class Constants {

    public static final int SOUND_SHOOT = 72;
    public static final int SOUND_HIT = 60;
    public static final int SOUND_CATCH = 76;
    public static final int SOUND_COLLECT = 79;
    public static final int SOUND_ALERT = 84;
    public static final int SOUND_TRIGGER = 67;
    public static final int SOUND_DAMAGE = 55;
    public static final int SOUND_PICKUP = 81;
    public static final int SOUND_BONUS = 88;
    public static final int SOUND_FAIL = 48;
    public static final int VIBRATE_DURATION = 100;
    // Length of one game sound in ms
    private static final int SOUND_LENGTH = 100;

    private final GameView game;
    private final boolean vibration;
    // The device's tone player, or null where it has none and Manager.playTone plays instead
    private Player tonePlayer = null;
    private boolean paused = false;
    // ms left of the sound and the vibration that were started
    private int soundTimer = 0;
    private int vibrateTimer = 0;

    public Constants(GameView game) {
        this.game = game;
        // vibrate(0) starts nothing and answers whether the device has a vibrator.
        vibration = Display.getDisplay(game.midlet).vibrate(0);
    }

    /**
     * MIDP 2.0 asks Manager.playTone of every device, so tones can always be asked for; a device
     * without an audio line only stays silent.
     */
    public boolean hasSound() {
        return true;
    }

    public boolean hasVibration() {
        return vibration;
    }

    /**
     * Gets the device's tone player ready for playSound. A device that gives none, such as
     * MicroEmulator, plays each tone through Manager.playTone instead.
     */
    public void load() {
        try {
            tonePlayer = Manager.createPlayer(Manager.TONE_DEVICE_LOCATOR);
            tonePlayer.realize();
        } catch (Exception e) {
            tonePlayer = null;
        }
    }

    /**
     * Plays sound id at volume / 255 of full, loop times over.
     */
    public void playSound(int id, int volume, int loop) {
        play(id, SOUND_LENGTH, volume * 100 / 255, loop);
    }

    public void playTone(int note, int duration) {
        play(note, duration, 100, 1);
    }

    private void play(int note, int duration, int level, int loop) {
        if (paused || !game.soundEnabled) {
            return;
        }
        try {
            if (tonePlayer == null) {
                Manager.playTone(note, duration * loop, level);
            } else {
                tonePlayer.stop();
                tonePlayer.deallocate();
                // Tempo 100 at resolution 60 makes one unit 10 ms.
                ((ToneControl) tonePlayer.getControl("ToneControl")).setSequence(new byte[] {
                    ToneControl.VERSION, 1, ToneControl.TEMPO, 100, ToneControl.RESOLUTION, 60,
                    (byte) note, (byte) (duration / 10)});
                ((VolumeControl) tonePlayer.getControl("VolumeControl")).setLevel(level);
                tonePlayer.setLoopCount(loop);
                tonePlayer.start();
            }
            soundTimer = duration * loop;
        } catch (Exception e) {
            // MediaException or a runtime error where the device has no audio line: stay silent
        }
    }

    /**
     * Vibrates for duration ms when the vibration setting is on. MIDP's vibrate takes a length
     * only, so strength and the last value are not applied.
     */
    public void vibrate(int duration, int strength, int gap) {
        if (!paused && game.vibrationEnabled && Display.getDisplay(game.midlet).vibrate(duration)) {
            vibrateTimer = duration;
        }
    }

    public void vibrate(int strength, int duration) {
        vibrate(duration, strength, 0);
    }

    public boolean isBusy() {
        return soundTimer > 0 || vibrateTimer > 0;
    }

    /**
     * Called once a frame by the game loop.
     */
    public void update() {
        if (soundTimer > 0) {
            soundTimer = (int) (soundTimer - game.frameDelta);
        }
        if (vibrateTimer > 0) {
            vibrateTimer = (int) (vibrateTimer - game.frameDelta);
        }
    }

    public void stopAll() {
        if (vibrateTimer > 0) {
            Display.getDisplay(game.midlet).vibrate(0);
        }
        try {
            if (tonePlayer != null) {
                tonePlayer.stop();
            }
        } catch (Exception e) {
        }
        soundTimer = 0;
        vibrateTimer = 0;
    }

    /**
     * Stops everything and holds new sounds and vibrations back until resume().
     */
    public void pause() {
        paused = true;
        stopAll();
    }

    public void resume() {
        paused = false;
    }
}
