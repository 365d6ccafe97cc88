/*
 * Parcelable creator that rebuilds PGSSpinner objects from a Parcel, giving each the static
 * PGSMonitorActivity.instance as its context.
 */
package draretec.pgsmonitor.Objects;

import android.os.Parcel;
import android.os.Parcelable;

import draretec.pgsmonitor.PGSMonitorActivity;

final class PGSSpinnerCreator implements Parcelable.Creator 
{
	
	@Override
	public final Object createFromParcel(Parcel p)
	{
		return new PGSSpinner(PGSMonitorActivity.instance, p);
	}

	@Override
	public final Object[] newArray(int size) 
	{
		return new PGSSpinner[size];
	}
}
