/*
 * Parcelable creator for PGSMeter: each parcel is rebuilt into a PGSMeter given the shared
 * activity instance, and newArray returns a typed PGSMeter array of the requested length.
 */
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
		return new PGSMeter(PGSMonitorActivity.instance, p);
	}

	@Override
	public final Object[] newArray(int size) 
	{
		return new PGSMeter[size];
	}
}
