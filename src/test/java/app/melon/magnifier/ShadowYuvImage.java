package app.melon.magnifier;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.OutputStream;

/**
 * Test shadow standing in for the platform's JPEG codec behind YuvImage, which Robolectric leaves
 * empty: the NV21 frame is turned into ARGB pixels, and a Bitmap of them is compressed as JPEG.
 */
@Implements(YuvImage.class)
public class ShadowYuvImage {
    @RealObject
    YuvImage m_real;

    @Implementation
    protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
        int width = m_real.getWidth();
        int height = m_real.getHeight();
        byte[] nv21 = m_real.getYuvData();
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int lum = nv21[y * width + x] & 0xff;
                // one V, U pair for each 2x2 block, after the luminance plane
                int uv = width * height + (y / 2) * width + (x & ~1);
                int v = (nv21[uv] & 0xff) - 128;
                int u = (nv21[uv + 1] & 0xff) - 128;
                argb[y * width + x] = 0xff000000 | clamp(lum + 1.402 * v) << 16
                        | clamp(lum - 0.344 * u - 0.714 * v) << 8 | clamp(lum + 1.772 * u);
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(argb, rect.top * width + rect.left, width, rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
        return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, value));
    }
}
