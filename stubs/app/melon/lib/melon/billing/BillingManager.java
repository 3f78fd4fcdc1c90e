// Stand-in for the maker's billing library (a billing service, not to be had here). It answers
// unpaid: a purchase flow buys nothing. Only a test's own call, markItemOwned_forTest, makes the
// remove-ads item count as owned, for that one manager.
package app.melon.lib.melon.billing;

import android.util.Log;

import app.melon.magnifier.MagnifierActivi;

public class BillingManager {
    private final MagnifierActivi m_activity;
    private boolean m_item_owned = false;

    public BillingManager(MagnifierActivi activity) {
        m_activity = activity;
    }

    public void markItemOwned_forTest() {
        m_item_owned = true;
    }

    // Tells the activity what is owned, then that billing is ready.
    public void startConnection_onResume() {
        if (m_item_owned)
            m_activity.ApplyRemoveAdsItem();
        m_activity.NotifyActivityBillingInitFinished();
    }

    public void launchPurchaseFlow(String sku) {
        Log.d("billing", "purchase of " + sku + " not made: billing stand-in, unpaid");
    }
}
