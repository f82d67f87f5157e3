/*
 * Shows the now-playing screen for the current book: its title, the current chapter's name, its
 * cover and a play/pause button tied to the playback service. onCreateView reads the book and the
 * service from the MediaPlaybackServiceManager singleton and builds the view. Three broadcast
 * receivers are registered in onStart and unregistered in onStop. They keep the button icon and
 * chapter name in step with the service and call setupAudioManager once audio is prepared.
 * Clicking the button either replays the book, when the last chapter has finished, or toggles
 * playback through the service.
 */
package com.dortavik.app.UI.Player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.android.volley.toolbox.NetworkImageView;
import com.dortavik.app.Business.ImageHandling.ImageModifier;
import com.dortavik.app.Business.ServerConnector.VolleyGet;
import com.dortavik.app.Business.Service.MediaPlaybackService;
import com.dortavik.app.Business.Service.MediaPlaybackServiceManager;
import com.dortavik.app.Model.Constants.GeneralConstants;
import com.dortavik.app.Model.CustomObjects.ChapterObject;
import com.dortavik.app.Model.CustomObjects.PurchasedBookObject;
import com.dortavik.app.R;
import com.calbetra.logger.Business.Logger;

import java.io.File;
import java.io.FileNotFoundException;

public class AudioFrag extends Fragment {

    private View view;
    private NetworkImageView nImgBook;
    private ImageView imgBookPlayMusic;
    /**
     * Each receiver is non-null only between initReceiver and unregisterBroadcast. The null checks
     * there let unregisterBroadcast run twice without unregistering a receiver that is no longer
     * registered.
     */
    private BroadcastReceiver controlReceiver, completeReceiver, preparedReceiver;
    private ImageButton btnPlay;
    private Context context;
    /**
     * Captured once in onCreateView and may be null there. The initial icon check guards against
     * null; the click listener and preparedReceiver use it directly.
     */
    private MediaPlaybackService service;

    public static AudioFrag newInstance(String name, String email) {
        AudioFrag fragment = new AudioFrag();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept in a field so the same Context registers the receivers in onStart and unregisters
        // them in unregisterBroadcast. onCreate runs before onStart, so it is set by then.
        context = getActivity();
    }

    //-----Register broadcast on screen start; onStop un-registers them-----//
    @Override
    public void onStart() {
        super.onStart();
        // onStart follows onCreateView, so btnPlay and view already exist before any receiver can
        // fire.
        initReceiver(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        service = MediaPlaybackServiceManager.getInstance().getService();
        view = inflater.inflate(R.layout.fragment_audio, container, false);
        nImgBook = view.findViewById(R.id.nImgPlayer);
        imgBookPlayMusic = view.findViewById(R.id.imgBookPlayMusic);

        PurchasedBookObject currentBook = MediaPlaybackServiceManager.getInstance().getCurrentBook(context);
        // The chapter text below indexes the chapter list with getCurrentChapter cast to int, so
        // that value must be a valid index when the view is built.
        btnPlay = view.findViewById(R.id.ibtnPlay);

        ((TextView) view.findViewById(R.id.txtTitle)).setText(currentBook.getBookName());
        ((TextView) view.findViewById(R.id.txtDescription)).setText(currentBook.getChapterList().get((int) currentBook.getCurrentChapter()).getChapterName());

        // Cover source has three cases. A book that is not downloaded, or a downloaded book whose
        // local image file is missing, is loaded over the network into nImgBook, with default and
        // error placeholders. A downloaded book with an existing file is decoded locally into
        // imgBookPlayMusic. Only one of the two views is visible at a time.
        if (!currentBook.isDownloaded()) {
            imgBookPlayMusic.setVisibility(View.GONE);
            nImgBook.setVisibility(View.VISIBLE);
            nImgBook.setDefaultImageResId(R.drawable.app_icon_default);
            nImgBook.setErrorImageResId(R.drawable.app_icon_error);
            nImgBook.setImageUrl(currentBook.getServerImageUrl(), VolleyGet.getInstance().getImageLoader());
        } else {
            File imgFile = new File(currentBook.getLocalImageUrl());
            if (imgFile.exists()) {
                imgBookPlayMusic.setVisibility(View.VISIBLE);
                nImgBook.setVisibility(View.GONE);
                try {
                    Bitmap bm = ImageModifier.DownscaleBitmap(context, Uri.parse("file://" + imgFile.getAbsolutePath()), 200);
                    imgBookPlayMusic.setImageBitmap(bm);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    Logger.getInstance().write(Logger.LogLevel.Error, "AudioFrag", "onCreateView", e.getMessage(), e.getStackTrace());
                    imgBookPlayMusic.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.app_icon_default));
                }
            } else {
                imgBookPlayMusic.setVisibility(View.GONE);
                nImgBook.setVisibility(View.VISIBLE);
                nImgBook.setDefaultImageResId(R.drawable.app_icon_default);
                nImgBook.setErrorImageResId(R.drawable.app_icon_error);
                nImgBook.setImageUrl(currentBook.getServerImageUrl(), VolleyGet.getInstance().getImageLoader());
            }
        }

        //-----Controlling play/pause button based on whether player is running or not-----//
        if (service != null && service.isPlaying()) {
            // The icon reflects the service state only at view creation; the pause icon means
            // audio is playing. Later changes arrive through controlReceiver.
            Logger.getInstance().write(Logger.LogLevel.Info, "AudioFrag", "onCreateView", "Playing audio player");
            btnPlay.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.player_media_pause));
        } else {
            Logger.getInstance().write(Logger.LogLevel.Info, "AudioFrag", "onCreateView", "Pausing audio player");
            btnPlay.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.player_media_play));
        }

        //-----Replay last chapter or pause/play service-----//
        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click never changes the icon itself; it waits for the AUDIO_TOGGLE
                // broadcast. When not playing, it makes the same setupAudioManager call the
                // prepared receiver makes. When playing, it saves the player state under the
                // current book's server id before removeAudioManager.
                if (MediaPlaybackServiceManager.getInstance().isLastChapterFinished()) {
                    MediaPlaybackServiceManager.getInstance().replayBook(context);
                } else {
                    if (!service.isPlaying())
                        service.setupAudioManager();
                    else {
                        service.saveMediaPlayerState(MediaPlaybackServiceManager.getInstance().getCurrentBook(context).getServerId());
                        service.removeAudioManager();
                    }
                }
            }
        });
        return view;
    }

    //-----Un-register broadcast on screen stop-----//
    @Override
    public void onStop() {
        // Paired with onStart, so each started period registers the receivers exactly once.
        unregisterBroadcast();
        super.onStop();
    }

    //-----Un-register broadcast-----//
    public void unregisterBroadcast() {
        // Public and repeat-safe, because each receiver is nulled after it is unregistered.
        Logger.getInstance().write(Logger.LogLevel.Info, "AudioFrag", "unregisterBroadcast", "Un-register broadcast receivers");
        if (controlReceiver != null) {
            context.unregisterReceiver(controlReceiver);
            controlReceiver = null;
        }

        if (completeReceiver != null) {
            context.unregisterReceiver(completeReceiver);
            completeReceiver = null;
        }

        if (preparedReceiver != null) {
            context.unregisterReceiver(preparedReceiver);
            preparedReceiver = null;
        }
    }

    //-----Registering receivers for getting current play status from player service-----//
    private void initReceiver(Context context) {
        Logger.getInstance().write(Logger.LogLevel.Info, "AudioFrag", "initReceiver", "Register broadcast receivers");
        // Reads the int extra "action", which defaults to -1 when absent. PLAY shows the pause
        // icon and PAUSE shows the play icon; any other value, including -1, is ignored.
        controlReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.getInstance().write(Logger.LogLevel.Info, "AudioFrag", "onReceive", "Receiving control receiver");
                switch (intent.getIntExtra("action", -1)) {
                    case GeneralConstants.NOTIFICATION_ACTION_PLAY:
                        btnPlay.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.player_media_pause));
                        break;

                    case GeneralConstants.NOTIFICATION_ACTION_PAUSE:
                        btnPlay.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.player_media_play));
                        break;

                    default:
                        break;
                }
            }
        };
        // Registered on the Context captured in onCreate, so delivery continues until
        // unregisterBroadcast runs.
        context.registerReceiver(controlReceiver, new IntentFilter("com.dortavik.app.AUDIO_TOGGLE"));


        // On START_CHAPTER, resets the icon to play and re-reads the current chapter index from
        // the manager.
        completeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.getInstance().write(Logger.LogLevel.Info, "AudioFrag", "onReceive", "Receiving complete receiver");
                btnPlay.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.player_media_play));
                PurchasedBookObject currentBook = MediaPlaybackServiceManager.getInstance().getCurrentBook(context);
                int chapterPosition = (int) MediaPlaybackServiceManager.getInstance().getCurrentBook(context).getCurrentChapter();
                // Guards the index. For example, with 5 chapters and an index of 5, the lookup is
                // skipped and the old chapter name stays shown.
                if (chapterPosition < currentBook.getChapterList().size())
                    ((TextView) view.findViewById(R.id.txtDescription)).setText(currentBook.getChapterList().get(chapterPosition).getChapterName());
            }
        };
        context.registerReceiver(completeReceiver, new IntentFilter("com.dortavik.app.START_CHAPTER"));

        // On AUDIO_PREPARED, calls setupAudioManager on the service captured in onCreateView.
        preparedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.getInstance().write(Logger.LogLevel.Info, "AudioFrag", "onReceive", "Receiving prepared receiver");
                service.setupAudioManager();
            }
        };
        context.registerReceiver(preparedReceiver, new IntentFilter("com.dortavik.app.AUDIO_PREPARED"));
    }
}
