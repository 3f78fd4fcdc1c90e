// Stand-in for androidx.core's ContextCompat (not served here): only the call this app makes,
// handed on to the platform's own permission check.
package androidx.core.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
