// Stand-in for the Mobile Ads SDK's AdMob adapter (an ad service, not served here): only the
// class that keys the network extras of a request.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
