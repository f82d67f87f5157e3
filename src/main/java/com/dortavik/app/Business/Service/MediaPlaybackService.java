/*
 * Plays chapter audio in an Android background service built around one MediaPlayer, and registers
 * itself with MediaPlaybackServiceManager on each start; that manager supplies chapters through
 * playCurrentChapter and playNextChapter. A caller passes a uri and start position to
 * setupMediaPlayer. The player prepares asynchronously, seeks, broadcasts AUDIO_PREPARED, and
 * plays once setupAudioManager is granted audio focus. Pausing runs through removeAudioManager,
 * which abandons focus and then calls stopPlayer; each play or pause updates the player
 * notification and broadcasts AUDIO_TOGGLE with the action. AUDIO_CONTROL broadcasts and
 * noisy-audio events feed the same play/pause path, and chapter completion hands off to the
 * manager for the next chapter.
 */
package com.dortavik.app.Business.Service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.annotation.Nullable;

import com.dortavik.app.Business.Notifications.PlayerNotification;
import com.dortavik.app.Model.Constants.AppConfig;
import com.dortavik.app.Model.Constants.GeneralConstants;
import com.dortavik.app.Model.DatabaseAccess.PurchasedBooksDataManager;
import com.dortavik.app.R;
import com.dortavik.app.Utils.ToastUtils;
import com.calbetra.logger.Business.Logger;

import java.io.IOException;

public class MediaPlaybackService extends Service implements AudioManager.OnAudioFocusChangeListener
{
    /**
     * Set true when playback starts or preparation finishes, and false in releasePlayer and
     * onDestroy; it is static so other classes can read it without holding the service instance.
     */
    public static Boolean running = false;
    private MediaPlayer mediaPlayer;
    /**
     * Counts re-prepare attempts for unclassified playback errors in onError; onPrepared resets it
     * to 0, so up to three retries are made between successful preparations.
     */
    private int retryCount = 0;
    private BroadcastReceiver controlReceiver;
    /**
     * Start position in milliseconds given to setupMediaPlayer; onPrepared seeks to it when
     * nonzero, and retries and failed starts reuse it.
     */
    private int timeFromDB;
    /**
     * Last source passed to setupMediaPlayer; while it is null the control receiver ignores play
     * and pause commands.
     */
    private Uri uri;

    /**
     * Registered for ACTION_AUDIO_BECOMING_NOISY, which the system sends when output is about to
     * move to the speaker, such as when headphones are unplugged; it pauses only if audio is
     * currently playing.
     */
    private BroadcastReceiver headPhoneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    removeAudioManager();
                }
            }catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    };
    /**
     * Stops and releases the player and then abandons focus; exceptions are logged and not
     * rethrown, so callers such as onTaskRemoved always reach the focus and flag steps.
     */
    public void releasePlayer() {
        try
        {
            if(mediaPlayer.isPlaying())
            {
                Logger.getInstance().write(Logger.LogLevel.Debug,"MediaPlaybackService","releasePlayer","Stop media player");
                mediaPlayer.stop();
            }
            Logger.getInstance().write(Logger.LogLevel.Debug,"MediaPlaybackService","releasePlayer","Releasing player");
            mediaPlayer.release();
        }catch (Exception e)
        {
            Logger.getInstance().write(Logger.LogLevel.Error,"MediaPlaybackService","releasePlayer","Failed to release player-"+e.getMessage(),e.getStackTrace());
            e.printStackTrace();
        }
        removeAudioManager();
        running = false;
    }

    @Override
    public void onCreate() {
        super.onCreate();


    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Drops any foreground state left from an earlier start, so the notification is only
        // pinned again once playback actually begins.
        stopForeground(true);
        // A further start replaces the player, so the earlier one is released first.
        if (mediaPlayer != null)
            mediaPlayer.release();
        initMediaPlayer();
        initNoisyReceiver();
        initControlReceiver();
        // The service registers itself with the manager only after the player and receivers exist,
        // so the manager never gets a service without a player.
        MediaPlaybackServiceManager.getInstance().setService(this);
        // The system will not recreate the service after killing it; the uri and position held in
        // fields would not survive that anyway.
        return START_NOT_STICKY;
    }

    /**
     * Returns whether focus was granted; playback starts only on a grant, and any other result
     * shows a toast and leaves the player as it is.
     */
    public boolean setupAudioManager() {
        Logger.getInstance().write(Logger.LogLevel.Info,"MediaPlaybackService","setupAudioManager","Setting audio manager");
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) // Start playback
        {
            startPlayer();
            return true;
        } else
        {
            ToastUtils.showToastCenter(this, "Cannot get audio focus.");
            return false;
        }
    }

    /**
     * Pause path used by the headphone receiver, the control receiver and onDestroy; the player is
     * paused only when the abandon request reports success.
     */
    public void removeAudioManager() {
        Logger.getInstance().write(Logger.LogLevel.Info,"MediaPlaybackService","removeAudioManager","removing audio manager");
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int result = audioManager.abandonAudioFocus(this);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
            stopPlayer();
        else if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED)
            ToastUtils.showToastCenter(this, "Cannot get audio focus.");
    }

    /**
     * Used after completion or error, when the player may be in a completed or error state; it
     * only gives up focus and does not touch the player.
     */
    public void removeAudioManagerOnComplete() {
        Logger.getInstance().write(Logger.LogLevel.Info,"MediaPlaybackService","removeAudioManagerOnComplete","removing audio manager after completion");
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.abandonAudioFocus(this);
    }

    /**
     * If start() leaves the player not playing, for example because it was never prepared, the
     * stored uri and position are used to prepare again, or the manager is asked to load the
     * current chapter when there is no uri.
     */
    private void startPlayer() {
        try
        {
            if (mediaPlayer != null)
            {
                Logger.getInstance().write(Logger.LogLevel.Debug,"MediaPlaybackService","startPlayer","Starting audio player");
                running=true;
                mediaPlayer.start();
                if(!mediaPlayer.isPlaying()) {
                    if(uri!=null)
                        setupMediaPlayer(uri,timeFromDB);
                    else
                        MediaPlaybackServiceManager.getInstance().playCurrentChapter(this);
                }
                else
                {
                    // Passing true selects the playing layout; startForeground keeps the service
                    // alive while playing, and a null notification skips that step but still sends
                    // the play broadcast.
                    Notification notification= PlayerNotification.updateNotificationLayout(this,true);
                    if (notification != null)
                        startForeground(GeneralConstants.NOTIFICATION_PLAYER_ID, notification);
                    Intent intent = new Intent();
                    intent.setAction("com.dortavik.app.AUDIO_TOGGLE");
                    intent.putExtra("action", GeneralConstants.NOTIFICATION_ACTION_PLAY);
                    sendBroadcast(intent);
                }

            }
        }catch (IllegalStateException e)
        {
            Logger.getInstance().write(Logger.LogLevel.Error,"MediaPlaybackService","startPlayer","Failed to start player-"+e.getMessage(),e.getStackTrace());
            e.printStackTrace();
        }


    }

    /**
     * Uses pause instead of stop so the position is kept and a later start() resumes from it.
     * stopForeground(false) leaves the notification visible, and the paused layout is then
     * reposted under the same id.
     */
    private void stopPlayer() {
        try {
            Notification notification;
            if (mediaPlayer != null) {
                Logger.getInstance().write(Logger.LogLevel.Debug,"MediaPlaybackService","startPlayer","Stops audio player");
                mediaPlayer.pause();
                notification = PlayerNotification.updateNotificationLayout(this,false);
                if (notification != null) {
                    stopForeground(false);
                    NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    mNotificationManager.notify(GeneralConstants.NOTIFICATION_PLAYER_ID, notification);
                }
                Intent intent = new Intent();
                intent.setAction("com.dortavik.app.AUDIO_TOGGLE");
                intent.putExtra("action", GeneralConstants.NOTIFICATION_ACTION_PAUSE);
                sendBroadcast(intent);
            }
        }catch (IllegalStateException e)
        {
            Logger.getInstance().write(Logger.LogLevel.Error,"MediaPlaybackService","stopPlayer","Failed to stop player-"+e.getMessage(),e.getStackTrace());
        }
    }

    /**
     * Listens for AUDIO_CONTROL broadcasts whose int extra "action" carries a play or pause code.
     */
    private void initControlReceiver(){
        Logger.getInstance().write(Logger.LogLevel.Info,"MediaPlaybackService","initControlReceiver","Controlling broadcast receiver");
        IntentFilter intentFilter = new IntentFilter("com.dortavik.app.AUDIO_CONTROL");
        // A further start replaces the receiver, so the earlier one is unregistered first.
        if (controlReceiver != null)
            unregisterReceiver(controlReceiver);
        controlReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.getInstance().write(Logger.LogLevel.Info,"MediaPlaybackService","onReceive","Received control receiver");
                if(uri !=null)
                {
                    // A missing extra defaults to -1, which matches neither case, so the broadcast
                    // is ignored.
                    int action=intent.getIntExtra("action",-1);
                    switch (action) {
                        case GeneralConstants.NOTIFICATION_ACTION_PLAY:
                            // Play requests focus and starts on a grant; pause abandons focus and
                            // pauses, so both paths keep focus in step with playback.
                            setupAudioManager();
                            break;
                        case GeneralConstants.NOTIFICATION_ACTION_PAUSE:
                            removeAudioManager();
                    }
                }
                else
                {
                    Logger.getInstance().write(Logger.LogLevel.Debug,"MediaPlaybackService","onReceive","Received control receiver after application killed");
                }
            }
        };
        registerReceiver(controlReceiver, intentFilter);
    }

    /**
     * Creates a fresh idle player. The partial wake lock keeps the CPU running during playback
     * with the screen off, and volume 1 is full level on both channels.
     */
    private void initMediaPlayer() {
        Logger.getInstance().write(Logger.LogLevel.Info,"MediaPlaybackService","initMediaPlayer","Initializing media player");
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setVolume(1, 1);
    }

    private void initNoisyReceiver() {
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(headPhoneReceiver, filter);
    }


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; other components reach the service through the reference held
        // by MediaPlaybackServiceManager.
        return null;
    }

    @Override
    public void onDestroy() {
        running=false;
        // Abandoning focus here also pauses playback before the player is released and the
        // receivers are unregistered.
        removeAudioManager();
        mediaPlayer.release();
        try
        {
            Logger.getInstance().write(Logger.LogLevel.Info,"MediaPlaybackService","onDestroy","Un-register broadcast receiver");
            unregisterReceiver(headPhoneReceiver);
            unregisterReceiver(controlReceiver);
        }catch(Exception e)
        {
            Logger.getInstance().write(Logger.LogLevel.Critical,"MediaPlaybackService","onDestroy","Failed to  unregister broadcast receivers-"+e.getMessage(),e.getStackTrace());
            e.printStackTrace();
        }
        super.onDestroy();
    }


    /**
     * Another app can take audio focus at any time; this keeps playback in step with the current
     * focus state.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        try
        {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            switch (focusChange) {
                // Restores full volume after ducking, but only while playing.
                case AudioManager.AUDIOFOCUS_GAIN:
                    if(mediaPlayer!=null && mediaPlayer.isPlaying())
                        mediaPlayer.setVolume(1.0f, 1.0f);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    // Both full and transient losses pause, but only when the system reports music
                    // is active; isMusicActive covers the whole device, not only this player.
                    if(audioManager.isMusicActive())
                        stopPlayer();
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    if(audioManager.isMusicActive())
                        stopPlayer();
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    // A duckable loss lowers the volume to 30 percent instead of pausing;
                    // AUDIOFOCUS_GAIN raises it again.
                    if(mediaPlayer!=null && mediaPlayer.isPlaying())
                        mediaPlayer.setVolume(0.3f, 0.3f);
                    break;
                default:
                    break;
            }
        }catch (Exception e)
        {
            e.printStackTrace();
            Logger.getInstance().write(Logger.LogLevel.Error,"MediaPlaybackService","onAudioFocusChange","error Response - unknown",e.getStackTrace());
        }

    }

    /**
     * The finally block always creates a new player, so mediaPlayer is non-null and idle
     * afterwards even when stop or release throws.
     */
    public void resetMediaPlayer() {
        try {
            Logger.getInstance().write(Logger.LogLevel.Debug,"MediaPlaybackService","resetMediaPlayer","Resetting media player");
            if(mediaPlayer.isPlaying())
                mediaPlayer.stop();
            mediaPlayer.release();
        }catch (Exception e)
        {
            Logger.getInstance().write(Logger.LogLevel.Error,"MediaPlaybackService","stopPlayer",e.getMessage(),e.getStackTrace());
        }
        finally
        {
            initMediaPlayer();
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        releasePlayer();
        PlayerNotification.removePlayerNotifications(this);
        stopForeground(true);
    }

    /**
     * Returns false for a null player, and also when isPlaying throws, for example on a player in
     * a bad state.
     */
    public Boolean isPlaying() {
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying())
                return true;
            else
                return false;
        }catch (Exception e)
        {
            Logger.getInstance().write(Logger.LogLevel.Error,"MediaPlaybackService","isPlaying",e.getMessage(),e.getStackTrace());
            e.printStackTrace();
            return false;
        }
    }



    /**
     * Stores the current position in milliseconds for the chapter, so it can be passed back later
     * as mediaTime to resume.
     */
    public void saveMediaPlayerState(long chapterId) {
        Logger.getInstance().write(Logger.LogLevel.Debug,"MediaPlaybackService","saveMediaPlayerState","Saving current timestamp of audio");
        PurchasedBooksDataManager.getInstance().updateTimeStamp(this,chapterId,mediaPlayer.getCurrentPosition());
    }

    public void setupMediaPlayer( final  Uri uri, final  int mediaTime) {
        setupMediaPlayer(uri,mediaTime,false);
    }

    /**
     * The uri and time are stored first so that retries, failed starts and the control receiver
     * can reuse them. A null uri hands off to the manager to load the current chapter.
     */
    public void setupMediaPlayer( final  Uri uri, final  int mediaTime, final  boolean shouldAutoStart) {
        timeFromDB=mediaTime;
        this.uri=uri;

        if(uri==null) {
            MediaPlaybackServiceManager.getInstance().playCurrentChapter(this);
            return;
        }
        final Context context = getApplicationContext();
        try {

            // setDataSource needs an idle player; in any other state it throws
            // IllegalStateException, which is handled below by rebuilding the player and calling
            // this method again.
            mediaPlayer.setDataSource(context,uri);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            ToastUtils.showToastCenter(context, getString(R.string.player_activity_file_not_found));
            Logger.getInstance().write(Logger.LogLevel.Error, "MediaPlaybackService", "setupMediaPlayer", e.getMessage(), e.getStackTrace());
        } catch (IllegalStateException e) {
                mediaPlayer.release();
                resetMediaPlayer();
                setupMediaPlayer(uri,timeFromDB);
            Logger.getInstance().write(Logger.LogLevel.Error, "MediaPlaybackService", "setupMediaPlayer", e.getMessage(), e.getStackTrace());
        }

        // prepareAsync returns at once, so these listeners run later when preparation ends, fails
        // or playback completes.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // A successful prepare resets the error retry budget, marks the service running,
                // and moves to the saved position before the prepared broadcast is sent.
                retryCount=0;
                running=true;
                if(timeFromDB!=0)
                {
                    mediaPlayer.seekTo(timeFromDB);
                }

                Intent intent = new Intent();
                intent.setAction("com.dortavik.app.AUDIO_PREPARED");
                sendBroadcast(intent);

                // Only the three-argument call with true starts playback here; the two-argument
                // overload prepares without playing.
                if(shouldAutoStart)
                    setupAudioManager();
            }
        });

        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Logger.getInstance().write(Logger.LogLevel.Debug,"MediaPlaybackService","onError","Getting media playback error.");
                // A timeout is detected from extra and checked first; known what codes then map to
                // specific toasts. Only unclassified errors are retried: counts 0, 1 and 2 each
                // re-prepare, and at 3 the unknown-error toast is shown.
                if (extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT)
                    ToastUtils.showToastCenterShort(context, getString(R.string.player_activity_connection_error));
                else if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED)
                    ToastUtils.showToastCenterShort(context, getString(R.string.player_activity_server_error));
                else if (what == MediaPlayer.MEDIA_ERROR_UNSUPPORTED)
                    ToastUtils.showToastCenterShort(context, getString(R.string.player_activity_media_error));
                else if (what == MediaPlayer.MEDIA_ERROR_MALFORMED)
                    ToastUtils.showToastCenterShort(context, getString(R.string.player_activity_resources_error));
                else if (what == MediaPlayer.MEDIA_ERROR_IO)
                    ToastUtils.showToastCenterShort(context, getString(R.string.player_activity_resources_error));
                else if (what == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK)
                    ToastUtils.showToastCenterShort(context, getString(R.string.player_activity_media_error));
                else {
                    if (retryCount < 3) {
                        if (uri != null)
                            setupMediaPlayer(uri, timeFromDB);
                        retryCount++;
                    } else
                        ToastUtils.showToastCenterShort(context, getString(R.string.player_activity_unknown_error));
                }

                // In every error case the notification is cleared, foreground and focus are
                // dropped, and AUDIO_ERROR is broadcast; returning true marks the error as
                // handled, so MediaPlayer does not also call the completion listener.
                PlayerNotification.removePlayerNotifications(context);
                stopForeground(true);
                removeAudioManagerOnComplete();

                Intent intent = new Intent();
                intent.setAction("com.dortavik.app.AUDIO_ERROR");
                sendBroadcast(intent);
                return true;
            }
        });

        // At the end of a chapter the notification, foreground state and focus are cleared before
        // the manager is asked to play the next chapter.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                PlayerNotification.removePlayerNotifications(context);
                stopForeground(true);
                removeAudioManagerOnComplete();
                Logger.getInstance().write(Logger.LogLevel.Info,"MediaPlaybackService","onCompletion","Chapter completion");
                MediaPlaybackServiceManager.getInstance().playNextChapter(context);
            }
        });
    }

    /**
     * Seeks to the current position plus AppConfig.SKIP_DURATION milliseconds; a null player makes
     * this a no-op.
     */
    public void fastForward() {
        if(mediaPlayer!=null)
            mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() + AppConfig.SKIP_DURATION);
    }

    /**
     * Seeks to the current position minus AppConfig.SKIP_DURATION milliseconds.
     */
    public void rewind() {
        if(mediaPlayer!=null)
            mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() - AppConfig.SKIP_DURATION);
    }

    /**
     * progress is an absolute position in milliseconds.
     */
    public void seekTo(int progress) {
        if(mediaPlayer!=null)
            mediaPlayer.seekTo(progress);
    }

    /**
     * Unlike the seek methods, the getters below do not check for a null player, so they need a
     * started service.
     */
    public int getPlayerDuration() {
        return mediaPlayer.getDuration();
    }

    public int getPlayerCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    public Uri getUri() {
        return uri;
    }
}
