package app.melon.magnifier;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start command (see README): starts the app on Robolectric, its host, with the shadow camera
 * as the phone's camera, lets the user allow the camera, and prints what the screen then shows.
 * Named so that the test run does not pick it up.
 */
@RunWith(RobolectricTestRunner.class)
public class MagnifierLauncher {
    @Test
    public void start() {
        PhoneHost.set_up_camera();
        MagnifierActivi activity = PhoneHost.start().get();

        // The user taps Allow on the camera request.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        System.out.println("asked for: " + String.join(", ", request.requestedPermissions));
        PhoneHost.grant_camera();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        PhoneHost.idle();

        System.out.println("screen of " + activity.getClass().getSimpleName() + ":");
        print_visible(activity.getWindow().getDecorView(), "  ");
        System.out.println("zoom text: " + activity.m_zoom_text.getText());
        System.out.println("camera open: " + (activity.m_camera != null)
                + ", preview running: " + (activity.m_camera != null && shadowOf(activity.m_camera).isPreviewing()));
    }

    static void print_visible(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view.getId() != View.NO_ID && view.getId() > 0x7f000000) {
            String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
            System.out.println(indent + view.getResources().getResourceEntryName(view.getId()) + " (" + view.getClass().getSimpleName() + ")" + text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print_visible(((ViewGroup) view).getChildAt(i), indent);
        }
    }
}
