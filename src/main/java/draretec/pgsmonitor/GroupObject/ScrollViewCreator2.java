package draretec.pgsmonitor.GroupObject;

import android.os.Parcel;
import android.os.Parcelable;

import draretec.pgsmonitor.PGSMonitorActivity;

/**
 * Rebuilds a PGSScrollView from a parcel, always using the activity's static instance as its
 * context.
 */
final class ScrollViewCreator2 implements Parcelable.Creator
{
	@Override
	public final Object createFromParcel(Parcel in)
	{
		return new PGSScrollView(PGSMonitorActivity.instance,in);
	}
			
	@Override
	public final Object[] newArray(int size)
	{
		// Typed array so callers can cast the result to PGSScrollView[].
		return new PGSScrollView[size];
	}
}
