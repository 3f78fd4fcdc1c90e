package app.melon.magnifier;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.List;

/**
 * Test shadow: Robolectric's shadow camera with the refusals of a phone's camera, which the
 * shadow alone accepts: a focus mode the camera lacks, a new preview size while the preview runs,
 * and a picture while no preview runs.
 */
@Implements(Camera.class)
public class ShadowPhoneCamera extends ShadowCamera {
    @RealObject
    Camera m_real;

    /** The size the running preview was started at. */
    Camera.Size m_preview_size;

    @Implementation
    @Override
    protected void setParameters(Camera.Parameters params) {
        List<String> focus_modes = params.getSupportedFocusModes();
        if (focus_modes != null && !focus_modes.contains(params.getFocusMode()))
            throw new RuntimeException("setParameters failed");
        if (isPreviewing() && !params.getPreviewSize().equals(m_preview_size))
            throw new RuntimeException("setParameters failed");
        super.setParameters(params);
    }

    @Implementation
    @Override
    protected void startPreview() {
        super.startPreview();
        m_preview_size = getParameters().getPreviewSize();
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback postview, Camera.PictureCallback jpeg) {
        if (!isPreviewing())
            throw new RuntimeException("takePicture failed");
        reflector(CameraReflector.class, m_real).takePicture(shutter, raw, postview, jpeg);
    }

    @ForType(Camera.class)
    interface CameraReflector {
        @Direct
        void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback postview, Camera.PictureCallback jpeg);
    }
}
