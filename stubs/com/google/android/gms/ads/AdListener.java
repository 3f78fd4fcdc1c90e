// Stand-in for the Mobile Ads SDK (an ad service, not served here): the banner's listener.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }
}
