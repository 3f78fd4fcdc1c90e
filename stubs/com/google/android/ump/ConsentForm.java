// Stand-in for the User Messaging Platform (consent, not served here): the listener told when a
// consent or privacy options form is done with; the error is null when nothing failed.
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
