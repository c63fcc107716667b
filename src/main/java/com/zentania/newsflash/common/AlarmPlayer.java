package com.zentania.newsflash.common;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;

/**
 * Started service that plays one alert sound; onBind returns null, so it cannot be bound.
 */
public class AlarmPlayer extends Service {

    private MediaPlayer mediaPlayer;
    private int currentSoundCode = 1;
    private Uri customSoundUri;
    private Api api;
    private ApplicationContext appContext;
    private Handler handler;

    AudioManager audioManager;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
        appContext = ApplicationContext.get(this);
        audioManager = (AudioManager)
                getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        if (api == null) api = Api.getInstance(appContext);
        try {

            int soundCode = api.getSoundCode();
            // A numeric intent action overrides the saved sound code. A non-numeric one throws, is
            // caught below, and nothing plays.
            if (intent.getAction() != null) {
                soundCode = Integer.parseInt(intent.getAction());
            }

            // Sound code will be -1 if we want to stop the service
            if (soundCode == -1) {
                // stop current mediaPlayer if any
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    handler.removeCallbacksAndMessages(null);
                    recoverOriginalVolume();
                }
                // Reached for -1 whether or not anything was playing; the service stops either
                // way.
                stopSelf();
                return super.onStartCommand(intent, flags, startId);
            }

            // Create a new MediaPlayer if there is none, the sound changed, or the custom sound changed
            if (mediaPlayer == null || currentSoundCode != soundCode
                    || currentSoundCode == 5 && (customSoundUri == null || !customSoundUri.equals(api.getCustomSound()))) {
                // Create media player, for default sounds
                if (soundCode != 5) {
                    // Code 5 means the custom sound from api.getCustomSound(); other codes map to
                    // a resource id.
                    int soundId = Utils.getSoundFromCode(this, soundCode);
                    if (mediaPlayer != null) {
                        // Stop and release the old player and its pending timer before replacing
                        // it.
                        mediaPlayer.pause();
                        mediaPlayer.release();
                        handler.removeCallbacksAndMessages(null);
                        recoverOriginalVolume();

                    }
                    mediaPlayer = MediaPlayer.create(getApplicationContext(), soundId);
                    log("create regular alarm media player");
                }
                // Create media player, for the custom sound
                else {
                    // create new media player only if current playing custom alarm sound is different then the new one
                    if (customSoundUri == null || !customSoundUri.equals(api.getCustomSound())) {
                        if (mediaPlayer != null) {
                            mediaPlayer.pause();
                            mediaPlayer.release();
                            handler.removeCallbacksAndMessages(null);
                            recoverOriginalVolume();
                        }
                        mediaPlayer = MediaPlayer.create(getApplicationContext(), api.getCustomSound());
                        customSoundUri = Uri.withAppendedPath(api.getCustomSound(), "");
                        log("create custom alarm media player");

                    }
                }

                // Recorded even when the custom sound was unchanged and the old player was kept.
                currentSoundCode = soundCode;

                // set onComplete listener so we can stop it's service, close handler and set back the original volume
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer m) {
                        log("setOnCompletionListener");

                        // Completion drops the pending timer check so it cannot act on a finished
                        // player.
                        handler.removeCallbacksAndMessages(null);
                        stopSelf();
                        recoverOriginalVolume();

                    }

                });
            }

            // A Precaution to avoid collision between multiple sounds
            // If media player has already been created we need to check if there's a sound that is now playing,
            // pause it any set back the original volume
            if (mediaPlayer.isPlaying()) {
                // Restarting over a sound still playing: stop it and its timer first, so only one
                // timer check is ever pending.
                log("isPlaying");

                mediaPlayer.pause();
                handler.removeCallbacksAndMessages(null);
                recoverOriginalVolume();
            }

            // Sets the volume according to user's settings
            float volume = (float) (1 - Math.log(100 - api.getVolumeLevel()) / Math.log(100));
            // Levels 0 to 99 map to 0.0 to 1.0 on a log curve. Level 90 gives 1 - ln10/ln100 =
            // 0.5, and level 50 gives about 0.15.
            mediaPlayer.setVolume(volume, volume);

            // record the original volume so we will be able to roll back later
            originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

            // everything is ready to play the sound
            log("Start");

            // Replays from the start when an existing player is reused.
            mediaPlayer.seekTo(0);
            mediaPlayer.setLooping(false);
            mediaPlayer.start();

            // Every 5 seconds, stop the alarm unless playback has moved past the elapsed time
            Runnable timerController = new Runnable() {
                private int multiplier = 1;

                @Override
                public void run() {
                    // Example: at 5 s a position of 4800 ms stops the sound, while 5100 ms
                    // reschedules. The next check at 10 s then compares against 10000 ms, so
                    // playback that stalls or falls behind is stopped.
                    if (mediaPlayer.getCurrentPosition() < multiplier*5000) {
                        log("mHandler");

                        mediaPlayer.pause();
                        stopSelf();
                        recoverOriginalVolume();
                    } else {
                        multiplier++;
                        handler.postDelayed(this, 5000);
                    }
                }
            };

            handler.postDelayed(timerController, 5000);
        } catch (Exception ex) {
            // Nothing plays, so the service stops.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    int originalVolume = -1;

    /**
     * Restores STREAM_MUSIC to the level captured before the last playback; -1 means nothing was
     * captured yet.
     */
    public void recoverOriginalVolume() {
        if (originalVolume >= 0) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
        }
    }

    @Override
    public void onDestroy() {
        log("onDestroy");

        if (mediaPlayer != null) mediaPlayer.release();
        handler.removeCallbacksAndMessages(null);
    }

    private void log(String message) {
        Utils.d(message, AlarmPlayer.class.getSimpleName());
    }

}
