package draretec.pgsmonitor.Objects;

import android.os.Parcel;
import android.os.Parcelable;

import draretec.pgsmonitor.PGSMonitorActivity;

/**
 * Needs PGSMonitorActivity.instance set before any parcel is unpacked.
 */
final class PGSToggleButtonCreator2 implements Parcelable.Creator 
{
	
	@Override
	public final Object createFromParcel(Parcel p)
	{
		final PGSToggleButton toggle = new PGSToggleButton(PGSMonitorActivity.instance, p);
		return toggle;
	}

	@Override
	public final Object[] newArray(int size) 
	{
		return new PGSToggleButton[size];
	}
}
