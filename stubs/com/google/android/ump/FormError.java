// Stand-in for the User Messaging Platform (consent, not served here): why a form failed.
package com.google.android.ump;

public class FormError {
}
