/*
 * Runs a camera magnifier screen that opens the default camera on resume and releases it on pause,
 * and drives zoom, flash, colour filters and a freeze mode through CameraView and ZoomImageView.
 * It saves JPEG pictures of either a fresh capture or the frozen bitmap into the shared DCIM
 * folder. View state persists in a private binary file through MagOption, and two flags come from
 * default shared preferences on every resume. onCreate starts billing, a polling loop waits for
 * billing init, and only then starts consent and ads unless the remove-ads item is owned. Other
 * components reach the activity through the static instance and post work as messages to two
 * static handlers.
 */
package app.melon.magnifier;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.MediaActionSound;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.melon.lib.melon.billing.BillingManager;
import app.melon.magnifier.ad.AdmobAdaptive;
import app.melon.magnifier.ad.AdmobInter;
import app.melon.magnifier.gdpr.GdprUmp;
import app.melon.util.string_util;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class MagnifierActivi extends Activity {

    /**
     * Assigned in onCreate, so it points at the most recently created instance; both static
     * handlers and convertImageToRotatedBitmap reach the activity only through it.
     */
    static MagnifierActivi MagnifierActivi_this;

    AdmobAdaptive m_admob = null;
    AdmobInter m_admob_interstitial = null;
    /**
     * Loaded from default shared preferences by read_inter_ad_try_count and set by
     * OnSaveTryCountOfInterAd; try_show_inter_ad only shows an interstitial when its absolute
     * value is a multiple of 3, e.g. 6 shows and 7 does not.
     */
    int m_try_count_of_inter_ad = 0;
    /**
     * Set by the interstitial load callbacks and cleared by show_insterstitial_ad, so one loaded
     * ad counts as ready for at most one show.
     */
    boolean m_inter_ad_success = false;

    static String key_try_count_of_inter_ad = "try_count_of_inter_ad";

    BillingManager m_billing_mgr = null;
    /**
     * Every ad load, activation and show checks this flag first, so once apply_remove_ads_item
     * sets it no new ad work starts.
     */
    private AtomicBoolean m_remove_ads_item_purchased = new AtomicBoolean(false);
    /**
     * Written when the billing-init message arrives and read by the polling runnable in
     * try_init_gdpr_ump_ads; it is atomic because those two paths are separate callbacks.
     */
    private AtomicBoolean m_billing_init_finished = new AtomicBoolean(false);

    ZoomImageView m_freeze_view;
    CameraView m_camera_view;
    ImageButton m_rotate_button_2;
    ImageButton m_picture_button_2;
    ImageButton m_flash_button_2;
    ImageButton m_freeze_button_2;
    ImageButton m_filter_button_2;
    ImageButton m_option_button_2;
    SeekBar m_zoom_slider;
    TextView m_zoom_text;

    /**
     * Set from the camera's supported flash modes in ProcessOnResume; it decides whether the flash
     * button stays visible and whether FlashOnOff goes to torch or to the plain on mode.
     */
    boolean m_support_flash_torch_mode = false;
    boolean m_support_flash_on_mode = false;

    /**
     * Busy flag shared by autofocus, capture and flash toggling: it is cleared by m_auto_fucus, by
     * the end of m_picture, or by the failure path in TakeAPicture.
     */
    boolean m_bLocked = false;

    FLASH_MODE m_flashMode = FLASH_MODE.FLASH_MODE_OFF;
    public Camera m_camera = null;

    /**
     * The filter values are also stored in MagOption and compared in set_view_filter_as_saved, so
     * their numbers must stay stable across saved files.
     */
    static final int FILTER_NONE = 0;
    static final int FILTER_NEGATIVE = 1;
    static final int FILTER_MONO = 2;
    int m_view_filter_mode = FILTER_NONE;

    /**
     * Non-null only while a frozen frame is shown; TakeAPicture checks it to save this bitmap
     * instead of triggering the camera, and hide_freeze_view clears it.
     */
    Bitmap m_freeze_bitmap = null;
    /**
     * True means the live preview is showing and the next freeze press freezes; false means
     * frozen, which is why Back first unfreezes in do_finish_process.
     */
    boolean m_do_freeze = true;

    ViewGroup m_button_group;
    ViewGroup m_button_group_on_freeze;
    ImageButton m_picture_button_2_on_freeze;
    ImageButton m_back_button_2_on_freeze;

    /**
     * Defaults until GetResolution replaces m_width and m_height with display pixels;
     * set_bitmap_to_freeze_view compares m_width with m_viewWidth to pick the freeze view size.
     */
    int m_width = 480;
    int m_height = 800;
    int m_viewWidth = 480;
    int m_viewHeight = 800;

    /**
     * Acquired in LockScreenPower only when the keep-screen-on preference is set, and released and
     * nulled in onPause.
     */
    PowerManager.WakeLock m_wl = null;
    // One player for every shutter sound, released in onDestroy.
    MediaActionSound m_shutter_sound = new MediaActionSound();
    /**
     * Persisted view state (rotation, zoom, filter, flash, run count and do-not-show-again) loaded
     * in onResume and written in onStop and before finishing.
     */
    MagOption m_mag_option = new MagOption();
    PreferenceOption m_preference_option = new PreferenceOption();

    GdprUmp m_gdpr_ump = null;
    private final AtomicBoolean m_is_ads_initialized = new AtomicBoolean(false);

    /**
     * FLASH_MODE_ON is reached only when the camera lacks torch mode; with torch available
     * FlashOnOff cycles between OFF and TORCH.
     */
    enum FLASH_MODE {
        FLASH_MODE_OFF, FLASH_MODE_ON, FLASH_MODE_TORCH
    }

    static final int REQUEST_TAKE_PHOTO = 1101;
    private static final int REQUEST_CODE_PREFERENCES = 1;

    private static final int RATE_DIALOG = 1;

    /**
     * Message codes for ms_ad_handler; the same switch also uses literal codes 0 to 4, so any new
     * code must avoid every value already used there.
     */
    static class AH_ENUM {
        static final int AD_INIT_AND_LOAD_ADS = 6;
        static final int SHOW_PRIVACY_OPTIONS_FORM = 5;
        static final int NOTIFY_ACTIVITY_BILLING_INIT_FINISHED = 9;
        static final int PURCHASE_REMOVE_ADS_ITEM = 7;
        static final int APPLY_REMOVE_ADS_ITEM = 8;
    }

    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that
     * initialises this class; message 0 shows the rate dialog on the current activity.
     */
    private static Handler ms_show_dialog_handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    MagnifierActivi_this.show_rate_dialog();
                    break;
            }
        }
    };

    /**
     * Each message code maps to one method on MagnifierActivi_this; public methods such as
     * OnShowOption or PurchaseRemoveAdsItem post here instead of calling directly, so the work
     * runs on this handler's looper rather than on the caller's thread.
     */
    private static Handler ms_ad_handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case AH_ENUM.SHOW_PRIVACY_OPTIONS_FORM:
                    MagnifierActivi_this.show_privacy_options_form();
                    break;

                case AH_ENUM.NOTIFY_ACTIVITY_BILLING_INIT_FINISHED:
                    MagnifierActivi_this.on_billing_init_finished();
                    break;

                case AH_ENUM.PURCHASE_REMOVE_ADS_ITEM:
                    MagnifierActivi_this.purchase_remove_ads_item();
                    break;

                case AH_ENUM.APPLY_REMOVE_ADS_ITEM:
                    MagnifierActivi_this.apply_remove_ads_item();
                    break;

                case AH_ENUM.AD_INIT_AND_LOAD_ADS:
                    MagnifierActivi_this.Init_and_load_ads();
                    break;
                case 1:  // show_insterstitial_ad
                    MagnifierActivi_this.show_insterstitial_ad();
                    break;
                case 2:  // save_try_count_of_inter_ad
                    MagnifierActivi_this.save_try_count_of_inter_ad();
                    break;
                case 3:  // load_insterstitial_ad
                    MagnifierActivi_this.load_insterstitial_ad();
                    break;
                case 4:  // try_show_inter_ad
                    MagnifierActivi_this.try_show_inter_ad();
                    break;
                case 0:  // show_option
                    MagnifierActivi_this.show_option();
                    break;
            }
        }
    };

    /**
     * Refreshed from default shared preferences by read_preference on each resume, before
     * LockScreenPower and the button visibility code read it.
     */
    class PreferenceOption {
        boolean m_keep_screen_on = false;
        boolean m_show_rotate_button = false;
    }

    public void ParseCameraInfo() {
    }

    /**
     * Decodes the JPEG bytes and makes a filtered copy rotated by angle; an angle of 90 turns a
     * 1600x1200 image into 1200x1600. Undecodable data yields a null bitmap whose getWidth throws,
     * which the generic catch turns into null, so callers treat null as "fall back to the raw
     * bytes".
     */
    static Bitmap convertImageToRotatedBitmap(byte[] image_data, float angle) {
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeByteArray(image_data, 0, image_data.length);

            Matrix matrix = new Matrix();
            matrix.postRotate(angle);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (OutOfMemoryError ex) {
            // The static instance is used because this method is static and has no Context of its
            // own.
            Context cont = MagnifierActivi.MagnifierActivi_this;
            Toast.makeText(cont, cont.getString(R.string.error_out_of_memory), Toast.LENGTH_SHORT).show();
            return null;
        } catch (Exception ex) {
            return null;
        }
        return bitmap;
    }

    /**
     * First rescales to the same size and then rotates; unlike convertImageToRotatedBitmap it
     * catches nothing, so decode failures and out-of-memory errors reach the caller.
     */
    static Bitmap convertImageToRotatedBitmap_old(byte[] data, float angle) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);

        bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), true);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        return bitmap;
    }

    final int MY_PERMISSIONS_REQUEST_RESULT_CAMERA = 10001;
    final int MY_PERMISSIONS_REQUEST_RESULT_STORAGE = 10002;

    private boolean have_permission_camera()
    {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            return  true;
        }
        return false;
    }

    /**
     * On API 29 and later it returns true without checking, so the picture buttons never stop to
     * ask for this permission there.
     */
    private boolean have_permission_write_external_storage()
    {
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q )
            return true;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return  true;
        }
        return false;
    }

    /**
     * Only starts the request; the answer arrives in onRequestPermissionsResult. Below API 23 the
     * permission is granted at install time, so nothing is asked.
     */
    private void check_permission_camera()
    {
        // request popup from api level 23
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_RESULT_CAMERA);
            }
        }
    }

    /**
     * Runs after the camera grant: release_camera leaves m_camera null, so the open is always
     * tried, and the view gets the new camera, or null if opening failed, before its surface setup
     * is rerun.
     */
    void open_camera_after_permission()
    {
        release_camera();

        if (m_camera == null) {

			try {
				m_camera = Camera.open();
			} catch (RuntimeException e) {
				Toast.makeText(this, getString(R.string.message_err_for_camera), Toast.LENGTH_LONG).show();
			} catch (Throwable throwable) {
				throw throwable;
			}
        }

        m_camera_view.setCamera(m_camera);
        m_camera_view.process_for_camera_on_surface_created();
        m_camera_view.process_for_camera_on_surface_changed();
    }

    /**
     * Requests only on API 23 to 28; below 23 the grant comes at install and from 29 on
     * have_permission_write_external_storage already returns true.
     */
    private void check_permission_write_external_storage()
    {
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P ) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_RESULT_STORAGE);
            }
        }
    }


    /**
     * A denied camera request finishes the activity, because every button handler returns early
     * without a camera. The storage result is ignored: the user presses the picture button again,
     * which now passes the permission check.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_RESULT_CAMERA: {
                if (grantResults.length >= 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    open_camera_after_permission();
                } else {
                    Toast.makeText(this, "If it is not allowed, you can 'NOT' use app", Toast.LENGTH_SHORT).show();
                    if (!MagnifierActivi.this.isFinishing()) {
                        finish();
                    }
                }
                return;
            }
            case MY_PERMISSIONS_REQUEST_RESULT_STORAGE:
                return;
        }
    }

    /**
     * createTempFile inserts a generated part between the timestamp prefix and ".jpg", so names
     * stay unique even within one millisecond; the folder is the app-specific pictures directory,
     * and setReadable(true, false) opens reading to all users.
     */
    static File create_picture_file(Context context) throws IOException {
        String prefix = getFileNameFromCalendar();
        String suffix = ".jpg";
        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File imgFile = File.createTempFile(prefix, suffix, storageDir);
        imgFile.setReadable(true, false);

        return imgFile;
    }

    /**
     * A frozen frame is written straight from the bitmap; otherwise a live capture starts only
     * when the camera is open and no focus or capture is in progress.
     */
    public void TakeAPicture() {

        if( m_freeze_bitmap != null ) {
            write_freeze_bitmap_to_file();
            play_shutter_sound();
            return;
        }

        if( m_bLocked )
            return;

        if( m_camera == null )
            return;

        // Stays set until onPictureTaken finishes or the capture call fails, so another press,
        // StartFocus or FlashOnOff does nothing while the capture runs.
        m_bLocked = true;

		try {
			play_shutter_sound();
			// Only the JPEG callback is supplied, so m_picture receives the compressed bytes and
			// is where m_bLocked is cleared on success.
			m_camera.takePicture(null, null, null, m_picture);
		}
		catch( Exception e ){
			String str = "failed picture 1 : " + e.getMessage();
			Toast.makeText(MagnifierActivi.this, str, Toast.LENGTH_SHORT).show();
			// takePicture stops the preview, so the preview is restarted before unlocking on
			// failure as well.
			m_camera.startPreview();
			m_bLocked = false;
		}
    }

    public static void scan_media_file(String strFilePath, Context context) {
        Toast.makeText(context, "scan_media_file() : " + strFilePath, Toast.LENGTH_SHORT).show();

        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(new File(strFilePath));
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
    }

    public static void scan_media_file_old(String strFilePath, Context context) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(Uri.parse("file://" + strFilePath));
        context.sendBroadcast(intent);
    }

    public static void scan_media_file_2(File file, Context context) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.fromFile(file);
        intent.setData(uri);
        context.sendBroadcast(intent);
    }

    void make_picture_result_toast(String str_output_filepath, boolean b_ok) {
        if( b_ok ) {
            String str = getString(R.string.text_picture_success) +  " path=" + str_output_filepath;
            Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
        }
        else {
            String str = getString(R.string.text_picture_fail) +  " path=" + str_output_filepath;
            Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the result toast from the file's absolute path and the success or failure string
     * resource.
     */
    void make_picture_result_toast_2(File file, boolean b_ok) {
        String str_output_filepath = file.getAbsolutePath();
        if( b_ok ) {
            String str = getString(R.string.text_picture_success) +  " path=" + str_output_filepath;
            Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
        }
        else {
            String str = getString(R.string.text_picture_fail) +  " path=" + str_output_filepath;
            Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens this app's store page; any exception, such as no activity handling the URI, is
     * swallowed so the rating button cannot crash the app.
     */
    private void open_google_market(){
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=app.melon.magnifier"));
            startActivity(intent);
        }
        catch( Exception e ){
        }
    }

    /**
     * Writes the camera bytes unchanged, the fallback when rotation fails; any error shows a toast
     * and returns false. The explicit close before try-with-resources closes again is harmless for
     * file streams.
     */
    private boolean save_image_file(File imageFile, byte[] data) {
        try (FileOutputStream fos = new FileOutputStream(imageFile)) {
            fos.write(data);
            fos.flush();
            fos.close();

            return true;
        } catch (Exception e) {
            String str = "save image fail: " + e.getMessage();
            Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    /**
     * Re-encodes the rotated bitmap as JPEG at quality 100; false covers both a null bitmap from
     * decoding or rotation and any write error.
     */
    private boolean save_image_file_with_rotate(File imageFile, byte[] data, float rotate) {
        try {
            Bitmap bit_map = convertImageToRotatedBitmap(data, rotate);
            if( bit_map == null ) {
                return false;
            }
            try (FileOutputStream fos = new FileOutputStream(imageFile)) {
                bit_map.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
                fos.close();
            }

            return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * The focus result is ignored; the callback only ends the lock taken in StartFocus.
     */
    Camera.AutoFocusCallback m_auto_fucus = new Camera.AutoFocusCallback() {
        public void onAutoFocus(boolean success, Camera camera) {
            m_bLocked = false;
        }
    };

	/**
	 * Saves to the public DCIM folder under a timestamp name, trying the image rotated by the
	 * camera view's current rotation first and the raw bytes second. The preview is restarted in
	 * both paths because takePicture stops it, and m_bLocked is cleared last on every path.
	 */
	Camera.PictureCallback m_picture = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			try {
				File out_dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath());
				if (!out_dir.exists()) {
					out_dir.mkdirs();
				}

				String filename = getFileNameFromCalendar() + ".jpg";
				File imageFile = new File(out_dir, filename);

				boolean b_ret = save_image_file_with_rotate(imageFile, data, m_camera_view.m_view_rotate);
				if (!b_ret) {
					b_ret = save_image_file(imageFile, data);
				}
				make_picture_result_toast_2(imageFile, b_ret);
				if (b_ret) {
					scan_media_file_2(imageFile, MagnifierActivi.this);
				}
				m_camera.startPreview();

			} catch (Exception e) {
                m_camera.startPreview();
            }

            m_bLocked = false;
        }
    };

    /**
     * The banner is destroyed only when Load_ads has run, since m_admob is null before that; the
     * shutter sound player is released here.
     */
    @Override
    protected void onDestroy() {
        if( is_ads_init() )
            m_admob.destroy();
        m_shutter_sound.release();
        super.onDestroy();
    }

    /**
     * Becomes true in Load_ads after both ad objects exist, and every m_admob or
     * m_admob_interstitial access checks it because those fields are null until then.
     */
    boolean is_ads_init() {
        return m_is_ads_initialized.get();
    }

    private void HideAdView() {
        if( is_ads_init() )
            m_admob.HideAdView();
    }

    private void ShowAdView() {
        if( !m_remove_ads_item_purchased.get() && is_ads_init() ) {
        }
    }

    private void RemoveAdView() {
        if( is_ads_init() )
            m_admob.RemoveAdView();
    }

    /**
     * Only sets the flag; the polling runnable in try_init_gdpr_ump_ads notices it on its next 20
     * ms check.
     */
    private void on_billing_init_finished() {
        m_billing_init_finished.set(true);
        Log.d("abcd", "on_billing_init_finished()");
    }

    /**
     * Records the purchase before hiding the banner, so later load, show and activate calls see
     * the flag and skip their ad work.
     */
    private void apply_remove_ads_item() {
        m_remove_ads_item_purchased.set(true);
        Log.d("abcd", "apply_remove_ads_item()");

        HideAdView();
    }

    /**
     * Passes the remove-ads product id to the billing manager, which runs the purchase flow.
     */
    private void purchase_remove_ads_item() {
        m_billing_mgr.launchPurchaseFlow("no_ads_magnifier");
    }

    public void OnShowOption() {
        ms_ad_handler.sendEmptyMessage(0);  // show_option
    }

    /**
     * The listener built here is not passed on; the method goes straight to Load_ads.
     */
    private void Init_and_load_ads() {
        OnInitializationCompleteListener ad_init_listener = new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        };

        Load_ads();
    }

    /**
     * Order matters: m_is_ads_initialized must be set before ActivateAdView and
     * load_insterstitial_ad, since both do nothing while it is false.
     */
    private void Load_ads() {
        m_admob = new AdmobAdaptive(this, R.id.ad_layout);
        m_admob_interstitial = new AdmobInter(this);
        m_is_ads_initialized.set(true);
        ActivateAdView();
        load_insterstitial_ad();
    }

    /**
     * Both flags are reset before the billing manager is created, so the polling loop waits for
     * this billing instance's init message.
     */
    private void Init_billing_gdpr_ads() {
        m_remove_ads_item_purchased.set(false);
        m_billing_init_finished.set(false);

        m_billing_mgr = new BillingManager(MagnifierActivi_this);

        try_init_gdpr_ump_ads();
    }

    // polls until billing init has finished, then starts GDPR consent and ads unless ads were removed
    private void try_init_gdpr_ump_ads() {
        Handler handler = new Handler(Looper.getMainLooper());
        // Reschedules itself every 20 ms on the main looper for as long as the flag stays false.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if( m_billing_init_finished.get() ) {
                    Log.d("abcd", "Init [gdpr ads] or Skip [gdpr ads]");
                    // When the remove-ads item is owned, consent and ads are skipped entirely, so
                    // m_gdpr_ump and the ad objects stay null.
                    if( !m_remove_ads_item_purchased.get() ) {
                        m_gdpr_ump = new GdprUmp(MagnifierActivi_this);
                        m_gdpr_ump.Init_UMP_and_Ads();
                    }
                }
                else {
                    try_init_gdpr_ump_ads();
                    Log.d("abcd", "Retry : try_init_gdpr_ump_ads();");
                }
            }
        }, 20);
    }

    /**
     * Needs m_gdpr_ump, which exists only after the consent step started in try_init_gdpr_ump_ads.
     */
    public void show_privacy_options_form() {
        m_gdpr_ump.Show_privacy_options_form();
    }

    /**
     * Reads the stored count, default 0, and hands it to the application object.
     */
    private void read_inter_ad_try_count() {

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        m_try_count_of_inter_ad = pref.getInt(key_try_count_of_inter_ad, 0);
        ((MagnifierApp)getApplicationContext()).init_try_count_of_inter_ad(m_try_count_of_inter_ad);
    }

    /**
     * commit writes synchronously, so the count is on disk when the handler message finishes.
     */
    private void save_try_count_of_inter_ad() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor ed = pref.edit();
        ed.putInt(key_try_count_of_inter_ad, m_try_count_of_inter_ad);
        ed.commit();
    }

    /**
     * Shows an interstitial only when the application object's try flag is set, the count is a
     * multiple of 3 and a loaded ad is ready; it runs from onResume and, through message 4, after
     * unfreezing.
     */
    private void try_show_inter_ad() {
        boolean b_try_show_ad = ((MagnifierApp)getApplicationContext()).get_flag_try_show_inter_ad();
        if( b_try_show_ad ) {
            if( Math.abs(m_try_count_of_inter_ad) % 3 == 0 ) {
                if( get_inter_ad_success() ) {
                    show_insterstitial_ad();
                }
            }
        }
    }

    public void OnTryShowInterAd() {
        ms_ad_handler.sendEmptyMessage(4);  // try_show_inter_ad
    }

    public void OnInterAdLoadSuccess() {
        m_inter_ad_success = true;
    }
    public void OnInterAdLoadFail() {
        m_inter_ad_success = false;
    }

    private void load_insterstitial_ad() {
        if( !m_remove_ads_item_purchased.get() && is_ads_init() )
            m_admob_interstitial.loadInterstitial();
    }
    /**
     * The ready flag is cleared before showing, so OnInterAdLoadSuccess must fire again before the
     * next show.
     */
    private void show_insterstitial_ad() {
        m_inter_ad_success = false;
        if( !m_remove_ads_item_purchased.get() && is_ads_init() ) {
            m_admob_interstitial.showInterstitial();
        }
    }

    public boolean get_inter_ad_success() {
        return m_inter_ad_success;
    }

    public void OnRequestInitAndLoadAds() {
        ms_ad_handler.sendEmptyMessage(AH_ENUM.AD_INIT_AND_LOAD_ADS);
    }

    public void OnRequestShowRateDialog() {
        ms_show_dialog_handler.sendEmptyMessage(0);
    }

    public void OpenPrivacyOptionsFormOnActivity() {
        ms_ad_handler.sendEmptyMessage(AH_ENUM.SHOW_PRIVACY_OPTIONS_FORM);
    }

    public void LoadInterAd() {
        ms_ad_handler.sendEmptyMessage(3);  // load_insterstitial_ad
    }


    /**
     * Stores the count first so save_try_count_of_inter_ad, which runs later from the handler,
     * writes this value.
     */
    public void OnSaveTryCountOfInterAd(int try_count) {
        m_try_count_of_inter_ad = try_count;
        ms_ad_handler.sendEmptyMessage(2);  // save_try_count_of_inter_ad
    }

    public void PurchaseRemoveAdsItem() {
        ms_ad_handler.sendEmptyMessage(AH_ENUM.PURCHASE_REMOVE_ADS_ITEM);
    }

    public void NotifyActivityBillingInitFinished() {
        ms_ad_handler.sendEmptyMessage(AH_ENUM.NOTIFY_ACTIVITY_BILLING_INIT_FINISHED);
    }

    public void ApplyRemoveAdsItem() {
        ms_ad_handler.sendEmptyMessage(AH_ENUM.APPLY_REMOVE_ADS_ITEM);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        // Back goes through the freeze-aware finish logic instead of finishing directly.
        do_finish_process();
    }

    /**
     * Uses the managed-dialog API, which calls onCreateDialog for RATE_DIALOG; any exception while
     * showing is ignored.
     */
    private void show_rate_dialog() {
        try {
            showDialog(RATE_DIALOG);
        } catch (Exception ex) {
        }
    }

    /**
     * Every button and cancel saves the options, releases the camera and finishes. Positive and
     * negative also set do-not-show-again, so show_rate_condition returns false from then on,
     * while neutral and cancel leave it unset so the dialog can come back at a later run count.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case RATE_DIALOG:
                AlertDialog rate_dialog = new AlertDialog.Builder(this)
                    .setIcon(R.drawable.ic_launcher)
                    .setTitle(R.string.rate_dialog_title)
                    .setMessage(R.string.rate_dialog_content)
                    .setPositiveButton(R.string.rate_dialog_button_positive, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            m_mag_option.m_do_not_show_again = 1;
                            open_google_market();
                            if (!MagnifierActivi.this.isFinishing()) {
                                must_call_function_on_destroy();
                                finish();
                            }
                        }
                    })
                    .setNeutralButton(R.string.rate_dialog_button_neutral, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (!MagnifierActivi.this.isFinishing()) {
                                must_call_function_on_destroy();
                                finish();
                            }
                        }
                    })
                    .setNegativeButton(R.string.rate_dialog_button_negative, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            m_mag_option.m_do_not_show_again = 1;
                            if (!MagnifierActivi.this.isFinishing()) {
                                must_call_function_on_destroy();
                                finish();
                            }
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            if (!MagnifierActivi.this.isFinishing()) {
                                must_call_function_on_destroy();
                                finish();
                            }
                        }
                    }).create();
                return rate_dialog;
        }
        return null;
    }

    /**
     * While frozen, Back only unfreezes. Live, it either shows the rate dialog, whose handlers do
     * the saving and finishing, or releases the camera, saves and finishes itself.
     */
    void do_finish_process() {
        if (m_do_freeze) {
            if (show_rate_condition()) {
                ms_show_dialog_handler.sendEmptyMessage(0);
            }
            else {
                if (!isFinishing()) {
                    release_camera();
                    must_call_function_on_destroy();
                    finish();
                }
            }
        } else {
            on_freeze_button_click();
        }
    }

    /**
     * The run count rises only here, once per finish, and the option save that follows writes it
     * out before the camera is released.
     */
    void must_call_function_on_destroy() {
        inc_run_count_and_save_option();
        release_camera();
    }

    @SuppressWarnings("deprecation")
    public void SetFullScreen_old() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Passes zoom_index plus 10 to the formatter and appends "x", so slider position 5 is
     * formatted from 15.
     */
    void set_zoom_text(int zoom_index) {
        m_zoom_text.setText(string_util.int_to_string_with_point(zoom_index+10) + "x");
    }

    void set_zoom_slider(int zoom_index) {
        if ( m_zoom_slider != null ) {
            m_zoom_slider.setProgress(zoom_index);
        }
        if( m_zoom_text != null ) {
            set_zoom_text(zoom_index);
        }
    }

    /**
     * Calendar months start at 0, hence the +1. Fields are not zero padded, and the millisecond
     * part comes from a separate currentTimeMillis call.
     */
    static String getFileNameFromCalendar() {
        Calendar c = Calendar.getInstance();
        long mill_sec = System.currentTimeMillis();
        int msec = (int) (mill_sec % 1000);

        String fileName = String.format("picture_%d_%d_%d_%d_%d_%d_%d",
                c.get(Calendar.YEAR),  // years
                c.get(Calendar.MONTH) + 1,  // months
                c.get(Calendar.DAY_OF_MONTH),  // days
                c.get(Calendar.HOUR_OF_DAY),  // hours
                c.get(Calendar.MINUTE),  // minutes
                c.get(Calendar.SECOND),  // seconds
                msec
        );
        return fileName;
    }

    public static void make_save_folder(String strSaveFolderPathName) {
    }

    /**
     * Applying the zoom to the camera is best effort: a missing camera or unsupported zoom is
     * ignored, yet the text, saved option and view zoom are still updated. The slider passes false
     * because it already shows that value.
     */
    void set_zoom(int zoom_index, boolean bSetSlider) {
        try {
            Camera.Parameters p = m_camera.getParameters();
            p.setZoom(zoom_index);
            m_camera.setParameters(p);
        } catch (Exception ex) {
        }
        set_zoom_text(zoom_index);
        m_mag_option.m_view_zoom = zoom_index;
        m_camera_view.set_view_zoom_only_value(zoom_index);

        if (bSetSlider && m_zoom_slider != null) {
            m_zoom_slider.setProgress(zoom_index);
        }
    }

    /**
     * Every handler returns while no camera is open. The picture buttons ask for storage
     * permission and return without taking a picture, so the user must press again after granting.
     */
    public void SetButtonHandler() {
        m_rotate_button_2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (m_camera == null)
                    return;
                rotate_preview();
            }
        });
        m_picture_button_2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if( m_camera == null )
                    return;

                if( !have_permission_write_external_storage() ){
                    check_permission_write_external_storage();
                    return;
                }

				TakeAPicture();
            }
        });
        m_flash_button_2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (m_camera == null)
                    return;
                FlashOnOff();
            }
        });
        m_freeze_button_2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (m_camera == null)
                    return;
                on_freeze_button_click();
            }
        });
        m_filter_button_2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (m_camera == null)
                    return;
                OnChangeViewFilter();
            }
        });
        m_option_button_2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (m_camera == null)
                    return;

                OnShowOption();
            }
        });
        m_picture_button_2_on_freeze.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if( m_camera == null )
                    return;

                if( !have_permission_write_external_storage() ){
                    check_permission_write_external_storage();
                    return;
                }

				TakeAPicture();
            }
        });
        m_back_button_2_on_freeze.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if ( m_camera == null )
                    return;
                on_freeze_button_click();
            }
        });
        m_zoom_slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            // Only user drags apply zoom; setProgress calls from set_zoom or set_zoom_slider
            // arrive with fromUser false, so they do not loop back into set_zoom.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if ( !fromUser )
                    return;
                if( m_camera != null )
                    set_zoom(progress, false);
            }
        });
    }

    void rotate_preview() {
        m_camera_view.rotate_view();
    }


    public void on_freeze_button_click() {
        if (m_do_freeze) {
            do_freeze();
        } else {
            undo_freeze();
        }
    }

    /**
     * Flips the state before capture_view, swaps to the freeze button group, and asks the
     * application object to preload an interstitial while the user looks at the frozen frame.
     */
    @SuppressWarnings("deprecation")
    void do_freeze() {
        m_do_freeze = false;
        m_camera_view.capture_view();
        hide_buttons_for_freeze();

        ((MagnifierApp)getApplicationContext()).try_to_load_inter_ad();
    }

    /**
     * Restarts the preview and re-registers the view callback before hiding the frozen frame, then
     * sets the try flag and posts the interstitial attempt.
     */
    void undo_freeze() {
        m_do_freeze = true;
        m_camera.startPreview();
        m_camera_view.register_view_callback();
        hide_freeze_view();
        show_buttons_for_freeze();

        ((MagnifierApp)getApplicationContext()).set_flag_try_show_inter_ad();

        OnTryShowInterAd();
    }

    /**
     * The rotate and flash buttons are hidden only when live mode showed them, so a button already
     * hidden by preference or by missing torch support stays hidden when the groups swap back.
     */
    void hide_buttons_for_freeze() {
        m_zoom_slider.setVisibility(View.INVISIBLE);
        if ( m_preference_option.m_show_rotate_button )
            m_rotate_button_2.setVisibility(View.GONE);
        m_filter_button_2.setVisibility(View.GONE);
        m_option_button_2.setVisibility(View.INVISIBLE);
        if( m_support_flash_torch_mode )
            m_flash_button_2.setVisibility(View.GONE);
        m_button_group.setVisibility(View.GONE);
        m_button_group_on_freeze.setVisibility(View.VISIBLE);
    }

    void show_buttons_for_freeze() {
        m_zoom_slider.setVisibility(View.VISIBLE);
        if ( m_preference_option.m_show_rotate_button )
            m_rotate_button_2.setVisibility(View.VISIBLE);
        m_filter_button_2.setVisibility(View.VISIBLE);
        m_option_button_2.setVisibility(View.VISIBLE);
        if( m_support_flash_torch_mode )
            m_flash_button_2.setVisibility(View.VISIBLE);
        m_button_group.setVisibility(View.VISIBLE);
        m_button_group_on_freeze.setVisibility(View.GONE);
    }

    void hide_freeze_view() {
        m_freeze_bitmap = null;
        m_freeze_view.setVisibility(View.GONE);
    }

    /**
     * A null bitmap means the capture failed, so the screen returns to live view with an error
     * toast. The view size is m_viewWidth by m_viewHeight when m_width matches m_viewWidth,
     * otherwise the screen size.
     */
    void set_bitmap_to_freeze_view(Bitmap bitmap) {
        if (bitmap != null) {
            m_freeze_bitmap = bitmap;
            m_freeze_view.setImageBitmap(bitmap);
            m_freeze_view.setVisibility(View.VISIBLE);
            if( m_width == m_viewWidth )
                m_freeze_view.setViewSize(m_viewWidth, m_viewHeight);
            else {
                m_freeze_view.setViewSize(m_width, m_height);
            }
        } else {
            undo_freeze();
            Toast.makeText(MagnifierActivi.this, getString(R.string.error_freeze_failed), Toast.LENGTH_SHORT).show();
        }
    }

    void hide_flash_button() {
        m_flash_button_2.setVisibility(View.GONE);
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        return super.onTouchEvent(e);
    }


    /**
     * The null check keeps repeated resumes from acquiring a second lock; ReleaseScreenPower in
     * onPause releases it.
     */
    public void LockScreenPower(){
        if( m_preference_option.m_keep_screen_on ) {
            if (m_wl == null) {
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                if (pm != null) {
                    m_wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "magnifier:wake_lock");
                    if (m_wl != null) {
                        m_wl.acquire();
                    }
                }
            }
        }
    }

    public void ReleaseScreenPower(){
        if( m_wl != null ) {
            m_wl.release();
            m_wl = null;
        }
    }

    /**
     * Called only while m_freeze_bitmap is non-null; writes it at JPEG quality 100 to the public
     * DCIM folder and reports the result, scanning the file only on success.
     */
    void write_freeze_bitmap_to_file() {

        File out_dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath());
        if (!out_dir.exists()) {
            out_dir.mkdirs();
        }

        String filename = getFileNameFromCalendar() + ".jpg";
        File imageFile = new File(out_dir, filename);

        boolean b_ok = false;
        try (FileOutputStream fos = new FileOutputStream(imageFile)) {
            m_freeze_bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
            b_ok = true;
        } catch (Exception e) {
        }
        make_picture_result_toast_2(imageFile, b_ok);
        if (b_ok) {
            scan_media_file_2(imageFile, MagnifierActivi.this);
        }
    }

    void play_shutter_sound() {
        m_shutter_sound.play(MediaActionSound.SHUTTER_CLICK);
    }

    /**
     * GetResolution must run before find_views, which passes the screen size to the camera view,
     * and the billing manager must exist before onResume calls startConnection_onResume on it.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MagnifierActivi_this = this;

        ((MagnifierApp)getApplicationContext()).SetActivity(this);

        // get width & height
        GetResolution();

        setContentView(R.layout.layout_magnifier);

        find_views();

        SetButtonHandler();


        Init_billing_gdpr_ads();


        read_inter_ad_try_count();
    }

    /**
     * The purchase state goes through a static field read by PreferenceActivi; the result is not
     * handled, and changed preferences take effect through read_preference on the next onResume.
     */
    private void show_option() {

        PreferenceActivi.ms_remove_ads_item_purchased = m_remove_ads_item_purchased.get();

        Intent intent = new Intent().setClass(MagnifierActivi.this, PreferenceActivi.class);
        startActivityForResult(intent, REQUEST_CODE_PREFERENCES);
    }

    @Override
    protected void onStop()
    {
        // Saving on every stop keeps the rotation and zoom even when the activity is closed
        // without the finish path.
        save_option();

        super.onStop();
    }

    /**
     * release_camera always leaves m_camera null, so the block always runs; the error toast
     * appears only when permission is granted, so no error shows while the permission prompt is
     * still pending.
     */
    void open_camera()
    {
        release_camera();

        if (m_camera == null) {

			try {
				m_camera = Camera.open();
			} catch (RuntimeException e) {
                if( ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED ) {
                    Toast.makeText(MagnifierActivi_this, getString(R.string.message_err_for_camera), Toast.LENGTH_LONG).show();
                }
			} catch (Throwable throwable) {
				throw throwable;
			}

            m_camera_view.setCamera(m_camera);
            m_camera_view.process_for_camera_on_surface_created();
            m_camera_view.process_for_camera_on_surface_changed();
        }
    }

    /**
     * The view is detached and the preview callback cleared before release, so no frame arrives
     * for a released camera.
     */
    void release_camera() {
        if( m_camera != null ) {
            m_camera_view.setCamera(null);
            m_camera.setPreviewCallback(null);
            m_camera.release();
            m_camera = null;
        }
    }

    /**
     * Order matters: preferences and saved options are loaded before the camera opens, and
     * ProcessOnResume then applies capabilities plus saved flash, filter and rotate-button state
     * to the new camera.
     */
    @Override
    public void onResume() {
        super.onResume();

        if( !m_remove_ads_item_purchased.get() && is_ads_init() )
            m_admob.resume();

        m_billing_mgr.startConnection_onResume();

        check_permission_camera();
        read_preference();
        load_option();
        open_camera();
        ProcessOnResume(m_camera);
        try_show_inter_ad();
        LockScreenPower();
    }

    /**
     * The lock and camera are released on every pause, so other apps can use the camera; onResume
     * opens it again.
     */
    @Override
    public void onPause() {

        ReleaseScreenPower();
        release_camera();

        if( is_ads_init() )
            m_admob.pause();

        super.onPause();
    }

    /**
     * Focus starts only when idle and a camera exists; the lock stays until m_auto_fucus reports
     * back.
     */
    public void StartFocus(){

    	if( !m_bLocked ) {
    		if( m_camera != null ) {
				m_bLocked = true;
				m_camera.autoFocus(m_auto_fucus);
			}
		}
    }

    void GetResolution() {
        DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics( dm );
            m_width  = dm.widthPixels;
            m_height = dm.heightPixels;
    }

    public void SetFullScreen() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    void ActivateAdView() {
        if( !m_remove_ads_item_purchased.get() && is_ads_init() )
            m_admob.ActivateAdView();
    }

    /**
     * OFF goes to TORCH when supported, else ON; ON goes to TORCH when supported, else OFF; TORCH
     * always goes to OFF. Without torch it cycles OFF, ON, OFF.
     */
    public void FlashOnOff() {
        if (m_bLocked || m_camera == null)
            return;

        switch (m_flashMode) {
            case FLASH_MODE_OFF:
                if (m_support_flash_torch_mode) {
                    GotoFlashModeTorch();
                } else {
                    GotoFlashModeOn();
                }
                break;
            case FLASH_MODE_ON:
                if (m_support_flash_torch_mode) {
                    GotoFlashModeTorch();
                } else {
                    GotoFlashModeOff();
                }
                break;
            case FLASH_MODE_TORCH:
                GotoFlashModeOff();
                break;
        }
    }

    /**
     * The saved flash flag and state change even if the camera call fails; only the button icon
     * depends on success.
     */
    void GotoFlashModeOff() {
        m_flashMode = FLASH_MODE.FLASH_MODE_OFF;
        m_mag_option.m_turn_on_flash = 0;

        try {
            Camera.Parameters p = m_camera.getParameters();
            p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            m_camera.setParameters(p);
            m_flash_button_2.setImageResource(R.drawable.flash_off_button);
        } catch (Exception ex) {
        }
    }

    /**
     * The saved flag and state change even without torch support; the camera and icon change only
     * when torch is supported.
     */
    void GotoFlashModeTorch() {
        m_flashMode = FLASH_MODE.FLASH_MODE_TORCH;
        m_mag_option.m_turn_on_flash = 1;

        try {
            if (m_support_flash_torch_mode) {
                Camera.Parameters p = m_camera.getParameters();
                p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                m_camera.setParameters(p);
                m_flash_button_2.setImageResource(R.drawable.flash_on_button);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Unlike torch, this mode changes neither the saved flash flag nor the button icon.
     */
    void GotoFlashModeOn() {
        m_flashMode = FLASH_MODE.FLASH_MODE_ON;

        try {
            if (m_support_flash_on_mode) {
                Camera.Parameters p = m_camera.getParameters();
                p.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                m_camera.setParameters(p);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Cycles NONE, NEGATIVE, MONO, NONE on the camera, then mirrors the new mode into MagOption so
     * it is restored on the next resume. The click handler ensures a camera exists.
     */
    public void OnChangeViewFilter() {
        Camera.Parameters p = m_camera.getParameters();
        switch( m_view_filter_mode ) {
            case FILTER_NONE:
                p.setColorEffect(Camera.Parameters.EFFECT_NEGATIVE);
                m_view_filter_mode = FILTER_NEGATIVE;
                break;
            case FILTER_NEGATIVE:
                p.setColorEffect(Camera.Parameters.EFFECT_MONO);
                m_view_filter_mode = FILTER_MONO;
                break;
            case FILTER_MONO:
                p.setColorEffect(Camera.Parameters.EFFECT_NONE);
                m_view_filter_mode = FILTER_NONE;
                break;
        }
        m_camera.setParameters(p);

        switch( m_view_filter_mode ) {
            case FILTER_NONE:
                m_mag_option.m_view_filter_mode = FILTER_NONE;
                break;
            case FILTER_NEGATIVE:
                m_mag_option.m_view_filter_mode = FILTER_NEGATIVE;
                break;
            case FILTER_MONO:
                m_mag_option.m_view_filter_mode = FILTER_MONO;
                break;
        }
    }

    /**
     * Reads parameters from m_camera, not the argument. The slider maximum is the camera's maximum
     * zoom, or 0 without zoom support; the flash button is hidden when no flash modes are listed
     * or torch is missing.
     */
    @SuppressWarnings("deprecation")
    void ProcessOnResume(Camera camera) {
        if (camera == null) {
            return;
        }
        try {
            Camera.Parameters p = m_camera.getParameters();

			if( p.isZoomSupported() ) {
				int max_zoom = p.getMaxZoom();
				m_zoom_slider.setMax(max_zoom);
            }
            else {
				m_zoom_slider.setMax(0);
            }

            List<String> flash_modes = p.getSupportedFlashModes();
            if( flash_modes == null ) {
                hide_flash_button();
            }
            else {
                for (String flash_mode : flash_modes) {
                    if (flash_mode.equals(Camera.Parameters.FLASH_MODE_TORCH))
                        m_support_flash_torch_mode = true;
                    if (flash_mode.equals(Camera.Parameters.FLASH_MODE_ON))
                        m_support_flash_on_mode = true;
                }
                if( !m_support_flash_torch_mode )
                    hide_flash_button();
            }
        }
        catch( Exception e ){

        }

		turn_on_flash_as_saved();
        set_view_filter_as_saved();
        hide_rotate_button_as_saved();
    }

    /**
     * Applies the preference on each resume, because read_preference may have changed it in the
     * preference screen.
     */
    void hide_rotate_button_as_saved() {
        if ( m_preference_option.m_show_rotate_button == false ) {
            m_rotate_button_2.setVisibility(View.GONE);
        } else {
            m_rotate_button_2.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only NEGATIVE and MONO are reapplied; for NONE the camera keeps the effect it opened with
     * and m_view_filter_mode is left as it was.
     */
    void set_view_filter_as_saved() {
        try {
            if (m_mag_option.m_view_filter_mode == FILTER_NEGATIVE) {
                Camera.Parameters p = m_camera.getParameters();
                p.setColorEffect(Camera.Parameters.EFFECT_NEGATIVE);
                m_view_filter_mode = FILTER_NEGATIVE;
                m_camera.setParameters(p);
            } else if (m_mag_option.m_view_filter_mode == FILTER_MONO) {
                Camera.Parameters p = m_camera.getParameters();
                p.setColorEffect(Camera.Parameters.EFFECT_MONO);
                m_view_filter_mode = FILTER_MONO;
                m_camera.setParameters(p);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Any positive saved value restores torch mode, which GotoFlashModeTorch applies only when
     * torch is supported.
     */
    void turn_on_flash_as_saved() {
        if( m_mag_option.m_turn_on_flash > 0 ) {
            GotoFlashModeTorch();
        }
    }

    /**
     * Loads the file first, then pushes rotation and zoom into the view; zoom goes in as a value
     * only and is not applied to the camera here.
     */
    private void load_option() {
        load_data();
        m_camera_view.set_view_rotate( m_mag_option.m_view_rotate );
        m_camera_view.set_view_zoom_only_value( m_mag_option.m_view_zoom );
    }

    private void read_preference() {

        // Both keys default to false when the preference screen has never stored them.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        m_preference_option.m_keep_screen_on = pref.getBoolean("option_keep_screen_on", false);
        m_preference_option.m_show_rotate_button = pref.getBoolean("option_show_rotate_button", false);
    }

    private void inc_run_count_and_save_option() {
        m_mag_option.m_run_count++;
        save_option();
    }

    /**
     * Rotation and zoom are pulled from the camera view first, so the file holds what the view
     * currently shows.
     */
    private void save_option() {
        m_mag_option.m_view_rotate = m_camera_view.get_view_rotate();
        m_mag_option.m_view_zoom = m_camera_view.get_view_zoom();
        save_data();
    }

    /**
     * A missing file throws and is ignored, leaving MagOption defaults, and an empty file is
     * skipped; the field order is fixed by MagOption.load and must match MagOption.save.
     */
    private void load_data() {
        try {
            FileInputStream fis = openFileInput("save_file.bin");
            if( fis.available() != 0 ) {
                DataInputStream dis = new DataInputStream(fis);
                m_mag_option.load(dis);
            }
        } catch (Exception e) {
        }
    }

    private void save_data() {
        try {
            // Each save replaces the file.
            FileOutputStream fos = openFileOutput("save_file.bin", Context.MODE_PRIVATE);
            DataOutputStream dos = new DataOutputStream(fos);
            m_mag_option.save(dos);
        } catch (Exception e) {
        }
    }

    /**
     * Must run after setContentView; the camera view also receives this activity and the screen
     * size measured by GetResolution.
     */
    void find_views() {
        m_freeze_view = findViewById(R.id.freeze_view);
        m_camera_view = findViewById(R.id.origin_camera_view);
        m_rotate_button_2 = findViewById(R.id.rotate_button_2);
        m_picture_button_2 = findViewById(R.id.picture_button_2);
        m_flash_button_2 = findViewById(R.id.flash_button);
        m_freeze_button_2 = findViewById(R.id.freeze_button);
        m_filter_button_2 = findViewById(R.id.filter_button);
        m_option_button_2 = findViewById(R.id.button_option);
        m_button_group = findViewById(R.id.button_group);
        m_button_group_on_freeze = findViewById(R.id.button_group_on_freeze);
        m_picture_button_2_on_freeze = findViewById(R.id.picture_button_2_on_freeze);
        m_back_button_2_on_freeze = findViewById(R.id.back_button);
        m_zoom_slider = findViewById(R.id.zoom_slider);
        m_zoom_text = findViewById(R.id.zoom_text);

        m_camera_view.set_main_activity(this);
        m_camera_view.set_screen_size(m_width, m_height);
    }

    /**
     * Shows at run counts 2, 5 and 9, never at 10, and above 10 whenever count plus 1 is divisible
     * by 5: 14 becomes 15 and shows, 15 becomes 16 and does not, so it returns at 14, 19, 24 and
     * so on.
     */
    boolean show_rate_condition() {

        if( m_mag_option.m_do_not_show_again == 1 )
            return false;

        int count = m_mag_option.m_run_count;

        boolean b_ret = false;
        if( count == 2
                || count == 5
                || count == 9
        )
            b_ret = true;
        else if( count > 10 ) {
            count += 1;  // the run count is incremented only when the activity finishes
            b_ret = false;
            if( count%5 == 0 )
                b_ret = true;
        }
        return b_ret;
    }



}
