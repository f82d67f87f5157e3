/*
 * Keeps one process-wide interstitial ad and reloads it around its show cycle. initInterstitialAd
 * must run before showInterstitialAd can show anything: it stores the context, creates a fresh ad,
 * starts a load and installs a listener. That listener calls initInterstitialAd again after a
 * failed load or after the ad closes, so a new ad is requested. showInterstitialAd records whether
 * media playback was running when the ad was shown, and handleAdClosed reads that flag on close,
 * then clears it.
 */
package com.dortavik.app.Business.GoogleAds;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.dortavik.app.Business.Service.MediaPlaybackServiceManager;
import com.dortavik.app.R;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.calbetra.logger.Business.Logger;

/**
 * Manage AD Loading for Interstitial Ad - Load AD
 */
public class InterstitialAdManager {

    /**
     * Context from the latest initInterstitialAd call; the listener reuses it to reinitialize.
     */
    private Context context;
    private InterstitialAd interstitialAd;
    private static InterstitialAdManager manager;
    /**
     * True only between showInterstitialAd finding playback running and the next handleAdClosed,
     * which resets it.
     */
    private boolean isPlaying = false;

    private InterstitialAdManager() {
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static InterstitialAdManager getInstance() {
        if (manager == null) {
            manager = new InterstitialAdManager();
        }
        return manager;
    }

    public void initInterstitialAd(Context context) {
        this.context = context;
        MobileAds.initialize(this.context, this.context.getString(R.string.google_ad_application_id));
        // Every call builds a new InterstitialAd and replaces the previous reference, so a reload
        // discards the old ad object.
        interstitialAd = new InterstitialAd(this.context);
        interstitialAd.setAdUnitId(this.context.getString(R.string.google_ad_interstitial_ad_unit_id));
        Bundle extras = new Bundle();
        extras.putString("max_ad_content_rating", "G");
        if (!interstitialAd.isLoading() && !interstitialAd.isLoaded()) {

            AdRequest.Builder adRequestBuilder = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras);
            adRequestBuilder.addTestDevice("30388EBB55C4300F5A7707A40FCE6517")
                    .addTestDevice("21334DAFD92C805C84597E462DC69F2F")
                    .addTestDevice("1600D9F3672F191B3D6D2F702EEEB2E4")
                    .addTestDevice("8A62053A2295F6BDCCADCE36DB1703E5")
                    .addTestDevice("9BBAD2E9913F7933CE898DDB048CF373")
                    .addTestDevice("F95464A3D5D66FCAF732CDC3A03CFEF4");
            AdRequest adRequest = adRequestBuilder.build();
            interstitialAd.loadAd(adRequest); // Load interstitial ad
        }
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Ad loaded
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Ad failed to load
                Logger.getInstance().write(Logger.LogLevel.Error,
                        "InterstitialAdManager",
                        "onAdFailedToLoad",
                        "Ad failed to load - " + errorCode,
                        null);
                // Retries by re-running the whole initialization, which creates a new ad and
                // request; each failure triggers another immediate load attempt.
                initInterstitialAd(InterstitialAdManager.this.context);
            }

            @Override
            public void onAdClosed() {
                // Reload the ad here
                handleAdClosed();
                // handleAdClosed runs first so it reads the playback flag set at show time; the
                // reload then prepares the next ad.
                initInterstitialAd(InterstitialAdManager.this.context);
            }
        });
    }

    /**
     * Show Interstitial Ad only when it's loaded.
     */
    public void showInterstitialAd() {
        Log.d("Position", "showInterstitialAd");
        if (interstitialAd != null) {
            if (interstitialAd.isLoaded()) {
                // Playback state is sampled right after show(), and a missing service counts as
                // not playing.
                interstitialAd.show();
                // remember whether playback was running when the ad was shown
                if (MediaPlaybackServiceManager.getInstance().getService() != null &&
                        MediaPlaybackServiceManager.getInstance().getService().isPlaying()) {
                    isPlaying = true;
                } else {
                    isPlaying = false;
                }
            } else {
                Logger.getInstance().write(Logger.LogLevel.Error,
                        "InterstitialAdManager",
                        "showInterstitialAd",
                        "Ad failed to load",
                        null);
            }
        } else {
            Logger.getInstance().write(Logger.LogLevel.Error,
                    "InterstitialAdManager",
                    "showInterstitialAd",
                    "Ad failed to load",
                    null);
        }
    }

    /**
     * If playback was running when the ad appeared and the service now reports not playing,
     * setupAudioManager is called on the service; in every case the flag is cleared afterwards.
     */
    public void handleAdClosed() {
        if (isPlaying) {
            if (MediaPlaybackServiceManager.getInstance().getService() != null &&
                    !MediaPlaybackServiceManager.getInstance().getService().isPlaying()) {
                MediaPlaybackServiceManager.getInstance().getService().setupAudioManager();
            }
        }
        isPlaying = false;
    }


    public boolean isAdLoaded() {
        return interstitialAd != null && interstitialAd.isLoaded();
    }
}
