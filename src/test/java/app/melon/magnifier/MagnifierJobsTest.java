/*
 * Drives MagnifierActivi on Robolectric through the steps a user takes, one test per job of the
 * app. set_up resets static state, the shadow camera and the camera permission before each test.
 * start, leave_and_return and start_again wrap the ActivityController lifecycle and then idle the
 * main looper so posted work runs. click, freeze_with_frame, pinch and set_slider_as_user imitate
 * user input, and the asserts read the shadow camera's parameters, the views, the default
 * SharedPreferences and the pictures folder.
 */
package app.melon.magnifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ImageButton;
import android.widget.SeekBar;

import app.melon.magnifier.gdpr.GdprUmp;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;

/** One test for each job of the app, driving the app as its users do. */
@RunWith(RobolectricTestRunner.class)
public class MagnifierJobsTest {
    /**
     * Replaced on each start(); a test that builds its own controller must set both fields, as the
     * last test does.
     */
    ActivityController<MagnifierActivi> m_controller;
    MagnifierActivi m_activity;

    @Before
    public void set_up() {
        // Static state lives as long as the app's process: each test starts as a new process.
        GdprUmp.ms_is_personalized_ads = true;
        GdprUmp.ms_show_privacy_consent_button = false;
        // Each test thus begins with a back camera at zoom 0 of 60, with the four preview sizes
        // PhoneHost lists and with the permission granted; tests that need otherwise change this
        // afterwards.
        PhoneHost.set_up_camera();
        PhoneHost.grant_camera();
    }

    /**
     * Keeps the newest activity in the fields, so every helper below acts on it and not on one
     * that was destroyed.
     */
    void start() {
        m_controller = PhoneHost.start();
        m_activity = m_controller.get();
    }

    /** The user leaves and comes back; the camera comes up anew, as a phone's does. */
    void leave_and_return() {
        m_controller.pause().stop();
        PhoneHost.set_up_camera();
        m_controller.restart().start().resume();
        PhoneHost.idle();
    }

    /** The activity is gone and the app is started anew, with the camera coming up anew. */
    void start_again() {
        // destroy ends this instance, so whatever the next start shows must come back from storage
        // and not from the old activity's fields.
        m_controller.pause().stop().destroy();
        PhoneHost.set_up_camera();
        start();
    }

    void click(int id) {
        // performClick returns false when no click listener ran, so this assert catches a button
        // that is not wired.
        assertTrue(m_activity.findViewById(id).performClick());
        // Lets work the click posted to the main looper run before the test checks the result.
        PhoneHost.idle();
    }

    Camera.Parameters params() {
        // Always asks the activity's current camera, which is a new object after start_again or
        // after the permission is granted.
        return m_activity.m_camera.getParameters();
    }

    void freeze_with_frame(byte[] frame) {
        click(R.id.freeze_button);
        // The shadow camera sends a preview frame only when told to, so the frame is handed over
        // right after the press, as the next live frame.
        shadowOf(m_activity.m_camera).invokePreviewCallback(frame);
        PhoneHost.idle();
    }

    byte[] preview_frame() {
        Camera.Size size = params().getPreviewSize();
        // A buffer the length of a YUV 4:2:0 frame: width times height luma bytes plus half as
        // many chroma bytes, e.g. 640x480 gives 307200 + 153600 = 460800 bytes; a shorter one is
        // refused, as the failed freeze test shows.
        return new byte[size.width * size.height * 3 / 2];
    }

    void set_slider_as_user(int progress) {
        Bundle args = new Bundle();
        // The accessibility set-progress action makes the SeekBar report the change as coming from
        // the user, as a drag does; setProgress called from code would not.
        args.putFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE, progress);
        assertTrue(m_activity.m_zoom_slider.performAccessibilityAction(android.R.id.accessibilityActionSetProgress, args));
    }

    static SharedPreferences prefs() {
        // The same store PreferenceActivi writes its check boxes to.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static void save_options(MagOption option) throws Exception {
        // Writes the file the activity reads its MagOption from, so a test can start with chosen
        // values such as a run count.
        option.save(new DataOutputStream(RuntimeEnvironment.getApplication().openFileOutput("save_file.bin", Context.MODE_PRIVATE)));
    }

    /**
     * Sends one two-finger gesture at y 200 with events 20 ms apart, whose fingers move apart from
     * from_span to to_span pixels, so a growing span gives a scale factor above 1.
     */
    static void pinch(View view, float from_span, float to_span) {
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[1].id = 1;
        // Span per event: both downs use from_span, the two moves go halfway and then all the way,
        // and the lift keeps the final span; e.g. 200 to 300 gives 200, 200, 250, 300, 300.
        float[] spans = {from_span, from_span, from_span + (to_span - from_span) / 2, to_span, to_span};
        // The second finger's down and up carry pointer index 1 packed into the action, as
        // MotionEvent expects.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)};
        for (int i = 0; i < actions.length; i++) {
            MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            coords[0].x = 100;
            coords[1].x = 100 + spans[i];
            coords[0].y = coords[1].y = 200;
            // Pointer count is 1 only for the first down; obtain reads just that many entries from
            // the two-element arrays.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, actions[i], i == 0 ? 1 : 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    static float scale_of(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        // MSCALE_X alone is enough, since both the fitted matrix and the pinch scale x and y by
        // one factor.
        return values[Matrix.MSCALE_X];
    }

    File[] dcim_pictures() {
        // listFiles returns null while the folder does not exist, e.g. before the first picture is
        // saved.
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).listFiles((dir, name) -> name.endsWith(".jpg"));
        return files == null ? new File[0] : files;
    }

    @Test
    public void start_opens_camera_with_saved_zoom() {
        // The zoom texts in these tests all fit step plus 10 with a point before the last digit:
        // 24 gives 3.4x, 30 gives 4.0x and 40 gives 5.0x.
        start();
        assertTrue(shadowOf(m_activity.m_camera).isPreviewing());
        // The slider's range is the camera's max zoom, 60.
        assertEquals(PhoneHost.MAX_ZOOM, m_activity.m_zoom_slider.getMax());
        assertEquals(24, params().getZoom());
        assertEquals("3.4x", m_activity.m_zoom_text.getText().toString());
        // The display is turned by the 90 degrees the back camera reports in PhoneHost.
        assertEquals(90, shadowOf(m_activity.m_camera).getDisplayOrientation());
    }

    @Test
    public void start_on_a_fixed_focus_camera_runs_the_preview() {
        // The shadow keeps these parameters after release, so the camera the app opens next
        // reports only fixed focus.
        Camera camera = Camera.open();
        shadowOf(camera.getParameters()).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_FIXED);
        camera.getParameters().setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
        camera.release();
        start();
        assertTrue(shadowOf(m_activity.m_camera).isPreviewing());
    }

    @Test
    public void camera_permission_denied_finishes_and_granted_opens() {
        // Without the permission, the app must ask for it instead of opening the camera.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        start();
        ShadowActivity.PermissionsRequest request = shadowOf(m_activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // Answers the request as a tap on Deny would.
        m_activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(m_activity.isFinishing());

        // A new activity, still without the permission, asks again; before holds whatever it kept
        // meanwhile, and after the grant the camera must be a different, previewing one.
        start();
        Camera before = m_activity.m_camera;
        request = shadowOf(m_activity).getLastRequestedPermission();
        PhoneHost.grant_camera();
        m_activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertFalse(m_activity.isFinishing());
        assertNotSame(before, m_activity.m_camera);
        assertTrue(shadowOf(m_activity.m_camera).isPreviewing());
    }

    @Test
    public void zoom_by_slider_and_pinch_is_applied_and_saved() {
        start();
        set_slider_as_user(40);
        assertEquals(40, params().getZoom());
        assertEquals("5.0x", m_activity.m_zoom_text.getText().toString());

        // Widening the fingers from 200 to 300 pixels on the live view must raise the camera zoom
        // above 40 and move the slider with it.
        pinch(m_activity.m_camera_view, 200, 300);
        int pinched = params().getZoom();
        assertTrue("zoom " + pinched, pinched > 40);
        assertEquals(pinched, m_activity.m_zoom_slider.getProgress());

        start_again();
        // The pinched step comes back after a full restart, so it was saved.
        assertEquals(pinched, params().getZoom());
    }

    @Test
    public void rotate_button_turns_the_preview_when_the_option_is_on() {
        prefs().edit().putBoolean("option_show_rotate_button", true).commit();
        Camera camera = Camera.open();
        // The extra size must be in place before the app reads the sizes on start.
        shadowOf(camera.getParameters()).addSupportedPreviewSize(720, 480);
        camera.release();
        start();
        assertEquals(View.VISIBLE, m_activity.m_rotate_button_2.getVisibility());
        // sideways, 720x480 suits the 320x470 screen best
        assertEquals(480, m_activity.m_viewWidth);
        assertEquals(720, m_activity.m_viewHeight);
        // Each press turns the display a further 90 degrees: 90 becomes 180, and two more presses
        // go through 270 round to 0.
        click(R.id.rotate_button_2);
        assertEquals(180, shadowOf(m_activity.m_camera).getDisplayOrientation());
        // upright, 640x480 does, and the preview runs at the size the view was given
        Camera.Size running = ((ShadowPhoneCamera) shadowOf(m_activity.m_camera)).m_preview_size;
        assertEquals(640, running.width);
        assertEquals(running.width, m_activity.m_viewWidth);
        assertEquals(running.height, m_activity.m_viewHeight);
        click(R.id.rotate_button_2);
        click(R.id.rotate_button_2);
        assertEquals(0, shadowOf(m_activity.m_camera).getDisplayOrientation());
    }

    @Test
    public void torch_toggles_and_is_restored() {
        start();
        ImageButton flash = m_activity.findViewById(R.id.flash_button);
        click(R.id.flash_button);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, params().getFlashMode());
        // The button icon follows the flash mode.
        assertEquals(R.drawable.flash_on_button, shadowOf(flash.getDrawable()).getCreatedFromResId());

        leave_and_return();
        // leave_and_return gave the camera fresh parameters, so the torch here must have been set
        // again by the app on return.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, params().getFlashMode());
        click(R.id.flash_button);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, params().getFlashMode());
        assertEquals(R.drawable.flash_off_button, shadowOf(flash.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void filter_cycles_and_is_restored() {
        start();
        // Four presses from start show the cycle negative, mono, none and back to negative.
        String[] effects = {Camera.Parameters.EFFECT_NEGATIVE, Camera.Parameters.EFFECT_MONO, Camera.Parameters.EFFECT_NONE, Camera.Parameters.EFFECT_NEGATIVE};
        for (String effect : effects) {
            click(R.id.filter_button);
            assertEquals(effect, params().getColorEffect());
        }
        leave_and_return();
        // As with the torch, the effect was set again by the app after the camera's parameters
        // were reset.
        assertEquals(Camera.Parameters.EFFECT_NEGATIVE, params().getColorEffect());
    }

    @Test
    public void freeze_shows_the_frame_and_back_returns_to_live() {
        start();
        Camera.Size size = params().getPreviewSize();
        freeze_with_frame(preview_frame());
        ZoomImageView freeze_view = m_activity.m_freeze_view;
        assertEquals(View.VISIBLE, freeze_view.getVisibility());
        // rotated by the view rotation, 90
        assertEquals(size.height, ((BitmapDrawable) freeze_view.getDrawable()).getBitmap().getWidth());
        assertEquals(View.GONE, m_activity.findViewById(R.id.button_group).getVisibility());
        assertEquals(View.VISIBLE, m_activity.findViewById(R.id.button_group_on_freeze).getVisibility());
        // The preview stays stopped while a frame is frozen.
        assertFalse(shadowOf(m_activity.m_camera).isPreviewing());

        // sized as the preview is: here the screen's size
        assertEquals(m_activity.m_height, freeze_view.getMeasuredHeight());
        // The scale FIT_CENTER gave the frame; a 200 to 400 pinch must raise it, within
        // ZoomImageView's cap of 4.
        float fitted = scale_of(freeze_view.getImageMatrix());
        pinch(freeze_view, 200, 400);
        assertTrue(scale_of(freeze_view.getImageMatrix()) > fitted);

        // Back on the freeze buttons goes to live again; the frame sent next checks that this does
        // not freeze again.
        click(R.id.back_button);
        // only the one frame after the press is frozen
        shadowOf(m_activity.m_camera).invokePreviewCallback(preview_frame());
        assertEquals(View.GONE, freeze_view.getVisibility());
        assertEquals(View.VISIBLE, m_activity.findViewById(R.id.filter_button).getVisibility());
        assertTrue(shadowOf(m_activity.m_camera).isPreviewing());

        freeze_with_frame(preview_frame());
        // The system back key also only unfreezes while frozen, and does not finish the activity.
        m_activity.onBackPressed();
        assertEquals(View.GONE, freeze_view.getVisibility());
        assertFalse(m_activity.isFinishing());
    }

    @Test
    public void failed_freeze_capture_returns_to_live_with_a_toast() {
        start();
        // a frame too short for its preview size gives no bitmap
        freeze_with_frame(new byte[10]);
        assertEquals(View.GONE, m_activity.m_freeze_view.getVisibility());
        assertEquals(View.VISIBLE, m_activity.findViewById(R.id.button_group).getVisibility());
        assertTrue(shadowOf(m_activity.m_camera).isPreviewing());
        // The user is told with the failed-freeze string.
        assertEquals(m_activity.getString(R.string.error_freeze_failed), ShadowToast.getTextOfLatestToast());
        // The freeze button works again after the failure.
        click(R.id.freeze_button);
        assertEquals(View.VISIBLE, m_activity.findViewById(R.id.button_group_on_freeze).getVisibility());
    }

    @Test
    public void picture_live_and_frozen_is_saved_in_dcim() {
        start();
        click(R.id.picture_button_2);
        // the camera's part: it hands the JPEG it took to the callback given to takePicture
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, jpeg);
        // Read by reflection so the test calls the very callback the app passed to takePicture.
        Camera.PictureCallback callback = ReflectionHelpers.getField(m_activity.m_camera, "mJpegCallback");
        callback.onPictureTaken(jpeg.toByteArray(), m_activity.m_camera);
        File[] pictures = dcim_pictures();
        assertEquals(1, pictures.length);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pictures[0].getPath(), bounds);
        // A 64x48 JPEG is saved 48 wide, so the picture is turned a quarter turn on its way to
        // disk.
        assertEquals(48, bounds.outWidth);

        freeze_with_frame(preview_frame());
        SystemClock.sleep(2);
        click(R.id.picture_button_2_on_freeze);
        // A picture taken while frozen is saved too, next to the first.
        assertEquals(2, dcim_pictures().length);
    }

    @Test
    public void failed_capture_leaves_the_buttons_working() {
        start();
        // the surface went away and stopped the preview: the camera refuses the picture
        m_activity.m_camera_view.surfaceDestroyed(m_activity.m_camera_view.getHolder());
        click(R.id.picture_button_2);
        // The refused picture ends in a toast, and the flash button below must still respond.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("failed picture"));
        click(R.id.flash_button);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, params().getFlashMode());
    }

    @Test
    public void options_screen_keeps_the_screen_on() {
        start();
        click(R.id.button_option);
        // Robolectric records an activity the app starts instead of running it, so the test builds
        // the options screen from that intent.
        Intent intent = shadowOf(m_activity).getNextStartedActivityForResult().intent;
        assertEquals(PreferenceActivi.class.getName(), intent.getComponent().getClassName());
        PreferenceActivi options = Robolectric.buildActivity(PreferenceActivi.class, intent).setup().get();
        assertNotNull(options.findPreference("option_remove_ads"));
        // With nothing purchased and the consent button flag off from set_up, remove ads stays and
        // privacy options is removed.
        assertNull(options.findPreference("option_privacy_options"));
        shadowOf(options.getListView()).clickFirstItemContainingText("Keep screen on");
        // The check box writes its key to the default SharedPreferences.
        assertTrue(prefs().getBoolean("option_keep_screen_on", false));

        leave_and_return();
        // The option takes effect on resume, seen as a held wake lock after coming back.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void settings_are_read_back_on_the_next_start() throws Exception {
        prefs().edit().putBoolean("option_show_rotate_button", true).commit();
        start();
        set_slider_as_user(30);
        click(R.id.rotate_button_2);
        // Run count 0 is no prompt count, so back finishes at once.
        m_activity.onBackPressed();
        assertTrue(m_activity.isFinishing());
        start_again();
        // After one finished run the next start sees run count 1, with the rotation of 180 and
        // zoom of 30 it set.
        assertEquals(1, m_activity.m_mag_option.m_run_count);
        assertEquals(180, shadowOf(m_activity.m_camera).getDisplayOrientation());
        assertEquals(30, params().getZoom());
        assertEquals("4.0x", m_activity.m_zoom_text.getText().toString());
    }

    @Test
    public void rate_prompt_on_run_count_2_and_no_stops_it() throws Exception {
        MagOption option = new MagOption();
        // Run count 2 is a prompt count, so back shows the rate dialog instead of finishing.
        option.m_run_count = 2;
        save_options(option);
        start();
        m_activity.onBackPressed();
        PhoneHost.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The negative button is No, which finishes and must set the do-not-show flag.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        PhoneHost.idle();
        assertTrue(m_activity.isFinishing());
        // Clears the dialog record, so the null check below sees only dialogs from the new start.
        ShadowAlertDialog.reset();
        start_again();
        assertEquals(1, m_activity.m_mag_option.m_do_not_show_again);
        // Count 5 would prompt, but the do-not-show flag set by No keeps the dialog away and back
        // finishes.
        m_activity.m_mag_option.m_run_count = 5;
        m_activity.onBackPressed();
        PhoneHost.idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(m_activity.isFinishing());
    }

    @Test
    public void consent_without_personalisation_gives_npa_banner_and_interstitials() {
        // Purposes 1, 2, 7, 9 and 10 are consented and 3 and 4 are not, so ads may run but not
        // personalised ones; the 755 ones give consent at every vendor position up to 755.
        prefs().edit().putInt("IABTCF_gdprApplies", 1)
                .putString("IABTCF_PurposeConsents", "1100001011")
                .putString("IABTCF_VendorConsents", "1".repeat(755)).commit();
        start();
        ViewGroup ad_layout = m_activity.findViewById(R.id.ad_layout);
        assertEquals(1, ad_layout.getChildCount());
        AdView banner = (AdView) ad_layout.getChildAt(0);
        // The banner's request carries npa set to 1, the AdMob extra for non-personalised ads.
        assertEquals("1", banner.getAdRequest().getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));

        // No InterstitialAd log through the first two freeze-and-back rounds and one after the
        // third, while the saved try count grows by one per freeze to 3.
        for (int i = 1; i <= 3; i++) {
            assertEquals(0, ShadowLog.getLogsForTag("InterstitialAd").size());
            freeze_with_frame(preview_frame());
            click(R.id.back_button);
        }
        assertEquals(3, prefs().getInt(MagnifierActivi.key_try_count_of_inter_ad, 0));
        assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());
    }

    @Test
    public void no_ads_where_gdpr_applies_without_consent() {
        // GDPR applies, but no purpose or vendor strings are stored, so nothing is consented.
        prefs().edit().putInt("IABTCF_gdprApplies", 1).commit();
        start();
        assertFalse(m_activity.is_ads_init());
        assertEquals(0, ((ViewGroup) m_activity.findViewById(R.id.ad_layout)).getChildCount());
    }

    @Test
    public void owned_remove_ads_item_keeps_ads_off() {
        start();
        assertTrue(m_activity.is_ads_init());

        // Built by hand, so the item can be marked owned after create and before start and resume
        // run.
        m_controller = Robolectric.buildActivity(MagnifierActivi.class).create();
        m_activity = m_controller.get();
        m_activity.m_billing_mgr.markItemOwned_forTest();
        m_controller.start().resume().visible();
        PhoneHost.idle();
        assertFalse(m_activity.is_ads_init());
        assertEquals(0, ((ViewGroup) m_activity.findViewById(R.id.ad_layout)).getChildCount());
    }
}
