package draretec.pgsmonitor.Objects;

import android.os.Parcel;
import android.os.Parcelable;

import draretec.pgsmonitor.PGSMonitorActivity;

final class PGSMeterCreator implements Parcelable.Creator 
{
	
	@Override
	public final Object createFromParcel(Parcel p)
	{
		// Needs PGSMonitorActivity.instance set before any parcel is unpacked.
		final PGSMeter meter = new PGSMeter(PGSMonitorActivity.instance, p);
		return meter;
	}

	@Override
	public final Object[] newArray(int size) 
	{
		return new PGSMeter[size];
	}
}
