// Stand-in for androidx.core's ActivityCompat (not served here): only the call this app makes,
// handed on to the platform's own permission request (the app asks only from API 23 on).
package androidx.core.app;

import android.app.Activity;

public class ActivityCompat {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
