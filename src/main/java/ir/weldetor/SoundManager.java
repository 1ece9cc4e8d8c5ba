/*
 * Loads every Sound into one SoundPool and stores the sample id each load returns at that sound's
 * ordinal, so playSound finds ids by ordinal. loadSounds must run first; until then playSound
 * returns silently.
 */
package ir.weldetor;

import android.media.AudioManager;
import android.media.SoundPool;

/**
 * Short sound effects, loaded once at the splash. They play only while the sound setting
 * (GameData.isSoundOn, written by SettingsActivity's sound button) is on.
 */
public class SoundManager {

    public enum Sound {
        Buttons(R.raw.sound_buttons), Buy(R.raw.sound_buy), Cheers(R.raw.sound_cheers), Coin(R.raw.sound_coin),
        Correct(R.raw.sound_correct), End(R.raw.sound_end), Hint(R.raw.sound_hint), Hooray(R.raw.sound_hooray),
        Incorrect(R.raw.sound_incorrect), LetterAdd(R.raw.sound_letteradd), LetterRemove(R.raw.sound_letterremove),
        Level(R.raw.sound_level), Lights(R.raw.sound_lights), Rank(R.raw.sound_rank), Report(R.raw.sound_report),
        Start(R.raw.sound_start);

        final int resId;

        Sound(int resId) {
            this.resId = resId;
        }
    }

    private static SoundPool soundPool;
    private static int[] soundIds = new int[Sound.values().length];

    public static void loadSounds() {
        // Repeated calls are ignored, so the samples load only once.
        if (soundPool != null)
            return;
        // At most four streams play at the same time.
        soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        for (Sound sound : Sound.values())
            soundIds[sound.ordinal()] = soundPool.load(App.getContext(), sound.resId, 1);
    }

    public static void playSound(Sound sound) {
        if (!GameData.isSoundOn || soundPool == null)
            return;
        // Full volume on both channels, priority 1, no loop, normal rate.
        soundPool.play(soundIds[sound.ordinal()], 1f, 1f, 1, 0, 1f);
    }
}
