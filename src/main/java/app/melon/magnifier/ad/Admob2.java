/*
 * Manages one banner ad view for any Activity, placing it in a layout container and loading it
 * with a request shaped by the current consent flag. ActivateAdView builds and loads the banner
 * only once until RemoveAdView tears it down. ShowAdView and HideAdView toggle the container
 * rather than the ad. The host passes its own pause, resume and destroy calls through to the view.
 */
package app.melon.magnifier.ad;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import app.melon.magnifier.gdpr.GdprUmp;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class Admob2 {
    /**
     * Load stage; only NONE and REQUEST are ever assigned here.
     */
    enum AD_FLAG {
        AD_FLAG_NONE,
        AD_FLAG_REQUEST,
        AD_FLAG_SUCCESS,
        AD_FLAG_FAIL
    }

    /**
     * Both ids are resource ids: layer_id for a ViewGroup in the activity's layout, ad_unit_id for
     * the string holding the unit id.
     */
    public Admob2(Activity activity, int layer_id, int ad_unit_id, int show_ani_res_id) {
        m_activity = activity;
        m_layer_id = layer_id;
        m_ad_unit_id = ad_unit_id;
        m_show_ani_res_id = show_ani_res_id;
    }

    public void ActivateAdView()
    {
        // Returns early while a banner exists, so the container never holds two.
        if(m_adView != null)
            return;

        m_adView = new AdView(m_activity);
        String ad_unit_id = m_activity.getResources().getString(m_ad_unit_id);

        // The unit id and ad size must both be set before loadAd runs.
        m_adView.setAdUnitId(ad_unit_id);
        m_adView.setAdSize(AdSize.SMART_BANNER);
        m_adView.setAdListener(new AdListenerExt(m_activity, this));
        // This is null when the layout has no view with this id, and the next line then throws.
        ViewGroup v_parent = m_activity.findViewById(m_layer_id);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        v_parent.addView(m_adView, params);

        // GdprUmp's flag is sampled at this point, so later consent changes apply only to banners
        // built afterwards.
        m_adView.loadAd(BuildAdRequest(GdprUmp.ms_is_personalized_ads));
        m_ad_flag = AD_FLAG.AD_FLAG_REQUEST;
    }

    public void ShowAdView()
    {
        ViewGroup v_parent = m_activity.findViewById(m_layer_id);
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
            // The banner is removed from the container first and then destroyed, and clearing the
            // field re-arms ActivateAdView.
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
        private Admob2 m_admob;
        public AdListenerExt(Context context, Admob2 admob)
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
        // With consent the request has no extras; without it, a bundle attached only for
        // AdMobAdapter goes along with the request.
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
     * These are safe to call at any time; they do nothing when no banner has been built.
     */
    public void destroy() {if(m_adView != null) m_adView.destroy();}
    public void pause() {if(m_adView != null) m_adView.pause();}
    public void resume() {if(m_adView != null) m_adView.resume();}

    Activity m_activity;
    int m_ad_unit_id;
    int m_show_ani_res_id;
    int m_layer_id;
    boolean m_ad_view_is_visible = false;
    AdView m_adView = null;
    AD_FLAG m_ad_flag = AD_FLAG.AD_FLAG_NONE;
}
