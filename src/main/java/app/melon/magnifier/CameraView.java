/*
 * Shows the live camera preview in a SurfaceView, picks a preview size that fits the screen,
 * applies zoom and focus, turns pinch gestures into zoom requests, and grabs single preview frames
 * as rotated bitmaps. Surface callbacks drive the setup. On creation the format is set to NV21,
 * the display orientation is applied and the preview display is attached. On each change the frame
 * callback is registered, zoom is clamped, a size is chosen, focus is set and the preview starts.
 * The chosen view size is copied into the activity's m_viewWidth and m_viewHeight, so
 * set_main_activity must run before these callbacks fire.
 */
package app.melon.magnifier;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CameraView extends SurfaceView implements SurfaceHolder.Callback 
{
	/**
	 * Zoom steps added per unit of accumulated pinch scale change. For example, a total scale of
	 * 1.5 adds (1.5 - 1) * 45 = 22 steps after truncation.
	 */
	static final float ms_finger_zoom_sensitivity = 45.0f;
	
	int m_screen_width = 480;
	int m_screen_height = 800;
	int m_viewWidth = 480;
	int m_viewHeight = 800; 
	/**
	 * Display rotation in degrees, which rotate_view cycles through 0, 90, 180 and 270. At 90 and
	 * 270, preview width and height are swapped when sizes are compared and when the view size is
	 * stored.
	 */
	int m_view_rotate = 90; 
	int m_zoom = 24;
	/**
	 * Stays 0 when the camera has no zoom, so pinch zoom is then clamped to 0.
	 */
	int m_max_zoom = 0;
	
	/**
	 * Holds the most recently constructed view; the static bitmap decoder takes its Context from
	 * here to show a toast.
	 */
	static CameraView CameraView_this = null;
	
	/**
	 * One-shot capture request: capture_view sets it and the next preview frame clears it.
	 */
	boolean m_one_time_capture_view = false;
	
	Context m_context = null;
	
    public SurfaceHolder m_holder = null;
    Camera m_camera = null;
    List<Size> m_supportedPreviewSizes = null;
    
    /**
     * Running product of pinch scale factors since the gesture began, together with the zoom at
     * that start.
     */
    float m_saved_scale = 1.0f;
    int m_begin_zoom = 24;
	
    ScaleGestureDetector m_scale_detector;
    
    MagnifierActivi m_main_activity;
	
	//////////////////////////
	// Callback that will be called when preview callback occur
	//
	
	Camera.PreviewCallback m_viewCallback = new Camera.PreviewCallback(){
			// Acts only when a capture is pending. The flag is cleared first so only one frame is
			// taken, and the preview is stopped so the image stays frozen. The bitmap passed on is
			// null if the format is not NV21 or decoding fails.
			public void onPreviewFrame(byte[] data, Camera camera){
				if(m_camera != null)
				{
					if(m_one_time_capture_view)
					{
						m_one_time_capture_view = false;
						m_camera.stopPreview();

				        Bitmap bmp_captured = get_bitmap_from_view(data, camera);
				        
						m_main_activity.set_bitmap_to_freeze_view(bmp_captured);
					}
				}
			}
		};
	
	//
	// onMeasure to set the size of the camera preview image
	//		
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    
	    // The chosen preview size replaces the measurement only when the view width equals the
	    // activity's m_width. Otherwise the size from super stands. Either way the current view
	    // size is copied to the activity.
	    if(m_viewWidth == m_main_activity.m_width)
			setMeasuredDimension(m_viewWidth, m_viewHeight);
	    
	    m_main_activity.m_viewWidth = m_viewWidth;
	    m_main_activity.m_viewHeight = m_viewHeight;
	}
	
	//////////////////////////
	// Constructor
	//
    	
	public CameraView(Context context, AttributeSet attrs)
    { 
        super(context, attrs); 
        
        CameraView_this = this;
        
        // Create a ScaleGestureDetector using the MyScaleListener.
        m_scale_detector = new ScaleGestureDetector(context, new MyScaleListener());
        
        // Every touch goes to the scale detector and is consumed.
        setOnTouchListener(new MyOnTouchListener());
		
    	m_context = context;

        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        m_holder = getHolder();
        m_holder.addCallback(this);
    }
	    
    public void setViewSize(int width, int height)
    {
    	m_viewWidth = width;
    	m_viewHeight = height;
    	
      	// Asks for a new layout so that onMeasure applies the stored size.
      	requestLayout();
    }
    
    /**
     * A null camera leaves m_max_zoom unchanged. Otherwise the maximum zoom is cached for clamping
     * pinch zoom.
     */
    public void setCamera(Camera camera)
    {
    	m_camera = camera;
        
        requestLayout();
        
    	if(m_camera != null)
    	{
    		Parameters param = m_camera.getParameters();
    		if(param.isZoomSupported())
    			m_max_zoom = param.getMaxZoom();
    		else
    			m_max_zoom = 0;
    	}
    }

    
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
    	// The surface size stored here is overwritten by the size selection step below whenever it
    	// completes.
    	m_viewWidth = width;
    	m_viewHeight = height;
    	
    	process_for_camera_on_surface_changed();
    }
    
    public void surfaceCreated(SurfaceHolder holder)
    {
    	process_for_camera_on_surface_created();
    }
    
    public void surfaceDestroyed(SurfaceHolder holder)
    {
    	if(m_camera != null)
    		m_camera.stopPreview();
    }
    
    /**
     * Order matters: the preview size must be set before startPreview. Any exception skips all
     * remaining steps silently, so the preview can stay stopped.
     */
    void process_for_camera_on_surface_changed()
    {
		if(m_camera != null)
	    {
			try 
			{
        		register_view_callback();
        		
        		apply_zoom(m_zoom);
        		
        		set_view_size_to_nearest_aspect(m_screen_width, m_screen_height);
        		
        		set_auto_focus();
        		
        		m_camera.startPreview();
			} 
			catch (Exception e)
			{
			}
	    }
    	
    }
    
    void process_for_camera_on_surface_created()
    {
    	if(m_camera != null)
	    {
    		Parameters param = m_camera.getParameters();
    		
    		// The capture and save paths decode frames only in NV21 and return nothing for any
    		// other format.
    		param.setPreviewFormat(ImageFormat.NV21); 
    		m_camera.setParameters(param);
    		
    		m_camera.setDisplayOrientation(m_view_rotate);

    		try 
    		{
    			m_camera.setPreviewDisplay(m_holder);
    		} 
    		catch (IOException exception) 
    		{
    		}
	    }
    }

    /**
     * Only edits param; the caller must pass it to setParameters. Continuous video focus is
     * preferred, then auto; a camera with neither, such as a fixed-focus one, keeps its own mode.
     */
    private void set_auto_focus(Parameters param)
    {
    	List<String> supported_focus_modes = param.getSupportedFocusModes();
    	if (supported_focus_modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) 
    	{
    		param.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        } 
    	else if (supported_focus_modes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
        {
    		param.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
    }

    /**
     * Reads the current parameters, adjusts the focus mode, and writes them back.
     */
    void set_auto_focus()
    {
    	if(m_camera != null)
    	{
    		Parameters param = m_camera.getParameters();
    		set_auto_focus(param);
    		m_camera.setParameters(param);
    	}
    }

    /**
     * Screen aspect is height over width. Each preview size's aspect is taken in display
     * orientation: width over height when rotated 90 or 270. Sizes whose displayed width reaches
     * the screen width are preferred, and among them the one with the closest aspect wins.
     * Example: screen 480x800 at 90 degrees gives an aspect of 1.667. Size 800x480 gives 800/480 =
     * 1.667 and a compared side of 480 >= 480, so it is chosen, and the view becomes 480x800.
     */
    void set_view_size_to_nearest_aspect(int screen_width, int screen_height)
    {
		try
		{
			if (m_camera != null) 
			{
				m_supportedPreviewSizes = m_camera.getParameters().getSupportedPreviewSizes();
				Parameters param = m_camera.getParameters();

				if (m_supportedPreviewSizes == null)
				{
					param.setPreviewSize(screen_width, screen_height);
				} 
				else 
				{
					// 1 or 3 means a quarter-turn, so the sensor's width becomes the displayed
					// height.
					int rotate_times = m_view_rotate / 90;
					double screen_aspect = (double) screen_height / screen_width;
					
					List<Size> wide_enough_size_list = new ArrayList<Size>();
					
					Camera.Size nearest_in_aspect = null;
					// Large starting values so the first real difference always replaces them.
					double nearest_aspect_diff = 10000.0;
					Camera.Size nearest_in_size = null;
					int nearest_size_diff = 1000000;
					
					for (Camera.Size size : m_supportedPreviewSizes) 
					{
						double aspectRatio;
						
						if (rotate_times % 2 == 1) 
						{
							aspectRatio = (double) size.width / size.height;
						} 
						else 
						{
							aspectRatio = (double) size.height / size.width;
						}

						double aspect_diff = aspectRatio - screen_aspect;
						if (Math.abs(aspect_diff) < nearest_aspect_diff)
						{
							nearest_aspect_diff = Math.abs(aspect_diff);
							nearest_in_aspect = size;
						}
						
						// side of the preview size that is compared with the screen width
						int compared_length = size.width;
						if (rotate_times % 2 == 1) 
						{
							compared_length = size.height;
						}
						
						// A negative value means the size is narrower than the screen once
						// displayed.
						int length_diff = compared_length - screen_width;
						
						if (length_diff >= 0)
						{
							wide_enough_size_list.add(size);
						}
							
						if (Math.abs(length_diff) < nearest_size_diff)
						{
							nearest_size_diff = Math.abs(length_diff);
							nearest_in_size = size;
						}
					} // end of for()
					
					// Fallbacks in order: closest aspect among all sizes, then closest width, then
					// the screen size itself. An empty size list reaches the last case.
					if(wide_enough_size_list.size() >= 1)
					{
						select_nearest(param, wide_enough_size_list, screen_aspect, rotate_times);
					}
					else if (nearest_in_aspect != null) 
					{
						set_to_params_and_set_resolution(param, nearest_in_aspect.width, nearest_in_aspect.height, rotate_times, 2);
					} 
					else if (nearest_in_size != null) 
					{
						set_to_params_and_set_resolution(param, nearest_in_size.width, nearest_in_size.height, rotate_times, 3);
					} 
					else 
					{
						// Rotation 0 stores the screen dimensions as given, without swapping.
						set_to_params_and_set_resolution(param, screen_width, screen_height, 0, 4);
					}
				}
				
				// Parameters are written once, after the choice. A rejected size throws and is
				// swallowed, even though the view size has already been updated.
				m_camera.setParameters(param);
				requestLayout();
			}
		} 
		catch (Exception e)
		{
		}
    }
    
    /**
     * Keeps only sizes whose width-to-height ratio is within 0.1 of the screen ratio and picks the
     * one closest in height. If none passes, it picks the closest height overall.
     */
    void set_view_size_to_nearest_aspect_old(int screen_width, int screen_height)
    {
    	try
		{
			if (m_camera != null) 
			{
				m_supportedPreviewSizes = m_camera.getParameters().getSupportedPreviewSizes();
				Parameters param = m_camera.getParameters();

				if (m_supportedPreviewSizes == null)
				{
					param.setPreviewSize(screen_width, screen_height);
				} 
				else 
				{
					double aspectRatio;
					int rotate_times = m_view_rotate / 90;
					
					if (rotate_times % 2 == 1) 
					{
						aspectRatio = (double)screen_height / screen_width;
					} 
					else 
					{
						aspectRatio = (double)screen_width / screen_height;
					}
					
					int nearest_height_diff = 100000;
					int nearest_height_diff_during_aspect = 100000;
					Camera.Size nearest_size_during_aspect = null;
					Camera.Size nearest_size = null;
					
					for (Camera.Size size : m_supportedPreviewSizes) 
					{
						if (Math.abs(((double)size.width / size.height) - aspectRatio) > 0.1)
							continue;
						
						if (Math.abs(size.height - screen_height) < nearest_height_diff_during_aspect)
						{
							nearest_height_diff_during_aspect = Math.abs(size.height - screen_height);
							nearest_size_during_aspect = size;
						}
					}
					
					if (nearest_size_during_aspect != null)
					{
						nearest_size = nearest_size_during_aspect;
					} 
					else 
					{
						Camera.Size t_nearest_size = null;
						
						for (Camera.Size size : m_supportedPreviewSizes) 
						{
							if (Math.abs(size.height - screen_height) < nearest_height_diff)
							{
								nearest_height_diff = Math.abs(size.height - screen_height);
								t_nearest_size = size;
							}
						}
						
						if (t_nearest_size != null) 
							nearest_size = t_nearest_size;
					}

					if (nearest_size == null)
						param.setPreviewSize(screen_width, screen_height);
					else
						param.setPreviewSize(nearest_size.width, nearest_size.height);
				}
				m_camera.setParameters(param);
				requestLayout();
			}
		} 
		catch (Exception e)
		{
		}
    }

    /**
     * Uses the same aspect measure as the caller, but only over sizes wide enough for the screen.
     * Because the comparison is strict, a tie keeps the earlier size.
     */
    void select_nearest(Parameters param, List<Size> wide_enough_size_list, double screen_aspect, int rotate_times)
    {
		double nearest_aspect_diff = Double.MAX_VALUE;
		Camera.Size nearest_aspect_in_wide_enough_sizes = null;
		
		for (Camera.Size size : wide_enough_size_list) 
		{
			double aspectRatio;
			
			if (rotate_times % 2 == 1) 
			{
				aspectRatio = (double) size.width / size.height;
			} 
			else 
			{
				aspectRatio = (double) size.height / size.width;
			}

			double aspect_diff = aspectRatio - screen_aspect;
			if (Math.abs(aspect_diff) < nearest_aspect_diff)
			{
				nearest_aspect_diff = Math.abs(aspect_diff);
				nearest_aspect_in_wide_enough_sizes = size;
			}
		}
		
		if(nearest_aspect_in_wide_enough_sizes != null)
		{
			set_to_params_and_set_resolution(param, nearest_aspect_in_wide_enough_sizes.width, nearest_aspect_in_wide_enough_sizes.height, rotate_times, 1);
		}
    }
    
    /**
     * Sets the preview size and stores the view size in display orientation. Example: a preview of
     * 800x480 at 90 degrees gives a view of 480x800, both here and in the activity.
     */
    void set_to_params_and_set_resolution(Camera.Parameters param, int width, int height, int rotate_times, int execution_way)
    {
    	param.setPreviewSize(width, height);

		if (rotate_times % 2 == 1) 
		{
			m_viewWidth = height;
			m_main_activity.m_viewWidth = height;
			m_viewHeight = width;
			m_main_activity.m_viewHeight = width;
		} 
		else 
		{
			m_viewWidth = width;
			m_main_activity.m_viewWidth = width;
			m_viewHeight = height;
			m_main_activity.m_viewHeight = height;
		}
    }

    /**
     * Replaces the pick whenever a size is taller, and then again whenever it is wider, than the
     * current pick. The result follows list order: for 640x480 then 800x400, 800x400 wins on
     * width.
     */
    void set_view_size_to_max_old(int screen_width, int screen_height)
    {
    	if(m_camera != null)
    	{
    		m_supportedPreviewSizes = m_camera.getParameters().getSupportedPreviewSizes();
    		Parameters param = m_camera.getParameters();

    		if (m_supportedPreviewSizes == null)
    		{
    			param.setPreviewSize(screen_width, screen_height);
    		} 
    		else 
    		{
    			Camera.Size nearest_size = null;
    			int max_height = 0;
    			int max_width = 0;
    			
    			for (Camera.Size size : m_supportedPreviewSizes) 
    			{
    				if(size.height > max_height)
    				{
    					max_height = size.height;
    					max_width = size.width;
    					nearest_size = size;
    				}
    				
    				if(size.width > max_width)
    				{
    					max_height = size.height;
    					max_width = size.width;
    					nearest_size = size;
    				}
    			}
    			
    			if (nearest_size == null)
    			{
					param.setPreviewSize(screen_width, screen_height);
    			}
				else
				{
					param.setPreviewSize(nearest_size.width, nearest_size.height);
				}
    		}
    		
    		requestLayout();
    		
    		set_auto_focus(param);
    		m_camera.setParameters(param);
    	}
    }

    /**
     * The screen size is the target for preview size selection, and it also becomes the view size
     * until a preview size is chosen.
     */
    void set_screen_size(int width, int height)
    {
    	m_screen_width = width;
    	m_screen_height = height;
    	m_viewWidth = m_screen_width;
    	m_viewHeight = m_screen_height;
    }

    /**
     * Registered on every surface change, so capture works only after the surface has changed at
     * least once.
     */
    void register_view_callback()
    {
    	m_camera.setPreviewCallback(m_viewCallback);
    }
    
    int get_view_rotate()
    {
    	return m_view_rotate;
    }
    
    void set_view_rotate(int degree)
    {
    	m_view_rotate = degree;
    }
    
    /**
     * Does nothing without a camera. 270 wraps to 0.
     */
    void rotate_view()
    {
    	if(m_camera != null)
    	{
        	m_view_rotate += 90;
        	if(m_view_rotate == 360)
        		m_view_rotate = 0; 
        	
        	m_camera.setDisplayOrientation(m_view_rotate);
        	// A new preview size is refused while the preview runs, so it is stopped first; the
        	// surface-change steps then choose the size and start it again.
        	m_camera.stopPreview();
	        process_for_camera_on_surface_changed();
    	}
    }

    int get_view_zoom()
    {
    	return m_zoom;
    }
    
    /**
     * Only stores the value; it is applied on the next surface-change setup.
     */
    void set_view_zoom_only_value(int view_zoom)
    {
    	m_zoom = view_zoom;
    }
    
    /**
     * Clamps to the range 0 to max: a request of 24 with a maximum of 10 applies 10, and the
     * slider shows 10. m_zoom keeps the unclamped request. Without zoom support nothing changes,
     * including the slider.
     */
    private void apply_zoom(int view_zoom)
    {
    	if(m_camera != null)
    	{
        	Parameters param = m_camera.getParameters();
			if(param.isZoomSupported())
			{
				int max_zoom = param.getMaxZoom();
				if(view_zoom > max_zoom)
					view_zoom = max_zoom;
				if(view_zoom < 0)
					view_zoom = 0;
				
				param.setZoom(view_zoom);
				
				m_camera.setParameters(param);
				
		        m_main_activity.set_zoom_slider(view_zoom);
			}
    	}
    	
    }
    
    /**
     * Writes the current frame as a rotated JPEG and passes the path to the media scan. Only NV21
     * frames are saved, and every failure is swallowed.
     */
    private void save_image_file_from_view(byte[] data, Camera camera)
    {
    	try {
            Camera.Parameters parameters = camera.getParameters();
            if (parameters.getPreviewFormat() == ImageFormat.NV21)
            {
            	Size frame_size = parameters.getPreviewSize();
                
                YuvImage yuv_image = new YuvImage(data, parameters.getPreviewFormat(), frame_size.width, frame_size.height, null);
                
                String final_file_path = null;
                File picture_file = null;
                try
                {
                	picture_file = MagnifierActivi.create_picture_file(m_context);
                	final_file_path = picture_file.getAbsolutePath();
                }
                catch (IOException e)
                {
                }
                
                save_yuv_image_with_rotate(picture_file, yuv_image, m_view_rotate);
                MagnifierActivi.scan_media_file(final_file_path, m_context);
            }
    	}
        catch (Exception e)
        {
        }
    }
    
    private void save_yuv_image(File file, YuvImage yuv_image)
    {
    	try
    	{
    		FileOutputStream fos = new FileOutputStream(file);
    		// The whole frame at quality 100, without rotation.
    		yuv_image.compressToJpeg(new Rect(0, 0, yuv_image.getWidth(), yuv_image.getHeight()), 100, fos);
    	}
    	catch (Exception e)
    	{
    	}
    }
    
    /**
     * Returns false on any failure, including a null bitmap from the decoder, because the
     * resulting exception is caught.
     */
    private boolean save_yuv_image_with_rotate(File file, YuvImage yuv_image, float rotate_degree)
    {
    	Bitmap rotated_bitmap = yuv_to_rotated_bitmap(yuv_image, rotate_degree);
    	
    	try
    	{
    		FileOutputStream fos = new FileOutputStream(file);
    		rotated_bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
    		fos.flush();
    		fos.close();
    		return true;
    	}
    	catch (Exception e)
    	{
    		return false;
    	}
    }
    
    /**
     * Returns null when the preview format is not NV21 or when any step throws.
     */
    Bitmap get_bitmap_from_view(byte[] data, Camera camera)
    {
    	try {
            Camera.Parameters parameters = camera.getParameters();
            if (parameters.getPreviewFormat() == ImageFormat.NV21)
            {
            	Size frame_size = parameters.getPreviewSize();
                
                YuvImage yuv_image = new YuvImage(data, parameters.getPreviewFormat(), frame_size.width, frame_size.height, null);
                
                return yuv_to_rotated_bitmap(yuv_image, m_view_rotate);
            }

    	}
        catch (Exception e)
        {
        } 
    	
    	return null;
    }
    
    // Retries with a larger sample size when decoding runs out of memory
    private static Bitmap yuv_to_rotated_bitmap(YuvImage yuv_image, float rotate_degree)
    {
    	// Sample sizes run 1, 2, 4 and 8, with each try halving both dimensions of the decoded
    	// bitmap. After four failed tries the loop stops with null. A plain exception also leads
    	// to a retry, but without a toast.
    	Bitmap rotated_bitmap = null;
    	boolean got_bitmap=false;
		int sample_size = 1;
		int try_count = 1;
		
    	do {
	    	try
	    	{
	    		Rect rect = new Rect();
	    		rect.bottom = yuv_image.getHeight();
	    		rect.top = 0;
	    		rect.left = 0;
	    		rect.right = yuv_image.getWidth();
	    		
	        	ByteArrayOutputStream baos = new ByteArrayOutputStream();
        		// The full frame is re-encoded at quality 100 so BitmapFactory can decode it with
        		// a sample size.
        		yuv_image.compressToJpeg(rect, 100, baos);

		        Bitmap unrotated_bitmap = null;
		        BitmapFactory.Options options = new BitmapFactory.Options();
		        options.inSampleSize = sample_size;
		        
		        Matrix matrix = new Matrix();
		        matrix.postRotate(rotate_degree);
	    	    
		        unrotated_bitmap = BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.size(), options);
	    	    // The matrix rotates the decoded bitmap into display orientation, with filtering
	    	    // enabled.
	    	    rotated_bitmap = Bitmap.createBitmap(unrotated_bitmap, 0, 0, unrotated_bitmap.getWidth(), unrotated_bitmap.getHeight(), matrix, true);
	    	    got_bitmap = true;
	    	}
	    	catch (Exception e)
	    	{
	    		
	    	}
	    	catch (OutOfMemoryError e)
	    	{
    			// Shows the attempt number so that repeated failures can be told apart.
    			Toast.makeText(CameraView_this.m_context, CameraView_this.m_context.getString(R.string.out_of_memory) + " - " + try_count, Toast.LENGTH_SHORT).show();
	    	}
	    	sample_size *= 2;
	    	try_count++;
    	} while(!got_bitmap && sample_size <= 8);
    	
    	return rotated_bitmap;
    }
    
    void set_main_activity(MagnifierActivi main_activity)
    {
    	// Must be set before measuring, surface callbacks, zoom or pinch gestures, because those
    	// use it without a null check.
    	m_main_activity = main_activity;
    }
    
    void capture_view()
    {
    	// Takes effect on the next preview frame, which stops the preview.
    	m_one_time_capture_view = true;
    }
    
    /**
     * Zoom is set relative to the zoom at gesture start, using the product of the scale factors.
     * Example: a start of 24 and factors 1.2 then 1.1 give 1.32, so 0.32 * 45 = 14.4 and the zoom
     * becomes 38, clamped to 0 to m_max_zoom.
     */
    private class MyScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener 
    {
         @Override
         public boolean onScaleBegin(ScaleGestureDetector detector) 
         {
         	m_begin_zoom = m_zoom;
         	m_saved_scale = 1.0f;
         	
             return true;
         }
         
         @Override
         public boolean onScale(ScaleGestureDetector detector) 
         {
           float scale_factor = detector.getScaleFactor();
           m_saved_scale *= scale_factor;
           
           float amount = (m_saved_scale - 1.0f) * ms_finger_zoom_sensitivity;
           int set_zoom = m_begin_zoom + (int)amount;

           if(set_zoom > m_max_zoom)
        	   set_zoom = m_max_zoom;
           if(set_zoom < 0)
        	   set_zoom = 0;
           
           // The activity receives the clamped value.
           m_main_activity.set_zoom(set_zoom, true);

           return true;
         } // end of onScale()
    } // end of MyScaleListener
          
    class MyOnTouchListener implements OnTouchListener 
    {
        public boolean onTouch(View v, MotionEvent event) 
        {
            m_scale_detector.onTouchEvent(event);

          return true;
        } // end of onTouch()
    } // end of MyOnTouchListener

}
