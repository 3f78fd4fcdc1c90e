/*
 * Holds the user settings: run count, a do-not-show flag, rotation, flash, filter mode and zoom.
 * They are serialized as seven ints, a revision number first and then the six fields in a fixed
 * order. load reads them in the same order and discards the revision.
 */
package app.melon.magnifier;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class MagOption
{
	/**
	 * Written ahead of the fields; load reads and ignores it.
	 */
	static final int ms_revision = 1;
	
	public int m_run_count = 0;
	public int m_do_not_show_again = 0;
	public int m_view_rotate = 90;
	public int m_turn_on_flash = 0;
	public int m_view_filter_mode = MagnifierActivi.FILTER_NONE;
	public int m_view_zoom = 24;
	
	public MagOption()
	{
		reset_to_default();
	}
	
	public void init_from(MagOption src)
	{
		this.m_run_count = src.m_run_count;
		this.m_do_not_show_again = src.m_do_not_show_again;
		this.m_view_rotate = src.m_view_rotate;
		this.m_turn_on_flash = src.m_turn_on_flash;
		this.m_view_filter_mode = src.m_view_filter_mode;
		this.m_view_zoom = src.m_view_zoom;
	}
	
	public void reset_to_default()
	{
		m_run_count = 0;
		m_do_not_show_again = 0;
		m_view_rotate = 90;
		m_turn_on_flash = 0;
		m_view_filter_mode = MagnifierActivi.FILTER_NONE;
		m_view_zoom = 24;
	}
	
	/**
	 * The read order must match save. If the stream ends early, fields already read keep their new
	 * values and the rest keep their old ones; the error is only logged.
	 */
	public void load(DataInputStream is)
	{
		try
		{
			is.readInt();  // revision
			m_run_count = is.readInt();
			m_do_not_show_again = is.readInt();
			m_view_rotate = is.readInt();
			m_turn_on_flash = is.readInt();
			m_view_filter_mode = is.readInt();
			m_view_zoom = is.readInt();
		}
		catch (IOException e)
		{
			Log.d("abcd", "MagOption load exception : " + e.getMessage() );
		}
	}
	
	public void save(DataOutputStream os)
	{
		try
		{
			// Failures are only logged, so the caller cannot tell that a write was incomplete.
			os.writeInt(ms_revision);
			
			os.writeInt(m_run_count);
			os.writeInt(m_do_not_show_again);
			os.writeInt(m_view_rotate);
			os.writeInt(m_turn_on_flash);
			os.writeInt(m_view_filter_mode);
			os.writeInt(m_view_zoom);
		}
		catch (IOException e)
		{
			Log.d("abcd", "MagOption save exception : " + e.getMessage() );
		}
	}
}
