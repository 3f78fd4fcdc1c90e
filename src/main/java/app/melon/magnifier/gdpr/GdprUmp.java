/*
 * Gathers ad consent through the User Messaging Platform and decides from the IAB TCF strings in
 * default shared preferences whether ads, and personalized ads, may be shown. Init_UMP_and_Ads
 * requests a consent update, and on success Load_and_show_consent_form shows the form if one is
 * required. Both that form callback and the direct call in Init_UMP_and_Ads go through
 * Init_ads_once, which sets the public static personalization flag and asks the activity to start
 * ads at most once. Init_UMP_and_Ads must run before Is_privacy_options_required, which reads
 * m_consentInformation.
 */
package app.melon.magnifier.gdpr;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import app.melon.magnifier.MagnifierActivi;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class GdprUmp {

    // Constants
    static final String TAG = "abcd";

    /**
     * Starts true but is overwritten on every Init_ads_once call.
     */
    boolean m_can_show_ads = true;

    MagnifierActivi m_activity;


    public static boolean ms_is_personalized_ads = true;

    /**
     * Init_ads_once can run twice, once directly and once from the form callback, so this flag
     * limits the activity's ad start to a single call.
     */
    private final AtomicBoolean m_init_ads_once_boolean = new AtomicBoolean(false);

    private ConsentInformation m_consentInformation;

    /**
     * Set to true only in the form callback when privacy options are required; nothing in this
     * class resets it.
     */
    public static boolean ms_show_privacy_consent_button;



// PRIVATE
    private boolean hasAttribute(String input, int index) {
        if (input == null)
            return false;
        // TCF positions are 1-based, so index i reads charAt(i - 1); for example "0110" with index
        // 3 reads '1' and gives true. A string shorter than index, such as the empty default,
        // gives false.
        return input.length() >= index && input.charAt(index - 1) == '1';
    }

    /**
     * Every listed purpose must have its consent bit set, and then vendor consent alone decides;
     * an empty list returns hasVendorConsent.
     */
    private boolean hasConsentFor(List<Integer> indices, String purposeConsent, boolean hasVendorConsent) {
        for (int i : indices) {
            if (!hasAttribute(purposeConsent, i)) {
                return false;
            }
        }
        return hasVendorConsent;
    }

    private boolean hasConsentOrLegitimateInterestFor(List<Integer> indices, String purposeConsent, String purposeLI,
                                                     boolean hasVendorConsent, boolean hasVendorLI) {
        for (int i : indices) {
            // A purpose passes only if legitimate interest holds for both purpose and vendor, or
            // consent holds for both; purpose consent paired with vendor legitimate interest does
            // not count.
            boolean purposeLIBool = hasAttribute(purposeLI, i) && hasVendorLI;
            boolean purposeConsentBool = hasAttribute(purposeConsent, i) && hasVendorConsent;
            if (!purposeLIBool && !purposeConsentBool)
                return false;
        }
        // An empty list passes.
        return true;
    }



// PUBLIC ---------------------------------------------------------------------
    public GdprUmp(MagnifierActivi magnifierActivi){
        m_activity = magnifierActivi;
    }

    public void Init_UMP_and_Ads() {
        ConsentRequestParameters params  = new ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();

        // This assignment must happen before Is_privacy_options_required is called.
        m_consentInformation = UserMessagingPlatform.getConsentInformation(m_activity);

        m_consentInformation.requestConsentInfoUpdate(
                m_activity,
                params,
                () -> {
                    Load_and_show_consent_form();
                },
                formError -> {});

        // Runs at once on whatever TCF values are already in preferences, so ads can start without
        // waiting for the asynchronous update; the form callback calls it again.
        Init_ads_once();
    }

    void Init_ads_once(){
        m_can_show_ads = canShowAds(m_activity);
        // When GDPR applies and ads are not allowed, nothing happens and the once-flag stays
        // unset, so a later call can still start ads.
        boolean is_gdpr = Is_GDPR();

        // --- set is_personalized_ads var ---
        if (m_can_show_ads || !is_gdpr) {
            // Outside GDPR this is always true, whatever the stored strings say.
            ms_is_personalized_ads = canShowPersonalizedAds(m_activity) || !is_gdpr;

            // Init AD only one time. (init_ads_once_boolean used as flag)
            if (!m_init_ads_once_boolean.getAndSet(true))
                m_activity.OnRequestInitAndLoadAds();
        }
    }

    boolean Is_GDPR(){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(m_activity);
        // A missing key reads as 0, so the user counts as outside GDPR.
        int gdpr = sp.getInt("IABTCF_gdprApplies", 0);
        return gdpr == 1;
    }
    public boolean Is_privacy_options_required() {
        return m_consentInformation.getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }

    /** Load the consent form if required and show it */
    void Load_and_show_consent_form(){
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                m_activity,
                loadAndShowError -> {
                    // A failure is only logged; ads are still attempted from the stored values.
                    if (loadAndShowError != null)
                        Log.d(TAG, "GDPR - Consent gathering failed.");

                    //--- Init ads -> init_ads_once ---
                    Init_ads_once();

                    if (Is_privacy_options_required())
                        ms_show_privacy_consent_button = true;
                }
        );
    }
    // Show ads settings form.
    public void Show_privacy_options_form() {
        // Errors from the form are ignored.
        UserMessagingPlatform.showPrivacyOptionsForm(
                m_activity,
                formError -> {});
    }




    //-------------------------------
    // Requires consent for purpose 1, and for purposes 2, 7, 9, 10 either
    // consent or legitimate interest.
    public boolean canShowAds(Activity activity) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());

        String purposeConsent = prefs.getString("IABTCF_PurposeConsents", "");
        String vendorConsent = prefs.getString("IABTCF_VendorConsents", "");

        String purposeLI = prefs.getString("IABTCF_PurposeLegitimateInterests", "");
        String vendorLI = prefs.getString("IABTCF_VendorLegitimateInterests", "");

        // Both vendor flags come from the bit at position 755 of the vendor strings.
        int AdMobVendorID = 755;
        boolean hasVendorConsent = hasAttribute(vendorConsent, AdMobVendorID);
        boolean hasVendorLI = hasAttribute(vendorLI, AdMobVendorID);

        List<Integer> indices = new ArrayList<>();
        indices.add(1); //Store and/or access information on a device
        List<Integer> indices2 = new ArrayList<>();
        indices2.add(2); //Select basic ads
        indices2.add(7); //Measure ad performance
        indices2.add(9); //Apply market research to generate audience insights
        indices2.add(10); //Develop and improve products

        // For example, purpose string "1100000001" with vendor consent passes: purpose 1 has
        // consent, and purposes 2 and 10 have consent while 7 and 9 need legitimate interest from
        // both purpose and vendor strings.
        return (hasConsentFor(indices,purposeConsent,hasVendorConsent) &&  // 1- true
                hasConsentOrLegitimateInterestFor(indices2,purposeConsent,purposeLI,hasVendorConsent,hasVendorLI)); // 2,7,9,10- true;
    }

    //-------------------------------
    public boolean canShowPersonalizedAds(Activity activity) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());

        String purposeConsent = prefs.getString("IABTCF_PurposeConsents", "");
        String vendorConsent = prefs.getString("IABTCF_VendorConsents", "");

        String purposeLI = prefs.getString("IABTCF_PurposeLegitimateInterests", "");
        String vendorLI = prefs.getString("IABTCF_VendorLegitimateInterests", "");

        int AdMobVendorID = 755;
        boolean hasVendorConsent = hasAttribute(vendorConsent, AdMobVendorID);
        boolean hasVendorLI = hasAttribute(vendorLI, AdMobVendorID);

        List<Integer> indices = new ArrayList<>();
        indices.add(1); //Store and/or access information on a device
        indices.add(3); //Create personalised ads profile
        indices.add(4); //Select personalised ads

        List<Integer> indices2 = new ArrayList<>();
        indices2.add(2); //Select basic ads
        indices2.add(7); //Measure ad performance
        indices2.add(9); //Apply market research to generate audience insights
        indices2.add(10); //Develop and improve products

        // Purposes 3 and 4 are checked by consent only, so legitimate interest cannot make ads
        // personalized.
        return ( hasConsentFor(indices,purposeConsent,hasVendorConsent) && // 1,3,4 -true
                hasConsentOrLegitimateInterestFor(indices2,purposeConsent,purposeLI,hasVendorConsent,hasVendorLI)); // 2,7,9,10 - true
    }
}
