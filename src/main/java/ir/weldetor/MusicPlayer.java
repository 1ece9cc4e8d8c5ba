package ir.weldetor;

import android.media.MediaPlayer;

import java.util.Random;

public class MusicPlayer {

	private static int[] soundTracks =
		new int[]{R.raw.sound_main_1, R.raw.sound_main_2, R.raw.sound_main_3, R.raw.sound_main_4};
	
	private static int currentTrack = -1;
	
	/**
	 * A player is created only when none exists, so stopMusic must run first to switch between
	 * menu tracks and the game sound.
	 */
	public static void startMusic() {
		if (GameData.mediaPlayer == null) {
            if (!GameData.isInGame)
                playNextTrack();
            else
                playGameSound();
		}
	}
	
	public static void playNextTrack() {
		try {
            
            advanceTrack();
            
			// Playback starts only when GameData.isMusicOn is set. Otherwise the player is
			// prepared but idle. Any failure here is swallowed.
			GameData.mediaPlayer = MediaPlayer.create(App.getContext(), soundTracks[currentTrack]);
			GameData.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {				
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
					playNextTrack();
				}
			});

            if (GameData.isMusicOn)
                GameData.mediaPlayer.start();
		}
		catch (Exception ex) { }
	}
	
	public static void playGameSound() {
		GameData.mediaPlayer = MediaPlayer.create(App.getContext(), R.raw.sound_game);
		GameData.mediaPlayer.setLooping(true);

        if (GameData.isMusicOn)
            GameData.mediaPlayer.start();
	}
	
	public static void stopMusic() {
		if (GameData.mediaPlayer != null) {
			if (GameData.mediaPlayer.isPlaying()){
				GameData.mediaPlayer.stop();
            	}
			// Reset and release free the native player. Setting the field to null lets startMusic
			// create a new one.
			GameData.mediaPlayer.reset();
			GameData.mediaPlayer.release();
            	GameData.mediaPlayer = null;
		}
	}
    
    private static void advanceTrack(){
        // The first pick is random, then tracks cycle in order and wrap: of four tracks, starting
        // at 2 gives 3, 0, 1.
        currentTrack = currentTrack == -1 ? (new Random()).nextInt(soundTracks.length) : currentTrack == soundTracks.length - 1 ? 0 : currentTrack + 1   ;
    }
}
