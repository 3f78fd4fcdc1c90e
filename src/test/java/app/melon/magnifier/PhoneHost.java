package app.melon.magnifier;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

import java.time.Duration;

/**
 * The host's part, shared by the tests and the start command: Robolectric's shadow camera set up
 * as a phone's back camera reports itself, and the app started as its launcher starts it.
 */
class PhoneHost {
    static final int MAX_ZOOM = 60;

    static void set_up_camera() {
        // The shadow keeps a camera's parameters across tests: start from a new set each time.
        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);

        Camera camera = Camera.open();
        Camera.Parameters p = camera.getParameters();
        p.set("zoom-supported", "true");
        p.set("max-zoom", MAX_ZOOM);
        p.set("zoom", 0);
        p.set("preview-size-values", "1280x720,800x480,640x480,320x240");
        shadowOf(p).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_ON,
                Camera.Parameters.FLASH_MODE_AUTO, Camera.Parameters.FLASH_MODE_TORCH);
        shadowOf(p).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO, Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        camera.setParameters(p);
        camera.release();
    }

    static void grant_camera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /** Runs what the main looper has due within half a second, the billing poll and ads among it. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    static ActivityController<MagnifierActivi> start() {
        ActivityController<MagnifierActivi> controller = Robolectric.buildActivity(MagnifierActivi.class).create().start().resume().visible();
        idle();
        return controller;
    }
}
