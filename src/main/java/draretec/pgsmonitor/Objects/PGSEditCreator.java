/*
 * Parcelable creator for PGSEdit: each parcel is rebuilt into a PGSEdit given the shared activity
 * instance, and newArray returns a typed PGSEdit array of the requested length.
 */
package draretec.pgsmonitor.Objects;

import android.os.Parcel;
import android.os.Parcelable;

import draretec.pgsmonitor.PGSMonitorActivity;

/**
 * Needs PGSMonitorActivity.instance set before any parcel is unpacked.
 */
final class PGSEditCreator implements Parcelable.Creator 
{
	
	@Override
	public final Object createFromParcel(Parcel p)
	{
		return new PGSEdit(PGSMonitorActivity.instance, p);
	}

	@Override
	public final Object[] newArray(int size) 
	{
		return new PGSEdit[size];
	}
}
