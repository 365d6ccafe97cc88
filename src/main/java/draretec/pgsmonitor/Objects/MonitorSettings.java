/*
 * Settings item source for the "System" entry. setValue acts only on "IpAddress": it sets the
 * activity connection's host, saves the host read back from the connection under "ipaddress" in
 * the private "app_data" preferences, then resets the command session. Other names do nothing and
 * return 0. getValue answers only "Name" and "Type"; any other name yields null.
 */
package draretec.pgsmonitor.Objects;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;

import draretec.pgsmonitor.ItemSource;
import draretec.pgsmonitor.PGSMonitorActivity;
import draretec.pgsmonitor.PGSSource;

public final class MonitorSettings implements ItemSource 
{
	private Context context;
	
	public MonitorSettings(Context context)
	{
		this.context = context;
	}
	
	@Override
	public final void addItem(String name, int iconID, Drawable icon) 
	{

	}

	@Override
	public final int setValue(String name, String content) 
	{
		try
		{
			if (name.compareTo("Hide") == 0)
			{
			}else if (name.compareTo("Disable") == 0)
			{
			}else if (name.compareTo("IpAddress") == 0)
			{
				// The constructor's context must be a PGSMonitorActivity. Only
				// NumberFormatException is caught, so a ClassCastException here reaches the
				// caller.
				PGSMonitorActivity activity = (PGSMonitorActivity)context;
				activity.command.connection.setHost(content);
				SharedPreferences.Editor editor = activity.getSharedPreferences("app_data", Context.MODE_PRIVATE).edit();
				editor.putString("ipaddress", activity.command.connection.getHost());
				editor.commit();
				activity.command.resetSession();
			}
		}catch (NumberFormatException e)
		{
		}
		return 0;
	}

	@Override
	public final int getTypeCode()
	{
		return 0;
	}

	@Override
	public final String getValue(String name) 
	{
		if (name.compareTo("Name") == 0)
			return "System";
		else if (name.compareTo("Type") == 0)
			return "SYSTEM";
		else if (name.compareTo("Width") == 0)
		{
		}else if (name.compareTo("Height") == 0)
		{
		}else if (name.compareTo("Hide") == 0)
		{
		}else if (name.compareTo("Disable") == 0)
		{
		}else if (name.compareTo("NotifyList") == 0)
		{
		}
		return null;
	}

	@Override
	public final void removeItem(String name) 
	{		
	}

	@Override
	public final void setSource(PGSSource source) 
	{
	}

	@Override
	public final void clear()
	{
	}}
