/*
 * Shows an anchored adaptive banner whose height the SDK picks from the screen width, inside a
 * container of the main activity's layout. ActivateAdView measures the display, sizes and adds the
 * view, and starts a load whose personalization follows GdprUmp's flag. ShowAdView and HideAdView
 * toggle only the container, and RemoveAdView destroys the banner and clears the state so it can
 * be built again. The unit id comes from the fixed string resource ad_unit_id, not from the
 * caller.
 */
package app.melon.magnifier.ad;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import app.melon.magnifier.MagnifierActivi;
import app.melon.magnifier.R;
import app.melon.magnifier.gdpr.GdprUmp;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class AdmobAdaptive {
    /**
     * Load stage; only NONE and REQUEST are set in this class.
     */
    enum AD_FLAG {
        AD_FLAG_NONE,
        AD_FLAG_REQUEST,
        AD_FLAG_SUCCESS,
        AD_FLAG_FAIL
    }

    /**
     * layer_id must be the id of a ViewGroup in the activity's current layout.
     */
    public AdmobAdaptive(MagnifierActivi activity, int layer_id) {
        m_activity = activity;
        m_layer_id = layer_id;
    }

    /**
     * Converts the display width from pixels to dp, truncating toward zero: 1080 px at density
     * 2.75 gives 392.7, which is stored as 392. The SDK then returns a portrait anchored banner
     * size for that width.
     */
    private AdSize getAdaptiveAdSize() {
        Display display = m_activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        int width_dp = (int) (outMetrics.widthPixels / outMetrics.density);
        return AdSize.getPortraitAnchoredAdaptiveBannerAdSize(m_activity, width_dp);
    }

    public void ActivateAdView()
    {
        // Prevents a second banner from being built while one is still attached.
        if(m_adView != null)
            return;

        m_adView = new AdView(m_activity);
        m_adView.setAdUnitId(m_activity.getResources().getString(R.string.ad_unit_id));
        // The size is computed at activation time, so a banner built in one orientation keeps that
        // width until it is removed and rebuilt.
        AdSize adSize = getAdaptiveAdSize();
        m_adView.setAdSize(adSize);
        m_adView.setAdListener(new AdListenerExt(m_activity, this));
        // This is null if the id is missing from the layout, and addView then throws.
        ViewGroup v_parent = m_activity.findViewById(m_layer_id);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        v_parent.addView(m_adView, params);

        // The request is made only after the unit id and size are fixed, and the consent flag is
        // read at this point.
        m_adView.loadAd(BuildAdRequest(GdprUmp.ms_is_personalized_ads));
        m_ad_flag = AD_FLAG.AD_FLAG_REQUEST;
    }

    public void ShowAdView()
    {
        ViewGroup v_parent = m_activity.findViewById(m_layer_id);
        // Toggles the container, not the AdView, so it can be called before or after activation.
        v_parent.setVisibility(View.VISIBLE);
        m_ad_view_is_visible = true;
    }
    public void HideAdView()
    {
        ViewGroup v_parent = m_activity.findViewById(m_layer_id);
        v_parent.setVisibility(View.GONE);
        m_ad_view_is_visible = false;
    }

    public void RemoveAdView() {
        if(m_adView != null){
            ViewGroup v_parent = m_activity.findViewById(m_layer_id);
            // Detaching before destroy leaves the container empty, and nulling the field lets
            // ActivateAdView run its full path again.
            v_parent.removeView(m_adView);
            m_adView.destroy();
            m_adView = null;
            v_parent.setVisibility(View.GONE);
            m_ad_flag = AD_FLAG.AD_FLAG_NONE;
            m_ad_view_is_visible = false;
        }
    }

    public class AdListenerExt extends AdListener{
        private Context m_context;
        private AdmobAdaptive m_admob;
        public AdListenerExt(Context context, AdmobAdaptive admob)
        {
            m_context = context;
            m_admob = admob;
        }

        void show_toast(String text) {
        }
    }

    AdRequest BuildAdRequest(boolean is_personalized_ads)
    {
        AdRequest adRequest = null;
        // Personalized requests carry no extras; otherwise the extras go only to AdMobAdapter.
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

    /**
     * Lifecycle pass-through to the SDK view; each does nothing when no banner is active.
     */
    public void destroy() {if(m_adView != null) m_adView.destroy();}
    public void pause() {if(m_adView != null) m_adView.pause();}
    public void resume() {if(m_adView != null) m_adView.resume();}

    MagnifierActivi m_activity;
    int m_layer_id;
    boolean m_ad_view_is_visible = false;
    AdView m_adView = null;
    AD_FLAG m_ad_flag = AD_FLAG.AD_FLAG_NONE;
}
