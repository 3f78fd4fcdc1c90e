/*
 * Loads and shows full-screen interstitial ads for the main activity, using the unit id from the
 * inter_ad_unit_id resource. loadInterstitial starts at most one load at a time and reports the
 * result back through the activity's OnInterAdLoadSuccess or OnInterAdLoadFail. The loaded ad is
 * kept until the next load result replaces it. showInterstitial displays that stored ad when there
 * is one.
 */
package app.melon.magnifier.ad;

import android.content.Context;
import android.os.Bundle;

import app.melon.magnifier.MagnifierActivi;
import app.melon.magnifier.R;
import app.melon.magnifier.gdpr.GdprUmp;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class AdmobInter {
    public AdmobInter(MagnifierActivi activity) {
        m_activity = activity;
    }

    public class AdListenerInter extends AdListener{
        private Context m_context;
        private AdmobInter m_admob_inter;
        public AdListenerInter(Context context, AdmobInter admob_inter)
        {
            m_context = context;
            m_admob_inter = admob_inter;
        }

        void show_toast(String text) {
        }
    }

    AdRequest BuildAdRequest(boolean is_personalized_ads)
    {
        AdRequest adRequest = null;
        // Same consent rule as the banners: no extras with consent, and otherwise a bundle scoped
        // to AdMobAdapter.
        if(is_personalized_ads) {
            adRequest = new AdRequest.Builder().build();
        }else{
            // Request non-personalized ads
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();
        }
        return adRequest;
    }

    public void loadInterstitial()
    {
        // While a request is in flight, further calls return at once, so overlapping loads never
        // start. Both callbacks clear the flag again.
        if(m_loading_ad)
            return;
        m_loading_ad = true;

        InterstitialAd.load(m_activity, m_activity.getResources().getString(R.string.inter_ad_unit_id),
                BuildAdRequest(GdprUmp.ms_is_personalized_ads),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        // The ad is stored before the activity is notified, so a showInterstitial
                        // call made from OnInterAdLoadSuccess finds it.
                        m_interstitialAd = interstitialAd;
                        m_loading_ad = false;
                        m_activity.OnInterAdLoadSuccess();
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // A failed load drops any ad kept from an earlier success, so
                        // showInterstitial does nothing until a later load succeeds.
                        m_interstitialAd = null;
                        m_loading_ad = false;
                        m_activity.OnInterAdLoadFail();
                    }
                });
    }

    public void showInterstitial()
    {
        // Does nothing until a load has succeeded.
        if(m_interstitialAd != null)
            m_interstitialAd.show(m_activity);
    }

    private InterstitialAd m_interstitialAd;
    boolean m_loading_ad = false;
    MagnifierActivi m_activity;
}
