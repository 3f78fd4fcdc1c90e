// Stand-in for the Mobile Ads SDK's interstitial (an ad service, not served here). With no ad
// service to reach, every load succeeds, told on the main looper as the real SDK would; showing
// puts no screen up but leaves a log line under the tag "InterstitialAd".
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;

public class InterstitialAd {
    private final String adUnitId;

    private InterstitialAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static void load(Context context, String adUnitId, AdRequest adRequest, InterstitialAdLoadCallback loadCallback) {
        new Handler(Looper.getMainLooper()).post(() -> loadCallback.onAdLoaded(new InterstitialAd(adUnitId)));
    }

    public void show(Activity activity) {
        Log.i("InterstitialAd", "shown: " + adUnitId + " on " + activity.getClass().getSimpleName());
    }
}
