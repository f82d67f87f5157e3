/*
 * Requests and loads a banner ad into an AdView supplied by the caller. It initializes the Mobile
 * Ads SDK with the given id and builds a request that caps ad content rating at G and registers a
 * fixed list of test devices. It then starts the load and attaches a listener that only logs load
 * failures with their error code.
 */
package com.dortavik.app.Business.GoogleAds;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

public class BannerAdManager {

    public static void showBannerAd(Context context, String googleAdId, AdView adView) {
        MobileAds.initialize(context, googleAdId);
        Bundle extras = new Bundle();
        // The AdMob network extra max_ad_content_rating set to G limits served ads to
        // general-audience content; it reaches the request only through addNetworkExtrasBundle
        // below.
        extras.putString("max_ad_content_rating", "G");
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras);
        adRequestBuilder.addTestDevice("30388EBB55C4300F5A7707A40FCE6517")
                .addTestDevice("21334DAFD92C805C84597E462DC69F2F")
                .addTestDevice("1600D9F3672F191B3D6D2F702EEEB2E4")
                .addTestDevice("8A62053A2295F6BDCCADCE36DB1703E5")
                .addTestDevice("9BBAD2E9913F7933CE898DDB048CF373")
                .addTestDevice("F95464A3D5D66FCAF732CDC3A03CFEF4");
        AdRequest adRequest = adRequestBuilder.build();
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.d("ad", "Banner Ad failed to load" + errorCode);
            }
        });
    }

}
