/*
 * Builds the options screen from the preferences XML, then removes or wires two entries by static
 * flags set elsewhere. The remove-ads entry is dropped once the item is purchased; otherwise a tap
 * asks the running MagnifierActivi to buy it. The privacy-options entry stays only while GdprUmp
 * asks for the consent button, and a tap then opens the privacy form on that activity.
 */
package app.melon.magnifier;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import app.melon.magnifier.gdpr.GdprUmp;

/**
 * Options screen. The check boxes are stored in the default SharedPreferences, which
 * MagnifierActivi reads on every resume.
 */
public class PreferenceActivi extends PreferenceActivity {

    // Set by MagnifierActivi.show_option before this screen starts.
    static boolean ms_remove_ads_item_purchased = false;

    /**
     * addPreferencesFromResource, findPreference and getPreferenceScreen are deprecated on
     * PreferenceActivity.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before the findPreference calls below, which find only preferences already
        // added to the screen.
        addPreferencesFromResource(R.xml.preferences);

        Preference remove_ads = findPreference("option_remove_ads");
        if( ms_remove_ads_item_purchased ) {
            getPreferenceScreen().removePreference(remove_ads);
        } else {
            remove_ads.setOnPreferenceClickListener(preference -> {
                MagnifierActivi.MagnifierActivi_this.PurchaseRemoveAdsItem();
                return true;
            });
        }

        Preference privacy_options = findPreference("option_privacy_options");
        if( !GdprUmp.ms_show_privacy_consent_button ) {
            getPreferenceScreen().removePreference(privacy_options);
        } else {
            privacy_options.setOnPreferenceClickListener(preference -> {
                MagnifierActivi.MagnifierActivi_this.OpenPrivacyOptionsFormOnActivity();
                return true;
            });
        }
    }
}
