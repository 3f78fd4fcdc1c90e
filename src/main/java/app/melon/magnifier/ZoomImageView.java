package app.melon.magnifier;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Shows the frozen frame, sized like the camera preview, and lets it be pinch-zoomed between 1x
 * and ms_max_scale.
 */
public class ZoomImageView extends ImageView
{
    static final float ms_max_scale = 4.0f;

    int m_viewWidth = 480;
    int m_viewHeight = 800;

    float m_scale = 1.0f;

    ScaleGestureDetector m_scale_detector;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        setMeasuredDimension(m_viewWidth, m_viewHeight);
    }

    public ZoomImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        m_scale_detector = new ScaleGestureDetector(context, new MyScaleListener());
    }

    /**
     * Also drops the zoom of an earlier frame, so a new frame starts fitted to the view.
     */
    public void setViewSize(int width, int height)
    {
        m_viewWidth = width;
        m_viewHeight = height;

        m_scale = 1.0f;
        setScaleType(ScaleType.FIT_CENTER);

        requestLayout();
    }

    // Every touch goes to the scale detector, so the view reacts only to pinch zoom.
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        m_scale_detector.onTouchEvent(event);
        return true;
    }

    private class MyScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
    {
        @Override
        public boolean onScale(ScaleGestureDetector detector)
        {
            float scale = m_scale * detector.getScaleFactor();

            if(scale > ms_max_scale)
                scale = ms_max_scale;
            if(scale < 1.0f)
                scale = 1.0f;

            // Scales the matrix the image is drawn with now (the fitted one on the first gesture)
            // around the fingers.
            Matrix matrix = new Matrix(getImageMatrix());
            matrix.postScale(scale / m_scale, scale / m_scale, detector.getFocusX(), detector.getFocusY());
            m_scale = scale;

            setScaleType(ScaleType.MATRIX);
            setImageMatrix(matrix);

            return true;
        } // end of onScale()
    } // end of MyScaleListener
}
