package draretec.pgsmonitor.Objects;

import android.os.Parcel;
import android.os.Parcelable;

import draretec.pgsmonitor.PGSMonitorActivity;

final class PGSProgressBarCreator2 implements Parcelable.Creator 
{
	
	@Override
	public final Object createFromParcel(Parcel p)
	{
		// Needs PGSMonitorActivity.instance set before any parcel is unpacked.
		final PGSProgressBar progress = new PGSProgressBar(PGSMonitorActivity.instance, p);
		return progress;
	}

	@Override
	public final Object[] newArray(int size) 
	{
		return new PGSProgressBar[size];
	}
}
