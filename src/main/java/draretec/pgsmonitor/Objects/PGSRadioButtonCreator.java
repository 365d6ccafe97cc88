/*
 * Parcelable creator for PGSRadioButton: each parcel is rebuilt into a PGSRadioButton given the
 * shared activity instance, and newArray returns a typed PGSRadioButton array.
 */
package draretec.pgsmonitor.Objects;

import android.os.Parcel;
import android.os.Parcelable;

import draretec.pgsmonitor.PGSMonitorActivity;

/**
 * Needs PGSMonitorActivity.instance set before any parcel is unpacked.
 */
final class PGSRadioButtonCreator implements Parcelable.Creator 
{
	
	@Override
	public final Object createFromParcel(Parcel p)
	{
		return new PGSRadioButton(PGSMonitorActivity.instance, p);
	}

	@Override
	public final Object[] newArray(int size) 
	{
		return new PGSRadioButton[size];
	}
}
