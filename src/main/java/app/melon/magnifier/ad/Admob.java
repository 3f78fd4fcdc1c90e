/*
 * Manages one banner ad view that is built on demand inside a container from the main activity's
 * layout. ActivateAdView creates the view, adds it to the container named by m_layer_id and starts
 * a load whose request follows the consent flag held in GdprUmp at that moment. ShowAdView and
 * HideAdView only switch the container's visibility and do not touch the ad itself. RemoveAdView
 * detaches and destroys the view and resets the state so that a later ActivateAdView can build a
 * new one, while pause, resume and destroy pass the activity's lifecycle on to the view.
 */
package app.melon.magnifier.ad;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import app.melon.magnifier.MagnifierActivi;
import app.melon.magnifier.gdpr.GdprUmp;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class Admob {
    /**
     * Load stage of the banner; within this class only NONE and REQUEST are assigned.
     */
    enum AD_FLAG {
        AD_FLAG_NONE,
        AD_FLAG_REQUEST,
        AD_FLAG_SUCCESS,
        AD_FLAG_FAIL
    }

    /**
     * layer_id must name a ViewGroup in the activity's layout, and ad_unit_id must name a string
     * resource holding the ad unit id.
     */
    public Admob(MagnifierActivi activity, int layer_id, int ad_unit_id, int show_ani_res_id) {
        m_activity = activity;
        m_layer_id = layer_id;
        m_ad_unit_id = ad_unit_id;
        m_show_ani_res_id = show_ani_res_id;
    }

    public void ActivateAdView()
    {
        // Makes repeated calls harmless, so a second banner is never stacked in the container
        // while one exists.
        if(m_adView != null)
            return;

        m_adView = new AdView(m_activity);
        String ad_unit_id = m_activity.getResources().getString(m_ad_unit_id);

        m_adView.setAdUnitId(ad_unit_id);
        // The unit id and size are set before loadAd, because the SDK needs both to be fixed
        // before a request is made.
        m_adView.setAdSize(AdSize.SMART_BANNER);
        m_adView.setAdListener(new AdListenerExt(m_activity, this));
        // If the id is not in the current layout, this returns null and addView throws.
        ViewGroup v_parent = m_activity.findViewById(m_layer_id);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        v_parent.addView(m_adView, params);

        // The consent flag is read on each activation, so a change in consent only affects banners
        // built afterwards.
        m_adView.loadAd(BuildAdRequest(GdprUmp.ms_is_personalized_ads));
        m_ad_flag = AD_FLAG.AD_FLAG_REQUEST;
    }

    public void ShowAdView()
    {
        ViewGroup v_parent = m_activity.findViewById(m_layer_id);
        // Shows or hides the whole container, which works even before ActivateAdView has created a
        // banner.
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
            // The view is detached before it is destroyed, and the field is nulled so that the
            // guard in ActivateAdView lets a later call rebuild it.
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
        private Admob m_admob;
        public AdListenerExt(Context context, Admob admob)
        {
            m_context = context;
            m_admob = admob;
        }

        void show_toast(String text) {
        }
    }

    /**
     * The extras are scoped to AdMobAdapter, so only that network receives them.
     */
    AdRequest BuildAdRequest(boolean is_personalized_ads)
    {
        AdRequest adRequest = null;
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
     * Each call is passed to the SDK view and does nothing when no banner exists.
     */
    public void destroy() {if(m_adView != null) m_adView.destroy();}
    public void pause() {if(m_adView != null) m_adView.pause();}
    public void resume() {if(m_adView != null) m_adView.resume();}

    MagnifierActivi m_activity;
    int m_ad_unit_id;
    int m_show_ani_res_id;
    int m_layer_id;
    boolean m_ad_view_is_visible = false;
    AdView m_adView = null;
    AD_FLAG m_ad_flag = AD_FLAG.AD_FLAG_NONE;
}
