// Stand-in for the Mobile Ads SDK (an ad service, not served here).
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
