/*
 * Checks, one path each, the rules the jobs rely on: the zoom text format, the counts that bring
 * the rate prompt, how CameraView picks a preview size against the screen and its rotation, the
 * TCF consent rule GdprUmp uses to allow ads, and how MagOption loads a stream that ends early.
 */
package app.melon.magnifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.preference.PreferenceManager;

import app.melon.magnifier.gdpr.GdprUmp;
import app.melon.util.string_util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/** The rules the jobs rest on, one path each. */
@RunWith(RobolectricTestRunner.class)
public class MagnifierRulesTest {

    @Test
    public void zoom_text_puts_a_point_before_the_last_digit() {
        // The last digit becomes the fraction, and a value under 10 gets a leading 0.
        assertEquals("0.5", string_util.int_to_string_with_point(5));
        assertEquals("12.3", string_util.int_to_string_with_point(123));
    }

    @Test
    public void rate_prompt_comes_on_counts_2_5_9_and_one_short_of_multiples_of_5_past_10() {
        // No lifecycle runs; m_mag_option exists from construction, which is all this check needs.
        MagnifierActivi activity = new MagnifierActivi();
        for (int count = 0; count <= 20; count++) {
            activity.m_mag_option.m_run_count = count;
            // From 0 to 20 only these five counts prompt; 10 itself, though a multiple of 5, does
            // not.
            boolean expected = count == 2 || count == 5 || count == 9 || count == 14 || count == 19;
            assertEquals("count " + count, expected, activity.show_rate_condition());
        }
        // The do-not-show flag overrides a count that would prompt.
        activity.m_mag_option.m_do_not_show_again = 1;
        activity.m_mag_option.m_run_count = 2;
        assertFalse(activity.show_rate_condition());
    }

    @Test
    public void preview_size_prefers_sizes_covering_the_screen_width_and_swaps_on_odd_rotation() {
        PhoneHost.set_up_camera();
        PhoneHost.grant_camera();
        MagnifierActivi activity = PhoneHost.start().get();
        // The app may now pick only from 800x480 and 320x240.
        activity.m_camera.getParameters().set("preview-size-values", "800x480,320x240");
        CameraView view = activity.m_camera_view;

        // 320x240 has the screen's aspect, but only 800x480 covers the screen's width
        view.set_view_rotate(90);
        // At 90 degrees each size is compared turned: 800x480 becomes 480 wide and 800 tall, which
        // covers the 480-wide screen, so the view gets 480x800.
        view.set_view_size_to_nearest_aspect(480, 640);
        assertEquals(800, activity.m_camera.getParameters().getPreviewSize().width);
        assertEquals(480, activity.m_viewWidth);
        assertEquals(800, activity.m_viewHeight);

        view.set_view_rotate(0);
        // At 0 degrees the same size is used unturned, so the view is 800 wide and 480 tall.
        view.set_view_size_to_nearest_aspect(480, 640);
        assertEquals(800, activity.m_viewWidth);
        assertEquals(480, activity.m_viewHeight);

        // none covers the width: the nearest aspect of all
        view.set_view_rotate(90);
        // 1000/1333 is about 0.75; turned, 320x240 gives 240/320 = 0.75 and 800x480 gives 480/800
        // = 0.6, so 320x240 is chosen.
        view.set_view_size_to_nearest_aspect(1000, 1333);
        Camera.Size size = activity.m_camera.getParameters().getPreviewSize();
        assertEquals(320, size.width);
        assertEquals(240, size.height);
    }

    @Test
    public void ads_need_consent_for_purpose_1_and_consent_or_vendor_legitimate_interest_for_the_rest() {
        // A plain activity, only as the context for the default SharedPreferences.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        GdprUmp gdpr = new GdprUmp(null);
        String vendor = "1".repeat(755);
        // Consent for all ten purposes and for the vendor allows ads.
        prefs.edit().putString("IABTCF_VendorConsents", vendor).putString("IABTCF_PurposeConsents", "1111111111").commit();
        assertTrue(gdpr.canShowAds(activity));

        // purpose 1 by legitimate interest only
        prefs.edit().putString("IABTCF_PurposeConsents", "0111111111").putString("IABTCF_PurposeLegitimateInterests", "1111111111")
                .putString("IABTCF_VendorLegitimateInterests", vendor).commit();
        assertFalse(gdpr.canShowAds(activity));

        // 2, 7, 9, 10 by legitimate interest, which needs the vendor's too
        prefs.edit().putString("IABTCF_PurposeConsents", "1").putString("IABTCF_PurposeLegitimateInterests", "0100001011").commit();
        assertTrue(gdpr.canShowAds(activity));
        // Without the vendor's legitimate interest string, purposes allowed only by legitimate
        // interest no longer count.
        prefs.edit().remove("IABTCF_VendorLegitimateInterests").commit();
        assertFalse(gdpr.canShowAds(activity));

        // a purpose string shorter than purpose 10 lacks it
        prefs.edit().putString("IABTCF_PurposeConsents", "111111111").commit();
        assertFalse(gdpr.canShowAds(activity));
    }

    @Test
    public void options_load_from_a_short_stream_keeps_the_fields_it_lacks() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream(bytes);
        os.writeInt(MagOption.ms_revision);
        // Writes the revision, run count 7 and do-not-show 1, then ends; load must stop there,
        // leaving m_view_rotate at its default of 90 and m_view_zoom at the 50 set before.
        os.writeInt(7);
        os.writeInt(1);
        MagOption option = new MagOption();
        option.m_view_zoom = 50;
        option.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(7, option.m_run_count);
        assertEquals(1, option.m_do_not_show_again);
        assertEquals(90, option.m_view_rotate);
        assertEquals(50, option.m_view_zoom);
    }
}
