// Stand-in for the Mobile Ads SDK (an ad service, not served here): why a load failed.
package com.google.android.gms.ads;

public class LoadAdError {
}
