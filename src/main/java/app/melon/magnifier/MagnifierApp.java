package app.melon.magnifier;

import android.app.Application;

/**
 * Lives across the activities of one run and paces the interstitial ad: every freeze counts one
 * try and asks the newest activity to save the count and load an ad; an ad may be shown only once
 * the user has unfrozen at least once.
 */
public class MagnifierApp extends Application {

    MagnifierActivi m_activity = null;
    int m_try_count_of_inter_ad = 0;
    boolean m_flag_try_show_inter_ad = false;

    public void SetActivity(MagnifierActivi activity) {
        m_activity = activity;
    }

    public void init_try_count_of_inter_ad(int try_count) {
        m_try_count_of_inter_ad = try_count;
    }

    public void try_to_load_inter_ad() {
        m_try_count_of_inter_ad++;
        m_activity.OnSaveTryCountOfInterAd(m_try_count_of_inter_ad);
        m_activity.LoadInterAd();
    }

    public void set_flag_try_show_inter_ad() {
        m_flag_try_show_inter_ad = true;
    }

    public boolean get_flag_try_show_inter_ad() {
        return m_flag_try_show_inter_ad;
    }
}
